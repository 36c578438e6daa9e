package com.evmelia.ironicons;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the server's pushes. A push with "typing" updates who is typing in the conversation;
 * one with "acknowledge" marks the sent message with that "tr_id" delivered; any other is a new
 * message in the format MessageParser.parseGCM reads. A new push token goes to job 4.
 */
public class IroniconsMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Typing is checked first, so a push carrying both keys is handled only as typing.
        if (data.containsKey(MessageParser.TYPING)) {
            // The conversation is made up as parseGCM makes it: the recipients plus the sender.
            Contacts contacts = Contacts.getInstance(this);
            Contact sender = Contacts.parseGcmContact(this, data.get(MessageParser.SENDER), true);
            ContactList contactList = contacts.parseGcmContacts(this, data.get(MessageParser.RECIPIENTS));
            // The sender is added so the list matches the thread parseGCM files the message under.
            contactList.add(sender);
            TypingTracker.getInstance().update(contactList, sender,
                    Boolean.parseBoolean(data.get(MessageParser.TYPING)));

        } else if (data.containsKey(MessageParser.ACKNOWLEDGE)) {
            MessageContainer message = MessageLoader.loadWithTransId(this,
                    data.get(MessageParser.TRANSACTION_ID));
            // Only outgoing messages are marked delivered; an acknowledgement that matches no
            // outbox message is ignored.
            if (message != null && MessageContainer.Mailbox.isOutbox(message.getMailbox())) {
                message.setStatus(MessageStatus.DELIVERED);
                MessageHelper.updateStatus(this, message);
            }

        } else {
            MessageContainer message = MessageParser.parseGCM(this, data);
            // A message the sender's app sent again (same tr_id) after a lost answer is kept once.
            if (!MessageHelper.isDuplicate(this, message) && MessageHelper.save(this, message, true)) {
                // A message with files still to download is notified by the network job once they
                // are in; the job also sends the receipt.
                boolean downloading = false;
                for (Attachment attachment : message.getAttachments()) {
                    // Link attachments are never downloaded, so they don't hold back the
                    // notification.
                    if (!attachment.isLinkType() && !attachment.isDownloaded()) {
                        downloading = true;
                        break;
                    }
                }
                if (!downloading) {
                    Notifications.notify(this, message);
                }
                // The job starts for every saved message, even when there is nothing to download.
                MessageHelper.startNetworkService(this);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The token isn't kept here; the job sends it on.
        NetworkJobService.startFirebaseUpdate(this, token);
    }
}
