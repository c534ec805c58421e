/*
 * Loads note previews and library thumbnails into views through a single Picasso instance. That
 * instance has a memory cache sized from the heap, runs on background-priority worker threads, and
 * uses RendererRequestHandler to produce the bitmaps. Each public method resolves a file from a
 * note id with PathResolver, then builds a Picasso request. The requests differ in rotation,
 * resizing, fading, placeholder and transformation. Library thumbnails whose file does not exist
 * yet go through a Target that shows a progress bar. That Target is stored in the ImageView's tag,
 * so cancelRequest can find it, hide the bar and cancel it.
 */
package com.renreria.mate.view.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.renreria.mate.R
import com.renreria.mate.persistence.PathResolver
import com.renreria.mate.uicommon.transformations.BackgroundTransformation
import com.renreria.mate.uicommon.transformations.RoundedCornersTransformation
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ImageLoader private constructor(context: Context) {

    private val pathResolver: PathResolver
    private val cacheSize: Int
    private val lruCache: LruCache
    private val picasso: Picasso

    init {
        pathResolver = PathResolver.getInstance(context)
        // A quarter of the maximum heap, in bytes. For example, a 256 MB limit gives a cache of
        // 67108864 bytes.
        cacheSize = (Runtime.getRuntime().maxMemory() / 4).toInt()
        lruCache = LruCache(cacheSize)
        // RendererRequestHandler accepts every request, so the file loads made here are decoded by
        // it rather than read plainly. The executor getter builds a pool of 5 core threads.
        // Because its queue is unbounded, extra tasks wait in the queue rather than starting
        // threads up to the maximum of 10.
        picasso = Picasso.Builder(context)
                .memoryCache(lruCache)
                .addRequestHandler(RendererRequestHandler(context))
                .executor(threadPoolExecutor)
                .build()
    }

    /**
     * Evicts the cached bitmap for this file so the next load of it decodes again.
     */
    fun invalidate(file: File) {
        picasso.invalidate(file)
    }

    /**
     * Cancels any pending load on the view first, so a late result from an older request cannot
     * overwrite this one. The image is resized to the exact width and height before the rotation
     * is applied.
     */
    fun previewAnimationBitmap(imageView: ImageView, noteId: String, templateId: String?, rotation: Int, width: Int, height: Int, callback: Callback) {
        val uri = pathResolver.getRasterGraphicsUri(noteId)
        val path = pathResolver.getFile(uri)
        cancelRequest(imageView)
        picasso.load(path)
                .noFade()
                .rotate(rotation.toFloat())
                .resize(width, height)
                .transform(BackgroundTransformation(templateId))
                .into(imageView, callback)
    }

    /**
     * Unlike preview, this neither cancels earlier requests on the view nor disables the fade-in.
     */
    fun quickPreview(imageView: ImageView, noteId: String, templateId: String?, rotation: Int) {
        val uri = pathResolver.getRasterGraphicsUri(noteId)
        val path = pathResolver.getFile(uri)

        picasso.load(path)
                .rotate(rotation.toFloat())
                .transform(BackgroundTransformation(templateId))
                .into(imageView)
    }

    fun preview(imageView: ImageView, noteId: String, templateId: String?, rotation: Int, callback: Callback) {
        val uri = pathResolver.getRasterGraphicsUri(noteId)
        val path = pathResolver.getFile(uri)
        cancelRequest(imageView)
        picasso.load(path)
                .noFade()
                .transform(BackgroundTransformation(templateId))
                .rotate(rotation.toFloat())
                .into(imageView, callback)
    }

    /**
     * Same as the callback overload, except that the secondary color is shown as a placeholder
     * until the bitmap arrives.
     */
    fun preview(imageView: ImageView, noteId: String, templateId: String?, rotation: Int) {
        val uri = pathResolver.getRasterGraphicsUri(noteId)
        val path = pathResolver.getFile(uri)
        cancelRequest(imageView)
        picasso.load(path)
                .noFade()
                .placeholder(R.color.secondary_color)
                .transform(BackgroundTransformation(templateId))
                .rotate(rotation.toFloat())
                .into(imageView)
    }

    /**
     * An existing thumbnail file loads straight into the icon. A missing one takes the Target
     * path, which shows progress while the request handler generates the thumbnails. RGB_565
     * stores 2 bytes per pixel instead of 4 and has no alpha channel.
     */
    fun library(view: View, noteId: String, templateId: String?, previewViewSize: Int, rotation: Int) {
        val uri = pathResolver.getThumbUri(noteId)
        val path = pathResolver.getFile(uri)

        if (!path.exists()) {
            libraryLoadInTarget(view, templateId, previewViewSize, rotation, path)
        } else {
            val icon = view.findViewById<ImageView>(R.id.img_file_thumb)
            picasso.load(path)
                    .transform(RoundedCornersTransformation(previewViewSize, rotation, templateId))
                    .config(Bitmap.Config.RGB_565)
                    .into(icon)
        }
    }

    private fun libraryLoadInTarget(view: View, templateId: String?, previewViewSize: Int, rotation: Int, path: File) {
        val icon = view.findViewById<ImageView>(R.id.img_file_thumb)
        val bar = view.findViewById<ProgressBar>(R.id.progress)
        val target = PreviewGenerateTarget(icon, bar)

        // Picasso holds Targets only weakly. Keeping the target in the view's tag gives it a
        // strong reference for the life of the request and lets cancelRequest find it later.
        icon.setTag(R.id.picasso_view_target, null)
        icon.setTag(R.id.picasso_view_target, target)
        picasso.load(path)
                .transform(RoundedCornersTransformation(previewViewSize, rotation, templateId))
                .noFade()
                .config(Bitmap.Config.RGB_565)
                .into(target)
    }

    fun textSearch(imageView: ImageView, noteId: String, templateId: String?, previewViewSize: Int, rotation: Int) {
        cancelRequest(imageView)
        val thumb = pathResolver.getThumbUri(noteId)
        val path = pathResolver.getFile(thumb)

        picasso.load(path)
                .transform(RoundedCornersTransformation(previewViewSize, rotation, templateId))
                .noFade()
                .into(imageView)
    }

    /**
     * A view can have both a direct Picasso request and a Target request, so both are cancelled.
     * Clearing the tag afterwards drops the target reference.
     */
    fun cancelRequest(view: ImageView) {
        picasso.cancelRequest(view)

        val target = view.getTag(R.id.picasso_view_target) as? PreviewGenerateTarget
        target?.run {
            hideProgress()
            picasso.cancelRequest(this as Target)
        }
        view.setTag(R.id.picasso_view_target, null)
    }

    /**
     * Holds the icon and progress bar weakly, so a pending load does not keep recycled or detached
     * views in memory.
     */
    private inner class PreviewGenerateTarget internal constructor(imageView: ImageView, progressBar: ProgressBar) : Target {

        private val imageViewReference: WeakReference<ImageView> = WeakReference(imageView)
        private val progressBarReference: WeakReference<ProgressBar> = WeakReference(progressBar)

        internal fun hideProgress() {
            val progressBar = progressBarReference.get()
            if (progressBar != null) {
                progressBar.visibility = View.GONE
            }
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {

            if (DEBUG) Log.d(TAG, "onBitmapLoaded() called with: bitmap = [$bitmap], from = [$from]")

            val imageView = imageViewReference.get()
            if (imageView != null) {
                imageView.setImageBitmap(bitmap)
                // Clearing the tag once the bitmap is delivered means a later cancelRequest no
                // longer sees this target as pending.
                imageView.setTag(R.id.picasso_view_target, null)
            }
            hideProgress()
        }

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

            if (DEBUG) Log.d(TAG, "onBitmapFailed() called with: errorDrawable = [$errorDrawable]")

            val imageView = imageViewReference.get()
            imageView?.setTag(R.id.picasso_view_target, null)
            hideProgress()
        }

        /**
         * Called before the load starts, so the progress bar is visible for as long as generation
         * and decoding take.
         */
        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            if (DEBUG) Log.d(TAG, "onPrepareLoad() called with: placeHolderDrawable = [$placeHolderDrawable]")

            val progressBar = progressBarReference.get()
            progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * The background priority is set inside run, on the worker thread itself, before the task
     * executes.
     */
    private class PicassoThread(r: Runnable) : Thread(r) {
        override fun run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            super.run()
        }
    }

    private class PicassoThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            return PicassoThread(r)
        }
    }

    companion object {

        private val TAG = ImageLoader::class.java.simpleName
        private val DEBUG = false
        @Volatile private var instance: ImageLoader? = null

        /**
         * Double-checked locking on the volatile field creates only one instance. The context
         * passed by the first caller is the one that configures it.
         */
        @JvmStatic
        fun getInstance(context: Context): ImageLoader = instance ?: synchronized(this) {
            instance ?: ImageLoader(context).also {
                instance = it
            }
        }

        // Builds a new executor on every access
        private val threadPoolExecutor: ThreadPoolExecutor
            get() = ThreadPoolExecutor(5, 10, 2, TimeUnit.SECONDS,
                    LinkedBlockingQueue(), PicassoThreadFactory())
    }
}
