/*
 * Shows a dialog with two hyperlinked text rows and a close button. In onStart it sizes its window
 * from a boolean resource: wrap-content on tablets and full screen otherwise. showDialog replaces
 * any dialog already shown under the same tag in the given manager. It also records the
 * transaction on the back stack, so a back press removes the dialog.
 */
package com.renreria.mate.pairing.screens.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.renreria.mate.pairing.R
import com.renreria.mate.uicommon.view.extensions.capitalizeFirstLetter
import com.renreria.mate.uicommon.view.extensions.toHyperlink

class UnsupportedDeviceDialogFragment : DialogFragment() {

    /**
     * Falls back to false when the fragment has no context; lazy, so the resource is read once.
     */
    private val isTablet: Boolean by lazy { context?.resources?.getBoolean(com.renreria.mate.R.bool.isTablet) ?: false }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_unsupported_devices, container, false)

    override fun onStart() {
        super.onStart()

        // After super.onStart the dialog's window exists and is shown, so its size can be set
        // here.
        if (isTablet) {
            dialog?.window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        } else {
            dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    /**
     * The same theme applies on tablets and phones; only the window size differs.
     */
    override fun getTheme() = R.style.FullScreenDialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupHyperLinks()
        listeners()
    }

    private fun setupHyperLinks() {
        // Each row gets its link text from string resources, then its first letter capitalized.
        requireView().findViewById<TextView>(R.id.secondUnsupportedDeviceHyperLinkTV).toHyperlink(resources.getString(R.string.renreria_intuos_pro_small_link))
        requireView().findViewById<TextView>(R.id.secondUnsupportedDeviceHyperLinkTV).capitalizeFirstLetter()
        requireView().findViewById<TextView>(R.id.thirdUnsupportedDeviceHyperLinkTV).toHyperlink(resources.getString(R.string.renreria_intous_link))
        requireView().findViewById<TextView>(R.id.thirdUnsupportedDeviceHyperLinkTV).capitalizeFirstLetter()
    }

    private fun listeners() {
        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            // The null-safe call does nothing if the dialog is already gone.
            dialog?.dismiss()
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        val ft = fragmentManager.beginTransaction()
        // Removing any earlier instance in the same transaction keeps at most one dialog under
        // this tag.
        val prev = fragmentManager.findFragmentByTag(TAG_DIALOG)
        if (prev != null) {
            ft.remove(prev)
        }
        // With a back stack entry, back pops the dialog like a normal transaction.
        ft.addToBackStack(null)
        // show adds the dialog with the tag and commits the transaction.
        show(ft, TAG_DIALOG)
    }

    companion object {
        private const val TAG_DIALOG = "unsupported_device_dialog"
    }
}
