/*
 * Inflates or wraps the email verification screen layout and resolves six views into typed fields:
 * a divider, the custom header view, a container for the login form, and three text views. inflate
 * builds the view tree and hands its root to bind. bind walks the ids in a fixed order and either
 * returns a binding with every field set or throws for the first id not found beneath the root.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView;

/**
 * Holds the six required views of renreria_id_fragment_email_verification. The fields are final and
 * non-null, so every id must exist in the layout.
 */
public final class RenreriaIdFragmentEmailVerificationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final View signInDivider;

  @NonNull
  public final RenreriaIdHeaderView signInHeaderLayout;

  @NonNull
  public final FragmentContainerView signInLoginFormContainer;

  @NonNull
  public final TextView signInNoEmailTv;

  @NonNull
  public final TextView signInResendTv;

  @NonNull
  public final TextView signInToRenreriaIdTv;

  private RenreriaIdFragmentEmailVerificationBinding(@NonNull ScrollView rootView,
      @NonNull View signInDivider, @NonNull RenreriaIdHeaderView signInHeaderLayout,
      @NonNull FragmentContainerView signInLoginFormContainer, @NonNull TextView signInNoEmailTv,
      @NonNull TextView signInResendTv, @NonNull TextView signInToRenreriaIdTv) {
    this.rootView = rootView;
    this.signInDivider = signInDivider;
    this.signInHeaderLayout = signInHeaderLayout;
    this.signInLoginFormContainer = signInLoginFormContainer;
    this.signInNoEmailTv = signInNoEmailTv;
    this.signInResendTv = signInResendTv;
    this.signInToRenreriaIdTv = signInToRenreriaIdTv;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RenreriaIdFragmentEmailVerificationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenreriaIdFragmentEmailVerificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params; the root is attached by hand afterwards, so the
    // binding holds the inflated layout root rather than parent, and attaching needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.renreria_id_fragment_email_verification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenreriaIdFragmentEmailVerificationBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view, whose id is then reported.
    int id;
    missingId: {
      id = R.id.signInDivider;
      // The divider is bound as a plain View, so any view type under this id is accepted.
      View signInDivider = rootView.findViewById(id);
      if (signInDivider == null) {
        break missingId;
      }

      id = R.id.signInHeaderLayout;
      // The view under this id must be a RenreriaIdHeaderView. A different class fails at the
      // assignment with ClassCastException, not with the missing-view error.
      RenreriaIdHeaderView signInHeaderLayout = rootView.findViewById(id);
      if (signInHeaderLayout == null) {
        break missingId;
      }

      id = R.id.signInLoginFormContainer;
      // Only the container view is looked up; this class places no fragment in it.
      FragmentContainerView signInLoginFormContainer = rootView.findViewById(id);
      if (signInLoginFormContainer == null) {
        break missingId;
      }

      id = R.id.signInNoEmailTv;
      TextView signInNoEmailTv = rootView.findViewById(id);
      if (signInNoEmailTv == null) {
        break missingId;
      }

      id = R.id.signInResendTv;
      TextView signInResendTv = rootView.findViewById(id);
      if (signInResendTv == null) {
        break missingId;
      }

      id = R.id.signInToRenreriaIdTv;
      TextView signInToRenreriaIdTv = rootView.findViewById(id);
      if (signInToRenreriaIdTv == null) {
        break missingId;
      }

      // bind throws ClassCastException unless the root view is a ScrollView; this check comes
      // last, after all six lookups succeed.
      return new RenreriaIdFragmentEmailVerificationBinding((ScrollView) rootView, signInDivider,
          signInHeaderLayout, signInLoginFormContainer, signInNoEmailTv, signInResendTv,
          signInToRenreriaIdTv);
    }
    // Only the first missing id is named: if the resend and title texts are both absent, the
    // message reports the resend id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
