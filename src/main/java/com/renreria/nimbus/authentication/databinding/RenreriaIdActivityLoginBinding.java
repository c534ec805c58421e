/*
 * Inflates or wraps the login activity layout and resolves its close icon, logo image and
 * navigation host container into typed fields. Both inflate overloads end in bind, which is also
 * the entry point for an already inflated view. bind either returns a complete binding or throws,
 * so no field is ever left null.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;

/**
 * Holds the views of renreria_id_activity_login, looked up once so callers need no findViewById.
 * Every field is non-null once built.
 */
public final class RenreriaIdActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView renreriaIdCloseIv;

  @NonNull
  public final ImageView renreriaIdLogoImage;

  @NonNull
  public final FragmentContainerView renreriaIdNavHostFragment;

  private RenreriaIdActivityLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView renreriaIdCloseIv, @NonNull ImageView renreriaIdLogoImage,
      @NonNull FragmentContainerView renreriaIdNavHostFragment) {
    this.rootView = rootView;
    this.renreriaIdCloseIv = renreriaIdCloseIv;
    this.renreriaIdLogoImage = renreriaIdLogoImage;
    this.renreriaIdNavHostFragment = renreriaIdNavHostFragment;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RenreriaIdActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenreriaIdActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching lets the layout root take layout params from
    // parent and still returns the layout root itself rather than parent; when attachToParent is
    // true the parent must be non-null.
    View root = inflater.inflate(R.layout.renreria_id_activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenreriaIdActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view, whose id is then reported.
    int id;
    missingId: {
      id = R.id.renreriaIdCloseIv;
      ImageView renreriaIdCloseIv = rootView.findViewById(id);
      if (renreriaIdCloseIv == null) {
        break missingId;
      }

      id = R.id.renreriaIdLogoImage;
      ImageView renreriaIdLogoImage = rootView.findViewById(id);
      if (renreriaIdLogoImage == null) {
        break missingId;
      }

      id = R.id.renreriaIdNavHostFragment;
      FragmentContainerView renreriaIdNavHostFragment = rootView.findViewById(id);
      if (renreriaIdNavHostFragment == null) {
        break missingId;
      }

      // The root passed to bind must itself be a ConstraintLayout, or this cast throws
      // ClassCastException after all lookups have passed.
      return new RenreriaIdActivityLoginBinding((ConstraintLayout) rootView, renreriaIdCloseIv,
          renreriaIdLogoImage, renreriaIdNavHostFragment);
    }
    // Checks run in field order, so if both the logo and the nav host are missing, only the logo
    // id is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the full resource name, in the form package:id/renreriaIdCloseIv.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
