/*
 * Inflates or wraps the login screen layout and resolves its sign-up prompt text, custom header
 * view and login form container into typed fields. Both inflate overloads delegate to bind. bind
 * looks up each id in turn and returns a binding only when all three are present, otherwise it
 * throws for the first one missing.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView;

/**
 * Holds the views of renreria_id_fragment_login: header, login form container and sign-up link text.
 * All are required.
 */
public final class RenreriaIdFragmentLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView signInDontHaveAccountTv;

  @NonNull
  public final RenreriaIdHeaderView signInHeaderLayout;

  @NonNull
  public final FragmentContainerView signInLoginFormContainer;

  private RenreriaIdFragmentLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView signInDontHaveAccountTv, @NonNull RenreriaIdHeaderView signInHeaderLayout,
      @NonNull FragmentContainerView signInLoginFormContainer) {
    this.rootView = rootView;
    this.signInDontHaveAccountTv = signInDontHaveAccountTv;
    this.signInHeaderLayout = signInHeaderLayout;
    this.signInLoginFormContainer = signInLoginFormContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RenreriaIdFragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // The single-argument overload inflates without a parent, so the root gets no parent-supplied
    // layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenreriaIdFragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching keeps the returned view as the layout root while
    // still applying parent's layout params; attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.renreria_id_fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenreriaIdFragmentLoginBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view, whose id is then reported.
    int id;
    missingId: {
      id = R.id.signInDontHaveAccountTv;
      // A missing prompt text is reported even if the header and container are absent too, since
      // it is checked first.
      TextView signInDontHaveAccountTv = rootView.findViewById(id);
      if (signInDontHaveAccountTv == null) {
        break missingId;
      }

      id = R.id.signInHeaderLayout;
      // The view under this id must be a RenreriaIdHeaderView, or the assignment throws
      // ClassCastException.
      RenreriaIdHeaderView signInHeaderLayout = rootView.findViewById(id);
      if (signInHeaderLayout == null) {
        break missingId;
      }

      id = R.id.signInLoginFormContainer;
      FragmentContainerView signInLoginFormContainer = rootView.findViewById(id);
      if (signInLoginFormContainer == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type throws ClassCastException here.
      return new RenreriaIdFragmentLoginBinding((ConstraintLayout) rootView, signInDontHaveAccountTv,
          signInHeaderLayout, signInLoginFormContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
