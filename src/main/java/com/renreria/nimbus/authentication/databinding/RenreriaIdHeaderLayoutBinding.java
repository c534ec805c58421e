/*
 * Holds the title and subtitle text views of a header layout that is inflated straight into a
 * parent the caller supplies. Because inflate binds that parent, getRoot returns the caller's own
 * view group rather than a new root from the layout.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;

import java.util.Objects;

public final class RenreriaIdHeaderLayoutBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final TextView signUpSubtitleTv;

    @NonNull
    public final TextView signUpTitleTv;

    private RenreriaIdHeaderLayoutBinding(@NonNull View rootView, @NonNull TextView signUpSubtitleTv,
            @NonNull TextView signUpTitleTv) {
        this.rootView = rootView;
        this.signUpSubtitleTv = signUpSubtitleTv;
        this.signUpTitleTv = signUpTitleTv;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Has no overload without a parent. The two-argument LayoutInflater.inflate adds the layout's
     * views to parent, and bind then runs on parent itself. The lookups therefore search all of
     * parent, including any views it held before this call.
     */
    @NonNull
    public static RenreriaIdHeaderLayoutBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // @NonNull is not checked at runtime. A null parent fails here with the message "parent",
        // before the inflater is used.
        Objects.requireNonNull(parent, "parent");
        inflater.inflate(R.layout.renreria_id_header_layout, parent);
        return bind(parent);
    }

    @NonNull
    public static RenreriaIdHeaderLayoutBinding bind(@NonNull View rootView) {
        // The first missing view leaves the block with its id still set.
        int id;
        missingId: {
            id = R.id.signUpSubtitleTv;
            TextView signUpSubtitleTv = rootView.findViewById(id);
            if (signUpSubtitleTv == null) {
                break missingId;
            }

            id = R.id.signUpTitleTv;
            TextView signUpTitleTv = rootView.findViewById(id);
            if (signUpTitleTv == null) {
                break missingId;
            }

            return new RenreriaIdHeaderLayoutBinding(rootView, signUpSubtitleTv, signUpTitleTv);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
