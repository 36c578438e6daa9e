/*
 * Holds one conversation's summary: thread and message ids, body, subject, date, contacts, message
 * and unread counts, status, thumbnail location and deleted and attachment flags, filled through
 * setters and read through getters. Equality compares only thread id and date, so two containers
 * for the same thread and timestamp are equal even when their other fields differ.
 */
package com.evmelia.ironicons;

class ConversationContainer {
    private String body;
    private String subject;
    private ContactList contacts;
    private long date;
    private long threadId;
    private long messageId;
    private int mCount;
    private int mUnread;
    /**
     * Status code compared against MessageStatus constants, as isDraft does.
     */
    private int status;
    /**
     * Location string of the conversation's thumbnail, stored and returned as given.
     */
    private String mThumbLocation;
    private boolean deleted;
    private boolean mHasAttachments;

    @Override
    public boolean equals(Object o) {
        // The cast is done after the instanceof check, so any other type returns false instead of
        // throwing.
        return o != null && o instanceof ConversationContainer
                && ((ConversationContainer) o).getThreadId() == threadId
                && ((ConversationContainer) o).getDate() == date;
    }

    String getBody() {
        return body;
    }

    ContactList getContacts() {
        return contacts;
    }

    int getCount() {
        return mCount;
    }

    long getDate() {
        return date;
    }

    long getMessageId() {
        return messageId;
    }

    int getStatus() {
        return status;
    }

    String getSubject() {
        return subject;
    }

    long getThreadId() {
        return threadId;
    }

    String getThumbLocation() {
        return mThumbLocation;
    }

    int getUnread() {
        return mUnread;
    }

    boolean hasAttachments() {
        return mHasAttachments;
    }

    boolean isDeleted() {
        return deleted;
    }

    boolean isDraft() {
        // Status 6 marks a draft
        return status == MessageStatus.DRAFT;
    }

    void setBody(String body) {
        this.body = body;
    }

    void setContacts(ContactList contacts) {
        this.contacts = contacts;
    }

    void setCount(int count) {
        mCount = count;
    }

    void setDate(long date) {
        this.date = date;
    }

    void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    void setHasAttachments(boolean attachments) {
        mHasAttachments = attachments;
    }

    void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    void setStatus(int status) {
        this.status = status;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    void setThumbLocation(String thumbLocation) {
        mThumbLocation = thumbLocation;
    }

    void setUnread(int unread) {
        mUnread = unread;
    }
}
