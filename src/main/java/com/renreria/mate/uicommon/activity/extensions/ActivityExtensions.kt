/*
 * Locks the activity to portrait unless the isTablet boolean resource is true; in that case the
 * system chooses the orientation.
 */
package com.renreria.mate.uicommon.activity.extensions

import android.app.Activity
import android.content.pm.ActivityInfo

import com.renreria.mate.uicommon.R

fun Activity.requestScreenOrientation() {
    requestedOrientation = if (resources.getBoolean(R.bool.isTablet)) {
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    } else {
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}
