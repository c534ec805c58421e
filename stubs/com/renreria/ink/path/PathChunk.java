// Stand-in for the ink SDK's PathChunk (no registry serves it): a view of a path builder's path, whole and its latest update.
package com.renreria.ink.path;

import java.nio.FloatBuffer;

public class PathChunk {
    FloatBuffer points;
    int stride, totalSize, offset, size;

    /** The whole path; totalPointsSize() floats from index 0. */
    public FloatBuffer points() {
        return points;
    }

    public int stride() {
        return stride;
    }

    /** Size of the whole path in floats. */
    public int totalPointsSize() {
        return totalSize;
    }

    /** Float offset of the latest update; it starts 3 points early so its first segment joins what was drawn before. */
    public int offset() {
        return offset;
    }

    /** Size of the latest update in floats. */
    public int size() {
        return size;
    }
}
