/*
 * Holds typed references to the views of the terms-and-conditions layout: a header, a continue
 * button and three checkbox and text view pairs. inflate builds the layout and passes its root to
 * bind. bind checks the eight required views in declaration order and only then calls the private
 * constructor. getRoot returns the outer ConstraintLayout. Some ids are shared with the sign-up
 * binding, such as signUpContinueBtn and signUpHeaderLayout, but each lookup searches only under
 * the root it is given, so the two layouts do not interfere.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;
import com.renreria.nimbus.authentication.ui.views.RenreriaIdHeaderView;

/**
 * Holds view references only and keeps no copy of checkbox state. Whether a box is checked is read
 * from the CheckBox fields themselves each time.
 */
public final class RenreriaIdFragmentTermsAndConditionsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button signUpContinueBtn;

    /**
     * Each checkbox and its accompanying text are separate views with separate ids. bind requires
     * both, so dropping either from the layout makes bind throw.
     */
    @NonNull
    public final CheckBox signUpEmailNoticeCheckbox;

    @NonNull
    public final TextView signUpEmailNoticeTv;

    @NonNull
    public final RenreriaIdHeaderView signUpHeaderLayout;

    @NonNull
    public final CheckBox signUpPrivacyPolicyCheckbox;

    @NonNull
    public final TextView signUpPrivacyPolicyTv;

    @NonNull
    public final CheckBox signUpTermCheckbox;

    @NonNull
    public final TextView signUpTermTv;

    /**
     * Private, so only bind creates instances. The eight view arguments follow the order of the
     * lookups in bind.
     */
    private RenreriaIdFragmentTermsAndConditionsBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button signUpContinueBtn, @NonNull CheckBox signUpEmailNoticeCheckbox,
            @NonNull TextView signUpEmailNoticeTv, @NonNull RenreriaIdHeaderView signUpHeaderLayout,
            @NonNull CheckBox signUpPrivacyPolicyCheckbox, @NonNull TextView signUpPrivacyPolicyTv,
            @NonNull CheckBox signUpTermCheckbox, @NonNull TextView signUpTermTv) {
        this.rootView = rootView;
        this.signUpContinueBtn = signUpContinueBtn;
        this.signUpEmailNoticeCheckbox = signUpEmailNoticeCheckbox;
        this.signUpEmailNoticeTv = signUpEmailNoticeTv;
        this.signUpHeaderLayout = signUpHeaderLayout;
        this.signUpPrivacyPolicyCheckbox = signUpPrivacyPolicyCheckbox;
        this.signUpPrivacyPolicyTv = signUpPrivacyPolicyTv;
        this.signUpTermCheckbox = signUpTermCheckbox;
        this.signUpTermTv = signUpTermTv;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static RenreriaIdFragmentTermsAndConditionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflate(inflater, null, false). The root gets no parent layout params and is not
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RenreriaIdFragmentTermsAndConditionsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only. Since addView is called on it directly,
        // attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.renreria_id_fragment_terms_and_conditions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * If any of the eight views is missing, bind throws NullPointerException naming the first one
     * in the order below. A root that is not a ConstraintLayout passes the lookups and then fails
     * the final cast with ClassCastException.
     */
    @NonNull
    public static RenreriaIdFragmentTermsAndConditionsBinding bind(@NonNull View rootView) {
        // The first missing view leaves the block with its id still set.
        int id;
        missingId: {
            id = R.id.signUpContinueBtn;
            Button signUpContinueBtn = rootView.findViewById(id);
            if (signUpContinueBtn == null) {
                break missingId;
            }

            id = R.id.signUpEmailNoticeCheckbox;
            CheckBox signUpEmailNoticeCheckbox = rootView.findViewById(id);
            if (signUpEmailNoticeCheckbox == null) {
                break missingId;
            }

            id = R.id.signUpEmailNoticeTv;
            TextView signUpEmailNoticeTv = rootView.findViewById(id);
            if (signUpEmailNoticeTv == null) {
                break missingId;
            }

            id = R.id.signUpHeaderLayout;
            RenreriaIdHeaderView signUpHeaderLayout = rootView.findViewById(id);
            if (signUpHeaderLayout == null) {
                break missingId;
            }

            id = R.id.signUpPrivacyPolicyCheckbox;
            CheckBox signUpPrivacyPolicyCheckbox = rootView.findViewById(id);
            if (signUpPrivacyPolicyCheckbox == null) {
                break missingId;
            }

            id = R.id.signUpPrivacyPolicyTv;
            TextView signUpPrivacyPolicyTv = rootView.findViewById(id);
            if (signUpPrivacyPolicyTv == null) {
                break missingId;
            }

            id = R.id.signUpTermCheckbox;
            CheckBox signUpTermCheckbox = rootView.findViewById(id);
            if (signUpTermCheckbox == null) {
                break missingId;
            }

            id = R.id.signUpTermTv;
            TextView signUpTermTv = rootView.findViewById(id);
            if (signUpTermTv == null) {
                break missingId;
            }

            return new RenreriaIdFragmentTermsAndConditionsBinding((ConstraintLayout) rootView, signUpContinueBtn,
                    signUpEmailNoticeCheckbox, signUpEmailNoticeTv, signUpHeaderLayout, signUpPrivacyPolicyCheckbox,
                    signUpPrivacyPolicyTv, signUpTermCheckbox, signUpTermTv);
        }
        // For example, with signUpTermTv missing, the message reads "Missing required view with
        // ID: " followed by the package-qualified name ending in ":id/signUpTermTv".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
