/*
 * Produces, clears and reads a note's cached raster images. generateThumbs collects the note's
 * strokes, deletes the existing thumbnail and preview files and drops them from the image loader,
 * then renders the thumbnail and then the preview as PNG files through StrokeRendererHelper,
 * stopping at the first failure. getScaledThumb and openThumb decode those files back to bitmaps,
 * and getEmptyPreview renders a blank white bitmap with the note's aspect ratio.
 */
package com.renreria.mate.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.persistence.DatabaseManager;
import com.renreria.mate.persistence.PathResolver;
import com.renreria.mate.uicommon.utils.ImageSizeHolder;
import com.renreria.mate.uicommon.utils.PreviewSizeUtils;
import com.renreria.mate.view.library.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RasterCacheUtils {

	private static final String TAG = RasterCacheUtils.class.getSimpleName();
	private final static boolean DEBUG = false;

	public static boolean generateThumbs(Context context, Note note) {
		PathResolver pathResolver = PathResolver.getInstance(context);
		DatabaseManager db = DatabaseManager.getInstance(context);
		List<Stroke> strokesCopy = StrokeUtils.getStrokesFromNote(note, db);
		// A note with no strokes returns false before anything is deleted, so its earlier images
		// stay on disk.
		if (strokesCopy == null || strokesCopy.isEmpty()) return false;
		invalidateThumbs(context, note.getIdentifier());

		boolean res = true;
		Uri thumb = pathResolver.getThumbUri(note.getIdentifier());
		Uri eraserBg = pathResolver.getRasterGraphicsUri(note.getIdentifier());
		res &= generateThumbnail(context, strokesCopy, thumb, note.getWidthDP(), note.getHeightDP());
		// The preview is only attempted after the thumbnail succeeds; a failed thumbnail leaves
		// the preview file deleted and not rebuilt.
		if (!res) return res;
		res &= generatePreviewImage(context, strokesCopy, eraserBg, note.getWidthDP(), note.getHeightDP());
		if (!res) return res;
		strokesCopy.clear();
		return res;
	}

	/**
	 * The image loader is told to invalidate the file even when the file did not exist.
	 */
	private static void invalidateImageUri(Context context, PathResolver pathResolver, Uri uri){
		File file = pathResolver.getFile(uri);
		if (file.exists()) {
			file.delete();
		}
		ImageLoader.getInstance(context).invalidate(file);
	}

	public static void invalidateThumbs(Context context, String noteId){
		PathResolver pathResolver = PathResolver.getInstance(context);
		Uri thumb = pathResolver.getThumbUri(noteId);
		Uri eraserBg = pathResolver.getRasterGraphicsUri(noteId);
		invalidateImageUri(context, pathResolver, thumb);
		invalidateImageUri(context, pathResolver, eraserBg);
	}


	public static Bitmap getScaledThumb(Context context, Uri thumbUri, int reqWidth, int reqHeight){
		PathResolver pathResolver = PathResolver.getInstance(context);
		final String file = pathResolver.getAbsolutePath(thumbUri);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image bounds, and the second decodes with the chosen
		// sample size; decodeFile returns null if the file is missing or unreadable.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Only downsamples: a 1600x1200 image with a 400x400 request gives ratios 3 and 4, and the
		// smaller, 3, here keeps both decoded sides at or above the request. Images no larger than
		// the request decode at full size.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = Math.min(heightRatio, widthRatio);
		} else {
			if (reqWidth > width || reqHeight > height) {
				final int widthRatio = Math.round(reqWidth/width);
				final int heightRatio = Math.round(reqHeight/height);
				inSampleSize = 1;
			}
		}
		return inSampleSize;
	}

	public static Bitmap getEmptyPreview(Context context, int currentWidth, int currentHeight) {
		int preferredWidth = context.getResources().getDisplayMetrics().widthPixels;
		int preferredHeight = context.getResources().getDisplayMetrics().heightPixels;

		// Calculate the preview image dimensions so that it will maintain the aspect ratio of the original note.
		if ((float)preferredWidth / preferredHeight > (float)currentWidth / currentHeight) {
			preferredWidth = (preferredHeight * currentWidth) / currentHeight;
		} else {
			preferredHeight = (preferredWidth * currentHeight) / currentWidth;
		}

		List<Stroke> strokes = new ArrayList<>();
		return new StrokeRendererHelper(context).
				setNoteDimensions(currentWidth, currentHeight).
				setTargetDimensions(preferredWidth, preferredHeight).
				setRenderStrokes(strokes).
				setBackground(Color.WHITE).setImageType(Bitmap.CompressFormat.PNG).getBitmap();
	}

	private static boolean generateThumbnail(Context context, List<Stroke> strokesCopy, Uri uri, int currentWidth, int currentHeight) {
		ImageSizeHolder preferredSize = PreviewSizeUtils.getThumbSize(context, currentWidth, currentHeight);
		return renderStrokes(context, strokesCopy, preferredSize.getWidth(), preferredSize.getHeight(), uri, currentWidth, currentHeight);
	}

	private static boolean generatePreviewImage(Context context, List<Stroke> strokesCopy, Uri uri, int currentWidth, int currentHeight) {
		ImageSizeHolder preferredSize = PreviewSizeUtils.getPreviewSize(context, currentWidth, currentHeight);
		return renderStrokes(context, strokesCopy, preferredSize.getWidth(), preferredSize.getHeight(), uri, currentWidth, currentHeight);
	}

	private static boolean renderStrokes(Context context, List<Stroke> strokes, int preferredWidth, int preferredHeight, Uri uri, int currentWidth, int currentHeight) {
		PathResolver pathResolver = PathResolver.getInstance(context);
		FileOutputStream fos = null;
		boolean result = true;
		try {
			File thumbnailFile = new File(pathResolver.getAbsolutePath(uri));
			// Missing cache folders are created first; if that fails, opening the stream throws an
			// IOException and the method returns false.
			if (!thumbnailFile.getParentFile().exists()) {
				thumbnailFile.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(thumbnailFile);
			// Rendered on a transparent background, unlike the white empty preview.
			new StrokeRendererHelper(context).
					setNoteDimensions(currentWidth, currentHeight).
					setTargetDimensions(preferredWidth, preferredHeight).
					setRenderStrokes(strokes).
					setBackground(Color.TRANSPARENT).setImageType(Bitmap.CompressFormat.PNG).setOutput(fos).render();
		} catch (IOException e) {
			result = false;
			Log.e(TAG, "Raster image file generation failed for uri " + uri);
		} finally {
			// Close errors are ignored, so the result reflects only opening and rendering.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}

		return result;
	}

	public static Bitmap openThumb(Context context, Uri thumbUri){
		PathResolver pathResolver = PathResolver.getInstance(context);
		// Decodes at full size with no sampling.
		return BitmapFactory.decodeFile(pathResolver.getAbsolutePath(thumbUri));
	}

}
