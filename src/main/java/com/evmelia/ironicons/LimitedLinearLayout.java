/*
 * A LinearLayout with an optional height cap, taken from the first LimitedLinearLayout styleable
 * attribute or set through setMaxHeight. A cap of zero or less means no limit. onMeasure lowers an
 * AT_MOST bound to the cap and turns UNSPECIFIED into AT_MOST cap, and leaves EXACTLY specs
 * unchanged. For example, a parent AT_MOST 800 px with a 500 px cap measures as AT_MOST 500, and a
 * parent AT_MOST 300 stays at 300.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class LimitedLinearLayout extends LinearLayout {
    private int maxHeight;

    public LimitedLinearLayout(Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        init(attributeSet);
    }

    private void init(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.LimitedLinearLayout);
            // Reads index 0 of the styleable; the default 0 leaves the layout uncapped, as it is
            // when no attributes are given.
            maxHeight = ta.getDimensionPixelSize(0, 0);
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!(maxHeight <= 0)) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);

            int height = heightMeasureSpec;

            if (mode == MeasureSpec.AT_MOST) {
                height = MeasureSpec.makeMeasureSpec(Math.min(size, maxHeight), MeasureSpec.AT_MOST);
            } else if (mode == MeasureSpec.UNSPECIFIED) {
                // With UNSPECIFIED there is no parent bound, so maxHeight alone is the cap.
                height = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }

            heightMeasureSpec = height;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int height) {
        maxHeight = height;
        // The new cap takes effect only on the next measure pass, which requestLayout schedules.
        requestLayout();
    }

    public LimitedLinearLayout(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(attributeSet);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LimitedLinearLayout(Context context, @Nullable AttributeSet attributeSet, int defStyleAttr,
                               int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        init(attributeSet);
    }
}
