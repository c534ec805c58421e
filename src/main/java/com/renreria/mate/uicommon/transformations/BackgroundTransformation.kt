package com.renreria.mate.uicommon.transformations

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Marks a full-size preview load. The library's request handler draws the note's template under the
 * ink when it renders the bitmap; this transformation keeps the result as it is and puts the
 * template id into Picasso's cache key, so a note shown with another template is not served from
 * the cache.
 */
class BackgroundTransformation(private val templateId: String?) : Transformation {

    override fun transform(source: Bitmap): Bitmap = source

    override fun key(): String = "BackgroundTransformation_$templateId"
}
