/*
 * Shows the migration-success screen and passes the primary button tap to the activity-scoped
 * MigrationViewModel through finishMigration. The click listener is attached in onViewCreated, but
 * the view model field is only assigned in onActivityCreated, which runs afterwards. The listener
 * reads the field only when the button is tapped.
 */
package com.renreria.mate.migration.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renreria.mate.R
import com.renreria.mate.migration.MigrationViewModel
import com.renreria.mate.view.DeviceConnectionView

class MigrationSuccessfulFragment : Fragment() {
    private lateinit var migrationViewModel: MigrationViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.migration_successful_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<DeviceConnectionView>(R.id.dataMigrationView)
            .primaryButton
            .setOnClickListener {
                migrationViewModel.finishMigration()
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping the provider to the activity returns the MigrationViewModel instance shared with
        // the host activity and its other fragments.
        migrationViewModel = ViewModelProvider(requireActivity()).get(MigrationViewModel::class.java)
    }
}
