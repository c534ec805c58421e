/*
 * Shows a searchable country list in an alert dialog built from a view binding. The countries are
 * kept in the fragment arguments as two parallel string lists, codes and names, and are zipped
 * back into Country pairs each time they are read. The listener is held in a field and, when it is
 * a Fragment, also as the target fragment, so it can be found again after the dialog is recreated.
 * Each edit of the search field filters the full list read from the arguments again.
 */
package com.renreria.nimbus.authentication.ui.signup

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.renreria.nimbus.authentication.databinding.RenreriaIdDialogCountryPickerBinding
import com.renreria.nimbus.authentication.ui.signup.adapter.CountriesAdapter

/**
 * Lists the countries, filtered by the search field by name; a pick goes to the listener and closes the dialog.
 */
class CountryPickerDialogFragment : DialogFragment() {

    data class Country(val code: String, val name: String)

    interface OnCountrySelectedListener {
        fun onCountrySelected(country: Country)
    }

    /** After the system recreates the dialog, the listener is its target fragment and the countries come from the arguments. */
    private var listener: OnCountrySelectedListener? = null
        get() = field ?: targetFragment as? OnCountrySelectedListener
    /**
     * A missing list reads as empty, and zip stops at the shorter list, so an absent argument
     * gives no countries rather than a failure.
     */
    private val countries: List<Country>
        get() = requireArguments().getStringArrayList(ARG_CODES).orEmpty().zip(requireArguments().getStringArrayList(ARG_NAMES).orEmpty(), ::Country)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val binding = RenreriaIdDialogCountryPickerBinding.inflate(LayoutInflater.from(requireContext()))
        val adapter = CountriesAdapter { country ->
            listener?.onCountrySelected(country)
            dismiss()
        }
        binding.signUpCountriesRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.signUpCountriesRecycler.adapter = adapter
        adapter.setCountries(countries)
        binding.signUpCountriesSearchEt.doAfterTextChanged { text ->
            val query = text.toString().trim()
            // The match is case-insensitive on the trimmed text, so " ger" matches Germany. An
            // empty query matches every name, which is how clearing the field restores the whole
            // list.
            adapter.setCountries(countries.filter { it.name.contains(query, ignoreCase = true) })
        }
        binding.signUpCountriesClearIv.setOnClickListener { binding.signUpCountriesSearchEt.text.clear() }
        return AlertDialog.Builder(requireContext()).setView(binding.root).create()
    }

    companion object {
        private const val ARG_CODES = "codes"
        private const val ARG_NAMES = "names"

        fun newInstance(listener: OnCountrySelectedListener, countries: List<Country>) =
            CountryPickerDialogFragment().also {
                it.listener = listener
                (listener as? Fragment)?.let { fragment -> it.setTargetFragment(fragment, 0) }
                // The lists are copied into ArrayLists because the bundle stores string lists of
                // that type.
                it.arguments = bundleOf(ARG_CODES to ArrayList(countries.map(Country::code)), ARG_NAMES to ArrayList(countries.map(Country::name)))
            }
    }
}
