/*
 * Runs the data migration screen and chains the steps of MigrationViewModel through its LiveData
 * flags. Finished notes start the tags-to-group step, and finished groups move the navigation
 * graph from the progress destination to the success destination. A finished data migration then
 * opens the library or onboarding in a fresh task. Because the ViewModel survives recreation, each
 * step checks the stored flag values before starting again.
 */
package com.renreria.mate.migration

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController

import com.renreria.mate.LibraryActivity
import com.renreria.mate.R
import com.renreria.mate.preferences.Preferences
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation
import com.renreria.mate.util.Activities
import com.renreria.mate.util.ActivityHelper

class MigrationActivity : AppCompatActivity() {

    private lateinit var migrationViewModel: MigrationViewModel
    private var isFteCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.data_migration_activity)

        requestScreenOrientation()

        // The current false value is the default when the IS_FTE_COMPLETED_EXTRA extra is absent.
        isFteCompleted = intent.getBooleanExtra(IS_FTE_COMPLETED_EXTRA, isFteCompleted)
        val migrationViewModel = ViewModelProvider(this).get(MigrationViewModel::class.java)
        migrationViewModel.notesMigrationFinished.observe(this, Observer { isFinished ->
            if (isFinished && this.migrationViewModel.tagsToGroupMigrationFinished.value != true) {
                this.migrationViewModel.startTagsToGroupMigration()
            }
        })
        migrationViewModel.tagsToGroupMigrationFinished.observe(this, Observer { isFinished ->
            // After a recreation the success screen is already shown, and the action exists only on
            // the progress screen.
            if (isFinished && findNavController(R.id.migration_nav_host_fragment).currentDestination?.id == R.id.migration_progress_dest) {
                findNavController(R.id.migration_nav_host_fragment).navigate(R.id.to_migration_successful_action)
            }
        })
        migrationViewModel.dataMigrationFinished.observe(this, Observer { isFinished ->
            if (isFinished) {
                val appPrefs = Preferences.getAppPreferences(applicationContext)
                // The library is chosen only when the EULA is accepted and the first-time
                // experience is completed; every other combination goes to onboarding.
                if (appPrefs.isEulaAccepted && isFteCompleted) {
                    if (isFteCompleted) {
                        goToLibrary()
                    }
                } else {
                    goToOnBoarding()
                }
            }
        })
        // The observers above read this field; that works because LiveData delivers to them only
        // after the activity is started, once onCreate has returned.
        this.migrationViewModel = migrationViewModel

        // Skipped after a recreation where the notes step already finished, so notes are not
        // loaded a second time.
        if (migrationViewModel.notesMigrationFinished.value != true) {
            migrationViewModel.startDatabaseMigration()
        }
    }

    private fun goToOnBoarding() {
        ActivityHelper.intentTo(Activities.Onboarding).apply {
            // Clearing the task means the back button cannot return to the migration screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(this)
        }
    }

    private fun goToLibrary() {
        // makeMainActivity builds an ACTION_MAIN launcher intent aimed at LibraryActivity.
        Intent.makeMainActivity(ComponentName(applicationContext, LibraryActivity::class.java)).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(this)
        }
    }

    companion object {
        const val IS_FTE_COMPLETED_EXTRA = "isFteCompleted"
    }

}
