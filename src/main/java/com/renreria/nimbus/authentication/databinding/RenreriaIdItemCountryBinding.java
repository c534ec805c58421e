/*
 * Wraps a layout whose root is itself a single TextView. There are no child views to look up, so
 * bind only checks the root for null and casts it. Both inflate overloads inflate the layout and
 * pass its root straight to bind.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;

public final class RenreriaIdItemCountryBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private RenreriaIdItemCountryBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static RenreriaIdItemCountryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RenreriaIdItemCountryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.renreria_id_item_country, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RenreriaIdItemCountryBinding bind(@NonNull View rootView) {
        // @NonNull is not enforced at runtime, so a null root is caught here with the message
        // "rootView" instead of failing at the cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if the layout's root is any view other than a TextView.
        return new RenreriaIdItemCountryBinding((TextView) rootView);
    }
}
