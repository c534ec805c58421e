/*
 * Shared base for library screens. It routes toolbar button ids either to the
 * LibraryControllerListener or to local actions, and it applies tag changes to the selected notes.
 * Subclasses supply the item manipulator, whose selectedNotes feed tag updates, and they decide
 * how selection mode starts. Tag updates go to the database manager with a listener that shows a
 * centred snackbar on success. The selection is then dismissed straight away, without waiting for
 * that result.
 */
package com.renreria.mate.controller.library

import android.content.Context
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.material.snackbar.Snackbar
import com.renreria.cloud.manager.CloudTransactionListener
import com.renreria.mate.R
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.controller.BaseDialogController
import com.renreria.mate.controller.library.itemManupulator.BaseItemManipulator
import com.renreria.mate.dialog.SnackbarBuilder
import com.renreria.mate.listener.InkspaceLoginListener
import com.renreria.mate.listener.LibraryControllerListener
import com.renreria.mate.permissions.PermissionHandler
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.recognition.ExportAsTextListener
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.util.Utils
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * The listener is cast to InkspaceLoginListener for the base class, so any listener passed in must
 * implement both interfaces or construction throws ClassCastException.
 */
abstract class LibraryBaseController(context: Context,
                                     private val contentView: ViewGroup,
                                     protected val listener: LibraryControllerListener,
                                     permissionHandler: PermissionHandler) : BaseDialogController(context, listener as InkspaceLoginListener, permissionHandler), LibraryToolbarController.LibraryToolbarClickListener {

    protected val devicePreferences: DevicePreferences = Preferences.getDevicePreferences(context)

    private val nimbusAuthenticator = NimbusAuthenticator

    abstract val itemManipulator: BaseItemManipulator

    // Tags

    override fun onTagsUpdated(appliedTagIds: List<String>, removedTagIds: List<String>) {
        // With nothing to apply or remove, the database call is skipped and the current selection
        // stays in place.
        if (appliedTagIds.isEmpty() && removedTagIds.isEmpty()) {
            return
        }

        // The property getter builds a new listener object on every read, so it is read once here.
        val tagApplyRemoveListener = tagApplyRemoveListener

        // The selected notes are handed over before dismissSelection runs below, while the
        // selection is still intact.
        databaseManager.updateNotesTags(itemManipulator.selectedNotes, appliedTagIds, removedTagIds, tagApplyRemoveListener)

        //Clear selection
        dismissSelection()
    }

    /**
     * Only a true success flag produces feedback; a failed transaction shows nothing.
     */
    private val tagApplyRemoveListener: CloudTransactionListener<List<Note>>
        get() = object : CloudTransactionListener<List<Note>> {
            override fun onTransactionCompleted(notes: List<Note>?, aBoolean: Boolean) {
                if (aBoolean) {
                    val builder = SnackbarBuilder(contentView)
                            .setTextResId(R.string.tag_manager_changed_text)
                            .setDuration(Snackbar.LENGTH_LONG)

                    val snackbar = builder.build()
                    // The text is centred by finding the material snackbar_text view inside the
                    // built snackbar before it is shown.
                    val txtView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
                    txtView.gravity = Gravity.CENTER_HORIZONTAL
                    snackbar.show()
                }
            }
        }

    // Toolbar

    override fun onToolbarButtonClick(buttonId: Int) {
        // Ids consumed by the inherited share handling stop here and never reach the when block.
        if (handleShareClick(buttonId)) {
            return
        }
        when (buttonId) {
            R.id.btn_device_state -> listener.onDeviceSettingsRequested(devicePreferences.hasPairedDevice())
            R.id.btn_inkspace_options -> openInkspaceSettings()
            R.id.btn_live_mode -> listener.onLiveModeRequested()
            // The flag tells the search screen whether it was started from the group controller.
            R.id.btn_search -> listener.startTextSearchActivity(this is LibraryGroupController)
            R.id.btn_tag_manager -> openTagManager()
            R.id.btn_close -> dismissSelection()
            R.id.library_overflow_menu_select -> enterSelectionMode()
            R.id.library_overflow_menu_settings -> listener.onSettingsSelected()
            // On the Bravetec variant, a confirm dialog shows before the tutorials page opens.
            R.id.library_overflow_menu_tutorials -> if (Utils.isBravetecVariant()) {
                handleOpenDialog()
            } else {
                openTutorialsTab()
            }
        }
    }

    override fun getExportAsTextListener(): ExportAsTextListener {
        // The cast assumes the listener also implements ExportAsTextListener; otherwise it throws
        // ClassCastException.
        return listener as ExportAsTextListener
    }

    abstract fun enterSelectionMode()

    private fun openTagManager() {
        // The tag manager does not open while the account preferences flag the initial download as
        // running.
        if (!inkSpacePreferences.isInitDownload) {
            listener.showTagManagerScreen()
        }
    }

    private fun openTutorialsTab() {
        val browserUri = Uri.parse(resources.getString(R.string.tutorials_url))
        val tabsIntent = CustomTabsIntent.Builder().build()
        tabsIntent.launchUrl(context, browserUri)
    }

    private fun openInkspaceSettings() {
        // Without a logged-in user, a settings request becomes a login request.
        if (nimbusAuthenticator.hasLoggedUser) {
            listener.onInkSpaceSettingsRequested()
        } else {
            listener.onInkSpaceLoginRequested()
        }
    }

    /**
     * Confirm dialog: OK opens the tutorials tab, and Cancel only closes the dialog.
     */
    private fun handleOpenDialog() {
        val alertDialog = AlertDialog.Builder(context)
                .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ -> openTutorialsTab() }
                .setNegativeButton(R.string.custom_dialog_button_cancel) { _, _ -> }
                .setTitle(R.string.dialog_redirect_to_web_title)
                .setMessage(R.string.dialog_redirect_to_web_msg)
                .show()

        // The title style is applied after show(), once the AlertDialog has created its views.
        alertDialog.applyTitleFontStyle()
    }
}
