/*
 * Opens a screen that hosts NimbusMigrationFragment in a fresh task and closes the caller's task,
 * so the app shows only this screen. Both start overloads build the same intent, start it, then
 * finish the caller. onCreate shows the fragment the first time the activity is created, and the
 * screen ignores back presses.
 */
package com.renreria.mate.nimbusmigration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.renreria.mate.R
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation

class NimbusMigrationActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            val intent = getIntent(activity)
            activity.startActivity(intent)
            activity.finishAndRemoveTask()
        }

        @JvmStatic
        fun start(fragment: Fragment) {
            val intent = getIntent(fragment.requireContext())
            fragment.startActivity(intent)
            // If the fragment is detached, activity is null, so the new screen starts but nothing
            // is finished.
            fragment.activity?.finishAndRemoveTask()
        }

        private fun getIntent(context: Context): Intent =
            Intent(context, NimbusMigrationActivity::class.java).apply {
                // CLEAR_TASK needs NEW_TASK: together they clear the target task, so this activity
                // becomes its root.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nimbus_migration_activity)

        requestScreenOrientation()

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, NimbusMigrationFragment.newInstance())
                .commitNow()
        }
    }

    // Back navigation is ignored on this screen.
    override fun onBackPressed() {
    }
}
