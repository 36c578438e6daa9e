package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Preset "Echo": a faded cross-processed look, shadows lifted toward teal.
 */
class FilterEcho {

    /**
     * Returns a new bitmap of the same size; the input is not changed.
     */
    Bitmap transform(Context context, Bitmap bitmap) {
        // Saturation 0.8 passes 20 of the neutral 25. The curves lift black to 20, 10 and 40 and
        // pull white down to 240, 245 and 220.
        return new FilterBuilder(context, bitmap)
                .addSaturation(0.8f)
                .addChangeCurves(new float[]{0, 64, 128, 192, 255}, new float[]{20, 60, 120, 200, 240},
                        new float[]{0, 64, 128, 192, 255}, new float[]{10, 66, 134, 196, 245},
                        new float[]{0, 64, 128, 192, 255}, new float[]{40, 82, 128, 176, 220})
                .apply();
    }
}
