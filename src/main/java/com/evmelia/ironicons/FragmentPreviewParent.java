/*
 * Base for attachment preview fragments. It reads the attachment from the fragment arguments,
 * turns on the options menu, and runs the shared enter and pop-exit transitions between the entry
 * view and mAttachmentView. It reports the select and send menu actions to the parent fragment
 * when that parent implements OnAttachmentSelectedListener.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class FragmentPreviewParent extends AnimatedFragment {

    /**
     * Set in onCreate from the arguments; stays null if no arguments were given.
     */
    Attachment mAttachment;
    /**
     * Set by subclasses in onCreateView; used as the start or end view of the transitions and
     * passed to listeners.
     */
    View mAttachmentView;

    /**
     * Back first deletes the attachment through AttachmentHelper. It then pops the parent
     * fragment's child back stack when there is a parent; the default back handling runs only when
     * there is no parent.
     */
    @Override
    public boolean onBackPressed() {
        AttachmentHelper.delete(mActivity, mAttachment);
        AnimatedFragment fragment = (AnimatedFragment) getParentFragment();
        if(fragment != null) {
            fragment.getChildFragmentManager().popBackStack();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if(args != null) {
            mAttachment = args.getParcelable("com.evmelia.ironicons.mAttachment");
        }
    }

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        if(nextAnim == R.anim.transition_enter) {
            return wrapAnimator(new TransitionBuilder(mActivity)
                    .captureStartView(getEnterTransitionView())
                    .captureEndView(mAttachmentView)
                    .addFadeInBackgroundView(mRootView)
                    .setClipRect(mRootView)
                    .build());
        } else if(nextAnim == R.anim.transition_pop_exit) {
            return wrapAnimator(new TransitionBuilder(mActivity)
                    .captureStartView(mAttachmentView)
                    .captureEndView(getEnterTransitionView())
                    .addFadeOutBackgroundView(mRootView)
                    .setClipRect(mRootView)
                    .build());
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    /**
     * An unhandled item, or a parent that lacks the listener, falls through to the superclass, so
     * the item is not consumed here.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == R.id.action_attachment_preview_select) {
            if (mAttachment != null) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof OnAttachmentSelectedListener) {
                    ((OnAttachmentSelectedListener) parentFragment).onAttachmentSelected(mAttachment, mAttachmentView);
                    return true;
                }
            }
        } else if(item.getItemId() == R.id.action_attachment_preview_send) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof OnAttachmentSelectedListener) {
                ((OnAttachmentSelectedListener) parentFragment).onSendAttachment(mAttachment);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
