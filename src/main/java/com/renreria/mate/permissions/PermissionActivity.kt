/*
 * Lets only one permission request run at a time. A flag is set when a request starts and cleared
 * when Android returns the result. The flag is saved to the instance state bundle and restored
 * from it, so it survives the activity being recreated. The result is forwarded to the Permissions
 * object that made the last request, which then handles the grant outcome.
 */
package com.renreria.mate.permissions

import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.app.AppCompatActivity

abstract class PermissionActivity : AppCompatActivity(), PermissionHandler {
    /**
     * While this is true, calls to requestPermission are ignored.
     */
    protected var isRequestPermissionDialogShown = false
    private var lastRequestedPermissions: Permissions? = null
    private val PERMISSION_REQUEST_DIALOG_FLAG_KEY = "requestPermissionDialogShownKey"

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putBoolean(PERMISSION_REQUEST_DIALOG_FLAG_KEY, isRequestPermissionDialogShown)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(PERMISSION_REQUEST_DIALOG_FLAG_KEY, isRequestPermissionDialogShown)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isRequestPermissionDialogShown = savedInstanceState.getBoolean(PERMISSION_REQUEST_DIALOG_FLAG_KEY)
    }

    override fun requestPermission(permission: Permissions) {
        if (!isRequestPermissionDialogShown) {
            // The flag and target are set before the dialog is requested, so a second call made
            // during the request is dropped.
            isRequestPermissionDialogShown = true
            lastRequestedPermissions = permission
            permission.requestPermissionWithExplanation(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Cleared before forwarding, so the result handler can start another request.
        isRequestPermissionDialogShown = false
        lastRequestedPermissions?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
