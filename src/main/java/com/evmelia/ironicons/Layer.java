/*
 * Keeps an ordered stack of edit children over an optional base bitmap, with a cache bitmap
 * holding the combined result of the applied children. Only the top child can be unapplied: adding
 * a child first finalizes the current top, drawing it into the cache and saving a snapshot on it.
 * Snapshots serve three uses: they feed the next child's input through getBitmap(child), they
 * rebuild the cache when a child is removed, and they become the new base when popLastChild drops
 * the oldest child.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

class Layer implements Iterable<MultiTouchChildView> {

    /**
     * Oldest first: index 0 is the bottom child and the last element is the top.
     */
    private final ArrayList<MultiTouchChildView> mChildren;
    /**
     * mCacheBitmap holds the result after the latest applied child; mBaseBitmap is the starting
     * image and may be null.
     */
    private Bitmap mCacheBitmap, mBaseBitmap;
    /**
     * mPaint is handed out to callers through getPaint; mAntiAliasPaint is used only for the
     * layer's own bitmap blits.
     */
    private final Paint mPaint, mAntiAliasPaint;
    private final int mWidth, mHeight;

    Layer(@Nullable Bitmap bitmap, int width, int height) {
        mChildren = new ArrayList<>();
        mWidth = width;
        mHeight = height;
        mCacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null)
            mBaseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAntiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private int getIndexForChild(MultiTouchChildView child) {
        return mChildren.indexOf(child);
    }

    void addChild(MultiTouchChildView child) {
        // Finalizing first keeps at most one child unapplied, and that child is always the top.
        finalizeTopChild();
        mChildren.add(child);
    }

    /*
    Will draw the top child on the canvas
     */
    void dispatchDraw(Canvas canvas) {
        MultiTouchChildView head = getTopChild();
        if (head != null) {
            if (!head.isApplied()) {
                // An unapplied top is drawn live from its source: the base if it is the bottom
                // child and a base exists, otherwise the cache holding the children below it.
                head.dispatchDraw(canvas, mBaseBitmap != null && getIndexForChild(head) == 0 ?
                        mBaseBitmap : mCacheBitmap);
            } else {
                canvas.drawBitmap(mCacheBitmap, 0, 0, mAntiAliasPaint);
            }
        } else if (mBaseBitmap != null) {
            canvas.drawBitmap(mBaseBitmap, 0, 0, mAntiAliasPaint);
        }
    }

    /*
    If top child isn't already drawn it is now and the child's resources are released
     */
    void finalizeTopChild() {
        MultiTouchChildView head = getTopChild();
        if (head != null) {
            // A useless child is removed instead of applied, and the removal rebuilds the cache.
            if (head.isUseless()) {
                removeChild(head);
            } else if (!head.isApplied()) {
                head.apply();
                boolean useBase = mBaseBitmap != null && getIndexForChild(head) == 0;
                // A child that does not draw ancestors renders into a fresh blank bitmap that
                // replaces the cache, so only what it draws from its source survives; otherwise it
                // paints over the existing cache in place.
                if (!head.shouldDrawAncestors()) {
                    Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                            Bitmap.Config.ARGB_8888);
                    head.dispatchDraw(new Canvas(bitmap), useBase ? mBaseBitmap : mCacheBitmap);
                    mCacheBitmap = bitmap;
                } else {
                    head.dispatchDraw(new Canvas(mCacheBitmap), useBase ? mBaseBitmap : mCacheBitmap);
                }
                // An immutable snapshot of the cache after this child; updateCacheBitmap,
                // getBitmap(child) and popLastChild read it later.
                head.setCacheBitmap(mCacheBitmap.copy(Bitmap.Config.ARGB_8888, false));
                head.releaseChildResources();
                head.changesApplied();
            }
        }
    }

    /*
    Will get the cache bitmap of child below the passed in one
     */
    @NonNull
    Bitmap getBitmap(MultiTouchChildView child) {
        // A child not in the layer gives -1 and falls through to the base or a blank bitmap.
        // Copies are mutable so the caller can draw on them.
        int indexOfChild = getIndexForChild(child);
        if (indexOfChild > 0) {
            MultiTouchChildView previousChild = mChildren.get(indexOfChild - 1);
            Bitmap bitmap = previousChild.getCacheBitmap();
            if (bitmap != null)
                return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (mBaseBitmap != null) {
            return mBaseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
    }

    int getChildCount() {
        return mChildren.size();
    }

    int getHeight() {
        return mHeight;
    }

    Paint getPaint() {
        return mPaint;
    }

    MultiTouchChildView getTopChild() {
        // Returns null when the layer has no children.
        return mChildren.size() == 0 ? null : mChildren.get(mChildren.size() - 1);
    }

    int getWidth() {
        return mWidth;
    }

    @NonNull
    @Override
    public Iterator<MultiTouchChildView> iterator() {
        return mChildren.iterator();
    }

    /*
    Will pop the oldest child
     */
    void popLastChild() {
        if (mChildren.size() > 0) {
            // Removes the bottom child without updating the cache, since the cache already
            // includes its changes. Its snapshot becomes the base for the new bottom child.
            MultiTouchChildView removed = mChildren.remove(0);
            Bitmap snapshot = removed.getCacheBitmap();
            if (snapshot != null)
                mBaseBitmap = snapshot.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /*
    Will remove the passed in child and update the cache bitmap
     */
    void removeChild(MultiTouchChildView child) {
        if (mChildren.remove(child)) {
            updateCacheBitmap();
        }
    }

    /*
    Will update mCacheBitmap to reflect all of the children's changes
     */
    void updateCacheBitmap() {
        // Snapshots hold all changes up to their child, so after clearing, only the newest applied
        // snapshot, found by scanning from the top, is drawn; the base is used only if no applied
        // child has one.
        final Canvas canvas = new Canvas(mCacheBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = mChildren.size() - 1; i >= 0; --i) {
            MultiTouchChildView child = mChildren.get(i);
            if (child.isApplied()) {
                Bitmap cacheBitmap = child.getCacheBitmap();
                if (cacheBitmap != null) {
                    canvas.drawBitmap(cacheBitmap, 0, 0, mAntiAliasPaint);
                    return;
                }
            }
        }
        if (mBaseBitmap != null)
            canvas.drawBitmap(mBaseBitmap, 0, 0, mAntiAliasPaint);
    }

    /**
     * Crops the source to bounds by drawing it at a negative offset. For example, left 20, top 30,
     * width 100 and height 50 give a 100x50 bitmap whose origin shows source pixel (20,30). The
     * crop becomes a mutable base, and the cache starts empty.
     */
    Layer(Bitmap bitmap, RectF bounds) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAntiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap croppedBitmap = Bitmap.createBitmap((int) bounds.width(), (int) bounds.height(),
                bitmap.getConfig());
        Canvas canvas = new Canvas(croppedBitmap);
        canvas.drawBitmap(bitmap, -bounds.left, -bounds.top, mAntiAliasPaint);
        mChildren = new ArrayList<>();
        mWidth = (int) bounds.width();
        mHeight = (int) bounds.height();
        mCacheBitmap = Bitmap.createBitmap(mWidth, mHeight, bitmap.getConfig());
        mBaseBitmap = croppedBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        MultiTouchChildView child = getTopChild();
        // The cache is used once there is more than one child or the single child is applied; a
        // lone unapplied child's live changes are left out. With no children the result is the
        // base, or transparent if there is none.
        if (mChildren.size() > 1 || (child != null && child.isApplied())) {
            canvas.drawBitmap(mCacheBitmap, 0, 0, mAntiAliasPaint);
        } else if (mBaseBitmap != null) {
            canvas.drawBitmap(mBaseBitmap, 0, 0, mAntiAliasPaint);
        }
        return bitmap;
    }
}
