/*
 * Builds the two built-in templates, blank and lined, from drawable resources. For each one,
 * getBasicTemplates renders a preview bitmap and a thumbnail bitmap at sizes from PreviewSizeUtils
 * and writes them as JPEG files under the app's files directory. It then returns the resulting
 * Template data converted to entities. BLANK_TEMPLATE_ID is also the id TemplateProvider falls
 * back to.
 */
package com.renreria.mate.templates.importer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renreria.mate.templates.R
import com.renreria.mate.templates.model.Template
import com.renreria.mate.templates.persistence.data.TemplateEntity
import com.renreria.mate.templates.persistence.data.toEntity
import com.renreria.mate.uicommon.utils.PreviewSizeUtils
import java.io.File
import java.io.FileOutputStream

internal class BasicTemplatesImporter {
    companion object {
        const val BLANK_TEMPLATE_ID = "__blank__"
        const val LINED_TEMPLATE_ID = "__lined__"

        /**
         * One Paint is shared by every scaled draw, with anti-aliasing, bitmap filtering and
         * dithering turned on to smooth the resized image.
         */
        private val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            isDither = true
        }
        private val BLANK_TEMPLATE_NAME_RES_ID = R.string.blank_template_name
        private val LINED_TEMPLATE_NAME_RES_ID = R.string.lined_template_name

        /**
         * Decodes, scales and writes four image files on the calling thread each time it is
         * called, overwriting earlier files that have the same names.
         */
        internal fun getBasicTemplates(
            context: Context
        ): List<TemplateEntity> {
            return listOf(
                generateTemplate(context, BasicTemplateHolder.BLANK).toEntity(),
                generateTemplate(context, BasicTemplateHolder.LINED).toEntity(),
            )
        }

        private fun generateTemplate(context: Context, templateHolder: BasicTemplateHolder): Template {
            val previewSize = PreviewSizeUtils.getPreviewSize(context, 864, 1188)
            val thumbSize = PreviewSizeUtils.getThumbSize(context, 864, 1188)
            val preview = generateFileFromResource(context,
                templateHolder.previewResId,
                TemplateImportUtils.getFileName(templateHolder.id, false),
                previewSize.width, previewSize.height
            )
            val thumb = generateFileFromResource(context,
                templateHolder.thumbResId,
                TemplateImportUtils.getFileName(templateHolder.id, true),
                thumbSize.width, thumbSize.height
            )

            // The stored paths are absolute file-system paths of the written files, not URIs.
            return Template(
                id = templateHolder.id,
                name = context.getString(templateHolder.templateNameResId),
                templatePath = preview.absolutePath,
                thumbPath = thumb.absolutePath,
                type = Template.Type.BASIC
            )
        }

        /**
         * Creates the templates folder on first use. FileOutputStream truncates any existing file,
         * so each call replaces the image, and use closes the stream even if compress throws. A
         * quality of 100 is the highest JPEG quality.
         */
        private fun generateFileFromResource(context: Context,
                                             @DrawableRes imageResId: Int,
                                             fileName: String,
                                             width: Int, height: Int
        ): File {
            val original = BitmapFactory.decodeResource(context.resources, imageResId)
            val bitmap = scaleBitmap(original, width, height)

            val rootDirectory = File(context.filesDir.absolutePath, "templates")
            if (!rootDirectory.exists()) {
                rootDirectory.mkdirs()
            }
            val fileImage = File(rootDirectory, fileName)
            if (!fileImage.exists()) {
                fileImage.createNewFile()
            }
            FileOutputStream(fileImage).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG,
                    100,
                    it)
            }
            return fileImage
        }

        /**
         * Draws the original centred on the output and scales it about the output's centre on each
         * axis separately, so the result takes the target's aspect ratio, not the source's.
         * Example: a 432 by 594 source drawn into 864 by 1188 gives scaleX = scaleY = 2.01 and a
         * pivot of (432, 594). The source is drawn at (216, 297), centred on the pivot, then
         * enlarged 2.01 times around it, so it covers the output and runs slightly past each edge.
         */
        private fun scaleBitmap(original: Bitmap, width: Int, height: Int): Bitmap {
            val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val scaleX = width.toFloat() / original.width + 0.01f
            val scaleY = height.toFloat() / original.height + 0.01f
            val pivotX = width.toFloat() / 2
            val pivotY = height.toFloat() / 2

            val matrix = Matrix()
            matrix.setScale(scaleX, scaleY, pivotX, pivotY)
            val canvas = Canvas(output)
            canvas.matrix = matrix
            // original.width/2 is integer division, so for an odd width the drawing starts half a
            // pixel left of the exact centre.
            canvas.drawBitmap(original, pivotX - original.width/2, pivotY - original.height/2, paint)

            return output
        }

        /**
         * Pairs each built-in id with its name string and the drawables for its preview and
         * thumbnail; getBasicTemplates builds BLANK first and then LINED.
         */
        private enum class BasicTemplateHolder(
            val id: String,
            @StringRes val templateNameResId: Int,
            @DrawableRes val previewResId: Int,
            @DrawableRes val thumbResId: Int,
        ) {
            BLANK(BLANK_TEMPLATE_ID, BLANK_TEMPLATE_NAME_RES_ID, R.drawable.template_blank_preview, R.drawable.template_blank_thumb),
            LINED(LINED_TEMPLATE_ID, LINED_TEMPLATE_NAME_RES_ID, R.drawable.template_lined_preview, R.drawable.template_lined_thumb),
        }

    }
}
