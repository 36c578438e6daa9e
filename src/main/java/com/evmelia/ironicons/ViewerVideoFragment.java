/*
 * Plays a video attachment in a VideoView, with a play/stop button, a seekbar and a thumbnail
 * image that covers the video while it is stopped. Clicks on the video, the thumb and the button
 * all share one listener, which is swapped between play, pause and resume as the state changes.
 * While playing, a runnable on mHandler polls the player every 100 ms to move the seekbar and to
 * hide the thumb. When stopping with capture, showThumb copies the current frame into the thumb
 * bitmap and shrinks the video view to 1x1. The playback position survives recreation through
 * onPause, onSaveInstanceState, onCreate and the prepared listener.
 */
package com.evmelia.ironicons;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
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

import java.io.IOException;
import java.util.Locale;

public class ViewerVideoFragment extends ViewerFragmentParent {
  /**
   * Monitor on which showThumb blocks until the PixelCopy callback, running on its own thread,
   * sets the copied flag.
   */
  private final Object mLock = new Object();
  private RippleButton mButton;
  private SeekBar mSeekbar;
  private ImageView mThumb;
  private VideoView mVideoView;
  /**
   * True between surfaceCreated and surfaceDestroyed; showThumb copies pixels only while the video
   * surface exists.
   */
  private boolean mVideoValid;
  /**
   * Playback position in milliseconds to restore. It is read from saved state in onCreate,
   * refreshed in onPause, and used once by the prepared listener, which then resets it to 0.
   */
  private int mSeekLocation;
  private static final String SEEK_POSITION = "seek_position";
  private Handler mHandler;

  private final Runnable mSeekbarRunnable = new Runnable() {
    @Override
    public void run() {
      if (mSeekbar != null) {
        // The first tick after playback starts swaps the thumb back out for the live video.
        if (mThumb.getVisibility() == View.VISIBLE) {
          hideThumb();
        }

        int currentPosition = mVideoView.getCurrentPosition();
        mSeekbar.setProgress(currentPosition);
        if (mVideoView.isPlaying()) {
          // Reposts itself only while playing, so polling ends by itself on pause or completion.
          mHandler.postDelayed(this, 100);
        }
      }
    };
  };

  private void hideThumb() {
    if (mThumb != null) {
      if (mThumb.getVisibility() == View.VISIBLE) {
        // Undoes the 1x1 shrink from showThumb by giving the video view the thumb's size again.
        ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
        params.width = mThumb.getWidth();
        params.height = mThumb.getHeight();
        mVideoView.setLayoutParams(params);
        // I have to do the final hide of the thumb with a delay, otherwise it hasn't switched layout
        // param fast enough for the disappear to be total.
        mThumb.postDelayed(() -> mThumb.setVisibility(View.INVISIBLE), 100);
      }
    }
  }

  public static ViewerVideoFragment newInstance(Attachment attachment) {
    ViewerVideoFragment viewerVideoFragment = new ViewerVideoFragment();
    Bundle bundle = new Bundle();
    // Same key that onCreate reads back.
    bundle.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
    viewerVideoFragment.setArguments(bundle);
    return viewerVideoFragment;
  }

  /**
   * Unlike stop, this keeps the video view at full size and leaves the thumb hidden, so the paused
   * frame stays visible; the shared click listener now resumes.
   */
  private void pauseInternal() {
    if (mVideoView != null) {
      mVideoView.pause();
      mVideoView.setKeepScreenOn(false);
      mButton.setImageResource(R.drawable.icon_play);
      View.OnClickListener onClickListener = view -> resumeInternal();
      mVideoView.setOnClickListener(onClickListener);
      mThumb.setOnClickListener(onClickListener);
      mButton.setOnClickListener(onClickListener);
    }
  }

  /**
   * Restarts the player from its paused position and restarts seekbar polling, then makes the next
   * click pause again.
   */
  private void resumeInternal() {
    mVideoView.start();
    mVideoView.setKeepScreenOn(true);
    mButton.setImageResource(R.drawable.icon_stop);
    mHandler.postDelayed(mSeekbarRunnable, 100);
    View.OnClickListener onClickListener = view -> pauseInternal();
    mVideoView.setOnClickListener(onClickListener);
    mThumb.setOnClickListener(onClickListener);
    mButton.setOnClickListener(onClickListener);
  }

  /**
   * Freezes the video behind the thumb. From Android N, while the surface exists, the current
   * frame is copied into the thumb's own bitmap; otherwise the thumb shows whatever bitmap it
   * already had.
   */
  private void showThumb() {
    mButton.setImageResource(R.drawable.ic_icon_stop);
    if (mThumb != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mVideoValid) {
        mVideoView.pause();
        mHandler.removeCallbacks(mSeekbarRunnable);
        // Relies on makeThumb having set a bitmap. If none is set yet, the player stays paused and
        // no thumb is shown.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mThumb.getDrawable();
        if (bitmapDrawable == null) {
          return;
        }

        final Bitmap bitmap = bitmapDrawable.getBitmap();
        // The copy callback needs its own thread, because the main thread blocks below until the
        // callback runs.
        final HandlerThread handlerThread = new HandlerThread("PixelCopier");
        handlerThread.start();
        final boolean[] copied = new boolean[1];
        PixelCopy.request(
            mVideoView,
            bitmap,
            (copyResult) -> {
              // View changes are posted to the UI thread, so they run only after the wait below
              // has returned.
              mThumb.post(() -> {
                if (mVideoView != null) {
                  mThumb.setImageBitmap(bitmap);
                  mThumb.setVisibility(View.VISIBLE);
                  ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
                  // The view is shrunk to 1x1 rather than hidden; hideThumb later restores its
                  // size from the thumb.
                  params.width = 1;
                  params.height = 1;
                  mVideoView.setLayoutParams(params);
                }
              });

              synchronized (mLock) {
                copied[0] = true;
                mLock.notifyAll();
              }
              // quitSafely ends the helper thread once this callback is done, so each copy uses a
              // fresh thread.
              handlerThread.quitSafely();
            },
            new Handler(handlerThread.getLooper()));

        synchronized (mLock) {
          try {
            // The loop rechecks the flag, so a wakeup that comes before the callback has run keeps
            // waiting.
            while (!copied[0]) {
              mLock.wait();
            }
          } catch (InterruptedException e) {
            // no need.
          }
        }
      } else {
        // We can't do a really nice Pixel copy, we'll do a quick stop.
        mVideoView.pause();
        mHandler.removeCallbacks(mSeekbarRunnable);
        // This path has no frame copy, so the thumb shows the decoded thumbnail rather than the
        // paused frame.
        mThumb.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams params = mVideoView.getLayoutParams();
        params.width = 1;
        params.height = 1;
        mVideoView.setLayoutParams(params);
      }
    }
  }

  /**
   * Runs once the player is prepared and points every click at play.
   */
  private void showVideoView() {
    if (mVideoView != null) {
      View.OnClickListener onClickListener = view -> play();
      mVideoView.setOnClickListener(onClickListener);
      mThumb.setOnClickListener(onClickListener);
      mButton.setOnClickListener(onClickListener);
    }
  }

  private void makeThumb() throws IOException {
    // The thumb is decoded to fit the view's laid-out size, then the view is resized to the
    // bitmap's real size so getImageWidth and getImageHeight report the image bounds.
    Options options = new Options(mThumb.getWidth(), mThumb.getHeight());
    Bitmap bitmap = BitmapRepository.get().decodeThumb(mActivity, mAttachment, options);
    ViewGroup.LayoutParams layoutParams = mThumb.getLayoutParams();
    layoutParams.width = bitmap.getWidth();
    layoutParams.height = bitmap.getHeight();
    mThumb.setLayoutParams(layoutParams);
    mThumb.setImageBitmap(bitmap);
  }

  @Override
  protected int getImageHeight() {
    return mThumb.getHeight();
  }

  @Override
  protected int getImageWidth() {
    return mThumb.getWidth();
  }

  @Override
  protected View getRotateView() {
    return null;
  }

  @Override
  View getSharedView() {
    return mThumb;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    // Without arguments, neither mAttachment nor mHandler is set.
    if (args == null) {
      return;
    }

    mAttachment = args.getParcelable("com.evmelia.ironicons.mAttachment");
    // Bound to the looper of the thread running onCreate, so the seekbar runnable runs on the UI
    // thread.
    mHandler = new Handler();
    if (savedInstanceState != null) {
      mSeekLocation = savedInstanceState.getInt(SEEK_POSITION, 0);
    }
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (LinearLayout) inflater.inflate(R.layout.viewer_video_page, container, false);
    mThumb = mRootView.findViewById(R.id.viewer_thumb);
    mButton = mRootView.findViewById(R.id.viewer_video_play);
    mSeekbar = mRootView.findViewById(R.id.viewer_video_seekbar);
    mVideoView = mRootView.findViewById(R.id.viewer_video_view);

    // Uses the same "attachment_<id>" name format as ViewerWebFragment for the shared element
    // transition.
    mThumb.setTransitionName(
        String.format(Locale.US, "attachment_%d", mAttachment.getId()));

    mVideoView.setOnErrorListener(
        (player, what, extra) -> {
          // Errors reset the controls without a frame capture. Returning true marks the error
          // handled for VideoView.
          stop(false);
          return true;
        });

    mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Set by the surface callbacks; showThumb checks it before a PixelCopy.
        mVideoValid = true;
      }

      @Override
      public void surfaceChanged(
          @NonNull SurfaceHolder holder, int format, int width, int height) {
        // do nothing.
      }

      @Override
      public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mVideoValid = false;
      }
    });

    mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        if (fromUser){
          // Only user drags seek the player; progress set by the polling runnable arrives with
          // fromUser false.
          mVideoView.seekTo(progress);
        }
      }
      @Override
      public void onStartTrackingTouch(SeekBar seekbar) {
        // do nothing.
      }
      @Override
      public void onStopTrackingTouch(SeekBar seekbar) {
        // do nothing.
      }
    });

    View fullscreen = mRootView.findViewById(R.id.viewer_video_fullscreen);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Uri uri = Uri.withAppendedPath(AttachmentContract.CONTENT_URI,
        String.valueOf(mAttachment.getId()));
    intent.setDataAndType(uri, mAttachment.getMimeType());
    // The fullscreen control is kept only if some installed activity can view this URI and MIME
    // type.
    if (mActivity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
      fullscreen.setOnClickListener(view -> {
        // Captures the frame and resets the controls before handing the video to the external
        // viewer.
        stop(true);
        startActivity(intent);
      });
    } else {
      fullscreen.setVisibility(View.GONE);
    }

    mVideoView.setOnPreparedListener(player -> {
      // Removes itself, so the restore below runs only for the first prepare.
      mVideoView.setOnPreparedListener(null);
      // Duration is in milliseconds, so seekbar progress and mSeekLocation use the same unit.
      mSeekbar.setMax(mVideoView.getDuration());

      // A position of 0 means nothing to restore, so the video waits for a click instead of
      // starting.
      if (mSeekLocation > 0) {
        mVideoView.seekTo(mSeekLocation);
        mSeekbar.setProgress(mSeekLocation);
        mSeekLocation = 0;
        play();
      }
      showVideoView();
    });

    mVideoView.setOnCompletionListener((player) -> {
      // At the end, the frame is captured, then both player and seekbar rewind to 0 for the next
      // play.
      stop(true);
      mVideoView.seekTo(0);
      mSeekbar.setProgress(0);
    });

    // The initial state before the player is prepared: play icon, and any click starts playback.
    mButton.setImageResource(R.drawable.icon_play);
    View.OnClickListener onClickListener = view -> play();
    mVideoView.setOnClickListener(onClickListener);
    mThumb.setOnClickListener(onClickListener);
    mButton.setOnClickListener(onClickListener);

    mVideoView.setVideoURI(ContentUris.withAppendedId(
        AttachmentContract.CONTENT_URI, mAttachment.getId()));
    // The thumb has no size until its first layout. The listener removes itself so makeThumb runs
    // once; a failed decode leaves the thumb empty.
    mThumb.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            mThumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            try {
              makeThumb();
            } catch (IOException e) {
              // no bitmap on this thumb.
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
      // The position is kept here because stop(true) follows right after.
      mSeekLocation = mVideoView.getCurrentPosition();
    }
    stop(true);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mVideoView != null) {
      // Saves the position the player had when the fragment paused.
      outState.putInt(SEEK_POSITION, mSeekLocation);
    }
  }

  @Override
  void play() {
    if (mVideoView != null) {
      mVideoView.start();
      mVideoView.setKeepScreenOn(true);
      mButton.setImageResource(R.drawable.icon_stop);
      mHandler.postDelayed(mSeekbarRunnable, 100);
      mHandler.postDelayed(mSeekbarRunnable, 100);
      View.OnClickListener onClickListener = view -> pauseInternal();
      mVideoView.setOnClickListener(onClickListener);
      mThumb.setOnClickListener(onClickListener);
      mButton.setOnClickListener(onClickListener);
      mHandler.post(mSeekbarRunnable);
    }
  }

  /**
   * With clearMediaPlayer true, this pauses and covers the video with a captured thumb; with
   * false, it only resets the button, screen lock and listeners. Neither path releases the player.
   */
  void stop(boolean clearMediaPlayer) {
    if (mVideoView != null) {
      if (clearMediaPlayer) {
        showThumb();
      }
      mVideoView.setKeepScreenOn(false);
      mButton.setImageResource(R.drawable.icon_play);
      View.OnClickListener onClickListener = view -> play();
      mVideoView.setOnClickListener(onClickListener);
      mThumb.setOnClickListener(onClickListener);
      mButton.setOnClickListener(onClickListener);
    }
  }
}
