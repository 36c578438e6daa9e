/*
 * Holds one message's state: ids, thread, contacts, sender, body, subject, attachments, status,
 * mailbox code and transport fields. It moves between components as a Parcelable. writeToParcel
 * packs every field into a single Bundle under the string keys below, and the Parcel constructor
 * reads them back by key through the setters, so both sides must use the same keys. The ways to
 * duplicate follow different rules: the copy constructor drops the message id, copy(Context) keeps
 * it but copies attachment files, and clear keeps only the contacts. The nested Mailbox class
 * classifies the int codes stored in mMailbox.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;

public class MessageContainer implements Parcelable {

    /**
     * In milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    static final long TIMEOUT = 60 * 60 * 1000; // 1 hour
    /** The value of this constant when the message is not part of a thread yet. */
    public static final long NO_THREAD_ID = -1;

    /**
     * The id held until setMessageId assigns one; the copy constructor resets to it, so such a
     * copy never carries its source's id.
     */
    static final long NO_MESSAGE_ID = -1;
    /**
     * Bundle keys, one per field. If a key differs between writing and reading, the reader gets
     * the Bundle's default (0, false or null) for that field.
     */
    private static final String MESSAGE_ID = "message_id";
    private static final String THREAD_ID = "message_thread_id";
    private static final String CONTACT_LIST = "message_contact_list";
    private static final String BODY = "message_body";
    private static final String DATE = "message_date";
    private static final String SENDER = "message_sender";
    private static final String ATTACHMENTS = "message_attachments";
    private static final String STATUS = "message_status";
    private static final String TRANSACTION_ID = "message_transaction_id";
    private static final String READ_STATUS = "message_read_status";
    private static final String EXPIRY = "message_expiry";
    private static final String CONTENT_LOCATION = "message_content_location";
    private static final String RETRY_DELAY = "message_retry_delay";
    private static final String SUBJECT = "message_subject";
    private static final String SIZE = "message_size";
    private static final String MMS_LINKS = "message_mms_links";
    private static final String MAILBOX = "message_mailbox";
    private static final String DELETED = "message_deleted";
    private static final String LEGACY_ID = "legacy_id";

    /**
     * This initializer matters for the Parcel constructor: when the Parcel holds no Bundle, this
     * is the only field given a value. The rest keep Java defaults (0, false, null), not the
     * defaults of the no-argument constructor.
     */
    private long mMessageId = NO_MESSAGE_ID;
    private long mThreadId;
    private ContactList mContacts;
    private String mSubject;
    private String mBody;
    private long mDate;
    private Contact mSender;
    private AttachmentList mAttachments;
    private int mStatus;
    private String mTransactionId;
    private long mSize;
    private int mReadStatus;
    private long mExpiry;
    private int mRetryDelay;
    private String mMmsLinks;
    private String mContentLocation;
    private int mMailbox;
    private boolean mDeleted;
    private long mLegacyId;

    /**
     * Gives every object field a non-null default, so getters such as getAttachments and
     * getContactList return usable objects. The date is the creation time; expiry, retry delay and
     * the deleted flag keep Java defaults.
     */
    public MessageContainer() {
        mMessageId = NO_MESSAGE_ID;
        mThreadId = NO_THREAD_ID;
        mSender = new ContactNull();
        mAttachments = new AttachmentList();
        mDate = System.currentTimeMillis();
        mContacts = new ContactList();
        mBody = "";
        mTransactionId = "";
        mReadStatus = 0;
        mSubject = "";
        mContentLocation = "";
        mSize = 0;
        mMmsLinks = "";
        mMailbox = Mailbox.PARSING;
        mStatus = 1;
        mLegacyId = 0;
    }

    /**
     * Builds a new ContactList from the source's list but shares the same sender and attachment
     * list objects, so adding an attachment through one container shows in the other. A source
     * with id 5 and thread 9 yields a copy with id -1 and thread 9, which equals does not match.
     */
    public MessageContainer(MessageContainer message) {
        mMessageId = NO_MESSAGE_ID;
        mThreadId = message.mThreadId;
        mContacts = new ContactList(message.getContactList());
        mSubject = message.mSubject;
        mBody = message.mBody;
        mDate = message.mDate;
        mSender = message.mSender;
        mAttachments = message.mAttachments;
        mTransactionId = message.mTransactionId;
        mSize = message.mSize;
        mMmsLinks = message.mMmsLinks;
        mReadStatus = message.mReadStatus;
        mExpiry = message.mExpiry;
        mContentLocation = message.mContentLocation;
        mMailbox = message.mMailbox;
        mStatus = message.mStatus;
        mDeleted = message.mDeleted;
        mLegacyId = message.mLegacyId;
        mRetryDelay = message.mRetryDelay;
    }

    public static final Creator<MessageContainer> CREATOR = new Creator<MessageContainer>() {
        @Override
        public MessageContainer createFromParcel(Parcel in) {
            return new MessageContainer(in);
        }

        @Override
        public MessageContainer[] newArray(int size) {
            return new MessageContainer[size];
        }
    };

    public MessageContainer(Parcel in) {
        // Everything travels in one Bundle, so fields are found by key rather than by position in
        // the Parcel.
        Bundle b = in.readBundle(MessageContainer.class.getClassLoader());
        if (b != null) {
            // Setters run in this order; a RuntimeException stops the sequence and is dropped,
            // leaving every field not yet reached at its Java default.
            try {
                setMessageId(b.getLong(MESSAGE_ID));
                setThreadId(b.getLong(THREAD_ID));
                // setContactList replaces a missing list with an empty one.
                setContactList(b.getParcelable(CONTACT_LIST));
                setBody(b.getString(BODY));
                setDate(b.getLong(DATE));
                setSender(b.getParcelable(SENDER));

                AttachmentList attachments = b.getParcelable(ATTACHMENTS);
                // A missing attachment list becomes an empty one, so code iterating mAttachments
                // gets no null.
                setAttachmentList(attachments != null ? attachments : new AttachmentList());
                setStatus(b.getInt(STATUS));
                setTransactionId(b.getString(TRANSACTION_ID));
                setReadStatus(b.getInt(READ_STATUS));
                setExpiry(b.getLong(EXPIRY));
                setContentLocation(b.getString(CONTENT_LOCATION));
                setRetryDelay(b.getInt(RETRY_DELAY));
                setSubject(b.getString(SUBJECT));
                setSize(b.getLong(SIZE));
                setMmsLinks(b.getString(MMS_LINKS));
                setMailbox(b.getInt(MAILBOX));
                setDeleted(b.getBoolean(DELETED));
                setLegacyId(b.getLong(LEGACY_ID));
            } catch (RuntimeException e) {
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes all 19 fields. A new field needs a key here and a matching read in the Parcel
        // constructor to survive a trip through a Parcel.
        Bundle b = new Bundle();
        b.putLong(MESSAGE_ID, mMessageId);
        b.putLong(THREAD_ID, mThreadId);
        b.putParcelable(CONTACT_LIST, mContacts);
        b.putString(BODY, mBody);
        b.putLong(DATE, mDate);
        b.putParcelable(SENDER, mSender);
        b.putParcelable(ATTACHMENTS, mAttachments);
        b.putInt(STATUS, mStatus);
        b.putString(TRANSACTION_ID, mTransactionId);
        b.putInt(READ_STATUS, mReadStatus);
        b.putLong(EXPIRY, mExpiry);
        b.putString(CONTENT_LOCATION, mContentLocation);
        b.putInt(RETRY_DELAY, mRetryDelay);
        b.putString(SUBJECT, mSubject);
        b.putLong(SIZE, mSize);
        b.putString(MMS_LINKS, mMmsLinks);
        b.putInt(MAILBOX, mMailbox);
        b.putBoolean(DELETED, mDeleted);
        b.putLong(LEGACY_ID, mLegacyId);
        dest.writeBundle(b);
    }

    public void addAttachment(Attachment attachment) {
        this.mAttachments.addAttachment(attachment);
    }

    void addAttachments(AttachmentList attachments) {
        mAttachments.addAttachments(attachments);
    }

    /**
     * Returns a fresh default container reusing this one's ContactList object; this container is
     * left unchanged.
     */
    public MessageContainer clear() {
        MessageContainer emptyContainer = new MessageContainer();
        emptyContainer.setContactList(mContacts);
        return emptyContainer;
    }

    /**
     * Keeps the message id and gives each attachment its own copy through AttachmentHelper.copy.
     * An attachment whose copy throws IOException is left out and the loop continues. The contact
     * list and transaction id are not set, so the result keeps the defaults: an empty ContactList
     * and an empty transaction id.
     */
    public MessageContainer copy(Context context) {
        MessageContainer newContainer = new MessageContainer();
        newContainer.setMessageId(mMessageId);
        newContainer.setThreadId(mThreadId);
        newContainer.setBody(mBody);
        newContainer.setDate(mDate);
        for (Attachment attachment : mAttachments) {
            try {
                newContainer.addAttachment(AttachmentHelper.copy(context, attachment));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        newContainer.setSender(mSender);
        newContainer.setStatus(mStatus);
        newContainer.setSize(mSize);
        newContainer.setMmsLinks(mMmsLinks);
        newContainer.setReadStatus(mReadStatus);
        newContainer.setExpiry(mExpiry);
        newContainer.setContentLocation(mContentLocation);
        newContainer.setRetryDelay(mRetryDelay);
        newContainer.setSubject(mSubject);
        newContainer.setMailbox(mMailbox);
        newContainer.setDeleted(mDeleted);
        newContainer.setLegacyId(mLegacyId);

        return newContainer;

    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageContainer)) {
            return false;
        }

        MessageContainer m = (MessageContainer) obj;

        // Only message id and thread id count: two containers both holding NO_MESSAGE_ID in the
        // same thread compare equal whatever their bodies.
        return m.getId() == mMessageId
                && m.getThreadId() == mThreadId;
    }

    AttachmentList getAttachments() {
        return mAttachments;
    }

    public String getBody() {
        // A null body, possible after setBody(null) or a Parcel without one, reads as "".
        return mBody == null ? "" : mBody;
    }

    public ContactList getContactList() {
        return mContacts;
    }

    String getContentLocation() {
        return mContentLocation;
    }

    long getDate() {
        return mDate;
    }

    long getExpiry() {
        return mExpiry;
    }

    public long getId() {
        return mMessageId;
    }

    long getLegacyId() {
        return mLegacyId;
    }

    public int getMailbox() {
        return mMailbox;
    }

    String getMmsLinks() {
        return mMmsLinks;
    }

    int getReadStatus() {
        return mReadStatus;
    }

    int getRetryDelay() {
        return mRetryDelay;
    }

    Contact getSender() {
        // Never returns null; a fresh ContactNull is built on each call when no sender is set.
        return mSender == null ? new ContactNull() : mSender;
    }

    public long getSize() {
        return mSize;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getSubject() {
        return mSubject;
    }

    public long getThreadId() {
        return mThreadId;
    }

    String getThreadNumbers() {
        return mContacts.getThreadNumbers();
    }

    String getTransactionId() {
        return mTransactionId;
    }

    boolean hasAttachments() {
        // Guards against null because setAttachmentList stores whatever it is given.
        return mAttachments != null && mAttachments.size() > 0;
    }

    boolean hasIronicons() {
        return IroniconsHelper.hasIronicons(mBody);
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    boolean isDraft() {
        return getStatus() == MessageStatus.DRAFT;
    }

    boolean isMmsNotification() {
        // A non-empty content location alone marks an MMS notification; null and "" both give
        // false.
        return !TextUtils.isEmpty(mContentLocation);
    }

    boolean isSending() {
        return mStatus == MessageStatus.SENDING
                || mStatus == MessageStatus.UPLOADING_ATTACHMENTS;
    }

    public boolean isSuccess() {
        return mStatus == MessageStatus.SUCCESS
                || mStatus == MessageStatus.DELIVERED
                || mStatus == MessageStatus.ACKNOWLEDGED;
    }

    void removeAttachments(AttachmentList attachments) {
        // Removes the given attachments from this container's list one by one.
        for (Attachment a : attachments) {
            mAttachments.removeAttachment(a);
        }
    }

    void setAttachmentList(AttachmentList attachments) {
        mAttachments = attachments;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setContactList(ContactList contacts) {
        // Keeps mContacts non-null: a null argument installs an empty list.
        if (contacts != null) {
            mContacts = contacts;
        } else {
            mContacts = new ContactList();
        }

    }

    void setContentLocation(String contentLocation) {
        mContentLocation = contentLocation;
    }

    void setDate(long date) {
        mDate = date;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    void setExpiry(long expiry) {
        mExpiry = expiry;
    }

    void setLegacyId(long id) {
        mLegacyId = id;
    }

    public void setMailbox(int mailbox) {
        mMailbox = mailbox;
    }

    public void setMessageId(long messageId) {
        mMessageId = messageId;
    }

    void setMmsLinks(String mmsLinks) {
        mMmsLinks = mmsLinks;
    }

    void setReadStatus(int readStatus) {
        mReadStatus = readStatus;
    }

    void setRetryDelay(int retryDelay) {
        mRetryDelay = retryDelay;
    }

    void setSender(Contact sender) {
        mSender = sender;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setThreadId(long id) {
        mThreadId = id;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    @Override
    @NonNull
    public String toString() {
        // Multi-line dump of the main fields, with sender and recipients rendered through
        // composeForSort and each attachment's own text appended at the end.
        StringBuilder sb = new StringBuilder();

        sb.append("From: ");
        sb.append(mSender.composeForSort());
        sb.append("\n");

        sb.append("To: ");
        sb.append(mContacts.composeForSort());
        sb.append("\n");

        sb.append("Subject: ");
        sb.append(mSubject);
        sb.append("\n");

        sb.append("Body: ");
        sb.append(mBody);
        sb.append("\n");

        sb.append("Attachments: ");
        sb.append(mAttachments.size());
        sb.append("\n");

        sb.append("Content location:");
        sb.append(mContentLocation);
        sb.append("\n");

        sb.append("Id:");
        sb.append(mMessageId);
        sb.append("\n");

        sb.append("Transaction id: ");
        sb.append(mTransactionId);
        sb.append("\n");

        sb.append("Mailbox: ");
        sb.append(mMailbox);
        sb.append("\n");

        sb.append("Thread id: ");
        sb.append(mThreadId);
        sb.append("\n");

        sb.append("Date: ");
        sb.append(mDate);
        sb.append("\n");

        for (Attachment attachment : mAttachments) {
            sb.append(attachment.toString());
        }

        return sb.toString();
    }

    /**
     * Codes 0 to 9. isInbox (1, 3, 4, 7, 8) and isOutbox (0, 2, 5, 6, 9) split all ten codes with
     * no overlap. isParsing (0), isGcm (1, 2), isLegacy (3 to 7) and isLink (8, 9) split them
     * again.
     */
    public static class Mailbox {
        static final int PARSING = 0;
        static final int INBOX = 1;
        static final int OUTBOX = 2;
        static final int MMS_INBOX = 3;
        static final int SMS_INBOX = 4;
        static final int MMS_OUTBOX = 5;
        static final int SMS_OUTBOX = 6;
        static final int MMS_INBOX_PENDING = 7;
        static final int LINK_INBOX = 8;
        static final int LINK_OUTBOX = 9;

        static boolean isGcm(int mailbox) {
            return mailbox == INBOX || mailbox == OUTBOX;
        }

        static boolean isInbox(int mailbox) {
            return mailbox == INBOX || mailbox == MMS_INBOX || mailbox == MMS_INBOX_PENDING
                    || mailbox == LINK_INBOX || mailbox == SMS_INBOX;
        }

        static boolean isParsing(int mailbox) {
            return mailbox == PARSING;
        }

        /**
         * Exactly the isMms codes (3, 5, 7) plus the isSMS codes (4, 6).
         */
        static boolean isLegacy(int mailbox) {
            return mailbox == MMS_INBOX || mailbox == MMS_OUTBOX || mailbox == MMS_INBOX_PENDING
                    || mailbox == SMS_INBOX || mailbox == SMS_OUTBOX;
        }

        static boolean isLink(int mailbox) {
            return mailbox == LINK_INBOX || mailbox == LINK_OUTBOX;
        }

        static boolean isMms(int mailbox) {
            return mailbox == MMS_INBOX || mailbox == MMS_OUTBOX || mailbox == MMS_INBOX_PENDING;
        }

        static boolean isMmsNotification(int mailbox) {
            return mailbox == MMS_INBOX_PENDING;
        }

        /**
         * PARSING counts as outbox, so a container from the no-argument constructor classifies as
         * outgoing until its mailbox is set.
         */
        static boolean isOutbox(int mailbox) {
            return mailbox == OUTBOX || mailbox == MMS_OUTBOX || mailbox == SMS_OUTBOX
                    || mailbox == PARSING || mailbox == LINK_OUTBOX;
        }

        static boolean isSMS(int mailbox) {
            return mailbox == SMS_INBOX || mailbox == SMS_OUTBOX;
        }

    }
}
