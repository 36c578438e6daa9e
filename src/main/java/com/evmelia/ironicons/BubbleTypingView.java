/*
 * Draws three dots in a row that pulse in turn. onMeasure sets the dots' positions and base
 * radius, and the animators are built from that radius only once the view has been laid out. That
 * happens through a one-shot global layout listener registered on attach, or directly from later
 * measures. Each dot grows by 35% and back while shifting from light gray toward gray, over 900 ms
 * with starts staggered by 250 ms. The whole set restarts itself 600 ms after ending, and on
 * detach it is ended and the field cleared. onDraw paints whatever state the animators last wrote
 * into the shared BallData array.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

public class BubbleTypingView extends View {

    private static final float DESIRED_WIDTH = 75f;
    private static final float DESIRED_HEIGHT = 40f;
    private static final float TYPING_DOT_RADIUS = 6f;
    /**
     * This field and the two desired sizes below hold pixel values converted from the dp constants
     * at construction.
     */
    private final float mTypingDotRadius;
    private final int mGrayColor;
    private final int mDesiredHeight;
    private final int mDesiredWidth;
    private BallData[] mList;
    private Paint mPaint;
    AnimatorSet mAnimator;
    /**
     * Base dot radius in pixels, set in onMeasure and read by initAnimators, so animators built
     * before a measure would animate from 0.
     */
    private int mRadius;

    public BubbleTypingView(Context context) {
        super(context);
        init();
        mDesiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DESIRED_WIDTH, getResources().getDisplayMetrics());
        mDesiredHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DESIRED_HEIGHT, getResources().getDisplayMetrics());
        mTypingDotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TYPING_DOT_RADIUS, getResources().getDisplayMetrics());
        mGrayColor = getResources().getColor(R.color.light_gray);
    }

    private void init() {
        // Exactly three dots, because the three animators write to indices 0, 1 and 2.
        mList = new BallData[3];
        for (int i = 0; i < mList.length; i++) {
            mList[i] = new BallData();
        }
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void initAnimators() {
        // Listeners are removed before cancel because cancel also reports an end, which would
        // otherwise make the old set restart itself.
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
        }
        // Radius goes up and back down, e.g. mRadius 12 gives 12, 16 (16.2 truncated), then 12.
        ValueAnimator animator1 = ValueAnimator.ofInt(mRadius, (int) (mRadius * 1.35f), mRadius);
        animator1.addUpdateListener(valueAnimator -> {
            mList[0].radius = (Integer) valueAnimator.getAnimatedValue();
            // Folding the fraction at 0.5 makes progress rise from 0 to 0.5 and fall back, so the
            // colour only reaches halfway from LTGRAY to GRAY before returning.
            float progress = valueAnimator.getAnimatedFraction();
            if (progress > 0.5f) {
                progress = 1 - progress;
            }
            mList[0].color = interpolateColor(progress);
            invalidate();
        });
        animator1.setDuration(900);
        ValueAnimator animator2 = ValueAnimator.ofInt(mRadius, (int) (mRadius * 1.35f), mRadius);
        animator2.addUpdateListener(valueAnimator -> {
            mList[1].radius = (Integer) valueAnimator.getAnimatedValue();
            float progress = valueAnimator.getAnimatedFraction();
            if (progress > 0.5f) {
                progress = 1 - progress;
            }
            mList[1].color = interpolateColor(progress);
            invalidate();
        });
        animator2.setDuration(900);
        animator2.setStartDelay(250);
        ValueAnimator animator3 = ValueAnimator.ofInt(mRadius, (int) (mRadius * 1.35f), mRadius);
        animator3.addUpdateListener(valueAnimator -> {
            mList[2].radius = (Integer) valueAnimator.getAnimatedValue();
            float progress = valueAnimator.getAnimatedFraction();
            if (progress > 0.5f) {
                progress = 1 - progress;
            }
            mList[2].color = interpolateColor(progress);
            invalidate();
        });
        animator3.setDuration(900);
        animator3.setStartDelay(500);
        mAnimator = new AnimatorSet();
        // All three play together; the start delays alone produce the 0, 250 and 500 ms stagger.
        mAnimator.play(animator1).with(animator2).with(animator3);
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator != null) {
                    // The delay on the set inserts a 600 ms pause before each repeat of the whole
                    // sequence.
                    mAnimator.setStartDelay(600);
                    mAnimator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mAnimator.start();
    }

    private void setLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered until the first pass in which the view is laid
                // out, then removes itself so this path builds the animators only once.
                if (isLaidOut()) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    initAnimators();
                }
            }
        });
    }

    /**
     * Linear interpolation in HSV space, with progress 0 giving LTGRAY and 1 giving GRAY; callers
     * here pass at most 0.5.
     */
    int interpolateColor(float progress) {
        float[] startHsv = new float[3];
        float[] endHsv = new float[3];
        float[] newHsv = new float[3];

        Color.colorToHSV(Color.LTGRAY, startHsv);
        Color.colorToHSV(Color.GRAY, endHsv);
        newHsv[0] = startHsv[0] + (endHsv[0] - startHsv[0]) * progress;
        newHsv[1] = startHsv[1] + (endHsv[1] - startHsv[1]) * progress;
        newHsv[2] = startHsv[2] + (endHsv[2] - startHsv[2]) * progress;
        return Color.HSVToColor(newHsv);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setLayoutListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimator != null) {
            mAnimator.end();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (BallData data : mList) {
            mPaint.setColor(data.color);
            canvas.drawCircle(data.cX, data.cY, data.radius, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY uses the given size, AT_MOST caps the desired size at the limit, and UNSPECIFIED
        // keeps the desired size.
        int desiredWidth = mDesiredWidth;
        int desiredHeight = mDesiredHeight;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                desiredWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                desiredWidth = Math.min(desiredWidth, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                desiredHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                desiredHeight = Math.min(desiredHeight, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }

        int centerX = (int) (desiredWidth / 2f);
        int centerY = (int) (desiredHeight / 2f);
        // Radius is the smaller of 6 dp and three quarters of the height, so a short view gets
        // smaller dots.
        mRadius = (int) Math.min(desiredHeight * 0.75f, mTypingDotRadius);
        int color = mGrayColor;
        // The outer dots sit four radii from centre, clamped to stay inside. At a density of 2
        // (150x80 px, radius 12, centre 75) they land at 27, 75 and 123.
        mList[0].cX = Math.max(mRadius, centerX - mRadius * 4);
        mList[0].cY = centerY;
        mList[0].radius = mRadius;
        mList[0].color = color;
        mList[1].cX = centerX;
        mList[1].cY = centerY;
        mList[1].radius = mRadius;
        mList[1].color = color;
        mList[2].cX = Math.min(desiredWidth - mRadius, centerX + mRadius * 4);
        mList[2].cY = centerY;
        mList[2].radius = mRadius;
        mList[2].color = color;
        setMeasuredDimension(desiredWidth, desiredHeight);
        // A re-measure after layout rebuilds the animators from the new radius, replacing the
        // running set.
        if (isLaidOut()) {
            initAnimators();
        }
    }

    /**
     * Mutable per-dot state written by onMeasure and the animators and read by onDraw.
     */
    private static class BallData {
        int radius;
        public int color;
        int cX;
        int cY;
    }
}
