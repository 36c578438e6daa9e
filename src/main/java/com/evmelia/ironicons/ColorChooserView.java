/*
 * Builds a color picker from three children laid out left to right: a square preview swatch, a
 * ColorChooserBox that takes the spare width, and a ColorChooserBoxVertical that picks the hue.
 * init wires the vertical box to the chooser box. The chooser box's color, combined with the
 * separately stored mAlpha, is the result: setSwatch copies it to the preview and getColor returns
 * it. setColor and setColorAlpha push a new color down into both boxes and then refresh the
 * swatch.
 */
package com.evmelia.ironicons;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

public class ColorChooserView extends LinearLayout {


    private ColorChooserBox mChooserBox;
    private ColorChooserBoxVertical mVerticalBox;
    private Swatch mColorSwatch;
    /**
     * Alpha lives here rather than in the boxes and is reapplied to every color read from
     * mChooserBox; 0xFF makes the picker start fully opaque.
     */
    private int mAlpha = 0xFF;

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);

        // Converts 20 dp to pixels, rounded to the nearest pixel; at density 2.0 this gives 40 px,
        // so the swatch margins are 20 px and the vertical box is 120 px wide.
        int padding_px = (int) ((20 * getResources().getDisplayMetrics().density) + 0.5f);
        mColorSwatch = new Swatch(getContext());
        LinearLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = layoutParams.rightMargin = layoutParams.topMargin = layoutParams.bottomMargin = (int) (padding_px/2f);
        mColorSwatch.setLayoutParams(layoutParams);
        addView(mColorSwatch);

        mChooserBox = new ColorChooserBox(getContext());
        mChooserBox.setPadding(padding_px / 2, 0, padding_px / 2, 0);
        // Zero width with weight 6 lets the chooser box take all the width the swatch and the
        // fixed-width vertical box leave over.
        mChooserBox.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 6));
        mChooserBox.setSwatch(mColorSwatch);
        addView(mChooserBox);

        mVerticalBox = new ColorChooserBoxVertical(getContext());
        layoutParams = new LayoutParams(padding_px * 3, LayoutParams.MATCH_PARENT);
        mVerticalBox.setLayoutParams(layoutParams);
        mVerticalBox.setPadding(padding_px / 2, padding_px / 2, padding_px, padding_px/2);
        addView(mVerticalBox);

        // The chooser box is handed to the vertical box and then given that box's current hue, so
        // both start in agreement; setSwatch then shows the starting color.
        mVerticalBox.setColorBox(mChooserBox);
        mChooserBox.setHue(mVerticalBox.getHue());

        setSwatch();
    }

    private void setSwatch() {
        int color = mChooserBox.getColor();
        mColorSwatch.setColor(ColorUtils.setAlphaComponent(color, mAlpha));
    }

    /**
     * Uses the same composition as setSwatch, so the returned color is exactly what the swatch
     * shows.
     */
    int getColor() {
        return ColorUtils.setAlphaComponent(mChooserBox.getColor(), mAlpha);
    }

    public ColorChooserView(Context context) {
        super(context);
        init();
    }

    public ColorChooserView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorChooserView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorChooserView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Keep the swatch square: its width follows the view height
        post(() -> {
            // Posted so it runs after the current layout pass; with a height of 200 px and 20 px
            // top and bottom margins the swatch becomes 160 px wide.
            LinearLayout.LayoutParams param = (LayoutParams) mColorSwatch.getLayoutParams();
            param.width = getHeight() - param.topMargin - param.bottomMargin;
            mColorSwatch.setLayoutParams(param);
        });
    }

    void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // The hue is truncated to a whole degree for the vertical box, while mChooserBox gets the
        // full color and HSV array; alpha is taken from the incoming color, so setColor also
        // replaces the transparency.
        mVerticalBox.setHue((int) hsv[0]);
        mChooserBox.setValues(color, hsv);
        mAlpha = Color.alpha(color);
        setSwatch();
    }

    @SuppressWarnings("unused")
    public void setColorAlpha(int alpha) {
        mAlpha = alpha;
        // Re-reads the current chooser color with the new alpha and feeds it back through both
        // boxes the same way setColor does, keeping hue and boxes in step.
        int color = ColorUtils.setAlphaComponent(mChooserBox.getColor(), alpha);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        mVerticalBox.setHue((int) hsv[0]);
        mChooserBox.setValues(color, hsv);
        setSwatch();
    }
}
