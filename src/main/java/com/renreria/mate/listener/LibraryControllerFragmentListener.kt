/*
 * Declares callbacks for a dismissed dialog, accessory and Bamboo Paper requests, and Ink Space
 * login; two of them take an AppRemoteOperationListener.
 */
package com.renreria.mate.listener

interface LibraryControllerFragmentListener {

    fun onDialogDismissed()

    fun onAccessoriesRequest()

    fun onBambooPaperRequest()

    fun onInkSpaceAuthenticationRequest(isLogin: Boolean, onWhatsNewRemoteOperationCompleted: AppRemoteOperationListener)

    fun subscribeForLogin(onWhatsNewRemoteOperationCompleted: AppRemoteOperationListener)

    fun onLoggedIn()

}
