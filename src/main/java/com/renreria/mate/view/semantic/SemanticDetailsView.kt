/*
 * Shows one semantic entity as a padded card with its title, concept type, abstract, link and
 * image, using a layout it inflates into itself. populateFields fills the text views and starts
 * the image load. The image stays invisible until Picasso reports success. animateTitleButton
 * fades the close button in and shifts the title and type text right in step with a fraction.
 * hideTitleButton undoes that shift.
 */
package com.renreria.mate.view.semantic

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.renreria.mate.R
import com.renreria.mate.cloud.model.RelevantConcept
import com.renreria.mate.cloud.model.SemanticEntity

import kotlinx.android.synthetic.main.view_semantic_details.view.*

class SemanticDetailsView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.view_semantic_details, this)

        val paddingOuter = resources.getDimensionPixelSize(R.dimen.semantic_details_outer_padding)
        setPadding(paddingOuter, paddingOuter, paddingOuter, paddingOuter)
    }

    fun populateFields(entity: SemanticEntity) {
        semanticDetailsTitleTv.text = entity.label
        // When fromString returns null, no string resource is looked up and the type text is left
        // empty.
        semanticDetailsTypeTv.text = RelevantConcept.fromString(entity.relevantConcept ?: "")?.let {
            context.getString(it.stringRes)
        } ?: ""
        semanticDetailsAbstractTextTv.text = entity.abstractText
        semanticDetailsReferenceLinkTv.text = entity.url
        updateImageView(entity.thumbnail ?: entity.image)
    }

    private fun updateImageView(imageUrl: String?) {
        // Hidden before every load, so an earlier entity's image never shows while the new one
        // loads or after it fails. A blank URL cancels any pending request into this view, so a
        // late result cannot appear.
        semanticDetailsImageIv.visibility = View.INVISIBLE
        if (imageUrl.isNullOrBlank()) {
            Picasso.get().cancelRequest(semanticDetailsImageIv)
        } else {
            Picasso.get()
                    .load(imageUrl)
                    .into(semanticDetailsImageIv, object : Callback {
                        override fun onSuccess() {
                            semanticDetailsImageIv.visibility = View.VISIBLE
                        }

                        override fun onError(e: Exception?) {
                            // Do nothing
                        }
                    })
        }
    }

    fun setTitleButtonListener(listener: OnClickListener) {
        semanticDetailsCloseImage.setOnClickListener(listener)
    }

    fun animateTitleButton(fraction: Float) {
        // A fraction of zero or less hides the button and puts the text back to its resting
        // position.
        if (fraction <= 0) {
            hideTitleButton()
        } else {
            semanticDetailsCloseImage.apply {
                visibility = View.VISIBLE
                alpha = fraction
                // Subtracting the button's own start padding lines its visible content up with
                // this view's start padding.
                x = this@SemanticDetailsView.paddingStart.toFloat() - paddingStart
            }
            // For example, with a measured width of 48, start padding of 8 and a fraction of 0.5,
            // the text moves (48 - 8) * 0.5 = 20 px.
            val translationX = (semanticDetailsCloseImage.measuredWidth - semanticDetailsCloseImage.paddingStart) * fraction
            setTitleTranslationX(translationX)
        }
    }

    fun hideTitleButton() {
        semanticDetailsCloseImage.visibility = View.GONE
        setTitleTranslationX(0f)
    }

    private fun setTitleTranslationX(translationX: Float) {
        semanticDetailsTitleTv.translationX = translationX
        semanticDetailsTypeTv.translationX = translationX
    }
}
