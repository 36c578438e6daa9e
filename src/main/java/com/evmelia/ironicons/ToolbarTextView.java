/*
 * Shows a toolbar title built from a contact list and fits it to the view's width and the toolbar
 * height. setContacts first drops full names and then contacts until the wrapped title fits the
 * line limit. It then lowers the text size until two lines fit the toolbar. onSizeChanged reruns
 * setContacts on every resize, so the title is rebuilt once a real width is known.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

public class ToolbarTextView extends AppCompatTextView {

    private ContactList mContacts;
    private boolean mShowFullNames;

    public ToolbarTextView(Context context) {
        super(context);
        init();
    }

    public ToolbarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ToolbarTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The full-names preference is read once here, and onSizeChanged reads it again on each
     * resize.
     */
    private void init() {
        mShowFullNames = new Preferences(getContext()).getShowFullNames();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mContacts == null) {
            return;
        }

        // Shrinking: pin the width so the weight no longer stretches the view
        if (w > 0 && oldw > 0 && w < oldw) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
            params.width = w;
            params.weight = 0;
            setLayoutParams(params);
        }

        // The rebuild here matters because setContacts measures against getWidth(), which is 0
        // before the first layout.
        setContacts(mContacts, new Preferences(getContext()).getShowFullNames());
    }

    public void setContacts(ContactList contacts) {
        setContacts(contacts, mShowFullNames);
    }

    public void setContacts(ContactList contacts, boolean showFullNames) {
        mContacts = contacts;

        if (mContacts == null) {
            return;
        }

        int count = contacts.size();

        if (count == 0) {
            setText(getResources().getString(R.string.action_bar_compose));
            return;
        }

        String title = mContacts.getTitleName(getContext(), showFullNames, count);
        Paint paintSize = new Paint(getPaint());
        float availableSpace = getWidth() - (getPaddingLeft() + getPaddingRight());

        List<String> chunks = TextUtilities.splitWordsIntoStringsThatFit(title, availableSpace, paintSize);
        int maxLines = getMaxLines();
        setMaxLines(maxLines);

        // First drop full names, then drop contacts until the title fits in maxLines
        while (chunks.size() > maxLines && count > 1) {
            if (chunks.size() > maxLines && showFullNames) {
                showFullNames = false;
            } else {
                count--;
            }

            title = mContacts.getTitleName(getContext(), showFullNames, count);
            chunks = TextUtilities.splitWordsIntoStringsThatFit(title, availableSpace, paintSize);
        }

        setText(title);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        // A MATCH_PARENT width is replaced by the measured available width, so later layouts keep
        // this fixed size.
        if (params.width == LinearLayout.LayoutParams.MATCH_PARENT) {
            params.width = (int) availableSpace;
            setLayoutParams(params);
        }

        // Reduce the text size until two lines fit in the toolbar height
        float textSize = getTextSize();
        int maxTextHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        Rect bounds = new Rect();
        getPaint().getTextBounds(title, 0, title.length(), bounds);
        // Each pass lowers the size by 2 and measures again. For example, a bound height of 40,
        // font spacing of 50 and a toolbar height of 112 give 130 > 112, so the text shrinks.
        while (bounds.height() * 2 + getPaint().getFontSpacing() > maxTextHeight) {
            textSize -= 2;
            setTextSize(textSize);
            getPaint().getTextBounds(title, 0, title.length(), bounds);
        }
    }
}
