/*
 * Copies the app's messages into the system Telephony SMS and MMS stores, and later deletes those
 * copies or marks them read. saveLegacy is the entry point. It checks for telephony, recipients,
 * the sync preference and default-SMS-app status, then sends the message to saveMms or saveSms.
 * The provider row id they return becomes the container's legacy id, which is persisted through
 * MessageHelper.updateLegacyId and later used by deleteLegacy and markAsRead. Both save paths
 * first resolve a conversation thread id with getOrCreateThreadId. Most provider failures are
 * swallowed, so the result is a null Uri or a silent no-op rather than an exception.
 */
package com.evmelia.ironicons;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.text.TextUtils;

import com.evmelia.ironicons.MessageContainer.Mailbox;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;

class LegacyDbWriter {
    /**
     * Inserts one address row of the given type under MMS row id. Email addresses are cut down to
     * the form ContactHelper.extractAddrSpec returns; phone numbers and other strings are stored
     * unchanged.
     */
    private static void createAddr(Context context, long id, String address, int type) {
        ContentValues addrValues;

        String addr;
        if (Contacts.isEmailAddress(address)) {
            addr = ContactHelper.extractAddrSpec(address);
        } else {
            addr = address;
        }

        addrValues = new ContentValues(3);

        addrValues.put("address", addr);
        addrValues.put("charset", 106); // UTF-8
        addrValues.put("type", type);

        // The address table sits under the message row, so for id 42 the target is Mms.CONTENT_URI
        // followed by "/42/addr".
        Uri uri = Uri.parse(Mms.CONTENT_URI.toString() + "/" + id + "/addr");

        // A rejected address is ignored, so saveMms can go on adding the remaining addresses.
        try {
            context.getContentResolver().insert(uri, addrValues);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    /**
     * Adds an attachment part under MMS row id: it first inserts the part row, then streams the
     * attachment bytes into the Uri that the insert returns.
     */
    private static void createPart(Context context, long id, Attachment attachment) {
        Uri puri;
        ContentValues partValues;
        Uri uri;

        partValues = new ContentValues();
        partValues.put("mid", id);
        partValues.put("ct", attachment.getMimeType());
        // The content id is the current millisecond count in angle brackets, so parts created in
        // the same millisecond share a cid.
        partValues.put("cid", "<" + System.currentTimeMillis() + ">");

        uri = Uri.parse(Mms.CONTENT_URI.toString() + "/" + id + "/part");

        // A null result means no part row exists, so there is nowhere to write the data.
        puri = context.getContentResolver().insert(uri, partValues);
        if (puri == null) {
            return;
        }

        try {
            OutputStream os = context.getContentResolver().openOutputStream(puri);
            if (os == null) {
                return;
            }
            // The whole attachment is loaded into memory and then copied in 256-byte chunks. If
            // reading or writing throws, or memory runs out, the error is swallowed and the part
            // row inserted above stays in place.
            byte[] buf = AttachmentHelper.getBytes(context, attachment);
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);

            byte[] buffer = new byte[256];
            int len;

            while ((len = bais.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }

            os.close();
            bais.close();
        } catch (IOException|OutOfMemoryError e) {
            // do nothing
        }
    }

    /**
     * Text bodies go straight into the part's "text" column instead of through a stream. The id is
     * a String here because saveMms passes String.valueOf of the row id.
     */
    private static void createTextPart(Context context, String id, String body) {
        ContentValues partValues;
        Uri uri;

        partValues = new ContentValues();
        partValues.put("mid", id);
        partValues.put("ct", "text/plain");
        partValues.put("cid", "<" + System.currentTimeMillis() + ">");
        partValues.put("text", body);

        uri = Uri.parse(Mms.CONTENT_URI.toString() + "/" + id + "/part");

        try {
            context.getContentResolver().insert(uri, partValues);
        } catch (IllegalArgumentException e) {
            // do nothing
        }
    }

    /**
     * Picks the MMS or SMS table from the mailbox type and deletes the row whose _id equals the
     * container's legacy id. It does nothing if the provider Uri is null.
     */
    static void deleteLegacy(Context context, MessageContainer container) {
        if (Mailbox.isMms(container.getMailbox())) {
            if (Mms.CONTENT_URI == null) {
                return;
            }
            context.getContentResolver().delete(ContentUris.withAppendedId(Mms.CONTENT_URI,
                    container.getLegacyId()), null, null);
        } else {
            if (Sms.CONTENT_URI == null) {
                return;
            }
            context.getContentResolver().delete(ContentUris.withAppendedId(Sms.CONTENT_URI,
                    container.getLegacyId()), null, null);
        }
    }

    /**
     * Finds or creates the provider thread that holds exactly this recipient set. From Android M
     * onward it delegates to Threads.getOrCreateThreadId with a HashSet, so duplicate addresses
     * count once.
     */
    @SuppressLint("Recycle")
    private static long getOrCreateThreadId(Context context, ContactList list) {
        long threadId = -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Threads.getOrCreateThreadId(context, new HashSet<>(list.composeAsList(context)));
        }

        // On older releases the thread id comes from querying the mms-sms threadID Uri, adding one
        // "recipient" query parameter per contact.
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();

        for (Contact contact : list) {
            String recipient = contact.composeForMms(context);
            if (Contacts.isEmailAddress(recipient)) {
                recipient = ContactHelper.extractAddrSpec(recipient);
            }

            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        Uri uri = uriBuilder.build();

        Cursor cursor = context.getContentResolver().query(uri, new String[] {"_id"},
                null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        // Stays -1 when the query returns no cursor or no row.
        return threadId;
    }

    /**
     * Sets READ only on the inbox SMS row whose _id matches the legacy id; if no such row exists,
     * the update changes nothing.
     */
    static void markAsRead(Context context, MessageContainer container) {
        if (Sms.Inbox.CONTENT_URI == null) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(Sms.READ, true);

        context.getContentResolver().update(Sms.Inbox.CONTENT_URI, values, Sms._ID + "=?",
                new String[] {String.valueOf(container.getLegacyId())});
    }

    static void saveLegacy(Context context, MessageContainer container) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return;
        }

        // A message with no recipients cannot be given a thread, so it is skipped.
        if (container.getContactList().size() == 0) {
            return;
        }

        // Map and link attachment locations are appended to the body, one per line, or become the
        // body if it was empty. This changes the container even when the checks below return
        // early.
        for (Attachment attachment : container.getAttachments()) {
            if (attachment.isMapType() || attachment.isLinkType()) {
                container.setBody(TextUtils.isEmpty(container.getBody()) ? attachment.getLinkLocation() :
                        container.getBody() + "\n" + attachment.getLinkLocation());
            }
        }

        if (!new Preferences(context).getSyncLegacy() || !CommonUtilities.isDefaultSmsApp(context)) {
            return;
        }

        Uri uri = null;

        try {
            // MMS notifications are always stored as MMS. Other messages are stored only if they
            // are not empty and not drafts, and MessageHelper.isMms then picks MMS or SMS.
            if (Mailbox.isMmsNotification(container.getMailbox())) {
                uri = saveMms(context, container);
            } else if (!MessageHelper.isEmpty(container) && !container.isDraft()) {
                if (MessageHelper.isMms(context, container, false)) {
                    uri = saveMms(context, container);
                } else {
                    uri = saveSms(context, container);
                }
            }

            if (uri == null) {
                return;
            }

            // parseId reads the last path segment, so a returned Uri ending in "/57" gives legacy
            // id 57, which is then written to the app database.
            container.setLegacyId(ContentUris.parseId(uri));
            MessageHelper.updateLegacyId(context, container);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Maps the mailbox to a provider box and PDU type, and returns null for any other mailbox. It
     * inserts the MMS header row, then adds the text part, the file parts and the address rows
     * under the new id.
     */
    private static Uri saveMms(Context context, MessageContainer container) {
        if (Mms.CONTENT_URI == null) {
            return null;
        }
        long threadId;

        int msgBox;
        int mmsType;

        if (Mailbox.isMmsNotification(container.getMailbox())) {
            msgBox = Mms.MESSAGE_BOX_INBOX;
            mmsType = 130; // notification indication
        } else if (Mailbox.isInbox(container.getMailbox())) {
            msgBox = Mms.MESSAGE_BOX_INBOX;
            mmsType = 132; // retrieve confirmation
        } else if (Mailbox.isParsing(container.getMailbox())
                || Mailbox.isOutbox(container.getMailbox())) {
            msgBox = Mms.MESSAGE_BOX_SENT;
            mmsType = 128; // send request
        } else {
            return null;
        }

        Uri insert = Mms.CONTENT_URI;
        Contact self = Contacts.getSelf(context);

        try {
            // An IllegalArgumentException from thread lookup aborts the save before anything is
            // inserted.
            threadId = getOrCreateThreadId(context, container.getContactList());
        } catch (IllegalArgumentException e) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.put(Mms.THREAD_ID, threadId);
        // The container holds milliseconds, but the MMS date and expiry columns are in seconds, so
        // 5500 becomes 5.
        values.put(Mms.DATE, container.getDate() / 1000L);
        values.put(Mms.MESSAGE_BOX, msgBox);
        values.put(Mms.CONTENT_LOCATION, container.getContentLocation());
        values.put(Mms.READ, 1);
        // TEXT_ONLY is 0 when the message has attachments and 1 otherwise.
        if (container.hasAttachments()) {
            values.put(Mms.TEXT_ONLY, 0);
        } else {
            values.put(Mms.TEXT_ONLY, 1);
        }

        values.put(Mms.SUBJECT, container.getSubject());
        values.put(Mms.SUBJECT_CHARSET, 106); // UTF-8
        values.put(Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        values.put(Mms.EXPIRY, container.getExpiry() / 1000L);
        values.put(Mms.MESSAGE_CLASS, "personal");
        values.put(Mms.MESSAGE_TYPE, mmsType);
        values.put(Mms.MMS_VERSION, 19);
        values.put(Mms.PRIORITY, 129); // normal priority
        values.put(Mms.TRANSACTION_ID, container.getTransactionId());
        values.put(Mms.RESPONSE_STATUS, 128); // response status OK

        Uri response;

        try {
            response = context.getContentResolver().insert(insert, values);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // The child rows are added only after the header insert succeeds, because they are keyed
        // by its parsed id.
        if (response != null) {
            long id = ContentUris.parseId(response);

            if (!TextUtils.isEmpty(container.getBody())) {
                createTextPart(context, String.valueOf(id), container.getBody());
            }

            for (Attachment attachment : container.getAttachments()) {
                // Link and web attachments were already folded into the body as text. Map
                // attachments are not excluded here, so they also get a part.
                if (!attachment.isLinkType() && !attachment.isWebType()) {
                    createPart(context, id, attachment);
                }
            }

            String sender;

            // If the sender equals the self contact, the self contact's composed address is used;
            // otherwise the container's own sender is used.
            if (self.equals(container.getSender())) {
                sender = self.composeForMms(context);
            } else {
                sender = container.getSender().composeForMms(context);
            }

            createAddr(context, id, sender, 137); // "from" address

            // Every recipient except the sender gets a "to" row, so the sender's own address is
            // not listed twice.
            for (Contact contact : container.getContactList()) {
                if (!container.getSender().equals(contact)) {
                    String number = contact.composeForMms(context);
                    createAddr(context, id, number, 151); // "to" address
                }
            }
        }

        return response;
    }

    /**
     * Stores a single SMS row addressed only to the first contact, with the date kept in
     * milliseconds, and the message always marked read and seen.
     */
    private static Uri saveSms(Context context, MessageContainer container) {
        if (Sms.CONTENT_URI == null || Sms.Sent.CONTENT_URI == null) {
            return null;
        }

        ContentValues values = new ContentValues();

        values.put(Sms.BODY, container.getBody());
        values.put(Sms.ADDRESS, container.getContactList().get(0).composeForMms(context));
        values.put(Sms.DATE, container.getDate());
        values.put(Sms.READ, 1);
        values.put(Sms.SEEN, 1);

        long threadId;
        try {
            threadId = getOrCreateThreadId(context, container.getContactList());
        } catch (IllegalArgumentException e) {
            return null;
        }

        values.put(Sms.THREAD_ID, threadId);
        Uri response;

        try {
            // Inbox messages go to Sms.Inbox; every other mailbox goes to Sms.Sent.
            response = context.getContentResolver().insert(Mailbox.isInbox(container.getMailbox())
                    ? Sms.Inbox.CONTENT_URI : Sms.Sent.CONTENT_URI, values);
        } catch (IllegalArgumentException e) {
            return null;
        }

        return response;
    }
}
