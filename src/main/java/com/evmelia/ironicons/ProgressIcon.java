/*
 * Draws a progress indicator: a mask shape, a coloured pie wedge kept only where the mask has
 * pixels, and an icon drawn over both. setProgress maps a fraction to a sweep angle and schedules
 * a redraw. onSizeChanged fits both drawables to the view and sizes the wedge's bounding box.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

public class ProgressIcon extends View {

    private Paint mPaint;
    private Drawable mMaskDrawable;
    private Drawable mIconDrawable;
    private RectF mRect;
    private float mAngle;


    public ProgressIcon(Context context) {
        super(context);
        initialize();
    }

    public ProgressIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ProgressIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // With a software layer the SRC_IN wedge composites against the mask drawn into this
        // view's own layer, so only mask pixels take the colour.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Resources.Theme theme = getContext().getTheme();
        mMaskDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_progress_mask, theme);
        mIconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_progress_icon, theme);
        mPaint = new Paint();
        mPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.light_purple, theme));
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mMaskDrawable.draw(canvas);
        // The sweep starts at 0 degrees, the 3 o'clock position, and runs clockwise through mAngle
        // degrees.
        canvas.drawArc(mRect, 0, mAngle, true, mPaint);

        mIconDrawable.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mMaskDrawable.setBounds(0, 0, w, h);
        mIconDrawable.setBounds(0, 0, w, h);
        float cx = ((float)w) / 2;
        float cy = ((float)h) / 2;
        // The radius is the half-diagonal, so the wedge's circle reaches every corner. For 100x60:
        // cx 50, cy 30, r about 58.3, giving a rect of about (-8.3, -28.3, 108.3, 88.3).
        float r = (float)Math.sqrt(Math.pow(cx, 2) + Math.pow(cy, 2));
        mRect.left = cx - r;
        mRect.right = cx + r;
        mRect.top = cy - r;
        mRect.bottom = cy + r;
    }

    void setProgress(float progress) {

        // Progress 0.25 gives 90 degrees and 1 gives a full circle. postInvalidateOnAnimation lets
        // this be called off the UI thread.
        mAngle = 360 * progress;
        postInvalidateOnAnimation();
    }
}
