/*
 * A RelativeLayout drawn inside a rounded rectangle as large as the view, with an outline in the
 * theme's trim color stroked over its content. The path is rebuilt on each size change, and draw
 * clips to it, draws the layout, then strokes the same path before restoring the canvas.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

public class RoundedRelativeLayout extends RelativeLayout {
    private Path mPath;
    private float mRadius;
    private Paint mPaint;

    public RoundedRelativeLayout(Context context) {
        super(context);
        init();
    }

    public RoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RoundedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mPath = new Path();
        // The radius in whole pixels; onSizeChanged uses it for both corner radii.
        mRadius = getResources().getDimensionPixelSize(R.dimen.popup_radius);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        TypedValue attr = new TypedValue();
        // Theme references are resolved, and attr.data is then used directly as the color value.
        getContext().getTheme().resolveAttribute(R.attr.trimColor, attr, true);

        mPaint = new Paint();
        mPaint.setColor(attr.data);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.popup_border_size));
    }

    @Override
    public void draw(Canvas canvas) {
        if (mPath == null) {
            super.draw(canvas);
        } else {
            int restoreCount = canvas.save();
            canvas.clipPath(mPath, Region.Op.INTERSECT);
            super.draw(canvas);
            // The border is stroked after the children so it sits on top. The clip is still set,
            // so the outer half of the stroke is cut off and only its inner half shows.
            canvas.drawPath(mPath, mPaint);
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The path is reused and reset before the new shape is added; a 300 by 120 view gets a
        // rectangle from 0,0 to 300,120 with rounded corners.
        mPath.reset();
        mPath.addRoundRect(new RectF(0, 0, w, h), mRadius, mRadius, Path.Direction.CW);
    }
}
