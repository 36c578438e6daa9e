/*
 * Draws a solid horizontal line under each list item. getItemOffsets reserves divider_height
 * pixels below every child, and onDraw fills that strip with the theme's dividerColor across the
 * list's padded width.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final Paint mPaint;
    private final int mHeight;
    private final Rect mBounds;

    RecyclerViewDivider(final Context context) {
        mHeight = context.getResources().getDimensionPixelSize(R.dimen.divider_height);
        final TypedValue value = new TypedValue();
        // With resolveRefs set to true, a reference to a color resource is followed, so data holds
        // the final color value.
        context.getTheme().resolveAttribute(R.attr.dividerColor, value, true);
        final int color = value.data;
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
        mBounds = new Rect();
    }

    @Override
    public void getItemOffsets(@NonNull final Rect outRect, @NonNull final View view,
                               @NonNull final RecyclerView parent, @NonNull final RecyclerView.State state) {
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int paddingLeft = parent.getPaddingLeft();
        final int paddingRight = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            c.save();
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            // Adding translationY keeps the line under a child that is being slid. The strip
            // covers the bottom mHeight pixels of the decorated bounds, for example y 478 to 480
            // for bottom 480 and a 2 px height, between paddingLeft and width minus paddingRight.
            final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - mHeight;
            c.drawRect(paddingLeft, top, paddingRight, bottom, mPaint);
            c.restore();
        }
    }
}
