/*
 * Builds and shows context menus: list menus and export menus in an AnchoredDialog placed at a
 * view, rect or point, export menus as a bottom sheet fragment, and tag editors as a bottom sheet
 * or anchored dialog. The listener setters must run before a show call, because the item click
 * listener captures onClickListener and keepShowing when the dialog is built, while the dismiss
 * and cancel lambdas read the listener fields when they fire. menuShown is set by callers and
 * reset to NO_MENU_SHOWN whenever a menu here closes. dialog holds the last anchored dialog, which
 * dismissContextMenuDialog and isContextMenuDialogShowing act on.
 */
package com.renreria.mate.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.StyleRes;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renreria.mate.R;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.fragment.ExportBottomSheetFragment;
import com.renreria.mate.undo.OperationManager;
import com.renreria.mate.view.TagsDialogContentView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class ContextMenuHelper {

    private final Context context;
    /**
     * Replaced by every show call and by setAnchoredDialog; only this latest dialog is dismissed
     * or queried.
     */
    private AnchoredDialog dialog;
    /**
     * Copied into the item click listener when a dialog is built, so changing it later does not
     * affect an open menu.
     */
    private boolean keepShowing;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private View.OnClickListener onClickListener;
    /**
     * One of the MenuShown values.
     */
    private int menuShown;
    /**
     * The tag bottom sheet; dismissContextMenuDialog and isContextMenuDialogShowing do not look at
     * it.
     */
    private BottomSheetDialog bottomSheetDialog;

    public ContextMenuHelper(Context context) {
        this.context = context;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void keepShowingAfterClick(boolean value) {
        this.keepShowing = value;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.onCancelListener = listener;
    }

    /**
     * Tag changes reach the delegate only when the sheet is dismissed, through
     * getTagsDismissListener.
     */
    public void showTagMenuBottomSheet(List<Note> notes, int noteSource, TagDialogClickDelegate clickDelegate) {
        bottomSheetDialog = new BottomSheetDialog(context);
        TagsDialogContentView contentView = TagManagerDialogBuilder.getContentView(context, notes, noteSource);
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.setOnDismissListener(getTagsDismissListener(contentView, clickDelegate));
        bottomSheetDialog.show();
    }

    public void showTagMenu(final View view, List<Note> notes, int noteSource, TagDialogClickDelegate clickDelegate) {
        // The anchored tag editor always uses the ContextMenu_OverFlow theme.
        dialog = getAnchoredDialog(notes, noteSource, clickDelegate);
        dialog.show(view);
    }

    /**
     * The fragment receives the listener values current at this call.
     */
    public void showExportMenu(FragmentManager fragmentManager, List<MenuData<MenuItemData>> menuDataList, @StyleRes final int theme) {
        ExportBottomSheetFragment fragment = ExportBottomSheetFragment.newInstance();
        fragment.setMenuData(menuDataList);
        fragment.setMenuTheme(theme);
        fragment.setOnClickListener(onClickListener);
        fragment.setDismissListener(onDismissListener);
        fragment.setOnCancelListener(onCancelListener);
        fragment.show(fragmentManager, "Export Bottom Sheet");
    }

    public void showExportMenu(final View view, List<MenuData<MenuItemData>> menuDataList, @StyleRes final int theme) {
        dialog = getAnchoredDialog(menuDataList, theme);
        dialog.show(view);
    }

    public void showMenu(final View view, MenuData<? extends MenuItemData> menuData, @StyleRes final int theme) {
        dialog = getAnchoredDialog(menuData, theme);
        dialog.show(view);
    }

    public void showMenu(final View view, final Rect viewRect, MenuData<? extends MenuItemData> menuData, @StyleRes final int theme) {
        dialog = getAnchoredDialog(menuData, theme);
        // viewRect limits the area the dialog may use; the view is still the anchor.
        dialog.showInRect(view, viewRect);
    }

    public void showMenu(int x, int y, Rect rect, MenuData<? extends MenuItemData> menuData, @StyleRes final int theme) {
        dialog = getAnchoredDialog(menuData, theme);
        dialog.showInRect(x, y, rect);
    }

    public void showMenu(int x, int y, MenuData<? extends MenuItemData> menuData, @StyleRes final int theme) {
        dialog = getAnchoredDialog(menuData, theme);
        dialog.show(x, y);
    }

    /**
     * The click listener is built with the current onClickListener and keepShowing, while the
     * dismiss and cancel lambdas read onDismissListener and onCancelListener only when they run,
     * so later setter calls reach them.
     */
    private AnchoredDialog getAnchoredDialog(MenuData<? extends MenuItemData> menuData, @StyleRes final int theme) {
        dialog = new AnchoredDialog(context, theme);

        View.OnClickListener itemClickListener = getItemClickListener(dialog, onClickListener, keepShowing);
        View contentView = ListMenuFactory.getContentViewForMenu(menuData, dialog.getContext(), itemClickListener);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(contentView);

        dialog.setOnDismissListener(dialogInterface1 -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialogInterface1);
            }
        });

        dialog.setOnCancelListener(dialogInterface1 -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onCancelListener != null) {
                onCancelListener.onCancel(dialogInterface1);
            }
        });

        return dialog;
    }

    /**
     * Same wiring as the single-menu builder, but the content comes from getExportViewForMenu for
     * a list of menus.
     */
    private AnchoredDialog getAnchoredDialog(List<MenuData<MenuItemData>> menuData, @StyleRes final int theme) {
        dialog = new AnchoredDialog(context, theme);

        View.OnClickListener itemClickListener = getItemClickListener(dialog, onClickListener, keepShowing);
        View contentView = ListMenuFactory.getExportViewForMenu(menuData, dialog.getContext(), itemClickListener);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(contentView);

        dialog.setOnDismissListener(dialogInterface1 -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialogInterface1);
            }
        });

        dialog.setOnCancelListener(dialogInterface1 -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onCancelListener != null) {
                onCancelListener.onCancel(dialogInterface1);
            }
        });

        return dialog;
    }

    private AnchoredDialog getAnchoredDialog(List<Note> notes, int noteSource, TagDialogClickDelegate clickDelegate) {
        // No cancel listener here; an outside touch cancels, which on a Dialog also dismisses, so
        // the tag changes still reach the delegate.
        dialog = new AnchoredDialog(context, R.style.ContextMenu_OverFlow);
        final TagsDialogContentView contentView = TagManagerDialogBuilder.getContentView(context, notes, noteSource);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(contentView);
        dialog.setOnDismissListener(getTagsDismissListener(contentView, clickDelegate));
        return dialog;
    }

    /**
     * Only a dismiss listener is attached to a dialog supplied from outside; onCancelListener is
     * not wired to it.
     */
    public void setAnchoredDialog(AnchoredDialog anchoredDialog) {
        dialog = anchoredDialog;
        dialog.setOnDismissListener(dialogInterface -> {
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialogInterface);
            }
        });
    }

    /**
     * The delegate is called without a null check, so it must be non-null; tags are reported
     * before menuShown is reset and before the outer dismiss listener runs.
     */
    private DialogInterface.OnDismissListener getTagsDismissListener(final TagsDialogContentView contentView, final TagDialogClickDelegate clickDelegate) {
        return dialogInterface -> {
            clickDelegate.onTagsUpdated(contentView.getAppliedTags(), contentView.getRemovedTags());
            setMenuShown(NO_MENU_SHOWN);
            if (onDismissListener != null) {
                onDismissListener.onDismiss(dialogInterface);
            }
        };
    }

    /**
     * After the delegate runs, the menu stays open only when keepShowing is set and
     * OperationManager reports a redo is possible; otherwise it closes, and the dismiss listener
     * then resets menuShown again.
     */
    private View.OnClickListener getItemClickListener(final DialogInterface dialog, final View.OnClickListener clickDelegate, final boolean keepShowing) {
        return v -> {
            if (clickDelegate != null) {
                clickDelegate.onClick(v);
            }
            if (keepShowing && OperationManager.Companion.getInstance().canRedo()) {
                return;
            }
            setMenuShown(NO_MENU_SHOWN);
            dialog.dismiss();
        };
    }

    public void dismissContextMenuDialog() {
        // Nothing to close before any anchored dialog was built or set.
        if (dialog == null) {
            return;
        }
        setMenuShown(NO_MENU_SHOWN);
        dialog.dismiss();
    }

    public boolean isContextMenuDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Source retention makes this a lint-time check only; the constants are shorts but
     * setMenuShown takes an int.
     */
    @IntDef({NO_MENU_SHOWN, SELECTION_MENU_SHOWN, LAYER_MENU_SHOWN})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MenuShown {
    }

    public static final short NO_MENU_SHOWN = 0;
    public static final short SELECTION_MENU_SHOWN = 1;
    public static final short LAYER_MENU_SHOWN = 2;

    public void setMenuShown(@MenuShown int menuShown) {
        this.menuShown = menuShown;
    }

    public int getMenuShown() {
        return menuShown;
    }

    private static final int DEFAULT_LIST_LAYOUT = R.layout.context_menu_holder;
    private static final int DEFAULT_LIST_ITEM_LAYOUT = R.layout.context_menu_text_view;

}
