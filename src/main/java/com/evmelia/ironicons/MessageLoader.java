/*
 * Turns rows from the thread content provider into MessageContainer and ConversationContainer
 * objects. The three loadWith methods query ThreadContract.CONTENT_URI, map only the first
 * matching row through load, and close their own cursor. load and loadConversation read the row
 * the caller's cursor is on and leave that cursor open. load also resolves the recipient and
 * sender contacts and loads the attachments.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Loads data needed for a MessageContainer
 */
public class MessageLoader {

    // We don't want instantiation of this class, so private constructor.
    private MessageLoader() {
    }

    /**
     * Reads the cursor's current row into a new container. The cursor must already be on a row.
     */
    static MessageContainer load(Context context, Cursor cursor) {
        return load(context, cursor, new MessageContainer());
    }

    /**
     * A null or closed cursor yields an empty container. Otherwise the current row is read without
     * moving the cursor.
     */
    static ConversationContainer loadConversation(Context context, Cursor cursor) {
        ConversationContainer conversationContainer = new ConversationContainer();

        if (cursor == null || cursor.isClosed()) {
            return conversationContainer;
        }

        final String recipients = cursor.getString(cursor.getColumnIndex("recipients"));
        final String numbers = cursor.getString(cursor.getColumnIndex("numbers"));

        final ContactList contactList = Contacts.getInstance(context).parseContacts(context, numbers, recipients);

        // With no parsed contacts a ContactNull placeholder is added, so the list is never empty.
        // The names_* settings are applied only when real contacts were found.
        if (contactList.size() == 0) {
            contactList.add(new ContactNull());
        } else {
            contactList.setName(cursor.getString(
                    cursor.getColumnIndex("names_name")));
            contactList.setBlocked(cursor.getInt(
                    cursor.getColumnIndex("names_blocked")) == 1);
            contactList.setLedColor(cursor.getInt(
                    cursor.getColumnIndex("names_led_color")));
            contactList.setSignature(cursor.getString(
                    cursor.getColumnIndex("names_signature")));
            contactList.setRingtone(cursor.getString(
                    cursor.getColumnIndex("names_ringtone")));
            contactList.setThumbLocation(cursor.getString(
                    cursor.getColumnIndex("names_thumb_location")));
        }
        conversationContainer.setContacts(contactList);
        conversationContainer.setMessageId(
                cursor.getLong(cursor.getColumnIndex("message_id")));
        conversationContainer.setCount(
                cursor.getInt(cursor.getColumnIndex("count")));
        conversationContainer.setSubject(
                cursor.getString(cursor.getColumnIndex("subject")));
        conversationContainer.setBody(
                cursor.getString(cursor.getColumnIndex("message")));
        conversationContainer.setDate(
                cursor.getLong(cursor.getColumnIndex("date")));
        conversationContainer.setThreadId(
                cursor.getLong(cursor.getColumnIndex("_id")));
        // A draft flag of 1 maps to MessageStatus.DRAFT, and any other value maps to -1.
        conversationContainer.setStatus(cursor.getInt(
                cursor.getColumnIndex("draft")) == 1 ? MessageStatus.DRAFT : -1);
        conversationContainer.setUnread(
                cursor.getInt(cursor.getColumnIndex("read")));
        conversationContainer.setHasAttachments(cursor.getInt(
                cursor.getColumnIndex("has_attachments")) == 1);
        conversationContainer.setThumbLocation(cursor.getString(
                cursor.getColumnIndex("names_thumb_location")));
        conversationContainer.setDeleted(cursor.getInt(
                cursor.getColumnIndex("deleted")) == 1);

        return conversationContainer;
    }

    public static MessageContainer loadWithId(Context context, long messageId) {
        // -1 is treated as "no message", so null is returned without a query. Otherwise the id is
        // appended to the URI path, and null is returned when no row matches.
        if (messageId == -1) {
            return null;
        }
        MessageContainer messageContainer = null;

        final Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(messageId)),
                null,
                null,
                null,
                null
        );
        try {
            if (cursor.moveToFirst()) {
                messageContainer = load(context, cursor);
            }
        } finally {
            cursor.close();
        }

        return messageContainer;
    }

    static MessageContainer loadWithLegacyId(Context context, String legacyId) {
        if (TextUtils.isEmpty(legacyId)) {
            return null;
        }
        MessageContainer messageContainer = null;

        // The id is bound through the "?" placeholder rather than written into the selection
        // string. Null or empty ids return null before any query.
        final Cursor cursor = context.getContentResolver().query(
                ThreadContract.CONTENT_URI,
                null,
                "legacy_id=?",
                new String[]{legacyId},
                null
        );
        try {
            if (cursor.moveToFirst()) {
                messageContainer = load(context, cursor);
            }
        } finally {
            cursor.close();
        }

        return messageContainer;
    }

    static MessageContainer loadWithTransId(Context context, String transId) {
        if (TextUtils.isEmpty(transId)) {
            return null;
        }
        MessageContainer messageContainer = null;

        // Same lookup as loadWithLegacyId, keyed on the trans_id column.
        final Cursor cursor = context.getContentResolver().query(
                ThreadContract.CONTENT_URI,
                null,
                "trans_id=?",
                new String[]{transId},
                null
        );
        try {
            if (cursor.moveToFirst()) {
                messageContainer = load(context, cursor);
            }
        } finally {
            cursor.close();
        }

        return messageContainer;
    }

    /**
     * Fills the given container from the current row and returns it.
     */
    static MessageContainer load(Context context, Cursor cursor, MessageContainer messageContainer) {
        messageContainer.setMessageId(cursor.getLong(cursor.getColumnIndex("_id")));
        messageContainer.setThreadId(cursor.getLong(cursor.getColumnIndex("thread_id")));
        messageContainer.setMailbox(cursor.getInt(cursor.getColumnIndex("box")));
        messageContainer.setTransactionId(cursor.getString(
                cursor.getColumnIndex("trans_id")));
        messageContainer.setSubject(
                cursor.getString(cursor.getColumnIndex("subject")));
        messageContainer.setExpiry(cursor.getLong(cursor.getColumnIndex("mms_expiry")));
        messageContainer.setSize(cursor.getInt(
                cursor.getColumnIndex("size")));
        messageContainer.setContentLocation(cursor.getString(
                cursor.getColumnIndex("content_location")));

        final String singleSender = cursor.getString(cursor.getColumnIndex("sender"));
        // A limit of -1 keeps trailing empty entries, so the names and numbers lists stay aligned
        // by index. For example, "a;b;" gives three entries.
        final String[] recipients = cursor.getString(cursor.getColumnIndex("recipients")).split(";", -1);
        final String[] numbers = cursor.getString(cursor.getColumnIndex("numbers")).split(";", -1);

        final ContactList contactList = new ContactList();
        final boolean quickContacts = !Contacts.isReady();
        if (numbers.length > 0) {
            for (int i = 0; i < numbers.length; i++) {
                String address = numbers[i];
                // The stored names escape ';' as "&#59" because ';' separates the list. The escape
                // is undone here.
                final String name = recipients.length > i ? recipients[i].replaceAll("&#59",
                        ";") : "";
                final Contact contact;
                // Quick contacts are used while Contacts is not ready.
                if (quickContacts) {
                    contact = Contacts.getQuickContact(context, address);
                } else {
                    contact = Contacts.getInstance(context).getContact(context, address);
                }
                // Contacts that could not be resolved are skipped, so the list can be shorter than
                // the numbers. The stored name is used only when the contact has none.
                if (contact != null) {
                    if (TextUtils.isEmpty(contact.getName())) {
                        contact.setName(name);
                    }
                    contactList.add(contact);
                }
            }
        }
        messageContainer.setContactList(contactList);
        Contact sender;
        if (quickContacts) {
            sender = Contacts.getQuickContact(context, singleSender);
        } else {
            sender = Contacts.getInstance(context).getContact(context, singleSender);
        }
        if (sender == null) {
            sender = new ContactNull();
        }

        messageContainer.setSender(sender);

        // If found in recipients, set sender correctly
        for (Contact contact : contactList) {
            if (contact.composeForSort().equals(sender.composeForSort())) {
                messageContainer.setSender(contact);
                break;
            }
        }
        // Fall back to the looked-up sender if none is set
        if (messageContainer.getSender() == null) {
            messageContainer.setSender(sender);
        }

        messageContainer.setBody(cursor.getString(cursor.getColumnIndex("text")));
        messageContainer.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        messageContainer.setStatus(
                cursor.getInt(cursor.getColumnIndex("gcm_status")));
        messageContainer.setRetryDelay(cursor.getInt(
                cursor.getColumnIndex("retry_delay")));
        messageContainer.setMmsLinks(cursor.getString(
                cursor.getColumnIndex("mms_links")));
        messageContainer.setDeleted(cursor.getInt(
                cursor.getColumnIndex("deleted")) == 1);
        messageContainer.setLegacyId(
                cursor.getLong(cursor.getColumnIndex("legacy_id")));
        messageContainer.setReadStatus(
                cursor.getInt(cursor.getColumnIndex("read")));

        final boolean hasAttachments =
                cursor.getInt(cursor.getColumnIndex("attachments")) == 1;
        // Without the attachments flag the list is empty rather than null.
        if (hasAttachments) {
            messageContainer.setAttachmentList(AttachmentLoader.loadWithMessageId(context,
                    messageContainer.getId()));
        } else {
            messageContainer.setAttachmentList(new AttachmentList());
        }

        return messageContainer;
    }
}
