package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Preset "Rose": a soft pink tint, reds and blues lifted over green.
 */
class FilterRose {

    /**
     * Returns a new bitmap of the same size; the input is not changed.
     */
    Bitmap transform(Context context, Bitmap bitmap) {
        // The curves run before the brightness, so their lifted blacks at 20 move up again.
        // Brightness 0.05 passes 53.5.
        return new FilterBuilder(context, bitmap)
                .addChangeCurves(new float[]{0, 64, 128, 192, 255}, new float[]{20, 82, 150, 212, 255},
                        new float[]{0, 64, 128, 192, 255}, new float[]{0, 56, 120, 186, 240},
                        new float[]{0, 64, 128, 192, 255}, new float[]{20, 76, 140, 200, 245})
                .addBrightness(0.05f)
                .apply();
    }
}
