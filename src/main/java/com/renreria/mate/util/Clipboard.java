package com.renreria.mate.util;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.renreria.mate.cloud.manager.Stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that contains the selection and strokes information to be used by a later action
 * (Paste by example).
 */
public class Clipboard {
    private static String TAG = Clipboard.class.getSimpleName();
    private static boolean DEBUG;

    private List<Stroke> strokes;
    private Stroke selectionStroke;
    private Matrix originTransformation;
    private RectF dataBounds;

    /**
     * Created when the class loads and shared by all callers. Nothing here locks its state.
     */
    private static Clipboard ourInstance = new Clipboard();

    /**
     *
     * @return the shared instance of the Clipboard.
     */
    public static Clipboard getInstance() {
        return ourInstance;
    }

    /**
     * Set all the basic vars.
     */
    private Clipboard() {
        strokes = new ArrayList<>();
        dataBounds = new RectF();
        originTransformation = new Matrix();
    }

    /**
     *
     * @return a copy of all the bounds used by the strokes stored within the clipboard.
     */
    public RectF getDataBounds(){
        // A copy, so changes made by the caller do not alter the stored bounds.
        return new RectF(dataBounds);
    }

    /**
     *
     * @return the stroke that contains the selection area, if any.
     */
    public Stroke getSelectionStroke(){
        return this.selectionStroke;
    }

    /**
     *
     * @return a copy of the array that contains the strokes stored within the clipboard.
     */
    public List<Stroke> getStrokes(){
        // A new list, but it holds the same Stroke objects that are stored here.
        List<Stroke> result = new ArrayList<>(strokes.size());
        result.addAll(strokes);
        return result;
    }

    /**
     *
     * @return a copy of the transformations used to move/scale and rotate to the origin,
     * a set of strokes stored within the clipboard.
     */
    public Matrix getOriginTransformation(){
        // A copy, so changes made by the caller do not alter the stored matrix.
        return new Matrix(originTransformation);
    }

    /**
     * Release previous data, update the array of strokes, the selection area stroke and update
     * the bounds, and copy the transformation data.
     *
     * @param strokeSelectionArea the stroke containing the selection area
     * @param newStrokes the strokes to store
     * @param dataBounds the bounds of the stored strokes
     * @param transformation the origin transformation to copy
     */
    public void updateClipboardData(Stroke strokeSelectionArea, List<Stroke> newStrokes, RectF dataBounds, Matrix transformation){
        // Cleared first so strokes from an earlier copy do not build up. newStrokes must not be null.
        clearClipboard();
        strokes.addAll(newStrokes);
        this.selectionStroke = strokeSelectionArea;
        // Bounds and matrix values are copied into the fields' own objects. Later changes to the
        // arguments do not reach the clipboard.
        this.dataBounds.set(dataBounds);
        this.originTransformation.set(transformation);
    }

    /**
     *
     * @return true if the clipboard is empty and there is not data stored within the clipboard.
     */
    public boolean isClipboardEmpty(){
        // Only the stroke list counts, so a selection stroke stored alone still reads as empty.
        return this.strokes.isEmpty();
    }

    /**
     * Release the strokes, selection area stroke, and reset the current transformation. Initialize
     * the bounds again.
     */
    public void clearClipboard(){
        strokes.clear();
        selectionStroke = null;
        originTransformation.reset();
        dataBounds.setEmpty();
    }
}
