/*
 * A Picasso request handler that builds the bitmap for a note preview or thumbnail from its file
 * URI. It takes the note id from the file name and looks up the note. It generates the raster
 * thumbnails when the file is missing, and decodes the file or falls back to a blank bitmap of the
 * expected size. For the Bravetec variant it draws the note over its template background. The kind
 * of image, library thumbnail or full preview, is inferred from the type of the request's first
 * transformation.
 */
package com.renreria.mate.view.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.Log
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import com.renreria.mate.cloud.manager.Note
import com.renreria.mate.persistence.DatabaseManager
import com.renreria.mate.persistence.PathResolver
import com.renreria.mate.templates.TemplateProvider
import com.renreria.mate.uicommon.transformations.RoundedCornersTransformation
import com.renreria.mate.uicommon.utils.ImageSizeHolder
import com.renreria.mate.uicommon.utils.PreviewSizeUtils
import com.renreria.mate.util.OrientationUtils
import com.renreria.mate.util.RasterCacheUtils
import com.renreria.mate.util.Utils
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

class RendererRequestHandler(private val context: Context) : RequestHandler() {

    private val templateProvider = TemplateProvider.getInstance(context)

    /**
     * Claims every request, so any request Picasso routes here is handled by load below.
     */
    override fun canHandleRequest(data: Request): Boolean {
        if (DEBUG) Log.d(TAG, "canHandleRequest() called with: data = [$data]")
        return true
    }

    @Throws(IOException::class)
    override fun load(request: Request, networkPolicy: Int): Result? {

        if (DEBUG) Log.d(TAG, "load() called with: request = [$request], networkPolicy = [$networkPolicy]")

        // library and textSearch attach RoundedCornersTransformation, while the preview methods
        // attach BackgroundTransformation. That first transformation therefore picks thumbnail
        // sizing and the template thumbnail rather than the full-size template.
        val isLibraryThumb = request.transformations[0] is RoundedCornersTransformation
        val noteId = getNoteId(request)
        // When no note matches the id, load returns null and no bitmap is produced.
        val note = DatabaseManager.getInstance(context).findNoteById(noteId)
        return if (note != null){
            val thumbSize = getThumbSize(note, isLibraryThumb)
            if (!isImageExist(request)) {
                RasterCacheUtils.generateThumbs(context, note)
            }
            val input = getInputStream(request)

            // use closes the stream after decoding. A null stream or an undecodable file leaves
            // bitmap null, which triggers the blank fallback below.
            var bitmap: Bitmap? = input?.use { BitmapFactory.decodeStream(it) }
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(thumbSize.width, thumbSize.height, Bitmap.Config.ARGB_8888)!!
            }

            if (Utils.isBravetecVariant()) {
                val templateId = note.templateId
                bitmap = mergeBitmaps(bitmap, getBackground(templateId, bitmap.width, bitmap.height, isLibraryThumb, note.isTemplateFlipped))
            }
            // Reported as a disk load whether the bitmap was decoded or freshly created.
            RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK)
        } else null
    }

    private fun getThumbSize(note: Note, isLibraryThumb: Boolean): ImageSizeHolder {
        return if (isLibraryThumb) {
            PreviewSizeUtils.getThumbSize(context, note.widthDP, note.heightDP)
        } else {
            PreviewSizeUtils.getPreviewSize(context, note.widthDP, note.heightDP)
        }
    }

    /**
     * The background is drawn first with an identity matrix, then the preview at the origin on
     * top. The output takes the preview's size and the background's config.
     */
    private fun mergeBitmaps(preview: Bitmap, background: Bitmap): Bitmap {
        val mergedBitmap = Bitmap.createBitmap(preview.width, preview.height, background.config)
        val canvas = Canvas(mergedBitmap)
        canvas.drawBitmap(background, Matrix(), null)
        canvas.drawBitmap(preview, 0f, 0f, null)
        return mergedBitmap
    }

    /**
     * blockingGet waits for the template URI on Picasso's worker thread. The matrix from
     * OrientationUtils scales the template to the requested size and flips it when
     * isTemplateFlipped is set.
     */
    private fun getBackground(templateId: String, reqWidth: Int, reqHeight: Int, isLibraryThumb: Boolean, isTemplateFlipped: Boolean): Bitmap {

        val bitmap = BitmapFactory.decodeFile(if (isLibraryThumb) templateProvider.getThumbUri(templateId).blockingGet() else templateProvider.getTemplateUri(templateId).blockingGet())
        val matrix = OrientationUtils.getBackgroundScaleAndFlipTransformation(bitmap.width, bitmap.height, reqWidth, reqHeight, isTemplateFlipped)

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)

    }

    /**
     * The id is whatever precedes the first underscore in the last path segment. For example,
     * "X_1.png" gives "X", which is then un-escaped from its path-safe Base64 form.
     */
    private fun getNoteId(request: Request): String {
        val uri = request.uri
        val pathSegments = uri.pathSegments
        val lastSegment = pathSegments[pathSegments.size - 1]
        val encodedId = lastSegment.substring(0, lastSegment.indexOf("_"))
        return PathResolver.unEscapeBase64(encodedId)
    }

    private fun isImageExist(request: Request): Boolean {
        val filePath = request.uri.path
        return if (filePath != null) File(filePath).exists() else false
    }

    /**
     * Any failure to open the URI is caught, and null is returned in its place.
     */
    @Throws(FileNotFoundException::class)
    internal fun getInputStream(request: Request): InputStream? {
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(request.uri)
        } catch (ex: Exception) {
        }

        return inputStream
    }

    companion object {

        private val TAG = RendererRequestHandler::class.java.simpleName
        private val DEBUG = false
    }
}
