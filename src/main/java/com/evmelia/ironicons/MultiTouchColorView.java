/*
 * Color-correction layer: on load it copies the parent's layer bitmap and draws a filtered
 * version, made one filter at a time by FilterBuilder from a base bitmap. Changing the amount of
 * the current filter rebuilds from the same base, while switching to another filter first makes
 * the current result the new base, so corrections stack. Each new filter is recorded and adds an
 * undo step that reloads the layer and replays the remaining corrections.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

class MultiTouchColorView extends MultiTouchChildView {
    /**
     * Corrections in the order applied; while one filter is adjusted, its last entry holds the
     * latest amount.
     */
    private final ArrayList<ColorCorrection> mCorrections;
    /**
     * Base that the current filter is applied to; separate from the parent class's cache bitmap.
     */
    private Bitmap mCacheBitmap;
    private Bitmap mDrawBitmap;
    private int mFilter;
    private Paint mPaint;

    MultiTouchColorView(MultiTouchView parent) {
        super(parent);

        mCorrections = new ArrayList<>();
    }

    /**
     * An unknown filter returns the input itself.
     */
    private Bitmap getBitmap(Bitmap cacheBitmap, int filter, float amount) {
        Bitmap result;
        switch (filter) {
            case Filter.BRIGHTNESS:
                result = new FilterBuilder(getContext(), cacheBitmap).addBrightness(amount).apply();
                break;
            case Filter.CONTRAST:
                result = new FilterBuilder(getContext(), cacheBitmap).addContrast(amount).apply();
                break;
            case Filter.BLUR:
                result = new FilterBuilder(getContext(), cacheBitmap).addBlur(amount).apply();
                break;
            case Filter.SHARPEN:
                result = new FilterBuilder(getContext(), cacheBitmap).addSharpen(amount).apply();
                break;
            case Filter.SATURATION:
                result = new FilterBuilder(getContext(), cacheBitmap).addSaturation(amount).apply();
                break;
            case Filter.RED:
                result = new FilterBuilder(getContext(), cacheBitmap).adjustRed(amount).apply();
                break;
            case Filter.GREEN:
                result = new FilterBuilder(getContext(), cacheBitmap).adjustGreen(amount).apply();
                break;
            case Filter.BLUE:
                result = new FilterBuilder(getContext(), cacheBitmap).adjustBlue(amount).apply();
                break;
            default:
                result = cacheBitmap;
                break;
        }

        return result;
    }

    @Override
    void draw(Canvas canvas, Bitmap cacheBitmap) {
        canvas.drawBitmap(mDrawBitmap, 0, 0, mPaint);
    }

    @Override
    void loadResources() {
        super.loadResources();

        mCacheBitmap = getParent().getLayerBitmap(this);
        // A mutable ARGB_8888 copy, so the shown image starts equal to the layer without being the
        // same bitmap.
        mDrawBitmap = mCacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    void releaseResources() {
        mCacheBitmap = null;
        mPaint = null;
    }

    private void setFilterInt(int filter, float amount) {
        mDrawBitmap = getBitmap(mCacheBitmap, filter, amount);
        mFilter = filter;
    }

    void setFilter(int filter, float amount) {
        // The draw bitmap is kept, and since NONE differs from every filter, the next filter will
        // stack on the current result.
        if (filter == Filter.NONE) {
            mFilter = filter;
            return;
        }

        // mFilter is 0 only before any filter is set or during undo replay. Saturation then
        // brightness applies brightness to the saturated image.
        if (mFilter != 0 && filter != mFilter) {
            // Update the cache bitmap.
            mCacheBitmap = mDrawBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (filter != mFilter) {
            mCorrections.add(new ColorCorrection(filter, amount));
            addToHistory(new UndoableRedoable() {
                @Override
                public boolean undo() {
                    if (mCorrections.size() == 0) {
                        return false;
                    }

                    mCorrections.remove(mCorrections.size() - 1);
                    // Undo reloads the layer bitmap and replays the remaining corrections in
                    // order, each on the result of the one before, as they were made.
                    loadResources();
                    mFilter = 0;
                    for (ColorCorrection correction : mCorrections) {
                        // Each replayed correction uses the previous output as its base.
                        mCacheBitmap = mDrawBitmap;
                        setFilterInt(correction.filter, correction.amount);
                    }

                    return true;
                }

                @Override
                public boolean redo() {
                    return false;
                }
            });
        } else if (mCorrections.size() > 0) {
            // Keeps the final amount so an undo replay reproduces it.
            mCorrections.get(mCorrections.size() - 1).amount = amount;
        }

        // Always built from the base, not the last output, so moving brightness from 0.2 to 0.3
        // applies 0.3 once.
        setFilterInt(filter, amount);
        invalidate();
    }

    private class ColorCorrection {
        int filter;
        float amount;

        ColorCorrection(int filter, float amount) {
            this.filter = filter;
            this.amount = amount;
        }
    }

    class Filter {
        /**
         * No constant is 0, so mFilter's starting value of 0 means no filter has been set yet.
         */
        static final int NONE = 1;
        static final int SATURATION = 2;
        static final int BRIGHTNESS = 3;
        static final int CONTRAST = 4;
        static final int BLUR = 5;
        static final int RED = 6;
        static final int GREEN = 7;
        static final int BLUE = 8;
        static final int SHARPEN = 9;
    }
}
