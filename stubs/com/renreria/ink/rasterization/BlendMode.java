// Stand-in for the ink SDK's BlendMode (no registry serves it): how a layer or stroke combines with its target.
package com.renreria.ink.rasterization;

import android.graphics.PorterDuff;

public enum BlendMode {
    BLENDMODE_NORMAL(PorterDuff.Mode.SRC_OVER), BLENDMODE_ERASE(PorterDuff.Mode.DST_OUT), BLENDMODE_OVERWRITE(PorterDuff.Mode.SRC);

    final PorterDuff.Mode mode;

    BlendMode(PorterDuff.Mode mode) {
        this.mode = mode;
    }
}
