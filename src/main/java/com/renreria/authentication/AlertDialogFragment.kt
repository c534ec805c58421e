package com.renreria.authentication

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renreria.nimbus.authentication.ui.views.stringArgumentDelegate

/**
 * DialogFragment for showing custom alert.
 */
internal class AlertDialogFragment : DialogFragment() {

    /**
     * Stored in the fragment arguments under the property name, so the text survives recreation;
     * renaming a property changes its key.
     */
    private var titleString: String? by stringArgumentDelegate()
    private var messageString: String? by stringArgumentDelegate()
    private var leftBtnString: String? by stringArgumentDelegate()
    private var rightBtnString: String? by stringArgumentDelegate()

    /**
     * Receives the dialog button clicks.
     */
    interface DialogListener {

        fun onRightDialogAction()

        fun onLeftDialogAction()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Looked up on each dialog creation, target fragment first, then the activity; if neither
        // implements the listener, clicks only dismiss.
        val listener = (targetFragment as? DialogListener) ?: (activity as? DialogListener)
        val dialogBuilder = AlertDialog.Builder(requireContext())
            .setTitle(titleString)
            .setMessage(messageString)
        // A button is added only when its text is non-null; newInstance always sets both.
        leftBtnString?.let {
            dialogBuilder.setNegativeButton(it) { _, _ ->
                listener?.onLeftDialogAction()
            }
        }
        rightBtnString?.let {
            dialogBuilder.setPositiveButton(it) { _, _ ->
                listener?.onRightDialogAction()
            }
        }
        return dialogBuilder.create()
    }

    /**
     * Shows AlertDialogFragment.
     *
     * @param fragmentManager Manager handling the fragments, for example activity.supportFragmentManager.
     */
    fun show(fragmentManager: FragmentManager) {
        super.show(fragmentManager, TAG)
    }

    companion object {
        private const val TAG = "AlertDialogFragment"

        /**
         * Creates new instance of AlertDialogFragment with custom title, message and button names.
         *
         * @param title Dialog title.
         * @param message Dialog message.
         * @param leftActionString Left button name.
         * @param rightActionString Right button name.
         * @return Instance of AlertDialogFragment.
         */
        fun newInstance(
            title: String,
            message: String,
            leftActionString: String,
            rightActionString: String
        ): AlertDialogFragment {
            // Arguments are filled before the fragment is shown or attached.
            return AlertDialogFragment().apply {
                titleString = title
                messageString = message
                leftBtnString = leftActionString
                rightBtnString = rightActionString
            }
        }

        /**
         * Resources are resolved here and stored as text, so ids are not kept.
         */
        fun newInstance(context: Context, titleRes: Int, messageRes: Int, leftActionRes: Int, rightActionRes: Int): AlertDialogFragment {
            val titleString = context.getString(titleRes)
            val messageString = context.getString(messageRes)
            val leftActionStringValue = context.getString(leftActionRes)
            val rightActionStringValue = context.getString(rightActionRes)

            return newInstance(titleString, messageString, leftActionStringValue, rightActionStringValue)
        }
    }
}
