/*
 * A RelativeLayout that draws its children only inside a rectangle set through setClipping,
 * filling that rectangle with the theme's options color behind them. Until a rectangle is set,
 * dispatchDraw draws no children at all.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class SlidableOptionsContainer extends RelativeLayout {

    private int mBackgroundColor;
    private Rect mClipRect;

    public SlidableOptionsContainer(Context context) {
        super(context);
        init();
    }

    public SlidableOptionsContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SlidableOptionsContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public SlidableOptionsContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        TypedValue attr = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.optionsColor, attr, true);
        // attr.data is used as the fill color.
        mBackgroundColor = attr.data;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no rectangle, none of the children are drawn and the color is not filled.
        if (mClipRect != null) {
            canvas.save();
            canvas.clipRect(mClipRect);
            // The color fills only the clipped rectangle because the clip is set first, then the
            // children are drawn over it inside the same clip.
            canvas.drawColor(mBackgroundColor);
            super.dispatchDraw(canvas);
            canvas.restore();
        }
    }

    void setClipping(Rect rect) {
        // The rectangle object itself is kept, so a change to it shows only after the next redraw.
        // postInvalidate works from any thread and asks for that redraw.
        mClipRect = rect;
        postInvalidate();
    }
}
