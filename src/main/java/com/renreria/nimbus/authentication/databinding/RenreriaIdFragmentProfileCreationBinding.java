/*
 * Inflates or wraps the profile creation layout and resolves its continue button and three paired
 * input views into typed fields. The inflate overloads build the view tree and delegate to bind,
 * which can also wrap an existing view. bind returns a fully populated binding or throws for the
 * first id it cannot find, so callers never see a null field.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renreria.nimbus.authentication.R;

/**
 * Holds the views of renreria_id_fragment_profile_creation. First name, last name and country each
 * bind both an edit text and its TextInputLayout, plus a continue button. All seven are required.
 */
public final class RenreriaIdFragmentProfileCreationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button signUpContinueBtn;

  @NonNull
  public final TextInputEditText signUpCountryEt;

  @NonNull
  public final TextInputLayout signUpCountryField;

  @NonNull
  public final TextInputEditText signUpFirstNameEt;

  @NonNull
  public final TextInputLayout signUpFirstNameField;

  @NonNull
  public final TextInputEditText signUpLastNameEt;

  @NonNull
  public final TextInputLayout signUpLastNameField;

  private RenreriaIdFragmentProfileCreationBinding(@NonNull LinearLayout rootView,
      @NonNull Button signUpContinueBtn, @NonNull TextInputEditText signUpCountryEt,
      @NonNull TextInputLayout signUpCountryField, @NonNull TextInputEditText signUpFirstNameEt,
      @NonNull TextInputLayout signUpFirstNameField, @NonNull TextInputEditText signUpLastNameEt,
      @NonNull TextInputLayout signUpLastNameField) {
    this.rootView = rootView;
    this.signUpContinueBtn = signUpContinueBtn;
    this.signUpCountryEt = signUpCountryEt;
    this.signUpCountryField = signUpCountryField;
    this.signUpFirstNameEt = signUpFirstNameEt;
    this.signUpFirstNameField = signUpFirstNameField;
    this.signUpLastNameEt = signUpLastNameEt;
    this.signUpLastNameField = signUpLastNameField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RenreriaIdFragmentProfileCreationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenreriaIdFragmentProfileCreationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here even when attachToParent is true, because inflating with attach true
    // would return parent instead of the layout root; the addView below does the attaching and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.renreria_id_fragment_profile_creation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenreriaIdFragmentProfileCreationBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view, whose id is then reported.
    int id;
    missingId: {
      // Checked first, so a layout missing the button is reported as such regardless of which
      // other ids are also missing.
      id = R.id.signUpContinueBtn;
      Button signUpContinueBtn = rootView.findViewById(id);
      if (signUpContinueBtn == null) {
        break missingId;
      }

      id = R.id.signUpCountryEt;
      TextInputEditText signUpCountryEt = rootView.findViewById(id);
      if (signUpCountryEt == null) {
        break missingId;
      }

      id = R.id.signUpCountryField;
      TextInputLayout signUpCountryField = rootView.findViewById(id);
      if (signUpCountryField == null) {
        break missingId;
      }

      id = R.id.signUpFirstNameEt;
      TextInputEditText signUpFirstNameEt = rootView.findViewById(id);
      if (signUpFirstNameEt == null) {
        break missingId;
      }

      id = R.id.signUpFirstNameField;
      TextInputLayout signUpFirstNameField = rootView.findViewById(id);
      if (signUpFirstNameField == null) {
        break missingId;
      }

      id = R.id.signUpLastNameEt;
      TextInputEditText signUpLastNameEt = rootView.findViewById(id);
      if (signUpLastNameEt == null) {
        break missingId;
      }

      id = R.id.signUpLastNameField;
      TextInputLayout signUpLastNameField = rootView.findViewById(id);
      if (signUpLastNameField == null) {
        break missingId;
      }

      // Requires a LinearLayout root; another root type fails with ClassCastException after every
      // lookup has passed.
      return new RenreriaIdFragmentProfileCreationBinding((LinearLayout) rootView, signUpContinueBtn,
          signUpCountryEt, signUpCountryField, signUpFirstNameEt, signUpFirstNameField,
          signUpLastNameEt, signUpLastNameField);
    }
    // For example, with only signUpLastNameField absent, all six earlier lookups succeed and the
    // message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
