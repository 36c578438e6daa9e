/*
 * A Drawable that renders a string through a StaticLayout in the FontHolder typeface, starting at
 * 15sp. Both constructors measure the text's tight bounds and build the layout at that width.
 * setBounds, setSingleLine and the text size setters rebuild the layout, because each one changes
 * the wrap width or the line metrics. draw clips to the bounds, fills the background colour,
 * shifts down by the padding that centres a shorter layout, and draws the text.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

public class TextDrawable extends Drawable {

    /**
     * Wrap width and drawing area: the measured text box until setBounds replaces it with the
     * host's rectangle.
     */
    private Rect mBounds;
    /**
     * Only top is read in draw; it holds the vertical offset that centres the layout.
     */
    private Rect mPaddingBounds;
    private final String mString;
    private final TextPaint mTextPaint;
    private StaticLayout mTextLayout;
    private int mBackground;
    private boolean mSingleLine;
    private final Resources mResources;

    TextDrawable(Context context, @NonNull String text) {
        mResources = context.getResources();
        mString = text;
        mTextPaint = new TextPaint();
        mTextPaint.setDither(true);
        mTextPaint.setTypeface(FontHolder.getFont(context));
        mTextPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, context.getResources()
                        .getDisplayMetrics()));
        // getTextBounds reports coordinates relative to the baseline, with top usually negative;
        // the offset moves the box to the origin, for instance turning (2, -11, 60, 3) into (0, 0,
        // 58, 14).
        mBounds = new Rect();
        mTextPaint.getTextBounds(mString, 0, mString.length(), mBounds);
        mBounds.offset(-mBounds.left, -mBounds.top);
        createLayout();
    }

    /**
     * Same setup as the String constructor, with the text loaded from a string resource.
     */
    TextDrawable(Context context, @StringRes int string) {
        mResources = context.getResources();
        CharSequence text = mResources.getString(string);
        mString = text.toString();
        mTextPaint = new TextPaint();
        mTextPaint.setDither(true);
        mTextPaint.setTypeface(FontHolder.getFont(context));
        mTextPaint.setTextSize(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, context.getResources()
                        .getDisplayMetrics()));
        mBounds = new Rect();
        mTextPaint.getTextBounds(mString, 0, mString.length(), mBounds);
        mBounds.offset(-mBounds.left, -mBounds.top);
        createLayout();

    }

    /**
     * Wraps the text to mBounds width, centred horizontally. From API 23 StaticLayout.Builder is
     * used and single-line mode caps it at one line; earlier versions use the constructors, and
     * single-line mode ellipsizes at the end within the same width.
     */
    private void createLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayout.Builder
                    .obtain(mString, 0, mString.length(), mTextPaint, mBounds
                            .width());
            builder.setAlignment(Layout.Alignment.ALIGN_CENTER);
            if (mSingleLine) {
                builder.setMaxLines(1);
            }
            mTextLayout = builder.build();
        } else {
            if (mSingleLine) {
                mTextLayout = new StaticLayout(mString, 0, mString
                        .length(), mTextPaint, mBounds.width(), Layout.Alignment.ALIGN_CENTER,
                        1, 0, true,
                        TextUtils.TruncateAt.END,
                        mBounds.width());
            } else {
                mTextLayout = new StaticLayout(mString, mTextPaint, mBounds
                        .width(), Layout.Alignment.ALIGN_CENTER, 1, 0, true);
            }
        }
        // A layout shorter than the bounds gets equal space above and below: bounds 100 high and a
        // layout 40 high give a pad of (100 - 40) / 2 = 30. A taller layout gets no padding and is
        // cut off by the clip in draw.
        if (mTextLayout.getHeight() < mBounds.height()) {
            int height = mTextLayout.getHeight();
            int pad = (int) ((mBounds.height() - height) / 2f);
            mPaddingBounds = new Rect(0, pad, 0, pad);
        } else {
            mPaddingBounds = new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.save();
        canvas.clipRect(mBounds);
        canvas.translate(mBounds.left + mPaddingBounds.left,
                mBounds.top + mPaddingBounds.top);
        // drawColor fills the current clip, so the background covers exactly mBounds even after
        // the translate.
        canvas.drawColor(mBackground);
        mTextLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getOpacity() {
        return mTextPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mTextPaint.setColorFilter(colorFilter);

    }

    /**
     * Set background color.
     *
     * @param color the color
     */
    public void setBackground(int color) {
        mBackground = color;
    }

    /**
     * Height of the wrapped text, which can exceed the bounds when the text wraps onto more lines.
     */
    int getHeight() {
        return mTextLayout.getHeight();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        mBounds = new Rect(left, top, right, bottom);
        if (mTextLayout.getHeight() < mBounds.height()) {
            int height = mTextLayout.getHeight();
            int pad = (int) ((mBounds.height() - height) / 2f);
            mPaddingBounds = new Rect(0, pad, 0, pad);
        } else {
            mPaddingBounds = new Rect(0, 0, 0, 0);
        }
        // Rebuilding wraps the text to the new width and recomputes the padding from the new
        // layout height.
        createLayout();
    }

    /**
     * mSingleLine is never cleared in this class, so the rebuilt layout stays single-line.
     */
    void setSingleLine() {
        mSingleLine = true;
        createLayout();
    }

    void setTextColor(@ColorInt int color) {
        mTextPaint.setColor(color);
    }

    /**
     * unit is a TypedValue unit converted with the display metrics; for example, 15 with
     * COMPLEX_UNIT_SP at a scaled density of 2 gives 30 px. The layout is rebuilt because size
     * changes wrapping and height.
     */
    void setTextSize(int unit, float size) {
        mTextPaint.setTextSize(TypedValue
                .applyDimension(unit, size, mResources.getDisplayMetrics()));
        createLayout();
    }

    /**
     * size is taken as pixels, with no unit conversion.
     */
    void setTextSize(float size) {
        mTextPaint.setTextSize(size);
        createLayout();
    }
}
