/*
 * Holds typed references to the views of the sign-up form layout, so callers reach them without
 * repeated lookups. Either inflate overload inflates the layout and hands its root to bind. bind
 * finds each required child by id and passes them all to the private constructor. bind can also be
 * called directly on a view that is already inflated. Once built, the object only holds the
 * references, and getRoot returns the outer ScrollView for the caller to display.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renreria.nimbus.authentication.R;
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView;

/**
 * Nothing changes after construction: every field is assigned once in the constructor. Only bind
 * calls the constructor, and only after all thirteen child lookups have returned a view, so no
 * field is ever null.
 */
public final class RenreriaIdFragmentSignUpBinding implements ViewBinding {
    /**
     * Kept private and reached through getRoot. Its type is ScrollView because bind casts the root
     * it receives to that class.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button signUpContinueBtn;

    /**
     * Each text entry comes as two views, a TextInputEditText and a TextInputLayout, looked up
     * under separate ids. Removing either one from the layout makes bind throw.
     */
    @NonNull
    public final TextInputEditText signUpEmailEt;

    @NonNull
    public final TextInputLayout signUpEmailField;

    @NonNull
    public final TextView signUpErrorTv;

    @NonNull
    public final TextView signUpHaveAccountTv;

    /**
     * A custom view type from this module. bind finds it by id like the standard widgets, so the
     * view with id signUpHeaderLayout must be a RenreriaIdHeaderView, or the assignment in bind
     * fails with ClassCastException.
     */
    @NonNull
    public final RenreriaIdHeaderView signUpHeaderLayout;

    @NonNull
    public final TextInputEditText signUpPasswordEt;

    @NonNull
    public final TextInputLayout signUpPasswordField;

    @NonNull
    public final TextView signUpPasswordStrengthHint;

    @NonNull
    public final TextView signUpPasswordStrengthLabel;

    @NonNull
    public final TextView signUpPasswordStrengthTv;

    @NonNull
    public final TextInputEditText signUpRepeatPasswordEt;

    @NonNull
    public final TextInputLayout signUpRepeatPasswordField;

    /**
     * Private, so instances come only from bind. The argument order matches the field order and
     * the call in bind, and the two must stay aligned when a view is added or removed.
     */
    private RenreriaIdFragmentSignUpBinding(@NonNull ScrollView rootView, @NonNull Button signUpContinueBtn,
            @NonNull TextInputEditText signUpEmailEt, @NonNull TextInputLayout signUpEmailField,
            @NonNull TextView signUpErrorTv, @NonNull TextView signUpHaveAccountTv,
            @NonNull RenreriaIdHeaderView signUpHeaderLayout, @NonNull TextInputEditText signUpPasswordEt,
            @NonNull TextInputLayout signUpPasswordField, @NonNull TextView signUpPasswordStrengthHint,
            @NonNull TextView signUpPasswordStrengthLabel, @NonNull TextView signUpPasswordStrengthTv,
            @NonNull TextInputEditText signUpRepeatPasswordEt, @NonNull TextInputLayout signUpRepeatPasswordField) {
        this.rootView = rootView;
        this.signUpContinueBtn = signUpContinueBtn;
        this.signUpEmailEt = signUpEmailEt;
        this.signUpEmailField = signUpEmailField;
        this.signUpErrorTv = signUpErrorTv;
        this.signUpHaveAccountTv = signUpHaveAccountTv;
        this.signUpHeaderLayout = signUpHeaderLayout;
        this.signUpPasswordEt = signUpPasswordEt;
        this.signUpPasswordField = signUpPasswordField;
        this.signUpPasswordStrengthHint = signUpPasswordStrengthHint;
        this.signUpPasswordStrengthLabel = signUpPasswordStrengthLabel;
        this.signUpPasswordStrengthTv = signUpPasswordStrengthTv;
        this.signUpRepeatPasswordEt = signUpRepeatPasswordEt;
        this.signUpRepeatPasswordField = signUpRepeatPasswordField;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Passes no parent and does not attach. The root is inflated without parent layout params
     * until the caller adds it somewhere.
     */
    @NonNull
    public static RenreriaIdFragmentSignUpBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RenreriaIdFragmentSignUpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the inflater can build the root's layout params from it.
        // Attaching is done by hand below, so attachToParent true needs a non-null parent, or
        // addView throws NullPointerException.
        View root = inflater.inflate(R.layout.renreria_id_fragment_sign_up, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any attach, so if a view is missing the exception is thrown while the
        // root is already inside the parent.
        return bind(root);
    }

    /**
     * Checks the views in a fixed order and stops at the first one that findViewById cannot find
     * under rootView, which also matches rootView itself. If every lookup succeeds but rootView is
     * not a ScrollView, the cast in the final return throws ClassCastException instead.
     */
    @NonNull
    public static RenreriaIdFragmentSignUpBinding bind(@NonNull View rootView) {
        // The first missing view leaves the block with its id still set.
        int id;
        missingId: {
            id = R.id.signUpContinueBtn;
            Button signUpContinueBtn = rootView.findViewById(id);
            if (signUpContinueBtn == null) {
                break missingId;
            }

            id = R.id.signUpEmailEt;
            TextInputEditText signUpEmailEt = rootView.findViewById(id);
            if (signUpEmailEt == null) {
                break missingId;
            }

            id = R.id.signUpEmailField;
            TextInputLayout signUpEmailField = rootView.findViewById(id);
            if (signUpEmailField == null) {
                break missingId;
            }

            id = R.id.signUpErrorTv;
            TextView signUpErrorTv = rootView.findViewById(id);
            if (signUpErrorTv == null) {
                break missingId;
            }

            id = R.id.signUpHaveAccountTv;
            TextView signUpHaveAccountTv = rootView.findViewById(id);
            if (signUpHaveAccountTv == null) {
                break missingId;
            }

            id = R.id.signUpHeaderLayout;
            RenreriaIdHeaderView signUpHeaderLayout = rootView.findViewById(id);
            if (signUpHeaderLayout == null) {
                break missingId;
            }

            id = R.id.signUpPasswordEt;
            TextInputEditText signUpPasswordEt = rootView.findViewById(id);
            if (signUpPasswordEt == null) {
                break missingId;
            }

            id = R.id.signUpPasswordField;
            TextInputLayout signUpPasswordField = rootView.findViewById(id);
            if (signUpPasswordField == null) {
                break missingId;
            }

            id = R.id.signUpPasswordStrengthHint;
            TextView signUpPasswordStrengthHint = rootView.findViewById(id);
            if (signUpPasswordStrengthHint == null) {
                break missingId;
            }

            id = R.id.signUpPasswordStrengthLabel;
            TextView signUpPasswordStrengthLabel = rootView.findViewById(id);
            if (signUpPasswordStrengthLabel == null) {
                break missingId;
            }

            id = R.id.signUpPasswordStrengthTv;
            TextView signUpPasswordStrengthTv = rootView.findViewById(id);
            if (signUpPasswordStrengthTv == null) {
                break missingId;
            }

            id = R.id.signUpRepeatPasswordEt;
            TextInputEditText signUpRepeatPasswordEt = rootView.findViewById(id);
            if (signUpRepeatPasswordEt == null) {
                break missingId;
            }

            id = R.id.signUpRepeatPasswordField;
            TextInputLayout signUpRepeatPasswordField = rootView.findViewById(id);
            if (signUpRepeatPasswordField == null) {
                break missingId;
            }

            return new RenreriaIdFragmentSignUpBinding((ScrollView) rootView, signUpContinueBtn, signUpEmailEt,
                    signUpEmailField, signUpErrorTv, signUpHaveAccountTv, signUpHeaderLayout, signUpPasswordEt,
                    signUpPasswordField, signUpPasswordStrengthHint, signUpPasswordStrengthLabel,
                    signUpPasswordStrengthTv, signUpRepeatPasswordEt, signUpRepeatPasswordField);
        }
        // getResourceName turns the numeric id into its package:type/entry name. For example, a
        // missing continue button is reported as "...:id/signUpContinueBtn", so the message names
        // the view rather than a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
