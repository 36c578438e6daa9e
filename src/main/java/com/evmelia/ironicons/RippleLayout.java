/*
 * Draws a translucent white circle over its children that grows from the touch point while pressed
 * and shrinks when released. dispatchTouchEvent sets mCenterPoint and drives mRadiusAnimator,
 * whose updates write mRadius and invalidate; dispatchDraw then paints the circle after the
 * children so it sits on top. Only one radius animator runs at a time: each new one cancels the
 * previous one and starts from the radius it had reached. A touch that goes down on a RippleButton
 * anywhere inside skips the press ripple.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class RippleLayout extends RelativeLayout {

    /**
     * Circle center in this view's coordinates; it stays null until the first handled touch, and
     * nothing is drawn while mRadius is 0.
     */
    private PointF mCenterPoint;
    private float mRadius;

    private Paint mBackgroundPaint;

    /**
     * When false, touches pass through without a ripple.
     */
    private boolean mAnimatable;

    private ValueAnimator mRadiusAnimator;

    /**
     * Walks the children whose hit rect contains the event point, recursing into ViewGroups with
     * the same coordinates, and returns true at the first RippleButton it finds.
     */
    private boolean isTargetRipple(ViewGroup parent, MotionEvent event) {
        Rect outRect = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            child.getHitRect(outRect);
            if (outRect.contains((int) event.getX(), (int) event.getY())) {
                if (child instanceof RippleButton) {
                    return true;
                } else if (child instanceof ViewGroup && isTargetRipple((ViewGroup) child, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showPressAnimation() {
        // Targets the corner farthest from the touch so the circle covers the whole view; in a
        // 400x200 view, a touch at (100, 50) picks corner (400, 200), distance sqrt(300² + 150²) ≈
        // 335.4, rounded up to 336.
        final int endWidth = mCenterPoint.x < (float) getWidth() / 2 ? getWidth() : 0;
        final int endHeight = mCenterPoint.y < (float) getHeight() / 2 ? getHeight() : 0;
        final double distance = Math.sqrt(Math.pow(mCenterPoint.x - endWidth, 2) +
                Math.pow(mCenterPoint.y - endHeight, 2));

        if (mRadiusAnimator != null) {
            // Cancelling fires the old animator's cancel listener, which nulls mRadiusAnimator, so
            // this must happen before the new animator is assigned or the new reference would be
            // cleared.
            mRadiusAnimator.cancel();
        }
        // Starts from the current radius, so a ripple restarted mid-animation grows on from its
        // present size instead of jumping.
        mRadiusAnimator = ValueAnimator.ofFloat(mRadius, (int) Math.ceil(distance));
        mRadiusAnimator.addUpdateListener(animation -> {
            mRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
        mRadiusAnimator.setDuration(350);
        mRadiusAnimator.setInterpolator(new AccelerateInterpolator(1));
        mRadiusAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRadiusAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mRadiusAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mRadiusAnimator.start();
    }

    private void showUpAnimation() {
        if (mRadiusAnimator != null) {
            mRadiusAnimator.cancel();
        }
        // Shrinks from whatever radius the press reached down to 0 over 300 ms, fast at first and
        // then easing out.
        mRadiusAnimator = ValueAnimator.ofFloat(mRadius, 0);
        mRadiusAnimator.addUpdateListener(animation -> {
            mRadius = (float) animation.getAnimatedValue();
            invalidate();
        });
        mRadiusAnimator.setDuration(300);
        mRadiusAnimator.setInterpolator(new DecelerateInterpolator(2));
        mRadiusAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRadiusAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mRadiusAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mRadiusAnimator.start();
    }

    /**
     * This constructor sets alpha 100 and leaves mAnimatable false, so no ripple shows until
     * setAnimatable(true) is called; the attribute constructors use alpha 50 and turn the ripple
     * on.
     */
    public RippleLayout(Context context) {
        super(context);
        final TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.buttonColor, value, true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setAlpha(100);
    }

    private void init(AttributeSet attrs, int defStyle, int styleRes) {
        final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.RippleButton, defStyle, styleRes);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setAlpha(50);

        typedArray.recycle();

        mAnimatable = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRadius > 0) {
            // Drawn after super.dispatchDraw so the circle overlays the children.
            canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mRadius, mBackgroundPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A DOWN on a RippleButton is skipped; UP and CANCEL are always handled while animatable,
        // and MOVE events match no case.
        if (mAnimatable && (event.getActionMasked() != MotionEvent.ACTION_DOWN
                || !isTargetRipple(this, event))) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mCenterPoint = new PointF(event.getX(), event.getY());
                    mRadius = 0;
                    showPressAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The shrink is centered on the point where the finger lifted, so a finger
                    // that moved takes the circle with it.
                    mCenterPoint = new PointF(event.getX(), event.getY());
                    showUpAnimation();
                    break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    void setAnimatable(boolean animatable) {
        mAnimatable = animatable;
    }

    /**
     * Clears the ripple at once without the shrink; does nothing when the radius is already 0.
     */
    void stopAnimation() {
        if (mRadius != 0) {
            if (mRadiusAnimator != null) {
                mRadiusAnimator.cancel();
            }
            mRadius = 0;
            invalidate();
        }
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public RippleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }
}
