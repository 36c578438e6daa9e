/*
 * Draws a square coloured with the current hue, with saturation across and value falling downward,
 * and a ring at the chosen point. mHsv holds hue, saturation and value, and mAlpha holds the
 * alpha. setHue, setValues and touches change them, and getColor combines them. The shader is
 * sized from mBox, so nothing is drawn or picked until onSizeChanged has laid the box out. A
 * linked Swatch gets the colour after each hue change or touch.
 */
package com.evmelia.ironicons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * The saturation/value square of ColorChooserView: saturation grows to the right and value
 * upward, for the hue the strip beside it sets. Touching it picks a colour and shows it in the
 * swatch.
 */
class ColorChooserBox extends View {

    /**
     * Hue in degrees, saturation and value from 0 to 1; starts at hue 0, fully saturated and
     * bright.
     */
    private final float[] mHsv = {0f, 1f, 1f};
    private int mAlpha = 0xFF;
    private Swatch mSwatch;
    private final Paint mBoxPaint;
    private final Paint mMarkerPaint;
    private final RectF mBox = new RectF();
    private final float mMarkerRadius;

    ColorChooserBox(Context context) {
        super(context);
        mBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerRadius = 6 * getResources().getDisplayMetrics().density;
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        mMarkerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    void setSwatch(Swatch swatch) {
        mSwatch = swatch;
    }

    void setHue(int hue) {
        mHsv[0] = hue;
        updateShader();
        updateSwatch();
        invalidate();
    }

    int getColor() {
        return Color.HSVToColor(mAlpha, mHsv);
    }

    /**
     * Takes hue, saturation and value from hsv, and the alpha from color.
     */
    void setValues(int color, float[] hsv) {
        // Only the alpha of color is used; hsv must hold at least three values.
        mAlpha = Color.alpha(color);
        mHsv[0] = hsv[0];
        mHsv[1] = hsv[1];
        mHsv[2] = hsv[2];
        updateShader();
        invalidate();
    }

    private void updateSwatch() {
        if (mSwatch != null) {
            mSwatch.setColor(ColorUtils.setAlphaComponent(getColor(), mAlpha));
        }
    }

    private void updateShader() {
        // Before the first layout there is nothing to size the gradients to; onSizeChanged calls
        // this again.
        if (mBox.isEmpty()) {
            return;
        }
        // Multiplying white-to-black downward by white-to-hue rightward gives the pure hue at the
        // top right, white at the top left and black along the bottom.
        Shader value = new LinearGradient(mBox.left, mBox.top, mBox.left, mBox.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(mBox.left, mBox.top, mBox.right, mBox.top,
                Color.WHITE, Color.HSVToColor(new float[]{mHsv[0], 1f, 1f}), Shader.TileMode.CLAMP);
        mBoxPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBox.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBox.isEmpty()) {
            return;
        }
        canvas.drawRect(mBox, mBoxPaint);

        // The inverse of the touch mapping: saturation 0.25 in a 200 px box puts the ring 50 px
        // from the left edge.
        float x = mBox.left + mHsv[1] * mBox.width();
        float y = mBox.top + (1 - mHsv[2]) * mBox.height();
        // A light ring on dark colours, a dark one on light colours.
        mMarkerPaint.setColor(mHsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(x, y, mMarkerRadius, mMarkerPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (mBox.isEmpty()) {
                    return true;
                }
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Clamped so a drag outside pins the ring to the edge; x 250 in a box from 0 to
                // 200 gives saturation 1.
                mHsv[1] = Math.max(0f, Math.min(1f, (event.getX() - mBox.left) / mBox.width()));
                mHsv[2] = Math.max(0f, Math.min(1f, 1 - (event.getY() - mBox.top) / mBox.height()));
                updateSwatch();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
