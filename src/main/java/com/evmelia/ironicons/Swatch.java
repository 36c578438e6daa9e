/*
 * Paints the whole view white, then fills the area inset by the swatch_padding dimension with the
 * colour from setColor, or draws the ic_transparent drawable there when that colour's alpha is 0.
 * The drawable's bounds are set to the same inset in onSizeChanged, and setColor triggers a
 * redraw.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.res.ResourcesCompat;

/**
 * The Swatch renders a sample of a color as a rectangular chip inside a white border. A fully
 * transparent color is shown with the ic_transparent drawable instead.
 */
public class Swatch extends View {

    private Drawable mDrawable;
    private int mColor;
    private int mPadding;

    public Swatch(Context context) {
        super(context);
        init();
    }

    public Swatch(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Swatch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Swatch(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                         int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor calls this, so the padding and drawable exist before the first size change
     * or draw.
     */
    private void init() {
        mPadding = getResources().getDimensionPixelSize(R.dimen.swatch_padding);
        mDrawable = ResourcesCompat
                .getDrawable(getResources(), R.drawable.ic_transparent, getContext().getTheme());
    }

    int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // restore undoes the inset clip. Example: a 40 by 40 view with padding 4 shows the chip
        // from (4, 4) to (36, 36).
        canvas.save();
        canvas.drawColor(Color.WHITE);
        canvas.clipRect(mPadding, mPadding, getWidth() - mPadding, getHeight() - mPadding);
        if (Color.alpha(mColor) == 0) {
            mDrawable.draw(canvas);
        } else {
            canvas.drawColor(mColor);
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the transparency drawable on the same inset rectangle that onDraw clips to.
        mDrawable
                .setBounds(mPadding, mPadding, w - mPadding, h - mPadding);
    }

    /**
     * invalidate schedules onDraw so that the new colour appears.
     */
    void setColor(int color) {
        mColor = color;
        invalidate();
    }
}
