/*
 * Lazily builds a vertical progress bar popup from stored min, max, progress and listener values.
 * Each time getPopup runs it inflates a fresh VerticalProgressBar and copies those values in. It
 * then adds its own listener, which writes each progress change back into mProgress so the next
 * popup starts where the last one stopped, and hides the view when the bar reports it is done. The
 * setters only update the stored fields, so they affect the next popup built and not one already
 * on screen.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class VerticalProgressView extends ExpandableView {

    private int mMax;
    private int mMin;
    private int mProgress;
    private VerticalProgressBar.ProgressListener mListener;

    public VerticalProgressView(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public VerticalProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public VerticalProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VerticalProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the default range to 0 through 100; mProgress is left at Java's default of 0.
     */
    @Override
    void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(attrs, defStyleAttr, defStyleRes);
        mMax = 100;
        mMin = 0;
    }

    @Override
    View getPopup() {
        // Inflated against the main root view without attaching, so the bar gets that parent's
        // layout params while the caller decides where it goes.
        VerticalProgressBar view = (VerticalProgressBar) LayoutInflater.from(getContext())
                .inflate(R.layout.vertical_progressbar, getMainRootView(), false);
        view.setMin(mMin);
        view.setMax(mMax);
        view.setProgress(mProgress);
        // The caller's listener is added before the internal one, so both receive the bar's
        // events.
        view.addProgressListener(mListener);
        VerticalProgressBar.ProgressListener progressDone = new VerticalProgressBar.ProgressListener() {

            @Override
            public void onProgressChanged(int progress) {
                // Keeps the latest value so a later popup is restored to the same position.
                mProgress = progress;
            }

            @Override
            public void onProgressDown() {

            }

            @Override
            public void onProgressDone() {
                // Closes this expandable view once the user finishes adjusting.
                hide();
            }
        };
        view.addProgressListener(progressDone);
        return view;
    }

    public void setMax(int max) {
        mMax = max;
    }

    public void setMin(int min) {
        mMin = min;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public void setProgressListener(VerticalProgressBar.ProgressListener listener) {
        mListener = listener;
    }
}
