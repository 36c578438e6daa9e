/*
 * Shows one message of a conversation as a swipeable row on top of SlideLayout, with an optional
 * date header, a sender thumbnail and name, a tinted status icon and an options panel behind the
 * bubble. init inflates the row layout, looks up its views and builds the header in code. setData
 * then binds a MessageContainer and decides the bubble side, the thumbnail, name and icon
 * visibility, and the bubble mode. updateStatus redraws the icon as delivery progresses, and
 * inflateOptions and showUndeleteInt swap in the action or undelete panel. The click listeners
 * read the mMessage and mMessageId stored by setData, so a row must be bound before its panels are
 * used.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

public class SlideLayoutSingleThread extends SlideLayout {
    protected static final float TEXTVIEW_PADDING = 8f;
    private static final float HEADER_LINE_HEIGHT = 2.0f;
    private static final float HEADER_BOTTOM_MARGIN = 2.0f;
    private static final float HEADER_SIDE_MARGIN = 30.0f;
    private static final float HEADER_TEXT_SIZE = 15F;
    private static final float STATUS_ICON_SIZE = 18f;
    static final float TEXTVIEW_TEXT_SIZE = 16f;
    protected static final float THUMB_SIZE = 30F;
    protected RippleButton mContactThumbnail;
    protected MessageContainer mMessage;
    protected TextView mNameView;
    protected ViewGroup mHeaderContainer;
    protected LinearLayout mAttachmentHolder;
    protected BubbleLayout mBubbleLayout;
    private LinearLayout mBubbleHolder;
    private TextView mHeaderText;
    private ImageView mStatusIcon;
    private long mMessageId;
    /**
     * Status code the icon was last drawn for. Integer.MIN_VALUE is the "nothing drawn" value that
     * setData restores, so the next updateStatus is not skipped by its equality check.
     */
    private int mMessageStatus = Integer.MIN_VALUE;
    /**
     * Pending fade-out of the status icon, kept so a later updateStatus can cancel it before
     * resetting alpha.
     */
    private Animator mStatusFade;
    /**
     * Tint for status icons that are not errors, supplied by the caller of setData.
     */
    private int mStatusColor;
    /**
     * Alpha (0 to 175) of the flash overlay painted in dispatchDraw; 0 means nothing is drawn.
     */
    private int mFlash;

    public SlideLayoutSingleThread(Context context) {
        super(context);
        setAnimatable(false);
    }

    /**
     * GONE removes the thumbnail's space, so the bubble holder's left margin becomes the status
     * icon's left margin plus the icon width. INVISIBLE keeps the space, so that margin is 0.
     */
    private void setContactThumbVisibility(int vis) {
        mContactThumbnail.setVisibility(vis);
        LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams)mBubbleHolder.getLayoutParams();
        if(vis == View.GONE) {
            LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams)mStatusIcon.getLayoutParams();
            // Example: at density 2, 18dp is 36px, so a status left margin of 10px gives a bubble
            // margin of 46px.
            bubbleParams.leftMargin = statusParams.leftMargin + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STATUS_ICON_SIZE, mMetrics);
            mStatusIcon.requestLayout();
        } else {
            bubbleParams.leftMargin = 0;
        }
        mBubbleHolder.requestLayout();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the pale yellow-white wash covers the bubble and its
        // contents.
        if (mFlash > 0) canvas.drawColor(Color.argb(mFlash,255,255,230));
    }

    void flash() {
        // The keyframes 0, 175, 0, 175, 0 give two pulses over 5000 ms. The easing applies to the
        // whole run, so the pulses are slower at the start and end.
        ValueAnimator animator = ValueAnimator.ofInt(0, 175, 0, 175, 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            mFlash = (int)animation.getAnimatedValue();
            // Requests a redraw on the next frame so dispatchDraw picks up the new alpha.
            postInvalidateOnAnimation();
        });

        animator.setDuration(5000);
        animator.start();
    }

    public MessageContainer getMessage() {
        return mMessage;
    }

    public long getMessageId() {
        return mMessageId;
    }

    @Override
    public void inflateOptions() {
        mStatus = ViewStatus.SHOWING_OPTIONS;
        // Only outbox messages in an error status get the error layout, which has a resend action.
        // All other messages get the compose layout, which has a speak action.
        boolean isErrorMessage = MessageContainer.Mailbox.isOutbox(mMessage.getMailbox()) &&
                MessageStatus.isError(mMessage.getStatus());
        View options = setOptions(isErrorMessage ? R.layout.options_error : R.layout.options_compose);
        options.findViewById(R.id.compose_copy).setOnClickListener(view -> {
            // Copies the message body as plain text, confirms with a toast and closes the row.
            ClipboardManager clipboard = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText(getResources().getString(R.string.compose_ironicon),
                    mMessage.getBody());
            // Set the clipboard's primary clip.
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), R.string.text_copied, Toast.LENGTH_SHORT).show();
            snapBack();
        });
        options.findViewById(R.id.compose_forward_icon).setOnClickListener(view -> {
            // Closes the row first, then asks the hosting activity to forward by id. The context
            // must be a MainActivity.
            snapBack();
            ((MainActivity)getContext()).forwardMessage(mMessageId);
        });
        if(isErrorMessage) {
            View resendOption = options.findViewById(R.id.compose_resend);
            resendOption.setOnClickListener(view -> {
                snapBack();
                // Resend puts the message back to READY in the PARSING mailbox, stores that state,
                // then triggers sending.
                mMessage.setStatus(MessageStatus.READY);
                mMessage.setMailbox(MessageContainer.Mailbox.PARSING);
                MessageHelper.updateStatus(getContext(), mMessage);
                MessageHelper.send(getContext());
            });
        } else {
            View playMessageIcon = options.findViewById(R.id.ic_icon_speak);
            playMessageIcon.setOnClickListener(view -> {
                snapBack();
                TtsHandler tts = TtsHandler.getInstance();
                // getInstance can return null, and then the tap only closes the row.
                if (tts != null) {
                    String text = MessageHelper.getNotificationBody(getResources(), mMessage);
                    tts.speak(getContext(), text);
                }
            });
        }
        options.findViewById(R.id.options_dismiss).setOnClickListener(view -> snapBack());
        View recycleIcon = options.findViewById(R.id.compose_recycle_icon);
        recycleIcon.setOnClickListener(view -> {
            // Deletion is queued and not final: the undelete panel that follows lets the user undo
            // it.
            queForDelete();
            showUndelete();
        });

        // Refresh the stored status before showing it
        if(mMessage != null) {
            // Status is re-read from storage by id so the text and image below reflect the latest
            // value.
            mMessage.setStatus(MessageHelper.getStatus(getContext(), mMessage.getId()));
        }

        TextView status = options.findViewById(R.id.compose_options_status);
        int statusText = MessageStatus.getStatusText(mMessage);
        // getStatusText returns 0 when there is no text for the status, and the label is then
        // cleared.
        if(statusText != 0) {
            status.setText(statusText);
        } else {
            status.setText("");
        }
        TextView date = options.findViewById(R.id.compose_options_date);
        date.setText(DateHelper.getAccurateFormattedDate(getContext(), mMessage.getDate()));

        ImageView statusImage = options.findViewById(R.id.compose_status_image);

        if(MessageStatus.isError(mMessage.getStatus())) {
            status.setTextColor(Color.RED);
        }

        int res;
        // Legacy and non-legacy mailboxes use separate status-to-image maps. A result of 0 or less
        // means no image.
        if(MessageContainer.Mailbox.isLegacy(mMessage.getMailbox())) {
            res = MessageStatus.LEGACY_STATUS_IMAGE_MAP.get(mMessage.getStatus());
        } else {
            res = MessageStatus.GCM_STATUS_IMAGE_MAP.get(mMessage.getStatus());
        }

        if(res > 0) {
            statusImage.setImageResource(res);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)statusImage.getLayoutParams();
            // The font offset is clamped to 0.7 to 1.2 before scaling. Example: offset 1.5 becomes
            // 1.2, so a 48px width becomes 57px after the float product is truncated.
            params.width *= Math.max(0.7f, Math.min(1.2f, getFontOffset()));
            params.height *= Math.max(0.7f, Math.min(1.2f, getFontOffset()));
            statusImage.setLayoutParams(params);
        }

        // Drops clicks or long presses already queued on the bubble's children so they do not fire
        // once the panel is open.
        for(int i = 0; i < mBubbleLayout.getChildCount();  i++) {
            mBubbleLayout.getChildAt(i).cancelPendingInputEvents();
        }
        // Puts the content view back on top of the newly set options view in drawing order.
        bringChildToFront(getContentView());
    }

    @Override
    void init() {
        super.init();
        // All views used later by setData, updateFontSize and reset come from this inflated
        // layout.
        View content = setContent(R.layout.slide_single_thread);
        mBubbleLayout = content.findViewById(R.id.bubble_layout);
        mBubbleHolder = content.findViewById(R.id.thread_bubble_holder);
        mAttachmentHolder = content.findViewById(R.id.bubble_attachments);
        mContactThumbnail = content.findViewById(R.id.threaded_contact_icon);
        mNameView = content.findViewById(R.id.threaded_contact_names);
        mStatusIcon = content.findViewById(R.id.status_image);
        mHeaderContainer = content.findViewById(R.id.header_container);
        // The header text gets a 2dp bottom margin, the theme's headerTextColor and the header
        // background drawable.
        mHeaderText = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_BOTTOM_MARGIN, mMetrics));
        mHeaderText.setLayoutParams(layoutParams);
        TypedValue typedValue = new TypedValue();
        // typedValue.data is used as a color, so the attribute is expected to resolve to a color
        // value.
        getContext().getTheme().resolveAttribute(R.attr.headerTextColor, typedValue, true);
        int textColor = typedValue.data;
        mHeaderText.setTextColor(textColor);
        mHeaderText.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.header_background, getContext().getTheme()));
        mHeaderContainer.addView(mHeaderText);
        // Adds a 2dp gradient line under the header text, inset 30dp on each side.
        View headerBottom = new View(getContext());
        headerBottom.setBackgroundResource(R.drawable.gradient_line);
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_LINE_HEIGHT, mMetrics)));
        layoutParams.leftMargin = layoutParams.rightMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_SIDE_MARGIN, mMetrics));
        headerBottom.setLayoutParams(layoutParams);
        mHeaderContainer.addView(headerBottom);
        requestLayout();
    }

    public void queForDelete() {
        MessageHelper.queMessageForDelete(getContext(), mMessage);
    }

    @Override
    public void reset() {
        super.reset();
        // Prepares a recycled row: drops old attachments, hides the header, clears any slide
        // translation and restores a wrap-content height.
        mAttachmentHolder.removeAllViews();
        mHeaderContainer.setVisibility(View.GONE);
        setTranslationX(0.0f);
        setTranslationY(0.0f);
        getLayoutParams().height = LayoutParams.WRAP_CONTENT;
    }

    public void setData(MessageContainer message, boolean groupMessage,
                        boolean displayHeader, boolean showSender, int statusColor) {
        mMessage = message;
        mMessageId = message.getId();
        mStatusColor = statusColor;
        mMessageStatus = Integer.MIN_VALUE;

        // A thumbnail is shown for group threads or when the contact list has more than two
        // entries. Example: three contacts means true.
        boolean showThumbnail = groupMessage || message.getContactList().size() > 2;
        // Anything not in the inbox counts as outgoing and is placed at the end side.
        boolean isSending = !MessageContainer.Mailbox.isInbox(mMessage.getMailbox());

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mBubbleLayout.getLayoutParams();
        if(isSending) {
            params.gravity = Gravity.END;
        } else {
            params.gravity = Gravity.START;
        }

        // With showSender, the name is hidden. The thumbnail is only INVISIBLE (or GONE) to keep
        // alignment, and an icon appears only for outgoing messages that are not yet successful.
        if(showSender) {
            mNameView.setVisibility(View.GONE);
            setContactThumbVisibility(showThumbnail ? View.INVISIBLE : View.GONE);
            if(isSending) {
                if(MessageStatus.isNotSuccess(message.getStatus())) {
                    updateStatus(message);
                } else {
                    mStatusIcon.setImageResource(0);
                }
            } else {
                mStatusIcon.setImageResource(0);
            }
        } else if(isSending) {
            setContactThumbVisibility(showThumbnail ? View.INVISIBLE : View.GONE);
            mNameView.setVisibility(View.GONE);
            if (MessageStatus.isNotSuccess(message.getStatus())) {
                updateStatus(message);
            } else {
                mStatusIcon.setImageResource(0);
            }
        } else {
            // Incoming: the sender's bitmap is shown when thumbnails apply, and the name only when
            // there are more than two contacts.
            mStatusIcon.setImageResource(0);
            if (showThumbnail) {
                Bitmap thumb = message.getSender().getBitmap();
                mContactThumbnail.setImageBitmap(thumb);
                setContactThumbVisibility(View.VISIBLE);
                if(message.getContactList().size() > 2) {
                    mNameView.setText(message.getSender().getName(getContext()));
                    mNameView.setVisibility(View.VISIBLE);
                } else {
                    mNameView.setVisibility(View.GONE);
                }
            } else {
                mNameView.setVisibility(View.GONE);
                setContactThumbVisibility(View.GONE);
            }
        }

        // Listeners are attached only to views shown for this bind and capture this bind's
        // message.
        if(mContactThumbnail.getVisibility() == View.VISIBLE) {
            mContactThumbnail.setOnClickListener(view -> {
                MainActivity activity = (MainActivity)getContext();
                activity.showContact(message.getSender(), mContactThumbnail);
            });
        }

        if(mNameView.getVisibility() == View.VISIBLE) {
            mNameView.setOnClickListener(view -> {
                MainActivity activity = (MainActivity)getContext();
                activity.showThread(message.getSender());
            });
        }
        // Give the thumbnail an id derived from the message id
        mContactThumbnail.setId((int)mMessageId + Constants.THREADS_CONTACT_ID_ENTRY_POINT);

        // The date header appears only when the caller asks for it, typically at the first message
        // of a day group.
        if(displayHeader) {
            mHeaderText.setText(DateHelper.getHeaderDate(getContext(), mMessage.getDate()));
            mHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            mHeaderContainer.setVisibility(View.GONE);
        }
        // A message already marked deleted opens straight into the undelete panel, without
        // animation.
        if(mMessage.isDeleted()) {
            showUndeleteFast();
        }
        // The bubble uses the sender's color. Its mode depends on showSender (INVISIBLE_RIGHT or
        // INVISIBLE_LEFT) or not (RIGHT or LEFT), and on direction.
        mBubbleLayout.init(mMessage.getSender().getBubbleColor(),
                showSender ? (isSending ? BubbleLayout.Mode.INVISIBLE_RIGHT : BubbleLayout.Mode.INVISIBLE_LEFT) :
                    (isSending ? BubbleLayout.Mode.RIGHT : BubbleLayout.Mode.LEFT));
    }

    @Override
    public void showUndelete() {
        // The parent prepares the undelete layout before it animates it into view.
        super.showUndelete();
    }

    @Override
    public void showUndeleteInt() {
        // Marks the row as showing the undelete panel, which updateStatus checks for
        // SHOWING_OPTIONS and so skips.
        mStatus = ViewStatus.SHOWING_UNDELETE;
        View options = setOptions(R.layout.options_deleted);

        View undeleteIcon = options.findViewById(R.id.compose_undelete_icon);
        undeleteIcon.setOnClickListener(view -> {
            // Undelete restores the message and closes the row.
            MessageHelper.undeleteMessage(getContext(), mMessage);
            snapBack();
        });

        View dismiss = options.findViewById(R.id.options_dismiss);
        dismiss.setOnClickListener(view -> {
            // Dismiss makes the deletion permanent, then calls toggleBackground(false).
            MessageHelper.deleteMessage(getContext(), mMessage);
            toggleBackground(false);
        });
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)undeleteIcon.getLayoutParams();
        // Button height is option_button_height times the offset clamped to 0.7 to 1.2. The same
        // LayoutParams object is then given to both buttons, so they share it.
        params.height = (int)(getResources().getDimension(R.dimen.option_button_height) * Math.max(0.7f, Math.min(1.2f, getFontOffset())));
        undeleteIcon.setLayoutParams(params);
        dismiss.setLayoutParams(params);

        TextView deletedText = options.findViewById(R.id.options_deleted_text);
        // Unlike the button height, the label size uses the unclamped font offset.
        deletedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.options_deleted_textsize) * getFontOffset());
        deletedText.setTypeface(FontHolder.getFont(getContext()));
        bringChildToFront(getContentView());
    }

    @Override
    protected void updateFontSize() {
        float offset = getFontOffset();
        mNameView.setTypeface(FontHolder.getFont(getContext()));
        // The name size is half the thumbnail size times the offset. Example: 15dp times 1.2 gives
        // 18dp.
        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, THUMB_SIZE / 2 * offset);

        // The thumbnail grows with the offset but never shrinks below 30dp. Example: offset 1.5
        // gives 45dp, which is 90px at density 2, and offset 0.8 stays at 30dp.
        int newThumbSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_SIZE, mMetrics) * Math.max(1.0f, offset));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mContactThumbnail.getLayoutParams();
        params.width = newThumbSize;
        params.height = newThumbSize;
        mContactThumbnail.requestLayout();

        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams)mNameView.getLayoutParams();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mBubbleHolder.getLayoutParams();
        // Lines the name up with the bubble text: thumbnail width, plus bubble tail width, plus
        // the holder's left margin, plus the bubble's left padding.
        textParams.leftMargin = newThumbSize + mBubbleLayout.getTailWidth() + layoutParams.leftMargin + mBubbleLayout.getPaddingLeft();
        mNameView.requestLayout();

        // Unlike the thumbnail, the status icon scales in both directions. Example: offset 0.8
        // gives 14.4dp.
        int newIconSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STATUS_ICON_SIZE, mMetrics) * offset);
        LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams)mStatusIcon.getLayoutParams();
        statusParams.width = newIconSize;
        statusParams.height = newIconSize;
        mStatusIcon.requestLayout();
        mHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_TEXT_SIZE, mMetrics)) * getFontOffset());
        mHeaderText.setTypeface(FontHolder.getFont(getContext()));
    }

    public void updateStatus(MessageContainer newMessage) {
        // The early return compares only the status code, so a message whose mailbox changed but
        // whose status did not keeps its old icon. setData clears mMessageStatus, so the first
        // call for a bound message always runs.
        if(newMessage.getStatus() == mMessageStatus) {
            return;
        }
        mMessage = newMessage;

        // Link messages get a transparent icon and return before mMessageStatus is stored, so
        // every later call for them gets past the early return.
        if(MessageContainer.Mailbox.isLink(newMessage.getMailbox())) {
            mStatusIcon.setImageResource(android.R.color.transparent);
            return;
        }
        mMessageStatus = newMessage.getStatus();
        int res;
        if(MessageContainer.Mailbox.isLegacy(mMessage.getMailbox())) {
            res = MessageStatus.LEGACY_STATUS_IMAGE_MAP.get(mMessage.getStatus());
        } else {
            res = MessageStatus.GCM_STATUS_IMAGE_MAP.get(mMessage.getStatus());
        }

        // A map result of 0 means no image, so a transparent drawable replaces any previous icon.
        if(res == 0) {
            mStatusIcon.setImageResource(android.R.color.transparent);
        } else {
            mStatusIcon.setImageResource(res);
        }
        // The previous fade is cancelled before alpha is set to 1. Otherwise an old animator could
        // hide the new icon.
        mStatusIcon.clearAnimation();
        if (mStatusFade != null) {
            mStatusFade.cancel();
        }
        mStatusIcon.setAlpha(1f);
        int color;
        if (MessageStatus.isError(newMessage.getStatus())) {
            // The theme-aware getColor exists only from API 23. Older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                color = getResources().getColor(R.color.red, getContext().getTheme());
            } else {
                color = getResources().getColor(R.color.red);
            }
            // SRC_IN recolors only the icon's opaque pixels with the chosen color.
            mStatusIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            color = mStatusColor;
            mStatusIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Successful statuses show briefly and then fade out. After a 3000 ms delay, alpha
            // goes from 1 to 0 over 1000 ms. Alpha is reset to 1 above.
            if (!MessageStatus.isNotSuccess(newMessage.getStatus())) {
                Animator anim = ObjectAnimator.ofFloat(mStatusIcon, "alpha", 1f, 0f);
                anim.setDuration(1000);
                anim.setStartDelay(3000);
                mStatusFade = anim;
                anim.start();
            }
        }
        // If the options panel is open, its status label and image are refreshed too. The label
        // takes the same color as the icon, and views that are missing are skipped.
        if (mStatus == ViewStatus.SHOWING_OPTIONS) {
            TextView status = findViewById(R.id.compose_options_status);
            if (status != null) {
                int statusText = MessageStatus.getStatusText(mMessage);
                if (statusText != 0) {
                    status.setText(statusText);
                } else {
                    status.setText("");
                }
                status.setTextColor(color);
            }
            ImageView statusImage = findViewById(R.id.compose_status_image);
            if(statusImage != null) {
                if(res > 0) {
                    statusImage.setImageResource(res);
                }
            }
        }
    }

}
