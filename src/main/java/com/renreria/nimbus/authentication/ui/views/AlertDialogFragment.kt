/*
 * Builds an alert dialog with a title, a message and up to two buttons, whose texts are set
 * through the newInstance factories before the fragment is shown. When the dialog is created,
 * button taps are passed to a DialogListener, looked up first on the target fragment and then on
 * the host activity. The resource-id factory turns each id into text with the given context and
 * hands off to the string factory.
 */
package com.renreria.nimbus.authentication.ui.views

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class AlertDialogFragment : DialogFragment() {

    private var titleString by stringArgumentDelegate()
    private var messageString by stringArgumentDelegate()
    private var leftBtnString by stringArgumentDelegate()
    private var rightBtnString by stringArgumentDelegate()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This is resolved each time the dialog is built; if neither the target fragment nor the
        // activity implements DialogListener, a tap only dismisses the dialog and no callback
        // runs.
        val listener = (targetFragment as? DialogListener) ?: (activity as? DialogListener)

        val dialogBuilder = AlertDialog.Builder(requireContext())
            .setTitle(titleString)
            .setMessage(messageString)

        // A button is added only when its text is non-null; left maps to the negative button and
        // right to the positive one.
        leftBtnString?.let {
            dialogBuilder.setNegativeButton(leftBtnString) { _, _ ->
                listener?.onLeftDialogAction()
            }
        }


        rightBtnString?.let {
        dialogBuilder.setPositiveButton(rightBtnString) { _, _ -> listener?.onRightDialogAction() }
        }

        return dialogBuilder.create()
    }

    /**
     * Shows the dialog under the fixed TAG, so callers need not supply a tag.
     */
    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }

    interface DialogListener {
        fun onLeftDialogAction()
        fun onRightDialogAction()
    }

    companion object {
        private const val TAG = "AlertDialogFragment"

        fun newInstance(
            title: String,
            message: String,
            leftActionString: String,
            rightActionString: String
        ): AlertDialogFragment {
            return AlertDialogFragment().also { dlg ->
                dlg.titleString = title
                dlg.messageString = message
                dlg.leftBtnString = leftActionString
                dlg.rightBtnString = rightActionString
            }
        }

        fun newInstance(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes messageRes: Int,
            @StringRes leftActionRes: Int,
            @StringRes rightActionRes: Int
        ): AlertDialogFragment {
            return newInstance(
                context.getString(titleRes),
                context.getString(messageRes),
                context.getString(leftActionRes),
                context.getString(rightActionRes),
            )
        }
    }
}
