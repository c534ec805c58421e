/*
 * Fragment helpers that show an alert dialog with a title, a message and one OK button, and open a
 * URL string in a Custom Tab. Both call requireContext, which throws when the fragment is not
 * attached.
 */
package com.renreria.nimbus.authentication.ui.utils

import android.content.DialogInterface
import android.net.Uri
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import com.renreria.nimbus.authentication.R

fun Fragment.showErrorDialog(@StringRes titleRes: Int, @StringRes messageRes: Int) {
    AlertDialog.Builder(requireContext())
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setNegativeButton(R.string.authentication_dialog_button_ok) { _: DialogInterface, _: Int -> }
        .show()
}

fun Fragment.launchCustomTab(uri: String) {
    CustomTabsIntent.Builder()
        .build()
        .launchUrl(requireContext(), Uri.parse(uri))
}
