package com.renreria.mate.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.renreria.mate.R
import com.renreria.mate.view.CustomDialog

/**
 * Asks the user to log in so the old cloud content can be migrated. The login button is passed to
 * the hosting activity, which must implement OnStartNewLoginListener.
 */
class MigrationDialogFragment : DialogFragment() {

    interface OnStartNewLoginListener {
        fun onStartNewLogin()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = CustomDialog.Builder(requireContext())
        .setTitleText(R.string.dialog_session_expired_title)
        .setDescriptionText(R.string.dialog_session_expired_description)
        .setPositiveButtonText(R.string.dialog_session_expired_button_login)
        .setPositiveButtonClickListener { (activity as? OnStartNewLoginListener)?.onStartNewLogin() }
        .setCancelable(false)
        .build()
}
