/*
 * A card built on a linear layout that shows an image, title, description, action button, action
 * text and a pairing progress row, all set from one CustomDuplicateViewAttributes object.
 * onFinishInflate finds each child once and keeps it in a nullable field.
 * setCustomDuplicateViewAttributes and the smaller setters then write through those fields, so
 * they have no effect before inflation has finished. The progress row's message and indicator are
 * cached as tags on the row, and setProgressText and setProgressImageVisible read them back. The
 * button, action text and image all share one listener from delegateClickHandling, and each can
 * carry its own string tag.
 */
package com.renreria.mate.settings.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renreria.mate.controller.ClickDelegate
import com.renreria.mate.settings.R
import com.renreria.mate.util.CustomDuplicateViewAttributes
import com.renreria.mate.view.FractionalSpacerView

open class CustomDuplicateView @JvmOverloads constructor(context: Context, attrs: AttributeSet ?= null, defStyleAttr: Int = 0)
    : BaseLinearLayoutView(context, attrs, defStyleAttr), ClickDelegate {

    /**
     * Each child field stays null until onFinishInflate. If a layout lacks an id, that field stays
     * null and every later safe call on it is skipped.
     */
    private var imgCircle: ImageView? = null
    private var txtTitle: TextView? = null
    private var txtDescription: TextView? = null
    private var buttonAction: Button? = null
    private var txtAction: TextView? = null
    private var progressPairing: LinearLayout? = null

    /**
     * This is looked up only in portrait. In landscape it stays null and the top-padding step does
     * nothing.
     */
    private var fractionalSpacerViewTop : FractionalSpacerView? = null

    /**
     * Reads the live configuration on every call, so the same instance can answer differently
     * after a rotation.
     */
    private fun isCurrentOrientationPortrait() : Boolean {
        val config = resources.configuration
        return (config.orientation == Configuration.ORIENTATION_PORTRAIT)
    }
    override fun onFinishInflate() {
        super.onFinishInflate()

        imgCircle = findViewById(R.id.custom_duplicate_view_circle_image)
        txtTitle = findViewById(R.id.custom_duplicate_view_txt_title)
        txtDescription = findViewById(R.id.custom_duplicate_view_txt_description)
        buttonAction = findViewById(R.id.custom_duplicate_view_button)
        txtAction = findViewById(R.id.custom_duplicate_view_txt_action)
        progressPairing = findViewById(R.id.customDuplicateViewProgressLayout)

        if (isCurrentOrientationPortrait()) {
            fractionalSpacerViewTop = findViewById(R.id.custom_duplicate_view_fractional_space_top)
        }

        // Action text shows in upper case whatever string is set later.
        txtAction?.isAllCaps = true

        // Cache the progress child views as tags so later updates skip the lookup
        progressPairing?.let { pairingMessage ->
            pairingMessage.setTag(R.id.discoveryPairingMessage, pairingMessage.findViewById<TextView>(R.id.discoveryPairingMessage))
            pairingMessage.setTag(R.id.discoveryPairingProgress, pairingMessage.findViewById<View>(R.id.discoveryPairingProgress))
        }
    }

    fun setCustomDuplicateViewAttributes(attributes: CustomDuplicateViewAttributes) {
        imgCircle?.setImageResource(attributes.imageRes)

        txtTitle?.let {
            it.text = attributes.title
            // Keeps the current left, top and right padding and replaces only the bottom.
            // setPadding takes pixels, so txtTitleBottomPadding is read as pixels.
            it.setPadding(it.paddingLeft,  it.paddingTop, it.paddingRight, attributes.txtTitleBottomPadding)
        }

        txtDescription?.let {
            // A hidden description gets no text. This branch only ever sets GONE and never sets
            // VISIBLE.
            if (!attributes.isDescriptionVisible) {
                it.visibility = View.GONE
            } else {
                it.text = attributes.description
            }
            // About-screen styling sets the size in raw pixels from a dimension resource, so no
            // further scaling applies. The cast throws ClassCastException if the parent's params
            // are not LinearLayout.LayoutParams.
            if (attributes.isCustomizeForAboutScreen) {
                val resources = context.resources
                it.setTextColor(ContextCompat.getColor(context, R.color.dark_gray))
                it.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.duplicate_view_custom_txt_size).toFloat())
                val params = it.layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = 0
                it.layoutParams = params
            }
        }
        buttonAction?.let {
            // Progress wins over the button. With isProgressVisible true, the button is hidden
            // even when isActionButtonVisible is true, and its text is set only when it is shown.
            if (attributes.isProgressVisible) {
                it.visibility = View.GONE
            } else if (!attributes.isActionButtonVisible) {
                it.visibility = View.GONE
            } else {
                it.text = attributes.buttonText
            }
        }
        txtAction?.let {
            if (attributes.isActionTxtNotVisible) {
                it.visibility = View.GONE
            } else {
                it.text = attributes.actionText
            }
        }
        // This only turns progress on. A false value leaves the row's current visibility
        // unchanged.
        if (attributes.isProgressVisible) {
            progressPairing?.visibility = View.VISIBLE
        }

        // NaN means "leave the spacer as laid out". Any other value, for example 0.2f, goes to the
        // spacer unchanged, and only in portrait, where the spacer was found.
        if (isCurrentOrientationPortrait() && !attributes.topPadding.isNaN()) {
            fractionalSpacerViewTop?.setHeightPercentage(attributes.topPadding)
        }
    }

    /**
     * All three clickable children share one listener. The string tags set below are one way for
     * it to tell them apart.
     */
    override fun delegateClickHandling(listener: View.OnClickListener) {
        buttonAction?.setOnClickListener(listener)
        txtAction?.setOnClickListener(listener)
        imgCircle?.setOnClickListener(listener)
    }

    fun setButtonActionTag(tag : String) {
        buttonAction?.setTag(tag)
    }

    fun setTxtActionTag(tag: String) {
        txtAction?.setTag(tag)
    }

    fun setImageActionTag(tag: String) {
        imgCircle?.setTag(tag)
    }

    /**
     * Uses the TextView cached as a tag in onFinishInflate. If the row or tag is missing, the safe
     * cast yields null and the call does nothing.
     */
    fun setProgressText(text : String) {
        (progressPairing?.getTag(R.id.discoveryPairingMessage) as? TextView)?.text = text
    }

    /**
     * GONE rather than INVISIBLE, so a hidden indicator gives up its space in the row.
     */
    fun setProgressImageVisible(visible: Boolean) {
        (progressPairing?.getTag(R.id.discoveryPairingProgress) as? View)?.visibility = if(visible) VISIBLE else GONE
    }

    fun setActionButtonEnabled(enabled: Boolean) {
        buttonAction?.isEnabled = enabled
    }

    /**
     * Takes a raw View visibility constant such as View.VISIBLE or View.GONE.
     */
    fun setTextActionButtonVisibility(visibility: Int) {
        txtAction?.visibility = visibility
    }
}
