package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Preset "Peaked": punchy contrast and saturation with deep shadows.
 */
class FilterPeaked {

    /**
     * Returns a new bitmap of the same size; the input is not changed.
     */
    Bitmap transform(Context context, Bitmap bitmap) {
        // Contrast 0.2 is a gain of 1.2 with offset -25.5, and saturation 1.3 passes 33. The
        // curves then deepen the quarter tones to 48 and raise the three-quarter tones to 212.
        return new FilterBuilder(context, bitmap)
                .addContrast(0.2f)
                .addSaturation(1.3f)
                .addChangeCurves(new float[]{0, 64, 128, 192, 255}, new float[]{0, 48, 128, 212, 255},
                        new float[]{0, 64, 128, 192, 255}, new float[]{0, 48, 128, 212, 255},
                        new float[]{0, 64, 128, 192, 255}, new float[]{0, 52, 128, 206, 250})
                .apply();
    }
}
