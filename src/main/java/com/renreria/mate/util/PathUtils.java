/*
 * Builds a smooth Android Path through points read from a vertex buffer. Each cubic segment uses
 * Catmull-Rom style control points, computed from four neighbouring points with a factor of one
 * sixth.
 */
package com.renreria.mate.util;

import android.graphics.Path;

import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

public class PathUtils {

    public static Path createSelectionPath(final FloatBuffer vertices, final int count, final int step, final boolean closePath) {
        Path path = new Path();
        // Number of points, with step floats per point; fewer than four points leaves the loop
        // empty and returns an empty path.
        int max = count / step;

        for(int i=1;i<max-2;i++) {
            if (i == 1) {
                // Values read with last argument 0 go into the x array and those read with 1 into
                // the y array.
                path.moveTo(Utils.getFloatBufferPointValue(vertices, 0, i, step, 0), Utils.getFloatBufferPointValue(vertices, 0, i, step, 1));
            }
            if (i < max - 3) {
                float [] arx = new float[4];

                arx[0] = Utils.getFloatBufferPointValue(vertices, 0, i, step, 0);
                arx[1] = Utils.getFloatBufferPointValue(vertices, 0, i + 1, step, 0);
                arx[2] = Utils.getFloatBufferPointValue(vertices, 0, i + 2, step, 0);
                arx[3] = Utils.getFloatBufferPointValue(vertices, 0, i + 3, step, 0);


                float [] ary = new float[4];

                ary[0] = Utils.getFloatBufferPointValue(vertices, 0, i, step, 1);
                ary[1] = Utils.getFloatBufferPointValue(vertices, 0, i + 1, step, 1);
                ary[2] = Utils.getFloatBufferPointValue(vertices, 0, i + 2, step, 1);
                ary[3] = Utils.getFloatBufferPointValue(vertices, 0, i + 3, step, 1);

                // Example: with x values 0, 6, 12 and 18, cx1 = 6 + 12/6 = 8 and cx2 = 12 - 12/6 =
                // 10, so the curve ends at x 12.
                float cx1 = arx[1] + (arx[2] - arx[0]) / 6;
                float cy1 = ary[1] + (ary[2] - ary[0]) / 6;
                float cx2 = arx[2] - (arx[3] - arx[1]) / 6;
                float cy2 = ary[2] - (ary[3] - ary[1]) / 6;

                path.cubicTo(cx1, cy1, cx2, cy2, arx[2], ary[2]);
            }

            // The last loop pass (i = max - 3) draws no curve and only closes the path. For count
            // 40 and step 4, max is 10, curves are drawn for i from 1 to 6, and the path closes at
            // i = 7.
            if (i == max - 3 && closePath) {
                path.close();
            }
        }

        return path;
    }
}
