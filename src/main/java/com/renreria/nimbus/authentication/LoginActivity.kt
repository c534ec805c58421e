/*
 * Hosts the sign-in and sign-up screens in a navigation host and picks the graph from intent
 * extras at creation. Other extras preset an email, fix it in place, or hide the close button.
 * Both the skip dialog's left action and the back button return LOGIN_RESULT_CANCELED; no code
 * here sets LOGIN_RESULT_OK.
 */
package com.renreria.nimbus.authentication

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.fragment.NavHostFragment
import com.renreria.nimbus.authentication.databinding.RenreriaIdActivityLoginBinding
import com.renreria.nimbus.authentication.ui.views.AlertDialogFragment

internal class LoginActivity : AppCompatActivity(), AlertDialogFragment.DialogListener {

    private lateinit var binding: RenreriaIdActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RenreriaIdActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The isTablet resource decides the orientation: tablets rotate freely and phones are
        // locked to portrait.
        requestedOrientation = if (resources.getBoolean(R.bool.isTablet))
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Make sure to start at the correct fragment
        (supportFragmentManager.findFragmentById(R.id.renreriaIdNavHostFragment) as NavHostFragment?)?.also {
            // The sign-up flow uses its own graph with no arguments. Otherwise the login graph
            // receives the preset email as a start argument (null when it is absent), together
            // with the fixed flag (false when that extra is missing).
            if (intent.extras?.getBoolean(EXTRA_IS_SIGN_UP_FLOW) == true) {
                intent.extras?.remove(EXTRA_IS_SIGN_UP_FLOW)
                it.navController.setGraph(R.navigation.renreria_id_sign_up_nav_graph)
            } else {
                val bundle = bundleOf(
                    EXTRA_PRESET_EMAIL to intent.extras?.getString(EXTRA_PRESET_EMAIL),
                    EXTRA_PRESET_EMAIL_FIXED to intent.extras?.getBoolean(EXTRA_PRESET_EMAIL_FIXED, false)
                )
                it.navController.setGraph(R.navigation.renreria_id_login_nav_graph, bundle)
            }
        }

        // When the button is hidden no listener is attached, so the skip dialog can only be
        // reached while the button is visible.
        if (intent.extras?.getBoolean(EXTRA_CLOSE_BUTTON_HIDDEN) == true) {
            binding.renreriaIdCloseIv.visibility = View.GONE
        } else {
            binding.renreriaIdCloseIv.setOnClickListener { showSkipDialog() }
        }
    }

    /**
     * Passes this activity as the listener, so the dialog's buttons report back through
     * onLeftDialogAction and onRightDialogAction.
     */
    private fun showSkipDialog() {
        AlertDialogFragment.newInstance(
            this,
            R.string.authentication_skip_renreria_id_title,
            R.string.authentication_skip_renreria_id_message,
            R.string.authentication_skip_button,
            R.string.authentication_cancel_button
        ).show(supportFragmentManager)
    }

    /**
     * Sets a canceled result and then closes the activity.
     */
    override fun onLeftDialogAction() {
        setResult(LOGIN_RESULT_CANCELED)
        finish()
    }

    /**
     * The result is set before super runs, so it is already in place when the activity finishes.
     */
    override fun onBackPressed() {
        setResult(LOGIN_RESULT_CANCELED)
        super.onBackPressed()
    }

    /**
     * Does nothing, so the activity stays open.
     */
    override fun onRightDialogAction() {
    }

    companion object {
        const val EXTRA_IS_SIGN_UP_FLOW = "isSignUpFlow"
        const val EXTRA_CLOSE_BUTTON_HIDDEN = "closeButtonHidden"
        const val EXTRA_PRESET_EMAIL = "presetEmail"
        const val EXTRA_PRESET_EMAIL_FIXED = "presetEmailFixed"

        const val LOGIN_REQUEST_CODE = 0xFF4B
        const val SIGN_UP_REQUEST_KEY = "signUpRequest"

        const val LOGIN_RESULT_OK = 0xFF4C
        /**
         * Same value as the platform's RESULT_CANCELED, so the caller cannot tell a skip or back
         * press apart from any other cancel.
         */
        const val LOGIN_RESULT_CANCELED = Activity.RESULT_CANCELED
    }
}
