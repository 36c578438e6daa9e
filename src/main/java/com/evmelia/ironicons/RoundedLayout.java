/*
 * A LinearLayout whose whole drawing, its background and children included, is clipped to a
 * rounded rectangle that is rebuilt at each size change. The rectangle is inset by the corner
 * radius on every side, so a band as wide as the radius around the edge is never drawn.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

public class RoundedLayout extends LinearLayout {
    private Path mClipPath;
    private int mRadius;

    public RoundedLayout(Context context) {
        super(context);
        init();
    }

    public RoundedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundedLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // draw is overridden to apply the clip, and drawing goes through a software layer.
        setWillNotDraw(false);

        mRadius = (int) getResources().getDimension(R.dimen.rounded_layout_radius);
        mClipPath = new Path();
        // Before layout the width and height are 0, so this first rectangle runs from radius to
        // -radius; onSizeChanged replaces it once the size is known.
        mClipPath.addRoundRect(new RectF(mRadius, mRadius, getWidth() - mRadius, getHeight() - mRadius),
                mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The clip is set before super.draw so the background and every child are cut to the
        // shape, then the canvas is restored for later drawing.
        int count = canvas.save();
        canvas.clipPath(mClipPath);
        super.draw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClipPath = new Path();
        // With w 200, h 100 and radius 16, the clip spans 16..184 across and 16..84 down, with
        // corners of radius 16.
        mClipPath.addRoundRect(new RectF(mRadius, mRadius, w - mRadius, h - mRadius),
                mRadius, mRadius, Path.Direction.CW);
    }
}
