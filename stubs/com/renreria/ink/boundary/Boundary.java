// Stand-in for the ink SDK's Boundary (no registry serves it): a stroke outline as closed contours, each a list of
// segments (2 points for a line, 4 for a cubic Bezier: start, two controls, end).
package com.renreria.ink.boundary;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Boundary implements Iterable<List<PointF[]>> {
    private final List<List<PointF[]>> contours = new ArrayList<>();

    void add(List<PointF> points, boolean lines) {
        List<PointF[]> contour = new ArrayList<>();
        for (int i = 0, n = points.size(); i < n; i++) {
            PointF p = points.get(i), q = points.get((i + 1) % n);
            contour.add(lines ? new PointF[]{p, q} : new PointF[]{p, new PointF(p.x + (q.x - p.x) / 3, p.y + (q.y - p.y) / 3),
                    new PointF(p.x + 2 * (q.x - p.x) / 3, p.y + 2 * (q.y - p.y) / 3), q});
        }
        contours.add(contour);
    }

    @Override
    public Iterator<List<PointF[]>> iterator() {
        return contours.iterator();
    }

    public Path createPath() {
        Path path = new Path();
        for (List<PointF[]> contour : contours) {
            path.moveTo(contour.get(0)[0].x, contour.get(0)[0].y);
            for (PointF[] s : contour) {
                if (s.length == 2) path.lineTo(s[1].x, s[1].y);
                else path.cubicTo(s[1].x, s[1].y, s[2].x, s[2].y, s[3].x, s[3].y);
            }
            path.close();
        }
        return path;
    }
}
