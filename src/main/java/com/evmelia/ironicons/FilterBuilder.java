package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Chains adjustments, curves, blur and overlays over a bitmap; each step works on the result of
 * the one before, and apply() returns the last result. The input bitmap is never changed, but a
 * step that changes nothing may hand it back as it is.
 * <p>
 * Units, as the callers pass them: brightness -1..1 and contrast -1..2, 0 unchanged; saturation a
 * ratio, 1 unchanged and 0 grey; red, green and blue 0..100, 50 unchanged; blur a radius in pixels
 * up to 25; curve points 0..255; overlay opacity in percent.
 */
class FilterBuilder {
    private final Context mContext;
    /**
     * The current result. Each step replaces it, and the bitmaps passed in are never drawn on.
     */
    private Bitmap mBitmap;

    FilterBuilder(Context context, Bitmap bitmap) {
        mContext = context;
        mBitmap = bitmap;
    }

    FilterBuilder addBrightness(float brightness) {
        // applyBrightness is neutral at 51 and shifts each channel by 2 per step, so -1..1 becomes
        // a shift of -100..100.
        if (brightness != 0) {
            // Example: 0.5 passes 76, which is 25 steps above 51, a shift of +50 per channel.
            mBitmap = ImageFilters.applyBrightness(mBitmap, 51 + brightness * 50);
        }
        return this;
    }

    FilterBuilder addContrast(float contrast) {
        // A gain of 1 + contrast about mid-grey: -1 flattens to grey, 1 doubles the spread.
        if (contrast == 0) {
            return this;
        }
        float scale = 1 + contrast;
        // The offset keeps 127.5 fixed. For contrast 1, scale 2 and translate -127.5 give 127.5 *
        // 2 - 127.5 = 127.5.
        float translate = 127.5f * (1 - scale);
        return concatMatrix(new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0});
    }

    FilterBuilder addSaturation(float saturation) {
        // applySaturationEffect is neutral at 25.
        if (saturation != 1) {
            // Example: 0.8 passes 20, and 1.3 passes 33 (32.5 rounded up).
            mBitmap = ImageFilters.applySaturationEffect(mBitmap, Math.round(saturation * 25));
        }
        return this;
    }

    FilterBuilder addBlur(float radius) {
        // A zero or negative radius leaves the bitmap as it is.
        if (radius > 0) {
            mBitmap = ImageFilters.applyBlurEffect(mContext, mBitmap, radius);
        }
        return this;
    }

    FilterBuilder addSharpen(float amount) {
        // Applied even at amount 0, so this step always hands the image to applySharpenEffect.
        mBitmap = ImageFilters.applySharpenEffect(mContext, mBitmap, amount);
        return this;
    }

    FilterBuilder adjustRed(float red) {
        return adjustChannel(0, red);
    }

    FilterBuilder adjustGreen(float green) {
        return adjustChannel(1, green);
    }

    FilterBuilder adjustBlue(float blue) {
        return adjustChannel(2, blue);
    }

    /**
     * Shifts one channel by 2 per step from the neutral 50, the same step as brightness.
     */
    private FilterBuilder adjustChannel(int channel, float value) {
        if (value == 50) {
            return this;
        }
        float[] matrix = new ColorMatrix().getArray();
        // Index channel * 5 + 4 is that row's offset column. Example: 75 adds +50 to the channel,
        // and 0 subtracts 100.
        matrix[channel * 5 + 4] = (value - 50) * 2;
        return concatMatrix(matrix);
    }

    /**
     * Multiplies each channel by the colour's, as the tint filters in ImageFilters do.
     */
    FilterBuilder addColorFilter(int color) {
        return draw(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * A 4x5 colour matrix in ColorMatrix order, offsets in 0..255.
     */
    FilterBuilder concatMatrix(float[] matrix) {
        return draw(new ColorMatrixColorFilter(new ColorMatrix(matrix)));
    }

    /**
     * Remaps each channel through the curve given by its x and y points (0..255), through
     * Curve's spline table.
     */
    FilterBuilder addChangeCurves(float[] redX, float[] redY, float[] greenX, float[] greenY,
                                  float[] blueX, float[] blueY) {
        int[] red = makeTable(redX, redY);
        int[] green = makeTable(greenX, greenY);
        int[] blue = makeTable(blueX, blueY);

        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        int[] pixels = ImageFilters.bitmapToIntArray(mBitmap);
        // Alpha is kept as is. Each table is indexed by a 0..255 channel value, and its entries
        // must stay in 0..255 or they spill into the neighbouring channel's bits.
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            pixels[i] = (pixel & 0xff000000)
                    | (red[(pixel >> 16) & 0xff] << 16)
                    | (green[(pixel >> 8) & 0xff] << 8)
                    | blue[pixel & 0xff];
        }

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        mBitmap = output;
        return this;
    }

    private static int[] makeTable(float[] x, float[] y) {
        Curve curve = new Curve();
        curve.x = new float[x.length];
        curve.y = new float[y.length];
        for (int i = 0; i < x.length; i++) {
            // Curve works in 0..1, so the 0..255 points are scaled down here.
            curve.x[i] = x[i] / 255f;
        }
        for (int i = 0; i < y.length; i++) {
            curve.y[i] = y[i] / 255f;
        }
        return curve.makeTable();
    }

    FilterBuilder addOverlay(int drawable, PorterDuff.Mode mode) {
        return addOverlay(drawable, mode, 100);
    }

    FilterBuilder addOverlay(int drawable, PorterDuff.Mode mode, int opacity) {
        Bitmap overlay = BitmapFactory.decodeResource(mContext.getResources(), drawable);
        // A resource that is missing or can't be decoded leaves the image unchanged.
        if (overlay == null) {
            return this;
        }
        return addOverlay(overlay, mode, opacity);
    }

    /**
     * Blends the image with itself.
     */
    FilterBuilder addOverlay(PorterDuff.Mode mode, int opacity) {
        return addOverlay(mBitmap, mode, opacity);
    }

    FilterBuilder addOverlay(Bitmap overlay, PorterDuff.Mode mode) {
        return addOverlay(overlay, mode, 100);
    }

    /**
     * The overlay is stretched over the whole image and blended in with the mode, at the
     * opacity in percent.
     */
    private FilterBuilder addOverlay(Bitmap overlay, PorterDuff.Mode mode, int opacity) {
        // A mutable copy, because a Canvas can only draw on a mutable bitmap. The current bitmap
        // stays untouched.
        Bitmap output = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(mode));
        // Example: 50 percent gives alpha 127 and 40 gives 102. Values over 100 clamp to 255,
        // negative values to 0.
        paint.setAlpha(Math.max(0, Math.min(255, opacity * 255 / 100)));

        Matrix matrix = new Matrix();
        // FILL stretches each axis on its own, so the overlay's aspect ratio is not kept.
        matrix.setRectToRect(
                new RectF(0, 0, overlay.getWidth(), overlay.getHeight()),
                new RectF(0, 0, output.getWidth(), output.getHeight()),
                Matrix.ScaleToFit.FILL);

        new Canvas(output).drawBitmap(overlay, matrix, paint);
        mBitmap = output;
        return this;
    }

    /**
     * Darkens the edges around the centre; 1 is the default vignette, larger reaches less far in.
     */
    FilterBuilder applyVignette(float scale) {
        // ImageFilters.applyVignette takes 50 as its default size.
        mBitmap = ImageFilters.applyVignette(mBitmap, mBitmap.getWidth() / 2f,
                mBitmap.getHeight() / 2f, 50 * scale);
        return this;
    }

    Bitmap apply() {
        // When no step changed anything, this is the bitmap passed to the constructor.
        return mBitmap;
    }

    private FilterBuilder draw(ColorFilter filter) {
        // Every matrix and colour filter step draws into a fresh ARGB_8888 bitmap of the same
        // size.
        Bitmap output = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(filter);
        new Canvas(output).drawBitmap(mBitmap, 0, 0, paint);
        mBitmap = output;
        return this;
    }
}
