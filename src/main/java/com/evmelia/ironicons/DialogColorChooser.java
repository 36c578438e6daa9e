/*
 * Presents a color picker dialog with a starting color, a row of history swatches and an optional
 * alpha slider, and reports the chosen color through ColorChooserListener. Both constructors
 * inflate the same layout and hand off to init, which wires every control to the ColorChooserView
 * that holds the current color. Swatches, the slider and the transparent button all write into
 * that view. Confirming reads the color back, saves it to the history and notifies the listener
 * after dismissing, while the eyedropper button dismisses and calls useEyedropper instead.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.StringRes;
import androidx.core.graphics.ColorUtils;

class DialogColorChooser extends IroniconsDialog {

    /**
     * Callback for the outcome: onColorSelected receives the confirmed color, and useEyedropper is
     * called when the user picks the eyedropper instead of a color.
     */
    interface ColorChooserListener {
        void onColorSelected(int color);
        void useEyedropper();
    }

    DialogColorChooser(Context context, @StringRes int title, int selectedColor,
                       boolean allowAlpha, boolean addEyedropper,
                       ColorChooserListener listener) {
        super(context, title, R.layout.dialog_color_picker);
        init(selectedColor, allowAlpha, addEyedropper, null, listener);
    }

    private void init(int selectedColor, boolean allowAlpha,
                                boolean addEyedropper, int[] colors,
                                ColorChooserListener listener) {
        // With alpha disabled the starting color is forced opaque, so 0x80FF0000 becomes
        // 0xFFFF0000.
        if (!allowAlpha)
            selectedColor = ColorUtils.setAlphaComponent(selectedColor, 255);

        final ColorChooserView colorChooserView = findViewById(R.id.color_chooser_view);
        colorChooserView.setColor(selectedColor);
        final SeekBar alphaSeekBar = findViewById(R.id.color_chooser_alpha);

        if (!allowAlpha)
            findViewById(R.id.color_chooser_alpha_layout).setVisibility(View.GONE);
        else
            alphaSeekBar.setProgress(Color.alpha(selectedColor));

        final RippleGroup historyRipple = findViewById(R.id.color_chooser_history);
        final int[] colorHistory;
        // A null colors array means the saved history from Preferences is shown.
        if (colors == null)
            colorHistory = new Preferences(getContext()).getColorHistory();
        else colorHistory = colors;

        int[] allColors;
        // With alpha allowed, a transparent swatch comes first and every history color after it is
        // made opaque, so a history of three colors yields four swatches.
        if (allowAlpha) {
            allColors = new int[colorHistory.length + 1];
            allColors[0] = Color.TRANSPARENT;
            int n = 1;
            for (int i : colorHistory) {
                allColors[n++] = ColorUtils.setAlphaComponent(i, 255);
            }
        } else {
            // Without alpha the history array itself is made opaque in place and reused as the
            // swatch list.
            allColors = colorHistory;
            for (int i = 0; i < allColors.length; i++) {
                allColors[i] = ColorUtils.setAlphaComponent(allColors[i], 255);
            }
        }

        final int size = getContext().getResources().getDimensionPixelSize(R.dimen.button_size);
        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.button_margin);

        for (int color : allColors) {
            Swatch swatch = new Swatch(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.leftMargin = margin;
            params.rightMargin = margin;
            params.topMargin = margin;
            params.bottomMargin = margin;
            swatch.setLayoutParams(params);
            swatch.setColor(color);
            // Setting the seek bar from code is not a user change, so the seek bar listener
            // ignores it, and setColor then applies the swatch's full color, alpha included.
            swatch.setOnClickListener(v -> {
                alphaSeekBar.setProgress(Color.alpha(color));
                colorChooserView.setColor(color);
            });
            historyRipple.addView(swatch);
        }

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the alpha, so the programmatic setProgress calls from
                // swatches and the transparent button don't overwrite the color those handlers
                // set.
                if (fromUser) colorChooserView.setColorAlpha(progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        final View eyedropperButton = findViewById(R.id.color_chooser_eyedropper);
        if (addEyedropper) {
            eyedropperButton.setOnClickListener(v -> {
                // The dialog is dismissed before the listener is told, so it is already closed
                // when useEyedropper runs.
                dismiss();
                listener.useEyedropper();
            });
        } else {
            eyedropperButton.setVisibility(View.GONE);
        }

        setOnCancelListener((View.OnClickListener) view -> dismiss());

        setOnConfirmListener(view -> {
            // The color is added to the saved history before the listener gets it, so it shows as
            // a swatch the next time the dialog opens with a null colors array.
            int color = colorChooserView.getColor();
            new Preferences(getContext()).addColorToHistory(color);
            dismiss();
            listener.onColorSelected(color);
        });

        setOnClickListener(R.id.color_chooser_transparent, v -> {
            // Both the slider and the view are set, because the programmatic progress change alone
            // never reaches the view.
            alphaSeekBar.setProgress(0);
            colorChooserView.setColorAlpha(0);
        });
    }

    /**
     * Same as the other constructor, but the given colors are shown as swatches in place of the
     * saved history.
     */
    DialogColorChooser(Context context, @StringRes int title,
                       int selectedColor, boolean allowAlpha, boolean addEyedropper, int[] colors,
                       ColorChooserListener listener) {
        super(context, title, R.layout.dialog_color_picker);
        init(selectedColor, allowAlpha, addEyedropper, colors, listener);
    }
}
