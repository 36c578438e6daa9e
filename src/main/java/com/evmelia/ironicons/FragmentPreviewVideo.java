/*
 * Plays a video attachment in a fragment that switches between a still thumbnail ImageView and a
 * VideoView. onCreateView wires the views, listeners and video URI. After the first layout it
 * decodes a thumbnail sized to the view and releases the postponed enter transition. play and stop
 * swap the visible view, the button icon and the click handlers of all three views, while a
 * runnable on the main handler copies the playback position into the seek bar. The position
 * survives recreation: onPause stores it, onSaveInstanceState writes it, onCreate reads it, and
 * the prepared listener seeks there and resumes.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

public class FragmentPreviewVideo extends FragmentPreviewParent {
    /**
     * Monitor that showThumb waits on until the PixelCopy callback, run on another thread, marks
     * the copy as done.
     */
    private final Object mLock = new Object();
    private RippleButton mButton;
    private Handler mHandler;
    /**
     * Playback position in milliseconds, the same unit as getCurrentPosition and the seek bar; 0
     * means nothing to restore and no auto-play.
     */
    private int mSeekLocation;
    private SeekBar mSeekbar;
    private static final String SEEK_POSITION = "seek_position";
    /**
     * Reschedules itself every 100 ms only while the video is playing, so polling ends on its own
     * after a pause, stop or completion.
     */
    private final Runnable mSeekbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSeekbar != null) {
                if (mAttachmentView.getVisibility() == View.VISIBLE) {
                    toggleThumb(false);
                }
                mSeekbar.setProgress(mVideoView.getCurrentPosition());
                if (mVideoView.isPlaying()) {
                    mHandler.postDelayed(this, 100);
                }
            }
        }
    };
    /**
     * Tracks the surface lifetime, because showThumb copies pixels from the video surface only
     * while it exists.
     */
    private boolean mVideoValid;
    private VideoView mVideoView;

    /**
     * Must run after layout so the view's width and height are non-zero; the view is then resized
     * to the decoded bitmap's real size. Decode failures surface as IOException, and the caller
     * still starts the transition.
     */
    private void makeThumb() throws IOException {
        Options options = new Options(mAttachmentView.getWidth(), mAttachmentView.getHeight());
        Bitmap bitmap = BitmapRepository.get().decodeThumb(mActivity, mAttachment, options);
        ViewGroup.LayoutParams mp = mAttachmentView.getLayoutParams();
        mp.width = bitmap.getWidth();
        mp.height = bitmap.getHeight();
        mAttachmentView.setLayoutParams(mp);
        ((ImageView) mAttachmentView).setImageBitmap(bitmap);
        startPostponedEnterTransition();
    }

    /**
     * The argument key must match the one onCreate reads.
     */
    public static FragmentPreviewVideo newInstance(Attachment attachment) {
        FragmentPreviewVideo fragment = new FragmentPreviewVideo();
        Bundle arguments = new Bundle();
        arguments.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Unlike stop, this keeps the video view visible on its current frame, and every click then
     * goes to resumeInternal.
     */
    private void pauseInternal() {
        if (mVideoView != null) {
            mVideoView.pause();
            mVideoView.setKeepScreenOn(false);
            mButton.setImageResource(R.drawable.icon_play);
            View.OnClickListener onClickListener = v -> resumeInternal();
            mVideoView.setOnClickListener(onClickListener);
            mAttachmentView.setOnClickListener(onClickListener);
            mButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Reached only through handlers that pauseInternal installs, and pauseInternal does so only
     * when mVideoView is non-null.
     */
    private void resumeInternal() {
        mVideoView.start();
        mVideoView.setKeepScreenOn(true);
        mButton.setImageResource(R.drawable.icon_stop);
        mHandler.postDelayed(mSeekbarRunnable, 100);
        View.OnClickListener onClickListener = v -> pauseInternal();
        mVideoView.setOnClickListener(onClickListener);
        mAttachmentView.setOnClickListener(onClickListener);
        mButton.setOnClickListener(onClickListener);
    }

    /**
     * Pauses playback and stops seek bar polling, then shows the current frame as the thumbnail
     * where it can be captured, or else the last decoded thumbnail.
     */
    private void showThumb() {
        mButton.setImageResource(R.drawable.ic_icon_stop);
        if (mAttachmentView == null) {
            return;
        }
        mVideoView.pause();
        mHandler.removeCallbacks(mSeekbarRunnable);
        // PixelCopy needs API 24, a live surface, and a bitmap to write into, which only a
        // BitmapDrawable provides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mVideoValid
                && ((ImageView) mAttachmentView).getDrawable() instanceof BitmapDrawable) {
            // Copy the current video frame into the thumbnail bitmap and block until the copy is done
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ((ImageView) mAttachmentView).getDrawable();
            final Bitmap b = bitmapDrawable.getBitmap();
            // The calling thread blocks in wait below, so the copy result must be delivered on a
            // separate looper or the callback could never run.
            HandlerThread thread = new HandlerThread("PixelCopier");
            thread.start();
            // A one-element array lets the lambda set a flag the waiting code can read.
            final boolean[] copied = {false};
            PixelCopy.request(mVideoView, b, copyResult -> {
                // The UI update is posted to the view's thread and runs once that thread is
                // released from the wait.
                mAttachmentView.post(() -> {
                    if (mVideoView != null) {
                        ((ImageView) mAttachmentView).setImageBitmap(b);
                        toggleThumb(true);
                    }
                });
                synchronized (mLock) {
                    copied[0] = true;
                    mLock.notifyAll();
                }
                // The thread is only needed for this one callback.
                thread.quitSafely();
            }, new Handler(thread.getLooper()));
            synchronized (mLock) {
                try {
                    // The loop guards against spurious wakeups; an interrupt ends the wait early
                    // without the copy.
                    while (!copied[0]) {
                        mLock.wait();
                    }
                } catch (InterruptedException ignored) {
                }
            }
        } else {
            toggleThumb(true);
        }
    }

    /**
     * Despite the name, this only points all three click handlers at play and changes no
     * visibility.
     */
    private void showVideoView() {
        if (mVideoView != null) {
            View.OnClickListener onClickListener = v -> play();
            mVideoView.setOnClickListener(onClickListener);
            mAttachmentView.setOnClickListener(onClickListener);
            mButton.setOnClickListener(onClickListener);
        }
    }

    // Shows either the thumbnail or the video view; the hidden video view is shrunk to 1x1
    private void toggleThumb(boolean showBitmap) {
        // Before onCreateView there are no views to switch.
        if (mAttachmentView == null) {
            return;
        }
        mAttachmentView.setVisibility(showBitmap ? View.VISIBLE : View.INVISIBLE);
        ViewGroup.LayoutParams mp = mVideoView.getLayoutParams();
        // Showing the video sizes it to the thumbnail, so a 640x360 thumbnail gives a 640x360
        // video view. Showing the bitmap shrinks the video view to 1x1.
        mp.width = showBitmap ? 1 : mAttachmentView.getWidth();
        mp.height = showBitmap ? 1 : mAttachmentView.getHeight();
        mVideoView.setVisibility(showBitmap ? View.INVISIBLE : View.VISIBLE);
        // The layout params are changed in place without setLayoutParams, so a new layout pass
        // must be requested.
        mVideoView.requestLayout();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments the method returns early and mHandler stays null.
        if (arguments == null) {
            return;
        }
        mAttachment = arguments.getParcelable("com.evmelia.ironicons.mAttachment");
        mHandler = new Handler();
        if (savedInstanceState != null) {
            mSeekLocation = savedInstanceState.getInt(SEEK_POSITION, 0);
        }
    }

    @Override
    @Nullable
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // On enter, animates from the view given by getEnterTransitionView to the thumbnail while
        // fading in the root. Pop exit runs the same path in reverse and fades the root out.
        if (nextAnim == R.anim.transition_enter) {
            return wrapAnimator(new TransitionBuilder(mActivity).captureStartView(getEnterTransitionView()).captureEndView(mAttachmentView).addFadeInView(mRootView).setClipRect(mRootView).build());
        } else if (nextAnim == R.anim.transition_pop_exit) {
            return wrapAnimator(new TransitionBuilder(mActivity).captureStartView(mAttachmentView).captureEndView(getEnterTransitionView()).addFadeOutView(mRootView).setClipRect(mRootView).build());
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Hides items already in the menu so only the preview menu's own items show.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        inflater.inflate(R.menu.menu_preview, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Released in the layout listener below once the thumbnail is decoded or decoding fails.
        postponeEnterTransition();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_preview_video, container, false);
        mRootView = layout;
        mAttachmentView = layout.findViewById(R.id.viewer_thumb);
        mButton = layout.findViewById(R.id.viewer_video_play);
        mSeekbar = layout.findViewById(R.id.viewer_video_seekbar);
        mVideoView = layout.findViewById(R.id.viewer_video_view);
        // Returning true marks the error handled, so VideoView shows no error dialog of its own;
        // the fragment falls back to the thumbnail through stop.
        mVideoView.setOnErrorListener((mediaPlayer, i, i1) -> {
            stop();
            return true;
        });
        mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
                mVideoValid = true;
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
                mVideoValid = false;
            }
        });
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar videoSeekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user seek; the runnable's own setProgress calls would
                    // otherwise seek the player to where it already is.
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar videoSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar videoSeekBar) {
            }
        });
        mVideoView.setOnPreparedListener(mediaPlayer -> {
            // Removes itself so the restore logic runs only for the first prepare.
            mVideoView.setOnPreparedListener(null);
            mSeekbar.setMax(mVideoView.getDuration());
            // A restored position resumes playback there, so 12000 seeks to 12 seconds and plays;
            // the value is then cleared so it is used once.
            if (mSeekLocation > 0) {
                mVideoView.seekTo(mSeekLocation);
                mSeekbar.setProgress(mSeekLocation);
                mSeekLocation = 0;
                play();
            }
            showVideoView();
        });
        // Rewinds to the start for the next play; only the button's handler is rebound here.
        mVideoView.setOnCompletionListener(mediaPlayer -> {
            mVideoView.seekTo(0);
            mButton.setImageResource(R.drawable.icon_play);
            mButton.setOnClickListener(v -> play());
            mVideoView.setKeepScreenOn(false);
        });
        View.OnClickListener onClickListener = v -> play();
        mButton.setImageResource(R.drawable.icon_play);
        mVideoView.setOnClickListener(onClickListener);
        mAttachmentView.setOnClickListener(onClickListener);
        mButton.setOnClickListener(onClickListener);
        // The content URI is built by appending the attachment id to the attachment content URI.
        mVideoView.setVideoURI(ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, mAttachment.getId()));
        mAttachmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the thumbnail is decoded only once, on the first layout.
                mAttachmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                try {
                    makeThumb();
                } catch (IOException ignored) {
                    startPostponedEnterTransition();
                }
            }
        });
        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is kept here, while the player still has it, for onSaveInstanceState.
        if (mVideoView != null) {
            mSeekLocation = mVideoView.getCurrentPosition();
        }
        // Stopping captures the current frame into the thumbnail and releases the screen-on flag.
        stop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            // Writes the position captured in onPause, since the player may no longer report it
            // here.
            outState.putInt(SEEK_POSITION, mSeekLocation);
        }
    }

    /**
     * Shows the video view, starts playback and points every click handler at pauseInternal.
     */
    void play() {
        if (mVideoView != null) {
            toggleThumb(false);
            mVideoView.start();
            mVideoView.setKeepScreenOn(true);
            mButton.setImageResource(R.drawable.icon_stop);
            mHandler.postDelayed(mSeekbarRunnable, 100);
            mHandler.postDelayed(mSeekbarRunnable, 100);
            View.OnClickListener onClickListener = v -> pauseInternal();
            mVideoView.setOnClickListener(onClickListener);
            mAttachmentView.setOnClickListener(onClickListener);
            mButton.setOnClickListener(onClickListener);
            // An immediate run hides the thumbnail and updates the seek bar without waiting for
            // the first 100 ms tick.
            mHandler.post(mSeekbarRunnable);
        }
    }

    /**
     * Swaps back to the thumbnail and points every click handler at play; does nothing before the
     * views exist.
     */
    void stop() {
        if (mVideoView != null) {
            showThumb();
            mVideoView.setKeepScreenOn(false);
            mButton.setImageResource(R.drawable.icon_play);
            View.OnClickListener onClickListener = v -> play();
            mVideoView.setOnClickListener(onClickListener);
            mAttachmentView.setOnClickListener(onClickListener);
            mButton.setOnClickListener(onClickListener);
        }
    }
}
