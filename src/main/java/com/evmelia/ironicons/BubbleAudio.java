/*
 * Shows one audio attachment as a play/stop button, a seek bar that fills the remaining width and
 * a time label, and plays it in place with a MediaPlayer. setAttachment resets the row and wires
 * the button either to a download or to play. play builds and prepares the player lazily. start
 * and showStopped swap the button between its stop and play roles, and release frees the player.
 * Once prepared, the seek bar counts milliseconds; a repeating runnable moves it during playback,
 * and the seek bar listener keeps the time label in step.
 */
package com.evmelia.ironicons;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

/**
 * Audio attachment bubble: a play/stop button, a seek bar and the time, playing the attachment in
 * place. An attachment not yet downloaded shows "tap to download" and downloads on a tap.
 */
public class BubbleAudio extends LinearLayout {
    private static final float BUTTON_SIZE = 48f;
    private static final float PADDING = 8f;
    /**
     * Milliseconds between seek bar updates while playing, five a second.
     */
    private static final int PROGRESS_INTERVAL = 200;

    private final RippleButton mButton;
    private final SeekBar mSeekBar;
    private final TextView mTimeView;
    private Attachment mAttachment;
    /**
     * Null until the first tap and again after release; the listeners and the runnable all check
     * or follow from a non-null player.
     */
    private MediaPlayer mPlayer;

    /**
     * Moves the seek bar and the time along while playing.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain stops by itself once playback pauses, completes or is released, since it
            // only reposts while playing.
            if (mPlayer != null && mPlayer.isPlaying()) {
                // A programmatic change arrives in onProgressChanged with fromUser false, so the
                // label follows without seeking.
                mSeekBar.setProgress(mPlayer.getCurrentPosition());
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public BubbleAudio(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BUTTON_SIZE, getResources().getDisplayMetrics());
        mButton = new RippleButton(context);
        mButton.setLayoutParams(new LayoutParams(size, size));
        addView(mButton);

        mSeekBar = new SeekBar(context);
        mSeekBar.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mSeekBar);

        mTimeView = new TextView(context);
        mTimeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mTimeView.setTypeface(FontHolder.getFont(context));
        // 14 dp scaled by the user's font offset preference.
        mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f * new Preferences(context).getFontOffset());
        addView(mTimeView);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Without a player a drag only moves the bar; the prepared listener later seeks to
                // that position.
                if (fromUser && mPlayer != null) {
                    mPlayer.seekTo(progress);
                }
                mTimeView.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    void setAttachment(final Attachment attachment) {
        // Frees the player of any attachment shown before, as the bubble may be reused for another
        // message.
        release();
        mAttachment = attachment;
        mSeekBar.setProgress(0);
        mTimeView.setText(formatTime(0));
        // The label text replaces the 0:00 set just above; the bar stays disabled until the
        // attachment is downloaded and shown again.
        if (attachment.awaitingDownload()) {
            mSeekBar.setEnabled(false);
            mTimeView.setText(R.string.tap_to_download);
            mButton.setImageResource(R.drawable.icon_downloading);
            mButton.setOnClickListener(v -> AttachmentHelper.download(getContext(), attachment));
            return;
        }
        mSeekBar.setEnabled(true);
        showStopped();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The button goes back to play so a later tap builds a new player; an attachment awaiting
        // download keeps its download button.
        release();
        if (mAttachment != null && !mAttachment.awaitingDownload()) {
            showStopped();
        }
    }

    /**
     * The player is made on the first tap, from the attachment's content URI, and kept until the
     * bubble leaves the screen or shows another attachment.
     */
    private void play() {
        if (mPlayer != null) {
            start();
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(getContext(), ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, mAttachment.getId()));
        } catch (IOException | RuntimeException e) {
            release();
            Toast.makeText(getContext(), R.string.attachment_error, Toast.LENGTH_SHORT).show();
            return;
        }
        mPlayer.setOnPreparedListener(player -> {
            // The bar's range becomes the duration in milliseconds, and the seek keeps any
            // position dragged before preparing.
            mSeekBar.setMax(player.getDuration());
            player.seekTo(mSeekBar.getProgress());
            start();
        });
        mPlayer.setOnCompletionListener(player -> {
            // The player is rewound but kept, so the next tap restarts without preparing again.
            player.seekTo(0);
            mSeekBar.setProgress(0);
            showStopped();
        });
        mPlayer.setOnErrorListener((player, what, extra) -> {
            release();
            showStopped();
            Toast.makeText(getContext(), R.string.attachment_error, Toast.LENGTH_SHORT).show();
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        mPlayer.prepareAsync();
    }

    private void start() {
        mPlayer.start();
        mButton.setImageResource(R.drawable.icon_stop);
        mButton.setOnClickListener(v -> pause());
        // Removing first keeps a single update chain even if one is still pending.
        removeCallbacks(mProgressRunnable);
        post(mProgressRunnable);
    }

    private void pause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        showStopped();
    }

    private void showStopped() {
        removeCallbacks(mProgressRunnable);
        mButton.setImageResource(R.drawable.icon_play);
        mButton.setOnClickListener(v -> play());
    }

    private void release() {
        // The runnable stops before the player goes, so it never reads a released player.
        removeCallbacks(mProgressRunnable);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Minutes and seconds, e.g. 75000 ms gives "1:15".
     */
    private static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        // Locale.US keeps ASCII digits; integer division drops the milliseconds, so 75999 ms also
        // gives "1:15".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
