/*
 * Edit text that keeps the cursor after any leading separator characters, ignores Enter, and turns
 * a press held on a LongClickableSpan into that span's long-click callback. onTouchEvent maps each
 * touch to a text offset, arms mLongPressRunnable on the handler when a span lies there, and
 * disarms it on lift, cancel or a move of more than 20 pixels. clearTextFromContacts strips every
 * character except U+001D.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

public class ContactEditText extends AppCompatEditText {

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the view.
     */
    private final Handler handler = new Handler();

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            // mSpan is the span hit by the last touch that found one; the view's own pending long
            // press is cancelled before the span's callback runs.
            if (mSpan != null) {
                cancelLongPress();
                mSpan.onLongClick(ContactEditText.this);
            }
        }
    };

    private LongClickableSpan mSpan;
    private int lastX, lastY;

    public ContactEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactEditText(Context context) {
        super(context);
    }

    public ContactEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Platform long-press delay, read once and shared by all instances.
     */
    private static final long TIMEOUT = ViewConfiguration.getLongPressTimeout();

    public void clearTextFromContacts() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        // Deletes the first character that is not U+001D, then restarts from the start by
        // recursion, so only U+001D characters remain; e.g. U+001D followed by "ab" loses a, then
        // b. Recursion depth equals the number of characters deleted.
        for (int x = 0; x < text.length(); x++) {
            if (text.charAt(x) != '\u001d') {
                text.delete(x, x + 1);
                clearTextFromContacts();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Disable Enter key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Editable text = this.getText();
        String content;
        if (text == null) {
            return;
        }

        content = text.toString();

        // Becomes the index of the first non-separator character; when that is 0, because the text
        // starts with one or holds nothing else, the limit becomes the full length.
        int limit = 0;

        for (int x = 0; x < content.length(); x++) {
            if (!content.substring(x, x + 1).equals(FragmentChooseContacts.SEPARATOR)) {
                limit = x;
                break;
            }
        }
        // E.g. two separators then "ab" give limit 2, so a tap at 0 puts the cursor at 2, while
        // plain "ab" forces the cursor to the end.
        if (limit == 0) {
            limit = content.length();
        }

        // Collapses any range to one cursor, ignoring selEnd, and never lets it sit before the
        // limit.
        setSelection(Math.max(selStart, limit));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        int x = (int) event.getX();
        int y = (int) event.getY();

        // A stored coordinate of 0 counts as no earlier touch, giving zero movement.
        int dx = lastX == 0 ? 0 : Math.abs(x - lastX);
        int dy = lastY == 0 ? 0 : Math.abs(y - lastY);

        lastX = x;
        lastY = y;

        if (dx > 20 || dy > 20) {
            handler.removeCallbacks(mLongPressRunnable);
        }

        // Removes padding and adds scroll so the offset matches the character under the finger.
        x -= getTotalPaddingLeft();
        y -= getTotalPaddingTop();

        x += getScrollX();
        y += getScrollY();

        Layout layout = getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        if (getText() != null) {
            LongClickableSpan[] spans = getText().getSpans(off, off, LongClickableSpan.class);

            // Only touches that land on a span arm or disarm the timer; mSpan keeps the last span
            // hit even after the finger leaves it.
            if (spans.length != 0) {
                mSpan = spans[0];
                if (action == MotionEvent.ACTION_DOWN) {
                    handler.postDelayed(mLongPressRunnable, TIMEOUT);
                } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    handler.removeCallbacks(mLongPressRunnable);
                }
            }
        }

        // Always passes the event on, so normal cursor placement and editing still happen.
        return super.onTouchEvent(event);
    }
}
