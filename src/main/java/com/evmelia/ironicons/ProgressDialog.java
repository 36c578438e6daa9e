/*
 * A dialog with a transparent window background and no dimming that shows the progress_dialog
 * layout across the full width minus a side margin. It shows itself as soon as it is constructed,
 * and each show applies the progressDialogStyle window animation.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

class ProgressDialog  extends AppCompatDialog {

    ProgressDialog(Context context) {
        super(context);

        setContentView(R.layout.progress_dialog);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The margin pixel size is converted to the fraction of the display width that the window
        // expects.
        wlp.horizontalMargin = (float) this.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin)
                / this.getContext().getResources().getDisplayMetrics().widthPixels;

        // For example, a 32 px margin on a 1080 px wide display gives about 0.03.
        window.setAttributes(wlp);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Constructing the dialog already displays it, so callers do not need to call show
        // themselves.
        show();
    }

    @Override
    public void show() {

        // The animation style is set on the window attributes before super.show, so it applies to
        // this display of the dialog.
        getWindow().getAttributes().windowAnimations = R.style.progressDialogStyle;
        super.show();
    }

}
