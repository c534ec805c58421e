/*
 * Inflates or wraps the country picker dialog layout and resolves its search field, clear icon and
 * results list into typed fields. inflate feeds the new view to bind, which can also be called on
 * an existing view. bind looks up each id beneath the root and either returns a full binding or
 * throws, naming the first id it could not find.
 */
package com.renreria.nimbus.authentication.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.renreria.nimbus.authentication.R;

/**
 * Holds the views of renreria_id_dialog_country_picker: search field, clear icon and result list. All
 * are required and non-null once built.
 */
public final class RenreriaIdDialogCountryPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView signUpCountriesClearIv;

  @NonNull
  public final RecyclerView signUpCountriesRecycler;

  @NonNull
  public final EditText signUpCountriesSearchEt;

  private RenreriaIdDialogCountryPickerBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView signUpCountriesClearIv,
      @NonNull RecyclerView signUpCountriesRecycler, @NonNull EditText signUpCountriesSearchEt) {
    this.rootView = rootView;
    this.signUpCountriesClearIv = signUpCountriesClearIv;
    this.signUpCountriesRecycler = signUpCountriesRecycler;
    this.signUpCountriesSearchEt = signUpCountriesSearchEt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RenreriaIdDialogCountryPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RenreriaIdDialogCountryPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root parent-based layout params and still returns
    // the inflated root; the manual addView that follows needs a non-null parent.
    View root = inflater.inflate(R.layout.renreria_id_dialog_country_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RenreriaIdDialogCountryPickerBinding bind(@NonNull View rootView) {
    // Leaves the block on the first missing view, whose id is then reported.
    int id;
    missingId: {
      id = R.id.signUpCountriesClearIv;
      ImageView signUpCountriesClearIv = rootView.findViewById(id);
      if (signUpCountriesClearIv == null) {
        break missingId;
      }

      id = R.id.signUpCountriesRecycler;
      RecyclerView signUpCountriesRecycler = rootView.findViewById(id);
      if (signUpCountriesRecycler == null) {
        break missingId;
      }

      id = R.id.signUpCountriesSearchEt;
      EditText signUpCountriesSearchEt = rootView.findViewById(id);
      if (signUpCountriesSearchEt == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, so bind on a view of another type throws
      // ClassCastException even when every id resolves.
      return new RenreriaIdDialogCountryPickerBinding((LinearLayout) rootView,
          signUpCountriesClearIv, signUpCountriesRecycler, signUpCountriesSearchEt);
    }
    // Lookups go clear icon, recycler, search field; with the clear icon absent, the message names
    // that id whatever else is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
