/*
 * Runs custom item animations for a RecyclerView list, layered on DefaultItemAnimator's own
 * handling. animateAdd, animateChange and animateRemove each build an Animator for one holder,
 * record the holder in mAnimations, map it in mHolderAnimators and queue the animator in
 * mPendingAnimations; runPendingAnimations starts that queue after the base class runs its own.
 * Each animator's end or cancel listener restores the view's layout params, translation or alpha
 * and calls removeAnimation. removeAnimation drops the holder from both records and reports every
 * animation finished once neither this class nor the base class has work left. endAnimation and
 * endAnimations force queued or running animators to their end through endAnimator, so those
 * listeners still run.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

class RecyclerItemAnimator extends DefaultItemAnimator {

    /**
     * Holders whose custom animation is queued or running; while this list is non-empty, isRunning
     * reports true.
     */
    private final ArrayList<RecyclerView.ViewHolder> mAnimations
            = new ArrayList<>();
    /**
     * Animators built since the last runPendingAnimations call that have not been started yet.
     */
    private final ArrayList<Animator> mPendingAnimations
            = new ArrayList<>();
    /**
     * Maps each animated holder to its animator so endAnimation can end one holder's animation; a
     * later animate call for the same holder replaces the entry.
     */
    private final HashMap<RecyclerView.ViewHolder, Animator> mHolderAnimators
            = new HashMap<>();

    /**
     * Brings a queued or running animator to its end state so its end listener runs now.
     */
    private void endAnimator(Animator animator) {
        // Taking it out of the queue keeps runPendingAnimations from starting it a second time,
        // and starting it here makes isStarted true so the next step can end it.
        if (mPendingAnimations.remove(animator)) {
            animator.start();
        }
        if (animator.isStarted()) {
            // end() jumps to the final value and fires onAnimationEnd, whose listener restores the
            // view and calls removeAnimation.
            animator.end();
        }
    }

    /**
     * Called from the end and cancel path of every listener; dispatchAnimationsFinished fires only
     * when this was the last tracked holder and super.isRunning() is also false.
     */
    private void removeAnimation(final RecyclerView.ViewHolder holder) {
        mAnimations.remove(holder);
        mHolderAnimators.remove(holder);
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder viewHolder) {
        // Recorded before any branch, so the holder counts as running from now until a listener
        // calls removeAnimation.
        mAnimations.add(viewHolder);

        // Inserting message rows get a slide or fly-in of their content view; every other row,
        // including an inserting row whose animateLocation is set but whose message is null, falls
        // through to the height grow below.
        if (viewHolder instanceof AdapterSingleThread.SingleThreadViewHolder &&
                ((AdapterSingleThread.SingleThreadViewHolder) viewHolder).inserting) {
            SlideLayoutSingleThread itemView = (SlideLayoutSingleThread) viewHolder.itemView;
            final View contentView = itemView.getContentView();
            View animateLocation = ((AdapterSingleThread.SingleThreadViewHolder) viewHolder).animateLocation;

            // With no source view, the content starts one item width to the right and slides back
            // to 0 over 300 ms; the overshoot interpolator with tension 1 lets it pass 0 slightly
            // before settling.
            if (animateLocation == null) {
                contentView.setTranslationX(itemView.getWidth());
                ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(contentView, "translationX", itemView.getWidth(), 0);
                contentAnimator.setDuration(300);
                contentAnimator.setInterpolator(new OvershootInterpolator(1));

                contentAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        dispatchAddStarting(viewHolder);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled slide snaps the content straight back to its resting place.
                        contentView.setTranslationX(0);
                        removeAnimation(viewHolder);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dispatchAddFinished(viewHolder);
                        removeAnimation(viewHolder);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });

                mHolderAnimators.put(viewHolder, contentAnimator);
                mPendingAnimations.add(contentAnimator);
                return true;
            }

            if (itemView.getMessage() != null) {
                // move the content from the animate location back to its own place
                Rect contentRect = new Rect();
                itemView.mBubbleLayout.getGlobalVisibleRect(contentRect);
                Rect locationRect = new Rect();
                animateLocation.getGlobalVisibleRect(locationRect);
                // Worked example: a bubble rect at left 200, top 800 and an animateLocation rect
                // at left 40, top 500 give a start translation of (-160, -300), so the content
                // first appears over the source view and both axes return to 0 together over 400
                // ms.
                int distanceLeft = locationRect.left - contentRect.left;
                int distanceTop = locationRect.top - contentRect.top;
                contentView.setTranslationX(distanceLeft);
                contentView.setTranslationY(distanceTop);

                ObjectAnimator locationToX = ObjectAnimator.ofFloat(contentView, "translationX", distanceLeft, 0);
                ObjectAnimator locationToY = ObjectAnimator.ofFloat(contentView, "translationY", distanceTop, 0);

                AnimatorSet inAnimatorSet = new AnimatorSet();
                inAnimatorSet.play(locationToX).with(locationToY);
                inAnimatorSet.setDuration(400);
                inAnimatorSet.setInterpolator(new OvershootInterpolator(1));
                inAnimatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        dispatchAddStarting(viewHolder);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        contentView.setTranslationX(0);
                        contentView.setTranslationY(0);
                        removeAnimation(viewHolder);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dispatchAddFinished(viewHolder);
                        removeAnimation(viewHolder);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                mHolderAnimators.put(viewHolder, inAnimatorSet);
                mPendingAnimations.add(inAnimatorSet);
                return true;
            }
        }

        // Default add: the row grows from height 0 to its measured height, for example heights 0
        // to 120 over getAddDuration() for a 120 px row. The original layout-param height, which
        // may be a match or wrap constant rather than pixels, is saved so it can be restored at
        // the end.
        final ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        final int fixedHeight = layoutParams.height;
        final ValueAnimator animator = ValueAnimator.ofInt(0, viewHolder.itemView.getMeasuredHeight());
        // The height is set to 0 before the first frame so the row does not show at full size
        // while its animator waits in the queue.
        layoutParams.height = 0;
        viewHolder.itemView.requestLayout();
        animator.addUpdateListener(animation -> {
            layoutParams.height = (int) animation.getAnimatedValue();
            viewHolder.itemView.requestLayout();
        });

        animator.setDuration(getAddDuration());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchAddStarting(viewHolder);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                layoutParams.height = fixedHeight;
                viewHolder.itemView.requestLayout();
                removeAnimation(viewHolder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutParams.height = fixedHeight;
                viewHolder.itemView.requestLayout();
                removeAnimation(viewHolder);
                dispatchAddFinished(viewHolder);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mHolderAnimators.put(viewHolder, animator);
        mPendingAnimations.add(animator);

        return true;
    }

    @Override
    public boolean animateChange(final RecyclerView.ViewHolder oldHolder, final RecyclerView.ViewHolder newHolder,
                                 final int fromX, final int fromY, final int toX, final int toY) {

        // The same holder means only a position change, which is handed to the base class move
        // animation and is not tracked here.
        if (oldHolder == newHolder) {
            return animateMove(newHolder, fromX, fromY, toX, toY);
        }
        mAnimations.add(newHolder);
        final ViewGroup.LayoutParams layoutParams = newHolder.itemView.getLayoutParams();
        final int fixedWidth = layoutParams.width;
        final int fixedHeight = layoutParams.height;

        // Both sizes come from each holder's last measure pass; the new holder's view is stretched
        // from the old size to its own.
        final int fromWidth = oldHolder.itemView.getMeasuredWidth();
        final int fromHeight = oldHolder.itemView.getMeasuredHeight();
        final int toWidth = newHolder.itemView.getMeasuredWidth();
        final int toHeight = newHolder.itemView.getMeasuredHeight();

        final ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(animation -> {
            // Worked example: going from 100x200 to 100x300, an animated value of 0.5 gives width
            // 100 and height 200 + 100 * 0.5 = 250.
            layoutParams.width = (int) (fromWidth + (toWidth - fromWidth) * ((Float) animation.getAnimatedValue()));
            layoutParams.height = (int) (fromHeight + (toHeight - fromHeight) * ((Float) animation.getAnimatedValue()));
            newHolder.itemView.requestLayout();
        });

        animator.setDuration(getChangeDuration());
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The old holder gets no animation of its own: its start and finish are reported
                // together as soon as the new holder's animation starts.
                dispatchChangeStarting(newHolder, false);
                dispatchChangeStarting(oldHolder, true);
                dispatchChangeFinished(oldHolder, true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                layoutParams.width = fixedWidth;
                layoutParams.height = fixedHeight;
                newHolder.itemView.requestLayout();
                // Only newHolder was added to mAnimations, so it is the only holder released here.
                removeAnimation(newHolder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutParams.width = fixedWidth;
                layoutParams.height = fixedHeight;
                newHolder.itemView.requestLayout();
                removeAnimation(newHolder);
                dispatchChangeFinished(newHolder, false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mHolderAnimators.put(newHolder, animator);
        mPendingAnimations.add(animator);
        return true;
    }

    @Override
    public boolean animateRemove(final RecyclerView.ViewHolder viewHolder) {
        mAnimations.add(viewHolder);
        final ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
        final int fixedHeight = layoutParams.height;
        // The height runs from the measured height down to 0, and the alpha is 1 minus the
        // interpolated fraction; for example, a 200 px row at fraction 0.25 is 150 px tall with
        // alpha 0.75.
        final ValueAnimator animator = ValueAnimator.ofFloat(viewHolder.itemView.getMeasuredHeight(), 0);
        animator.addUpdateListener(animation -> {
            layoutParams.height = (int) ((Float) animation.getAnimatedValue()).floatValue();
            viewHolder.itemView.requestLayout();
            viewHolder.itemView.setAlpha(1 - animator.getAnimatedFraction());
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                dispatchRemoveStarting(viewHolder);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Height and alpha go back to their original values so the view does not keep a
                // collapsed or faded state if it is reused for another row.
                layoutParams.height = fixedHeight;
                viewHolder.itemView.requestLayout();
                viewHolder.itemView.setAlpha(1);
                removeAnimation(viewHolder);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutParams.height = fixedHeight;
                viewHolder.itemView.requestLayout();
                viewHolder.itemView.setAlpha(1);
                removeAnimation(viewHolder);
                dispatchRemoveFinished(viewHolder);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(getRemoveDuration());
        animator.setInterpolator(new DecelerateInterpolator());
        mHolderAnimators.put(viewHolder, animator);
        mPendingAnimations.add(animator);
        return true;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        super.endAnimation(item);
        // Ends the holder's queued or running animator, then clears legacy view animations.
        Animator animator = mHolderAnimators.remove(item);
        if (animator != null) {
            endAnimator(animator);
        }
        item.itemView.clearAnimation();
        // If an animator was ended, its listener has already removed the holder; this line also
        // drops a holder that had no mapped animator.
        mAnimations.remove(item);
    }

    @Override
    public void endAnimations() {
        super.endAnimations();
        // Iterates over a copy because each ended animator's listener calls removeAnimation, which
        // removes entries from mHolderAnimators during the loop.
        for (Animator animator : new ArrayList<>(mHolderAnimators.values())) {
            endAnimator(animator);
        }
        mHolderAnimators.clear();
        mPendingAnimations.clear();
        for (RecyclerView.ViewHolder holder : mAnimations) {
            holder.itemView.clearAnimation();
        }
        mAnimations.clear();
    }

    @Override
    public boolean isRunning() {
        // Counting this class's own holders keeps RecyclerView from treating animations as done
        // while a custom animator is still queued or running.
        return (!mAnimations.isEmpty() || super.isRunning());
    }

    @Override
    public void runPendingAnimations() {
        // The base class animations start first, then every queued custom animator, all in the
        // same call; clearing the queue afterwards keeps any animator from being started twice.
        super.runPendingAnimations();
        for (Animator animator : mPendingAnimations) {
            animator.start();
        }
        mPendingAnimations.clear();
    }
}
