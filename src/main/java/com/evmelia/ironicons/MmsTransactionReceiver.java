/*
 * Handles the result broadcasts of MMS transfers made through SmsManager, keyed by a local message
 * id in the extras. onReceive captures the result code, then on a background thread loads the
 * message and picks an outcome by result code and mailbox. A finished download is parsed from a
 * cache file by receiveMessage, which swaps the placeholder for the parsed message, notifies, and
 * may send a response PDU whose PendingIntent targets this same receiver. Failures first ask
 * checkInContentProvider whether the system MMS store already holds the message. Retries back off
 * through the MMS delay kept in Preferences.
 */
package com.evmelia.ironicons;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.google.android.mms.pdu.DeliveryInd;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MmsTransactionReceiver extends BroadcastReceiver {

    /**
     * Reads the downloaded PDU from cache file mms_file_<id>.dat, named by the placeholder's id
     * (id 42 gives mms_file_42.dat). The outer finally deletes that file on every exit, including
     * the early return after a short read. I/O errors, a null parse and NullPointerException all
     * go to the recovery path.
     */
    private void receiveMessage(Context context, MessageContainer message) {
        String fileName = String.format("mms_file_%s.dat", message.getId());
        File tempFile = new File(context.getCacheDir(), fileName);
        try {
            // A missing file has length 0, so the array is empty and the FileInputStream
            // constructor then throws FileNotFoundException, an IOException, which reaches the
            // recovery path.
            byte fileContent[] = new byte[(int)tempFile.length()];
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(tempFile);
                // An incomplete read leaves the message untouched
                if(inputStream.read(fileContent, 0, fileContent.length) != fileContent.length) return;
                // The parser picks the PDU type from the bytes; the content-disposition flag is
                // taken from NetworkJobService.
                GenericPdu pdu = new PduParser(fileContent, NetworkJobService.shouldParseContentDisposition()).parse();
                // A null parse is thrown as IOException so it shares the read-failure handling.
                if(pdu == null) throw new IOException();
                if(pdu instanceof DeliveryInd) {
                    // The message id bytes become a String in the platform default charset and are
                    // matched by legacy id; an unknown id is ignored.
                    MessageContainer deliveredMessage = MessageLoader.loadWithLegacyId(context, new String(((DeliveryInd)pdu).getMessageId()));
                    if(deliveredMessage != null) {
                        deliveredMessage.setStatus(MessageStatus.DELIVERED);
                        MessageHelper.updateStatus(context, deliveredMessage);
                    }
                } else if(pdu instanceof RetrieveConf) {
                    MessageContainer mmsMessage = MessageParser.parseMms(context, (RetrieveConf)pdu);
                    // The placeholder's date replaces whatever date parseMms set.
                    mmsMessage.setDate(message.getDate());
                    // The notification's transaction id is kept, as the NotifyResp must answer it.
                    if(!TextUtils.isEmpty(message.getTransactionId())) mmsMessage.setTransactionId(message.getTransactionId());
                    Preferences preferences = new Preferences(context);
                    // The placeholder is deleted once the parsed message is saved, so the thread is
                    // never left empty (that deletes its attachments), and a failed save leaves
                    // neither in the store.
                    boolean saved = MessageHelper.save(context, mmsMessage, true);
                    MessageHelper.deleteMessage(context, message);
                    if(saved) {
                        // Copies run only when the preference is on and the message has
                        // attachments.
                        if(preferences.getAutoSaveAttachments() && mmsMessage.hasAttachments()) {
                            for(Attachment attachment : mmsMessage.getAttachments()) {
                                AttachmentHelper.copyToExternalStorage(context, attachment);
                            }
                        }
                        Notifications.notify(context, mmsMessage);
                        // Link-type attachments are downloaded before their thumbnail is made; a
                        // thumbnail failure skips only that attachment.
                        for(Attachment attachment : mmsMessage.getAttachments()) {
                            if(attachment.isLinkType()) {
                                AttachmentHelper.download(context, attachment);
                            }
                            try {
                                AttachmentHelper.createThumb(context, attachment);
                            } catch (IOException ignored) {}
                        }
                        Intent readReport = new Intent(context, MmsTransactionReceiver.class);
                        readReport.setAction("com.evmelia.ironicons.notify_mms_received");
                        readReport.putExtra("com.evmelia.ironicons.message_id", message.getId());
                        // The request code is the placeholder id cast to int, so each message gets
                        // its own PendingIntent; FLAG_ONE_SHOT lets it fire once and FLAG_MUTABLE
                        // lets the system fill in the result.
                        PendingIntent iReport = PendingIntent.getBroadcast(context, (int)message.getId(), readReport, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
                        if(preferences.getReadReport()) {
                            // The PDU is read from MMS_NOTIFY_URI with the new message id appended
                            // and sent to the placeholder's content location.
                            SmsManager.getDefault().sendMultimediaMessage(context, Uri.withAppendedPath(ThreadContract.MMS_NOTIFY_URI, String.valueOf(mmsMessage.getId())), message.getContentLocation(), SmsManager.getDefault().getCarrierConfigValues(), iReport);
                        }
                    }
                }
            } catch (IOException | NullPointerException exception) {
                // The system store may already hold this message; only if it does not is the
                // placeholder marked as a recoverable error.
                if(!checkInContentProvider(context, message)) {
                    message.setStatus(MessageStatus.ERROR_RECOVERABLE);
                    MessageHelper.updateStatus(context, message);
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {}
                }
            }
        } finally {
            tempFile.delete();
        }
    }

    public boolean checkInContentProvider(Context context, MessageContainer message) {
        if(TextUtils.isEmpty(message.getTransactionId())) return false;
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms/"), new String[] {"*"}, "tr_id=?", new String[] {message.getTransactionId()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is checked, and only a SUCCESS status counts.
                    MessageContainer savedMessage = MessageParser.loadMms(context, cursor);
                    if(savedMessage != null && savedMessage.getStatus() == MessageStatus.SUCCESS) {
                        MessageHelper.deleteMessage(context, message);
                        if(MessageHelper.save(context, savedMessage, true)) {
                            Notifications.notify(context, savedMessage);
                        }
                        cursor.close();
                        return true;
                    }
                }
                // The cursor is closed on both the found and not-found paths.
                cursor.close();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The result code is read here, on the broadcast thread, and held in a final local for the
        // worker thread.
        final int resultCode = this.getResultCode();
        Bundle bundle = intent == null ? null : intent.getExtras();
        if(bundle != null) {
            // The -1 default marks a missing id; such broadcasts, like ones with no extras, are
            // ignored.
            final long messageId = bundle.getLong("com.evmelia.ironicons.message_id", -1);
            if(messageId == -1) return;
            // goAsync keeps the broadcast open until result.finish in the finally, which runs on
            // every exit, including the early return for an unknown message.
            final PendingResult result = this.goAsync();
            Thread thread = new Thread(() -> {
                try {
                    MessageContainer message = MessageLoader.loadWithId(context, messageId);
                    if(message == null) return;
                    Preferences preferences = new Preferences(context);
                    // -1 is a successful transfer, the other codes are MMS errors
                    switch (resultCode) {
                        case -1:
                            // Success on a pending inbox entry means a download finished, so the
                            // delay is reset before parsing; an MMS_INBOX entry is marked
                            // delivered, and any other mailbox is marked SUCCESS.
                            if(message.getMailbox() == MessageContainer.Mailbox.MMS_INBOX_PENDING) {
                                preferences.resetMmsDelay();
                                receiveMessage(context, message);
                            } else if(message.getMailbox() == MessageContainer.Mailbox.MMS_INBOX) {
                                message.setStatus(MessageStatus.DELIVERED);
                                MessageHelper.updateStatus(context, message);
                            } else {
                                message.setStatus(MessageStatus.SUCCESS);
                                MessageHelper.updateStatus(context, message);
                            }
                            break;
                        case 2:
                        case 8:
                            message.setStatus(MessageStatus.NO_NETWORK_CONNECTION);
                            MessageHelper.updateStatus(context, message);
                            // Codes 2 and 8 (no data network) always back off and reschedule the
                            // network service with the increased delay.
                            preferences.increaseMmsDelay();
                            MessageHelper.startNetworkService(context, preferences.getMmsDelay());
                            break;
                        // If the system store already holds the message the delay is reset;
                        // otherwise it is marked recoverable and the network service is
                        // rescheduled with a longer delay.
                        case 0:
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            if(!checkInContentProvider(context, message)) {
                                message.setStatus(MessageStatus.ERROR_RECOVERABLE);
                                MessageHelper.updateStatus(context, message);
                                preferences.increaseMmsDelay();
                                MessageHelper.startNetworkService(context, preferences.getMmsDelay());
                            } else preferences.resetMmsDelay();
                            break;
                        // Any other code marks the message permanently failed unless the store
                        // holds it; the delay is reset either way.
                        default:
                            if(!checkInContentProvider(context, message)) {
                                message.setStatus(MessageStatus.ERROR_PERMANENT);
                                MessageHelper.updateStatus(context, message);
                            }
                            preferences.resetMmsDelay();
                            break;
                    }
                } catch (Exception e) {
                    // Exceptions are logged, and the finally still finishes the broadcast.
                    ErrorLogger.startLogger(context, e);
                } finally {
                    result.finish();
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }
}
