/*
 * Builds and shows anchored context menus of four kinds (toast, overflow, export, tags) for an
 * activity, leaving the actual display to ContextMenuHelper. A caller gets a Builder from create,
 * sets the properties its menu type reads, and calls show; show stores the builder and hands off
 * to one private method per type, and the overflow, export and tag methods record menuShown. When
 * R.bool.isTablet is false, a FragmentManager is kept, and the export and tag menus use their
 * fragment or bottom-sheet forms instead of anchoring to a view. After a configuration change the
 * open dialog is dismissed and flagged; its dismiss or cancel listener then waits for the anchor's
 * next pre-draw and replays the last builder.
 */
package com.renreria.mate.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.fragment.app.FragmentManager
import com.renreria.mate.BaseActivity
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.nimbus.authentication.NimbusAuthenticator
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.jvm.JvmStatic

/**
 * Manager class that handles context menu dialogs.
 */
class ContextMenuManager private constructor(activity: BaseActivity) {

    /**
     * Values for create and menuShown; the dismiss listeners reset menuShown to 0, which equals
     * MENU_TYPE_TOAST, and restoreMenu does not replay 0.
     */
    companion object {
        const val MENU_TYPE_TOAST = 0
        const val MENU_TYPE_OVERFLOW = 1
        const val MENU_TYPE_EXPORT = 2
        const val MENU_TYPE_TAGS = 3

        /**
         * Returns a new instance of the Dialog Manager class.
         *
         * @param activity the [BaseActivity] in which the dialogs will be shown.
         *
         * @return a new instance of the ContextMenuManager class.
         */
        @JvmStatic
        fun newInstance(activity: BaseActivity): ContextMenuManager {
            return ContextMenuManager(activity)
        }
    }

    /**
     * Restrict values for menu types.
     **/
    @Retention(AnnotationRetention.SOURCE)
    annotation class MenuType

    /**
     * The activity, kept as a Context for resources and for building menu data.
     */
    private val context: Context = activity
    private val contextMenuHelper: ContextMenuHelper = ContextMenuHelper(context)
    /**
     * Set only by createOverflowMenu and null before it runs; enableOverflowItems edits the items
     * of this stored menu in place.
     */
    private var menuData: MenuData<MenuItemData>? = null
    /**
     * The last builder passed to show; restoreMenu calls show on it again after a configuration
     * change.
     */
    private var dialogBuilder: Builder? = null
    /**
     * Set by onConfigurationChanged and cleared by the dismiss or cancel listener once the replay
     * has been scheduled.
     */
    @Volatile
    private var restoreContextMenu = false
    /**
     * Non-null only on non-tablet configurations, which picks the fragment-based export menu and
     * the tag bottom sheet.
     */
    private var fragmentManager: FragmentManager? = null
    @MenuType
    var menuShown = 0

    init {
        // The choice is made once, at construction, from the configuration at that moment.
        if (!context.resources.getBoolean(R.bool.isTablet)) {
            fragmentManager = activity.supportFragmentManager
        }
    }

    /**
     * Creates a new [com.renreria.mate.dialog.ContextMenuManager.Builder] instance for the specified menu type.
     *
     * @param type the type of menu to create. Allowed values: [.MENU_TYPE_TOAST], [.MENU_TYPE_OVERFLOW], [.MENU_TYPE_EXPORT], [.MENU_TYPE_TAGS]
     *
     * @return a new [com.renreria.mate.dialog.ContextMenuManager.Builder] instance.
     */
    fun create(@MenuType type: Int): Builder {
        return Builder(type)
    }

    /**
     * Handles configuration changes events for context menu.
     */
    fun onConfigurationChanged() {
        // Nothing is flagged when no dialog is showing, so there is nothing to restore on the next
        // layout.
        if (contextMenuHelper.isContextMenuDialogShowing) {
            contextMenuHelper.dismissContextMenuDialog()

            // restore overflow menu on layout request
            restoreContextMenu = true
        }
    }

    /**
     * Set the [AnchoredDialog] for this manager. Use this method only if a dialog
     * will be shown by [ContextMenuHelper].
     *
     * @param dialog the dialog instance.
     */
    fun setAnchoredDialog(dialog: AnchoredDialog) {
        contextMenuHelper.setAnchoredDialog(dialog)
    }

    /**
     * Dismiss context menu dialog. Only use this method when an instance if the dialog
     * was passed to the context menu helper using [ContextMenuHelper.setAnchoredDialog] method.
     */
    fun dismissContextMenuDialog() {
        contextMenuHelper.dismissContextMenuDialog()
    }

    /**
     * Builder class to show a specific type of Context Menu
     */
    inner class Builder(@field:MenuType internal var type: Int) {
        /**
         * Read by the overflow and export menus; the toast and tag menus ignore it.
         */
        internal var onClickListener: View.OnClickListener? = null

        // Toast menu properties
        private lateinit var viewRect: Rect

        // Overflow menu properties
        private var itemsCount: Int = -1
        /**
         * Optional; when present, createOverflowMenu uses it to enable or disable overflow items.
         */
        private var itemManipulator: BaseItemManipulator? = null

        // Tags properties
        private lateinit var selectedNotes: List<Note>
        /**
         * selectedNotes and clickDelegate are lateinit and read only for MENU_TYPE_TAGS, so a tag
         * menu shown without them throws UninitializedPropertyAccessException.
         */
        private lateinit var clickDelegate: TagDialogClickDelegate

        internal var style = 0

        private var singleItem = false

        /**
         * Resource id of the menu array that ListMenuFactory loads for the toast and overflow
         * menus.
         */
        private var arr: Int = 0

        /**
         * Every menu type reads this, so it must be set before show is called.
         */
        private lateinit var anchorView: View

        fun setAnchorView(anchorView: View): Builder {
            this.anchorView = anchorView
            return this
        }

        fun setViewRect(viewRect: Rect): Builder {
            this.viewRect = viewRect
            return this
        }

        fun setMenuArray(arr: Int): Builder {
            this.arr = arr
            return this
        }

        fun setOnClickListener(onClickListener: View.OnClickListener): Builder {
            this.onClickListener = onClickListener
            return this
        }

        fun setItemsCount(itemsCount: Int): Builder {
            this.itemsCount = itemsCount
            return this
        }

        fun setItemManipulator(itemManipulator: BaseItemManipulator): Builder {
            this.itemManipulator = itemManipulator
            return this
        }

        fun setSelectedNotes(selectedNotes: List<Note>): Builder {
            this.selectedNotes = selectedNotes
            return this
        }

        fun setClickDelegate(clickDelegate: TagDialogClickDelegate): Builder {
            this.clickDelegate = clickDelegate
            return this
        }

        fun setStyle(style: Int): Builder {
            this.style = style
            return this
        }

        fun setSingleItem(singleItem: Boolean): Builder {
            this.singleItem = singleItem
            return this
        }

        /**
         * Creates a Context Menu with the properties set for this Builder.
         */
        fun show() {
            // Stored before dispatch; Builder is an inner class, so a replay reaches this same
            // manager and its current state.
            dialogBuilder = this
            when (type) {
                // The toast menu also needs viewRect, and it sets no dismiss listener, so it is
                // never restored.
                MENU_TYPE_TOAST -> this@ContextMenuManager.showToast(arr, anchorView, viewRect, style)

                MENU_TYPE_OVERFLOW -> this@ContextMenuManager.createOverflowMenu(anchorView, onClickListener, itemManipulator, arr, style)

                MENU_TYPE_EXPORT -> this@ContextMenuManager.createOverflowExportMenu(anchorView, onClickListener, style, singleItem)

                // itemsCount stays -1 unless setItemsCount was called.
                MENU_TYPE_TAGS -> this@ContextMenuManager.createTagMenu(anchorView, selectedNotes, itemsCount, clickDelegate)
            }
        }
    }

    private fun showToast(arr: Int, anchorView: View, viewRect: Rect, style: Int) {
        val menuData = ListMenuFactory.getMenuData(context, arr)
        // This changes the caller's Rect; for example, an anchor at left 40 with a padding of 16
        // gives right 56.
        viewRect.right = anchorView.left + context.resources.getDimensionPixelSize(R.dimen.overflow_menu_side_padding)
        contextMenuHelper.showMenu(anchorView, viewRect, menuData, style)
    }

    private fun createTagMenu(anchorView: View, selectedNotes: List<Note>, itemsCount: Int, clickDelegate: TagDialogClickDelegate) {
        // Only the tag menu also sets a cancel listener, so a cancel can trigger the restore as
        // well.
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener(anchorView))
        contextMenuHelper.setOnCancelListener(getOnOverFlowCancelListener(anchorView))
        if (fragmentManager != null)
            contextMenuHelper.showTagMenuBottomSheet(selectedNotes, itemsCount, clickDelegate)
        else
            contextMenuHelper.showTagMenu(anchorView, selectedNotes, itemsCount, clickDelegate)
        // Recorded so restoreMenu will rebuild this menu.
        menuShown = MENU_TYPE_TAGS
    }

    private fun createOverflowMenu(anchorView: View,
                                   listener: View.OnClickListener?,
                                   itemManipulator: BaseItemManipulator?,
                                   arr: Int, style: Int) {
        // Kept in the field so that later calls to enableOverflowItems still reach the menu that
        // is on screen.
        menuData = ListMenuFactory.getMenuData(context, arr)

        if (itemManipulator != null) {
            val itemCount = itemManipulator.itemCount
            // A count of -1 or less skips the enable pass, which leaves the states that
            // ListMenuFactory gave the items.
            if (itemCount > -1) {
                enableOverflowItems(itemManipulator, itemsCount = itemCount)
            }
        }
        contextMenuHelper.setOnClickListener(listener)
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener(anchorView))
        contextMenuHelper.showMenu(anchorView, menuData, style)

        menuShown = MENU_TYPE_OVERFLOW
    }

    private fun createOverflowExportMenu(anchorView: View, listener: View.OnClickListener?, style: Int, isSingleItem: Boolean) {
        val menuData = ListMenuFactory.getExportMenuData(context, R.array.export_menus, R.array.export_menus_sections)

        // Finds the export-as-video entry by id inside the section at index 3 of the export menu
        // data.
        val videoItem = menuData[3].getDataFor(R.id.library_overflow_menu_export_as_video)
        // Disabled only when a user is logged in and more than one item is being exported.
        videoItem.disableItem = NimbusAuthenticator.hasLoggedUser && !isSingleItem

        contextMenuHelper.setOnClickListener(listener)
        contextMenuHelper.setOnDismissListener(getOnOverFlowDismissListener(anchorView))

        // A local copy lets the mutable property be smart-cast to non-null.
        val fragmentManager = fragmentManager
        if (fragmentManager != null)
            contextMenuHelper.showExportMenu(fragmentManager, menuData, style)
        else
            contextMenuHelper.showExportMenu(anchorView, menuData, style)
        menuShown = MENU_TYPE_EXPORT
    }

    /**
     * Has no effect until an overflow menu has been created. In selection mode an item counts as
     * selected when any position is selected; otherwise it counts when itemsCount > 0.
     */
    fun enableOverflowItems(itemManipulator: BaseItemManipulator, itemsCount: Int) {
        if (menuData != null) {
            // An empty menu has nothing to update.
            val itemCount = menuData!!.itemCount
            if (itemCount == 0) {
                return
            }
            val selectedCount = itemManipulator.selectedPositions.size
            val isSelected = if (itemManipulator.isSelectionMode) selectedCount > 0 else itemsCount > 0

            for (i in 0 until itemCount) {
                val data = menuData!!.getDataAt(i)
                // Settings and tutorials keep their current enabled state whatever the selection
                // is.
                if (data.viewId != R.id.library_overflow_menu_settings && data.viewId != R.id.library_overflow_menu_tutorials)
                    data.enabled = isSelected

                // Example: selection mode with one selected position and itemsCount 1 makes
                // isSelected true, then disables select (itemsCount <= 1) and merge (selectedCount
                // == 1); select-all ends up enabled in every case.
                if (isSelected && data.viewId == R.id.library_overflow_menu_select && itemsCount <= 1) {
                    data.enabled = false
                } else if (isSelected && data.viewId == R.id.library_selection_overflow_menu_merge && selectedCount == 1) {
                    data.enabled = false
                } else if (data.viewId == R.id.library_selection_overflow_menu_select_all) {
                    data.enabled = true
                }
            }

        }
    }

    /**
     * On a flagged dismiss, this replays the menu instead of clearing menuShown.
     */
    private fun getOnOverFlowDismissListener(anchorView: View): DialogInterface.OnDismissListener {
        return object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
                if (restoreContextMenu) {
                    restoreMenu(anchorView)
                    restoreContextMenu = false
                } else
                    menuShown = 0
            }
        }
    }

    /**
     * Same logic as the dismiss listener, for when the tag dialog is cancelled.
     */
    private fun getOnOverFlowCancelListener(anchorView: View): DialogInterface.OnCancelListener {
        return object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                if (restoreContextMenu) {
                    restoreMenu(anchorView)
                    restoreContextMenu = false
                } else
                    menuShown = 0
            }
        }
    }

    private fun restoreMenu(anchorView: View) {
        // Waits for the anchor's next pre-draw so the menu is placed against the layout for the
        // new configuration.
        anchorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removed first so the replay runs only once, even though show may register new
                // listeners.
                anchorView.viewTreeObserver.removeOnPreDrawListener(this)

                // A toast (0) is not replayed, and 0 is also the value that marks no menu.
                if (menuShown == MENU_TYPE_OVERFLOW || menuShown == MENU_TYPE_EXPORT || menuShown == MENU_TYPE_TAGS)
                    dialogBuilder!!.show()

                // Returning false cancels the current draw pass, so the frame is drawn again once
                // the replayed menu has been requested.
                return false
            }
        })
    }
}
