/*
 * A view that draws one bitmap, either scaled to fit or cropped to fill the space it is given.
 * onMeasure derives a scale from the available width and height, capped by setMaxHeight and
 * defaulting to a 200 dp height when unconstrained. It then sets the drawable bounds and the crop
 * offsets mDx and mDy, which onDraw applies by shifting the canvas. Each setter requests layout so
 * the scale is recomputed.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;

public class LinkImageView extends View {
    /**
     * 200 dp converted to pixels; static, so it is shared by all instances and rewritten by each
     * constructor.
     */
    private static int mLinkHeight;

    private static final int LINK_HEIGHT = 200;

    /**
     * Zero or less means no extra height cap.
     */
    private int mMaxHeight;

    /**
     * Crop offsets that centre the oversized drawable; zero in fit mode.
     */
    private float mDx;
    private float mDy;

    /**
     * Once set by setCenterScaleType, nothing in this class clears it.
     */
    private boolean mCenterScaleType;

    private BitmapDrawable mDrawable;

    public LinkImageView(Context context) {
        super(context);
        mLinkHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINK_HEIGHT, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawable != null) {
            canvas.save();
            // Shifting by the negative offsets puts the middle of the drawable in view; save and
            // restore keep the shift from affecting later drawing.
            canvas.translate(-mDx, -mDy);
            mDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mDrawable == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        int dw = mDrawable.getIntrinsicWidth();
        int dh = mDrawable.getIntrinsicHeight();

        int maxWidth;
        int maxHeight;

        // With no width limit the bitmap's own width is used; with no height limit the 200 dp
        // default applies.
        switch (MeasureSpec.getMode(widthSpec)) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                maxWidth = MeasureSpec.getSize(widthSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                maxWidth = dw;
                break;
        }

        switch (MeasureSpec.getMode(heightSpec)) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                maxHeight = MeasureSpec.getSize(heightSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                maxHeight = mLinkHeight;
                break;
        }

        if (mMaxHeight > 0) {
            maxHeight = Math.min(mMaxHeight, maxHeight);
        }

        float scale;
        float scaledWidth;
        float scaledHeight;

        if (mCenterScaleType) {
            scale = BitmapRepository.getScale(maxWidth, maxHeight, dw, dh);
            mDx = 0;
            mDy = 0;
            scaledWidth = dw * scale;
            scaledHeight = dh * scale;
        } else {
            scale = BitmapRepository.getCropScale(maxWidth, maxHeight, dw, dh);
            scaledWidth = dw * scale;
            scaledHeight = dh * scale;
            // If the scale makes a 400x400 image for a 400x200 box, mDx is 0 and mDy is 100, so
            // the middle 200 rows are shown.
            mDx = (scaledWidth - maxWidth) * .5f;
            mDy = (scaledHeight - maxHeight) * .5f;
        }

        // Width is rounded up while height is truncated.
        mDrawable.setBounds(0, 0, (int) Math.ceil(scaledWidth), (int) scaledHeight);

        // Fit mode measures to the scaled image; crop mode fills the whole available box.
        if (mCenterScaleType) {
            setMeasuredDimension((int) scaledWidth, (int) scaledHeight);
        } else {
            setMeasuredDimension(maxWidth, maxHeight);
        }
    }

    public void setCenterScaleType() {
        mCenterScaleType = true;
        requestLayout();
    }

    void setImageBitmap(Bitmap bitmap) {
        // Layout is requested because the measured size depends on the bitmap, and invalidate
        // forces a redraw.
        mDrawable = new BitmapDrawable(getResources(), bitmap);
        requestLayout();
        invalidate();
    }

    public void setMaxHeight(int mMaxHeight) {
        this.mMaxHeight = mMaxHeight;
        requestLayout();
    }
}
