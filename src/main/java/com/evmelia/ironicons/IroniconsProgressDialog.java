/*
 * Progress dialog built on IroniconsDialog with the dialog_progress layout; callers set the bar's
 * maximum, its current progress and the message text.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

class IroniconsProgressDialog extends IroniconsDialog {
    private final ProgressBar mProgressBar;

    IroniconsProgressDialog(Context context, int themeResId) {
        super(context, themeResId, R.layout.dialog_progress);
        mProgressBar = findViewById(R.id.dialog_progressbar);
    }

    public void setMax(int max) {
        mProgressBar.setMax(max);
    }

    public void setMessage(String message) {
        // The text view is looked up on each call, while the bar is cached in the constructor.
        TextView messageView = findViewById(R.id.dialog_progress_text);
        messageView.setText(message);
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

}
