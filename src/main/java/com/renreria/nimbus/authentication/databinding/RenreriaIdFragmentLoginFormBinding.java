/*
 * Inflates or wraps the login form layout and resolves seven views into typed fields: email and
 * password edit texts with their TextInputLayouts, an error text, a forgot-password text and a
 * login button. inflate creates the tree and passes its root to bind. bind checks the ids one at a
 * time and returns the binding only when all seven are found beneath the root; otherwise it
 * throws, naming the first missing id.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renreria.nimbus.authentication.R;

/**
 * Holds the views of renreria_id_fragment_login_form. Email and password each bind both the edit text
 * and its TextInputLayout, so text and error display can be reached separately.
 */
public final class RenreriaIdFragmentLoginFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText signInEmailEt;

  @NonNull
  public final TextInputLayout signInEmailField;

  @NonNull
  public final TextView signInErrorTv;

  @NonNull
  public final TextView signInForgotPassTv;

  @NonNull
  public final Button signInLoginBtn;

  @NonNull
  public final TextInputEditText signInPasswordEt;

  @NonNull
  public final TextInputLayout signInPasswordField;

  private RenreriaIdFragmentLoginFormBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText signInEmailEt, @NonNull TextInputLayout signInEmailField,
      @NonNull TextView signInErrorTv, @NonNull TextView signInForgotPassTv,
      @NonNull Button signInLoginBtn, @NonNull TextInputEditText signInPasswordEt,
      @NonNull TextInputLayout signInPasswordField) {
    this.rootView = rootView;
    this.signInEmailEt = signInEmailEt;
    this.signInEmailField = signInEmailField;
    this.signInErrorTv = signInErrorTv;
    this.signInForgotPassTv = signInForgotPassTv;
    this.signInLoginBtn = signInLoginBtn;
    this.signInPasswordEt = signInPasswordEt;
    this.signInPasswordField = signInPasswordField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RenreriaIdFragmentLoginFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenreriaIdFragmentLoginFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to compute layout params for the root; attaching afterwards with addView
    // keeps the inflated LinearLayout as the view handed to bind, and needs parent to be non-null.
    View root = inflater.inflate(R.layout.renreria_id_fragment_login_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenreriaIdFragmentLoginFormBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view, whose id is then reported.
    int id;
    missingId: {
      id = R.id.signInEmailEt;
      // The edit text and its TextInputLayout are separate lookups, so each needs its own id in
      // the layout.
      TextInputEditText signInEmailEt = rootView.findViewById(id);
      if (signInEmailEt == null) {
        break missingId;
      }

      id = R.id.signInEmailField;
      TextInputLayout signInEmailField = rootView.findViewById(id);
      if (signInEmailField == null) {
        break missingId;
      }

      id = R.id.signInErrorTv;
      TextView signInErrorTv = rootView.findViewById(id);
      if (signInErrorTv == null) {
        break missingId;
      }

      id = R.id.signInForgotPassTv;
      TextView signInForgotPassTv = rootView.findViewById(id);
      if (signInForgotPassTv == null) {
        break missingId;
      }

      id = R.id.signInLoginBtn;
      // Declared as Button, so the view under this id must be a Button or a subclass, or the
      // assignment throws ClassCastException.
      Button signInLoginBtn = rootView.findViewById(id);
      if (signInLoginBtn == null) {
        break missingId;
      }

      id = R.id.signInPasswordEt;
      TextInputEditText signInPasswordEt = rootView.findViewById(id);
      if (signInPasswordEt == null) {
        break missingId;
      }

      id = R.id.signInPasswordField;
      TextInputLayout signInPasswordField = rootView.findViewById(id);
      if (signInPasswordField == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; a different root type throws
      // ClassCastException only after all seven lookups succeed.
      return new RenreriaIdFragmentLoginFormBinding((LinearLayout) rootView, signInEmailEt,
          signInEmailField, signInErrorTv, signInForgotPassTv, signInLoginBtn, signInPasswordEt,
          signInPasswordField);
    }
    // With the email field and the password edit text both missing, the report names the email
    // field, since lookups follow the order of the fields.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
