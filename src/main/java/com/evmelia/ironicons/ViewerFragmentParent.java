/*
 * Serves as the base for attachment viewer pages. Subclasses provide the shared view, the image
 * size and optionally playback. The two rotate methods animate the rotate view a quarter turn and
 * scale it for the new aspect ratio. They then add or subtract 90 from the attachment's stored
 * orientation, save it, and notify observers of the owning message. mAttachment must be set before
 * rotating, and subclasses set it in onCreate.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.Nullable;

public abstract class ViewerFragmentParent extends AnimatedFragment {

    private static final long ROTATE_TIME = 300;
    Attachment mAttachment;

    abstract View getSharedView();

    /**
     * Does nothing by default, and only pages with playable content override it.
     */
    void play() {

    }

    @Nullable
    protected View getRotateView() {
        return mRootView;
    }

    void rotateLeft() {
        final View view = getRotateView();
        if (view == null) {
            return;
        }
        view.clearAnimation();
        // Snaps the current angle to a right angle by truncating toward zero, so an interrupted
        // turn still ends on a multiple of 90: 135 becomes 90, and -100 becomes -90.
        int rotation = (int) (view.getRotation() / 90) * 90;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", rotation - 90);
        float sx = 1;
        float sy = 1;
        // Starting upright or upside down, the turn ends sideways, so both axes scale by width
        // over height; a 1600x900 image gives about 1.78. Starting sideways, the scale returns to
        // 1. A height of 0 keeps scale 1 and avoids dividing by zero.
        if (rotation % 180 == 0 && getImageHeight() != 0) {
            sx = (float) getImageWidth() / getImageHeight();
            sy = sx;
        }
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", sx);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", sy);

        AnimatorSet set = new AnimatorSet();
        set.play(animator).with(animatorX).with(animatorY);
        // A tension of 1.0 makes the turn swing slightly past the target before settling.
        set.setInterpolator(new OvershootInterpolator(1.0f));
        set.setDuration(ROTATE_TIME);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The pivot is set to the centre from the view's size at start time, so the view
                // spins in place.
                view.setPivotX(view.getWidth() / 2.0f);
                view.setPivotY(view.getHeight() / 2.0f);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
        // The orientation is kept as a running sum with no wrapping here, so two left turns from 0
        // store -180.
        mAttachment.setOrientation(mAttachment.getOrientation() - 90);
        AttachmentHelper.updateAttachment(mActivity, mAttachment);
        // A change is broadcast only when the attachment carries a message id other than -1.
        if (mAttachment.getMessageId() != -1) {
            DatabaseObserver.getInstance().messageChanged(mAttachment.getMessageId());
        }
    }

    /**
     * Mirrors rotateLeft but turns clockwise by adding 90 to both the angle and the stored
     * orientation.
     */
    void rotateRight() {
        final View view = getRotateView();
        if (view == null) {
            return;
        }
        view.clearAnimation();
        int rotation = (int) (view.getRotation() / 90) * 90;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", rotation + 90);
        float sx = 1;
        float sy = 1;
        if (rotation % 180 == 0 && getImageHeight() != 0) {
            sx = (float) getImageWidth() / getImageHeight();
            sy = sx;
        }
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(view, "scaleX", sx);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(view, "scaleY", sy);

        AnimatorSet set = new AnimatorSet();
        set.play(animator).with(animatorX).with(animatorY);
        set.setInterpolator(new OvershootInterpolator(1.0f));
        set.setDuration(ROTATE_TIME);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setPivotX(view.getWidth() / 2.0f);
                view.setPivotY(view.getHeight() / 2.0f);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
        mAttachment.setOrientation(mAttachment.getOrientation() + 90);
        AttachmentHelper.updateAttachment(mActivity, mAttachment);
        if (mAttachment.getMessageId() != -1) {
            DatabaseObserver.getInstance().messageChanged(mAttachment.getMessageId());
        }
    }

    protected abstract int getImageHeight();

    protected abstract int getImageWidth();
}
