/*
 * Binds one conversation into the views found in init and reacts to slides through the status
 * field it shares with SlideLayout. setData fills the names, date, subject, body, unread count and
 * picture, and re-shows the undo panel for a conversation already flagged as deleted. Deleting
 * from the options queues the thread, flags the container and opens the undo panel built in
 * showUndeleteInt, whose buttons either restore the conversation or delete it for good on a
 * background thread. Pictures are decoded on one shared thread and applied only while the row
 * still shows the same conversation.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A row of the thread list: the conversation's picture, names, date, subject and last message.
 * Sliding it shows mark-as-read and delete; a deleted conversation shows the undo panel until it is
 * restored or dismissed.
 */
class SlideLayoutAllThreads extends SlideLayout {
    /**
     * Sizes are in dp and are multiplied by the font offset in updateFontSize, so a 16dp name at
     * an offset of 1.25 becomes 20dp.
     */
    private static final float THUMB_SIZE = 50f;
    private static final float NAME_TEXT_SIZE = 16f;
    private static final float BODY_TEXT_SIZE = 14f;
    private static final float DATE_TEXT_SIZE = 12f;
    /**
     * Thumbnails are decoded one at a time off the UI thread; the threads don't keep the process
     * alive.
     */
    private static final ExecutorService THUMB_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ThreadThumbnails");
        thread.setDaemon(true);
        return thread;
    });
    private RippleButton mContactThumbnail;
    private TextView mNameView;
    private TextView mDateView;
    private TextView mSubjectView;
    private TextView mBodyView;
    private TextView mUnreadView;
    /**
     * Null until the first setData; onSingleTapUp, markAsRead and updateFontSize check for that,
     * but inflateOptions and showUndeleteInt read it unchecked.
     */
    private ConversationContainer mConversation;

    public SlideLayoutAllThreads(Context context) {
        super(context);
    }

    @Override
    void init() {
        super.init();
        // The fields must be found here before setData or updateFontSize touch them.
        View content = setContent(R.layout.slide_all_threads);
        mContactThumbnail = content.findViewById(R.id.threaded_contact_icon);
        mNameView = content.findViewById(R.id.threaded_contact_names);
        mDateView = content.findViewById(R.id.threaded_date);
        mSubjectView = content.findViewById(R.id.threaded_subject);
        mBodyView = content.findViewById(R.id.threaded_body);
        mUnreadView = content.findViewById(R.id.threads_unread_count);
    }

    @Override
    protected void inflateOptions() {
        // The status is set first so that onSingleTapUp ignores taps while the options are open.
        mStatus = ViewStatus.SHOWING_OPTIONS;
        View options = setOptions(R.layout.options_all_threads);

        View markRead = options.findViewById(R.id.threads_mark_read);
        // Mark as read is only offered while the conversation has unread messages.
        if (mConversation.getUnread() > 0) {
            markRead.setVisibility(View.VISIBLE);
            markRead.setOnClickListener(view -> {
                snapBack();
                MessageHelper.markAsRead(getContext(), mConversation.getThreadId());
            });
        } else {
            markRead.setVisibility(View.GONE);
        }
        options.findViewById(R.id.threads_delete).setOnClickListener(view -> {
            // The delete is only queued; the flag on the container makes a later setData open the
            // undo panel again instead of the plain row.
            MessageHelper.queThreadForDelete(getContext(), mConversation.getThreadId());
            mConversation.setDeleted(true);
            showUndelete();
        });
        options.findViewById(R.id.options_dismiss).setOnClickListener(view -> snapBack());
        // Keeps the content view above the options view just added.
        bringChildToFront(getContentView());
    }

    /**
     * Shows the row as read at once; the list calls this instead of binding the row again.
     */
    void markAsRead() {
        if (mConversation != null) {
            mConversation.setUnread(0);
            showUnread(false);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Taps do nothing while the options or the undo panel show, or before any conversation is
        // bound.
        if (mStatus == ViewStatus.SHOWING_OPTIONS || mStatus == ViewStatus.SHOWING_UNDELETE || mConversation == null) {
            return false;
        }
        // A tap on the picture opens the contact page through the picture's own listener.
        Rect thumbRect = new Rect();
        // The visible rect is in screen coordinates, so it is tested against the raw event
        // position, not the view-local one.
        if (mContactThumbnail.getGlobalVisibleRect(thumbRect)
                && thumbRect.contains((int) event.getRawX(), (int) event.getRawY())) {
            return false;
        }
        ((MainActivity) getContext()).showThread(mConversation.getContacts(), -1);
        return true;
    }

    void setData(ConversationContainer conversation, boolean showFullNames) {
        mConversation = conversation;
        final ContactList contacts = conversation.getContacts();

        // At most three contacts make up the title, so a group of five is named by three of them.
        mNameView.setText(contacts.getTitleName(getContext(), showFullNames, Math.min(3, contacts.size())));
        mDateView.setText(DateHelper.getFormattedDate(conversation.getDate()));

        if (TextUtils.isEmpty(conversation.getSubject())) {
            mSubjectView.setVisibility(View.GONE);
        } else {
            mSubjectView.setText(conversation.getSubject());
            mSubjectView.setVisibility(View.VISIBLE);
        }

        String body = MessageHelper.getThreadsBody(getResources(), conversation);
        if (conversation.isDraft()) {
            // A draft's preview is wrapped in the draft format string around the usual body text.
            body = getResources().getString(R.string.threads_draft_format, body);
        }
        mBodyView.setText(IroniconsHelper.parseMessage(getContext(), body, mBodyView.getTextSize(), 1.0f));
        showUnread(conversation.getUnread() > 0);

        // The id lets a page opened from the picture find it again for its transition.
        mContactThumbnail.setId((int) (conversation.getThreadId() + 130000));
        // Cleared first so a reused row doesn't show the previous conversation's picture while the
        // new one decodes.
        mContactThumbnail.setImageBitmap(null);
        mContactThumbnail.setOnClickListener(view -> {
            MainActivity activity = (MainActivity) getContext();
            // One contact opens that contact's page; several open the page for the whole list.
            if (contacts.size() == 1) {
                activity.showContact(contacts.get(0), mContactThumbnail);
            } else {
                activity.showContact(contacts, mContactThumbnail);
            }
        });
        loadThumbnail(conversation);

        // Uses the fast variant, since the row is only being bound again and the panel must
        // already be open.
        if (conversation.isDeleted()) {
            showUndeleteFast();
        }
    }

    @Override
    protected void showUndeleteInt() {
        mStatus = ViewStatus.SHOWING_UNDELETE;
        View options = setOptions(R.layout.options_deleted);
        // Captured when the panel is built, so both buttons act on this thread id even if the row
        // is bound to another conversation meanwhile.
        final long threadId = mConversation.getThreadId();

        options.findViewById(R.id.compose_undelete_icon).setOnClickListener(view -> {
            MessageHelper.undeleteThread(getContext(), threadId);
            mConversation.setDeleted(false);
            snapBack();
        });
        options.findViewById(R.id.options_dismiss).setOnClickListener(view -> {
            // Dismissing the undo panel deletes the conversation for good and compacts the
            // database it leaves.
            final Context context = getContext().getApplicationContext();
            // The application context is taken so the thread holds no reference to the activity.
            new Thread(() -> {
                MessageHelper.deleteThread(context, threadId);
                MessagePurger.getInstance().deFrag(context);
            }).start();
            // The container stays flagged as deleted; only the row's background is switched off.
            toggleBackground(false);
        });

        TextView deletedText = options.findViewById(R.id.options_deleted_text);
        deletedText.setText(R.string.threads_deleted_text);
        // The panel's text scales like the rest of the row: its pixel size times the font offset.
        deletedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.options_deleted_textsize) * getFontOffset());
        deletedText.setTypeface(FontHolder.getFont(getContext()));
        bringChildToFront(getContentView());
    }

    @Override
    protected void updateFontSize() {
        float offset = getFontOffset();
        // At a density of 2 and an offset of 1.0, 50dp gives 100 pixels on each side.
        int thumbSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMB_SIZE, mMetrics) * offset);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContactThumbnail.getLayoutParams();
        params.width = thumbSize;
        params.height = thumbSize;
        mContactThumbnail.requestLayout();

        mNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, NAME_TEXT_SIZE * offset);
        mSubjectView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BODY_TEXT_SIZE * offset);
        mBodyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BODY_TEXT_SIZE * offset);
        mDateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DATE_TEXT_SIZE * offset);
        mUnreadView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DATE_TEXT_SIZE * offset);
        mSubjectView.setTypeface(FontHolder.getBoldFont(getContext()));
        mDateView.setTypeface(FontHolder.getFont(getContext()));
        mUnreadView.setTypeface(FontHolder.getBoldFont(getContext()));
        // The name and body typefaces depend on the unread state, so showUnread sets them again
        // after the other fonts.
        showUnread(mConversation != null && mConversation.getUnread() > 0);
    }

    /**
     * The picture is decoded in the background; the list cancels the pending decode through the
     * holder when the row is bound to another conversation.
     */
    private void loadThumbnail(final ConversationContainer conversation) {
        final Context context = getContext();
        final Options options = new Options();
        // The decode size is the width currently in the layout params, which updateFontSize sets
        // when it has run.
        options.width = options.height = mContactThumbnail.getLayoutParams().width;
        options.round = true;
        options.crop = true;
        options.fitExact = true;
        // Reads the first contact, so the list must not be empty.
        options.backgroundColor = conversation.getContacts().get(0).getBackground(context);

        Future<Bitmap> future = THUMB_EXECUTOR.submit(() -> {
            final Bitmap bitmap = BitmapRepository.get().decodeContacts(context, conversation.getContacts(), options);
            // The result goes back to the UI thread, and it is dropped if the row has been bound
            // to another conversation since the decode began.
            post(() -> {
                if (mConversation == conversation) {
                    mContactThumbnail.setImageBitmap(bitmap);
                }
            });
            return bitmap;
        });
        // The future is handed over only when the tag is a thread holder; otherwise nothing can
        // cancel the decode.
        Object tag = getTag();
        if (tag instanceof AdapterThreads.ThreadsViewHolder) {
            ((AdapterThreads.ThreadsViewHolder) tag).future = future;
        }
    }

    /**
     * Unread conversations show their name and message in bold with the unread count beside the
     * message.
     */
    private void showUnread(boolean unread) {
        Typeface font = unread ? FontHolder.getBoldFont(getContext()) : FontHolder.getFont(getContext());
        mNameView.setTypeface(font);
        mBodyView.setTypeface(font);
        if (unread) {
            // Reads the count from the bound conversation; every caller passes true only when one
            // is bound and has unread messages.
            mUnreadView.setText(String.valueOf(mConversation.getUnread()));
            mUnreadView.setVisibility(View.VISIBLE);
        } else {
            mUnreadView.setVisibility(View.GONE);
        }
    }
}
