package com.renreria.mate.dialog;

import android.view.View;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class represents a single item in a menu, implemented as {@link ListMenuAdapter}.
 * It is a holder for all the information necessary to populate a single item:
 * <ul>
 * <li>The text to display.</li>
 * <li>An icon to show.</li>
 * <li>The visibility of the item.</li>
 * <li>Whether the item is enabled or not.</li>
 * <li>The id used to identify the view.</li>
 * </ul>
 */
public class MenuItemData {

    /** The item will be visible in the menu */
    public static final int VISIBLE = View.VISIBLE;

    /** The item will not be visible in the menu and its place will still be reserved. */
    public static final int INVISIBLE = View.INVISIBLE;

    /** The item will not be visible in the menu and its place will not be reserved. */
    public static final int GONE = View.GONE;

    /** The resource id of the icon to display in the menu item. */
    public int icon;

    /** 'true' disables the item and its icon. */
    public boolean disableItem = false;

    /** The text to display as the item name. */
    public final String text;

    /** The view id for the item. */
    public final int viewId;

    /** 'true' means the item is enabled. */
    public boolean enabled;

    /** 'true' means the item has state activated. */
    public boolean activated;

    /** one of the possible values of the {@link ItemVisibility} annotation */
    public int visibility;

    /**
     * Case applied by ListMenuAdapter: 1 lower, 2 upper, 3 capitalised words. 0, the default, and
     * any other value leave the text as is.
     */
    public int textCase;

    /**
     * Constructor that defines the text, the item id, the enabled and activated state and the visibility.
     */
    public MenuItemData(String text, int viewId, boolean enabled, boolean activated, @ItemVisibility int visibility) {
        this.text = text;
        this.viewId = viewId;
        this.enabled = enabled;
        this.activated = activated;
        // Passed straight to View.setVisibility, so it must be one of VISIBLE, INVISIBLE or GONE.
        this.visibility = visibility;
        this.textCase = 0;
    }

    /**
     * Defines the menu item with all the essential information. It is enabled and visible by default.
     *
     * @param text the text for the item
     * @param viewId the id for the item
     */
    public MenuItemData(String text, int viewId) {
        // The other fields start at their defaults: icon 0, textCase 0, disableItem false.
        this(text, viewId, true, false, VISIBLE);
    }

    /**
     * Source retention means only lint checks the values; nothing is checked at runtime.
     */
    @IntDef({VISIBLE, INVISIBLE, GONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ItemVisibility {
    }
}
