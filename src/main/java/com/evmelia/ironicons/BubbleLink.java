/*
 * Builds a link-preview card from an attachment, with a decoded thumbnail and rows of text for the
 * title, the description and the host, all sized by a font factor. Tapping the card opens the link
 * and a long press copies it. setAttachment fills the view and records the decoded bitmap and
 * whether it was narrow. getColor later reads both to average the colour along the thumbnail's
 * left or right edge. A thumbnail under 200 pixels wide makes the card a horizontal row with a
 * square thumbnail first; a wider one spans the card above the text. If decoding throws
 * IOException, no thumbnail is added and getColor returns the light coffee background.
 */
package com.evmelia.ironicons;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class BubbleLink extends LinearLayout {
    private static final float SMALL_LINK_THUMB_WIDTH = 100f;
    private static final float MAX_THUMB_HEIGHT = 175f;
    /**
     * Density-independent pixels, converted to pixels once and reused as the text holder's top and
     * bottom margins and as each text row's side padding.
     */
    final static float LINK_TEXTVIEW_PADDING = 8f;
    private static final float LINK_TITLE_TEXT_SIZE = 15f;
    private static final float LINK_NAME_TEXT_SIZE = 14f;
    private static final float LINK_URL_TEXT_SIZE = 13f;
    /**
     * Set only by setAttachment; stays null when decoding fails, which makes getColor fall back to
     * the background colour.
     */
    private Bitmap mBitmap;
    /**
     * True when the thumbnail is under 200 pixels wide and sits at the left of a horizontal row,
     * so its right edge borders the text rather than the card's edge.
     */
    private boolean mSmallBitmap;

    public BubbleLink(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.light_coffee));
    }

    /**
     * Averages RGB over a 5-pixel-wide strip at the chosen edge, rows y to y+size-1, skipping
     * coordinates outside the bitmap. For example, a full 5x10 strip sums 50 pixels and divides
     * each channel by 50. It returns the background colour for no bitmap, an unknown side, the
     * right side of a small thumbnail, any pixel equal to 0, or a strip with no pixels inside the
     * bitmap.
     */
    int getColor(int side, final int y, final int size) {
        final int other = getResources().getColor(R.color.light_coffee);
        if (mBitmap == null) {
            return other;
        }

        int red = 0, green = 0, blue = 0, count = 0;
        switch (side) {
            case BubbleLayout.Mode.LEFT:
                for (int i = 0; i < 5; i++) {
                    for (int j = y; j < y + size; j++) {
                        // Bounds are checked pixel by pixel so a y range running past the bottom,
                        // or a negative y, skips pixels instead of throwing from getPixel.
                        if (i < 0 || j < 0 || i >= mBitmap.getWidth() || j >= mBitmap.getHeight()) {
                            continue;
                        }
                        int pixel = mBitmap.getPixel(i, j);
                        // A pixel value of 0 is fully transparent black; one such pixel abandons
                        // the average rather than darkening it.
                        if (pixel == 0) {
                            return other;
                        }
                        red += Color.red(pixel);
                        green += Color.green(pixel);
                        blue += Color.blue(pixel);
                        count++;
                    }
                }
                break;
            case BubbleLayout.Mode.RIGHT:
                if (mSmallBitmap) {
                    return other;
                }
                // For a bitmap narrower than 5 pixels the start index is negative; the bounds
                // check below skips those columns.
                for (int i = mBitmap.getWidth() - 5; i < mBitmap.getWidth(); i++) {
                    for (int j = y; j < y + size; j++) {
                        if (i < 0 || j < 0 || i >= mBitmap.getWidth() || j >= mBitmap.getHeight()) {
                            continue;
                        }
                        int pixel = mBitmap.getPixel(i, j);
                        if (pixel == 0) {
                            return other;
                        }
                        red += Color.red(pixel);
                        green += Color.green(pixel);
                        blue += Color.blue(pixel);
                        count++;
                    }
                }
                break;
            default:
                return other;
        }
        // Count stays 0 when size is zero or negative or every row falls outside the bitmap, which
        // also avoids dividing by zero.
        if (count == 0) {
            return other;
        }
        // Integer division truncates each channel, e.g. red values 100 and 101 over 2 pixels give
        // 100.
        return Color.rgb(red / count, green / count, blue / count);
    }

    /**
     * Builds the whole card, so call it once on a fresh view, since each call adds more children.
     * fontSize multiplies the text sizes and the small thumbnail's side but not the large
     * thumbnail's maximum height.
     */
    void setAttachment(final Attachment attachment, float fontSize) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Any activity that handles ACTION_VIEW for the parsed URI opens the link; with none
        // installed the user gets a short toast instead of a crash.
        setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse(attachment.getLinkLocation());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.cant_open_link, Toast.LENGTH_SHORT).show();
            }
        });
        // Vibrates 35 ms and copies the link location as plain text. Returning true consumes the
        // long press so the click listener does not also open the link.
        setOnLongClickListener(v -> {
            Vibrator vibe = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibe != null) {
                vibe.vibrate(35);
            }
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", attachment.getLinkLocation());
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.link_copied, Toast.LENGTH_SHORT).show();
            }
            return true;
        });
        LinkImageView thumb = new LinkImageView(getContext());

        try {
            // An IOException here skips the rest of the block, so no thumbnail view is added and
            // mBitmap stays null.
            mBitmap = BitmapRepository.get().decodeThumb(getContext(), attachment);
            thumb.setImageBitmap(mBitmap);
            if (mBitmap.getWidth() < 200) {
                mSmallBitmap = true;
                setOrientation(LinearLayout.HORIZONTAL);
                // The side scales with the font factor, e.g. fontSize 1.2 gives 120 dp, which is
                // 240 px at a density of 2.
                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SMALL_LINK_THUMB_WIDTH * fontSize, metrics);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                lp.gravity = Gravity.CENTER_VERTICAL;
                thumb.setLayoutParams(lp);
                thumb.setCenterScaleType();
            } else {
                // The wide thumbnail fills the card width with its height capped at 175 dp.
                thumb.setMaxHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_THUMB_HEIGHT, metrics));
                thumb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            addView(thumb);
        } catch (IOException e) {
            // ignore
        }

        LinearLayout linkTextHolder = new LinearLayout(getContext());
        linkTextHolder.setOrientation(LinearLayout.VERTICAL);
        LayoutParams linkTextHolderParams;
        if (mSmallBitmap) {
            // Width 0 with weight 1 makes the text column take whatever row width the square
            // thumbnail leaves.
            linkTextHolderParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        } else {
            linkTextHolderParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        linkTextHolderParams.gravity = Gravity.TOP;
        linkTextHolderParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINK_TEXTVIEW_PADDING, metrics);
        linkTextHolderParams.bottomMargin = linkTextHolderParams.topMargin;
        linkTextHolder.setLayoutParams(linkTextHolderParams);


        // Only the part before the first '|' is shown, so "Page | Site" becomes "Page "; a title
        // starting with '|' yields an empty first part and no title row.
        String title = TextUtils.isEmpty(attachment.getTitle()) ? "" : attachment.getTitle().split("\\|")[0];
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            titleView.setTypeface(FontHolder.getBoldFont(getContext()));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LINK_TITLE_TEXT_SIZE * fontSize);
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setText(title);
            titleView.setTextColor(Color.BLACK);
            titleView.setPadding(linkTextHolderParams.topMargin, 0, linkTextHolderParams.topMargin, 0);
            titleView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linkTextHolder.addView(titleView);
        }

        // The description row is limited to one line and ellipsized, and it is left out entirely
        // when the description is empty.
        if (!TextUtils.isEmpty(attachment.getDescription())) {
            TextView nameView = new TextView(getContext());
            nameView.setTypeface(FontHolder.getFont(getContext()));
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LINK_NAME_TEXT_SIZE * fontSize);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setText(attachment.getDescription());
            nameView.setTextColor(Color.BLACK);
            nameView.setPadding(linkTextHolderParams.topMargin, 0, linkTextHolderParams.topMargin, 0);
            nameView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linkTextHolder.addView(nameView);
        }

        String url = attachment.getLinkLocation();
        try {
            URL linkURL = new URL(attachment.getLinkLocation());
            url = linkURL.getHost();
        } catch (MalformedURLException e) {
            // ignore
        }

        TextView urlView = new TextView(getContext());
        urlView.setTypeface(FontHolder.getFont(getContext()));
        urlView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LINK_URL_TEXT_SIZE * fontSize);
        urlView.setMaxLines(1);
        urlView.setEllipsize(TextUtils.TruncateAt.END);
        urlView.setText(url);
        urlView.setTextColor(Color.GRAY);
        // As the last row, the URL also gets bottom padding of the same size as its sides.
        urlView.setPadding(linkTextHolderParams.topMargin, 0, linkTextHolderParams.topMargin, linkTextHolderParams.topMargin);
        urlView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linkTextHolder.addView(urlView);

        // Added after the thumbnail, so the text lies below it in the vertical layout or to its
        // right in the horizontal one.
        addView(linkTextHolder);

    }
}
