/*
 * Static bitmap transforms for a photo editor, with no state beyond one constant lookup table.
 * applyFilter maps an integer filter id to one transform; an unknown id returns the input
 * unchanged. Most transforms allocate a fresh output bitmap and draw the source onto it through a
 * Paint carrying a ColorMatrix, a PorterDuff tint or an xfermode mask. Others build a
 * FilterBuilder chain, run a RenderScript intrinsic, or rewrite pixels as an int array. Methods
 * that allocate through BitmapRepository return the input bitmap when that allocation yields null,
 * except applyRoundCorners, which returns null.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ComposeShader;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.renderscript.ScriptIntrinsicConvolve5x5;

class ImageFilters {

    /**
     * Contrast multipliers for applyContrast, read as DELTA_INDEX[i2], so only indices 0 to 100
     * are valid. The table holds 101 rising entries: index 0 is 0, index 50 is 1.0 and index 100
     * is 10.0. Growth is slow at low indices and steep near the top, so equal slider steps give
     * larger contrast jumps as the slider rises.
     */
    private static final double[] DELTA_INDEX = {
            0,
            0.01,
            0.02,
            0.04,
            0.05,
            0.06,
            0.07,
            0.08,
            0.1,
            0.11,
            0.12,
            0.14,
            0.15,
            0.16,
            0.17,
            0.18,
            0.20,
            0.21,
            0.22,
            0.24,
            0.25,
            0.27,
            0.28,
            0.30,
            0.32,
            0.34,
            0.36,
            0.38,
            0.40,
            0.42,
            0.44,
            0.46,
            0.48,
            0.5,
            0.53,
            0.56,
            0.59,
            0.62,
            0.65,
            0.68,
            0.71,
            0.74,
            0.77,
            0.80,
            0.83,
            0.86,
            0.89,
            0.92,
            0.95,
            0.98,
            1.0,
            1.06,
            1.12,
            1.18,
            1.24,
            1.30,
            1.36,
            1.42,
            1.48,
            1.54,
            1.60,
            1.66,
            1.72,
            1.78,
            1.84,
            1.90,
            1.96,
            2.0,
            2.12,
            2.25,
            2.37,
            2.50,
            2.62,
            2.75,
            2.87,
            3.0,
            3.2,
            3.4,
            3.6,
            3.8,
            4.0,
            4.3,
            4.7,
            4.9,
            5.0,
            5.5,
            6.0,
            6.5,
            6.8,
            7.0,
            7.3,
            7.5,
            7.8,
            8.0,
            8.4,
            8.7,
            9.0,
            9.4,
            9.6,
            9.8,
            10.0
    };

    /**
     * Centres the vignette on the bitmap, so on a 800x600 image the dark ring is built around
     * (400, 300) before the full overload runs.
     */
    private static Bitmap applyVignette(Bitmap bitmap, float size) {
        RectF edge = new RectF();
        edge.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float x = edge.centerX();
        float y = edge.centerY();

        return applyVignette(bitmap, x, y, size);
    }


    /**
     * Dispatches one filter id to its transform and returns whatever that transform returns.
     * Depending on the branch this is a new bitmap, the same input bitmap when the id is unknown
     * or an allocation fails, or null from applyRoundCorners. Callers must therefore not recycle
     * the input before checking whether the result is the same object. The context is only needed
     * by branches that read resources, use FilterBuilder or run RenderScript.
     */
    static Bitmap applyFilter(Context context, Bitmap bitmap, int filter) {
        switch (filter) {
            case 2: {
                // Filter 2 has default amount 50, which applyVignette normalises to 50 / 50 = 1.0.
                // That gives a ring radius of 0.65 times the image width.
                float amount = ImageFilters.getDefaultFilterAmount(2);
                return ImageFilters.applyVignette(bitmap, amount);
            }
            case 3: {
                float amount = ImageFilters.getDefaultFilterAmount(3);
                // Filter 3 uses 150 as a corner radius in pixels. This branch can return null when
                // BitmapRepository cannot supply an output bitmap.
                return ImageFilters.applyRoundCorners(bitmap, amount);
            }
            case 4: {
                return ImageFilters.applySepiaEffect(bitmap);
            }
            case 5: {
                return ImageFilters.applyBlackAndWhiteFilter(context, bitmap);
            }
            case 11: {
                Resources resources = context.getResources();
                return ImageFilters.addTatteredBorder(bitmap, resources);
            }
            case 12: {
                return new FilterMoonlight().transform(bitmap);
            }
            case 13: {
                return new FilterWashed().transform(bitmap);
            }
            case 14: {
                return ImageFilters.applyStarkFilter(bitmap);
            }
            case 15: {
                return ImageFilters.applySunnyFilter(bitmap);
            }
            case 17: {
                Resources resources = context.getResources();
                // LightingColorFilter multiplies the border drawable's colours by the given
                // colour, so the border's own shape and alpha are kept while its tone becomes
                // white.
                return ImageFilters.addBorder(bitmap, resources, resources.getColor(android.R.color.white));
            }
            case 18: {
                return ImageFilters.applyVintageFilter(context, bitmap);
            }
            case 19: {
                return ImageFilters.applyWornFilter(bitmap);
            }
            case 20: {
                return ImageFilters.applyFadedFilter(context, bitmap);
            }
            case 22: {
                return ImageFilters.applyOrangeFilter(bitmap);
            }
            case 23: {
                return ImageFilters.applyCoolFilter(bitmap);
            }
            case 24: {
                return ImageFilters.applyClassicFilter(bitmap);
            }
            case 25: {
                return ImageFilters.applyNoirFilter(bitmap);
            }
            case 26: {
                return ImageFilters.applyBeachFilter(context, bitmap);
            }
            case 28: {
                return ImageFilters.applyAntiqueFilter(context, bitmap);
            }
            case 29:
                return ImageFilters.applyCampusFilter(bitmap);
            case 30: {
                Resources resources = context.getResources();
                // Stretches the time drawable over the whole photo and draws it on top with normal
                // alpha blending.
                return ImageFilters.addBorderWithResource(bitmap, resources, R.drawable.time);
            }
            case 31: {
                return ImageFilters.applyPolaroidFilter(context, bitmap);
            }
            case 32: {
                return new FilterRadiance().transform(context, bitmap);
            }
            case 33: {
                return new FilterEcho().transform(context, bitmap);
            }
            case 34: {
                return new FilterPeaked().transform(context, bitmap);
            }
            case 35: {
                return new FilterRose().transform(context, bitmap);
            }
            case 36: {
                return new FilterMars().transform(bitmap);
            }
            case 37: {
                return new FilterMist().transform(context, bitmap);
            }
            case 38:
                return ImageFilters.applyFilterPetunia(context, bitmap);
            case 39:
                return ImageFilters.applyFilterVinyl(context, bitmap);
            case 40:
                return ImageFilters.applyFilterBreakwater(context, bitmap);
            case 41:
                return ImageFilters.applyFilterDisco(context, bitmap);
            case 42:
                return ImageFilters.applyFilterCosmic(context, bitmap);
            case 43:
                return ImageFilters.applyFilterBarbell(context, bitmap);
            case 44:
                return ImageFilters.applyFilterStar(context, bitmap);
            case 45:
                return ImageFilters.applyFilterSand(context, bitmap);
            case 48:
                return ImageFilters.applyFilterBreath(context, bitmap);
            case 49:
                return ImageFilters.applyFilterSubway(context, bitmap);
            case 50:
                return ImageFilters.applyFilterVision(context, bitmap);
            case 51:
                return ImageFilters.applyFilterExpression(context, bitmap);
            case 52:
                return ImageFilters.applyFilterAmplitude(context, bitmap);
            case 53:
                return ImageFilters.applyFilterSuave(context, bitmap);
            case 54:
                return ImageFilters.applyFilterBloom(context, bitmap);
            case 55:
                return ImageFilters.applyFilterSideways(context, bitmap);
            case 61:
                return ImageFilters.applyFilterImpact(bitmap);
            case 62:
                return ImageFilters.applyHeartFilter(context, bitmap);
            case 63:
                return ImageFilters.applyMirrorEffect(bitmap);
            case 66:
                return ImageFilters.applyFlipEffect(bitmap);
            case 67:
                return ImageFilters.applyFilterGrain(context, bitmap);
            default: {
                // Unknown ids return the very same bitmap object, not a copy.
                return bitmap;
            }
        }
    }

    /**
     * Default strength for each filter id, used here only by ids 2 and 3. Ids 4 and 10 map to 0,
     * the listed groups share a value, and every id not listed falls back to 1.
     */
    static int getDefaultFilterAmount(int filter) {
        switch (filter) {
            case 1:
                return 25;
            case 2:
                return 50;
            case 3:
                return 150;
            case 4:
                return 0;
            case 6:
                return 100;
            case 7:
                return 9;
            case 8:
            case 9:
                return 50;
            case 10:
                return 0;
            case 27:
                return 30;
            case 57:
            case 58:
            case 59:
            case 60:
                return 10;
            default:
                return 1;
        }
    }

    /**
     * Returns every pixel as packed ARGB ints in row-major order with stride equal to the width.
     * For a 4x3 bitmap this is a 12-element array where the pixel at (x, y) sits at y * 4 + x.
     */
    static int[] bitmapToIntArray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] array = new int[width * height];

        bitmap.getPixels(array, 0, width, 0, 0, width, height);

        return array;
    }

    /**
     * Scaling y by -1 turns the image upside down. createBitmap applies the matrix and re-anchors
     * the result, so the output keeps the source size. Filtering is off because a pure flip maps
     * pixels one to one.
     */
    static Bitmap applyFlipEffect(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Scaling x by -1 mirrors left and right; the result keeps the same dimensions as the source.
     */
    static Bitmap applyMirrorEffect(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /**
     * Copies the photo into a new ARGB_8888 bitmap first so the caller's bitmap is never drawn on,
     * then lays the decoded resource over it.
     */
    static Bitmap addBorderWithResource(Bitmap bitmap, Resources resources, int resourceId) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();

        Bitmap border = BitmapFactory.decodeResource(resources, resourceId);

        Matrix matrix = new Matrix();
        // FILL scales width and height independently, so a square overlay drawn on a 4:3 photo is
        // stretched instead of letter-boxed.
        matrix.setRectToRect(
                new RectF(0, 0, border.getWidth(), border.getHeight()),
                new RectF(0, 0, output.getWidth(), output.getHeight()),
                Matrix.ScaleToFit.FILL);

        canvas.drawBitmap(border, matrix, paint);

        return output;
    }

    /**
     * Same layering as addBorderWithResource, but with the fixed border drawable recoloured
     * through the paint's colour filter.
     */
    static Bitmap addBorder(Bitmap bitmap, Resources resources, int color) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColorFilter(new LightingColorFilter(color, 1));

        Bitmap border = BitmapFactory.decodeResource(resources, R.drawable.border);

        Matrix matrix = new Matrix();
        matrix.setRectToRect(
                new RectF(0, 0, border.getWidth(), border.getHeight()),
                new RectF(0, 0, output.getWidth(), output.getHeight()),
                Matrix.ScaleToFit.FILL);

        canvas.drawBitmap(border, matrix, paint);

        return output;
    }

    /**
     * Cuts the photo to the tattered border's shape instead of drawing a frame over it. The border
     * drawable acts as an alpha mask.
     */
    static Bitmap addTatteredBorder(Bitmap bitmap, Resources resources) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint paint = new Paint();
        // DST_IN keeps the already drawn photo only where the mask is opaque and multiplies its
        // alpha by the mask's alpha. Transparent parts of the drawable become transparent holes in
        // the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Bitmap border = BitmapFactory.decodeResource(resources, R.drawable.tattered_border);

        Matrix matrix = new Matrix();
        matrix.setRectToRect(
                new RectF(0, 0, border.getWidth(), border.getHeight()),
                new RectF(0, 0, output.getWidth(), output.getHeight()),
                Matrix.ScaleToFit.FILL);

        canvas.drawBitmap(border, matrix, paint);

        return output;
    }

    /**
     * Single-step FilterBuilder chain; the colour argument is passed straight to addColorFilter
     * and apply() returns the built result.
     */
    static Bitmap applyColorCorrect(Context context, Bitmap bitmap, int color) {
        return (new FilterBuilder(context, bitmap))
                .addColorFilter(color)
                .apply();
    }

    /**
     * Each colour channel becomes 2 * c - 130, so contrast doubles around mid-grey. For example 65
     * maps to 0, 128 maps to 126, and 193 would give 256, which the colour filter clamps to 255.
     * Alpha passes through untouched.
     */
    static Bitmap applyPolaroidFilter(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .concatMatrix(new float[]{
                        2, 0, 0, 0, -130,
                        0, 2, 0, 0, -130,
                        0, 0, 2, 0, -130,
                        0, 0, 0, 1, 0}).apply();
    }

    /**
     * Multiply tint with a pale colour, so each channel is scaled by that colour's channel / 255
     * and never gets brighter.
     */
    static Bitmap applyClassicFilter(Bitmap bitmap) {
        return applyTintFilter(bitmap, "#ffffcc");
    }

    /**
     * Order matters in this chain: contrast, brightness and saturation change the photo before the
     * tintype texture is screened on. The vignette is applied last so its darkening also covers
     * the texture.
     */
    static Bitmap applyAntiqueFilter(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addContrast(2.0f)
                .addBrightness(-0.4f)
                .addSaturation(0.3f)
                .addOverlay(R.drawable.tintype, PorterDuff.Mode.SCREEN)
                .applyVignette(1.1f)
                .apply();
    }

    /**
     * Gamma correction runs on a raw int array from bitmapToIntArray, so its result must be copied
     * back into a new ARGB_8888 bitmap of the same size before FilterBuilder can add the screened
     * overlay.
     */
    static Bitmap applyBeachFilter(Context context, Bitmap bitmap) {
        GammaFilter gammaFilter = new GammaFilter();
        gammaFilter.setGamma(0.7f);

        // The width and height passed to the gamma filter must match the array length, width *
        // height, taken from the same bitmap.
        int[] filtered = gammaFilter.filter(bitmapToIntArray(bitmap), bitmap.getWidth(), bitmap.getHeight());

        Bitmap gamma = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        gamma.setPixels(filtered, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return (new FilterBuilder(context, gamma))
                .addOverlay(R.drawable.sunlight, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Mixes the channels toward each other, then softens the mixed result with a light
     * FilterBuilder blur.
     */
    static Bitmap applyFadedFilter(Context context, Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();
        // Each output channel is 0.66 of itself plus 0.33 of each other channel. Mid-grey 100
        // becomes 132, and pure red (200, 0, 0) becomes (132, 66, 66), which pulls colours
        // together and lifts the tones.
        matrix.set(new float[]{
                0.66f, 0.33f, 0.33f, 0, 0,
                0.33f, 0.66f, 0.33f, 0, 0,
                0.33f, 0.33f, 0.66f, 0, 0,
                0, 0, 0, 1, 0});
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        canvas.drawBitmap(bitmap, new Matrix(), paint);

        return (new FilterBuilder(context, output))
                .addBlur(0.2f)
                .apply();
    }

    /**
     * Delegates with limit true, so the saturation of 0.05 decides the look and leaves the image
     * almost grey.
     */
    static Bitmap applyNoirFilter(Bitmap bitmap) {
        return getFilteredBitmap(bitmap, 1f, 1.2f, 0.05f, true);
    }

    /**
     * Adds 10 to red and green and removes 60 from blue, giving a warm cast. Grey (100, 100, 100)
     * becomes (110, 110, 40), and blue values under 60 clamp to 0.
     */
    static Bitmap applySunnyFilter(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[]{
                1, 0, 0, 0, 10,
                0, 1, 0, 0, 10,
                0, 0, 1, 0, -60,
                0, 0, 0, 1, 0});
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        canvas.drawBitmap(bitmap, new Matrix(), paint);

        return output;
    }

    static Bitmap applyOrangeFilter(Bitmap source) {
        return applyTintFilter(source, "#FFCC00");
    }

    static Bitmap applyCoolFilter(Bitmap source) {
        return applyTintFilter(source, "#bfc3ff");
    }

    /**
     * The output uses the source's config and size. Multiplying each pixel by the parsed colour
     * can only darken or keep a channel, and alpha is preserved.
     */
    private static Bitmap applyTintFilter(Bitmap source, String color) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(
                Color.parseColor(color),
                PorterDuff.Mode.MULTIPLY
        ));

        canvas.drawBitmap(source, 0, 0, paint);

        return output;
    }

    /**
     * Greys the photo by luminance and then shifts the grey slightly per channel. With contrast
     * 1.0 the scaling loop leaves the rows as they are, so only the offsets change the result.
     */
    static Bitmap applyStarkFilter(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();

        float contrast = 1.0f;
        float shift = 15.0f;
        float tint = 8.0f;
        float shade = 10.0f;

        // setSaturation(0) fills the colour rows with luminance weights, so every channel first
        // becomes the same grey value.
        matrix.setSaturation(0);

        float[] src = matrix.getArray();
        float[] dst = new float[20];
        // Scale the colour rows; the alpha row is copied unchanged
        for (int i = 0; i < 3; i++) {
            int k = i * 5;
            dst[k] = src[k] * contrast;
            dst[k + 1] = src[k + 1] * contrast;
            dst[k + 2] = src[k + 2] * contrast;
            dst[k + 3] = src[k + 3] * contrast;
            dst[k + 4] = src[k + 4] * contrast;
        }
        System.arraycopy(src, 15, dst, 15, 5);
        // Indices 4, 9 and 14 are the constant terms of the red, green and blue rows. A grey of
        // 100 ends as (115, 108, 110), a faintly warm tone.
        dst[4] += shift;
        dst[5 + 4] += tint;
        dst[10 + 4] += shade;
        matrix.set(dst);

        paint.setColorFilter(new android.graphics.ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, new Matrix(), paint);

        return output;
    }

    /**
     * Builds a scale-and-offset matrix and draws the bitmap through it into a same-config copy.
     * ColorMatrix.setSaturation resets the whole matrix before writing, so when limit is true the
     * contrast and q arguments no longer reach the output and only leeway sets the result.
     */
    private static Bitmap getFilteredBitmap(Bitmap bitmap, float contrast, float q, float leeway, boolean limit) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[]{
                contrast, 0, 0, 0, q,
                0, contrast, 0, 0, q,
                0, 0, contrast, 0, q,
                0, 0, 0, 1, 0});
        // Only the limit flag decides which of the two matrices is used.
        if (limit) {
            matrix.setSaturation(leeway);
        }
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        canvas.drawBitmap(bitmap, new Matrix(), paint);

        return output;
    }

    /**
     * Every output channel is half the sum of red, green and blue. (200, 100, 0) becomes 150 in
     * all three channels, and anything summing above 510 clamps to white.
     */
    static Bitmap applyBlackAndWhiteFilter(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .concatMatrix(new float[]{0.5f, 0.5f, 0.5f, 0, 0,
                        0.5f, 0.5f, 0.5f, 0, 0,
                        0.5f, 0.5f, 0.5f, 0, 0,
                        0, 0, 0, 1, 0}).apply();
    }

    /**
     * Subtracts 60 from red and green and 90 from blue with no scaling. A channel value of 200
     * ends as (140, 140, 110), darkening the image and pulling it toward yellow.
     */
    static Bitmap applyWornFilter(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();

        float brightness = -60.0f;
        float shift = -90.0f;
        float contrast = 1.0f;

        matrix.set(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, shift,
                0, 0, 0, 1, 0});

        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, new Matrix(), paint);

        return output;
    }

    /**
     * i2 below zero lowers contrast linearly. i2 = -100 gives x = 0, which flattens every channel
     * to 63.5, and -50 gives x = 63.5. For i2 of zero or more, DELTA_INDEX supplies the factor, so
     * i2 must not exceed 100 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    static Bitmap applyContrast(Bitmap bitmap, int i2) {
        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        // Only the output size is passed through the options. A null bitmap from the repository
        // makes the method hand back the input unchanged.
        Bitmap outBitmap = BitmapRepository.get().createBitmap(options);
        if (outBitmap == null) {
            return bitmap;
        }

        float x;
        ColorMatrix matrix = new ColorMatrix();

        if (i2 < 0) {
            x = (((i2 / 100f) * 127) + 127);
        } else {
            // For an int argument i2 % 1 is always 0, so the first branch applies and x is exactly
            // DELTA_INDEX[i2].
            float f = i2 % 1;
            x = f == 0
                    ? (float) ImageFilters.DELTA_INDEX[i2]
                    : ((float) ImageFilters.DELTA_INDEX[i2 << 0] * (1 - f)) + ((float) ImageFilters.DELTA_INDEX[(i2 << 0) + 1] * f);
            // Maps the table factor onto a 127-based scale. i2 = 0 gives x = 127, the identity,
            // and i2 = 50 gives x = 254.
            x = (x * 127) + 127;
        }

        // Scales each channel by x / 127 around the pivot 63.5, since 0.5 * (127 - x) cancels the
        // scale there. With x = 254 the scale is 2 and the offset is -63.5, so 63.5 stays put, 100
        // becomes 136.5 and 200 becomes 336.5, clamped to 255.
        matrix.postConcat(new ColorMatrix(new float[]{
                x / 127, 0, 0, 0, 0.5f * (127 - x),
                0, x / 127, 0, 0, 0.5f * (127 - x),
                0, 0, x / 127, 0, 0.5f * (127 - x),
                0, 0, 0, 1, 0.0f}));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return outBitmap;
    }

    /**
     * The slider value 51 is neutral. Every step away from it adds or removes 2 from each colour
     * channel, so 61 adds 20 and 41 removes 20. The neutral value skips allocation and returns the
     * input itself.
     */
    static Bitmap applyBrightness(Bitmap bitmap, float intensity) {
        float value = (intensity - 51f) * 2;

        // Exact comparison works because 51 and the arithmetic are exact in float for whole-number
        // inputs.
        if (value == 0) {
            return bitmap;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = w;
        options.outHeight = h;

        Bitmap copy = BitmapRepository.get().createBitmap(options);
        if (copy == null) {
            return bitmap;
        }

        ColorMatrix matrix = new ColorMatrix();
        matrix.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0
        }));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        Canvas canvas = new Canvas(copy);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return copy;
    }

    /**
     * The factor is i2 / 25, so 25 keeps colours, 0 gives greyscale and 50 doubles saturation. The
     * paint draws at the origin into a repository bitmap of the same size, or the input is
     * returned if none is available.
     */
    static Bitmap applySaturationEffect(Bitmap bitmap, int i2) {
        float f = i2 / 25.0f;

        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        Bitmap outBitmap = BitmapRepository.get().createBitmap(options);
        if (outBitmap == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas(outBitmap);

        Paint paint = new Paint();

        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(f);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);

        return outBitmap;
    }

    /**
     * Clamps val into [-limit, limit]; with limit 180, an input of 250 becomes 180 and -300
     * becomes -180.
     */
    private static float cleanValue(float val, float limit) {
        return Math.min(limit, Math.max(-limit, val));
    }

    /**
     * Clamps each channel into 0 to 255 and packs an opaque colour, so overflow from
     * multiplication saturates at white and any alpha is dropped.
     */
    private static int correctColor(int red, int green, int blue) {
        red = Math.min(Math.max(0, red), 255);
        green = Math.min(Math.max(0, green), 255);
        blue = Math.min(Math.max(0, blue), 255);
        return Color.rgb(red, green, blue);
    }

    /**
     * Appends a hue rotation to cm. The angle in degrees is clamped to plus or minus 180 and
     * converted to radians, so 90 becomes pi / 2. A zero angle returns before touching cm. The
     * matrix rotates colours around the luminance axis built from the weights 0.213, 0.715 and
     * 0.072.
     */
    private static void adjustHue(ColorMatrix cm, float value) {
        // Order matters: clamping happens in degrees before the division, so the radian value
        // stays within plus or minus pi.
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        if (value == 0) {
            return;
        }
        float cosVal = (float) Math.cos(value);
        float sinVal = (float) Math.sin(value);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        float[] mat = new float[]
                {
                        lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                        lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                        0, 0, 0, 1, 0,
                        0, 0, 0, 0, 1
                };
        cm.postConcat(new ColorMatrix(mat));
    }

    /**
     * The colour pass goes to output and the multiply tint then writes a second bitmap.
     */
    static Bitmap applyCampusFilter(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        ColorMatrix matrix = new ColorMatrix();
        // First pass: scale each channel by 1.12 and add 1.6, a small brightness and contrast
        // lift.
        matrix.set(new float[]{
                1.12f, 0.0f, 0.0f, 0.0f, 1.6f,
                0.0f, 1.12f, 0.0f, 0.0f, 1.6f,
                0.0f, 0.0f, 1.12f, 0.0f, 1.6f,
                0, 0, 0, 1.0f, 0});

        ColorMatrix tempMat = new ColorMatrix();
        // Second pass: scale red and green by 1.1 and blue by 2.0; alpha stays at 1.
        tempMat.setScale(1.1f, 1.1f, 2.0f, 1.0f);

        // postConcat applies tempMat after the first matrix. Channel 100 gives (1.12 * 100 + 1.6)
        // * 1.1 = 124.96 for red and green, and 227.2 for blue.
        matrix.postConcat(tempMat);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        canvas.drawBitmap(bitmap, new Matrix(), paint);

        Bitmap tint = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(tint);

        paint.setColorFilter(new PorterDuffColorFilter(
                Color.parseColor("#f4eabd"),
                PorterDuff.Mode.MULTIPLY
        ));

        // The same paint is reused with its colour filter replaced, so the tint pass applies only
        // the multiply tint and not the colour matrix a second time.
        canvas.drawBitmap(output, new Matrix(), paint);

        return tint;
    }

    /**
     * Tonal changes and the blur run before the three screened textures, so the texture details
     * stay sharp. The vignette comes last and darkens the textures as well.
     */
    static Bitmap applyVintageFilter(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addContrast(0.6f)
                .addBrightness(0.4f)
                .addSaturation(0.4f)
                .addBlur(0.2f)
                .addOverlay(R.drawable.screen, PorterDuff.Mode.SCREEN)
                .addOverlay(R.drawable.folded, PorterDuff.Mode.SCREEN, 55)
                .addOverlay(R.drawable.folded_2, PorterDuff.Mode.SCREEN, 55)
                .applyVignette(1.3f)
                .apply();
    }

    /**
     * Greys the image by luminance, then scales blue by 0.8, so grey 100 becomes (100, 100, 80), a
     * warm brown cast. The paint is built before allocation, but only drawn once a repository
     * bitmap exists.
     */
    static Bitmap applySepiaEffect(Bitmap bitmap) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);

        ColorMatrix matrixB = new ColorMatrix();
        matrixB.setScale(1f, 1f, 0.8f, 1f);
        matrix.postConcat(matrixB);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        Bitmap outBitmap = BitmapRepository.get().createBitmap(options);
        if (outBitmap == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas(outBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return outBitmap;
    }

    /**
     * Gaussian blur through the RenderScript blur intrinsic into a repository bitmap of the same
     * size. The input is returned untouched if allocation fails.
     */
    static Bitmap applyBlurEffect(Context context, Bitmap bitmap, float f) {
        // The blur intrinsic accepts radii only up to 25, so f is clamped into [1, 25]. For
        // example 0.5 becomes 1 and 40 becomes 25.
        f = Math.max(1.0f, Math.min(25.0f, f));

        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        Bitmap outBitmap = BitmapRepository.get().createBitmap(options);
        if (outBitmap == null) {
            return bitmap;
        }

        // A RenderScript context is created and destroyed on every call, so each blur pays the
        // setup cost and shares no state with other calls.
        RenderScript rs = RenderScript.create(context);

        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createFromBitmap(rs, outBitmap);

        // U8_4 treats each pixel as four 8-bit channels, which matches 32-bit ARGB bitmaps.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setInput(input);
        blur.setRadius(f);
        blur.forEach(output);

        // The intrinsic writes into the allocation; copyTo moves those pixels back into outBitmap
        // before the context is destroyed.
        output.copyTo(outBitmap);

        rs.destroy();

        return outBitmap;
    }

    /**
     * Sharpening kernel whose coefficients sum to 1 + f / 100. With f = 0 the sum is 1 and flat
     * areas keep their brightness. With f = 50 the centre is 9.5, the sum is 1.5, and the image
     * also brightens by half.
     */
    static Bitmap applySharpenEffect(Context context, Bitmap bitmap, float f) {
        float[] m = new float[]{
                0, -2, 0,
                -2, 9.0f + (f / 100), -2,
                0, -2, 0
        };

        return applyConvolution(context, bitmap, Bitmap.Config.ARGB_8888, m);
    }

    /**
     * Runs a 3x3 or 5x5 RenderScript convolution chosen by the kernel length, into a new bitmap of
     * the given config and the source's size.
     */
    private static Bitmap applyConvolution(Context context, Bitmap bitmap, Bitmap.Config convConfig, float[] m) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;

        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), convConfig);
        if (outBitmap == null) {
            return bitmap;
        }

        RenderScript rs = RenderScript.create(context);
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation output = Allocation.createFromBitmap(rs, outBitmap);

        // Nine coefficients select the 3x3 intrinsic and 25 select the 5x5 one; any other length
        // runs no kernel.
        if (m.length == 9) {
            ScriptIntrinsicConvolve3x3 convolve3x3 = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
            convolve3x3.setInput(input);
            convolve3x3.setCoefficients(m);
            convolve3x3.forEach(output);
        }

        if (m.length == 25) {
            ScriptIntrinsicConvolve5x5 convolve5x5 = ScriptIntrinsicConvolve5x5.create(rs, Element.U8_4(rs));
            convolve5x5.setInput(input);
            convolve5x5.setCoefficients(m);
            convolve5x5.forEach(output);
        }

        output.copyTo(outBitmap);

        rs.destroy();

        return outBitmap;
    }

    /**
     * Clips the photo to a rounded rectangle whose corner radius is in pixels. Callers must handle
     * a null return when no output bitmap can be allocated.
     */
    static Bitmap applyRoundCorners(Bitmap bitmap, float radius) {
        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        Bitmap outBitmap = BitmapRepository.get().createBitmap(options);
        if (outBitmap == null) {
            return null;
        }

        RectF rectF = new RectF();
        rectF.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Canvas canvas = new Canvas(outBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The white rounded rectangle is drawn first so that its coverage becomes the mask for the
        // next draw.
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // SRC_IN keeps source pixels only where the rectangle was painted, so corners outside the
        // arc stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return outBitmap;
    }

    /**
     * Blurs everything except a horizontal band at y = position, where the sharp photo shows
     * through. proportion sets how wide the fade is on each side, as a fraction of each half.
     * Height 1000, position 400 and proportion 0.3 keep the blur fully hidden only at 400; it
     * fades in toward y = 280 above and y = 580 below. A radius of 0 returns the input.
     */
    static Bitmap applyVerticalTiltShift(Context context, Bitmap bitmap, int position, float proportion, int radius, int saturation) {
        if (radius == 0 || bitmap == null) {
            return bitmap;
        }

        // Saturation above zero is applied first and produces a new bitmap; otherwise the input is
        // copied, so later drawing never touches the caller's bitmap.
        Bitmap original = (saturation > 0) ?
                applySaturationEffect(bitmap, saturation) :
                bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap blurredOriginal = null;
        // Radius 25 and under blurs at full size. Larger radii divide by floor(radius / 25) using
        // integer division. Radius 50 gives factor 2, a half-size copy and blur 25. Radius 40
        // gives factor 1 and a requested 40, which applyBlurEffect clamps to 25.
        if (radius <= 25) {
            blurredOriginal = applyBlurEffect(context, original, radius);
        } else {
            // The blur radius is capped at 25, so larger radii blur a downscaled copy
            double scaleFactor = Math.floor(radius / 25);
            Bitmap scaled = Bitmap.createScaledBitmap(
                    original,
                    (int) (original.getWidth() / scaleFactor),
                    (int) (original.getHeight() / scaleFactor),
                    true
            );

            blurredOriginal = applyBlurEffect(context, scaled, (float) (radius / scaleFactor));

            scaled.recycle();
        }

        Canvas canvas = new Canvas(blurredOriginal);
        // When the blurred bitmap is smaller, this matrix lets the gradient masks below be written
        // in full-size coordinates.
        if (radius > 25) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, original.getWidth(), original.getHeight()),
                    new RectF(0, 0, blurredOriginal.getWidth(), blurredOriginal.getHeight()),
                    Matrix.ScaleToFit.FILL);

            canvas.setMatrix(matrix);
        }

        // Top mask: opaque white from y = 0 to the fraction 1 - proportion, then fading to
        // transparent exactly at position.
        Shader shader1 = new LinearGradient(
                0,
                0,
                0,
                position,
                new int[]{Color.WHITE, Color.WHITE, 0x00FFFFFF},
                new float[]{0.0f, 1.0f - proportion, 1.0f},
                Shader.TileMode.CLAMP);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setShader(shader1);
        // DST_IN multiplies the blurred pixels' alpha by the gradient, so the blur becomes
        // transparent near the focus line.
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, original.getWidth(), position, paint1);

        Shader shader2 = new LinearGradient(
                0,
                position,
                0,
                original.getHeight(),
                new int[]{0x00FFFFFF, Color.WHITE, Color.WHITE},
                new float[]{0.0f, proportion, 1.0f},
                Shader.TileMode.CLAMP);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setShader(shader2);
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Bottom mask mirrors the top one: transparent at position and fully opaque from the
        // fraction proportion of the remaining height.
        canvas.drawRect(0, position, original.getWidth(), original.getHeight(), paint2);

        // The sharp photo forms the base layer; the masked blur is drawn on top, so the photo
        // shows wherever the blur was made transparent.
        Bitmap dst = original.copy(Bitmap.Config.ARGB_8888, true);

        canvas = new Canvas(dst);
        canvas.drawBitmap(original, 0, 0, null);

        if (radius <= 25) {
            canvas.drawBitmap(blurredOriginal, 0, 0, null);
        } else {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, blurredOriginal.getWidth(), blurredOriginal.getHeight()),
                    new RectF(0, 0, original.getWidth(), original.getHeight()),
                    Matrix.ScaleToFit.FILL);

            canvas.drawBitmap(blurredOriginal, matrix, null);
        }

        // Only the intermediate blur is recycled; dst is a separate bitmap returned to the caller.
        blurredOriginal.recycle();

        return dst;
    }

    /**
     * Same pipeline as the vertical tilt shift, but the focus band is the vertical line at x =
     * position and both gradients run along the x axis.
     */
    static Bitmap applyHorizontalTiltShift(Context context, Bitmap bitmap, int position, float proportion, int radius, int saturation) {
        if (radius == 0 || bitmap == null) {
            return bitmap;
        }

        Bitmap original = (saturation > 0) ?
                applySaturationEffect(bitmap, saturation) :
                bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap blurredOriginal = null;
        if (radius <= 25) {
            blurredOriginal = applyBlurEffect(context, original, radius);
        } else {
            // The blur radius is capped at 25, so larger radii blur a downscaled copy
            double scaleFactor = Math.floor(radius / 25);
            Bitmap scaled = Bitmap.createScaledBitmap(
                    original,
                    (int) (original.getWidth() / scaleFactor),
                    (int) (original.getHeight() / scaleFactor),
                    true
            );

            blurredOriginal = applyBlurEffect(context, scaled, (float) (radius / scaleFactor));

            scaled.recycle();
        }

        Canvas canvas = new Canvas(blurredOriginal);
        if (radius > 25) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, original.getWidth(), original.getHeight()),
                    new RectF(0, 0, blurredOriginal.getWidth(), blurredOriginal.getHeight()),
                    Matrix.ScaleToFit.FILL);

            canvas.setMatrix(matrix);
        }

        // Left mask: opaque from x = 0 to the fraction 1 - proportion of position, fading to
        // transparent at position.
        Shader shader1 = new LinearGradient(
                0,
                0,
                position,
                0,
                new int[]{Color.WHITE, Color.WHITE, 0x00FFFFFF},
                new float[]{0.0f, 1.0f - proportion, 1.0f},
                Shader.TileMode.CLAMP);
        Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setShader(shader1);
        paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, position, original.getHeight(), paint1);

        Shader shader2 = new LinearGradient(
                position,
                0,
                original.getWidth(),
                0,
                new int[]{0x00FFFFFF, Color.WHITE, Color.WHITE},
                new float[]{0.0f, proportion, 1.0f},
                Shader.TileMode.CLAMP);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setShader(shader2);
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Right mask spans position to the full width, transparent at position and opaque from the
        // fraction proportion onward.
        canvas.drawRect(position, 0, original.getWidth(), original.getHeight(), paint2);

        Bitmap dst = original.copy(Bitmap.Config.ARGB_8888, true);

        canvas = new Canvas(dst);
        canvas.drawBitmap(original, 0, 0, null);

        if (radius <= 25) {
            canvas.drawBitmap(blurredOriginal, 0, 0, null);
        } else {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, blurredOriginal.getWidth(), blurredOriginal.getHeight()),
                    new RectF(0, 0, original.getWidth(), original.getHeight()),
                    Matrix.ScaleToFit.FILL);

            canvas.drawBitmap(blurredOriginal, matrix, null);
        }

        blurredOriginal.recycle();

        return dst;
    }

    /**
     * Keeps a sharp circle at (posX, posY) and blurs outward. The gradient radius is the larger
     * image side. A 1000x800 image with proportion 0.3 has the blur fully opaque from 300 pixels
     * out, fading in between the centre and there.
     */
    static Bitmap applyRadialTiltShift(Context context, Bitmap bitmap, int posX, int posY, float proportion, int radius, int saturation) {
        if (radius == 0 || bitmap == null) {
            return bitmap;
        }

        Bitmap original = (saturation > 0) ?
                applySaturationEffect(bitmap, saturation) :
                bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Bitmap blurredOriginal = null;
        if (radius <= 25) {
            blurredOriginal = applyBlurEffect(context, original, radius);
        } else {
            // The blur radius is capped at 25, so larger radii blur a downscaled copy
            double scaleFactor = Math.floor(radius / 25);
            Bitmap scaled = Bitmap.createScaledBitmap(
                    original,
                    (int) (original.getWidth() / scaleFactor),
                    (int) (original.getHeight() / scaleFactor),
                    true
            );

            blurredOriginal = applyBlurEffect(context, scaled, (float) (radius / scaleFactor));

            scaled.recycle();
        }

        Canvas canvas = new Canvas(blurredOriginal);
        if (radius > 25) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, original.getWidth(), original.getHeight()),
                    new RectF(0, 0, blurredOriginal.getWidth(), blurredOriginal.getHeight()),
                    Matrix.ScaleToFit.FILL);

            canvas.setMatrix(matrix);
        }

        // Using the longer side means the opaque part of the gradient reaches the far edges for
        // central focus points; CLAMP keeps full opacity past the radius.
        int radialRadius = Math.max(original.getWidth(), original.getHeight());
        Shader shader = new RadialGradient(
                posX,
                posY,
                radialRadius,
                new int[]{0x00FFFFFF, Color.WHITE, Color.WHITE},
                new float[]{0f, proportion, 1f},
                Shader.TileMode.CLAMP);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // One DST_IN pass over the whole rectangle masks the blur, since the radial gradient
        // covers both sides of the focus point.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, original.getWidth(), original.getHeight(), paint);

        Bitmap dst = original.copy(Bitmap.Config.ARGB_8888, true);

        canvas = new Canvas(dst);
        canvas.drawBitmap(original, 0, 0, null);

        if (radius <= 25) {
            canvas.drawBitmap(blurredOriginal, 0, 0, null);
        } else {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(
                    new RectF(0, 0, blurredOriginal.getWidth(), blurredOriginal.getHeight()),
                    new RectF(0, 0, original.getWidth(), original.getHeight()),
                    Matrix.ScaleToFit.FILL);

            canvas.drawBitmap(blurredOriginal, matrix, null);
        }

        blurredOriginal.recycle();

        return dst;
    }

    /**
     * Darkens the edges of an elliptical area centred at (centerX, centerY). size is normalised by
     * 50, so size 50 gives a radius of 0.65 times the width, and sizes below 1 are raised to 1. A
     * null bitmap returns null, and a failed allocation returns the input.
     */
    static Bitmap applyVignette(Bitmap bitmap, float centerX, float centerY, float size) {
        if (bitmap == null) {
            return null;
        }

        float normalized = Math.max(size, 1.0f) / 50f;

        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(bitmapShader);

        // Fully transparent for the inner half of the radius, faint at 0.7 and about half-opaque
        // black at the edge; CLAMP keeps that darkest colour beyond the radius.
        int[] colors = {
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                0x11000000,
                0x7f000000};

        float[] positions = {0.0f, 0.5f, 0.7f, 1.0f};

        // Width 1000 with size 50 gives 1.0 * 1000 * 0.65 = 650 pixels, and size 100 doubles that
        // to 1300.
        float adjustedRadius = normalized * bitmap.getWidth() * 0.65f;
        // The gradient centre's y is divided by 0.7 because the local matrix then scales y by 0.7.
        // centerY 300 is placed at 428.57 and lands back at 300, while the circle is squashed into
        // an ellipse 70% as tall.
        float adjustedHeight = centerY / 0.7f;

        Shader shader = new RadialGradient(centerX, adjustedHeight, adjustedRadius, colors, positions, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale(1.0f, 0.7f);
        shader.setLocalMatrix(matrix);

        // The gradient is composited SRC_OVER onto the photo shader, so the dark ring lies over
        // the image in a single drawRect.
        paint.setShader(new ComposeShader(bitmapShader, shader, PorterDuff.Mode.SRC_OVER));

        int outWidth = bitmap.getWidth();
        int outHeight = bitmap.getHeight();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = outWidth;
        options.outHeight = outHeight;

        Bitmap dst = BitmapRepository.get().createBitmap(options);
        if (dst == null) {
            return bitmap;
        }

        Canvas canvas = new Canvas(dst);

        RectF rect = new RectF();
        rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRect(rect, paint);

        return dst;
    }

    /**
     * Contrast and saturation changes first, then a screened overlay chosen by mode and the value
     * 80 instead of a drawable.
     */
    static Bitmap applyFilterPetunia(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addContrast(0.4f)
                .addSaturation(1.4f)
                .addOverlay(PorterDuff.Mode.SCREEN, 80)
                .apply();
    }

    /**
     * Brightness and contrast are applied before the tone curves. In each of the three array pairs
     * both arrays have the same length, the first array starts at 0, and it pairs element by
     * element with the second.
     */
    static Bitmap applyFilterVinyl(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addBrightness(-0.1f)
                .addContrast(0.2f)
                .addChangeCurves(new float[]{0, 30, 130, 170, 233, 255}, new float[]{25, 70, 192, 200, 233, 255},
                        new float[]{0, 30, 65, 100, 152, 210, 255}, new float[]{25, 72, 118, 158, 195, 230, 255},
                        new float[]{0, 40, 82, 120, 175, 220, 255}, new float[]{35, 75, 124, 162, 188, 214, 255})
                .apply();
    }

    /**
     * Darkening before the curves means the curves operate on values already pulled down by the
     * brightness step.
     */
    static Bitmap applyFilterBreakwater(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addBrightness(-0.4f)
                .addChangeCurves(new float[]{0, 30, 82, 128, 145, 255}, new float[]{19, 62, 148, 188, 200, 250},
                        new float[]{0, 48, 115, 160, 233, 255}, new float[]{0, 72, 188, 220, 245, 255},
                        new float[]{0, 35, 106, 151, 215, 240, 255}, new float[]{25, 80, 175, 188, 215, 235, 245})
                .apply();
    }

    /**
     * Curves are followed by a brightness lift and then the screened grungy texture, so the
     * texture is not affected by the tone changes.
     */
    static Bitmap applyFilterDisco(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addSaturation(0.9f)
                .addChangeCurves(new float[]{0, 42, 85, 124, 170, 215, 255}, new float[]{35, 68, 115, 165, 200, 228, 255},
                        new float[]{0, 45, 102, 140, 192, 255}, new float[]{0, 60, 135, 182, 215, 255},
                        new float[]{0, 24, 60, 105, 145, 210, 255}, new float[]{0, 42, 100, 170, 208, 235, 245})
                .addBrightness(0.15f)
                .addOverlay(R.drawable.grungy, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * A fully desaturated copy of the photo is built first and overlaid on the curve-adjusted
     * photo. Contrast is reduced after the overlay.
     */
    static Bitmap applyFilterCosmic(Context context, Bitmap bitmap) {
        // The grey layer is made from a mutable copy, so the second builder starts from the
        // unmodified pixels of the input.
        Bitmap bitmap2 = (new FilterBuilder(context, bitmap.copy(bitmap.getConfig(), true)))
                .addSaturation(0.0f)
                .apply();
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 50, 85, 128, 228, 255}, new float[]{20, 80, 120, 162, 224, 240},
                        new float[]{0, 18, 60, 104, 148, 212, 255}, new float[]{0, 12, 70, 128, 178, 224, 255},
                        new float[]{0, 42, 80, 124, 170, 220, 255}, new float[]{20, 62, 104, 144, 182, 210, 230})
                .addOverlay(bitmap2, PorterDuff.Mode.OVERLAY)
                .addContrast(-0.2f)
                .apply();
    }

    /**
     * Curves shape the tones, a brightness lift follows, and the film grain texture is screened on
     * last.
     */
    static Bitmap applyFilterBarbell(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 42, 105, 148, 185, 255}, new float[]{0, 28, 100, 160, 208, 255},
                        new float[]{0, 40, 85, 125, 165, 212, 255}, new float[]{0, 25, 75, 130, 180, 230, 255},
                        new float[]{0, 40, 82, 125, 170, 235, 255}, new float[]{30, 58, 90, 125, 160, 210, 222})
                .addBrightness(0.2f)
                .addOverlay(R.drawable.film_grain, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Curves only; each of the three pairs has seven matching points.
     */
    static Bitmap applyFilterStar(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 48, 105, 130, 190, 232, 255}, new float[]{10, 88, 155, 180, 212, 234, 245},
                        new float[]{0, 38, 85, 124, 172, 218, 255}, new float[]{0, 72, 124, 160, 186, 210, 230},
                        new float[]{0, 45, 95, 138, 176, 210, 255}, new float[]{30, 82, 132, 164, 182, 200, 218})
                .apply();
    }

    /**
     * Curves only, with six points in the first pair and seven in the other two.
     */
    static Bitmap applyFilterSand(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 45, 85, 120, 230, 255}, new float[]{25, 80, 135, 180, 240, 255},
                        new float[]{0, 40, 88, 132, 168, 215, 255}, new float[]{0, 55, 112, 172, 198, 218, 240},
                        new float[]{0, 42, 90, 120, 164, 212, 255}, new float[]{18, 58, 102, 130, 170, 195, 210})
                .apply();
    }

    /**
     * All three curve pairs are identical, so every pair applies the same mapping; 60 rises to 75
     * and 168 to 218.
     */
    static Bitmap applyFilterBreath(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addSaturation(0.25f)
                .addChangeCurves(new float[]{0, 60, 168, 255}, new float[]{0, 75, 218, 255},
                        new float[]{0, 60, 168, 255}, new float[]{0, 75, 218, 255},
                        new float[]{0, 60, 168, 255}, new float[]{0, 75, 218, 255})
                .addOverlay(R.drawable.fuzz, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * The first pair starts its second array at 120, so pure black is raised a long way by that
     * curve.
     */
    static Bitmap applyFilterSubway(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 50, 105, 145, 190, 255}, new float[]{120, 160, 198, 215, 230, 255},
                        new float[]{0, 22, 125, 255}, new float[]{0, 60, 180, 255},
                        new float[]{0, 40, 80, 122, 185, 255}, new float[]{50, 60, 102, 148, 185, 210})
                .apply();
    }

    /**
     * Curves only, with a five-point first pair that lifts 0 to 35.
     */
    static Bitmap applyFilterVision(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 40, 125, 175, 255}, new float[]{35, 50, 165, 230, 255},
                        new float[]{0, 65, 92, 180, 255}, new float[]{0, 50, 102, 220, 255},
                        new float[]{0, 62, 88, 132, 225, 255}, new float[]{35, 62, 95, 158, 230, 232})
                .apply();
    }

    /**
     * Curves, then a brightness lift, then the grungy texture screened on top.
     */
    static Bitmap applyFilterExpression(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 40, 90, 145, 235, 255}, new float[]{0, 35, 92, 155, 230, 235},
                        new float[]{0, 62, 155, 210, 255}, new float[]{0, 50, 140, 188, 225},
                        new float[]{0, 80, 128, 182, 255}, new float[]{0, 80, 112, 145, 220})
                .addBrightness(0.2f)
                .addOverlay(R.drawable.grungy, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Saturation is reduced before the curves; the grain texture is added after them.
     */
    static Bitmap applyFilterAmplitude(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addSaturation(0.25f)
                .addChangeCurves(new float[]{0, 40, 85, 122, 170, 255}, new float[]{12, 44, 125, 180, 220, 255},
                        new float[]{0, 40, 90, 130, 175, 255}, new float[]{35, 78, 140, 188, 215, 245},
                        new float[]{0, 85, 130, 165, 255}, new float[]{85, 150, 170, 185, 220})
                .addOverlay(R.drawable.grain, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Reduced saturation followed by curves, with no overlay.
     */
    static Bitmap applyFilterSuave(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addSaturation(0.25f)
                .addChangeCurves(new float[]{0, 60, 130, 255}, new float[]{0, 55, 155, 255},
                        new float[]{0, 65, 125, 255}, new float[]{0, 40, 125, 255},
                        new float[]{0, 65, 125, 170, 255}, new float[]{0, 30, 105, 165, 240})
                .apply();
    }

    /**
     * The last pair maps several high inputs to 208, flattening the top of that curve before the
     * screen texture is added.
     */
    static Bitmap applyFilterBloom(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addSaturation(0.25f)
                .addChangeCurves(new float[]{0, 75, 145, 190, 255}, new float[]{75, 125, 200, 220, 230},
                        new float[]{0, 42, 110, 154, 232, 255}, new float[]{52, 54, 120, 168, 235, 242},
                        new float[]{0, 65, 108, 175, 210, 255}, new float[]{62, 82, 132, 210, 208, 208})
                .addOverlay(R.drawable.screen, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Reduced saturation, curves, then the fuzz texture screened on top.
     */
    static Bitmap applyFilterSideways(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addSaturation(0.25f)
                .addChangeCurves(new float[]{0, 60, 110, 150, 235, 255}, new float[]{0, 102, 185, 220, 245, 245},
                        new float[]{0, 68, 105, 190, 255}, new float[]{0, 68, 120, 220, 255},
                        new float[]{0, 88, 145, 185, 255}, new float[]{0, 12, 140, 212, 255})
                .addOverlay(R.drawable.fuzz, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Curves only, with seven points in every pair; the first pair ends at input 250 instead of
     * 255.
     */
    static Bitmap applyFilterMystery(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addChangeCurves(new float[]{0, 40, 88, 128, 170, 230, 250}, new float[]{0, 20, 80, 150, 200, 245, 255},
                        new float[]{0, 35, 90, 105, 148, 188, 255}, new float[]{0, 15, 70, 105, 180, 218, 255},
                        new float[]{0, 62, 100, 130, 150, 190, 255}, new float[]{0, 50, 95, 155, 182, 220, 255})
                .apply();
    }

    /**
     * Brightens each pixel by a factor taken from an inverted grey version of itself, so dark
     * pixels gain more than bright ones. A pixel of (100, 100, 100) has grey 100, inverted value
     * 185 and factor 1 + 185 / 512 = 1.361, ending as (136, 136, 136).
     */
    static Bitmap applyFilterImpact(Bitmap bitmap) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[]{
                -0.7f, 0.0f, 0.0f, 0.0f, 255.0f,
                0.0f, -0.7f, 0.0f, 0.0f, 255.0f,
                0.0f, 0.0f, -0.7f, 0.0f, 255.0f,
                0, 0, 0, 1.0f, 0});
        // Applied after the greying: each channel becomes 255 - 0.7 * grey. Grey 0 maps to 255 and
        // grey 255 maps to about 76.
        cm.postConcat(matrix);
        ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(cm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(cmcf);
        Bitmap tintBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tintBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);

        int k = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[k];
        int[] pixels2 = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        tintBitmap.getPixels(pixels2, 0, tintBitmap.getWidth(), 0, 0,
                tintBitmap.getWidth(), tintBitmap.getHeight());

        for (int i = 0; i < k; i++) {
            int color1 = pixels[i];
            int R = Color.red(color1);
            int G = Color.green(color1);
            int B = Color.blue(color1);
            int color2 = pixels2[i];
            int R_ = Color.red(color2);
            // The factor ranges from 1.0 to just under 1.5, since 255 / 512 is about 0.498.
            float avg = (float) R_ / 512 + 1.0f;
            R = (int) (R * avg);
            G = (int) (G * avg);
            B = (int) (B * avg);
            // Products above 255 are clamped by correctColor, and the rebuilt pixels are always
            // fully opaque.
            pixels[i] = correctColor(R, G, B);
        }
        Bitmap filteredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        filteredBitmap.setPixels(pixels, 0, filteredBitmap.getWidth(), 0, 0,
                filteredBitmap.getWidth(), filteredBitmap.getHeight());
        return filteredBitmap;
    }

    /**
     * Screens the film grain texture over the photo with no other adjustment.
     */
    static Bitmap applyFilterGrain(Context context, Bitmap bitmap) {
        return (new FilterBuilder(context, bitmap))
                .addOverlay(R.drawable.film_grain, PorterDuff.Mode.SCREEN)
                .apply();
    }

    /**
     * Copies the photo into a new bitmap, then uses the heart drawable as an alpha mask stretched
     * over the whole image.
     */
    static Bitmap applyHeartFilter(Context context, Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, 0, 0, null);

        Bitmap heart = BitmapFactory.decodeResource(context.getResources(), R.drawable.heart);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Matrix matrix = new Matrix();
        matrix.setRectToRect(
                new RectF(0, 0, heart.getWidth(), heart.getHeight()),
                new RectF(0, 0, output.getWidth(), output.getHeight()),
                Matrix.ScaleToFit.FILL);
        // The matrix is set after the photo is drawn, so only the heart is scaled; FILL stretches
        // it to the output's exact width and height.
        canvas.setMatrix(matrix);

        // With DST_IN, photo pixels survive only where the heart is opaque, and everything else
        // becomes transparent.
        canvas.drawBitmap(heart, 0, 0, paint);

        return output;
    }
}
