package com.renreria.mate

import android.os.Bundle
import com.renreria.mate.permissions.PermissionActivity
import com.renreria.mate.preferences.analytics.FirebaseAnalyticsUtils
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation
import com.renreria.mate.view.SparkNotificationOverlay

/** Base of the app's screens: permissions, orientation rule, analytics and the Smartpad notification overlay. */
abstract class BaseActivity : PermissionActivity() {

    /** SparkNotificationOverlay flags for this screen; by default transfers are not tracked. */
    open val notificationOverlayFlags = SparkNotificationOverlay.FLAG_DO_NOT_TRACK_NOTE_TRANSFER

    protected lateinit var firebaseAnalyticsUtils: FirebaseAnalyticsUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalyticsUtils = FirebaseAnalyticsUtils.getInstance(this)
        SparkNotificationOverlay(this, notificationOverlayFlags)
    }

    protected open fun setOrientation() = requestScreenOrientation()
}
