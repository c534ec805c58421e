/*
 * Shows a live-mode prompt screen whose image and texts depend on the stored device type and
 * legacy flag. On create it arms a one-minute timer, and its task runs on the Timer thread. The
 * task posts true into a LiveData, whose observer is bound to this fragment's lifecycle and opens
 * a non-cancelable dialog. That dialog's OK button finishes the host activity, as does the toolbar
 * action. onDestroy cancels any showing dialog and the timer, discarding the still-scheduled task.
 */
package com.renreria.mate.fragment

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.renreria.mate.R
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.uicommon.alertdialog.extensions.applyTitleFontStyle
import com.renreria.mate.view.DeviceConnectionView
import com.renreria.mate.view.TintableImageView
import java.util.Timer
import java.util.TimerTask

class FragmentEnterLiveMode : Fragment() {
    /**
     * Held so onDestroy can cancel it if it is still showing.
     */
    private var noConnectionDialog: Dialog? = null
    private val devicePreferences = Preferences.getDevicePreferences(getContext())
    private var timer = Timer()
    private var timerTask: TimerTask = object : TimerTask() {
        override fun run() {
            // Runs off the main thread, hence postValue rather than setting value directly.
            showNoConnectionDialog.postValue(true)
        }
    }
    private val showNoConnectionDialog: MutableLiveData<Boolean> = MutableLiveData()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fires once, 60000 ms after onCreate, unless onDestroy cancels the timer first.
        timer.schedule(timerTask, ONE_MINUTE)
        // Bound to this fragment, so a value posted by the timer is delivered only while the
        // fragment is at least started, and otherwise held until it is.
        showNoConnectionDialog.observe(this, object : Observer<Boolean> {
            override fun onChanged(show:Boolean) {
                // Only a true value opens the dialog.
                if(show) showNoConnectionDialog()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_enter_live_mode, container, false)
        // A clickable root consumes touches so they don't fall through to views beneath this
        // fragment.
        view.isClickable = true
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both branches show the toolbar, wire its action to finish the activity and set the
        // device image; they differ only in the title and description strings.
        if (devicePreferences.isLegacyDevice) {
            val toolbar: Toolbar = requireView().findViewById<Toolbar>(R.id.liveModeToolbar)
            toolbar.visibility = View.VISIBLE
            requireView().findViewById<TintableImageView>(R.id.toolbarActionImage).setOnClickListener { finishActivity() }
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewImage(getImageDrawableForDeviceType())
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewTitle(getString(R.string.enter_live_mode_title))
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewDescription(getString(R.string.enter_live_mode_description))
        } else {
            val toolbar: Toolbar = requireView().findViewById<Toolbar>(R.id.liveModeToolbar)
            toolbar.visibility = View.VISIBLE
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewImage(getImageDrawableForDeviceType())
            requireView().findViewById<TintableImageView>(R.id.toolbarActionImage).setOnClickListener { finishActivity() }
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewTitle(getString(R.string.live_mode_screen_title))
            requireView().findViewById<DeviceConnectionView>(R.id.deviceConnectionView).setDeviceConnectionViewDescription(getString(R.string.live_mode_screen_text))
        }
    }

    private fun getImageDrawableForDeviceType(): Drawable? {
        // Maps device type to an illustration: Folio and Slate share one image, and any type not
        // listed falls back to a default. Returns null when the fragment has no context.
        return when (devicePreferences.getRenreriaDeviceType()) {
            RenreriaDeviceType.BAMBOO_SPARK -> getContext()?.getDrawable(R.drawable.ic_livemode_discovery)
            RenreriaDeviceType.BAMBOO_FOLIO -> getContext()?.getDrawable(R.drawable.ic_turn_on_columbia)
            RenreriaDeviceType.BAMBOO_SLATE -> getContext()?.getDrawable(R.drawable.ic_turn_on_columbia)
            RenreriaDeviceType.INTUOS_PRO -> getContext()?.getDrawable(R.drawable.ic_press_viper)
            RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS -> getContext()?.getDrawable(R.drawable.ic_turn_on_aug_plus)
            else -> getContext()?.getDrawable(R.drawable.ic_livemode_bravetec)
        }
    }

    override fun onDestroy() {
        // Dismisses the dialog if it is still on screen, before the fragment goes away.
        noConnectionDialog?.let {noConnectionDialog->
            if(noConnectionDialog.isShowing)noConnectionDialog?.cancel()
        }
        // Discards the pending one-minute task; a cancelled Timer accepts no new tasks.
        timer.cancel()
        super.onDestroy()
    }

    private fun showNoConnectionDialog() {
        // Non-cancelable, so back presses and outside taps don't close it; OK is the only way out
        // and finishes the activity.
        noConnectionDialog = AlertDialog.Builder(requireContext())
            .setPositiveButton(R.string.custom_dialog_button_ok) { _, _ -> finishActivity() }
            .setTitle(R.string.live_mode_no_device_found_title)
            .setMessage(R.string.live_mode_no_device_found_description)
            .setCancelable(false).show()
        (noConnectionDialog as AlertDialog?)?.applyTitleFontStyle()
    }




    private fun finishActivity(){
        // Does nothing when the fragment is not attached to an activity.
        activity?.let{it.finish()}
    }

    companion object {
        val TAG: String = FragmentEnterLiveMode::class.java.simpleName
        /**
         * Delay in milliseconds, the unit Timer.schedule expects.
         */
        private const val ONE_MINUTE = 60000L
        /**
         * Creates a fragment with no arguments set.
         */
        fun newInstance(): FragmentEnterLiveMode {
            return FragmentEnterLiveMode()
        }
    }
}
