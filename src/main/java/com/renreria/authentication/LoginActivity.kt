package com.renreria.authentication

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment

/**
 * Handles Login and SignUp Flow.
 */
class LoginActivity : AppCompatActivity(), AlertDialogFragment.DialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.renreria_id_activity_login)
        // Tablets may rotate freely; phones stay locked to portrait.
        requestedOrientation = if (resources.getBoolean(R.bool.isTablet)) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val isSignUpFlow = intent.extras?.getBoolean(IS_SIGN_UP_FLOW) ?: false
        if (isSignUpFlow) {
            intent.extras?.remove(IS_SIGN_UP_FLOW)
            // Replaces the layout's default graph so the sign-up start destination is used.
            val host: NavHostFragment? = supportFragmentManager.findFragmentById(R.id.renreriaIdNavHostFragment) as NavHostFragment?
            host?.navController?.setGraph(R.navigation.renreria_id_sign_up_nav_graph)
        }
        // Closing asks for confirmation instead of finishing directly.
        findViewById<ImageView>(R.id.renreriaIdCloseIv).setOnClickListener {
            showSkipDialog()
        }
    }

    private fun showSkipDialog() {
        val alertDialog = AlertDialogFragment.newInstance(
            context = this,
            titleRes = R.string.authentication_skip_renreria_id_title,
            messageRes = R.string.authentication_skip_renreria_id_message,
            leftActionRes = R.string.authentication_skip_button,
            rightActionRes = R.string.authentication_cancel_button
        )

        alertDialog.show(supportFragmentManager)
    }

    /**
     * The left button is the skip action, so the flow ends.
     */
    override fun onLeftDialogAction() {
        finish()
    }

    override fun onRightDialogAction() {
        // noop, not used.
    }

    /**
     * Every finish, including skip and back, reports LOGIN_RESULT_CODE, so callers cannot tell the
     * paths apart by code.
     */
    public override fun finish() {
        setResult(LOGIN_RESULT_CODE)
        super.finish()
    }

    companion object {

        /**
         * Login request code result constant needed for startActivityForResult()
         */
        const val LOGIN_REQUEST_CODE: Int = 0xFF4B

        /**
         * Login result code constant that LoginActivity finishes with.
         */
        const val LOGIN_RESULT_CODE: Int = 0xFF4C

        /**
         * Used as an intent extra to signal that we want to intercept the intent's flow and begin in the SignUp's graph start destination.
         */
        const val IS_SIGN_UP_FLOW = "isSignUpFlow"

        const val SIGN_UP_REQUEST_KEY = "signUpRequest"
    }
}
