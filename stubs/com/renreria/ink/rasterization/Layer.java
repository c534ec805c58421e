// Stand-in for the ink SDK's Layer (no registry serves it): a bitmap an InkCanvas draws into.
package com.renreria.ink.rasterization;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Layer {
    final Bitmap bitmap;
    final Canvas canvas;

    Layer(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }
}
