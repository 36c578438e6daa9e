/*
 * A horizontal rotation slider: it draws a low label at the left, a high label at the right, a
 * dashed line between them, and a boxed readout of the current angle in whole degrees at the
 * center. onSizeChanged works out every position, text size and the dash phase from the view size,
 * and onDraw only uses them, so drawing needs a size pass first. A touch turns its x position into
 * an angle from -180 to 180 and snaps it to multiples of 45 when the finger moves slowly. The
 * angle goes out through OnRotateListener as begin, each new value, then end, and setRotate sets
 * it from code.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

public class RotateView extends View {

    private Paint mTextPaint;
    private Paint mCenterTextPaint;
    private Paint mLinePaint;
    private Paint mRectPaint;
    private RectF mCenterRect;
    private float mTextStart;
    private float mLowStart;
    private float mHighStart;
    private String mLowText;
    private String mHighText;
    private PointF mLineStart;
    private PointF mLineEnd;
    private PointF mCenterText;
    private float mRotation;
    private float mPadding;
    private OnRotateListener mListener;
    private VelocityTracker mVelocityTracker;

    public RotateView(Context context) {
        super(context);
        init();
    }

    public RotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public RotateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // onDraw clips with Region.Op.DIFFERENCE, and this view draws into a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);

        mCenterTextPaint = new Paint();
        mCenterTextPaint.setColor(Color.WHITE);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);

        mLowText = getResources().getString(R.string.rotate_negative);
        mHighText = getResources().getString(R.string.rotate_positive);

        mLinePaint = new Paint();
        mLinePaint.setColor(Color.BLACK);
        mLinePaint.setStyle(Paint.Style.STROKE);

        int thickness = getResources().getDimensionPixelOffset(R.dimen.rotate_view_thickness);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.BLACK);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(thickness);

        // The dash pattern is one stroke width on and five off; onSizeChanged replaces this effect
        // with the same pattern plus a phase.
        mLinePaint.setPathEffect(new DashPathEffect(new float[]{thickness, thickness * 5}, 0));
        mLinePaint.setStrokeWidth(thickness);

        mLineStart = new PointF();
        mLineEnd = new PointF();
        mCenterText = new PointF();

        // Raw pixels, not scaled by density; it spaces the labels, shrinks the touch range and
        // grows the center box.
        mPadding = 15f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The labels and dashed line are drawn with the center box cut out of the clip, so the
        // line stops at the box edges; the clip is restored before the box and readout are drawn.
        int count = canvas.save();
        canvas.clipRect(mCenterRect, Region.Op.DIFFERENCE);
        canvas.drawText(mLowText, mLowStart, mTextStart, mTextPaint);
        canvas.drawText(mHighText, mHighStart, mTextStart, mTextPaint);
        canvas.drawLine(mLineStart.x, mLineStart.y, mLineEnd.x, mLineEnd.y, mLinePaint);
        canvas.restoreToCount(count);

        canvas.drawRect(mCenterRect, mRectPaint);
        // The cast truncates toward zero, so -44.7 shows as "-44°".
        canvas.drawText(((int) mRotation) + "°", mCenterText.x, mCenterText.y, mCenterTextPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float centerX = w / 2f;
        float centerY = h / 2f;

        float maxHeight = getResources().getDimensionPixelOffset(R.dimen.rotate_text_size);
        // Text is never taller than half the view, so it fits when the view is short.
        float textHeight = Math.min(maxHeight, centerY);

        mTextPaint.setTextSize(textHeight);
        mCenterTextPaint.setTextSize(textHeight * 1.3f);

        Rect bounds = new Rect();

        mTextPaint.getTextBounds(mHighText, 0, mHighText.length(), bounds);
        // exactCenterY is negative because glyphs sit above the baseline: bounds from -20 to 0
        // give -10, so the baseline lands 10 px below centerY and the text is centered on it.
        mTextStart = centerY - bounds.exactCenterY();

        float lowTextWidth = mTextPaint.measureText(mLowText);
        float highTextWidth = mTextPaint.measureText(mHighText);

        // Both labels get a slot as wide as the high label, and the low label is right-aligned in
        // its slot: highW 60, lowW 40 and padding 15 put the low label at 35..75 and the high
        // label at w-75..w-15.
        mLowStart = (highTextWidth - lowTextWidth) + mPadding;
        mHighStart = w - highTextWidth - mPadding;

        // The line runs from the end of the low label to one padding before the high label; with
        // the numbers above it spans 75 to w-90.
        mLineStart.x = lowTextWidth + mLowStart;
        mLineStart.y = centerY;
        mLineEnd.x = mHighStart - mPadding;
        mLineEnd.y = centerY;

        // With w 400 and a line from 75 to 310, fullWidth is 1410, modWidth is 400 and the phase
        // is three stroke widths plus 200.
        float fullWidth = (mLineEnd.x - mLineStart.x) * 6f;
        float modWidth = w % fullWidth;
        float phase = mLinePaint.getStrokeWidth() * 3 + modWidth * 0.5f;

        mLinePaint.setPathEffect(new DashPathEffect(new float[]{
                mLinePaint.getStrokeWidth(), mLinePaint.getStrokeWidth() * 5}, phase));

        // The box is as wide as the low label measured at the larger center size and as tall as
        // textHeight, then grows by 2 * padding (30 px) on every side.
        float streWidth = mCenterTextPaint.measureText(mLowText);
        mCenterRect = new RectF(centerX - streWidth / 2f, centerY - textHeight / 2f,
                centerX + streWidth / 2f, centerY + textHeight / 2f);
        mCenterRect.inset(-2f * mPadding, -2f * mPadding);

        mCenterText.x = centerX;
        // The readout baseline is centered with the high label's bounds in the center paint, which
        // is 1.3 times the label size.
        mCenterTextPaint.getTextBounds(mHighText, 0, mHighText.length(), bounds);
        mCenterText.y = centerY - bounds.exactCenterY();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        final float x = event.getX();
        // The usable width is the view width minus twice the padding: with a width of 330 the
        // divisor is 300, so x 0 gives -180, x 150 gives 0, x 300 gives 180 and x 315 gives 198,
        // which lies out of range.
        float rotation = x * 360f / (getWidth() - mPadding * 2f) - 180f;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) {
                    mListener.onRotateBegin(mRotation);
                }

                // One tracker is kept for each gesture; a down clears an existing one instead of
                // obtaining another.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }

                mVelocityTracker.addMovement(event);

                // A down out of range returns false and declines the gesture; an in-range down has
                // no break and falls into the move case, so the first touch already sets the
                // angle.
                if (Math.abs(rotation) > 180f) return false;
            case MotionEvent.ACTION_MOVE:
                // Moves past either end are consumed but leave the angle unchanged.
                if (Math.abs(rotation) > 180f) return true;
                mVelocityTracker.addMovement(event);
                // 1000 gives velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);

                // Snap to the nearest multiple of 45 degrees when moving slowly
                if (Math.abs(mVelocityTracker.getXVelocity() + mVelocityTracker.getYVelocity()) < 100f) {
                    // Java's % keeps the sign, hence the abs. 92 leaves 2 and rounds 2.04 to 2, so
                    // 90; -43 leaves 43, over 40, and rounds -0.96 to -1, so -45; 20 leaves 20 and
                    // stays 20.
                    float remainder = Math.abs(rotation % 45f);

                    if (remainder < 5f || remainder > 40f) {
                        rotation = Math.round(rotation / 45f) * 45;
                    }
                }

                if (mListener != null) mListener.onRotate(rotation);
                // The listener gets the float angle, while the stored one is truncated, so an
                // unsnapped 92.7 is reported as 92.7 and kept as 92.
                mRotation = (int) rotation;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The tracker is recycled and cleared at the end of each gesture; the next down
                // obtains a new one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (mListener != null) mListener.onRotateEnd();
                break;
        }

        return true;
    }

    public void setOnRotateListener(OnRotateListener listener) {
        mListener = listener;
    }

    void setRotate(final float rotation) {
        // The angle is brought into (-180, 180]: 270 becomes -90, -190 becomes 170, and 540 gives
        // 180, which stays.
        mRotation = rotation % 360f;

        while (mRotation <= -180f)
            mRotation += 360f;

        while (mRotation > 180f)
            mRotation -= 360f;

        invalidate();
    }

    /**
     * onRotateBegin gets the angle before the gesture changes it, onRotate gets each new angle,
     * and onRotateEnd is called on up or cancel.
     */
    interface OnRotateListener {

        void onRotateBegin(float rotation);

        void onRotate(float rotation);

        void onRotateEnd();
    }
}
