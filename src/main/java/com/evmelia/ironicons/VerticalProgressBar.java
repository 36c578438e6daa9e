/*
 * Vertical slider view: a thin gray bar runs down the middle, and a circle's height on it shows
 * mProgress between mMin and mMax. Each touch turns its y position into a clamped progress value,
 * passes it to the listeners and triggers a redraw. Listeners also hear when a touch starts and
 * when it ends or is cancelled. onSizeChanged computes mRect and mRatio from the measured height,
 * and onDraw uses both. The width is always forced to the button_size dimension.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;

public class VerticalProgressBar extends View {
    /**
     * Converted to pixels in init and used as the circle radius, and as the inset at the top and
     * bottom of the bar.
     */
    private static final float CIRCLE_WIDTH = 6f; // dp
    private static final float LINE_WIDTH = 2f; // dp

    Paint mCirclePaint;
    Paint mPaint;
    private int mProgress;
    private int mMax = 100;
    private int mMin;
    /**
     * Pixels per progress unit. For example, with a height of 212 px, a radius of 6 px, min 0 and
     * max 100, this is (212 - 12) / 100 = 2.
     */
    private float mRatio = 1f;
    private Rect mRect;
    private ArrayList<ProgressListener> mListeners;
    private int mRadius;

    interface ProgressListener {
        void onProgressChanged( int progress );
        void onProgressDown();
        void onProgressDone();
    }

    public VerticalProgressBar(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Null entries in the listener list are skipped, both here and in the other two notifiers.
     */
    private void onProgressChanged(int progress) {
        for ( ProgressListener progressListener : mListeners ) {
            if ( progressListener != null )
                progressListener.onProgressChanged(progress);
        }
    }

    private void onProgressDone() {
        for ( ProgressListener progressListener : mListeners ) {
            if ( progressListener != null )
                progressListener.onProgressDone();
        }
    }

    private void onProgressDown() {
        for (ProgressListener progressListener : mListeners) {
            if (progressListener != null)
                progressListener.onProgressDown();
        }
    }

    /**
     * A touch at or above mRadius gives the maximum, and one at or below the height minus mRadius
     * gives the minimum. In between, the value scales linearly. For example, with a height of 212,
     * a radius of 6, a range of 0 to 100 and y = 106: -(100) * (206 - 106) / (6 - 206) = 50.
     */
    private void setProgress(MotionEvent event) {
        float diffTop = mRadius;
        float diffBottom = getMeasuredHeight() - mRadius;

        if (event.getY() <= diffTop) {
            setProgress(mMax);
        } else if (event.getY() >= diffBottom) {
            setProgress(mMin);
        } else if (event.getY() <= diffBottom) {
            // The int cast truncates toward zero, so fractional progress is dropped.
            setProgress(mMin + (int) (-(mMax - mMin) * ((diffBottom - event.getY()) / (diffTop - diffBottom))));
        }
    }

    void addProgressListener(ProgressListener progressListener) {
        mListeners.add(progressListener);
    }

    void handleEvent(MotionEvent event) {
        setProgress(event);
    }

    void init(AttributeSet attrs, int defStyle, int defStyleAttr) {
        mListeners = new ArrayList<>();

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        // The stroke width only sets the width of mRect, since the bar is drawn as a filled
        // rectangle.
        mPaint.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH, getResources().getDisplayMetrics()));
        mPaint.setColor( Color.GRAY );

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);

        if ( attrs == null )
            mCirclePaint.setColor( Color.BLACK );

        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VerticalProgressBar, defStyle, defStyleAttr);
        // index of the circle color within the VerticalProgressBar styleable
        mCirclePaint.setColor(typedArray.getColor(5, Color.WHITE));

        mRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CIRCLE_WIDTH, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw(canvas);

        canvas.save();

        canvas.drawRect( mRect, mPaint );
        // The circle's centre sits mRadius above the bottom at the minimum, and rises by mRatio
        // pixels per unit. For example, with a height of 212, a radius of 6, a ratio of 2 and
        // progress 50, it is at 212 - 6 - 100 = 106.
        canvas.drawCircle((float) getWidth() / 2, getMeasuredHeight() - mRadius - (mProgress - mMin) * mRatio, mRadius, mCirclePaint);

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec ) {
        // The width is replaced by an exact button_size, while the height still comes from the
        // parent's measure spec.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(getResources().getDimensionPixelSize(R.dimen.button_size), MeasureSpec.EXACTLY);

        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

    @Override
    protected void onSizeChanged( int newWidth, int newHeight, int oldWidth, int oldHeight ) {
        super.onSizeChanged( newWidth, newHeight, oldWidth, oldHeight );

        // The bar is centred horizontally and runs from mRadius down to the height minus mRadius,
        // so its ends line up with the circle centre at the minimum and the maximum.
        mRect = new Rect( (int) (newWidth / 2 - mPaint.getStrokeWidth() / 2), mRadius, (int) (newWidth / 2 + mPaint.getStrokeWidth() / 2), getMeasuredHeight() - mRadius );
        // mMax must differ from mMin, otherwise this divides by zero.
        mRatio = (float) (getMeasuredHeight() - mRadius * 2) / (mMax - mMin);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view handles no touches, but it still consumes them when it is clickable.
        if ( !isEnabled() ) {
            return isClickable();
        }

        switch ( event.getAction() ) {
            case MotionEvent.ACTION_UP:
                onProgressDone();
                break;
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN falls through to ACTION_MOVE, so the first touch point also sets the
                // progress.
                if (mListeners != null)
                    onProgressDown();
            case MotionEvent.ACTION_MOVE:
                handleEvent(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                onProgressDone();
                break;
        }

        return true;
    }

    public void setMax(int max) {
        mMax = max;
        // mRatio is recomputed here against mMax alone. onSizeChanged replaces it with a value
        // based on mMax - mMin at the next size change.
        mRatio = (float) (getMeasuredHeight() - mRadius * 2) / mMax;
    }

    public void setMin(int min) {
        // Neither mRatio nor the current progress is adjusted here.
        mMin = min;
    }

    public void setProgress( int progress ) {
        // Clamped into the range. For example, with min 0 and max 100, an input of 130 becomes
        // 100. Listeners are told even when the value has not changed.
        mProgress = Math.max(mMin, Math.min(mMax, progress));

        onProgressChanged(mProgress);

        // Schedules a redraw for the next animation frame instead of drawing immediately.
        postInvalidateOnAnimation();
    }
}
