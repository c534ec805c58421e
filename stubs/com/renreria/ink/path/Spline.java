// Part of the ink SDK stand-in (no registry serves it): the Catmull-Rom geometry shared by its path, boundary,
// intersection and rendering classes. A path is floats with a stride (x, y[, width][, alpha]); segment i runs from
// point i+1 to point i+2 with points i and i+3 as neighbours, so a path of n points has n-3 segments.
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public final class Spline {
    private Spline() {
    }

    public static int segments(int size, int stride) {
        return Math.max(0, size / stride - 3);
    }

    /** Writes x, y and radius at parameter t of segment seg; a NaN width takes each point's width from channel 2. */
    public static void eval(FloatBuffer p, int offset, int stride, int seg, float t, float width, float[] out) {
        int i = offset + seg * stride;
        for (int c = 0; c < 3; c++) {
            if (c == 2 && (!Float.isNaN(width) || stride < 3)) {
                out[2] = Float.isNaN(width) ? 0.5f : width / 2;
                break;
            }
            float p0 = p.get(i + c), p1 = p.get(i + stride + c), p2 = p.get(i + 2 * stride + c), p3 = p.get(i + 3 * stride + c);
            out[c] = 0.5f * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
            if (c == 2) out[2] = Math.max(0, out[2]) / 2;
        }
    }

    /** Length of the segment's Bezier control polygon: never shorter than the curve. */
    static float length(FloatBuffer p, int offset, int stride, int seg) {
        int i = offset + seg * stride;
        float x0 = p.get(i), y0 = p.get(i + 1), x1 = p.get(i + stride), y1 = p.get(i + stride + 1);
        float x2 = p.get(i + 2 * stride), y2 = p.get(i + 2 * stride + 1), x3 = p.get(i + 3 * stride), y3 = p.get(i + 3 * stride + 1);
        float c1x = x1 + (x2 - x0) / 6, c1y = y1 + (y2 - y0) / 6, c2x = x2 - (x3 - x1) / 6, c2y = y2 - (y3 - y1) / 6;
        return (float) (Math.hypot(c1x - x1, c1y - y1) + Math.hypot(c2x - c1x, c2y - c1y) + Math.hypot(x2 - c2x, y2 - c2y));
    }

    /**
     * Samples x, y, radius triples along the path at most about step apart, from ts on the first segment to tf on the
     * last one (each middle segment whole).
     */
    public static float[] sample(FloatBuffer p, int offset, int size, int stride, float width, float ts, float tf, float step) {
        int n = segments(size, stride);
        int[] counts = new int[n];
        int total = n > 0 ? 1 : 0;
        for (int s = 0; s < n; s++) {
            float t0 = s == 0 ? ts : 0, t1 = s == n - 1 ? tf : 1;
            counts[s] = (int) Math.min(1000, Math.max(1, Math.ceil(length(p, offset, stride, s) * Math.abs(t1 - t0) / step)));
            total += counts[s];
        }
        float[] out = new float[total * 3], q = new float[3];
        int k = 0;
        for (int s = 0; s < n; s++) {
            float t0 = s == 0 ? ts : 0, t1 = s == n - 1 ? tf : 1;
            for (int j = s == 0 ? 0 : 1; j <= counts[s]; j++) {
                eval(p, offset, stride, s, t0 + (t1 - t0) * j / counts[s], width, q);
                System.arraycopy(q, 0, out, 3 * k++, 3);
            }
        }
        return out;
    }

    /** How deep (x, y) lies in the capsule from (ax, ay) to (bx, by), its radius going from ar to br; negative outside. */
    public static float depth(float x, float y, float ax, float ay, float ar, float bx, float by, float br) {
        float dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
        float t = l2 > 0 ? Math.min(1, Math.max(0, ((x - ax) * dx + (y - ay) * dy) / l2)) : 0;
        float ex = x - ax - t * dx, ey = y - ay - t * dy;
        return ar + t * (br - ar) - (float) Math.sqrt(ex * ex + ey * ey);
    }
}
