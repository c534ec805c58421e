/*
 * Shows a library dialog whose content is picked by a DialogType kept in the fragment arguments,
 * placing an inflated LibraryDialogView inside a FrameLayout so that view can be swapped out
 * later. A LibraryDialogFragmentController drives the content and calls back through the
 * LibraryControllerFragmentListener methods for dismissal, links and login. The LoginController
 * exists only between onAttach and onDetach, and login and migration results are routed through
 * it. On dismissal the host activity gets a result code chosen by the dialog type and, if it
 * implements LibraryDialogDismissListener, a callback. The window is sized as a fraction of the
 * display on resume and after configuration changes.
 */
package com.renreria.mate.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer

import com.renreria.mate.R
import com.renreria.mate.controller.LoginController
import com.renreria.mate.controller.library.LibraryDialogFragmentController
import com.renreria.mate.enums.DialogType
import com.renreria.mate.event.LiveDataEvent
import com.renreria.mate.listener.AppRemoteOperationListener
import com.renreria.mate.listener.LibraryControllerFragmentListener
import com.renreria.mate.nimbusmigration.NimbusMigrationActivity
import com.renreria.mate.view.LibraryDialogView
import com.renreria.nimbus.authentication.NimbusAuthenticator

/**
 * Result codes set on the host activity in onDialogDismissed; INKSPACE_LOGIN_DISMISSED is not
 * private, so code outside this file can compare against it.
 */
private const val WHATS_NEW_RESULT = 3
private const val DATA_MIGRATION_REQUESTED_RESULT = 4
const val INKSPACE_LOGIN_DISMISSED = 5

class LibraryDialogFragment : DialogFragment(), LibraryControllerFragmentListener {

    /**
     * Assigned in onCreateView, so reading it earlier (onResume, state callbacks, configuration
     * changes) throws UninitializedPropertyAccessException.
     */
    private lateinit var dialogController: LibraryDialogFragmentController
    /**
     * Root view returned from onCreateView, so the dialog view inside it can be replaced without
     * replacing the fragment's root.
     */
    private lateinit var frameLayout: FrameLayout
    /**
     * Non-null only from onAttach to onDetach, and every use goes through ?., so calls made while
     * detached do nothing.
     */
    private var loginController: LoginController? = null

    companion object {
        private const val ARG_TYPE = "type"

        @JvmStatic
        fun newInstance(dialogType: DialogType): LibraryDialogFragment {
            // The type is stored as a Serializable argument so the type getter can read it back
            // after the system recreates the fragment.
            return LibraryDialogFragment().apply { arguments = Bundle().apply { putSerializable(ARG_TYPE, dialogType) } }
        }
    }

    /**
     * Read from this instance's own arguments, which the system keeps when it recreates the dialog.
     */
    val type: DialogType?
        get() = arguments?.getSerializable(ARG_TYPE) as DialogType?

    private val finishOnTouchOutside
        get() = type != DialogType.WHATS_NEW && type != DialogType.DATA_MIGRATION_REQUESTED && type != DialogType.WHATS_NEW_PROMO && type != DialogType.WHATS_NEW_SEMANTIC

    override fun onResume() {
        super.onResume()
        // Sizing on every resume makes the window follow the current display metrics.
        setupWindow()
        dialogController.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        //Remove dialog view
        val existingDialogView = dialogController.dialogView
        // The old view must be removed before setupDialog adds the new one, or both would be
        // stacked in the frame.
        frameLayout.removeAllViews()

        //Add new dialog, which matches new orientation
        val systemService = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
        // With no inflater the frame stays empty, but the controller is still notified and the
        // window is still resized below.
        if (systemService is LayoutInflater) {
            val view = systemService.inflate(R.layout.activity_library_dialog, null) as LibraryDialogView
            dialogController.dialogView = view
            // existingDialogView was captured before the controller's view was replaced, so this
            // is the page shown before the change; for example, page 2 stays page 2 in the new
            // layout.
            val viewPager = existingDialogView.viewPager
            setupDialog(view, viewPager.currentItem)
        }


        // Runs after the new view is in place, so the controller works against the view that
        // matches newConfig.
        dialogController.onConfigurationChanged(newConfig)
        setupWindow()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        frameLayout = FrameLayout(requireContext())

        // Inflated with the container only for layout params and not attached, because setupDialog
        // adds it to frameLayout.
        val view = inflater.inflate(R.layout.activity_library_dialog, container, false) as LibraryDialogView

        // The no-title feature must be requested before the dialog's content is set, which happens
        // after this method returns the view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialogController = LibraryDialogFragmentController(view, this, viewLifecycleOwner.lifecycle)
        setupDialog(view)


        // onAttach has already created loginController by now; observing with viewLifecycleOwner
        // removes the observer when the view is destroyed.
        loginController?.migrationScreenRequestLiveData?.observe(viewLifecycleOwner, object : Observer<LiveDataEvent<Boolean>> {
            override fun onChanged(event: LiveDataEvent<Boolean>) {
                // A null content ends handling, and a false value does nothing.
                val requested = event.contentIfNotHandled ?: return
                if (requested) {
                    // Dismiss library dialog
                    this@LibraryDialogFragment.dismiss()

                    //and request the first migration screen to be shown
                    NimbusMigrationActivity.start(this@LibraryDialogFragment)
                }
            }
        })
        return frameLayout
    }

    /**
     * currentItem is 0 on first creation; a configuration change passes the page that was showing.
     */
    private fun setupDialog(dialogView: LibraryDialogView, currentItem: Int = 0) {
        // Touch-outside cancelling is off for the WHATS_NEW, DATA_MIGRATION_REQUESTED,
        // WHATS_NEW_PROMO and WHATS_NEW_SEMANTIC types and on for every other type, including a
        // null one.
        dialog?.setCanceledOnTouchOutside(finishOnTouchOutside)
        dialogController.initializeDialog(type, currentItem)

        frameLayout.addView(dialogView)
    }

    override fun onDialogDismissed() {
        // For example, WHATS_NEW sets 3, while a null type falls into else and sets
        // Activity.RESULT_OK (-1).
        when (type) {
            DialogType.WHATS_NEW -> {
                activity?.setResult(WHATS_NEW_RESULT)
            }
            DialogType.DATA_MIGRATION_REQUESTED -> {
                activity?.setResult(DATA_MIGRATION_REQUESTED_RESULT)
            }
            DialogType.INK_SPACE_LOGIN -> {
                activity?.setResult(INKSPACE_LOGIN_DISMISSED)
            }
            else    -> {
                activity?.setResult(Activity.RESULT_OK)
            }
        }
        // Dismissing leads to onDismiss, which also tells a LibraryDialogDismissListener activity.
        dialog?.dismiss()
    }

    override fun onAccessoriesRequest() {
        val accessoriesUrl = getString(R.string.settings_accessories_url)
        val uri = Uri.parse(accessoriesUrl)

        followLink(uri)
    }

    override fun onBambooPaperRequest() {
        val bambooPaperUrl = getString(R.string.settings_other_apps_bamboo_paper_url)
        val uri = Uri.parse(bambooPaperUrl)

        followLink(uri)
    }

    override fun onInkSpaceAuthenticationRequest(isLogin: Boolean, onOperationCompleted: AppRemoteOperationListener) {
        // The listener is registered before login can start, so it is in place when the result
        // arrives.
        subscribeForLogin(onOperationCompleted)

        // Login starts only if checkIsLoginAllowed runs this callback.
        loginController?.checkIsLoginAllowed {
            NimbusAuthenticator.login(this@LibraryDialogFragment, !isLogin)
        }

    }

    override fun onLoggedIn() {
        dialog?.dismiss()
    }

    override fun subscribeForLogin(onWhatsNewRemoteOperationCompleted: AppRemoteOperationListener) {
        loginController?.subscribeForLogin(onWhatsNewRemoteOperationCompleted)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded, and loginController decides by request code whether
        // it applies.
        loginController?.resolveAuthenticationResult(requestCode, resultCode)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        dialogController.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // savedInstanceState is null on first creation and is passed through to the controller as
        // is.
        dialogController.restoreState(savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Uses childFragmentManager, so anything LoginController adds there belongs to this
        // dialog.
        loginController = LoginController(context, childFragmentManager)
    }

    override fun onDetach() {
        super.onDetach()
        loginController = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        val dialogDismissListener = activity as? LibraryDialogDismissListener
        dialogDismissListener?.onLibraryDialogDismissed(type)
    }

    private fun followLink(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * Width and height are fractions read as float resources; +0.5f rounds to the nearest pixel,
     * so 1001 px × 0.85 = 850.85 becomes 851.
     */
    private fun setupWindow() {
        val typedValueWidth = TypedValue()
        resources.getValue(R.dimen.pair_new_device_dialog_width_percentage, typedValueWidth, true)
        val dialogWidth = typedValueWidth.float

        val typedValueHeight = TypedValue()
        resources.getValue(R.dimen.pair_new_device_dialog_height_percentage, typedValueHeight, true)
        val dialogHeight = typedValueHeight.float

        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * dialogWidth + 0.5f).toInt()
        val height = (displayMetrics.heightPixels * dialogHeight + 0.5f).toInt()
        dialog?.window?.setLayout(width, height)
    }

    /**
     * Optional for the host activity; onDismiss checks for it with a safe cast.
     */
    interface LibraryDialogDismissListener {
        fun onLibraryDialogDismissed(type: DialogType?)
    }
}
