/*
 * A ScrollView whose height is capped at the max_contact_scrollview_height dimension. onMeasure
 * replaces the incoming height spec with AT_MOST that size, so the view grows with its content up
 * to the cap and scrolls beyond it. The cap replaces the parent's own height limit instead of
 * being combined with it.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

public class LimitScrollView extends ScrollView {
    public LimitScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getResources().getDimensionPixelSize(R.dimen.max_contact_scrollview_height);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public LimitScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LimitScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LimitScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
