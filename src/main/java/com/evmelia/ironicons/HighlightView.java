/*
 * Draws a full-screen tutorial overlay that dims everything except a hole over a target view,
 * either the target's rectangle or a circle from its width, and shows centred text above or below
 * that hole. setView records the target's bounds and registers layout listeners on both the target
 * and the overlay. These listeners convert the target's global visible rect into overlay
 * coordinates and rebuild the circle path; the overlay's own listener also rebuilds the text
 * layout and chooses where the text sits. animateIn and animateOut drive one shared alpha value
 * that onDraw applies to the dim colour and the text. The constructor locks the hosting activity's
 * drawer, and a finished fade-out with a callback unlocks it again.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class HighlightView extends View {

    /**
     * Shared by every text layout built here; its alpha is rewritten on each draw to follow
     * mAlpha.
     */
    private final TextPaint mPaint;
    /**
     * Circle built from mRect by setPath; it is used as the clip only when mRound is set.
     */
    private Path mPath;
    /**
     * Hole bounds in this view's coordinates; null until setView, and onDraw draws nothing while
     * it is null.
     */
    private Rect mRect;
    private boolean mRound;
    private StaticLayout mLayout;
    private final int mMargin;
    /**
     * Fade level from 0 to 1 set by the animators; at 1 the dim colour has alpha 200 and the text
     * alpha 255.
     */
    private float mAlpha;
    private CharSequence mText;
    /**
     * Vertical translation applied before drawing the text layout, chosen so the text sits above
     * or below the hole.
     */
    private float mTextOffset;

    public HighlightView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Renders this view in a software layer, so the DIFFERENCE clips in onDraw run on a
        // software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mPaint = new TextPaint();
        mPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "tutorial_font.ttf"));
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.tutorial_text_size));
        mText = "";
        // The view has not been laid out yet, so getWidth() is 0 here; setText and the overlay's
        // layout listener rebuild the layout with a real width.
        mLayout = new StaticLayout(mText, mPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.f, 1.f, true);
        mMargin = getResources().getDimensionPixelSize(R.dimen.highlight_text_margin);
        ((MainActivity)context).lockDrawer();
    }

    /**
     * Builds a circle centred on mRect with radius half its width, e.g. a rect spanning x 100 to
     * 300 gives radius 100 at x 200; the height is ignored. Does nothing while mRect is null,
     * leaving the previous path in place.
     */
    private void setPath() {
        if (mRect != null) {
            mPath = new Path();
            mPath.addCircle(mRect.centerX(), mRect.centerY(), mRect.width() / 2, Path.Direction.CW);
        }
    }

    /**
     * Fades alpha from 0 to 1 over 1000 ms, invalidating each frame; when the fade ends, a
     * non-null onFinish is posted to run 1000 ms later on this view's message queue.
     */
    void animateIn(final Runnable onFinish) {
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(1000);
        va.addUpdateListener(valueAnimator -> {
            mAlpha = (Float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (onFinish != null) {
                    postDelayed(onFinish,1000);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.start();
    }

    /**
     * Fades alpha from 1 to 0 over 500 ms. On end it runs a non-null onFinish and unlocks the
     * drawer, detaches this view from its parent if attached, and asks the hosting MainActivity to
     * remove its overlay; a cancelled fade only requests the overlay removal.
     */
    void animateOut(final Runnable onFinish) {
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.setDuration(500);
        va.addUpdateListener(valueAnimator -> {
            mAlpha = (Float) valueAnimator.getAnimatedValue();
            invalidate();
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (onFinish != null) {
                    onFinish.run();
                    ((MainActivity) getContext()).unlockDrawer();
                }
                if (getParent() != null) {
                    ((ViewGroup) getParent()).removeView(HighlightView.this);
                }
                Context context = HighlightView.this.getContext();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).removeOverlay();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Context context = HighlightView.this.getContext();
                if (context instanceof MainActivity) {
                    ((MainActivity) context).removeOverlay();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        va.start();
    }

    /**
     * Returning true marks every touch delivered here as handled, so the dimmed screen does not
     * pass touches on while it is shown.
     */
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return true;
    }

    public void onDraw(Canvas canvas) {
        if (mRect == null) {
            return;
        }

        // Saves so the clip can be undone before the text is drawn; the DIFFERENCE clip leaves
        // only the area outside the hole paintable, so drawColor dims everything but the target.
        int state = canvas.save();
        if (mRound) {
            canvas.clipPath(mPath, Region.Op.DIFFERENCE);
        } else {
            canvas.clipRect(mRect, Region.Op.DIFFERENCE);
        }
        // Dim alpha scales with the fade: mAlpha 0.5 gives argb(100, 0, 0, 0).
        canvas.drawColor(Color.argb((int)(mAlpha * 200),0,0,0));
        canvas.restoreToCount(state);

        if (mText != null) {
            // Moves the text layout, which otherwise starts at the top edge, down by mTextOffset.
            canvas.translate(0,mTextOffset);
            mPaint.setAlpha((int)(mAlpha * 255));
            mLayout.draw(canvas);
            canvas.restoreToCount(state);
        }
    }

    /**
     * Switches the hole to a circle and builds the path now if a rect is already known.
     */
    void setIsRound() {
        this.mRound = true;
        setPath();
    }

    /**
     * Loads the string resource and rebuilds the centred layout at the current width, with no
     * extra line spacing.
     */
    void setText(int id) {
        mText = getResources().getString(id);
        mLayout = new StaticLayout(mText, mPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.f, 0, true);
    }

    /**
     * Records the target's bounds from its left/top/right/bottom, which are relative to the
     * target's parent, then keeps them current through layout listeners.
     */
    void setView(final View target) {

        mRect = new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        // This causes HighlightView to track view if view is repositioned.
        target.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
            // Recomputes only the hole and its path; the text offset stays as last chosen.
            mRect = new Rect();
            target.getGlobalVisibleRect(mRect);
            Rect container = new Rect();
            HighlightView.this.getGlobalVisibleRect(container);
            // Shifts screen coordinates into this view's: a target at global top 300 under an
            // overlay at global top 80 ends at top 220.
            mRect.offset(-container.left, -container.top);
            setPath();
            HighlightView.this.invalidate();
        });
        this.addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
            mRect = new Rect();
            target.getGlobalVisibleRect(mRect);
            Rect container = new Rect();
            HighlightView.this.getGlobalVisibleRect(container);
            mRect.offset(-container.left, -container.top);
            setPath();
            // Rebuilds the text layout at the overlay's new width before its height is measured
            // below.
            mLayout = new StaticLayout(mText, mPaint, getWidth(), Layout.Alignment.ALIGN_CENTER, 1.f, 0, true);
            // Text goes on the side with more room: with height 1000 and the hole spanning 700 to
            // 800, space above is 700 and below 200, so the offset is 700 minus the layout height
            // minus three margins.
            if (mRect.top > HighlightView.this.getHeight() - mRect.bottom) {
                mTextOffset = mRect.top - mLayout.getHeight() - mMargin * 3;
            } else {
                mTextOffset = mRect.bottom + mMargin;
            }
        });
        // Initial placement uses one margin above the hole instead of the listener's three, and
        // reads the overlay's current height, which is 0 before its first layout.
        if (mRect.top > HighlightView.this.getHeight() - mRect.bottom) {
            mTextOffset = mRect.top - mLayout.getHeight() - mMargin;
        } else {
            mTextOffset = mRect.bottom + mMargin;
        }

        setPath();
        invalidate();
    }
}
