/*
 * Settings screen where the user picks a device orientation from a circular picker whose four
 * icons match the stored device type. onViewCreated finds the picker and registers its click
 * handler. onActivityCreated then creates the view model, sets the icons and restores the saved
 * selection. The click lambda reads viewModel only when a click happens, so it depends on
 * onActivityCreated having run first.
 */
package com.renreria.mate.settings.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType
import com.renreria.mate.settings.R
import com.renreria.mate.settings.viewmodels.SettingsOrientationViewModel
import com.renreria.mate.uicommon.utils.OrientationsUtils
import com.renreria.mate.uicommon.view.DeviceOrientationView

class FragmentSettingOrientation : Fragment() {

    /**
     * These lateinit fields are set during the lifecycle callbacks below, and reading one before
     * its assignment throws.
     */
    private lateinit var orientationPickerView: DeviceOrientationView
    private lateinit var viewModel: SettingsOrientationViewModel
    private lateinit var deviceType 	: RenreriaDeviceType

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_orientation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws ClassCastException if orientation_circle is not a DeviceOrientationView.
        orientationPickerView = this.view!!.findViewById<DeviceOrientationView>(R.id.orientation_circle)
        // Passes the picker's currently selected view id to the view model.
        orientationPickerView.setOnClickListener { viewModel.handleOrientationClick(orientationPickerView.selectedViewId) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Passing this scopes the view model to this fragment.
        viewModel = ViewModelProvider(this).get(SettingsOrientationViewModel::class.java)

        deviceType = viewModel.devicePreferences.renreriaDeviceType
        setDeviceSpecificOrientationIcons(deviceType)

        // Restores the stored choice into the picker.
        orientationPickerView.selectedViewId = viewModel.getSelectedOrientationViewId()
    }

    /**
     * All four icons are chosen from the device's icon resource id, so each device type gets its
     * own set.
     */
    private fun setDeviceSpecificOrientationIcons(device: RenreriaDeviceType) {
        orientationPickerView.portrait.setImageResource(OrientationsUtils.getPortraitIconResId(device.deviceIconResId))
        orientationPickerView.reversePortrait.setImageResource(OrientationsUtils.getReversePortraitIconResId(device.deviceIconResId))
        orientationPickerView.landscape.setImageResource(OrientationsUtils.getLandscapeIconResId(device.deviceIconResId))
        orientationPickerView.reverseLandscape.setImageResource(OrientationsUtils.getReverseLandscapeIconResId(device.deviceIconResId))
    }

    companion object {
        const val TAG = "FragmentSettingOrientation"
    }

}
