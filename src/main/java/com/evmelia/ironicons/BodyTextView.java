package com.evmelia.ironicons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text of a message bubble. A message body is shown as IroniconsHelper.parseMessage renders it:
 * ironicons, emoji, emoticons and [b]/[i]/[s]/[u] markup; an ironicon not yet on the phone is
 * downloaded, and the message is redrawn when it arrives.
 */
public class BodyTextView extends AppCompatTextView {
    /**
     * A body that is a single emoji is drawn at this many times the height of a line.
     */
    private static final float SINGLE_EMOJI_RATIO = 3f;

    public BodyTextView(Context context) {
        super(context);
    }

    public BodyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the body of message messageId; with enlargeSingleEmoji, a body of one emoji alone is
     * drawn large.
     */
    void setText(long messageId, String body, boolean enlargeSingleEmoji) {
        // The body is only tested for a single emoji when enlargement is asked for; a ratio of 1
        // keeps emoji at text size.
        float ratio = enlargeSingleEmoji && MessageHelper.isSingleEmoji(getContext(), body) ? SINGLE_EMOJI_RATIO : 1f;
        // getTextSize() is in pixels, so parseMessage sizes emoji and ironicons against the text
        // as drawn.
        setText(IroniconsHelper.parseMessage(getContext(), messageId, body, getTextSize(), ratio));
    }
}
