/*
 * Brush that softens both the path and the tool preview with a blur whose radius is the brush size
 * scaled by the remaining share of intensity, so higher intensity gives harder edges.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;

class MultiTouchBrushAirBrush extends MultiTouchBrush {

    MultiTouchBrushAirBrush() {
        super();
    }

    private MultiTouchBrushAirBrush(MultiTouchBrushAirBrush brush) {
        super(brush);
    }

    @Override
    MultiTouchBrush copy() {
        return new MultiTouchBrushAirBrush(this);
    }

    @Override
    void drawTool(Context context, Canvas canvas, int x, int y, int size) {
        // The blur radius shrinks as the intensity grows.
        float radius = getBrushSize() * (1 - getFractionalIntensity(getIntensity()));
        // Size 20 at intensity 50 gives radius 10; at intensity 100 the radius is 0 and null
        // clears any blur instead of building a filter.
        BlurMaskFilter filter = radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null;
        mToolPaint.setMaskFilter(filter);
        mToolPaint.setColor(getColor());
        mToolPaint.setStrokeWidth(getBrushSize());
        canvas.drawCircle(x, y, size, mToolPaint);
    }

    @Override
    void releaseResources() {
        super.releaseResources();
    }

    @Override
    void setPaint(Context context, PathData pathData, Paint paint) {
        super.setPaint(context, pathData, paint);

        // A color filter left on the shared paint would otherwise tint the stroke.
        paint.setColorFilter(null);

        // The blur radius shrinks as the intensity of the path grows.
        float radius = pathData.brushSize * (1 - getFractionalIntensity(pathData.intensity));
        BlurMaskFilter filter = radius > 0 ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null;
        paint.setMaskFilter(filter);
        // The preview paint takes the same blur as the path so the tool shows how the stroke will
        // look.
        mToolPaint.setColorFilter(null);
        mToolPaint.setMaskFilter(filter);
    }
}
