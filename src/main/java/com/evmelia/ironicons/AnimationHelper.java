package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;

public class AnimationHelper {

    public static Animator fadeOut(View target) {
        if (target == null) {
            return new AnimatorSet();
        }
        // Animates 255 to 0 as ints and divides by 255, so the alpha steps through 256 discrete
        // levels.
        ValueAnimator animator = ValueAnimator.ofInt(255, 0);
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            // View alpha ranges from 0 to 1
            target.setAlpha(value / 255f);
        });
        animator.setDuration(350);
        return animator;
    }

    /***
     * Animate this view in with the "pop"
     * animation.
     *
     * @param view the view to animate
     */
    static Animator popIn(View view) {
        // Get rid of any animations that are currently set
        view.clearAnimation();
        final ObjectAnimator x =
                ObjectAnimator.ofFloat(view, "scaleX", 1.0f);
        final ObjectAnimator y =
                ObjectAnimator.ofFloat(view, "scaleY", 1.0f);
        // The later setDuration(350) overrides the 300, so the set runs 350ms after a 400ms delay.
        // There is no start value, so the scale goes from its current value to 1.0.
        AnimatorSet set = new AnimatorSet()
                .setDuration(300);
        set.setStartDelay(400);
        set.play(x).with(y);
        set.setInterpolator(new OvershootInterpolator(2f));
        set.setDuration(350);
        return set;
    }

    /***
     * Scale the view from its current intrinsic height to zero
     * so it can be replaced by a new view of a different height.
     *
     * This can be used in conjunction with other slide animations
     * in order to essentially animate the transition between a
     * view of one type to view of another type.
     *
     * @param target the target view to scale
     * @return the animator
     */
    public static Animator scaleDown(final View target) {
        if (target == null) {
            return new AnimatorSet().setDuration(0);
        }
        // Pivot at the bottom edge so the collapse is anchored there.
        target.setPivotY(target.getMeasuredHeight());
        final ViewGroup.LayoutParams params = target.getLayoutParams();
        ValueAnimator scaleDown = ValueAnimator.ofInt(
                target.getMeasuredHeight(),
                0);
        // The later interpolator replaces the one set here, so AccelerateDecelerate is used.
        // Unlike the other helpers, this animator is started before it is returned.
        scaleDown.setDuration(250);
        scaleDown.setInterpolator(new AccelerateInterpolator());
        scaleDown.addUpdateListener(animation -> {
            // Writing layout params height pins the view to a fixed height, which stays at 0 after
            // the animation, and the view is then set to GONE.
            params.height = (Integer) animation.getAnimatedValue();
            target.requestLayout();
        });
        // Use the listener for when it's complete
        scaleDown.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        scaleDown.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleDown.start();
        return scaleDown;
    }

    /***
     * Scale the view from its current measured height to the
     * next measured height WITHOUT specifying a set height.
     *
     * This can be used in conjunction with other slide animations
     * in order to essentially animate the transition between a
     * view of one type to view of another type.
     *
     * @param target target view to scale
     * @return the animator
     */
    public static Animator scaleUp(final View target) {
        if (target == null) {
            return new AnimatorSet().setDuration(0);
        }
        target.setPivotY(target.getHeight());
        // Store the original height
        final int height = target.getMeasuredHeight();
        final ViewGroup.LayoutParams params = target.getLayoutParams();
        // Re-measure our view with an exact width and unspecified height
        target.measure(View.MeasureSpec.makeMeasureSpec(
                target.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED));

        // Compare our initial height with the native measured value
        if (target.getMeasuredHeight() == height) {
            // Height is unchanged, so there is nothing to animate
            return new AnimatorSet().setDuration(0);
        }


        // Set up the animation
        ValueAnimator scaleUp = ValueAnimator.ofInt(
                height,
                target.getMeasuredHeight());
        // Overridden to 350ms below. The params height stays fixed at the final measured value
        // after the animation.
        scaleUp.setDuration(250);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        scaleUp.addUpdateListener(animation -> {
            params.height = (Integer) animation.getAnimatedValue();
            target.requestLayout();
        });
        // Make the view visible when the scaling starts
        scaleUp.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                target.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Nothing
            }
        });
        scaleUp.setDuration(350);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        scaleUp.start();
        return scaleUp;
    }

    /***
     * Slide the view down by its own height.
     *
     * @param target the target view to slide down
     * @return the animator
     */
    public static Animator slideDown(View target) {
        ObjectAnimator anim =
                ObjectAnimator.ofFloat(
                        target, "translationY", target.getHeight());
        anim.setDuration(350);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    /***
     * Slide the view in horizontally from the far end.
     *
     * @param target the view to slide
     * @return the animator
     */
    public static Animator slideIn(View target) {
        final Animator slide = ObjectAnimator.ofFloat(
                target, "translationX", target.getWidth(), 0);
        slide.setInterpolator(
                new OvershootInterpolator());
        slide.setDuration(350);
        return slide;
    }

    /***
     * Slide the view out off the screen
     * @param target the view to slide out
     * @return the animator
     */
    public static Animator slideOut(View target) {
        final Animator slide = ObjectAnimator.ofFloat(
                target, "translationX", 0, target.getWidth());
        slide.setInterpolator(new AccelerateInterpolator());
        slide.setDuration(350);
        return slide;
    }

    /***
     * Slide the view in from the bottom of the screen
     *
     * @param target the view to slide in
     * @return the animator
     */
    public static Animator slideUp(View target) {
        ObjectAnimator anim =
                ObjectAnimator.ofFloat(
                        target,
                        "translationY",
                        target.getHeight(),
                        0);
        anim.setDuration(350);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }
}
