/*
 * Binds each device type to a row showing its name and icon. It tracks one selected row through
 * the selectedPos LiveData it shares with its owner. A click writes the new position and rebinds
 * both the old and new rows, so only one icon is marked selected at a time.
 */
package com.renreria.mate.pairing.screens.device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

import com.renreria.mate.pairing.R
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType

class DevicesAdapter(
    val context: Context,
    private val devices: List<RenreriaDeviceType>,
    val selectedPos: MutableLiveData<Int>
) : RecyclerView.Adapter<DevicesAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_choose_device, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = devices.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.deviceName.text = context.getString(devices[position].deviceNameResId)
        holder.deviceIcon.setImageResource(devices[position].deviceIconResId)
        // With selectedPos at 2, only row 2's icon is selected; -1 matches no row.
        holder.deviceIcon.isSelected = selectedPos.value != null && selectedPos.value == position
    }

    inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView),
            View.OnClickListener {

        internal var deviceName: TextView = itemView.findViewById(R.id.deviceName)
        internal var deviceIcon: ImageView = itemView.findViewById(R.id.deviceImage)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Rebinds the previous row first so it redraws as unselected. For example, moving from
            // row 1 to row 3 refreshes both rows.
            selectedPos.value?.let { notifyItemChanged(it) }
            // Setting the value from this main-thread click notifies active observers right away,
            // such as the one that enables the next button.
            selectedPos.value = adapterPosition
            notifyItemChanged(adapterPosition)
        }
    }
}
