/*
 * Renders a vertical header with a title and an optional subtitle, reading both texts from the
 * view's titleText and subtitleText XML attributes.
 */
package com.renreria.nimbus.authentication.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.renreria.nimbus.authentication.R
import com.renreria.nimbus.authentication.databinding.RenreriaIdHeaderLayoutBinding

class RenreriaIdHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Inflating with this view as the parent puts the layout's views directly under this
     * LinearLayout.
     */
    private val binding: RenreriaIdHeaderLayoutBinding = RenreriaIdHeaderLayoutBinding.inflate(LayoutInflater.from(context), this)

    init {
        orientation = VERTICAL
        // With no attribute set, as when the view is created in code, the title and subtitle keep
        // the layout's own values.
        attrs?.let { initAttributes(it, context) }
    }

    private fun initAttributes(attrs: AttributeSet, context: Context) {
        context.obtainStyledAttributes(attrs, R.styleable.RenreriaIdHeaderView, 0, 0).apply {
            binding.signUpTitleTv.text = getString(R.styleable.RenreriaIdHeaderView_titleText)

            val subtitle = getString(R.styleable.RenreriaIdHeaderView_subtitleText)
            // A missing or blank subtitle hides its view with GONE, so it takes no space.
            if (subtitle.isNullOrBlank()) {
                binding.signUpSubtitleTv.visibility = View.GONE
            } else {
                binding.signUpSubtitleTv.text = subtitle
            }

            // The typed array must be recycled once it has been read.
            recycle()
        }
    }
}
