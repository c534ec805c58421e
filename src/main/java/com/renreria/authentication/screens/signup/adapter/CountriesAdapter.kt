/*
 * Shows countries in a RecyclerView, one TextView row per country, and passes the tapped country
 * to the constructor callback. setCountries diffs the current list against the new one, replaces
 * the contents and then dispatches the diff, so only changed rows are updated. Rows are matched by
 * country code and redrawn when the Country objects are unequal.
 */
package com.renreria.authentication.screens.signup.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renreria.authentication.R
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment

class CountriesAdapter(private val listener: (CountryPickerDialogFragment.Country) -> Unit) :
    RecyclerView.Adapter<CountriesAdapter.CountryHolder>() {

    private val countries: MutableList<CountryPickerDialogFragment.Country> = mutableListOf()

    fun setCountries(newCountries: List<CountryPickerDialogFragment.Country>) {
        // The old list is copied because the callback keeps a reference to it, and the clear and
        // addAll below would otherwise change what the diff reads.
        val diffResult =
            DiffUtil.calculateDiff(CountriesDiffCallback(this.countries.toList(), newCountries.toList()))
        this.countries.clear()
        this.countries.addAll(newCountries)
        // Dispatch runs after the swap because the notified rows are rebound from the updated
        // countries list.
        diffResult.dispatchUpdatesTo(this)
    }

    class CountryHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {

        fun bind(country: CountryPickerDialogFragment.Country) {
            textView.text = country.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.renreria_id_item_country, parent, false
        ) as TextView

        val holder = CountryHolder(view)
        // One listener is set per holder and reads the position at click time, because the holder
        // is reused for different rows.
        view.setOnClickListener {
            val countries = countries
            val size = countries.size
            val adapterPosition = holder.adapterPosition
            // adapterPosition is -1 (NO_POSITION) while the holder is being removed or awaiting
            // layout, so the range check ignores such taps.
            if (adapterPosition in 0 until size) {
                listener(countries[holder.adapterPosition])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {
        holder.bind(countries[position])
    }

    override fun getItemCount(): Int = countries.size

    private class CountriesDiffCallback(
        private val oldCountries: List<CountryPickerDialogFragment.Country>,
        private val newCountries: List<CountryPickerDialogFragment.Country>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int =
            oldCountries.size

        override fun getNewListSize(): Int =
            newCountries.size

        /**
         * A matching code means the same row, so a country whose name changed is updated in place,
         * not removed and reinserted.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldCountries[oldItemPosition].code == newCountries[newItemPosition].code

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldCountries[oldItemPosition] == newCountries[newItemPosition]
    }
}
