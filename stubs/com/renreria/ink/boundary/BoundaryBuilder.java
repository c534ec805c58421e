// Stand-in for the ink SDK's BoundaryBuilder (no registry serves it): the outline of a stroke of the given width.
// The stroke is the union of discs along its path. Its signed distance is sampled on a grid (cells half the mean
// radius), traced by marching squares into closed contours (outer ones and holes wind oppositely, so
// even-odd and non-zero fills agree) and simplified to the tolerance.
package com.renreria.ink.boundary;

import android.graphics.PointF;

import com.renreria.ink.path.Spline;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoundaryBuilder {
    private static final int MAX_VERTICES = 1 << 20;

    private float flatteningTolerance = 0.025f, curveFittingTolerance;
    private float[] samples = new float[0], grid = new float[0];
    private float cell = 1, spacing, x0, y0;
    private int columns, rows;

    public void setFlatteningTolerance(float tolerance) {
        flatteningTolerance = tolerance;
    }

    public void setCurveFittingTolerance(float tolerance) {
        curveFittingTolerance = tolerance;
    }

    /** Sets the path whose outline the next getBoundary gives; a NaN width takes each point's width from channel 2. */
    public void addPath(FloatBuffer points, int size, int stride, float width, float ts, float tf) {
        int n = size / stride;
        float r = 0;
        for (int i = 0; i < n; i++) r += !Float.isNaN(width) ? width / 2 : stride > 2 ? points.get(i * stride + 2) / 2 : 0.5f;
        cell = Math.max(n > 0 ? r / n / 2 : 1, flatteningTolerance);
        samples = Spline.sample(points, 0, size, stride, width, ts, tf, 2 * cell);
    }

    public Boundary getBoundary() {
        return getBoundary(false);
    }

    /** flattened: contours of line segments; otherwise of cubic segments. */
    public Boundary getBoundary(boolean flattened) {
        Boundary boundary = new Boundary();
        int m = samples.length / 3;
        if (m == 0) return boundary;
        float maxR = 0, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, h;
        x0 = y0 = Float.MAX_VALUE;
        for (int k = 0; k < m; k++) {
            x0 = Math.min(x0, samples[3 * k]);
            y0 = Math.min(y0, samples[3 * k + 1]);
            x1 = Math.max(x1, samples[3 * k]);
            y1 = Math.max(y1, samples[3 * k + 1]);
            maxR = Math.max(maxR, samples[3 * k + 2]);
        }
        for (h = cell; ; h *= 1.25f) {
            columns = (int) ((x1 - x0 + 2 * maxR) / h) + 8;
            rows = (int) ((y1 - y0 + 2 * maxR) / h) + 8;
            if ((long) columns * rows <= MAX_VERTICES) break;
        }
        x0 -= maxR + 4 * h;
        y0 -= maxR + 4 * h;
        if (grid.length < columns * rows) grid = new float[columns * rows];
        Arrays.fill(grid, 0, columns * rows, -Float.MAX_VALUE);
        for (int k = 0; k < Math.max(1, m - 1); k++) {
            int b = Math.min(k + 1, m - 1);
            float ax = samples[3 * k], ay = samples[3 * k + 1], ar = samples[3 * k + 2];
            float bx = samples[3 * b], by = samples[3 * b + 1], br = samples[3 * b + 2];
            float reach = Math.max(ar, br) + 2 * h;
            int i1 = (int) Math.ceil((Math.max(ax, bx) + reach - x0) / h), j1 = (int) Math.ceil((Math.max(ay, by) + reach - y0) / h);
            for (int i = (int) ((Math.min(ax, bx) - reach - x0) / h); i <= i1; i++) {
                for (int j = (int) ((Math.min(ay, by) - reach - y0) / h); j <= j1; j++) {
                    float v = Spline.depth(x0 + i * h, y0 + j * h, ax, ay, ar, bx, by, br);
                    if (v > grid[i * rows + j]) grid[i * rows + j] = v;
                }
            }
        }
        // Cell corners 0..3 run (i,j), (i+1,j), (i+1,j+1), (i,j+1); edge k joins corner k to k+1. A contour piece
        // starts where walking round the cell leaves the inside, so the inside stays on its left.
        Map<Long, Long> next = new HashMap<>();
        float[] v = new float[4];
        int[] crossings = new int[4];
        for (int i = 0; i < columns - 1; i++) {
            for (int j = 0; j < rows - 1; j++) {
                v[0] = grid[i * rows + j];
                v[1] = grid[(i + 1) * rows + j];
                v[2] = grid[(i + 1) * rows + j + 1];
                v[3] = grid[i * rows + j + 1];
                int count = 0;
                for (int k = 0; k < 4; k++) if (v[k] > 0 != v[(k + 1) % 4] > 0) crossings[count++] = k;
                boolean joined = v[0] + v[1] + v[2] + v[3] > 0;
                for (int q = 0; q < count; q++) {
                    if (v[crossings[q]] > 0) next.put(edge(i, j, crossings[q]), edge(i, j, crossings[(q + (count == 4 && !joined ? 3 : 1)) % count]));
                }
            }
        }
        spacing = h;
        Set<Long> done = new HashSet<>();
        float tolerance = flattened ? flatteningTolerance : Math.max(flatteningTolerance, curveFittingTolerance);
        for (Long start : next.keySet()) {
            List<PointF> loop = new ArrayList<>();
            for (Long k = start; k != null && done.add(k); k = next.get(k)) loop.add(point(k));
            if (loop.size() > 2) boundary.add(simplify(loop, tolerance), flattened);
        }
        return boundary;
    }

    /** Edge k of cell (i, j), named by its low vertex and whether it runs along j. */
    private long edge(int i, int j, int k) {
        return 2L * ((k == 1 ? i + 1 : i) * (long) rows + (k == 2 ? j + 1 : j)) + (k % 2);
    }

    /** Where the distance crosses zero on the edge (from its low vertex, so neighbouring cells agree). */
    private PointF point(long edge) {
        int vertex = (int) (edge / 2), i = vertex / rows, j = vertex % rows, along = (int) (edge % 2);
        float a = grid[vertex], t = a / (a - grid[along == 1 ? vertex + 1 : vertex + rows]);
        return new PointF(x0 + (i + t * (1 - along)) * spacing, y0 + (j + t * along) * spacing);
    }

    /** Douglas-Peucker on a closed loop, split at its first point and the point farthest from it. */
    private static List<PointF> simplify(List<PointF> loop, float tolerance) {
        int n = loop.size(), far = 0;
        PointF first = loop.get(0);
        for (int i = 1; i < n; i++) {
            if (PointF.length(loop.get(i).x - first.x, loop.get(i).y - first.y) > PointF.length(loop.get(far).x - first.x, loop.get(far).y - first.y)) far = i;
        }
        boolean[] keep = new boolean[n];
        keep[0] = keep[far] = true;
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, far});
        stack.push(new int[]{far, n});
        while (!stack.isEmpty()) {
            int[] s = stack.pop();
            PointF p = loop.get(s[0]), q = loop.get(s[1] % n);
            int worst = -1;
            float worstDistance = tolerance;
            for (int i = s[0] + 1; i < s[1]; i++) {
                float d = -Spline.depth(loop.get(i).x, loop.get(i).y, p.x, p.y, 0, q.x, q.y, 0);
                if (d > worstDistance) {
                    worstDistance = d;
                    worst = i;
                }
            }
            if (worst >= 0) {
                keep[worst] = true;
                stack.push(new int[]{s[0], worst});
                stack.push(new int[]{worst, s[1]});
            }
        }
        List<PointF> result = new ArrayList<>();
        for (int i = 0; i < n; i++) if (keep[i]) result.add(loop.get(i));
        return result;
    }
}
