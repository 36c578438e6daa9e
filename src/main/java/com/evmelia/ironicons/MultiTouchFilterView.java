package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Shows the layer through one of ImageFilters' filters, by id; 65 is no filter. The vignette (2)
 * and rounded corners (3) take a strength of 1..100 (0 uses the filter's default), and the border
 * (17) takes the view's colour. Each change to another filter is an undo step back to the one
 * before; changing only the strength or colour is not.
 */
class MultiTouchFilterView extends MultiTouchChildView {
    private int mFilter;
    private int mAmount;
    private Bitmap mCacheBitmap;
    private Bitmap mFilterBitmap;

    MultiTouchFilterView(MultiTouchView parent, int filter) {
        super(parent);
        // mAmount starts at 0, so the vignette and corners use their default strength until a
        // strength is set.
        mFilter = filter;
        setColor(Color.WHITE);
        // The strength slider starts at a quarter of the size: the middle of its 1..100 range.
        setSize(200);
    }

    /**
     * An undo step is added only when the filter id changes. The old filter and strength are
     * captured before setFilter overwrites them.
     */
    void applyFilter(int filter, int amount) {
        if (filter != mFilter) {
            final int previousFilter = mFilter;
            final int previousAmount = mAmount;
            addToHistory(new UndoableRedoable() {
                @Override
                public boolean undo() {
                    setFilter(previousFilter, previousAmount);
                    return true;
                }

                @Override
                public boolean redo() {
                    return false;
                }
            });
        }
        setFilter(filter, amount);
    }

    private void setFilter(int filter, int amount) {
        mFilter = filter;
        mAmount = amount;
        render();
    }

    private void render() {
        // Until loadResources has fetched the layer, setFilter only stores the values and nothing
        // is rendered.
        if (mCacheBitmap == null) {
            return;
        }
        // Read again each time: an undo beneath this view may have changed the layer since.
        Bitmap bitmap = mCacheBitmap = getParent().getLayerBitmap(this);
        switch (mFilter) {
            case 65:
                // No filter: draw shows the layer as it is now.
                mFilterBitmap = null;
                break;
            case 2:
                mFilterBitmap = mAmount > 0
                        ? ImageFilters.applyVignette(bitmap, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, mAmount)
                        : ImageFilters.applyFilter(getContext(), bitmap, mFilter);
                break;
            case 3:
                // The strength is the corner radius in percent of half the shorter side.
                mFilterBitmap = mAmount > 0
                        ? ImageFilters.applyRoundCorners(bitmap, mAmount / 100f * Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f)
                        : ImageFilters.applyFilter(getContext(), bitmap, mFilter);
                break;
            case 17:
                mFilterBitmap = ImageFilters.addBorder(bitmap, getResources(), getColor());
                break;
            default:
                mFilterBitmap = ImageFilters.applyFilter(getContext(), bitmap, mFilter);
                break;
        }
        invalidate();
    }

    @Override
    void draw(Canvas canvas, Bitmap cacheBitmap) {
        // Nothing is drawn under the result, so the corners a mask cuts away stay transparent.
        canvas.drawBitmap(mFilterBitmap != null ? mFilterBitmap : cacheBitmap, 0, 0, mAntiAliasPaint);
    }

    @Override
    boolean isUseless() {
        // With id 65 the view draws the layer unchanged, so only that id counts as useless.
        return mFilter == 65;
    }

    @Override
    void loadResources() {
        mCacheBitmap = getParent().getLayerBitmap(this);
        render();
    }

    @Override
    void releaseResources() {
        mCacheBitmap = null;
        mFilterBitmap = null;
    }

    @Override
    void setColor(int color) {
        super.setColor(color);
        // Only the border uses the colour, so other filters skip the costly re-render.
        if (mFilter == 17) {
            render();
        }
    }

    @Override
    boolean shouldDrawAncestors() {
        return false;
    }
}
