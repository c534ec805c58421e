/*
 * Builds a device connection screen with an image, title, description, two buttons and a progress
 * message. The constructor inflates the layout into itself, reads the styleable attributes, pushes
 * them into the child views and then applies the hide and show flags. The setters can change the
 * same views later. Every accessor and setter looks its child up by id on each call rather than
 * caching it.
 */
package com.renreria.mate.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import com.renreria.mate.R

class DeviceConnectionView(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    /**
     * These hold the values read in init. Nothing outside init reads them, so the setters below
     * change the views without updating these fields.
     */
    private var img: Drawable? = null
    private var title: String? = null
    private var description: String? = null
    private var primaryBtnText: String? = null
    private var secondaryBtnText: String? = null
    private var progressText: String? = null
    private var hidePrimaryBtn: Boolean = false
    private var hideSecondaryBtn: Boolean = false
    private var showProgress: Boolean = false

    init {
        // Inflating with this view as root attaches the layout's children, so the findViewById
        // calls below can reach them.
        inflate(context, R.layout.device_connection_layout, this)





        // No default style attribute or resource is passed, so values come only from the XML
        // attributes, their style and the theme.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.DeviceConnectionView,
            0, 0).apply {

            try {
                img = getDrawable(R.styleable.DeviceConnectionView_deviceConnectionViewImageDrawable)
                // getString returns null for an unset attribute, and that null then clears the
                // matching text view.
                title = getString(R.styleable.DeviceConnectionView_deviceConnectionViewTitle)
                description = getString(R.styleable.DeviceConnectionView_deviceConnectionViewText)
                primaryBtnText = getString(R.styleable.DeviceConnectionView_deviceConnectionViewPrimaryButtonText)
                secondaryBtnText = getString(R.styleable.DeviceConnectionView_deviceConnectionViewSecondaryButtonText)
                progressText = getString(R.styleable.DeviceConnectionView_deviceConnectionViewProgressText)
                // All three flags default to false. Without them, both buttons stay and the
                // progress group keeps its layout visibility.
                hidePrimaryBtn = getBoolean(R.styleable.DeviceConnectionView_deviceConnectionViewHidePrimaryButton, false)
                hideSecondaryBtn = getBoolean(R.styleable.DeviceConnectionView_deviceConnectionViewHideSecondaryButton, false)
                showProgress = getBoolean(R.styleable.DeviceConnectionView_deviceConnectionViewShowProgress, false)

                findViewById<ImageView>(R.id.deviceConnectionViewImage).setImageDrawable(img)
                findViewById<TextView>(R.id.deviceConnectionViewTitle).text = title
                findViewById<TextView>(R.id.deviceConnectionViewDescription).text = description
                findViewById<Button>(R.id.deviceConnectionViewButton).text = primaryBtnText
                findViewById<TextView>(R.id.deviceConnectionViewTxtBtn).text = secondaryBtnText
                findViewById<TextView>(R.id.deviceConnectionViewProgressMsg).text = progressText

                if(hidePrimaryBtn){
                    findViewById<Button>(R.id.deviceConnectionViewButton).visibility = GONE
                }

                if(hideSecondaryBtn){
                    findViewById<TextView>(R.id.deviceConnectionViewTxtBtn).visibility = GONE
                }

                // This only turns the group on. When showProgress is false, the group keeps
                // whatever visibility the layout XML gives it.
                if(showProgress){
                    findViewById<Group>(R.id.deviceConnectionViewProgressGroup).visibility = VISIBLE
                }

            } finally {
                // The typed array is recycled even if a lookup throws.
                recycle()
            }
        }
    }

    fun getImageView(): ImageView = findViewById<ImageView>(R.id.deviceConnectionViewImage)

    val primaryButton: Button get() = findViewById<Button>(R.id.deviceConnectionViewButton)

    val secondaryButton: TextView get() = findViewById<TextView>(R.id.deviceConnectionViewTxtBtn)

    val progressBarTextView: TextView get() = findViewById<TextView>(R.id.deviceConnectionViewProgressMsg)

    fun setDeviceConnectionViewImage(img: Drawable?) {
        findViewById<ImageView>(R.id.deviceConnectionViewImage).setImageDrawable(img)
    }

    fun setDeviceConnectionViewImageResource(res: Int) {
        findViewById<ImageView>(R.id.deviceConnectionViewImage).setImageResource(res)
    }

    fun setDeviceConnectionViewTitle(title: String?) {
        findViewById<TextView>(R.id.deviceConnectionViewTitle).text = title
    }

    fun setDeviceConnectionViewDescription(description: String?) {
        findViewById<TextView>(R.id.deviceConnectionViewDescription).text = description
    }

    /**
     * GONE rather than INVISIBLE, so a hidden image also frees its space in the constraint layout.
     */
    fun setImageVisibility(isVisible: Boolean){
        if(isVisible)
            findViewById<ImageView>(R.id.deviceConnectionViewImage).visibility = VISIBLE
        else
            findViewById<ImageView>(R.id.deviceConnectionViewImage).visibility = GONE
    }

    fun setTitleVisibility(isVisible: Boolean){
        if(isVisible)
            findViewById<TextView>(R.id.deviceConnectionViewTitle).visibility = VISIBLE
        else
            findViewById<TextView>(R.id.deviceConnectionViewTitle).visibility = GONE
    }

    fun setDescriptionVisibility(isVisible: Boolean){
        if(isVisible)
            findViewById<TextView>(R.id.deviceConnectionViewDescription).visibility = VISIBLE
        else
            findViewById<TextView>(R.id.deviceConnectionViewDescription).visibility = GONE
    }

    /**
     * Sets the extra description text and always shows it. No method in this class hides it again.
     */
    fun setAdditionalDescVisibility(additionalDesc: String){
        findViewById<TextView>(R.id.deviceConnectionViewAdditionalDesc).text = additionalDesc
        findViewById<TextView>(R.id.deviceConnectionViewAdditionalDesc).visibility = VISIBLE
    }
}
