/*
 * Helpers for stroke point data that transform packed point buffers and split a stroke at
 * intersection intervals into new strokes over sub-ranges of its points. They also gather a note's
 * strokes from its layers or the database and deserialize any that are not yet valid.
 */
package com.renreria.mate.util;

import android.graphics.Matrix;

import com.renreria.ink.manipulation.Intersector;
import com.renreria.mate.cloud.manager.Layer;
import com.renreria.mate.cloud.manager.Note;
import com.renreria.mate.cloud.manager.Stroke;
import com.renreria.mate.cloud.manager.StrokeBuilder;
import com.renreria.mate.persistence.DatabaseManager;

import java.nio.FloatBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class StrokeUtils {

	private static final String TAG = StrokeUtils.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Points are packed stride floats apart as x, y and a third value scaled by mapRadius, and
	 * only those three are written. size counts floats, so size 12 with stride 4 is 3 points.
	 * Buffer positions are read but not moved.
	 */
	public static void copyPointsWithTransformation(FloatBuffer src, FloatBuffer dst, Matrix transform, int size, int stride){
		float[] p = new float[2];
		float[] matrixValues = new float[9];

		transform.getValues(matrixValues);

		// Entries 0 and 4 are the x and y scales, and they must match so the radius scales the
		// same both ways; otherwise the call throws.
		if (matrixValues[0] != matrixValues[4]) {
			throw new InvalidParameterException("");
		}

		int srcIndex = src.position();
		int dstIndex = dst.position();

		for (int i = 0; i < size / stride; i++) {
			p[0] = src.get(srcIndex);
			p[1] = src.get(srcIndex + 1);
			transform.mapPoints(p);
			dst.put(dstIndex, p[0]);
			dst.put(dstIndex + 1, p[1]);
			dst.put(dstIndex + 2, transform.mapRadius(src.get(srcIndex + 2)));
			srcIndex += stride;
			dstIndex += stride;
		}
	}

	/**
	 * return false if not split was done, otherwise true
	 */
	public static boolean splitStroke(Stroke toSplit, Intersector.IntersectionResult intersectionResult, List<Stroke> outputInsides, List<Stroke> outputOutsides) {
		// A single interval means the stroke is wholly inside or outside, so nothing is split; a
		// null output list drops intervals of that kind.
		if (intersectionResult.getCount() == 1) return false;

		Intersector.IntervalIterator iterator = intersectionResult.getIterator();
		while (iterator.hasNext()) {
			Intersector.Interval interval = iterator.next();
			if (interval.inside && outputInsides != null) {
				outputInsides.add(createStroke(toSplit, interval));
			} else if (!interval.inside && outputOutsides != null) {
				outputOutsides.add(createStroke(toSplit, interval));
			}
		}
		return true;
	}

	/**
	 * return true if the stroke is entirely inside the intersected area, otherwise false
	 */
	public static boolean isInsideIntersection(Intersector.IntersectionResult intersectionResult) {
		boolean inside = false;

		if (intersectionResult.getCount() == 1) {
			Intersector.IntervalIterator sIterator = intersectionResult.getIterator();
			while (sIterator.hasNext()) {
				Intersector.Interval interval = sIterator.next();
				inside = interval.inside;
			}
		}
		return inside;
	}

	public static Stroke createStroke(Stroke stroke, Intersector.Interval interval){
		// fromIndex and toIndex are float offsets of the first and last points, so one stride is
		// added to include the last point: from 8 to 20 with stride 4 gives 16 floats, or 4
		// points.
		int size = (interval.toIndex - interval.fromIndex) + stroke.getStride();
		return new StrokeBuilder()
				.setStroke(stroke)
				.setPointsSize(size)
				.setPointsOffset(interval.fromIndex)
				.setInterval(interval.fromValue, interval.toValue)
				.build();
	}

	public static List<Stroke> getStrokes(List<Layer> layers){
		List<Stroke> list = new ArrayList<>();
		for (Layer layer: layers){
			// Any layer without loaded strokes makes the whole result null, which
			// getStrokesFromNote treats as a cue to read from the database.
			if (layer.getStrokes() == null) return null;
			list.addAll(layer.getStrokes());
		}
		return list;
	}

	public static List<Stroke> getStrokes(Note note){
		return getStrokes(note.getLayers());
	}

	/**
	 * Returns the note's strokes from its layers, or from the database if the layers have none,
	 * decoding any strokes that are not yet valid.
	 */
	public static List<Stroke> getStrokesFromNote(Note note, DatabaseManager db){
		List<Stroke> result = null;
		if (note.getLayers() != null){
			result = getStrokes(note.getLayers());
		}
		if (result == null){
			result = db.getStrokes(note);
		}
		StrokeUtils.decodeStrokes(result);
		return result;
	}

	public static boolean decodeStrokes(List<Stroke> strokes) {
		boolean result = true;
		for (Stroke stroke : strokes) {
			if (!StrokeBuilder.isStrokeValid(stroke)) {
				// &= does not short-circuit, so every invalid stroke is decoded even after one
				// fails; the result is true only if all succeed.
				result &= StrokeUtils.decodeStroke(stroke);
			}
		}
		return result;
	}

	public static boolean decodeStroke(Stroke stroke){
		if (stroke == null){
			return false;
		}
		return StrokeBuilder.deserialize(stroke);
	}

}
