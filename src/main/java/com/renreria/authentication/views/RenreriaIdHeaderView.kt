/*
 * Builds a vertical header from an inflated layout and fills its title and subtitle text views
 * from XML attributes, hiding the subtitle when none is given.
 */
package com.renreria.authentication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.renreria.authentication.R

class RenreriaIdHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): LinearLayout(context, attrs, defStyleAttr) {
    init {
        View.inflate(context, R.layout.renreria_id_header_layout, this)

        orientation = VERTICAL

        // Views created in code without attributes keep whatever text the inflated layout already
        // holds.
        if (attrs != null) {
            initAttributes(attrs, context)
        }
    }

    private fun initAttributes(attrs: AttributeSet, context: Context) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.RenreriaIdHeaderView, 0, 0)

        findViewById<TextView>(R.id.signUpTitleTv).text = ta.getString(R.styleable.RenreriaIdHeaderView_titleText)
        val subtitle = ta.getString(R.styleable.RenreriaIdHeaderView_subtitleText)

        // A null, empty or whitespace-only subtitle is set to GONE so it takes no space in the
        // header.
        if (subtitle.isNullOrBlank())
            findViewById<TextView>(R.id.signUpSubtitleTv).visibility = View.GONE
        else
            findViewById<TextView>(R.id.signUpSubtitleTv).text = subtitle

        ta.recycle()
    }
}
