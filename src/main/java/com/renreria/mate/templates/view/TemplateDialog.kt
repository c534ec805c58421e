/*
 * Builds the template screens' AlertDialogs: naming, error and delete confirmation. In the naming
 * dialog, Save starts disabled when shown, and a text watcher enables it only for a non-blank name
 * within the length limit. The keyboard's Done action submits only while Save is enabled, and both
 * paths hand the typed text to TemplateNamingListener. The delete dialog passes its
 * containsDefault flag back to TemplateDeletionListener so the handler knows which case it
 * confirmed.
 */
package com.renreria.mate.templates.view

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.renreria.mate.templates.R
import com.renreria.mate.uicommon.utils.KeyboardUtils

internal class TemplateDialog {

    companion object {

        /**
         * The limit is inclusive: a 16-character name enables Save, while a 17-character name
         * disables it.
         */
        private const val MAX_TEMPLATE_NAME_LENGTH = 16

        /**
         * The dialog cannot be dismissed by back or outside touch, so it closes only through Save,
         * Cancel or the listener. Save reads the field's text at click time.
         */
        fun createNamingDialog(context: Context, namingListener: TemplateNamingListener): AlertDialog {

            val builder = AlertDialog.Builder(context)

            val dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_template_name, null)
            val title = dialogLayout.findViewById<EditText>(R.id.templateName)

            val alertDialog = builder.setView(dialogLayout)
                .setTitle(R.string.template_dialog_title)
                .setMessage(R.string.template_dialog_desc)
                .setPositiveButton(R.string.common_save) { dialog, _ ->
                    namingListener.onPositiveButtonPressed(dialog, title.text.toString())
                }
                .setNegativeButton(R.string.common_cancel) { dialog, _ ->
                    namingListener.onNegativeButtonPressed(dialog)
                }
                .setCancelable(false)
                .create()

            // Button setup waits until the dialog is shown because AlertDialog creates its buttons
            // only then. Save stays disabled until the first edit passes the watcher's check.
            alertDialog.setOnShowListener {
                val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.isEnabled = false
                positiveButton.setTextColor(
                    ContextCompat.getColorStateList(
                        context, R.color.add_template_positive_button_selector
                    )
                )
                title.setOnEditorActionListener(
                    getEditorActionListener(namingListener, alertDialog, positiveButton)
                )
                title.addTextChangedListener(getTextChangedListener(positiveButton))
                // The keyboard opens for the name field so the user can type straight away.
                KeyboardUtils.showKeyboard(context, title)
            }

            return alertDialog
        }

        /**
         * Returning true consumes the Done action. Returning false, for other actions or while
         * Save is disabled, leaves the editor's default handling in place. For example, pressing
         * Done on a blank field does not submit.
         */
        internal fun getEditorActionListener(
            namingListener: TemplateNamingListener, dialog: DialogInterface, positiveButton: Button
        ): TextView.OnEditorActionListener {
            return TextView.OnEditorActionListener { v, actionId, _ ->
                val isActionDone = actionId == EditorInfo.IME_ACTION_DONE
                if (isActionDone && positiveButton.isEnabled) {
                    namingListener.onPositiveButtonPressed(dialog, v.text.toString())
                    return@OnEditorActionListener true
                }
                return@OnEditorActionListener false
            }
        }

        internal fun getTextChangedListener(positiveButton: Button): TextWatcher {
            return object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // nothing to do
                }

                /**
                 * Each edit re-checks the whole text. For example, "   " is blank and disables
                 * Save, "Morning" (7 characters) enables it, and a 17-character name disables it.
                 */
                override fun afterTextChanged(s: Editable?) {
                    positiveButton.isEnabled = s.let {
                        it != null && !it.isBlank() && it.length <= MAX_TEMPLATE_NAME_LENGTH
                    }
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // nothing to do
                }
            }
        }

        /**
         * The title and message are string resource IDs. The single button only dismisses the
         * dialog, and the dialog can also be cancelled.
         */
        fun createErrorDialog(context: Context, title: Int, message: Int): AlertDialog {
            return AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.custom_dialog_button_got_it) { dialog, _ ->
                    dialog.dismiss()
                }
                .setCancelable(true)
                .create()
        }

        /**
         * containsDefault chooses the warning text and is passed unchanged to the listener on
         * Delete. Cancel cancels the dialog without calling the listener.
         */
        fun createDeleteDialog(context: Context, listener: TemplateDeletionListener, containsDefault: Boolean): AlertDialog {
            val descriptionResId =
                if(containsDefault) R.string.template_delete_dialog_description_default
                else R.string.template_delete_dialog_description

            return AlertDialog.Builder(context)
                .setTitle(R.string.template_delete_dialog_title)
                .setMessage(descriptionResId)
                .setPositiveButton(R.string.common_delete) { dialog, _ ->
                    listener.onPositiveButtonPressed(dialog, containsDefault)
                }
                .setNegativeButton(R.string.common_cancel) { dialog, _ ->
                    dialog.cancel()
                }
                .setCancelable(true)
                .create()
        }
    }

    interface TemplateNamingListener {
        fun onPositiveButtonPressed(dialog: DialogInterface, title: String)
        /**
         * By default, Cancel just dismisses the dialog. Implementers can override this to do more.
         */
        fun onNegativeButtonPressed(dialog: DialogInterface) {
            dialog.dismiss()
        }
    }

    interface TemplateDeletionListener {
        fun onPositiveButtonPressed(dialog: DialogInterface, containsDefault: Boolean)
    }
}
