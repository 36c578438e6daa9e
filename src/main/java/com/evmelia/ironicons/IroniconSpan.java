/*
 * Draws a bitmap inside text, centred vertically on its line, and reports font metrics so the line
 * height follows the bitmap rather than the text size. Drawing, sizing and getWidth all read the
 * drawable through a weakly held cache that is refilled from getDrawable once it has been cleared.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

class IroniconSpan extends ImageSpan {

    /**
     * Held weakly so the drawable can be collected; getCachedDrawable then fetches it again from
     * getDrawable.
     */
    private WeakReference<Drawable> mDrawableRef;

    IroniconSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);

        // Start zero anchored, will draw the drawable using the offset.
        getDrawable().setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = mDrawableRef;
        Drawable d = null;

        if (wr != null)
            d = wr.get();

        if (d == null) {
            d = getDrawable();
            mDrawableRef = new WeakReference<>(d);
        }

        return d;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        canvas.save();

        Drawable drawable = getCachedDrawable();

        float drawableHp = drawable.getBounds().height();
        float lineHp = bottom - top;
        // Half the amount by which the bitmap is taller than the line, e.g. a bitmap 60 tall on a
        // line from top 0 to bottom 40 gives (60 - 40) / 2 = 10.
        float offset = (drawableHp - lineHp) / 2f;

        // Bounds start at 0, so bounds.bottom is the height: with the numbers above, 40 - 60 + 10
        // = -10, and the bitmap spans -10 to 50, sharing the line's centre at 20.
        canvas.translate(x, bottom - drawable.getBounds().bottom + offset);

        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // Adjust the size of this span appropriately so the textSize changes don't affect the layout
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        float textSize = paint.getTextSize();
        // Calculate the amounts extra drawable is above the textSize
        float offset = (rect.bottom - (textSize)) / 2;

        // This may be called with fm == null, skip adjusting the FontMetricsInt...
        if (fm != null) {
            final int halfDrawHp = (int) offset;
            final int baseline = (int) (offset + (textSize));

            fm.bottom = halfDrawHp;
            fm.top = fm.ascent = -baseline;
            fm.descent = halfDrawHp;
        }

        // Bounds start at 0, so this is the bitmap's width.
        return rect.right;
    }

    public float getWidth() {
        final Drawable d = getCachedDrawable();
        final Rect rect = d.getBounds();
        return rect.right;
    }
}
