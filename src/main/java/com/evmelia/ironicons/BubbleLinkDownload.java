/*
 * Shows an attachment's link location as underlined text in the app font, sized from the stored
 * font offset, with tap opening the link and long press copying it in the same way as the link
 * card.
 */
package com.evmelia.ironicons;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class BubbleLinkDownload extends BodyTextView {
    public BubbleLinkDownload(Context context) {
        super(context);
    }

    public BubbleLinkDownload(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * textColor comes from the caller, while the size is 16 dp times the font offset read from
     * Preferences on each call.
     */
    void setAttachment(final Attachment attachment, int textColor) {
        float fontSize = new Preferences(getContext()).getFontOffset();
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f * fontSize);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        // OR-ing the underline flag keeps any paint flags already set on the view.
        setPaintFlags(BubbleLinkDownload.this.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        setText(attachment.getLinkLocation());
        setTypeface(FontHolder.getFont(getContext()));
        setTextColor(textColor);

        // If no activity handles ACTION_VIEW for the parsed link location, a short toast replaces
        // the crash ActivityNotFoundException would cause.
        setOnClickListener(v -> {
            try {
                Uri uri = Uri.parse(attachment.getLinkLocation());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.cant_open_link, Toast.LENGTH_SHORT).show();
            }
        });
        // Returning true consumes the long press so the tap listener does not also open the link.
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
    }
}
