/*
 * Shows export menu sections in a bottom sheet, built by ListMenuFactory under a theme the caller
 * picks. Callers create it with newInstance and hand over menu data, theme and listeners through
 * setters before showing it; none of these go into arguments or saved state.
 */
package com.renreria.mate.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renreria.mate.dialog.ListMenuFactory;
import com.renreria.mate.dialog.MenuData;
import com.renreria.mate.dialog.MenuItemData;

import java.util.List;

/**
 * Bottom sheet showing the export menu sections. An item click reaches the click listener first and
 * then closes the sheet; the dismiss and cancel listeners are told after the sheet's own handling.
 */
public class ExportBottomSheetFragment extends BottomSheetDialogFragment {

    private List<MenuData<MenuItemData>> menuData;
    /**
     * Zero until setMenuTheme is called.
     */
    @StyleRes
    private int menuTheme;
    private View.OnClickListener onClickListener;
    private DialogInterface.OnDismissListener dismissListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public static ExportBottomSheetFragment newInstance() {
        return new ExportBottomSheetFragment();
    }

    public void setMenuData(List<MenuData<MenuItemData>> menuData) {
        this.menuData = menuData;
    }

    public void setMenuTheme(@StyleRes int menuTheme) {
        this.menuTheme = menuTheme;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu data lives only in this instance; a sheet re-created by the system has none.
        if (menuData == null) {
            // AllowingStateLoss lets the dismissal go through even after the fragment's state is
            // saved, where plain dismiss would throw.
            dismissAllowingStateLoss();
            return null;
        }
        return ListMenuFactory.getExportViewForMenu(menuData, new ContextThemeWrapper(requireContext(), menuTheme), v -> {
            // The click listener is optional; with none set, a click only closes the sheet.
            if (onClickListener != null) {
                onClickListener.onClick(v);
            }
            // dismiss runs after the click listener, so the listener runs while the sheet is still
            // showing.
            dismiss();
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The superclass handles the dismissal first; the listener is told afterwards.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A dialog cancel also dismisses it, so the dismiss listener normally fires after this one
        // as well.
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }
}
