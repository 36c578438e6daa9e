/*
 * Implements a swipeable list row: a content container drawn over an options container, where a
 * horizontal drag slides the content aside to reveal options that subclasses inflate. Touches go
 * through a gesture detector, and onScroll, snapOut and snapBack start a Scroller.
 * mSlidableRunnable polls that Scroller every 16 ms, copies its X into the content's translation
 * and grows both containers from the content height toward the options height. When the scroll
 * settles at 0 the row returns to NORMAL and drops its options; when it rests fully out, touches
 * are redirected to the options container.
 */
package com.evmelia.ironicons;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

public abstract class SlideLayout extends RippleLayout implements GestureDetector.OnGestureListener {

    final static float MAX_ICON_FACTOR = 1.2f;
    final static float MIN_ICON_FACTOR = 0.7f;
    /**
     * Fractions of the row width the release point must lie past the press point for
     * snapOut(float) to open the row: the smaller one when the finger was still moving on release,
     * the larger when it had stopped.
     */
    private static final float SNAP_THRESHOLD = 0.1f;
    private static final float GREATER_SNAP_THRESHOLD = 0.3f;
    /**
     * Milliseconds between polls of the scroller by mSlidableRunnable, roughly one display frame.
     */
    private static final int QUERY_INTERVAL = 16;
    /**
     * Touch slop in pixels, written by init; the field is static, so all rows share the value
     * written last.
     */
    private static int INTERCEPT_THRESHOLD;
    /**
     * X of the latest touch event; dispatchTouchEvent updates it after handling, so during
     * ACTION_UP it still holds the previous event's X, which snapOut(float) compares with the
     * release point.
     */
    private float lastX;
    private RelativeLayout mContentContainer;
    /**
     * X where the current gesture was pressed; onScroll and snapOut(float) measure the drag from
     * it.
     */
    private float downX;
    /**
     * True while the content is dragged or animated; while set, touches are not passed to the
     * children and onInterceptTouchEvent claims them.
     */
    private boolean mSliding = false;
    /**
     * Content height when options appeared and the options' natural height; the runnable
     * interpolates both containers between them and skips resizing while either is 0.
     */
    private int mMainHeight;
    private int mOptionHeight;
    private float mFontOffset;
    private Scroller mScroller;
    private GestureDetectorCompat mDetector;
    private SlidableOptionsContainer mOptionsContainer;
    /**
     * Clips the options to the strip the translated content uncovers: with width 1000 and
     * translation 300 the rect spans 0..300, with translation -300 it spans 700..1000.
     */
    private final OnLayoutChangeListener mListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mContentContainer.getTranslationX() > 0) {
                mOptionsContainer.setClipping(new Rect(0, 0, (int) mContentContainer.getTranslationX(),
                        getHeight()));
            } else {
                mOptionsContainer.setClipping(new Rect(getWidth() + (int) mContentContainer.getTranslationX(),
                        0, getWidth(), getHeight()));
            }
        }
    };
    protected DisplayMetrics mMetrics;
    /**
     * One of the ViewStatus values; dispatchTouchEvent leaves downX unchanged while it is
     * SHOWING_OPTIONS or SHOWING_UNDELETE.
     */
    protected int mStatus;
    /**
     * Set only by snapOutSlow; while set, a finished snap-out schedules snapBack three seconds
     * later, and reaching 0 calls onSnapDone once and clears it.
     */
    private TutorialListener mSnapListener;
    private final Runnable mSlidableRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick copies the scroller's X into the content translation and re-posts itself
            // until the scroll ends.
            if (mScroller.computeScrollOffset()) {
                mSliding = true;
                mContentContainer.setTranslationX(mScroller.getCurrX());

                if (mMainHeight != 0 && mOptionHeight != 0) {
                    // Factor is the slid fraction of the width: width 1000, X -500, main 200 and
                    // options 300 give 0.5 and a height of 250 for both containers.
                    float factor = Math.abs((float) mScroller.getCurrX() / getWidth());

                    LayoutParams params = (LayoutParams) mOptionsContainer.getLayoutParams();
                    params.height = mMainHeight + (int) ((mOptionHeight - mMainHeight) * factor);
                    mOptionsContainer.requestLayout();

                    params = (LayoutParams) mContentContainer.getLayoutParams();
                    params.height = params.height = mMainHeight + (int) ((mOptionHeight - mMainHeight) * factor);
                    mContentContainer.requestLayout();
                }

                // Removing first leaves only one pending copy of the runnable.
                removeCallbacks(mSlidableRunnable);
                postDelayed(mSlidableRunnable, QUERY_INTERVAL);
                ViewCompat.postInvalidateOnAnimation(SlideLayout.this);
            } else if (mScroller.getCurrX() == 0 && mScroller.getFinalX() == 0) {
                mStatus = ViewStatus.NORMAL;
                mSliding = false;
                stopListScroll(false);
                hideOptions();
                clearData();

                if (mSnapListener != null) {
                    mSnapListener.onSnapDone();
                    mSnapListener = null;
                }

                // Restoring wrap_content undoes the fixed heights set while sliding.
                LayoutParams layoutParams = (LayoutParams) mOptionsContainer.getLayoutParams();
                layoutParams.width = LayoutParams.MATCH_PARENT;
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                layoutParams = (LayoutParams) mContentContainer.getLayoutParams();
                layoutParams.width = LayoutParams.MATCH_PARENT;
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                requestLayout();
            } else {
                // Settled away from 0: at full width the row counts as open, which makes
                // dispatchTouchEvent forward touches to the options.
                stopListScroll(false);

                if (Math.abs(mScroller.getCurrX()) >= getWidth()) {
                    mSliding = false;
                }

                if (mSnapListener != null) {
                    postDelayed(() -> snapBack(), 3000);
                }
            }
        }
    };

    public SlideLayout(Context context) {
        super(context);
        // init must run before updateFontSize, since SlideLayoutMmsView styles in updateFontSize
        // the views its init creates.
        init();
        updateFontSize();
        requestLayout();
    }

    /**
     * Stops any running scroll and retargets the scroller at 0, which the runnable's closed-state
     * check reads through getFinalX.
     */
    public void clearData() {
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
        }

        mScroller.setFinalX(0);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Once fully slid out and at rest, the row forwards touches to the options container,
        // shifting coordinates from this view's screen position to the options' so its children
        // get local positions.
        if (!mSliding && Math.abs(mContentContainer.getTranslationX()) >= getWidth()) {
            int[] activityCoordinates = new int[2];
            getLocationOnScreen(activityCoordinates);

            int[] optionsCoordinates = new int[2];
            mOptionsContainer.getLocationOnScreen(optionsCoordinates);

            event.offsetLocation(activityCoordinates[0] - optionsCoordinates[0],
                    activityCoordinates[1] - optionsCoordinates[1]);
            return mOptionsContainer.dispatchTouchEvent(event);
        }

        // Gesture callbacks take priority; press and release are handled here only when the
        // detector did not consume the event.
        if (!mDetector.onTouchEvent(event)) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (canSlide()) {
                        // On a release without a consumed fling, snapOut(float) decides whether to
                        // open or close.
                        snapOut(event.getX());
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // A new press halts any running animation so the row stays where the finger
                    // caught it.
                    if (!mScroller.isFinished()) {
                        mScroller.forceFinished(true);
                    }

                    // only record the touch start while no options are shown
                    if (mStatus != ViewStatus.SHOWING_OPTIONS && mStatus != ViewStatus.SHOWING_UNDELETE) {
                        downX = event.getX();
                    }
                    break;
            }
        }

        lastX = event.getX();

        // While sliding, children see no events, so content taps do not fire mid-swipe; every
        // event is still reported consumed.
        if (!mSliding) {
            //pass down to children
            super.dispatchTouchEvent(event);
        }

        return true;
    }

    RelativeLayout getContentView() {
        return mContentContainer;
    }

    float getFontOffset() {
        return mFontOffset;
    }

    SlidableOptionsContainer getOptionsView() {
        return mOptionsContainer;
    }

    /**
     * Empties the options and puts the content back on top; clipping stops only when status is
     * NORMAL.
     */
    public void hideOptions() {
        mOptionsContainer.removeAllViews();

        if (mStatus == ViewStatus.NORMAL) {
            toggleBackground(false);
        }

        bringChildToFront(mContentContainer);
    }

    @CallSuper
    void init() {
        mMetrics = getResources().getDisplayMetrics();
        Preferences prefs = new Preferences(getContext());
        mFontOffset = prefs.getFontOffset();

        INTERCEPT_THRESHOLD = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mDetector = new GestureDetectorCompat(getContext(), this);
        mScroller = new Scroller(getContext());

        // Added before the content so it sits underneath and shows only where the content has slid
        // away.
        mOptionsContainer = new SlidableOptionsContainer(getContext());
        mOptionsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mOptionsContainer);

        mContentContainer = new RelativeLayout(getContext());
        mContentContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The content takes this row's background so it hides the options beneath it.
        mContentContainer.setBackground(this.getBackground());

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, mMetrics);
        mContentContainer.setPadding(padding, 0, padding, 0);
        addView(mContentContainer);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        if (!canSlide()) {
            return false;
        }

        stopAnimation();
        showOptions();

        // Starts from the finger's offset to the press point, e.g. pressed at 100 and now at 160
        // gives 60, and adds only this step's rightward movement; leftward steps give delta 0.
        int startX = (int) (event2.getX() - downX);
        int delta = (int) Math.max(-distanceX, 0);
        mScroller.forceFinished(true);
        mScroller.startScroll(startX, 0, delta, 0);
        removeCallbacks(mSlidableRunnable);
        post(mSlidableRunnable);
        ViewCompat.postInvalidateOnAnimation(SlideLayout.this);

        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if (!canSlide()) {
            return false;
        }

        // Only a mostly horizontal fling toward the side the content already lies on, such as
        // rightward with X at or above 0, opens the row; otherwise false leaves it to the release
        // path.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            mScroller.forceFinished(true);

            if ((velocityX > 0 && mScroller.getCurrX() >= 0)
                    || (velocityX < 0 && mScroller.getCurrX() < 0)) {

                showOptions();
                snapOut();

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        // A slide in progress or a nonzero offset claims the gesture from the children, as does
        // horizontal movement beyond the touch slop from the press point.
        if (mSliding || mContentContainer.getTranslationX() != 0) {
            stopAnimation();
            return true;
        }

        if (Math.abs(mContentContainer.getTranslationX()) > 0) {
            stopAnimation();
            return true;
        }

        if ((int) Math.abs(event.getX() - downX) > INTERCEPT_THRESHOLD) {
            stopAnimation();
            return true;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Returns the row to a closed, visible, fully opaque state with no options and default sizes.
     */
    public void reset() {
        mStatus = ViewStatus.NORMAL;
        this.clearAnimation();
        removeCallbacks(mSlidableRunnable);
        mScroller.forceFinished(true);
        mOptionsContainer.removeAllViews();
        mContentContainer.clearAnimation();
        this.setAlpha(1.0f);

        LayoutParams params = (LayoutParams) mOptionsContainer.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        mOptionsContainer.setLayoutParams(params);
        params = (LayoutParams) mContentContainer.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        mContentContainer.setLayoutParams(params);
        mContentContainer.setTranslationX(0);
        mContentContainer.setTranslationY(0);
        mStatus = ViewStatus.NORMAL;
        toggleBackground(false);
        this.setVisibility(VISIBLE);
    }

    /**
     * Replaces the content; with attachToRoot the inflater returns the container itself, not the
     * inflated root view.
     */
    View setContent(int layout) {
        mContentContainer.removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layout, mContentContainer, true);
    }

    public void setFontSize(float offset) {
        mFontOffset = offset;
        updateFontSize();
        this.getContentView().requestLayout();
    }

    /**
     * Replaces the options; because a parent is given, the inflated views are attached and the
     * container is returned.
     */
    View setOptions(int layout) {
        mOptionsContainer.removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layout, mOptionsContainer);
    }

    public void showOptions() {
        if (mStatus == ViewStatus.SHOWING_OPTIONS) {
            return;
        }

        inflateOptions();
        mSliding = true;
        stopListScroll(true);
        toggleBackground(true);
        // Captures the start and end heights for the runnable; the options are measured at their
        // width with unbounded height to get their natural height.
        mMainHeight = mContentContainer.getHeight();

        mOptionsContainer.measure(MeasureSpec.makeMeasureSpec(mOptionsContainer.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mOptionHeight = mOptionsContainer.getMeasuredHeight();

        LayoutParams params = (LayoutParams) mOptionsContainer.getLayoutParams();
        // The options start at the content's height and grow from there as the row slides.
        params.height = mContentContainer.getHeight();
        mOptionsContainer.requestLayout();
    }

    public void showUndelete() {
        showUndeleteInt();

        // Without a first child from showUndeleteInt nothing is resized or animated.
        View child = mOptionsContainer.getChildAt(0);

        if (child == null) {
            return;
        }

        child.measure(MeasureSpec.makeMeasureSpec(mOptionsContainer.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int formerOptionHeight = mOptionHeight;
        mOptionHeight = child.getMeasuredHeight();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        LayoutParams optionsParams = (LayoutParams) mOptionsContainer.getLayoutParams();
        LayoutParams containerParams = (LayoutParams) mContentContainer.getLayoutParams();

        animator.addUpdateListener(animation -> {
            float factor = (float) animation.getAnimatedValue();

            // Animates both containers over 150 ms from the old options height to the panel's,
            // e.g. 300 to 200 gives 250 halfway.
            int actual = formerOptionHeight + (int) ((mOptionHeight - formerOptionHeight) * factor);
            optionsParams.height = actual;
            containerParams.height = actual;
            mContentContainer.requestLayout();
            requestLayout();
        });

        animator.setDuration(150);
        animator.start();
    }

    public void snapBack() {
        removeCallbacks(mSlidableRunnable);
        // Scrolls from the current X back to 0 over the default duration, after which the runnable
        // closes the row.
        mScroller.startScroll(mScroller.getCurrX(), 0, -mScroller.getCurrX(), 0);
        postDelayed(mSlidableRunnable, QUERY_INTERVAL);
        ViewCompat.postInvalidateOnAnimation(SlideLayout.this);
    }

    public void snapOut(final float x) {
        int screenWidth = getWidth();
        int diffMove = (int) (x - downX);
        float moveFactor = Math.abs((float) diffMove / screenWidth);
        boolean moveRight = diffMove > 0;
        boolean lastMoveRight = lastX - downX > 0;

        // Snaps out only if the release position and the last position lie on the same side of
        // the press position and the finger moved the way the position points.
        boolean shouldSnapOut = moveRight == lastMoveRight && x >= lastX == moveRight;

        if (!shouldSnapOut) {
            snapBack();
        } else {
            // Width 1000, press at 100, release at 250 give factor 0.15: it opens if the finger
            // was still moving right, but closes if it had stopped, since then 0.3 is needed.
            if (x == lastX) {
                if (moveFactor > GREATER_SNAP_THRESHOLD) {
                    snapOut();
                } else {
                    snapBack();
                }
            } else if (moveFactor > SNAP_THRESHOLD) {
                snapOut();
            } else {
                snapBack();
            }
        }
    }

    /**
     * Tutorial slide: opens the row with the scroll duration stretched by ten times its default
     * length; the runnable later closes it and calls the listener.
     */
    void snapOutSlow(TutorialListener listener) {
        mSnapListener = listener;
        showOptions();
        snapOut();
        mScroller.extendDuration(mScroller.getDuration() * 10);
    }

    /**
     * true stops the parent from intercepting touches, such as scrolling its list, while the row
     * slides; false releases it.
     */
    void stopListScroll(boolean disallow) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(disallow);
        }
    }

    protected abstract void inflateOptions();

    protected abstract void updateFontSize();

    /**
     * A row bound while deleted opens with the undo panel already showing.
     */
    void showUndeleteFast() {
        toggleBackground(true);
        // Jumps straight to fully out, so no slide animation plays.
        getContentView().setTranslationX(getWidth());

        showUndeleteInt();

        // Check to make sure we still have the menu
        View menu = getOptionsView().getChildAt(0);
        if(null == menu) {
            return;
        }
        // get the pixel height of child, and set the items to it
        menu.measure(MeasureSpec.makeMeasureSpec(getOptionsView().getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        RelativeLayout.LayoutParams params =  (RelativeLayout.LayoutParams)getOptionsView().getLayoutParams();
        RelativeLayout.LayoutParams contentParams =  (RelativeLayout.LayoutParams)getContentView().getLayoutParams();

        params.height = menu.getMeasuredHeight();
        contentParams.height = menu.getMeasuredHeight();
        getOptionsView().requestLayout();
        getContentView().requestLayout();
        bringChildToFront(getContentView());
    }

    abstract protected void showUndeleteInt();

    /**
     * Subclasses return false to disable swiping; onScroll, onFling and the release path all check
     * it.
     */
    protected boolean canSlide() {
        return true;
    }

    /**
     * show clipped background
     */
    void toggleBackground(boolean hasOptions) {
        // With the listener attached, each content layout re-clips the options; detaching clears
        // clipping.
        if (hasOptions) {
            mContentContainer.addOnLayoutChangeListener(mListener);
        } else {
            mContentContainer.removeOnLayoutChangeListener(mListener);
            mOptionsContainer.setClipping(null);
        }
    }

    /**
     * Scrolls to the edge on the current side: width 1000 and X -300 give dx -700, ending at
     * -1000; X of 0 or above ends at +1000.
     */
    private void snapOut() {
        showOptions();

        int finalX;

        if (mScroller.getCurrX() >= 0) {
            finalX = getWidth() - mScroller.getCurrX();
        } else {
            finalX = -mScroller.getCurrX() - getWidth();
        }

        mScroller.startScroll(mScroller.getCurrX(), 0, finalX, 0);
        removeCallbacks(mSlidableRunnable);
        postDelayed(mSlidableRunnable, QUERY_INTERVAL);
        ViewCompat.postInvalidateOnAnimation(SlideLayout.this);
    }

    static class ViewStatus {
        static int NORMAL = 0;
        static int SHOWING_OPTIONS = 1;
        static int SHOWING_UNDELETE = 2;
    }

    /**
     * Notified once when a tutorial slide started by snapOutSlow has returned to 0.
     */
    interface TutorialListener {
        void onSnapDone();
    }
}
