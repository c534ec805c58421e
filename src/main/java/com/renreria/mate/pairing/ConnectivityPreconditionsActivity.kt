/*
 * Shows the connectivity preconditions screen in a ConnectivityPreconditionsFragment, passing it
 * true and the optional "extraNavigateTo" string from the launching intent, and closes the
 * activity from the toolbar back button.
 */
package com.renreria.mate.pairing

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renreria.mate.pairing.screens.ConnectivityPreconditionsFragment
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation
import com.renreria.mate.view.TintableImageView

class ConnectivityPreconditionsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preconditions)
        requestScreenOrientation()

        val navigateTo =
            intent.extras?.getString(
                "extraNavigateTo",
                null
            )
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, ConnectivityPreconditionsFragment.newInstance(true, navigateTo))
                .commit()
        }
        findViewById<TintableImageView>(R.id.toolbarBackButton).setOnClickListener { finish() }

    }
}
