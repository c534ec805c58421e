package com.renreria.mate.util;

import android.graphics.Matrix;

/**
 * Util class to operate with note orientations (0 = 0°, 1 = 90°, 2 = 180°, 3 = 270°).
 */
public class OrientationUtils {

    /**
     * Converts a rotation angle into an orientation constant.
     *
     * @param rotation Rotation angle defined in degrees
     * @return  The orientation (0, 1, 2 or 3); 0 for angles that are not a multiple of 90
     */
    public static int getOrientation(final int rotation) {
        // Java's % keeps the dividend's sign, so negative angles give -270 to -90; that is why the
        // negative cases exist. For example, 450 gives 90, so 1; -450 gives -90, so 3.
        switch (rotation % 360) {
            case 90:
            case -270:
                return 1;

            case 180:
                return 2;

            case 270:
            case -90:
                return 3;

            case -180:
                return 2;

            default:
                return 0;
        }

    }

    /**
     * Given an orientation, returns the next one based on a clockwise rotation.
     * <pre>
     * 0 becomes 1
     * 1 becomes 2
     * 2 becomes 3
     * 3 becomes 0
     * </pre>
     *
     * @param orientation   An orientation constant
     * @return  Orientation of input rotated by 90 degrees.
     */
    public static int getNextOrientationCW(final int orientation) {
        // For example, 3 gives 270 + 90 = 360, and 360 % 360 = 0, so 0.
        return getOrientation(getDegrees(orientation) + 90);
    }

    /**
     * Given an orientation, returns the next one based on a
     * counter-clockwise rotation.
     * <pre>
     * 0 becomes 3
     * 3 becomes 2
     * 2 becomes 1
     * 1 becomes 0
     * </pre>
     *
     * @param orientation   An orientation constant.
     * @return  Orientation of input rotated by -90 degrees.
     */
    public static int getNextOrientationCCW(final int orientation) {
        // For example, 0 gives -90, so 3.
        return getOrientation(getDegrees(orientation) - 90);
    }

    /**
     * Sets the orientation matrix for the given orientation with an scale of 1.
     *
     * @param orientation   An orientation constant
     * @param width         The base note width
     * @param height        The base note height
     * @param matrix        The current transformation matrix that will be changed with the resulting {@code Matrix}
     */
    public static void getNoteTransformation(int orientation, int width, int height, final Matrix matrix) {
        getNoteTransformation(orientation, width, height, 1, matrix);
    }

    /**
     * Sets the orientation matrix for the given orientation with the correspondent translation
     * to the given scale.
     *
     * @param orientation   An orientation constant.
     * @param width         The base note width
     * @param height        The base note height
     * @param scale         A value specifying the scale
     * @param matrix        The current transformation matrix that will be changed with the resulting {@code Matrix}
     */
    public static void getNoteTransformation(int orientation, int width, int height, float scale, final Matrix matrix) {
        // reset() keeps a previous transform in the caller's matrix from accumulating.
        matrix.reset();
        float transX = 0;
        float transY = 0;
        // The rotation is about the origin, and the translation shifts the rotated note back by
        // width, height or both. Values outside 0 to 3 get neither rotation nor shift.
        switch (orientation) {
            case 0:
                break;

            case 1:
                transX = width;
                break;

            case 2:
                transX = width;
                transY = height;
                break;

            case 3:
                transY = height;
                break;
        }
        matrix.postRotate(getDegrees(orientation));
        matrix.postTranslate(transX, transY);
        // Scale is applied last, so the translation is scaled as well.
        matrix.postScale(scale, scale);
    }

    /**
     * Returns the background transformation matrix needed to draw the bitmap oriented depending on the note orientation.
     *
     * @param orientation           The note orientation
     * @param backgroundWidth       The note background width
     * @param backgroundHeight      The note background height
     * @param backgroundIsFlipped   Whether or not the note background is flipped
     *
     * @return The {@link Matrix} with the transformed background
     */
    public static Matrix getBackgroundTransformation(int orientation, int backgroundWidth, int backgroundHeight, boolean backgroundIsFlipped) {
        if (backgroundIsFlipped) {
            return getBackgroundFlippedOrientationMatrix(orientation, backgroundWidth, backgroundHeight);
        }
        return getBackgroundOrientationMatrix(orientation, backgroundWidth, backgroundHeight);
    }

    /**
     * Rotating a w by h bitmap about the origin moves it into negative coordinates: 90° maps (x,
     * y) to (-y, x), so x is shifted by the height. For w = 100 and h = 200, corner (100, 200)
     * goes to (-200, 100) and then to (0, 100). At 270° y is shifted by the width, and at 180°
     * both are shifted.
     */
    private static Matrix getBackgroundOrientationMatrix(int orientation, int backgroundWidth, int backgroundHeight) {
        Matrix orientationMatrix = new Matrix();
        float transX = 0;
        float transY = 0;
        switch (orientation) {
            case 0:
                break;
            case 1:
                transX = backgroundHeight;
                break;
            case 2:
                transX = backgroundWidth;
                transY = backgroundHeight;
                break;
            case 3:
                transY = backgroundWidth;
                break;

        }
        orientationMatrix.postRotate(getDegrees(orientation));
        orientationMatrix.postTranslate(transX, transY);
        return orientationMatrix;
    }

    /**
     * A flipped background adds 180° to the orientation (0 and 2 swap, 1 and 3 swap) and uses the
     * shift for the resulting angle. Values outside 0 to 3 get no rotation and no shift.
     */
    private static Matrix getBackgroundFlippedOrientationMatrix(int orientation, int backgroundWidth, int backgroundHeight) {
        Matrix orientationMatrix = new Matrix();

        float transX = 0;
        float transY = 0;
        switch (orientation) {
            case 0:
                orientation = 2;
                transX = backgroundWidth;
                transY = backgroundHeight;
                break;
            case 1:
                orientation = 3;
                transY = backgroundWidth;
                break;
            case 2:
                orientation = 0;
                break;
            case 3:
                orientation = 1;
                transX = backgroundHeight;
                break;
        }
        orientationMatrix.postRotate(getDegrees(orientation));
        orientationMatrix.postTranslate(transX, transY);
        return orientationMatrix;
    }

    /**
     * Returns the background flip transformation matrix without scaling.
     *
     * @param backgroundWidth   The background width
     * @param backgroundHeight  The background height
     * @param isFlipped         Whether or not the background is flipped
     *
     * @return A {@link Matrix} with the correspondent action applied
     */
    public static Matrix getBackgroundFlipTransformation(int backgroundWidth, int backgroundHeight, boolean isFlipped) {
        return getBackgroundScaleAndFlipTransformation(backgroundWidth, backgroundHeight, backgroundWidth, backgroundHeight, isFlipped);
    }

    /**
     * Returns the background rotation, shift and scale transformation matrix depending of the background scale and orientation.
     *
     * @param width         The note background width
     * @param height        The note background height
     * @param newWidth      The note background screen width
     * @param newHeight     The note background screen height
     * @param isFlipped     Whether or not the note background is flipped
     *
     * @return A {@link Matrix} with the correspondent action applied
     */
    public static Matrix getBackgroundScaleAndFlipTransformation(int width, int height, int newWidth, int newHeight, boolean isFlipped) {
        Matrix backgroundMatrix = new Matrix();
        float transX = 0;
        float transY = 0;

        // Scales only when the size differs, e.g. 1000 to 500 gives 0.5 on that axis.
        if (width != newWidth || height != newHeight) {
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            backgroundMatrix.setScale(scaleWidth, scaleHeight);
        }

        if (isFlipped) {
            // The 180° rotation comes after the scale, so the image spans -newWidth to 0 and
            // -newHeight to 0, and the shift by the new size moves it back.
            backgroundMatrix.postRotate(180);
            transX = newWidth;
            transY = newHeight;
        }

        backgroundMatrix.postTranslate(transX, transY);
        return backgroundMatrix;
    }

    /**
     * Any value outside 0 to 3 maps to 0°.
     */
    public static int getDegrees(final int orientation) {
        switch (orientation) {
            case 1:
                return 90;

            case 2:
                return 180;

            case 3:
                return 270;

            default:
                return 0;
        }
    }

    /**
     * Values outside 0 to 3 are neither landscape nor portrait.
     */
    public static boolean isInLandscape(final int noteOrientation) {
        return noteOrientation == 1 ||
                noteOrientation == 3;
    }

    public static boolean isInPortrait(final int noteOrientation) {
        return noteOrientation == 0 ||
                noteOrientation == 2;
    }
}
