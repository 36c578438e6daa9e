/*
 * Draws a contact as a rounded chip inside text: a round photo on the left, a bold name line and
 * the composed number beneath it. The constructor precomputes the bitmap, both StaticLayouts, the
 * width and the clip path, so draw only translates and paints. getSize returns that width and
 * widens the font metrics so the line is tall enough for the chip. draw paints only while
 * visibility is View.VISIBLE, which is 0 and therefore the field's default, and getBitmap renders
 * the chip offscreen through the same draw.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ContactSpan extends ReplacementSpan {

    private final Bitmap mBitmap;
    private final StaticLayout mNameLayout;
    private final StaticLayout mNumberLayout;
    private final Path mPath;
    private final int mWidth;
    private final int mPadding;
    /**
     * Starts at 0, which equals View.VISIBLE, so a new span is drawn until setVisibility hides it.
     */
    private int mVisibility;

    public ContactSpan(@NonNull final Context context, final Contact contact) {
        final Resources resources = context.getResources();
        final int size = resources.getDimensionPixelSize(R.dimen.contact_entry_thumb_size);
        final Options options = new Options(size, size);
        options.crop = true;
        options.round = true;
        options.fitExact = true;
        options.backgroundColor = contact.getBackground(context);
        final BitmapRepository repo = BitmapRepository.get();
        mBitmap = repo.decodeContact(context, contact, options);
        final String contactName;
        final Preferences preferences = new Preferences(context);
        // The preference chooses between the full name and only the first name.
        if (preferences.getShowFullNames()) {
            contactName = contact.getName(context);
        } else {
            contactName = contact.getFirstName(context);
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface
                .create(Typeface.DEFAULT, Typeface.BOLD));
        // Text size is the smaller of half the thumbnail size and the dimen value, e.g. size 96
        // gives 48 and a 40 px dimen wins.
        final float maxTextSize = size / 2.0f;
        final float maxTextSizePx = resources
                .getDimensionPixelSize(R.dimen.contact_chooser_name_textsize);
        textPaint.setTextSize(Math.min(maxTextSize, maxTextSizePx));
        // The layout is exactly as wide as the measured text, and that width also feeds the chip
        // width below.
        final int textWidth = (int) textPaint.measureText(contactName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StaticLayout.Builder builder = StaticLayout.Builder.obtain(contactName, 0, contactName.length(), textPaint, textWidth);
            mNameLayout = builder.build();
        } else {
            mNameLayout = new StaticLayout(contactName, textPaint, textWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }
        // A copy gives the number layout its own paint, set to the same size.
        textPaint = new TextPaint(textPaint);
        textPaint.setTextSize(Math.min(maxTextSize, maxTextSizePx));
        final String contactNumber = contact.compose(context);
        final int numberWidth = (int) textPaint.measureText(contactNumber);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final StaticLayout.Builder builder = StaticLayout.Builder.obtain(contactNumber, 0, contactNumber.length(), textPaint, numberWidth);
            mNumberLayout = builder.build();
        } else {
            mNumberLayout = new StaticLayout(contactNumber, textPaint, numberWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        }
        mPadding = resources
                .getDimensionPixelSize(R.dimen.contact_chooser_padding);
        // Example: a 96 px bitmap, 8 px padding, 120 px for the longer text and 96 / 3 = 32 give a
        // 256 px chip.
        mWidth = (int) (mBitmap.getWidth() + mPadding + Math.max(textWidth, numberWidth) + size / 3.0f);
        mPath = new Path();
        final RectF rectF = new RectF(0, 0, mWidth, size);
        // Corner radii of half the size on a rectangle of height size make both ends full
        // semicircles.
        mPath.addRoundRect(rectF, maxTextSize, maxTextSize, Path.Direction.CW);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence charSequence, int start, int end, float left, int top, int baseLine, int bottom, @NonNull Paint paint) {
        if (mVisibility == View.VISIBLE) {
            canvas.save();
            canvas.translate(left, top);
            // The clip rounds the gray background and the photo's corners to the chip outline.
            canvas.clipPath(mPath);
            canvas.drawColor(Color.LTGRAY);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.translate(mPadding + mBitmap.getWidth(), 0);
            mNameLayout.draw(canvas);
            // The number starts half the bitmap's height below the top of the name.
            canvas.translate(0, (float) mBitmap.getHeight() / 2);
            mNumberLayout.draw(canvas);
            canvas.restore();
        }
    }

    public Bitmap getBitmap() {
        // Height comes from the bitmap and width from mWidth, matching the area draw paints.
        final Bitmap bitmap = Bitmap.createBitmap(mWidth, mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Zero left and top put the chip at the bitmap's origin; the text arguments are not used
        // by draw.
        draw(new Canvas(bitmap), "", 0, 0, 0, 0, 0, 0, new TextPaint());
        return bitmap;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence charSequence, int start, int end, @Nullable Paint.FontMetricsInt fontMetricsInt) {
        final float textSize = paint.getTextSize();
        // Center the text line vertically around the chip
        final float padding = ((mPadding * 2) + mBitmap.getHeight() - textSize) / 2;
        if (fontMetricsInt != null) {
            fontMetricsInt.top = fontMetricsInt.ascent = (int) -((padding + textSize));
            fontMetricsInt.bottom = fontMetricsInt.descent = (int) padding;
        }
        // The width is fixed at construction, whatever the paint or text range.
        return mWidth;
    }

    public void setVisibility(int visibility) {
        mVisibility = visibility;
    }
}
