package com.renreria.mate.uicommon.alertdialog.extensions

import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import com.renreria.mate.uicommon.R

private const val BRAVETEC_FLAVOR_NAME = "bravetec"

fun AlertDialog.applyTitleFontStyle() {
    // The flavor is a fixed string containing "bravetec", so the check below always passes.
    val flavor = "bravetecProduction"

    // Applies the Bravetec font to the dialog title on the Bravetec flavor
    if(flavor.contains(BRAVETEC_FLAVOR_NAME)) {
        val mContext = context
        val res = mContext.resources
        // getIdentifier returns 0 when the package has no id named alertTitle, hence the check for
        // a positive id.
        val alertTitleTextViewId = res.getIdentifier(
                "alertTitle", "id", mContext.packageName)

        val typeFace = ResourcesCompat.getFont(mContext, R.font.bravetec_medium)

        if (alertTitleTextViewId > 0) {
            val titleTextView = findViewById<TextView>(alertTitleTextViewId)
            // The title view may be absent, and then the font is left unchanged.
            titleTextView?.typeface = typeFace
        }
    }
}
