/*
 * Shows a one-button info screen that records its isAddTemplateFte navigation argument in the
 * default shared preferences under "add_template_fte". It also passes the host activity's toolbar
 * to gone() and navigates up when OK is tapped. onCreate must set the preferences field before
 * onActivityCreated writes to it.
 */
package com.renreria.mate.templates

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager
import com.renreria.mate.uicommon.view.extensions.gone

class TemplateInfoFragment : Fragment() {

    /**
     * Assigned in onCreate, which runs before onActivityCreated, so it is ready when written to.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_info, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(false)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an arguments bundle nothing is written, and any earlier stored value stays.
        arguments?.let { args ->
            TemplateInfoFragmentArgs.fromBundle(args).apply {
                sharedPreferences
                    .edit()
                    .putBoolean("add_template_fte", isAddTemplateFte)
                    .apply()
            }
        }

        // Finds the toolbar in the host activity's layout, not this fragment's view, and passes it
        // to gone().
        requireActivity().findViewById<Toolbar>(R.id.toolbar).gone()

        // OK leaves this screen by moving up the navigation graph.
        requireView().findViewById<Button>(R.id.infoOkBtn).setOnClickListener {
            findNavController().navigateUp()
        }
    }

}
