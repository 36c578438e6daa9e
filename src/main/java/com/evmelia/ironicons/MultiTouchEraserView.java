/*
 * Erases the layer along stroked paths: the finished strokes in the inherited path history and the
 * current stroke are all drawn with a CLEAR transfer mode, so their pixels become transparent.
 * Each stroke keeps its own brush size.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

class MultiTouchEraserView extends MultiTouchPaintView
{
    // Instance variables
    private final Paint mPaint;

    // Constructor
    MultiTouchEraserView(MultiTouchView parent)
    {
        super(parent);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.TRANSPARENT);
        // CLEAR writes transparent pixels wherever the stroke covers, whatever the paint's color.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    // Draw the erased paths
    void draw(Canvas c, Bitmap bitmap)
    {
        // Draw the paths to the canvas
        for(PathData p : mPathHistory)
        {
            setPaint(p, mPaint);
            c.drawPath(p.path, mPaint);
        }

        // The stroke still in progress is drawn after the history so it shows while the finger is
        // down.
        setPaint(mPathData, mPaint);
        c.drawPath(mPathData.path, mPaint);
    }

    // Set a path's paint style for drawing
    void setPaint(PathData d, Paint p)
    {
        // Only the stroke width changes per path, taken from that path's brush size, and it is set
        // on mPaint itself.
        mPaint.setStrokeWidth(d.brushSize);
    }
}
