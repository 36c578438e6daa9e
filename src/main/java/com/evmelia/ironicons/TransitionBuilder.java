/*
 * Builds one AnimatorSet that moves bitmap snapshots ("ghost" views) of captured views from where
 * they were to where they end up, and also fades views and backgrounds and slides views on or off
 * the root layout. Callers first capture start views, change the UI, capture end views (isReady
 * reports when both have been done), then call build. Every position is stored relative to the
 * root layout, because ghosts are added to that layout. In build, each remaining start entry is
 * paired with each remaining end entry, and the slide pairs are appended. The real views are
 * hidden while their ghosts fly, and are shown again when each move ends.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;

public class TransitionBuilder {

    /**
     * Milliseconds. Set on the whole AnimatorSet, which gives every child animator this duration,
     * including each ghost's move, resize and progress animators.
     */
    static final long DEFAULT_DURATION = 350;
    private final MainActivity mActivity;
    /**
     * Screen position of the root layout, or 0 when there is no activity. It is subtracted from
     * every screen coordinate, so all stored locations are in the root layout's space.
     */
    private final int mOffsetX;
    private final int mOffsetY;
    private final AnimatorSet mAnimatorSet;
    /**
     * Filled by the capture methods and deduplicated by view identity. build removes views that
     * appear in both lists and then pairs every start entry with every end entry.
     */
    private final ArrayList<ViewValues> mStartViews;
    private final ArrayList<ViewValues> mEndViews;
    /**
     * Slide pairs, built right away by the addSlide methods with straight set, so they move along
     * a straight line without a clip rect.
     */
    private final ArrayList<TransitionPair> mPairs;
    /**
     * Views whose alpha runs 0 to 1 (or 1 to 0 for the fade-out list). build also adds captured
     * views here when the other capture list is empty.
     */
    private final ArrayList<View> mFadeInViews;
    private final ArrayList<View> mFadeOutViews;
    /**
     * Views whose background drawable alpha is animated, rather than the view's own alpha.
     */
    private final ArrayList<View> mFadeInBackgroundViews;
    private final ArrayList<View> mFadeOutBackgroundViews;
    private final ViewGroup mRootLayout;
    /**
     * Root-relative clip rectangle, given only to ghosts of curved (captured) pairs. It stays null
     * unless setClipRect is called with a view.
     */
    private Rect mClipRect;
    private AnimatorSet.Builder mBuilder;
    /**
     * Mutually exclusive flags, set by setStartViewBitmapsToEnd and setEndViewBitmapsToStart. They
     * choose which side's bitmap is replaced by a rescaled copy of the other in build.
     */
    private boolean mStartViewToEnd;
    private boolean mEndViewToStart;
    /**
     * Only read by isReady. They are set even when the capture call gets a null list.
     */
    private boolean mStartCaptured;
    private boolean mEndCaptured;
    /**
     * IDs of views that build never sets INVISIBLE while their ghost flies.
     */
    private final int[] mNonVisibilityViews = {
            R.id.compose_attach_button
    };

    /**
     * The context must be a MainActivity, because the cast throws otherwise. With a null context,
     * the root and offsets stay null and 0, and build returns a zero-duration set.
     */
    TransitionBuilder(Context context) {
        mActivity = (MainActivity) context;

        int[] coordinates = new int[2];

        if (mActivity != null) {
            mRootLayout = mActivity.findViewById(R.id.main_view);
            mRootLayout.getLocationOnScreen(coordinates);
        } else {
            mRootLayout = null;
        }

        mOffsetX = coordinates[0];
        mOffsetY = coordinates[1];
        mStartViews = new ArrayList<>();
        mEndViews = new ArrayList<>();
        mPairs = new ArrayList<>();
        mFadeInViews = new ArrayList<>();
        mFadeOutViews = new ArrayList<>();
        mFadeInBackgroundViews = new ArrayList<>();
        mFadeOutBackgroundViews = new ArrayList<>();

        // Duration is set here so getDuration can give the default before any setDuration call.
        // build uses that value to space out the ghosts.
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setDuration(DEFAULT_DURATION);
    }

    /**
     * Raising z to 10 makes the ghost draw above root children with a lower elevation.
     */
    private GhostView getGhostView(Context context, Bitmap startBitmap, Bitmap endBitmap, GhostView.RoundType roundType) {
        GhostView ghostView = new GhostView(context);
        ghostView.setImageBitmap(startBitmap, endBitmap, roundType);
        ghostView.setZ(10);
        return ghostView;
    }

    /**
     * Null gives false, so callers never change visibility on a missing view.
     */
    private boolean isVisibilityView(View view) {
        if (view == null) {
            return false;
        }

        for (int id : mNonVisibilityViews) {
            if (view.getId() == id) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first animator becomes the anchor of play(), and later ones are joined with with(). All
     * therefore start together, with any setStartDelay of their own added. A null animator is
     * ignored.
     */
    TransitionBuilder addAnimator(Animator animator) {

        if (animator == null) {
            return this;
        }

        if (mBuilder == null) {
            mBuilder = mAnimatorSet.play(animator);
        } else {
            mBuilder.with(animator);
        }

        return this;
    }

    TransitionBuilder addFadeInBackgroundView(View view) {
        if (view != null) {
            mFadeInBackgroundViews.add(view);
        }
        return this;
    }

    TransitionBuilder addFadeInView(View view) {
        if (view != null) {
            mFadeInViews.add(view);
        }
        return this;
    }

    TransitionBuilder addFadeOutBackgroundView(View view) {
        if (view != null) {
            mFadeOutBackgroundViews.add(view);
        }
        return this;
    }

    TransitionBuilder addFadeOutView(View view) {
        if (view != null) {
            mFadeOutViews.add(view);
        }
        return this;
    }

    TransitionBuilder addListener(Animator.AnimatorListener listener) {
        mAnimatorSet.addListener(listener);

        return this;
    }

    /**
     * Moves a visible view straight down from its current root position until its top reaches the
     * root's bottom edge. Example: a view at y 300 in a root 1200 tall goes to y 1200 with x
     * unchanged. Both ends use a bitmap of the same view.
     */
    TransitionBuilder addSlideDown(View view) {

        if (view == null || view.getVisibility() != View.VISIBLE) {
            return this;
        }

        int[] start = new int[2];
        int[] end = new int[2];

        view.getLocationOnScreen(start);

        start[0] -= mOffsetX;
        start[1] -= mOffsetY;

        end[0] = start[0];
        end[1] = mRootLayout.getHeight();

        ViewValues startView = new ViewValues(view, start);
        ViewValues endView = new ViewValues(view, end);
        mPairs.add(new TransitionPair(startView, endView, true));
        return this;
    }

    /**
     * Enters from the root's right edge: it starts at x equal to the root width and travels left
     * to the view's current position on the same row.
     */
    TransitionBuilder addSlideInLeft(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return this;
        }

        int[] start = new int[2];
        int[] end = new int[2];

        view.getLocationOnScreen(end);

        end[0] -= mOffsetX;
        end[1] -= mOffsetY;

        start[0] = mRootLayout.getWidth();
        start[1] = end[1];

        ViewValues startView = new ViewValues(view, start);
        ViewValues endView = new ViewValues(view, end);
        mPairs.add(new TransitionPair(startView, endView, true));

        return this;
    }

    /**
     * Enters from the left: it starts one view-width left of the root's origin, so the view is
     * just off screen, and ends at its current position.
     */
    TransitionBuilder addSlideInRight(View view) {

        if (view == null || view.getVisibility() != View.VISIBLE) {
            return this;
        }

        int[] start = new int[2];
        int[] end = new int[2];

        view.getLocationOnScreen(end);

        end[0] -= mOffsetX;
        end[1] -= mOffsetY;

        start[0] = -view.getWidth();
        start[1] = end[1];

        ViewValues startView = new ViewValues(view, start);
        ViewValues endView = new ViewValues(view, end);
        mPairs.add(new TransitionPair(startView, endView, true));

        return this;
    }

    /**
     * Leaves to the left until its right edge reaches the root's left edge. Example: a view 80
     * wide ends at x -80.
     */
    TransitionBuilder addSlideOutLeft(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return this;
        }

        int[] start = new int[2];
        int[] end = new int[2];

        view.getLocationOnScreen(start);

        start[0] -= mOffsetX;
        start[1] -= mOffsetY;

        end[0] = -view.getWidth();
        end[1] = start[1];

        ViewValues startView = new ViewValues(view, start);
        ViewValues endView = new ViewValues(view, end);
        mPairs.add(new TransitionPair(startView, endView, true));

        return this;
    }

    /**
     * Leaves to the right until its left edge reaches the root's right edge, at x equal to the
     * root width.
     */
    TransitionBuilder addSlideOutRight(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return this;
        }

        int[] start = new int[2];
        int[] end = new int[2];

        view.getLocationOnScreen(start);

        start[0] -= mOffsetX;
        start[1] -= mOffsetY;

        end[0] = mRootLayout.getWidth();
        end[1] = start[1];

        ViewValues startView = new ViewValues(view, start);
        ViewValues endView = new ViewValues(view, end);
        mPairs.add(new TransitionPair(startView, endView, true));

        return this;
    }

    /**
     * Rises from the root's bottom edge to the view's current position, keeping x.
     */
    TransitionBuilder addSlideUp(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return this;
        }

        int[] start = new int[2];
        int[] end = new int[2];

        view.getLocationOnScreen(end);

        end[0] -= mOffsetX;
        end[1] -= mOffsetY;

        start[0] = end[0];
        start[1] = mRootLayout.getHeight();

        ViewValues startView = new ViewValues(view, start);
        ViewValues endView = new ViewValues(view, end);
        mPairs.add(new TransitionPair(startView, endView, true));

        return this;
    }

    /**
     * Turns everything collected so far into animators on mAnimatorSet and returns it. It also
     * adds ghost views to the root layout and hides real views, so each builder should be built
     * once.
     */
    @NonNull
    public AnimatorSet build() {
        if (mActivity == null) {
            // Nothing to animate without an activity
            return mAnimatorSet.setDuration(0);
        }

        if (!new Preferences(mActivity).getShowTransitions()) {
            // Make sure transitions can be disabled in settings
            return mAnimatorSet.setDuration(0);
        }

        // ViewValues.equals compares view identity, so a view captured both before and after the
        // change is dropped from the end list. It then gets no ghost.
        for (ViewValues viewValues : mStartViews) {
            mEndViews.remove(viewValues);
        }

        // With only one side captured there is nothing to pair, so those views are faded in (end
        // only) or faded out (start only) instead.
        if (mStartViews.isEmpty()) {
            for (ViewValues viewValues : mEndViews) {
                mFadeInViews.add(viewValues.view);
            }

            mEndViews.clear();
        } else if (mEndViews.isEmpty()) {
            for (ViewValues viewValues : mStartViews) {
                mFadeOutViews.add(viewValues.view);
            }

            mStartViews.clear();
        }

        // Cross product of the two lists. Example: 2 start views and 3 end views give 6 curved
        // pairs.
        ArrayList<TransitionPair> pairs = new ArrayList<>();

        for (ViewValues start : mStartViews) {
            for (ViewValues end : mEndViews) {
                pairs.add(new TransitionPair(start, end, false));
            }
        }

        pairs.addAll(mPairs);

        for (View view : mFadeInViews) {
            addAnimator(ObjectAnimator.ofFloat(view, "alpha", 0f, 1f));
        }

        for (final View view : mFadeOutViews) {
            addAnimator(ObjectAnimator.ofFloat(view, "alpha", 1f, 0f));
        }

        // Backgrounds are faded through a mutated drawable, so the alpha change does not reach
        // other drawables sharing its state. The original drawable is set back when the animation
        // ends. Views without a background are skipped.
        for (final View view : mFadeInBackgroundViews) {
            final Drawable backgroundOriginal = view.getBackground();

            if (backgroundOriginal == null) {
                continue;
            }

            final Drawable background = backgroundOriginal.mutate();
            ValueAnimator animator = ValueAnimator.ofInt(0, 255);
            animator.addUpdateListener((valueAnimator) ->
                    background.setAlpha((Integer) valueAnimator.getAnimatedValue()));
            animator.setInterpolator(new AccelerateInterpolator());
            // Only start and end are handled. A cancel leaves the mutated background in place.
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setBackground(background);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setBackground(backgroundOriginal);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            addAnimator(animator);

        }

        for (final View view : mFadeOutBackgroundViews) {
            final Drawable backgroundOriginal = view.getBackground();

            if (backgroundOriginal == null) {
                continue;
            }

            final Drawable background = backgroundOriginal.mutate();
            // The same scheme as the fade-in loop, but alpha goes 255 to 0 and decelerates.
            ValueAnimator animator = ValueAnimator.ofInt(255, 0);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener((valueAnimator) ->
                    background.setAlpha((Integer) valueAnimator.getAnimatedValue()));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setBackground(background);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setBackground(backgroundOriginal);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            addAnimator(animator);
        }

        // Spreads the ghost starts across 1/2.5 of the set duration. Example: 350 ms and 4 pairs
        // give 35 ms, so the delays are 0, 35, 70 and 105 ms. With no pairs, the loop below never
        // uses this value.
        final long delay = (long) (getDuration() / 2.5f / pairs.size());
        long time = 0;

        for (final TransitionPair pair : pairs) {
            // Pairs without a bitmap on either side get no ghost, and their views keep their
            // visibility.
            if (pair.startValues.bitmap == null || pair.endValues.bitmap == null) {
                continue;
            }

            // The chosen side's bitmap is swapped for the other side's bitmap rescaled to the
            // chosen side's size, so the ghost shows one image throughout. If rescaling throws
            // IOException, the original bitmap stays.
            if (mStartViewToEnd) {
                try {
                    pair.startValues.bitmap = BitmapRepository.get().rescaleBitmap(pair.endValues.bitmap,
                            new Options(pair.startValues.bitmap.getWidth(), pair.startValues.bitmap.getHeight()));
                } catch (IOException e) {
                    // Do nothing
                }
            } else if (mEndViewToStart) {
                try {
                    pair.endValues.bitmap = BitmapRepository.get().rescaleBitmap(pair.startValues.bitmap,
                            new Options(pair.endValues.bitmap.getWidth(), pair.endValues.bitmap.getHeight()));
                } catch (IOException e) {
                    // Do nothing
                }
            }

            // Centers the bitmap inside its view. Example: a view 48 wide with a bitmap 40 wide
            // gives an offset of 4. Entries from captureEndView(RectF, Bitmap) have no view, so
            // their rect corner is used as is.
            int xOffsetStart = 0;
            int yOffsetStart = 0;

            if (pair.startValues.view != null) {
                xOffsetStart = (int) ((pair.startValues.view.getWidth() - pair.startValues.bitmap.getWidth()) / 2f);
                yOffsetStart = (int) ((pair.startValues.view.getHeight() - pair.startValues.bitmap.getHeight()) / 2f);
            }

            final int startX = pair.startValues.location[0] + xOffsetStart;
            final int startY = pair.startValues.location[1] + yOffsetStart;

            int xOffsetEnd = 0;
            int yOffsetEnd = 0;

            if (pair.endValues.view != null) {
                xOffsetEnd = (int) ((pair.endValues.view.getWidth() - pair.endValues.bitmap.getWidth()) / 2f);
                yOffsetEnd = (int) ((pair.endValues.view.getHeight() - pair.endValues.bitmap.getHeight()) / 2f);
            }

            final int endX = pair.endValues.location[0] + xOffsetEnd;
            final int endY = pair.endValues.location[1] + yOffsetEnd;
            // Only RippleButton views report roundness. Non-RippleButton views count as not round.
            final boolean startRound = pair.startValues.view instanceof RippleButton && ((RippleButton) pair.startValues.view).isRound();
            final boolean endRound = pair.endValues.view instanceof RippleButton && ((RippleButton) pair.endValues.view).isRound();

            final GhostView.RoundType roundType;

            // A round type is chosen only when exactly one side is round. If both or neither are
            // round, NONE is used.
            if (startRound && !endRound) {
                roundType = GhostView.RoundType.START;
            } else if (endRound && !startRound) {
                roundType = GhostView.RoundType.END;
            } else {
                roundType = GhostView.RoundType.NONE;
            }

            final GhostView ghostView = getGhostView(mActivity, pair.startValues.bitmap, pair.endValues.bitmap, roundType);

            ghostView.setX(startX);
            ghostView.setY(startY);

            // Straight pairs get only the final lineTo. Curved pairs reach the end through quadTo,
            // so the lineTo there adds no length.
            Path path = new Path();
            path.moveTo(startX, startY);

            if (!pair.straight) {
                ghostView.setClipRect(mClipRect);
                int dy = endY - startY;
                int dx = endX - startX;
                // Adding PI/2 to the move direction gives a perpendicular. The flip keeps
                // cos(angle) at zero or above, so the bulge never points toward smaller x.
                float angle = (float) (Math.atan2(dy, dx) + Math.PI / 2);

                if (angle >= Math.PI / 2 && angle <= 3 * Math.PI / 2) {
                    angle -= Math.PI;
                }

                // The control point sits 60% along the move, pushed sideways by a fifth of the
                // distance. Example: a move 100 right gives angle -PI/2, offset 20 and a control
                // point at (start+60, startY-20), which arcs upward.
                double dp = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                double offset = dp / 5;

                int midStartX = startX + (int) (dx * 0.6f);
                int midStartY = startY + (int) (dy * 0.6f);
                // Conic
                int midX = midStartX + (int) (offset * Math.cos(angle));
                int midY = midStartY + (int) (offset * Math.sin(angle));

                path.moveTo(startX, startY);
                path.quadTo(midX, midY, endX, endY);
            }

            path.lineTo(endX, endY);
            // Animates the ghost's x and y properties together along the path.
            ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(ghostView, "x", "y", path);
            ValueAnimator progressAnimator = ValueAnimator.ofFloat(0f, 1f);
            progressAnimator.addUpdateListener((valueAnimator) ->
                    ghostView.setProgress((float) valueAnimator.getAnimatedValue()));

            // The width and height animators write into this one params object and request layout
            // on each frame, so the ghost resizes from the start bitmap size to the end bitmap
            // size.
            final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ghostView.getLayoutParams();

            ValueAnimator widthAnimator = ValueAnimator.ofInt(pair.startValues.bitmap.getWidth(), pair.endValues.bitmap.getWidth());
            widthAnimator.addUpdateListener(valueAnimator -> {
                params.width = (int) valueAnimator.getAnimatedValue();
                ghostView.requestLayout();
            });

            ValueAnimator heightAnimator = ValueAnimator.ofInt(pair.startValues.bitmap.getHeight(), pair.endValues.bitmap.getHeight());
            heightAnimator.addUpdateListener(valueAnimator -> {
                params.height = (int) valueAnimator.getAnimatedValue();
                ghostView.requestLayout();
            });

            // All four animators of one ghost share the same delay, so its move, resize and
            // progress stay in step.
            moveAnimator.setStartDelay(time);
            widthAnimator.setStartDelay(time);
            heightAnimator.setStartDelay(time);
            progressAnimator.setStartDelay(time);

            addAnimator(moveAnimator);
            addAnimator(widthAnimator);
            addAnimator(heightAnimator);
            addAnimator(progressAnimator);
            ghostView.setX(startX);
            ghostView.setY(startY);
            // Root coordinates are only correct because the ghost is added to the same root whose
            // screen offset was subtracted.
            mRootLayout.addView(ghostView);

            // Real views are hidden only when both sides have a view and the view is not listed in
            // mNonVisibilityViews. Otherwise the ghost flies over the visible views.
            if (pair.startValues.view != null && pair.endValues.view != null) {

                if (isVisibilityView(pair.startValues.view)) {
                    pair.startValues.view.setVisibility(View.INVISIBLE);
                }

                if (isVisibilityView(pair.endValues.view)) {
                    pair.endValues.view.setVisibility(View.INVISIBLE);
                }
            }

            final TransitionPair finalPair = pair;
            moveAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Posted to the main looper, so the end view is shown, the ghost removed and
                    // the start view shown in one later pass.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (finalPair.endValues.view != null) {
                            finalPair.endValues.view.setVisibility(View.VISIBLE);
                        }

                        mRootLayout.removeView(ghostView);

                        if (finalPair.startValues.view != null) {
                            finalPair.startValues.view.setVisibility(View.VISIBLE);
                        }
                    });
                }

                // On cancel, the end view is shown and the ghost removed right away. Nothing here
                // changes the start view.
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (finalPair.endValues.view != null) {
                        finalPair.endValues.view.setVisibility(View.VISIBLE);
                    }

                    mRootLayout.removeView(ghostView);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            time += delay;
        }

        // With no child animators, the set runs for zero time, so its listeners fire without
        // waiting.
        if (mAnimatorSet.getChildAnimations().size() == 0) {
            mAnimatorSet.setDuration(0);
        }

        return mAnimatorSet;
    }

    /**
     * Adds an end target that has a bitmap but no view. The rect is in screen coordinates and is
     * shifted into root space. These entries are never deduplicated, and the real views around
     * them are never hidden.
     */
    TransitionBuilder captureEndView(RectF endRect, Bitmap bitmap) {
        int[] coordinates = {(int) (endRect.left - mOffsetX), (int) (endRect.top - mOffsetY)};
        ViewValues viewValues = new ViewValues(bitmap, coordinates);

        mEndViews.add(viewValues);

        return this;
    }

    /**
     * Invisible views are skipped, so they take part neither in pairing nor in fading.
     */
    TransitionBuilder captureEndViews(ArrayList<View> views) {
        mEndCaptured = true;

        if (views == null) {
            return this;
        }

        for (View view : views) {
            if (view == null || view.getVisibility() != View.VISIBLE) {
                continue;
            }

            int[] coordinates = new int[2];

            // For this view, the target position is taken from the placeholder view's location,
            // but the bitmap still comes from the view itself.
            if (view.getId() == R.id.actionbar_contact) {
                mActivity.findViewById(R.id.actionbar_contact_placeholder).getLocationOnScreen(coordinates);
            } else {
                view.getLocationOnScreen(coordinates);
            }

            coordinates[0] -= mOffsetX;
            coordinates[1] -= mOffsetY;

            ViewValues viewValues = new ViewValues(view, coordinates);
            // contains uses view identity, so capturing the same view twice keeps the first
            // location.
            if (!mEndViews.contains(viewValues)) {
                mEndViews.add(viewValues);
            }
        }

        return this;
    }

    TransitionBuilder captureStartView(View view) {
        if (view == null) {
            return this;
        }

        ArrayList<View> views = new ArrayList<>();
        views.add(view);
        return captureStartViews(views);
    }

    /**
     * Unlike the end capture, the start capture does not filter by visibility. Only null entries
     * are skipped.
     */
    TransitionBuilder captureStartViews(ArrayList<View> views) {
        mStartCaptured = true;

        if (views == null) {
            return this;
        }

        for (View view : views) {
            if (view == null) {
                continue;
            }

            int[] coordinates = new int[2];
            view.getLocationOnScreen(coordinates);

            coordinates[0] -= mOffsetX;
            coordinates[1] -= mOffsetY;

            ViewValues viewValues = new ViewValues(view, coordinates);
            if (!mStartViews.contains(viewValues)) {
                mStartViews.add(viewValues);
            }
        }

        return this;
    }

    long getDuration() {
        return mAnimatorSet.getDuration();
    }

    /**
     * True once a start capture and an end capture have each been called, even with null or empty
     * lists.
     */
    public boolean isReady() {
        return mStartCaptured && mEndCaptured;
    }

    /**
     * Uses the view's visible part on screen, shifted into root space. A view with no visible area
     * leaves an empty rect.
     */
    TransitionBuilder setClipRect(View view) {
        if (view == null) {
            return this;
        }

        mClipRect = new Rect();
        view.getGlobalVisibleRect(mClipRect);
        mClipRect.offset(-mOffsetX, -mOffsetY);

        return this;
    }

    TransitionBuilder setDuration(long duration) {
        mAnimatorSet.setDuration(duration);

        return this;
    }

    /**
     * Clears the opposite flag, so the later of the two setters wins.
     */
    TransitionBuilder setEndViewBitmapsToStart() {
        mEndViewToStart = true;
        mStartViewToEnd = false;
        return this;

    }

    TransitionBuilder setInterpolator(TimeInterpolator timeInterpolator) {
        mAnimatorSet.setInterpolator(timeInterpolator);

        return this;
    }

    /**
     * The mirror of setEndViewBitmapsToStart: the start bitmap is replaced by a rescaled copy of
     * the end bitmap.
     */
    TransitionBuilder setStartViewBitmapsToEnd() {
        mStartViewToEnd = true;
        mEndViewToStart = false;
        return this;
    }

    /**
     * A single-view wrapper around captureEndViews. It marks the end as captured only when the
     * view is not null.
     */
    TransitionBuilder captureEndView(View view) {
        if (view == null) {
            return this;
        }

        ArrayList<View> views = new ArrayList<>();
        views.add(view);
        return captureEndViews(views);
    }

    /**
     * A captured snapshot: the view (null for rect-based entries), its bitmap and its
     * root-relative top-left corner. The bitmap is not final because build may replace it with a
     * rescaled copy.
     */
    private static class ViewValues {
        View view;
        private Bitmap bitmap;
        private final int[] location;

        ViewValues(View view, int[] location) {
            // The bitmap is taken at construction, so it shows the view as it looks at capture
            // time.
            this.bitmap = BitmapRepository.get().getBitmapFromView(view);
            this.location = location;
            this.view = view;
        }

        ViewValues(Bitmap bitmap, int[] location) {
            this.bitmap = bitmap;
            this.location = location;
        }

        /**
         * Equality uses only view identity. Two rect-based entries, both with a null view, are
         * therefore equal to each other.
         */
        @Override
        public boolean equals(@Nullable Object object) {
            return object instanceof ViewValues && this.view == ((ViewValues) object).view;
        }
    }

    private static class TransitionPair {
        private final ViewValues startValues;
        private final ViewValues endValues;
        /**
         * True for slide pairs, which skip the curve and the clip rect. False for captured pairs,
         * which arc.
         */
        private final boolean straight;

        TransitionPair(ViewValues startValues, ViewValues endValues, boolean straight) {
            this.startValues = startValues;
            this.endValues = endValues;
            this.straight = straight;
        }
    }
}
