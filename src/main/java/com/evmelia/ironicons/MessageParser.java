/*
 * Turns messages from several sources into MessageContainer objects: SMS from broadcast intents or
 * SMS provider rows, MMS from raw PDU bytes, downloaded RetrieveConf PDUs or MMS provider rows,
 * and push payloads given as a string map. Each entry point sets the sender, contact list,
 * mailbox, status and transaction id, and several return null when their input is missing or
 * cannot be parsed. Stored MMS rows go through loadMms, which first resolves addresses with
 * getMmsAddresses and then, for sent or retrieved messages, reads text and attachment parts
 * through the private parseMms overload. Attachments from downloaded PDUs are written to the
 * attachment directory and database while they are parsed.
 */
package com.evmelia.ironicons;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class MessageParser 
{
    /**
     * ATTACHMENTS, CONTENT, SENDER, GROUP_NAME, SUBJECT, RECIPIENTS and TRANSACTION_ID are the
     * keys parseGCM reads from its payload map.
     */
    static final String ATTACHMENTS = "attachments";

    static final String CONTENT = "message_content";

    /**
     * Also used by parseSms(Context, Cursor) as the name of the SMS provider's date column.
     */
    public static final String DATE = "date";

    public static final String TRANSACTION_ID = "tr_id";
    static final String SENDER = "sender";
    static final String GROUP_NAME = "group_name";
    static final String SUBJECT = "subject";

    static final String TYPING = "typing";
    static final String ACKNOWLEDGE = "acknowledge";
    static final String RECIPIENTS = "recipients";
    static final String ORIGINAL_SENDER = "original_sender";

    private MessageParser()
    {}

    /**
     * Reads the address rows of one stored MMS and decides direction and participants. A row whose
     * address is "insert-address-token" marks the message as outgoing with the user as sender. Any
     * other row marks it incoming, and its contact is added to the list unless it equals the user.
     * A FROM row also becomes the sender. Returns null when the query gives no cursor or when the
     * mailbox is still PARSING after the loop.
     */
    private static MessageContainer getMmsAddresses(Context context, long id)
    {
        ContactList contactList = new ContactList();
        Contact sender = Contacts.getSelf(context);
        MessageContainer message = new MessageContainer();

        Cursor cursor = context.getContentResolver().query(
                Uri.parse(String.format("content://mms/%1$s/addr", id)),
                new String[]{"address", "type"}, null, null, null);

        if (cursor == null)
            return null;

        // The user is the default sender, so an outgoing message or one with no FROM row still has
        // a sender.
        message.setSender(sender);

        while (cursor.moveToNext()) 
        {
            String address = cursor.getString(cursor.getColumnIndex("address"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            // Rows without an address are skipped and do not change the mailbox.
            if (address == null)
                continue;

            if (address.equals("insert-address-token")) {
                message.setSender(sender);
                message.setMailbox(MessageContainer.Mailbox.MMS_OUTBOX);

            } else {
                message.setMailbox(MessageContainer.Mailbox.MMS_INBOX);

                Contact contact = Contacts.getInstance(context).getContact(context, address);

                // An unresolvable address stops reading the remaining rows. The mailbox is already
                // set to inbox, so whatever was gathered so far is still returned.
                if (contact == null) {
                    break;
                }

                if (type == PduHeaders.CC || type == PduHeaders.BCC) {

                    if (!sender.equals(contact))
                        contactList.add(contact);
                }

                else if (type == PduHeaders.FROM) {

                    if (!sender.equals(contact))
                        contactList.add(contact);

                    message.setSender(contact);

                } else if (type == PduHeaders.TO) {

                    if (!sender.equals(contact))
                        contactList.add(contact);
                }
            }
        }

        if (message.getMailbox() == MessageContainer.Mailbox.PARSING) {
            cursor.close();
            return null;
        }

        // The list is never left empty. For example, a message whose only participant is the user
        // ends up with just the user in it.
        if (contactList.size() == 0)
            contactList.add(sender);

        cursor.close();
        message.setStatus(MessageStatus.SUCCESS);
        message.setContactList(contactList);
        return message;
    }

    /**
     * Builds a URI-backed attachment that points at the MMS part row. No data is read here; the
     * MIME type comes from the content resolver for that part URI.
     */
    private static Attachment getMmsImage(Context context, long id)
    {
        Attachment attachment = new Attachment();
        Uri partUri = ContentUris.withAppendedId(
                Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, "part"), id);
        attachment.setUri(partUri);
        attachment.setType(Attachment.Type.URI);
        attachment.setMimeType(context.getContentResolver().getType(partUri));
        return attachment;
    }

    /**
     * Reads a text part through the content resolver as UTF-8. readLine drops line terminators, so
     * the lines are joined with nothing between them: a part holding "hi" and "there" on two lines
     * becomes "hithere". On an IOException the text read so far is returned, which may be an empty
     * string.
     */
    private static String getMmsText(Context context, long id)
    {
        Uri partUri = ContentUris.withAppendedId(
                Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, "part"), id);

        StringBuilder stringBuilder = new StringBuilder();

        try {
            InputStream inputStream = context.getContentResolver().openInputStream(partUri);

            if (inputStream != null) {
                InputStreamReader in = new InputStreamReader(inputStream,  StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(in);
                String line = reader.readLine();

                while (line != null) {
                    stringBuilder.append(line);
                    line = reader.readLine();
                }

                inputStream.close();
            }

        } catch (IOException e) {
            // Ignore error
            }

        return stringBuilder.toString();
    }

    /**
     * A null content type is passed through as null, and parseMms(Context, RetrieveConf) skips
     * such parts.
     */
    private static String getPartContentType(PduPart part)
    {
        return part.getContentType() == null ? null : toIsoString(part.getContentType());
    }

    /**
     * Builds a message from one MMS provider row. The row's m_type picks the outcome: a send
     * request is parsed as sent, a notification stays pending download, and a retrieve
     * confirmation is parsed as received. Any other type, or a failed address lookup, returns
     * null.
     */
    static MessageContainer loadMms(Context context, Cursor cursor)
    {
        // The MMS date column holds seconds, so it is scaled to milliseconds: 90 becomes 90000.
        long date = cursor.getLong(cursor.getColumnIndex("date")) * 1000L;
        int read = cursor.getInt(cursor.getColumnIndex("read"));
        int type = cursor.getInt(cursor.getColumnIndex("m_type"));
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String transaction = cursor.getString(cursor.getColumnIndex("tr_id"));

        MessageContainer message = getMmsAddresses(context, id);

        if (message == null)
            return null;

        message.setLegacyId(id);
        message.setReadStatus(read);
        message.setDate(date);
        message.setTransactionId(transaction);

        switch (type)
        {
            case PduHeaders.MESSAGE_TYPE_SEND_REQ: {
                message.setMailbox(MessageContainer.Mailbox.MMS_OUTBOX);
                message.setStatus(MessageStatus.SUCCESS);
                // This can still return null if the part query gives no cursor.
                return parseMms(context, message, id);
            }

            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND: {

                String contentLocation = cursor.getString(
                        cursor.getColumnIndex("ct_l"));
                // The expiry is scaled from seconds to milliseconds in the same way, so it can be
                // compared with currentTimeMillis below.
                long expiration = cursor.getLong(cursor.getColumnIndex("exp")) * 1000L;
                message.setContentLocation(contentLocation);
                message.setExpiry(expiration);
                message.setMailbox(MessageContainer.Mailbox.MMS_INBOX_PENDING);
                message.setStatus(MessageStatus.READY);

                // A notification whose expiry has already passed is marked EXPIRED instead of
                // READY.
                if (expiration < System.currentTimeMillis()) {
                    message.setStatus(MessageStatus.EXPIRED);
                }

                return message;
            }

            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF: {
                message.setMailbox(MessageContainer.Mailbox.MMS_INBOX);
                message.setStatus(MessageStatus.SUCCESS);
                return parseMms(context, message, id);
            }
        }

        return null;
    }

    /**
     * Builds an incoming message from a push payload map. The contact list holds the parsed
     * recipients plus the sender, and the message expires one day after it is parsed.
     */
    static MessageContainer parseGCM(Context context, Map<String, String> messageData)
    {
        String recipientList = messageData.get(RECIPIENTS);
        String from = messageData.get(SENDER);
        String messageText = messageData.get(CONTENT);
        String attachment = messageData.get(ATTACHMENTS);
        String subject = messageData.get(SUBJECT);

        Contacts.getInstance(context);
        Contact sender = Contacts.parseGcmContact(context, from, true);

        MessageContainer message = new MessageContainer();
        message.setReadStatus(MessageStatus.UNREAD);
        message.setTransactionId(messageData.get(TRANSACTION_ID));
        message.setBody(messageText);
        message.setExpiry(System.currentTimeMillis() + DateHelper.MILLIS_IN_DAY);
        message.setMailbox(MessageContainer.Mailbox.INBOX);
        message.setStatus(MessageStatus.SUCCESS);
        ContactList contactList = Contacts.getInstance(context).parseGcmContacts(context, recipientList);
        contactList.add(sender);
        message.setSender(sender);

        if (subject != null)
            message.setSubject(subject);

        message.setContactList(contactList);

        // A group name from the payload is applied only when there are at least two contacts, the
        // list has no name yet, and ContactHelper.updateGroupName reports success.
        if (contactList.size() > 1 && TextUtils.isEmpty(contactList.getName()))
        {
            String groupName = messageData.get(GROUP_NAME);

            if (!TextUtils.isEmpty(groupName)) {

                if (ContactHelper.updateGroupName(context, contactList, groupName, true))
                    contactList.setName(groupName);
            }
        }

        message.setAttachmentList(AttachmentParser.parse(context, attachment));
        return message;
    }

    /**
     * Parses a raw MMS PDU from the intent's "data" extra. A notification produces a pending
     * message that still has to be downloaded. A delivery report updates the matching sent message
     * and returns null, and so does any other PDU type. Missing bytes or a RuntimeException from
     * the parser also return null.
     */
    static MessageContainer parseMms(Context context, Intent intent)
    {
        byte[] raw = intent.getByteArrayExtra("data");

        if (raw == null)
            return null;

        // The parsed headers are kept for the recipients, which NotificationInd has no getter for.
        final PduHeaders[] headers = new PduHeaders[1];
        // The anonymous subclass stores the headers parsed by the base class in the one-element
        // array, so they can be read after parse() returns.
        PduParser parser = new PduParser(raw, NetworkJobService.shouldParseContentDisposition()) {
            @Override
            protected PduHeaders parseHeaders(ByteArrayInputStream pduDataStream) {
                return headers[0] = super.parseHeaders(pduDataStream);
            }
        };
        GenericPdu pdu;

        try {
            pdu = parser.parse();
            if (pdu == null)
                return null;

        } catch (RuntimeException e) {
            return null;
        }

        // An MMS notification: the message itself still has to be downloaded
        if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND)
        {
            NotificationInd notice = (NotificationInd) pdu;
            notice.getMessageClass();
            byte[] contentLocation = notice.getContentLocation();

            // When the carrier config asks for it and the content location ends in byte 61, the
            // transaction id bytes are appended to the location. For example, a 20-byte location
            // and a 6-byte id give a 26-byte location. The extended location is set on the notice
            // and used for the message's content location.
            if (SmsManager.getDefault().getCarrierConfigValues()
                    .getBoolean(SmsManager.MMS_CONFIG_APPEND_TRANSACTION_ID, false))
            {
                if (61 == contentLocation[contentLocation.length - 1]) {

                    byte[] transactionId = notice.getTransactionId();
                    byte[] contentLocationWithId = new byte[contentLocation.length + transactionId.length];
                    System.arraycopy(contentLocation, 0, contentLocationWithId, 0, contentLocation.length);
                    System.arraycopy(transactionId, 0, contentLocationWithId, contentLocation.length, transactionId.length);
                    notice.setContentLocation(contentLocationWithId);
                    contentLocation = contentLocationWithId;
                }
            }

            // An unknown sender is replaced with a ContactNull so the message always has a sender
            // object.
            Contact sender = Contacts.getQuickContact(context, pdu.getFrom());

            if (sender == null)
                sender = new ContactNull();

            MessageContainer message = new MessageContainer();
            message.setSender(sender);
            message.setSize(notice.getMessageSize());
            message.setSubject(notice.getSubject() != null ? notice.getSubject().getString() : "");
            // The expiry is at least one day from now. A notice expiry of 0 seconds gives now plus
            // one day, and a later notice expiry in seconds is scaled to milliseconds and used
            // instead.
            message.setExpiry(Math.max(System.currentTimeMillis() + DateHelper.MILLIS_IN_DAY, notice.getExpiry() * 1000L));

            if (SmsManager.getDefault().getCarrierConfigValues()
                    .getBoolean(SmsManager.MMS_CONFIG_APPEND_TRANSACTION_ID, false))
            {
                if (61 == contentLocation[contentLocation.length - 1]) {

                    byte[] transactionId = notice.getTransactionId();
                    byte[] contentLocationWithId = new byte[contentLocation.length + transactionId.length];
                    System.arraycopy(contentLocation, 0, contentLocationWithId, 0, contentLocation.length);
                    System.arraycopy(transactionId, 0, contentLocationWithId, contentLocation.length, transactionId.length);
                    notice.setContentLocation(contentLocationWithId);
                }
            }

            message.setContentLocation(new String(contentLocation));
            message.setReadStatus(MessageStatus.UNREAD);

            ContactList contactList = new ContactList();
            contactList.add(sender);
            Contact self = Contacts.getSelf(context);

            // The To recipients are read through MultimediaMessagePdu, the public class with a getter
            // for them; no public class reads Cc from these headers. The sender is added above.
            EncodedStringValue[] values = new MultimediaMessagePdu(headers[0], null).getTo();

            if (values != null) {

                for (EncodedStringValue addr : values) {

                    Contact recipient = Contacts.getQuickContact(context, addr.getString());

                    // Recipients that cannot be resolved, and the user's own address, are left out
                    // of the list.
                    if (recipient != null && !recipient.equals(self)) {
                        contactList.add(recipient);
                    }
                }
            }

            message.setContactList(contactList);
            message.setStatus(MessageStatus.READY);
            message.setMailbox(MessageContainer.Mailbox.MMS_INBOX_PENDING);
            // Without a transaction id in the notice, a generated one is used.
            message.setTransactionId(notice.getTransactionId() != null ?
                    new String(notice.getTransactionId()) :
                    MessageHelper.generateTransactionId());
            return message;
        }
        else if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_DELIVERY_IND)
        {
            DeliveryInd notice = (DeliveryInd) pdu;

            // The delivery report's message id is looked up as a transaction id. Only a message
            // found in an outbox mailbox is marked DELIVERED and saved.
            MessageContainer container = MessageLoader.loadWithTransId(context, new String(notice.getMessageId()));

            if (container != null && MessageContainer.Mailbox.isOutbox(container.getMailbox())) {
                container.setStatus(MessageStatus.DELIVERED);
                MessageHelper.updateStatus(context, container);
            }
        }

        return null;
    }

    /**
     * Parse SMS messages from intents.  A carrier might break up an SMS message into smaller
     * parts; parts from the same originating address are concatenated into one message.
     *
     * @param context the application context
     * @param intent  the intent data to extract the message from
     * @return one message per originating address
     */

    static ArrayList<MessageContainer> parseSms(Context context, Intent intent)
    {
        // Parts are grouped by originating address in a HashMap, so the order of the returned
        // messages follows the map and not the order of arrival. A null intent, null extras or a
        // missing "pdus" extra each give an empty list.
        Bundle bundle;
        Object[] pdusObj;

        ArrayList<MessageContainer> messages = new ArrayList<>();

        if (intent == null)
            return messages;

        bundle = intent.getExtras();
        if (bundle == null)
            return messages;

        pdusObj = (Object[]) bundle.get("pdus");

        if (pdusObj == null)
            return messages;

        // One ContactList instance is shared by every returned message and collects the resolved
        // sender of each address.
        ContactList allContacts = new ContactList();
        HashMap<String, String> map = new HashMap<>(pdusObj.length);

        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) 
        {
            String address;

            if (message == null)
                continue;

            address = message.getDisplayOriginatingAddress();

            String body = "";

            // A later part from the same address is appended to the stored text, and a part with a
            // null body leaves it unchanged. For example, parts "Hel" and "lo" from one address
            // become "Hello".
            if (map.containsKey(address)) {

                String currentBody = map.get(address);

                if (currentBody != null)
                {
                    body = currentBody;
                }

                String part = message.getDisplayMessageBody();
                map.put(address, part != null ? body.concat(part) : body);

            } else {
                // Add new entry to map

                if (message.getDisplayMessageBody() != null) {
                    body = message.getDisplayMessageBody();
                }

                map.put(address, body);
            }
        }

        for (Map.Entry<String, String> entry : map.entrySet()) 
        {
            Contact contact;
            MessageContainer message = new MessageContainer();

            contact = Contacts.getQuickContact(context, entry.getKey());

            if (contact == null) {
                contact = new ContactNull();
            } else {
                allContacts.add(contact);
            }

            message.setReadStatus(MessageStatus.UNREAD);
            message.setBody(entry.getValue());
            message.setSender(contact);
            message.setContactList(allContacts);
            message.setStatus(MessageStatus.SUCCESS);
            message.setMailbox(MessageContainer.Mailbox.SMS_INBOX);
            // The id is "S" followed by the current time in hex; 255 ms would give "Sff".
            message.setTransactionId("S" + Long.toHexString(System.currentTimeMillis()));
            messages.add(message);
        }

        return messages;
    }

    /**
     * ISO-8859-1 maps each byte to exactly one character, so any byte array converts.
     */
    private static String toIsoString(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * Builds a message from one SMS provider row. A sent row gets the given self contact as sender
     * and the SMS outbox; every other type gets the row's contact and the SMS inbox.
     */
    static MessageContainer parseSms(Context context, Cursor cursor, Contact self)
    {
        MessageContainer message = new MessageContainer();
        
        String address = cursor.getString(cursor.getColumnIndex("address"));
        // The id is read as an int and then widened to long.
        long id = cursor.getInt(cursor.getColumnIndex(Telephony.BaseMmsColumns._ID));
        int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
        // The SMS date is used as it is, unlike the MMS date, which is scaled from seconds.
        long date = cursor.getLong(cursor.getColumnIndex(DATE));
        String body = cursor.getString(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.BODY));
        int read = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ));

        Contact contact = Contacts.getInstance(context).getContact(context, address);

        if (contact == null)
            contact = new ContactNull();

        ContactList contactList = new ContactList();
        contactList.add(contact);

        if (type == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT) {
            message.setSender(self);
            message.setMailbox(MessageContainer.Mailbox.SMS_OUTBOX);
        } else {
            message.setSender(contact);
            message.setMailbox(MessageContainer.Mailbox.SMS_INBOX);
        }

        message.setStatus(MessageStatus.SUCCESS);
        message.setLegacyId(id);
        message.setDate(date);
        message.setBody(body);
        message.setReadStatus(read);
        message.setContactList(contactList);
        // The transaction id is derived from the row id, so id 42 gives "SMS42".
        message.setTransactionId("SMS" + id);

        return message;
    }

    /**
     * Builds an incoming message from a downloaded MMS PDU. The contact list holds the To and Cc
     * contacts other than the user, followed by the sender. Parts are walked in order: text/plain
     * sets the body, so the last text part wins; SMIL parts and parts without a type or data are
     * skipped; every other part is saved as a private-storage attachment with a thumbnail.
     */
    static MessageContainer parseMms(Context context, RetrieveConf retrieveConf) throws IOException
    {
        MessageContainer message = new MessageContainer();

        message.setReadStatus(MessageStatus.UNREAD);
        message.setTransactionId(retrieveConf.getTransactionId() == null ?
                MessageHelper.generateTransactionId() :
                new String(retrieveConf.getTransactionId()));

        Contact self = Contacts.getSelf(context);

        ContactList toContacts = Contacts.getQuickContacts(context, retrieveConf.getTo());
        ContactList ccContacts = Contacts.getQuickContacts(context, retrieveConf.getCc());

        ContactList contactList = new ContactList();

        for (Contact contact : toContacts) {

            if (!contact.equals(self))
                contactList.add(contact);
        }

        for (Contact contact : ccContacts) {

            if (!contact.equals(self))
                contactList.add(contact);
        }

        Contact sender = Contacts.getQuickContact(context, retrieveConf.getFrom());
        contactList.add(sender);
        message.setContactList(contactList);
        message.setSender(sender);
        message.setSubject(retrieveConf.getSubject() == null ? "" : retrieveConf.getSubject().getString());

        PduBody pduBody = retrieveConf.getBody();

        for (int i = 0; i < pduBody.getPartsNum(); i++) {

            PduPart part = pduBody.getPart(i);

            String contentType = getPartContentType(part);

            if (contentType == null)
                continue;

            byte[] bytes = part.getData();

            if (bytes == null)
                continue;

            else if (contentType.equals("text/plain")) {

                // The text bytes are decoded with the platform default charset.
                String bodyText = new String(bytes);
                message.setBody(bodyText);

            } else if (contentType.equals("application/smil")) {
                continue;

            } else {
                Attachment attachment = new Attachment();
                attachment.setMimeType(contentType);
                String fileName = AttachmentHelper.generateFilename(context, attachment);
                attachment.setSize(bytes.length);
                File file = new File(AttachmentHelper.getAttachmentDir(context), fileName);
                attachment.setMessageId(message.getId());
                // The bytes are written to the file in the attachment directory before the
                // attachment is recorded in the database and thumbnailed.
                AttachmentHelper.saveToDisk(bytes, file);
                attachment.setStatus(Attachment.Status.DOWNLOADED);
                attachment.setLocation("attachments" + File.separator + fileName);
                attachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
                AttachmentHelper.saveToDb(context, attachment);

                // A failed thumbnail is only logged, and the attachment is still added.
                try {
                    AttachmentHelper.createThumb(context, attachment);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                message.addAttachment(attachment);
            }

        }

        message.setStatus(MessageStatus.SUCCESS);
        message.setMailbox(MessageContainer.Mailbox.MMS_INBOX);
        message.setExpiry(System.currentTimeMillis() + DateHelper.MILLIS_IN_DAY);
        return message;
    }

    /**
     * Reads the parts of a stored MMS. A text part is read from its backing file when _data is set
     * and from the text column otherwise. Parts of a supported type become attachments only if
     * making them local succeeds. Returns null when the part query gives no cursor.
     */
    private static MessageContainer parseMms(Context context, MessageContainer message, long id)
    {
        AttachmentList attachments = new AttachmentList();

        Cursor cursor = context.getContentResolver()
                .query(Uri.parse("content://mms/" + id + "/part/"), null, null, null, null);

        if (cursor == null)
            return null;

        while (cursor.moveToNext()) 
        {
            long partId = cursor.getLong(cursor.getColumnIndex("_id"));
            String type = cursor.getString(cursor.getColumnIndex("ct"));

            if ("text/plain".equals(type)) 
            {
                if (cursor.getString(cursor.getColumnIndex("_data")) != null) {
                    message.setBody(getMmsText(context, partId));
                } else {
                    message.setBody(cursor.getString(cursor.getColumnIndex("text")));
                }


            } else if (ContentType.isSupportedType(type)) 
            {
                Attachment attachment = getMmsImage(context, partId);

                try {
                    AttachmentHelper.makeLocal(context, attachment);
                    attachments.addAttachment(attachment);
                } catch (IOException | AttachmentSizeException e) {
                    // Just don't insert
                    }
            }
        }

        cursor.close();
        message.setAttachmentList(attachments);

        return message;
    }
}
