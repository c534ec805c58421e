// Stand-in for the ink SDK's Intersector (no registry serves it): splits a stroke into the intervals of its centre
// line that lie inside a target, either a closed path (even-odd) or another stroke's area (the discs along it).
// An interval names the stroke's points fromIndex..toIndex (floats, both ends included) and the parameters it starts
// at on its first segment (fromValue) and ends at on its last (toValue), as a stroke's ts and tf do.
package com.renreria.ink.manipulation;

import android.graphics.RectF;

import com.renreria.ink.path.PathBuilder;
import com.renreria.ink.path.Spline;
import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Intersector<T extends Intersectable> {
    private static final float STEP = 0.25f;

    private float[] target = new float[0];
    private boolean closedPath;
    private final RectF targetBounds = new RectF();

    public void setTargetAsClosedPath(FloatBuffer points, int offset, int size, int stride) {
        setTarget(points, offset, size, stride, true);
    }

    /** The target stroke's widths are its points' channel 2. */
    public void setTargetAsStroke(FloatBuffer points, int offset, int size, int stride) {
        setTarget(points, offset, size, stride, false);
    }

    private void setTarget(FloatBuffer points, int offset, int size, int stride, boolean closed) {
        closedPath = closed;
        target = Spline.sample(points, offset, size, stride, closed ? 0 : Float.NaN, 0, 1, 1);
        Utils.invalidateRectF(targetBounds);
        for (int k = 0; k < target.length; k += 3) {
            float r = target[k + 2];
            Utils.uniteWith(targetBounds, new RectF(target[k] - r, target[k + 1] - r, target[k] + r, target[k + 1] + r));
        }
    }

    public IntersectionResult intersectWithTarget(T stroke) {
        IntersectionResult result = new IntersectionResult();
        FloatBuffer points = stroke.getPoints(), segmentsBounds = stroke.getSegmentsBounds();
        int stride = stroke.getStride(), n = Spline.segments(stroke.getSize(), stroke.getStride());
        float ts = stroke.getStartValue(), tf = stroke.getEndValue();
        if (n == 0 || !RectF.intersects(stroke.getBounds(), targetBounds)) {
            result.add(0, ts, Math.max(0, n - 1), tf, stride, n > 0 && contains(points.get(0), points.get(1)));
            return result;
        }
        float[] q = new float[3];
        RectF bounds = new RectF();
        Spline.eval(points, 0, stride, 0, ts, 0, q);
        boolean inside = contains(q[0], q[1]);
        int fromSegment = 0;
        float fromValue = ts;
        for (int s = 0; s < n; s++) {
            if (segmentsBounds != null) {
                float left = segmentsBounds.get(4 * s), top = segmentsBounds.get(4 * s + 1);
                bounds.set(left, top, left + segmentsBounds.get(4 * s + 2), top + segmentsBounds.get(4 * s + 3));
            } else {
                PathBuilder.calculateSegmentBounds(points, stride, stroke.getWidth(), s, 0, bounds);
            }
            if (!RectF.intersects(bounds, targetBounds)) continue;
            float t0 = s == 0 ? ts : 0, t1 = s == n - 1 ? tf : 1;
            int steps = (int) Math.max(2, Math.ceil(Math.max(bounds.width(), bounds.height()) / STEP));
            for (int k = 1; k <= steps; k++) {
                float a = t0 + (t1 - t0) * (k - 1) / steps, b = t0 + (t1 - t0) * k / steps;
                Spline.eval(points, 0, stride, s, b, 0, q);
                if (contains(q[0], q[1]) == inside) continue;
                for (int r = 0; r < 12; r++) {
                    float mid = (a + b) / 2;
                    Spline.eval(points, 0, stride, s, mid, 0, q);
                    if (contains(q[0], q[1]) == inside) a = mid;
                    else b = mid;
                }
                result.add(fromSegment, fromValue, s, b, stride, inside);
                fromSegment = s;
                fromValue = b;
                inside = !inside;
            }
        }
        result.add(fromSegment, fromValue, n - 1, tf, stride, inside);
        return result;
    }

    private boolean contains(float x, float y) {
        if (!targetBounds.contains(x, y)) return false;
        int m = target.length / 3;
        boolean in = false;
        for (int k = 0; k < m; k++) {
            float ax = target[3 * k], ay = target[3 * k + 1];
            int b = closedPath ? (k + 1) % m : Math.min(k + 1, m - 1);
            float bx = target[3 * b], by = target[3 * b + 1];
            if (closedPath) {
                if ((ay > y) != (by > y) && x < ax + (y - ay) * (bx - ax) / (by - ay)) in = !in;
            } else {
                if (Spline.depth(x, y, ax, ay, target[3 * k + 2], bx, by, target[3 * b + 2]) >= 0) return true;
            }
        }
        return in;
    }

    public static class IntersectionResult {
        private final List<Interval> intervals = new ArrayList<>();

        void add(int fromSegment, float fromValue, int toSegment, float toValue, int stride, boolean inside) {
            Interval interval = new Interval();
            interval.fromIndex = fromSegment * stride;
            interval.toIndex = (toSegment + 3) * stride;
            interval.fromValue = fromValue;
            interval.toValue = toValue;
            interval.inside = inside;
            intervals.add(interval);
        }

        public int getCount() {
            return intervals.size();
        }

        public IntervalIterator getIterator() {
            return new IntervalIterator(intervals.iterator());
        }
    }

    public static class IntervalIterator {
        private final Iterator<Interval> iterator;

        IntervalIterator(Iterator<Interval> iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public Interval next() {
            return iterator.next();
        }
    }

    public static class Interval {
        public boolean inside;
        public int fromIndex, toIndex;
        public float fromValue, toValue;
    }
}
