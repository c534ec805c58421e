/*
 * Limits a device name typed into a dialog's EditText to a UTF-8 byte length, which depends on
 * whether the device is a Viper. It also enables the dialog's positive button only while the text
 * is not blank. After each edit, afterTextChanged measures the text and, if it is too long, writes
 * a trimmed copy back into the field. That write triggers the watcher again, and the second pass
 * finds the name within the limit. The dialog must already be shown so that its positive button
 * exists.
 */
package com.renreria.mate.settings.utils

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.renreria.mate.preferences.DevicePreferences
import com.renreria.mate.preferences.inkdevice.SparkConfig
import java.nio.charset.StandardCharsets

class SmartpadNameTextWatcher(
    private val devicePreferences: DevicePreferences,
    private val dialog: AlertDialog,
    private val nameEditText: EditText
): TextWatcher {

    // Maximum device name length in UTF-8 bytes, depending on the device model
    private val maxLengthInBytes: Int
        get() {
            // Evaluated on every access, so a change in devicePreferences takes effect on the next
            // edit.
            if (devicePreferences.isViper()) return SparkConfig.VIPER_NAME_MAX_LENGTH_IN_BYTES
            return SparkConfig.DEVICE_NAME_MAX_LENGTH_IN_BYTES
        }

    override fun afterTextChanged(s: Editable) {

        if(!isDeviceNameInBounds(s)) {
            // device name exceeds the number of bytes allowed
            val trimmedName = trimDeviceName(s.toString())
            // setText re-enters afterTextChanged with the trimmed text; since it now fits, that
            // nested call skips trimming.
            nameEditText.setText(trimmedName)
            // move the cursor to the end
            nameEditText.setSelection(trimmedName.length)
        }
        //validate OK
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // isBlank is true for empty or whitespace-only text, so "   " keeps OK disabled.
        if (s.isBlank()) okButton.isEnabled = false else okButton.isEnabled = true
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * Counts UTF-8 bytes, not characters: "héllo" is 5 characters but 6 bytes.
     */
    private fun isDeviceNameInBounds(selectedName: CharSequence): Boolean {
        val bytesCount = getByteCount(selectedName.toString())
        return bytesCount <= maxLengthInBytes
    }

    private fun getByteCount(str: String): Int {
        val bytesArray = str.toByteArray(StandardCharsets.UTF_8)
        return bytesArray.size
    }

    private fun trimDeviceName(stringBefore: String): String {
        var bytesBefore = getByteCount(stringBefore)

        var stringAfter = stringBefore
        // Drops one code point from the end and re-measures each time. For example, twelve "é" make 24
        // bytes. Against a limit of 23, one is removed, leaving 22 bytes.
        while (bytesBefore > maxLengthInBytes) {
            stringAfter = stringAfter.substring(0, stringAfter.length - 1)
            // Removing the low half of a surrogate pair leaves a lone high surrogate, and dropping
            // that too removes the whole symbol. For example, "a😀" goes straight to "a".
            if (stringAfter.lastOrNull()?.isHighSurrogate() == true) stringAfter = stringAfter.dropLast(1)
            // Re-measured after each removal, since one step can free anywhere from 1 to 4 bytes.
            bytesBefore = getByteCount(stringAfter)

            if (DEBUG) {
                Log.d(
                    TAG, "trimDeviceName: " +
                            "\nstringAfter = $stringAfter" +
                            "\nbytesAfter = $bytesBefore" +
                            "\nlengthAfter = ${stringAfter.length}"
                )
            }
        }

        return stringAfter
    }

    companion object {
        /**
         * Gates the per-step log in trimDeviceName; with true, every loop pass is logged.
         */
        private val DEBUG = true
        private val TAG = SmartpadNameTextWatcher::class.java.simpleName
    }

}
