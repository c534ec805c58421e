// Stand-in for the ink SDK's MultiChannelSmoothener (no registry serves it): a moving average over the last few
// points of each enabled channel (channels start disabled), carried across calls until reset().
package com.renreria.ink.smooth;

import com.renreria.ink.utils.Utils;

import java.nio.FloatBuffer;

public class MultiChannelSmoothener {
    private static final int WINDOW = 4;

    private final int channels;
    private final boolean[] enabled;
    private final float[][] history;
    private int count;
    private final SmoothingResult result = new SmoothingResult();

    public MultiChannelSmoothener(int channels) {
        this.channels = channels;
        enabled = new boolean[channels];
        history = new float[channels][WINDOW];
    }

    public void enableChannel(int channel) {
        enabled[channel] = true;
    }

    public void reset() {
        count = 0;
    }

    /** Smooths size floats of points; the result has as many. finish needs no flush: each output uses past points only. */
    public SmoothingResult smooth(FloatBuffer points, int size, boolean finish) {
        if (result.points == null || result.points.capacity() < size) result.points = Utils.createNativeFloatBuffer(Math.max(size, 64));
        for (int i = 0; i + channels <= size; i += channels, count++) {
            for (int c = 0; c < channels; c++) {
                float v = points.get(i + c);
                if (enabled[c]) {
                    history[c][count % WINDOW] = v;
                    int n = Math.min(count + 1, WINDOW);
                    v = 0;
                    for (int k = 0; k < n; k++) v += history[c][k];
                    v /= n;
                }
                result.points.put(i + c, v);
            }
        }
        result.size = size;
        return result;
    }

    public static class SmoothingResult {
        private FloatBuffer points;
        private int size;

        public FloatBuffer getSmoothedPoints() {
            return points;
        }

        public int getSize() {
            return size;
        }
    }
}
