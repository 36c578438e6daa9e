package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A stand-in view that TransitionBuilder flies between two places: it cross-fades from the start
 * bitmap to the end bitmap as its progress goes from 0 to 1, morphing a round end into a square one.
 */
class GhostView extends View {

    /**
     * START: the start picture is round and squares off as progress rises. END: it starts square
     * and rounds. NONE: it is never clipped round.
     */
    enum RoundType {
        START, END, NONE
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path mPath = new Path();
    private final RectF mBounds = new RectF();
    private Bitmap mStart;
    private Bitmap mEnd;
    private RoundType mRoundType = RoundType.NONE;
    private Rect mClipRect;
    private float mProgress;

    GhostView(Context context) {
        super(context);
        // TransitionBuilder reads and animates these before the view is added to the root layout.
        setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    void setImageBitmap(Bitmap start, Bitmap end, RoundType roundType) {
        mStart = start;
        mEnd = end;
        mRoundType = roundType;
        // The size comes from the start bitmap, else the end one; with both null the view keeps
        // its wrap-content size.
        Bitmap first = start != null ? start : end;
        if (first != null) {
            getLayoutParams().width = first.getWidth();
            getLayoutParams().height = first.getHeight();
        }
        invalidate();
    }

    /**
     * @param clipRect the area, in the root layout's coordinates, outside which nothing is drawn
     */
    void setClipRect(Rect clipRect) {
        mClipRect = clipRect;
        invalidate();
    }

    void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (mClipRect != null) {
            // getX and getY place the view in its parent, the root layout, so subtracting them
            // turns the root-space clip into this view's space.
            canvas.clipRect(mClipRect.left - getX(), mClipRect.top - getY(),
                    mClipRect.right - getX(), mClipRect.bottom - getY());
        }
        mBounds.set(0, 0, getWidth(), getHeight());
        // Half the shorter side gives a circle on a square view. For example, 100x60 with START at
        // progress 0.25 gives 30 * 0.75 = 22.5.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (mRoundType == RoundType.START) {
            radius *= 1 - mProgress;
        } else if (mRoundType == RoundType.END) {
            radius *= mProgress;
        } else {
            radius = 0;
        }
        // A zero radius skips clipPath, so the bitmaps are drawn square.
        if (radius > 0) {
            mPath.reset();
            mPath.addRoundRect(mBounds, radius, radius, Path.Direction.CW);
            canvas.clipPath(mPath);
        }
        // The two alphas always add up to one, so the cross-fade keeps full coverage; at progress
        // 0.5 each is drawn at round(127.5) = 128.
        drawBitmap(canvas, mStart, 1 - mProgress);
        drawBitmap(canvas, mEnd, mProgress);
        canvas.restore();
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap, float alpha) {
        // A recycled bitmap is skipped, since drawing one throws.
        if (bitmap != null && !bitmap.isRecycled()) {
            mPaint.setAlpha(Math.round(255 * alpha));
            // A null source rect scales the whole bitmap into the view's bounds.
            canvas.drawBitmap(bitmap, null, mBounds, mPaint);
        }
    }
}
