package com.renreria.mate.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class contains a pool of bitmaps, that can be reused to reduce the number of allocations
 * for graphics.
 */
public class BitmapPool {

    private static final String TAG = BitmapPool.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Entries are weak, so the system can collect pooled bitmaps. Cleared references are dropped
     * later, during scans. Iteration must hold this set's lock, because synchronizedSet only
     * guards single calls.
     */
    private final Set<WeakReference<Bitmap>> reusableBitmaps = Collections.synchronizedSet(new HashSet<WeakReference<Bitmap>>());

    /**
     * Removes every pooled bitmap and recycles the ones still alive.
     */
    public void clearPool() {
        synchronized (reusableBitmaps) {
            Iterator<WeakReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next().get();
                // Removed before recycling so the pool never holds a recycled bitmap.
                iterator.remove();
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     *
     * @return the number of available bitmaps into the pool
     */
    public int getSize(){
        // Includes references whose bitmap has already been collected, so this can be more than
        // the number of usable bitmaps.
        return reusableBitmaps.size();
    }

    /**
     * Releases a bitmap to the pool. If the bitmap is null or recycled it is ignored; if it is
     * not mutable it is recycled instead of being added.
     *
     * @param bitmap the bitmap to be added
     */
    public void reuseBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            // An immutable bitmap cannot be drawn into or decoded into, so it is recycled instead
            // of pooled.
            if (!bitmap.isMutable()) {
                bitmap.recycle();
            } else {
                reusableBitmaps.add(new WeakReference<Bitmap>(bitmap));
            }
        }
    }

    /**
     * Get a bitmap from the Pool
     * @param targetOptions the options the bitmap has to match
     * @return a cleared pooled bitmap matching the options, or null if none fits
     */
    public Bitmap getReusableBitmapFromSet(BitmapFactory.Options targetOptions) {
        Bitmap bitmap = null;
        synchronized (reusableBitmaps) {
            Iterator<WeakReference<Bitmap>> iterator = reusableBitmaps.iterator();
            while (iterator.hasNext()) {
                WeakReference<Bitmap> bitmapRef = iterator.next();
                bitmap = bitmapRef.get();
                // Entries that were collected or are immutable are removed as the scan passes
                // them. Any that are still alive are recycled.
                if (bitmap != null && bitmap.isMutable()) {
                    if (canUseForInBitmap(bitmap, targetOptions)) {
                        // Cleared to transparent so earlier pixels do not show through in the
                        // caller's image.
                        bitmap.eraseColor(Color.TRANSPARENT);
                        iterator.remove();
                        break;
                    }
                } else {
                    iterator.remove();
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
                // Reached only when this entry was not taken. Resetting here keeps the method from
                // returning an unmatched bitmap after the loop ends.
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Retrieve a bitmap: if a matching bitmap is present on the pool it is
     * returned, otherwise a new one is created according with the options specified
     * @param options the options the bitmap has to match
     * @return the pooled or newly created bitmap
     */
    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        Bitmap reusableBitmap = getReusableBitmapFromSet(options);
        if (reusableBitmap == null) {
            // The sizes are divided by the sample size, as in canUseForInBitmap. For example,
            // 2000x1500 at inSampleSize 2 gives 1000x750. A sample size of zero makes this
            // division throw.
            reusableBitmap = Bitmap.createBitmap(options.outWidth / options.inSampleSize, options.outHeight / options.inSampleSize, Bitmap.Config.ARGB_8888);
        }

        return reusableBitmap;
    }

    /**
     * Get a bitmap of the same image and dimensions as the one provided. The returned Bitmap could be a complete new
     * image copy, or if one of the pooled showed identical dimensions, it is used and returned instead.
     *
     * @param bitmap the Bitmap to be copied
     * @return the Bitmap new or reused, containing a copy of the Bitmap provided
     */
    public Bitmap getCopyOfBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        // Sample size 1, so the result has exactly the source's width and height.
        BitmapFactory.Options dummyOptions = getOptions(bitmap.getWidth(), bitmap.getHeight());
        Bitmap reusableBmp = getReusableBitmap(dummyOptions);

        if(reusableBmp == null){
            reusableBmp = bitmap.copy(bitmap.getConfig(), true);
        }else{
            reusableBmp.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(reusableBmp);
            // Drawn at the origin with no Paint. The result is ARGB_8888 whatever the source's
            // config.
            canvas.drawBitmap(bitmap, 0, 0, null);

        }
        return reusableBmp;
    }

    /**
     * Creates unscaled Bitmap options with the given size and a sample size of 1.
     *
     * @param width the width
     * @param height the height
     * @return the options
     */
    public static BitmapFactory.Options getOptions(int width, int height) {
        return getOptions(width, height, 1);
    }

    /**
     * Creates unscaled Bitmap options with the given size and sample size.
     *
     * @param width the width
     * @param height the height
     * @param sampleSize the sample size
     * @return the options
     */
    public static BitmapFactory.Options getOptions(int width, int height, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        // Turns off density scaling, so the stated sizes are used as they are.
        options.inScaled = false;
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Constraints for InBitmapsValues
     *
     * @param candidate         Bitmap to check
     * @param targetOptions     Options that wish to use
     * @return                  true - if it can have the same
     *                          dimensions and scale, then replace pixels using the inBitmap option
     */
    public static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Accepts only an exact size match in ARGB_8888. For example, 1000x800 at sample size 2
        // needs a 500x400 candidate. Integer division drops the remainder on odd sizes.
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        return candidate.getWidth() == width && candidate.getHeight() == height && candidate.getConfig() == Bitmap.Config.ARGB_8888;
    }
}
