/*
 * Shows the devices found by the host activity's shared pairing view model in a single-choice list
 * and asks that view model to connect to the chosen one. Each devicesFound update refills the
 * adapter, and taps move selectedDevicePosition and the ListView's checked row together.
 * Confirming locks the list and button and swaps the button text, with a fade. setSelectionEnabled
 * lets the host lock or unlock the same controls.
 */
package com.renreria.mate.pairing.screens.scan

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renreria.cdl.InkDeviceInfo
import com.renreria.mate.pairing.PairDeviceCommonViewModel
import com.renreria.mate.pairing.R
import kotlinx.android.synthetic.main.dialog_select_device.*

/**
 * Dialog used to list all the visible Device names. The user can scroll and select a Device to connect.
 */

class SelectDeviceDialog : DialogFragment(),
    AdapterView.OnItemClickListener {
    // -1 means nothing is picked, and onConfirmButtonClicked ignores any position outside 0 until
    // adapter.count.
    private var selectedDevicePosition = -1

    // Kept so that setSelectionEnabledInt can reapply the state last requested through
    // setSelectionEnabled.
    private var selectionEnabled = true
    private lateinit var adapter: DialogListAdapter

    private lateinit var pairDeviceCommonViewModel: PairDeviceCommonViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_select_device, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sparkNamesListView.choiceMode = ListView.CHOICE_MODE_SINGLE
        val sdkAdapter = DialogListAdapter(
            requireContext(),
            R.layout.layout_select_spark_name_item, ArrayList()
        )
        this.adapter = sdkAdapter
        sparkNamesListView.adapter = sdkAdapter
        sparkNamesListView.onItemClickListener = this
        // This runs while the adapter is still empty, so position 0 is preselected and becomes
        // valid when the first device arrives. Confirming before then does nothing because count
        // is 0.
        selectItem(0)

        confirmButton.setOnClickListener { onConfirmButtonClicked() }

        setSelectionEnabledInt()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The no-title feature must be requested before the dialog gets its content, so it is set
        // right after the dialog is created.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //Don't want the user to close this dialog
        isCancelable = false

        //Get the hosting Activity's ViewModel
        val dashBoardViewModelProvider =
            ViewModelProvider(requireActivity())

        val commonVM = dashBoardViewModelProvider.get(PairDeviceCommonViewModel::class.java)
        pairDeviceCommonViewModel = commonVM

        // Each emission replaces the whole list rather than merging into it. The observer is bound
        // to the view's lifecycle, so it stops when the view is destroyed.
        commonVM.devicesFound.observe(viewLifecycleOwner, Observer {
            adapter.devices.clear()
            adapter.devices.addAll(it)
            adapter.notifyDataSetChanged()
        })
    }

    // This is the locked state shared by a confirmed pick and by setSelectionEnabled(false). Only
    // the confirm path animates.
    private fun setSparkSelectionConfirmed(animateUserFeedback: Boolean) {
        isCancelable = false
        confirmButton.isEnabled = false
        sparkNamesListView.isEnabled = false

        if (animateUserFeedback) {
            val fadeOutConfirm = ObjectAnimator.ofFloat(
                confirmButton,
                View.ALPHA,
                1f,
                0f
            )
            fadeOutConfirm.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The text is swapped while the button is fully transparent, between the 200
                    // ms fade-out and the 200 ms fade-in (400 ms total). A dialog closed meanwhile
                    // has no button left.
                    animation.removeListener(this)
                    confirmButton?.text =
                        requireContext().getString(R.string.on_boarding_confirm_connection_progress_text)
                }
            })

            fadeOutConfirm.duration = 200
            val fadeInConfirm = ObjectAnimator.ofFloat(
                confirmButton,
                View.ALPHA,
                0f,
                1f
            )
            fadeInConfirm.duration = 200
            val confirmAnimator = AnimatorSet()
            confirmAnimator.playSequentially(fadeOutConfirm, fadeInConfirm)
            confirmAnimator.start()
        } else {
            confirmButton.text =
                requireContext().getString(R.string.on_boarding_confirm_connection_progress_text)
        }
    }

    private fun onConfirmButtonClicked() {
        // Rejects a confirm when there are no devices or when the list has shrunk. For example,
        // position 2 is rejected when count is 2, because only 0 and 1 are valid.
        if (selectedDevicePosition !in 0 until adapter.count) return
        setSparkSelectionConfirmed(true)

        val info = adapter.getItem(selectedDevicePosition)
        // The range check above keeps this lookup inside the adapter's backing list.
        pairDeviceCommonViewModel.connectWithDevice(info!!)
    }

    // Passing false shows the confirmed look without animation. Passing true re-enables both
    // controls and restores the select text.
    fun setSelectionEnabled(enabled: Boolean) {
        selectionEnabled = enabled
        setSelectionEnabledInt()
    }

    private fun setSelectionEnabledInt() {
        if (!selectionEnabled) {
            setSparkSelectionConfirmed(false)
        } else {
            confirmButton.isEnabled = true
            sparkNamesListView.isEnabled = true
            confirmButton.text = requireContext().getString(R.string.select_spark_dialog_button_select)
        }
    }

    private fun selectItem(position: Int) {
        selectedDevicePosition = position
        // In single-choice mode, checking this row unchecks the previous one. Redrawing the rows
        // lets getView copy the checked state into isSelected.
        sparkNamesListView.setItemChecked(position, true)
        adapter.notifyDataSetChanged()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        selectItem(position)
    }

    private class DialogListAdapter(
        context: Context,
        private val resource: Int,
        var devices: ArrayList<InkDeviceInfo>
    ) : ArrayAdapter<InkDeviceInfo>(context, resource, devices) {

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {

            // Reuses a recycled row when one is offered. Otherwise it inflates an unattached row,
            // which the ListView attaches itself.
            val rowView = convertView ?:
                    LayoutInflater.from(context).inflate(resource, parent, false)

            // A device whose name is null is listed with the unknown-device text.
            val nameString = devices[position].name ?: context.getString(R.string.select_spark_dialog_unknown_device)
            rowView.findViewById<TextView>(R.id.txt_select_spark_name).text = nameString

            // Reads the checked state from the ListView that owns the row, so this adapter works
            // only inside a ListView. Setting isSelected lets the row layout style the picked
            // item.
            val checked = (parent as ListView).isItemChecked(position)
            rowView.isSelected = checked

            return rowView
        }
    }
}
