/*
 * Shows a GIF attachment in a preview and holds back the enter transition until the GIF view has
 * been laid out. If the attachment has an uploaded location, a background thread downloads it
 * again, stores the result in mAttachment and in the arguments bundle, and refreshes the view. An
 * animator listener stops playback when an exit animation starts and restarts it when an enter
 * animation ends. The options menu hides the items already present and adds the preview menu.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public class FragmentPreviewGif extends FragmentPreviewParent {
    private final Object mLock = new Object();
    public FragmentPreviewGif() {
    }

    /**
     * The attachment is stored under the same key that the download later overwrites.
     */
    public static FragmentPreviewGif newInstance(Attachment attachment) {
        FragmentPreviewGif fragment = new FragmentPreviewGif();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays postponed until onCreateView's layout listener, or its error branch, calls
        // startPostponedEnterTransition.
        postponeEnterTransition();
        // Only a GIF that came from the network (with an uploaded location) is fetched again.
        if (mAttachment != null && !TextUtils.isEmpty(mAttachment.getUploadedLocation())) {
            new Thread(() -> {
                Attachment att;
                try {
                    // On IOException mAttachment keeps its original value and neither the
                    // arguments nor the view are touched.
                    att = HttpConnectionManager.getInstance().download(mActivity, mAttachment.getUploadedLocation(), mAttachment, false);
                    mAttachment = att;
                    // A bundle is created if none exists so that the downloaded attachment can be
                    // stored under the key.
                    Bundle arguments = getArguments();
                    if (arguments == null) {
                        arguments = new Bundle();
                    }
                    arguments.putParcelable("com.evmelia.ironicons.mAttachment", att);
                    // setArguments is not allowed once the fragment's state is saved, so the
                    // argument update and view refresh are skipped then, even though mAttachment
                    // already holds the download.
                    if (!isStateSaved()) {
                        setArguments(arguments);
                        if (mAttachmentView != null) {
                            // showGif runs immediately on this thread, while setAttachment runs
                            // later, when the view handles the posted action.
                            mAttachmentView.post(() -> ((GifImageView) mAttachmentView).setAttachment(mAttachment));
                            ((GifImageView) mAttachmentView).showGif(att);
                        }
                    }
                } catch (IOException e) {
                }
            }).start();
        }
    }

    @Nullable
    @Override
    public Animator onCreateAnimator(int transit, final boolean enter, final int nextAnim) {
        // The listener is added only when the parent class supplies an animator.
        Animator animator = super.onCreateAnimator(transit, enter, nextAnim);
        if (animator != null) {
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Playback stops as an exit or pop-exit animation begins.
                    if (nextAnim == R.anim.transition_exit || nextAnim == R.anim.transition_pop_exit) {
                        if (mAttachmentView != null) {
                            ((GifImageView) mAttachmentView).stop();
                        }
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The GIF restarts once an enter or pop-enter animation has finished.
                    if (nextAnim == R.anim.transition_enter || nextAnim == R.anim.transition_pop_enter) {
                        if (mAttachmentView != null) {
                            ((GifImageView) mAttachmentView).showGif(mAttachment);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        return animator;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Every item already in the menu is hidden first; menu_preview's items are inflated after
        // the loop, so they stay visible.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        inflater.inflate(R.menu.menu_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RelativeLayout mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_attachment_preview, container, false);
        // With no attachment, a toast is shown, the back stack is popped, and an empty placeholder
        // view is created so the layout code below has a view. The transition starts at once
        // because there is nothing to wait for.
        if (mAttachment != null) {
            mAttachmentView = new GifImageView(getContext());
            ((GifImageView) mAttachmentView).setAttachment(mAttachment);
            ((GifImageView) mAttachmentView).showGif(mAttachment);

            // One-shot listener: it removes itself on the first layout, then releases the
            // postponed transition.
            mAttachmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    mAttachmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    startPostponedEnterTransition();
                }
            });
        } else {
            Toast.makeText(mActivity, R.string.attachment_error, Toast.LENGTH_SHORT).show();
            mActivity.getSupportFragmentManager().popBackStack();
            mAttachmentView = new View(getContext());
            startPostponedEnterTransition();
        }
        if (mAttachment != null) {
            // The view id is the attachment id plus ATTACHMENT_ENTRY_POINT, cast to int.
            mAttachmentView.setId((int) (mAttachment.getId() + Constants.ATTACHMENT_ENTRY_POINT));
        }
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(match, match);
        // The view fills its parent but sits above filter_holder in the inflated layout.
        mLayoutParams.addRule(RelativeLayout.ABOVE, R.id.filter_holder);

        mAttachmentView.setLayoutParams(mLayoutParams);
        mRootView.addView(mAttachmentView);
        return mRootView;
    }

}
