package com.evmelia.ironicons;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

/**
 * The full-screen viewer: pages through the pictures, GIFs and videos of the attachment's
 * conversation, oldest first, and opens at the one tapped. The pager (R.id.viewer_viewpager) is
 * looked up by MultiTouchBasicView, which stops the paging while a picture is zoomed.
 * The pager's adapter lets only the current page resume, so that page is the one that plays; a
 * page that is left drops its zoom or its loaded page. The menu turns the current picture.
 */
public class FragmentViewer extends AnimatedFragment {

    private Attachment mAttachment;
    private ViewerFragmentParent mCurrentPage;

    private final FragmentManager.FragmentLifecycleCallbacks mPageCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                    if (!(fragment instanceof ViewerFragmentParent)) {
                        return;
                    }
                    // Only the pager's current page resumes, so the page that resumes becomes the
                    // current page.
                    mCurrentPage = (ViewerFragmentParent) fragment;
                    // A video waits for a tap on its page.
                    if (!(fragment instanceof ViewerVideoFragment)) {
                        mCurrentPage.play();
                    }
                    if (mActivity != null) {
                        // Redraws the menu so the rotate items follow the new page.
                        mActivity.invalidateOptionsMenu();
                    }
                }

                @Override
                public void onFragmentPaused(@NonNull FragmentManager manager, @NonNull Fragment fragment) {
                    // Only a pause of the current page clears the reference; pauses of other pages
                    // leave it alone.
                    if (fragment == mCurrentPage) {
                        mCurrentPage = null;
                    }
                    // A video page stops itself when it pauses.
                    if (fragment instanceof ViewerImageFragment) {
                        ((ViewerImageFragment) fragment).resetZoom();
                    } else if (fragment instanceof ViewerWebFragment) {
                        ((ViewerWebFragment) fragment).pause();
                    }
                }
            };

    public static FragmentViewer newInstance(Attachment attachment) {
        FragmentViewer fragment = new FragmentViewer();
        Bundle args = new Bundle();
        args.putParcelable(Constants.ATTACHMENT, attachment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The attachments that AttachmentHelper.showAttachment hands to this viewer, among those on
     * the phone (a bubble opens only those, or a Giphy): pictures, GIFs and videos.
     */
    private static boolean isViewable(Attachment attachment) {
        // YouTube videos are left out. Attachments still awaiting download are left out too,
        // except a Giphy.
        return (attachment.isImageType() || attachment.isGiphy()
                || (attachment.isVideoType() && !attachment.isYoutubeType()))
                && (!attachment.awaitingDownload() || attachment.isGiphy());
    }

    /**
     * The conversation's attachments with the tapped one among them, or the tapped one alone
     * when the conversation's list doesn't hold it (a draft, a picture still on the web).
     */
    private ArrayList<Attachment> loadAttachments() {
        ArrayList<Attachment> attachments = new ArrayList<>();
        boolean found = false;
        Cursor cursor = AttachmentLoader.loadAllAttachments(mActivity, mAttachment.getThreadId());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Attachment attachment = AttachmentLoader.load(cursor);
                    // The tapped attachment is matched by id and kept even if isViewable would
                    // reject it.
                    if (attachment.getId() == mAttachment.getId()) {
                        found = true;
                        attachments.add(attachment);
                    } else if (isViewable(attachment)) {
                        attachments.add(attachment);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // If the tapped attachment was not in the list, or the cursor was null, the pager shows it
        // alone, so it never starts empty.
        if (!found) {
            attachments.clear();
            attachments.add(mAttachment);
        }
        return attachments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            mAttachment = args.getParcelable(Constants.ATTACHMENT);
        }
        // false: only the pager's pages are tracked, not fragments nested inside them.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(mPageCallbacks, false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager2 viewPager = (ViewPager2) inflater.inflate(R.layout.fragment_viewer, container, false);
        ArrayList<Attachment> attachments = loadAttachments();
        viewPager.setAdapter(new ViewerAdapter(this, attachments));
        // Opens at the tapped attachment; a pager with saved state goes back to its own page later.
        for (int i = 0; i < attachments.size(); i++) {
            if (attachments.get(i).getId() == mAttachment.getId()) {
                // false jumps straight to the page with no scroll animation.
                viewPager.setCurrentItem(i, false);
                break;
            }
        }
        return viewPager;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(mPageCallbacks);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Only the viewer's own items show over the picture.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        menu.add(Menu.NONE, R.id.action_viewer_rotate_left, Menu.NONE, R.string.viewer_rotate_left)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.action_viewer_rotate_right, Menu.NONE, R.string.viewer_rotate_right)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A video page has nothing to turn.
        boolean rotatable = mCurrentPage != null && mCurrentPage.getRotateView() != null;
        MenuItem left = menu.findItem(R.id.action_viewer_rotate_left);
        if (left != null) {
            left.setVisible(rotatable);
        }
        MenuItem right = menu.findItem(R.id.action_viewer_rotate_right);
        if (right != null) {
            right.setVisible(rotatable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // With no current page the items fall through to super.
        if (mCurrentPage != null) {
            if (item.getItemId() == R.id.action_viewer_rotate_left) {
                mCurrentPage.rotateLeft();
                return true;
            } else if (item.getItemId() == R.id.action_viewer_rotate_right) {
                mCurrentPage.rotateRight();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One page per attachment, of the kind its type needs.
     */
    private static class ViewerAdapter extends FragmentStateAdapter {
        private final ArrayList<Attachment> mAttachments;

        ViewerAdapter(Fragment fragment, ArrayList<Attachment> attachments) {
            super(fragment);
            mAttachments = attachments;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Attachment attachment = mAttachments.get(position);
            // The first matching check wins: a video is tested first, then a GIF, then a Giphy,
            // and anything else opens as a still picture.
            if (attachment.isVideoType()) {
                return ViewerVideoFragment.newInstance(attachment);
            } else if (attachment.isGif()) {
                return ViewerGifFragment.newInstance(attachment);
            } else if (attachment.isGiphy()) {
                return ViewerWebFragment.newInstance(attachment);
            }
            return ViewerImageFragment.newInstance(attachment);
        }

        @Override
        public int getItemCount() {
            return mAttachments.size();
        }
    }
}
