/*
 * Shares login handling across fragments. Each fragment binds the activity-scoped LoginViewModel
 * and launches the Nimbus login or sign-up screen for the requested type. It forwards the activity
 * result to the view model and turns the resulting one-shot event into onLoginSuccess or
 * onLoginFailed. performAuthentication needs onActivityCreated to have run first, because
 * loginViewModel is lateinit.
 */
package com.renreria.mate.pairing.login

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.renreria.mate.event.LiveDataEvent
import com.renreria.nimbus.authentication.NimbusAuthenticator

abstract class LoginBaseFragment : Fragment() {

    protected lateinit var loginViewModel: LoginViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoping to the activity lets sibling fragments share the requested type and the login
        // events.
        loginViewModel = ViewModelProvider(requireActivity()).get(LoginViewModel::class.java)
        loginViewModel.loginEventLiveData.observe(viewLifecycleOwner, ::onLoginEvent)
    }

    protected fun performAuthentication() {
        when (loginViewModel.requestedLoginType) {
            LoginViewModel.LoginType.LOGIN -> startLogin()
            LoginViewModel.LoginType.SIGN_UP -> startSignUp()
            LoginViewModel.LoginType.NONE -> {}
        }

        // Clearing after launch means a later call does nothing until a new request is recorded.
        loginViewModel.clearRequestLogin()
    }

    protected fun startLogin() {
        NimbusAuthenticator.login(this)
    }

    protected fun startSignUp() {
        NimbusAuthenticator.login(this, isSignUp = true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        loginViewModel.resolveAuthenticationResult(requestCode, resultCode)
    }

    abstract fun onLoginSuccess(migrationNeeded: Boolean)

    private fun onLoginEvent(event: LiveDataEvent<out LoginViewModel.LoginEvent>) {
        event.contentIfNotHandled?.also {
            when (it) {
                LoginViewModel.LoginEvent.SUCCESS -> onLoginSuccess(false)
                LoginViewModel.LoginEvent.SUCCESS_MIGRATION_NEEDED -> onLoginSuccess(true)
                LoginViewModel.LoginEvent.ERROR -> onLoginFailed()
            }
        }
    }

    /**
     * Does nothing by default; subclasses override it to react to an ERROR event.
     */
    protected open fun onLoginFailed() {

    }
}
