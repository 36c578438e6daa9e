/*
 * Shows a contact card built from a vCard attachment, with the name, an optional photo, one text
 * row per attribute value and a tap-to-add label. Tapping opens the attachment through a content
 * URI typed as vcf. setAttachment stores the attachment, then wires the click, fills the name and
 * photo, and finally adds the attribute rows. setThumb posts its view changes to the view's
 * message queue, so they apply after the current call. An IOException from the parser leaves the
 * affected part out without an error.
 */
package com.evmelia.ironicons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BubbleVCard extends LinearLayout {
    /**
     * Rows are added attribute by attribute in this order, with every value of one attribute
     * before the next.
     */
    private static final String[] ATTRIBUTES = new String[]{"TITLE", "ORG", "TEL", "ADR", "EMAIL", "URL"};
    /**
     * A TYPE value equal to this, in any case, is not shown as a label.
     */
    private static final String PREF_FIELD = "pref";
    private static final float VCARD_TEXT_SIZE = 15f;
    private final TextView mName;
    private final LinearLayout mDataHolderView;
    private final ImageView mThumb;
    private final TextView mAddView;
    private final float mFontOffset;
    private Attachment mAttachment;

    public BubbleVCard(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.bubble_vcard, this, true);
        setBackgroundColor(getResources().getColor(R.color.eggshell));
        mThumb = findViewById(R.id.attachment_thumb);
        mName = findViewById(R.id.vcard_name);
        mDataHolderView = findViewById(R.id.vcard_layout);
        mAddView = findViewById(R.id.vcard_tap_to_add);
        mFontOffset = new Preferences(getContext()).getFontOffset();
    }

    private void parseContact() {
        // Computed in pixels and applied with COMPLEX_UNIT_PX, so the font offset scales it once
        // and no further scaling is applied.
        int size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, VCARD_TEXT_SIZE, getResources().getDisplayMetrics()) * mFontOffset);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Captures the first TYPE value up to a comma or semicolon, e.g. "TYPE=WORK,VOICE" gives
        // "WORK".
        Pattern pattern = Pattern.compile("TYPE=([^,;]+)", Pattern.CASE_INSENSITIVE);
        for (String attributeName : ATTRIBUTES) {
            try {
                // An IOException stops only the current attribute; rows already added for it stay
                // and the next attribute is still parsed.
                for (VCardResult result : VCardParser.getAttribute(getContext(), mAttachment, attributeName)) {
                    TextView textView = new TextView(getContext());
                    textView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.ALL);
                    textView.setTextColor(Color.BLACK);
                    textView.setTypeface(FontHolder.getFont(getContext()));
                    textView.setLayoutParams(lp);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                    // Collapses runs of ';', trims, strips one leading and one trailing ';', then
                    // turns the rest into ", ", e.g. ";;123 Main St;City;;" becomes "123 Main St,
                    // City".
                    String text = result.result.replaceAll("[;]{2,}", ";").trim().replaceAll("^;|;$", "").replaceAll("[;]", ", ");
                    if (result.attribute != null) {
                        // A bare attribute such as "CELL" becomes the label "(CELL)". Otherwise
                        // only the first TYPE value is used, so "TYPE=pref,WORK" gives no label at
                        // all.
                        if (!result.attribute.contains(";") && !result.attribute.contains("=")) {
                            text = "(" + result.attribute + ") " + text;
                        } else {
                            Matcher matcher = pattern.matcher(result.attribute);
                            if (matcher.find()) {
                                if (!PREF_FIELD.equalsIgnoreCase(matcher.group(1))) {
                                    text = "(" + matcher.group(1) + ") " + text;
                                }
                            }
                        }
                    }
                    textView.setText(text);
                    mDataHolderView.addView(textView);
                }
            } catch (IOException e) {
                // ignore
            }
        }
        // Gives the tap-to-add label the same pixel size as the attribute rows.
        mAddView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        mAddView.setTypeface(FontHolder.getFont(getContext()));
    }

    /**
     * Reads the name and embedded photo from the parsed contact. Every view change is posted, so
     * the name and thumbnail update after setAttachment returns.
     */
    private void setThumb() {
        try {
            Contact contact = VCardParser.parse(getContext(), mAttachment);
            post(() -> {
                mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.vcard_name_size) * mFontOffset);
                mName.setTypeface(FontHolder.getBoldFont(getContext()));
                mName.setText(contact.getName());
            });

            byte[] thumbBytes = contact.getIconData();
            if (thumbBytes != null) {
                LinearLayout.LayoutParams lp = (LayoutParams) mThumb.getLayoutParams();
                // The decode target is the thumbnail's layout width and height, cropped to fill
                // them exactly.
                Options options = new Options(lp.width, lp.height);
                options.crop = true;
                options.fitExact = true;
                Bitmap bitmap = BitmapRepository.get().decodeBytes(thumbBytes, options);
                if (bitmap != null) {
                    post(() -> {
                            mThumb.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                            mThumb.setVisibility(VISIBLE);
                    });
                    // Returning here skips the fallback below that would hide the thumbnail.
                    return;
                }
            }
            // With no photo data or a failed decode, the thumbnail is hidden and the name centred,
            // and a new layout pass is requested.
            post(() -> {
                    mThumb.setVisibility(GONE);
                    mName.setGravity(Gravity.CENTER_HORIZONTAL);
                    requestLayout();
            });
        } catch (IOException e) {
            // ignore
        }

    }

    /**
     * Returns the same eggshell colour the constructor uses as background.
     */
    public int getColor() {
        return getResources().getColor(R.color.eggshell);
    }

    void setAttachment(Attachment attachment) {
        mAttachment = attachment;
        setOnClick();
        setThumb();
        parseContact();
    }

    /**
     * The content URI is the attachment content URI plus the attachment id. The read-permission
     * flag lets the receiving app open that URI, and without a handler a toast is shown.
     */
    public void setOnClick() {
        setOnClickListener(v -> {
            String extension = "vcf";
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openIntent.setDataAndType(Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(mAttachment.getId())), mimeType);
            try {
                getContext().startActivity(openIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.cant_open_attachment, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
