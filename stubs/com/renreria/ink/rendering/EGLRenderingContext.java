// Stand-in for the ink SDK's EGLRenderingContext (no registry serves it): the stand-in draws with android.graphics on
// bitmaps, so the EGL configuration is accepted and not needed.
package com.renreria.ink.rendering;

public class EGLRenderingContext {
    public static class EGLConfiguration {
        public EGLConfiguration() {
        }

        public EGLConfiguration(int red, int green, int blue, int alpha, int depth, int stencil) {
        }
    }
}
