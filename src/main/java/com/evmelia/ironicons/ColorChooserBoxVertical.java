/*
 * Draws a vertical strip of hues with a thin black bar at the current hue, and turns touches into
 * a hue from 0 to 359. A touch sets its own hue and pushes it to the linked ColorChooserBox, which
 * redraws its square. setHue alone only redraws the strip. The gradient is built in onSizeChanged,
 * so drawing and touches wait for the first layout.
 */
package com.evmelia.ironicons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

/**
 * The hue strip of ColorChooserView, 0 at the top to 359 at the bottom. Touching it sets the hue
 * of the linked saturation/value box.
 */
class ColorChooserBoxVertical extends View {

    private int mHue;
    private ColorChooserBox mColorBox;
    private final Paint mStripPaint;
    private final Paint mMarkerPaint;
    private final RectF mStrip = new RectF();

    ColorChooserBoxVertical(Context context) {
        super(context);
        mStripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setColor(Color.BLACK);
        mMarkerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    void setColorBox(ColorChooserBox box) {
        mColorBox = box;
    }

    int getHue() {
        return mHue;
    }

    void setHue(int hue) {
        // Touches above or below the strip are pinned to the ends.
        mHue = Math.max(0, Math.min(359, hue));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mStrip.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        int[] colors = new int[7];
        for (int i = 0; i < colors.length; i++) {
            // Seven evenly spread stops at 0, 60 … 300 and 0 again, so the strip runs from red
            // through yellow, green, cyan, blue and magenta back to red.
            colors[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1f, 1f});
        }
        mStripPaint.setShader(new LinearGradient(0, mStrip.top, 0, mStrip.bottom, colors, null,
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mStrip.isEmpty()) {
            return;
        }
        canvas.drawRect(mStrip, mStripPaint);
        // Hue 180 in a 360 px strip puts the bar 180 px below the top.
        float y = mStrip.top + mHue / 360f * mStrip.height();
        canvas.drawRect(mStrip.left, y - 2, mStrip.right, y + 2, mMarkerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mStrip.isEmpty()) {
                    return true;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                // A touch 90 px down a 360 px strip gives hue 90; the cast truncates fractions.
                setHue((int) ((event.getY() - mStrip.top) / mStrip.height() * 360));
                if (mColorBox != null) {
                    // Passes the clamped hue, not the raw touch value.
                    mColorBox.setHue(mHue);
                }
                return true;
            default:
                return true;
        }
    }
}
