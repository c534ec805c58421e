/*
 * Hosts the login screen layout and turns the "don't have an account" label into a link that opens
 * sign-up. LoginFormFragment shows its forgot-password label only when nested inside this
 * fragment.
 */
package com.renreria.nimbus.authentication.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.ui.utils.ClickableSpanLabel
import com.renreria.nimbus.authentication.ui.utils.setClickableSpanRight

class LoginFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.renreria_id_fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The label text and a clickable sign-up span are set together on the same TextView.
        requireView().findViewById<TextView>(R.id.signInDontHaveAccountTv).setClickableSpanRight(
            getString(R.string.authentication_dont_have_account_label),
            ClickableSpanLabel(
                getString(R.string.authentication_sign_up_label)
            ) {
                // findNavController requires this fragment to be inside a navigation host, and
                // navigate throws if the current destination has no action with this id.
                findNavController().navigate(R.id.action_login_to_signUp)
            })
    }
}
