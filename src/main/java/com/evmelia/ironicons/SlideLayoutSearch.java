/*
 * Shows one search result as a list row that never slides. init inflates the layout and keeps its
 * views, and setData fills them from a message, highlighting case-insensitive regex matches of the
 * query in the body and subject. A tap opens the message's thread after a short delay, and
 * updateFontSize scales the thumbnail by the font offset and resets text sizes and typefaces.
 * setData must run after init, and getMessageId and the tap handler read the message that setData
 * stored.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class SlideLayoutSearch extends SlideLayout {
    private static final float BODY_TEXT_SIZE = 15.0f;
    private static final float CONTACT_THUMB_SIZE = 65.0f;
    private static final float DATE_TExT_SIZE = 13.0f;
    private static final float NAME_TEXT_SIZE = 15.0f;
    private TextView mBodyView;
    private RippleButton mContactThumbnail;
    private TextView mDateView;
    /**
     * Set by setData even when the query is empty; read later by getMessageId, the delayed tap
     * action and the thumbnail click.
     */
    private MessageContainer mMessage;
    private TextView mNameView;
    private TextView mSubjectView;

    public SlideLayoutSearch(Context context) {
        super(context);
    }

    public long getMessageId() {
        return this.mMessage.getId();
    }

    @Override
    protected void inflateOptions() {
    }

    @Override
    void init() {
        super.init();
        View view = setContent(R.layout.slide_layout_search);
        this.mContactThumbnail = view.findViewById(R.id.threaded_contact_icon);
        this.mBodyView = view.findViewById(R.id.threaded_body);
        this.mSubjectView = view.findViewById(R.id.threaded_subject);
        this.mNameView = view.findViewById(R.id.threaded_contact_names);
        this.mDateView = view.findViewById(R.id.threaded_date);
    }

    @Override
    protected boolean canSlide() {
        return false;
    }

    @Override
    protected void showUndeleteInt() {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // The tap is consumed only when neither the options nor the undelete state is showing;
        // otherwise it returns false.
        if (this.mStatus != SlideLayout.ViewStatus.SHOWING_OPTIONS && this.mStatus != SlideLayout.ViewStatus.SHOWING_UNDELETE) {
            ((MainActivity) getContext()).hideKeyboard();
            // mMessage is read when the 200 ms delay ends, so if the row is rebound to another
            // message before then, that message's thread opens.
            postDelayed(() -> ((MainActivity) getContext()).showThreadWithFlash(SlideLayoutSearch.this.mMessage.getContactList(), SlideLayoutSearch.this.mMessage.getId()), 200L);
            return true;
        }
        return false;
    }

    public void setData(MessageContainer message, String query) {
        this.mMessage = message;
        // With a null or empty query only the message is stored, and the views keep whatever they
        // showed before.
        if (TextUtils.isEmpty(query)) {
            return;
        }
        this.mDateView.setText(DateHelper.getTime(message.getDate()));
        if (!TextUtils.isEmpty(this.mMessage.getBody())) {
            SpannableStringBuilder span = IroniconsHelper.parseMessage(getContext(), this.mMessage.getBody(), this.mBodyView.getTextSize(), 1.0f);
            try {
                // Flag 2 is Pattern.CASE_INSENSITIVE and the query is a regex, so "a.c" also
                // matches "ABC". Matching runs over the parsed span, so offsets index the parsed
                // text, not the raw body.
                Matcher matcher = Pattern.compile(query, 2).matcher(span);
                while (matcher.find()) {
                    // Span flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge is
                    // not highlighted.
                    span.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.yellow)), matcher.start(), matcher.end(), 33);
                }
            } catch (PatternSyntaxException e) {
                // Query is not a valid pattern: show the body without highlights
            }
            this.mBodyView.setText(span);
        } else {
            this.mBodyView.setText("");
        }
        if (!TextUtils.isEmpty(this.mMessage.getSubject())) {
            Spannable text = Spannable.Factory.getInstance().newSpannable(this.mMessage.getSubject());
            try {
                // Matching the raw subject is consistent because the Spannable holds the same
                // characters, so match offsets line up.
                Matcher matcher2 = Pattern.compile(query, 2).matcher(message.getSubject());
                while (matcher2.find()) {
                    text.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.yellow)), matcher2.start(), matcher2.end(), 33);
                }
            } catch (PatternSyntaxException e) {
                // Query is not a valid pattern: show the subject without highlights
            }
            this.mSubjectView.setText(text);
            this.mSubjectView.setVisibility(0);
        } else {
            // Visibility 8 is GONE; the row shows it again for a later message with a subject.
            this.mSubjectView.setVisibility(8);
        }
        this.mNameView.setText(message.getSender().getName(getContext()));
        this.mContactThumbnail.setVisibility(0);
        Options options = new Options();
        options.width = getResources().getDimensionPixelSize(R.dimen.single_thread_contact_size);
        options.height = getResources().getDimensionPixelSize(R.dimen.single_thread_contact_size);
        options.round = true;
        Bitmap contactBitmap = BitmapRepository.get().decodeContact(getContext(), this.mMessage.getSender(), options);
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), contactBitmap);
        // A radius of half the larger side turns a square bitmap into a circle, e.g. 130x130 gives
        // 65.
        drawable.setCornerRadius(Math.max(contactBitmap.getWidth(), contactBitmap.getHeight()) / 2.0f);
        this.mContactThumbnail.setImageDrawable(drawable);
        // The view id is derived from the message id, e.g. message 42 gives 100042; the long sum
        // is truncated to int.
        this.mContactThumbnail.setId((int) (this.mMessage.getId() + 100000));
        this.mContactThumbnail.setOnClickListener(view -> ((MainActivity) getContext()).showContact(message.getSender(), view));
    }

    @Override
    protected void updateFontSize() {
        float sizeInPixels = getFontOffset();
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.mContactThumbnail.getLayoutParams();
        // Unit 1 is COMPLEX_UNIT_DIP, so 65 dp becomes pixels and is then scaled by the offset,
        // e.g. density 2 and offset 1.2 give 156 px. The params are changed in place without a
        // call to setLayoutParams.
        int paramSize = (int) (TypedValue.applyDimension(1, CONTACT_THUMB_SIZE, this.mMetrics) * sizeInPixels);
        params.height = paramSize;
        params.width = paramSize;
        // Unit 1 is dp, so these text sizes stay fixed whatever the font offset is; only the
        // thumbnail scales.
        this.mBodyView.setTextSize(1, BODY_TEXT_SIZE);
        this.mSubjectView.setTextSize(1, BODY_TEXT_SIZE);
        this.mNameView.setTextSize(1, NAME_TEXT_SIZE);
        this.mDateView.setTextSize(1, DATE_TExT_SIZE);
        this.mSubjectView.setTypeface(FontHolder.getBoldFont(getContext()));
        this.mBodyView.setTypeface(FontHolder.getFont(getContext()));
        this.mNameView.setTypeface(FontHolder.getBoldFont(getContext()));
        this.mDateView.setTypeface(FontHolder.getFont(getContext()));
    }
}
