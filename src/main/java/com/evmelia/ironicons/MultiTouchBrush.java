/*
 * Base for brushes that render one touch path: dispatchDraw and endCurrentPath first let setPaint
 * set the paint from the path's own recorded color and width, then call draw, which paints a
 * one-point path as a circle and a longer path as a stroke. Two paints are kept in step by
 * setColor and setBrushSize: a round-capped stroke paint for the path and a fill paint for the
 * tool preview. Subclasses replace draw, setPaint, drawTool or drawDirectlyToCache to render
 * differently.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

abstract class MultiTouchBrush {
    /**
     * Read as a percentage by getFractionalIntensity, so the default 50 becomes 0.5.
     */
    private int mIntensity = 50;

    private Paint mPaint;
    private int mColor;
    private float mBrushSize = 1f;

    Paint mToolPaint;

    // Reusable objects.
    float[] mPosition;
    float[] mSlope;
    float mDegrees;

    MultiTouchBrush() {
        init();
    }

    /**
     * The setters are used instead of plain field copies so that both paints also get the copied
     * width and color.
     */
    MultiTouchBrush(MultiTouchBrush brush) {
        this();

        setBrushSize(brush.getBrushSize());
        setColor(brush.getColor());
        setIntensity(brush.getIntensity());
    }

    private void init() {
        mPosition = new float[2];
        mSlope = new float[2];

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mToolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mToolPaint.setStyle(Paint.Style.FILL);
        mToolPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    abstract MultiTouchBrush copy();

    final void dispatchDraw(Context context, Canvas canvas, PathData pathData) {
        setPaint(context, pathData, mPaint);
        draw(canvas, pathData, mPaint);
    }

    /**
     * A path with one point has no length to stroke, so a circle with the path's width as its
     * diameter stands in; brushSize 10 gives radius 5.
     */
    void draw(Canvas canvas, PathData activePath, Paint paint) {
        if (activePath.size() == 0) {
            return;
        }

        if (activePath.size() == 1) {
            canvas.drawCircle(activePath.startX, activePath.startY, activePath.brushSize / 2f, paint);
        } else {
            canvas.drawPath(activePath.path, paint);
        }
    }

    void drawTool(Context context, Canvas canvas, int x, int y, int size) {
        mToolPaint.setColor(mPaint.getColor());
        canvas.drawCircle(x, y, size, mToolPaint);
    }

    boolean drawDirectlyToCache() {
        return false;
    }

    /**
     * A brush that does not draw into the cache as it goes paints the finished path into the cache
     * bitmap here once, so it persists after the live drawing stops.
     */
    void endCurrentPath(Context context, Bitmap cacheBitmap, PathData pathData) {
        if (!drawDirectlyToCache()) {
            Canvas canvas = new Canvas(cacheBitmap);
            setPaint(context, pathData, mPaint);
            draw(canvas, pathData, mPaint);
        }
    }

    float getBrushSize() {
        // The stored size can be below 1, but callers always get at least 1; 0.5 reads as 1.
        return Math.max(1, mBrushSize);
    }

    int getColor() {
        return mColor;
    }

    float getFractionalIntensity(int intensity) {
        return (float) intensity / 100f;
    }

    int getIntensity() {
        return mIntensity;
    }

    void loadResources() {}

    Paint getPaint() {
        // Callers get a copy, so their changes do not alter the brush's own paint.
        return new Paint(mPaint);
    }

    void releaseResources() {}

    void setBrushSize(float brushSize) {
        mBrushSize = brushSize;
        mPaint.setStrokeWidth(mBrushSize);
        mToolPaint.setStrokeWidth(mBrushSize);
    }

    void setColor(int color) {
        mColor = color;
        mPaint.setColor(mColor);
        mToolPaint.setColor(mColor);
    }

    void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    /**
     * Color and width come from the path, not from the brush's current settings, so a path keeps
     * the values it was recorded with.
     */
    void setPaint(Context context, PathData pathData, Paint paint) {
        paint.setColor(pathData.color);
        paint.setStrokeWidth(pathData.brushSize);
        // A single point is drawn as a filled circle.
        if (pathData.size() == 1) {
            mPaint.setStyle(Paint.Style.FILL);
        } else {
            mPaint.setStyle(Paint.Style.STROKE);
        }
    }
}
