/*
 * Shows a multimedia message that is not yet downloaded as a bubble row with a progress spinner
 * and status, size and expiry texts, built in init and styled in updateFontSize. setData fills the
 * texts, makes the row tappable unless the message has expired, and colors everything to contrast
 * with the bubble. It then registers mStatusListener, whose callbacks for this row's message id
 * refresh the status text and spinner through updateStatus on the view's queue and replace the
 * stored message.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SlideLayoutMmsView extends SlideLayoutSingleThread {

    /**
     * Sizes in dp before scaling by the font offset; PROGRESS_VIEW_SIZE sets both sides of the
     * spinner.
     */
    private static final float PROGRESS_VIEW_SIZE = 30f;
    private static final float STATUS_TEXT_SIZE = 15f;
    private static final float SIZE_TEXT_SIZE = 14f;
    private static final float EXPIRY_TEXT_SIZE = 14f;
    private static final float SMALL_MARGIN = 3;
    private static final float PROGRESS_MARGIN = 5;
    private TextView mStatusView;
    private TextView mSizeView;
    private TextView mExpiryView;
    private ProgressBar mProgressView;

    public SlideLayoutMmsView(Context context) {
        super(context);
    }

    @Override
    void init() {
        // Runs inside the base constructor, before this class's field initializers, so it must not
        // rely on mStatusListener; it builds the views updateFontSize then styles.
        super.init();

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        mProgressView = new ProgressBar(this.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        params.bottomMargin = padding;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mProgressView.setLayoutParams(params);
        // Indeterminate spinner, shown by updateStatus only while receiving.
        mProgressView.setIndeterminate(true);

        mStatusView = new TextView(this.getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        params.topMargin = padding;
        params.rightMargin = padding;
        mStatusView.setLayoutParams(params);
        mStatusView.setText(getResources().getString(R.string.tap_to_download));

        mSizeView = new TextView(this.getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        params.rightMargin = padding;
        mSizeView.setLayoutParams(params);

        mExpiryView = new TextView(this.getContext());
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        params.rightMargin = padding;
        params.bottomMargin = padding;
        mExpiryView.setLayoutParams(params);

        // Added in display order: spinner, status, size, expiry.
        mBubbleLayout.addView(mProgressView);
        mBubbleLayout.addView(mStatusView);
        mBubbleLayout.addView(mSizeView);
        mBubbleLayout.addView(mExpiryView);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public void setData(MessageContainer message, boolean isMine, boolean isContact,
                        boolean isEmailGateway, int height) {
        super.setData(message, isMine, isContact, isEmailGateway, height);

        mExpiryView.setText(String.format(getResources().getString(R.string.expiry_format),
                DateHelper.getRelativeFormattedDate(this.getContext(), message.getExpiry())));

        mSizeView.setText(String.format(getResources().getString(R.string.size_format),
                AttachmentHelper.getReadableSize(message.getSize())));

        // 606: mms expired
        if (message.getStatus() == MessageStatus.EXPIRED) {
            // Expired rows stop taking taps and keep this status text.
            this.setClickable(false);
            mStatusView.setText(R.string.status_mms_expired);
        } else {
            this.setClickable(true);
            // The message id is read at tap time, so the listener acts on whatever message the row
            // holds then.
            this.setOnClickListener(view -> {
                MessageHelper.processMms(getContext(), getMessageId());
            });

            // 603: mms download failed
            if (message.getStatus() == MessageStatus.ERROR_PERMANENT) {
                mStatusView.setText(R.string.mms_download_fail);
            } else {
                mStatusView.setText(R.string.tap_to_download);
            }
        }

        // Runs after the texts above, so a nonzero status text from MessageStatus replaces the one
        // just set.
        updateStatus(message);

        // One color, chosen against the bubble color, tints the spinner through SRC_ATOP and all
        // three texts.
        int contrastColor = CommonUtilities.getHighestContrast(getResources(), mBubbleLayout.getColor());
        mProgressView.getIndeterminateDrawable().setColorFilter(contrastColor, PorterDuff.Mode.SRC_ATOP);
        mStatusView.setTextColor(contrastColor);
        mExpiryView.setTextColor(contrastColor);
        mSizeView.setTextColor(contrastColor);

        // The observer keeps listeners only weakly, so this row holds its one listener; registering
        // it again does nothing.
        DatabaseObserver.getInstance().registerObserver(mStatusListener);
    }

    /**
     * Updates the row only when the changed message has this row's current id.
     */
    private final DatabaseObserver.Listener mStatusListener = new DatabaseObserver.SimpleListener() {
        @Override
        public void statusChanged(MessageContainer message) {
            // Only callbacks for the row's current message id act; the status update and the swap
            // of mMessage run later via post.
            if (message.getId() == mMessage.getId()) {
                post(() -> {
                    updateStatus(message);
                    mMessage = message;
                });
            }
        }
    };

    @Override
    protected void updateFontSize() {
        super.updateFontSize();

        mStatusView.setTypeface(FontHolder.getBoldFont(this.getContext()));
        mSizeView.setTypeface(FontHolder.getFont(this.getContext()));
        mExpiryView.setTypeface(FontHolder.getFont(this.getContext()));

        // Sizes scale with the font offset, e.g. offset 1.2 gives 18 dp status text and a 36 dp
        // spinner.
        mStatusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontOffset() * STATUS_TEXT_SIZE);
        mExpiryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontOffset() * EXPIRY_TEXT_SIZE);
        mSizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontOffset() * SIZE_TEXT_SIZE);

        int sizePx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PROGRESS_VIEW_SIZE,
                getResources().getDisplayMetrics()) * getFontOffset());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mProgressView.getLayoutParams();
        params.height = sizePx;
        params.width = sizePx;

        post(() -> requestLayout());
    }

    @Override
    public void updateStatus(MessageContainer message) {
        int textId = MessageStatus.getStatusText(message);

        // A text id of 0 means no status text, leaving the current one in place.
        if (textId != 0) {
            mStatusView.setText(textId);
        }

        // 5: mms is downloading
        if (message.getStatus() == MessageStatus.RECEIVING) {
            // INVISIBLE rather than GONE keeps the spinner's space, so the bubble height does not
            // change with status.
            mProgressView.setVisibility(VISIBLE);
        } else {
            mProgressView.setVisibility(INVISIBLE);
        }
    }
}
