package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;

/**
 * Preset "Mist": a pale, low-contrast haze with muted colour.
 */
class FilterMist {

    /**
     * Returns a new bitmap of the same size; the input is not changed.
     */
    Bitmap transform(Context context, Bitmap bitmap) {
        // Order matters. The contrast flattens first, brightness 0.1 passes 56, then the fuzz
        // texture is screened over at alpha 127.
        return new FilterBuilder(context, bitmap)
                .addContrast(-0.25f)
                .addSaturation(0.7f)
                .addBrightness(0.1f)
                .addOverlay(R.drawable.fuzz, PorterDuff.Mode.SCREEN, 50)
                .apply();
    }
}
