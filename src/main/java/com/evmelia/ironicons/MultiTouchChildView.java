/*
 * Base for a layer or tool shown inside a MultiTouchView: it keeps its size, cache bitmap, color
 * and size index, and hands invalidation, history and context to the parent. loadChildResources
 * must come before releaseChildResources, because loading registers a keyboard listener with the
 * MainActivity context and release removes that same instance. dispatchDraw clips to the child's
 * area, paints the cache bitmap or clears the canvas, then calls the subclass's draw.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.annotation.CallSuper;

abstract class MultiTouchChildView {
    private MultiTouchView mParent;
    private boolean mApplied;
    private boolean mResourcesLoaded;
    static final int MIN_WIDTH = 1280;
    static final int MIN_HEIGHT = 1024;
    private int mWidth;
    private int mHeight;
    private Bitmap mCacheBitmap;
    private int mColor;
    private int mSize;
    private MainActivity.KeyboardChangeListener mKeyboardListener;
    private boolean mKeyboardShowing;
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    private final Handler mHandler;
    Paint mAntiAliasPaint;

    public boolean requireNewSizeAtCreate() {
        return false;
    }

    void onZoom(float zoom) {
    }

    boolean isUseless() {
        return false;
    }

    void cancelOnTouch() {
    }

    MultiTouchChildView(MultiTouchView parent) {
        mParent = parent;
        mHandler = new Handler(Looper.getMainLooper());
        mAntiAliasPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    final void addToHistory(UndoableRedoable undo) {
        getParent().addToHistory(this, undo);
    }

    void undoPerformed() {
    }

    /**
     * Runs applyChanges only once; later calls do nothing.
     */
    final void apply() {
        if (!mApplied) {
            mApplied = true;
            applyChanges();
        }
    }

    void applyChanges() {
    }

    void changesApplied() {
    }

    boolean isApplied() {
        return mApplied;
    }

    /**
     * Returns a new point clamped to 0..width, while assurePointsInBounds changes the point in
     * place and stops at width - 1; x 1300 at width 1280 becomes 1280 here and 1279 there.
     */
    PointF applyBounds(PointF point) {
        PointF result = new PointF();
        result.x = Math.max(0, Math.min(point.x, getWidth()));
        result.y = Math.max(0, Math.min(point.y, getHeight()));

        return result;
    }

    void assurePointsInBounds(PointF point) {
        point.x = Math.max(0, Math.min(point.x, mWidth - 1));
        point.y = Math.max(0, Math.min(point.y, mHeight - 1));
    }

    abstract void draw(Canvas canvas, Bitmap cacheBitmap);

    void dispatchDraw(Canvas canvas, Bitmap cacheBitmap) {
        // restoreToCount with this count undoes the clip and every later save, including any that
        // draw leaves open.
        int count = canvas.save();

        // Clip the bitmap to the same region that is rendered in MultiTouchView.
        if (shouldClip()) {
            canvas.clipRect(0, 0, mWidth, mHeight);
        }

        // Otherwise the canvas is cleared to transparent, so only this child's own drawing shows.
        if (shouldDrawAncestors()) {
            canvas.drawBitmap(cacheBitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
        } else {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        canvas.save();
        draw(canvas, cacheBitmap);

        canvas.restoreToCount(count);
    }

    void drawControls(Canvas canvas, Matrix inverse) {
    }

    void drawTool(Canvas canvas, Matrix inverse) {
    }

    RectF getBounds() {
        return new RectF(0, 0, mWidth, mHeight);
    }

    final Bitmap getCacheBitmap() {
        return mCacheBitmap;
    }

    int getColor() {
        return mColor;
    }

    final Context getContext() {
        return mParent.getContext();
    }

    float getHeight() {
        return mHeight;
    }

    MultiTouchView getParent() {
        return mParent;
    }

    Resources getResources() {
        return mParent.getResources();
    }

    boolean getResourcesLoaded() {
        return mResourcesLoaded;
    }

    int getSize() {
        return mSize;
    }

    float getWidth() {
        return mWidth;
    }

    void invalidate() {
        mParent.invalidate();
    }

    void invalidate(Rect region) {
        mParent.invalidate(region);
    }

    boolean isKeyboardShowing() {
        return mKeyboardShowing;
    }

    /**
     * The context must be a MainActivity or the casts throw. The current keyboard state is read
     * after the listener is added.
     */
    final void loadChildResources() {
        loadResources();
        mResourcesLoaded = true;
        // setKeyboardChange runs before the flag is updated, so an override can still read the old
        // state from isKeyboardShowing.
        mKeyboardListener = showing -> {
            setKeyboardChange(showing);
            mKeyboardShowing = showing;
        };
        ((MainActivity) getContext()).addOnKeyboardChangeListener(mKeyboardListener);
        mKeyboardShowing = ((MainActivity) getContext()).isKeyboardShowing();
    }

    void loadResources() {
    }

    boolean onTouchEvent(MotionEvent event, PointF offset) {
        return false;
    }

    void post(Runnable run) {
        mHandler.post(run);
    }

    void postDelayed(Runnable run, int delay) {
        mHandler.postDelayed(run, delay);
    }

    /**
     * Can be called from any thread; the invalidate itself runs on the main thread.
     */
    void postInvalidate() {
        post(() -> mParent.invalidate());
    }

    boolean removeOnUndo() {
        return false;
    }

    final void releaseChildResources() {
        // The loaded flag is cleared before the subclass releases its resources.
        mResourcesLoaded = false;
        releaseResources();
        ((MainActivity) getContext()).removeOnKeyboardChangeListener(mKeyboardListener);
        mKeyboardListener = null;
    }

    void releaseResources() {
    }

    final void setCacheBitmap(Bitmap cacheBitmap) {
        mCacheBitmap = cacheBitmap;
    }

    void setColor(int color) {
        mColor = color;
    }

    void setKeyboardChange(boolean showing) {
    }

    /**
     * Overrides must call this, or getWidth, getHeight and clipping keep the old size.
     */
    @CallSuper
    void setDimensions(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    final void setParent(MultiTouchView parent) {
        mParent = parent;
    }

    void setSize(int index) {
        mSize = index;
    }

    boolean shouldClip() {
        return true;
    }

    boolean shouldDrawAncestors() {
        return true;
    }

    boolean showZoom() {
        return true;
    }
}
