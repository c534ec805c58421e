/*
 * Extension helpers for Android views that switch visibility, tint an ImageView from a color
 * resource, turn a TextView into an underlined tappable link, and normalize a TextView's letter
 * case.
 */
package com.renreria.mate.uicommon.view.extensions

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import java.util.Locale

fun ImageView.setTint(colorRes: Int) {
    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)))
}

/**
 * Hiding uses GONE, so the view also gives up its layout space.
 */
fun View.toggle(show: Boolean) {
    if (show) show() else gone()
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun TextView.toHyperlink(url: String) {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    visibility = View.VISIBLE
    setOnClickListener {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Lowercases with the root locale first, so "hELLO wORLD" becomes "Hello world".
 */
fun TextView.capitalizeFirstLetter() {
    text = text
        .toString()
        .toLowerCase(Locale.ROOT)
        .capitalize()
}
