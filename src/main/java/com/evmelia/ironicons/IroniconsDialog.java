/*
 * Builds a dialog from a shared frame layout with a body layout inserted into it, and shows it
 * from the constructor. The window is sized once, after the first layout pass. Buttons are wired
 * by id afterwards through the setter methods, and each setter does nothing if its id is absent.
 * Touching outside does not cancel the dialog, and dismissing it first hides the soft keyboard.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Simple dialog with a title and an inflated body layout.
 */
public class IroniconsDialog extends AppCompatDialog {

    public IroniconsDialog(Context context, int titleResource, int layoutResource) {
        super(context, R.style.ironiconsDialogStyle);
        // init already calls show, so the dialog is visible before the title text is set.
        init(layoutResource);
        TextView title = findViewById(R.id.dialog_title);
        if (title != null) {
            title.setText(titleResource);
        }
        setCanceledOnTouchOutside(false);
    }

    public IroniconsDialog(Context context, String titleString, int layoutResource) {
        super(context, R.style.ironiconsDialogStyle);
        init(layoutResource);
        TextView title = findViewById(R.id.dialog_title);
        if (title != null) {
            title.setText(titleString);
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * Adjusts the dialog size to at least the minimum width and at most 90% of the screen.
     */
    private void adjustDialog() {
        int minDialogWidth = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_min_width);
        View root = findViewById(R.id.dialog_root);
        if (root == null) {
            return;
        }
        // Measured sizes exist only after a layout pass, which is why this runs from the global
        // layout listener rather than from init.
        int dialogWidth = Math.max(minDialogWidth, root.getMeasuredWidth());
        int dialogHeight = root.getMeasuredHeight();

        // Make sure, the dialog fits into the screen. Set width and height explicitly
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        Window window = getWindow();
        if (window == null) return;
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Capped at 90% of the screen, e.g. a 950 pixel wide dialog on a 1000 pixel screen gets
        // 900; a narrow body still gets at least the minimum width.
        windowParams.width = (int) Math.min(dialogWidth, screenSize.x * 0.9f);
        windowParams.height = (int) Math.min(dialogHeight, screenSize.y * 0.9f);
        window.setAttributes(windowParams);
    }

    private void init(int layoutResource) {
        setContentView(R.layout.dialog);
        View view = LayoutInflater.from(getContext())
                .inflate(layoutResource, null);
        ViewGroup body = findViewById(R.id.dialog_body);
        if (body != null) {
            body.addView(view);
        }
        final Window window = getWindow();
        if (window != null) {
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes adjustDialog run only once; otherwise it
                    // would run on every later layout, including the ones its own resizing causes.
                    window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    adjustDialog();
                }
            });
        }
        show();
    }

    @Override
    public void dismiss() {
        InputMethodManager imm =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        Window window = getWindow();
        if (window != null) {
            // Done before super.dismiss, while the decor view still holds the window's token that
            // the keyboard is hidden from.
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        super.dismiss();
    }

    /**
     * Wires only the button with the cancel id; it takes a click listener and is not called for
     * back presses.
     */
    void setOnCancelListener(View.OnClickListener listener) {
        View cancelButton = findViewById(R.id.dialog_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(listener);
        }
    }

    /**
     * Covers buttons that have no dedicated setter; an unknown id is ignored silently.
     */
    void setOnClickListener(int id, View.OnClickListener listener) {
        View button = findViewById(id);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    void setOnConfirmAllListener(View.OnClickListener listener) {
        View confirmButton = findViewById(R.id.dialog_confirm_all);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(listener);
        }
    }

    void setOnConfirmListener(View.OnClickListener listener) {
        View confirmButton = findViewById(R.id.dialog_confirm);
        if (confirmButton != null) {
            confirmButton.setOnClickListener(listener);
        }
    }
}
