/*
 * Shows countries as single TextView rows and passes the clicked row's Country to the listener
 * given to the constructor. setCountries diffs the current list against the new one, replaces the
 * backing list, then dispatches the changes so the RecyclerView updates only the rows that
 * changed. Rows count as the same item when their codes match and as unchanged when the Country
 * values are equal.
 */
package com.renreria.nimbus.authentication.ui.signup.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.ui.signup.CountryPickerDialogFragment

class CountriesAdapter(private val listener: (CountryPickerDialogFragment.Country) -> Unit) :
    RecyclerView.Adapter<CountriesAdapter.CountryHolder>() {

    /**
     * Backing list read by getItemCount, onBindViewHolder and the click handler; only setCountries
     * changes it.
     */
    private val countries = ArrayList<CountryPickerDialogFragment.Country>()

    fun setCountries(newCountries: List<CountryPickerDialogFragment.Country>) {
        // The diff runs on copies taken before the list is cleared, so clearing countries below
        // cannot change the old list the callback reads.
        val diff = DiffUtil.calculateDiff(
            CountriesDiffCallback(
                oldCountries = countries.toList(),
                newCountries = newCountries.toList()
            )
        )
        countries.clear()
        countries.addAll(newCountries)
        // Dispatched after the data is replaced, so getItemCount already reports the new size when
        // the updates are applied.
        diff.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.renreria_id_item_country, parent, false) as TextView
        val holder = CountryHolder(view)
        // Set once per holder, not on each bind, so it reads the holder's position at click time.
        view.setOnClickListener {
            // For example, with three countries a position of 3, or the -1 reported while a holder
            // has no position, is rejected.
            val listSize = countries.size
            val position = holder.adapterPosition
            // Ignore clicks while the holder has no valid position in the current list
            if (position < 0 || listSize <= position) {
                return@setOnClickListener
            }
            listener.invoke(countries[holder.adapterPosition])

        }
        return holder
    }

    override fun onBindViewHolder(holder: CountryHolder, position: Int) {
        holder.bind(countries[position])
    }

    override fun getItemCount(): Int = countries.size

    class CountryHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {

        fun bind(country: CountryPickerDialogFragment.Country) {
            textView.text = country.name
        }

    }


    private class CountriesDiffCallback(
        private val oldCountries: List<CountryPickerDialogFragment.Country>,
        private val newCountries: List<CountryPickerDialogFragment.Country>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldCountries.size

        override fun getNewListSize(): Int = newCountries.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A row with the same code but a changed name counts as the same item, and
            // areContentsTheSame then marks it as changed.
            return oldCountries[oldItemPosition].code == newCountries[newItemPosition].code
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Compares the two rows with Country's equals.
            return oldCountries[oldItemPosition] == newCountries[newItemPosition]
        }

    }
}
