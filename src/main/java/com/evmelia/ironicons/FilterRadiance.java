package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;

/**
 * Preset "Radiance": brighter, livelier colour with a warm glow screened over it.
 */
class FilterRadiance {

    /**
     * Returns a new bitmap of the same size; the input is not changed.
     */
    Bitmap transform(Context context, Bitmap bitmap) {
        // Brightness 0.1 passes 56 and saturation 1.2 passes 30. The curves lift red and green
        // mids above 128, and the sunlight texture is screened over at alpha 102.
        return new FilterBuilder(context, bitmap)
                .addBrightness(0.1f)
                .addSaturation(1.2f)
                .addChangeCurves(new float[]{0, 64, 128, 192, 255}, new float[]{0, 76, 148, 210, 255},
                        new float[]{0, 64, 128, 192, 255}, new float[]{0, 72, 142, 204, 255},
                        new float[]{0, 64, 128, 192, 255}, new float[]{0, 64, 128, 192, 245})
                .addOverlay(R.drawable.sunlight, PorterDuff.Mode.SCREEN, 40)
                .apply();
    }
}
