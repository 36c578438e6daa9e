/*
 * Defines integer message status codes and static SparseIntArray tables that turn a code into an
 * icon drawable or into a status string resource. The tables are split by channel and direction.
 * There are two icon tables, cloud and legacy, and string tables for cloud, SMS and MMS messages,
 * each sent or received. All of them are filled by static initializers when the class first loads.
 * getStatusText picks a string table from the container's mailbox and looks up its status, while
 * isError and isNotSuccess classify a raw code without using any table.
 */
package com.evmelia.ironicons;

import android.util.SparseIntArray;

import androidx.annotation.StringRes;

public class MessageStatus {
    static final int UNKNOWN = -1;
    static final int UNREAD = 0;
    /**
     * READ and READY share the value 1, so any table entry keyed by READY also answers for READ.
     */
    public static final int READ = 1;
    static final int READY = 1;
    public static final int SUCCESS = 2;
    static final int PREPARING = 3;
    static final int SENDING = 4;
    static final int RECEIVING = 5;
    public static final int DRAFT = 6;
    static final int UPLOADING_ATTACHMENTS = 7;
    /**
     * HAS_PENDING is keyed in none of the tables below, so getStatusText returns 0 for it from any
     * mailbox that uses a table.
     */
    static final int HAS_PENDING = 9;
    static final int DELIVERED = 11;
    public static final int DELETED = 12;
    static final int ACKNOWLEDGED = 13;

    /**
     * Codes from 600 upward count as errors to isError, except DOWNLOADING_ATTACHMENTS. The values
     * are not in declaration order: 609 sits between 600 and 602.
     */
    static final int NO_NETWORK_CONNECTION = 600;
    static final int SEND_ERROR_CONTENT_NOT_ACCEPTED = 609;
    static final int ERROR_RECOVERABLE = 602;
    static final int ERROR_PERMANENT = 603;
    static final int ATTACHMENT_UPLOAD_ERROR = 607;
    static final int NO_VALID_RECIPIENTS = 610;
    static final int EXPIRED = 606;
    static final int NO_MOBILE_NETWORK = 611;
    static final int DOWNLOADING_ATTACHMENTS = 612;
    static final int NO_PERMISSION = 613;
    static final int  NOT_REGISTERED = 614;

    /**
     * Icon drawable for each status on the cloud channel. READY maps to the platform's transparent
     * color instead of a drawable, and ERROR_RECOVERABLE shares the hourglass with PREPARING. A
     * status with no entry here, such as RECEIVING, makes SparseIntArray.get return its default of
     * 0.
     */
    static final SparseIntArray GCM_STATUS_IMAGE_MAP = new SparseIntArray();
    static {
        GCM_STATUS_IMAGE_MAP.put(READY, android.R.color.transparent);
        GCM_STATUS_IMAGE_MAP.put(SUCCESS, R.drawable.ic_icon_cloud_sent);
        GCM_STATUS_IMAGE_MAP.put(DELIVERED, R.drawable.ic_icon_cloud_delivered);
        GCM_STATUS_IMAGE_MAP.put(ACKNOWLEDGED, R.drawable.ic_icon_cloud_delivered);
        GCM_STATUS_IMAGE_MAP.put(PREPARING, R.drawable.ic_icon_hourglass);
        GCM_STATUS_IMAGE_MAP.put(SENDING, R.drawable.ic_icon_cloud_uploading);

        GCM_STATUS_IMAGE_MAP.put(NO_NETWORK_CONNECTION, R.drawable.ic_icon_no_internet);
        GCM_STATUS_IMAGE_MAP.put(ERROR_RECOVERABLE, R.drawable.ic_icon_hourglass);
        GCM_STATUS_IMAGE_MAP.put(ERROR_PERMANENT, R.drawable.ic_icon_error);
        GCM_STATUS_IMAGE_MAP.put(ATTACHMENT_UPLOAD_ERROR, R.drawable.ic_icon_error);
        GCM_STATUS_IMAGE_MAP.put(UPLOADING_ATTACHMENTS, R.drawable.ic_icon_cloud_uploading);

        GCM_STATUS_IMAGE_MAP.put(NO_VALID_RECIPIENTS, R.drawable.ic_icon_error);
        GCM_STATUS_IMAGE_MAP.put(EXPIRED, R.drawable.ic_icon_error);
    }

    /**
     * Legacy counterpart of the cloud icon table, with its own sent, delivered and uploading
     * drawables. It adds RECEIVING, NO_MOBILE_NETWORK, content-not-accepted, NO_PERMISSION and
     * NOT_REGISTERED, and it has no ACKNOWLEDGED entry.
     */
    static final SparseIntArray LEGACY_STATUS_IMAGE_MAP = new SparseIntArray();
    static {
        LEGACY_STATUS_IMAGE_MAP.put(READY, android.R.color.transparent);
        LEGACY_STATUS_IMAGE_MAP.put(SUCCESS, R.drawable.ic_icon_legacy_sent);
        LEGACY_STATUS_IMAGE_MAP.put(DELIVERED, R.drawable.ic_icon_legacy_delivered);
        LEGACY_STATUS_IMAGE_MAP.put(PREPARING, R.drawable.ic_icon_hourglass);
        LEGACY_STATUS_IMAGE_MAP.put(SENDING, R.drawable.ic_icon_legacy_uploading);
        LEGACY_STATUS_IMAGE_MAP.put(RECEIVING, R.drawable.ic_icon_legacy_downloading);

        LEGACY_STATUS_IMAGE_MAP.put(NO_NETWORK_CONNECTION, R.drawable.ic_icon_no_internet);
        LEGACY_STATUS_IMAGE_MAP.put(NO_MOBILE_NETWORK, R.drawable.ic_no_mobile_data);
        LEGACY_STATUS_IMAGE_MAP.put(ERROR_RECOVERABLE, R.drawable.ic_icon_hourglass);
        LEGACY_STATUS_IMAGE_MAP.put(ERROR_PERMANENT, R.drawable.ic_icon_error);
        LEGACY_STATUS_IMAGE_MAP.put(ATTACHMENT_UPLOAD_ERROR, R.drawable.ic_icon_error);
        LEGACY_STATUS_IMAGE_MAP.put(UPLOADING_ATTACHMENTS, R.drawable.ic_icon_cloud_uploading);

        LEGACY_STATUS_IMAGE_MAP.put(NO_VALID_RECIPIENTS, R.drawable.ic_icon_error);
        LEGACY_STATUS_IMAGE_MAP.put(SEND_ERROR_CONTENT_NOT_ACCEPTED, R.drawable.ic_icon_attachment_error);

        // SparseIntArray.put replaces the value of an existing key, so a status put twice keeps
        // the last value. Here the repeated keys are given the same drawable again.
        LEGACY_STATUS_IMAGE_MAP.put(NO_VALID_RECIPIENTS, R.drawable.ic_icon_error);
        LEGACY_STATUS_IMAGE_MAP.put(NO_PERMISSION, R.drawable.ic_icon_error);
        LEGACY_STATUS_IMAGE_MAP.put(NOT_REGISTERED, R.drawable.ic_icon_error);
        LEGACY_STATUS_IMAGE_MAP.put(SEND_ERROR_CONTENT_NOT_ACCEPTED, R.drawable.ic_icon_attachment_error);
        LEGACY_STATUS_IMAGE_MAP.put(EXPIRED, R.drawable.ic_icon_error);
    }

    /**
     * Strings for cloud messages that are in the outbox or being parsed. SUCCESS and ACKNOWLEDGED
     * both read as sent to the cloud; only DELIVERED gets the delivered text.
     */
    private static final SparseIntArray GCM_SENT_STATUS_MAP = new SparseIntArray();
    static {
        GCM_SENT_STATUS_MAP.put(ERROR_RECOVERABLE, R.string.status_gcm_error_recoverable);
        GCM_SENT_STATUS_MAP.put(ERROR_PERMANENT, R.string.status_gcm_error_permanent);
        GCM_SENT_STATUS_MAP.put(SEND_ERROR_CONTENT_NOT_ACCEPTED, R.string.status_attachment_content_not_accepted);
        GCM_SENT_STATUS_MAP.put(ATTACHMENT_UPLOAD_ERROR, R.string.attachment_upload_error);
        GCM_SENT_STATUS_MAP.put(NO_VALID_RECIPIENTS, R.string.status_no_recipients);
        GCM_SENT_STATUS_MAP.put(EXPIRED, R.string.status_cant_send);
        GCM_SENT_STATUS_MAP.put(NO_NETWORK_CONNECTION, R.string.status_no_network_connection);
        GCM_SENT_STATUS_MAP.put(SUCCESS, R.string.status_sent_cloud);
        GCM_SENT_STATUS_MAP.put(ACKNOWLEDGED, R.string.status_sent_cloud);
        GCM_SENT_STATUS_MAP.put(DELIVERED, R.string.delivered);
        GCM_SENT_STATUS_MAP.put(SENDING, R.string.sending);
        GCM_SENT_STATUS_MAP.put(READY, R.string.ready_to_send);
        GCM_SENT_STATUS_MAP.put(PREPARING, R.string.status_preparing);
        GCM_SENT_STATUS_MAP.put(UPLOADING_ATTACHMENTS, R.string.status_uploading_attachments);
    }

    /**
     * Strings for cloud messages in the inbox. SUCCESS, DELIVERED and ACKNOWLEDGED all show the
     * same received text. EXPIRED shows an attachment download error here, not the can't-send text
     * used for sent messages.
     */
    private static final SparseIntArray GCM_RECEIVED_STATUS_MAP = new SparseIntArray();
    static {
        GCM_RECEIVED_STATUS_MAP.put(SUCCESS, R.string.status_received_cloud);
        GCM_RECEIVED_STATUS_MAP.put(DELIVERED, R.string.status_received_cloud);
        GCM_RECEIVED_STATUS_MAP.put(ACKNOWLEDGED, R.string.status_received_cloud);
        GCM_RECEIVED_STATUS_MAP.put(DOWNLOADING_ATTACHMENTS, R.string.status_downloading_attachments);
        GCM_RECEIVED_STATUS_MAP.put(EXPIRED, R.string.status_error_downloading_attachments);
    }

    /**
     * Strings for outgoing SMS. Unlike the MMS sent table, it has no entry for
     * ATTACHMENT_UPLOAD_ERROR or SEND_ERROR_CONTENT_NOT_ACCEPTED, so those statuses look up as 0.
     */
    private static final SparseIntArray SMS_SENT_STATUS_MAP = new SparseIntArray();
    static {
        SMS_SENT_STATUS_MAP.put(NO_NETWORK_CONNECTION, R.string.status_no_network_connection);
        SMS_SENT_STATUS_MAP.put(UPLOADING_ATTACHMENTS, R.string.status_uploading_attachments);
        SMS_SENT_STATUS_MAP.put(ERROR_RECOVERABLE, R.string.status_sms_sending_error_recoverable);
        SMS_SENT_STATUS_MAP.put(ERROR_PERMANENT, R.string.status_sms_sending_error_permanent);
        SMS_SENT_STATUS_MAP.put(NO_VALID_RECIPIENTS, R.string.status_no_recipients);
        SMS_SENT_STATUS_MAP.put(NO_MOBILE_NETWORK, R.string.status_sms_network);
        SMS_SENT_STATUS_MAP.put(SUCCESS, R.string.status_sent_sms);
        SMS_SENT_STATUS_MAP.put(DELIVERED, R.string.status_delivered_sms);
        SMS_SENT_STATUS_MAP.put(SENDING, R.string.sending_sms);
        SMS_SENT_STATUS_MAP.put(READY, R.string.ready_to_send);
        SMS_SENT_STATUS_MAP.put(PREPARING, R.string.status_preparing);
        SMS_SENT_STATUS_MAP.put(EXPIRED, R.string.status_cant_send);
        SMS_SENT_STATUS_MAP.put(NO_PERMISSION, R.string.no_permission);
        SMS_SENT_STATUS_MAP.put(NOT_REGISTERED, R.string.not_registered);
    }

    /**
     * Only SUCCESS has text for a received SMS; every other status looks up as 0.
     */
    private static final SparseIntArray SMS_RECEIVED_STATUS_MAP = new SparseIntArray();
    static {
        SMS_RECEIVED_STATUS_MAP.put(SUCCESS, R.string.status_received_sms);
    }

    /**
     * Strings for incoming MMS, used for both the regular and the pending MMS inbox. RECEIVING
     * shows a downloading text.
     */
    private static final SparseIntArray MMS_RECEIVED_STATUS_MAP = new SparseIntArray();
    static {
        MMS_RECEIVED_STATUS_MAP.put(NO_NETWORK_CONNECTION, R.string.status_no_network_connection);
        MMS_RECEIVED_STATUS_MAP.put(ERROR_RECOVERABLE, R.string.status_mms_receiving_error_recoverable);
        MMS_RECEIVED_STATUS_MAP.put(ERROR_PERMANENT, R.string.status_mms_receiving_error_permanent);
        MMS_RECEIVED_STATUS_MAP.put(EXPIRED, R.string.status_mms_expired);
        MMS_RECEIVED_STATUS_MAP.put(NO_MOBILE_NETWORK, R.string.status_no_mobile_network);
        MMS_RECEIVED_STATUS_MAP.put(NO_PERMISSION, R.string.no_permission);
        MMS_RECEIVED_STATUS_MAP.put(SUCCESS, R.string.status_received_mms);
        MMS_RECEIVED_STATUS_MAP.put(RECEIVING, R.string.status_downloading_mms);
    }

    private static final SparseIntArray MMS_SENT_STATUS_MAP = new SparseIntArray();
    static {
        MMS_SENT_STATUS_MAP.put(NO_NETWORK_CONNECTION, R.string.status_no_network_connection);
        MMS_SENT_STATUS_MAP.put(ERROR_RECOVERABLE, R.string.status_mms_sending_error_recoverable);
        MMS_SENT_STATUS_MAP.put(ERROR_PERMANENT, R.string.status_mms_sending_error_permanent);
        MMS_SENT_STATUS_MAP.put(EXPIRED, R.string.status_mms_expired);
        MMS_SENT_STATUS_MAP.put(NO_VALID_RECIPIENTS, R.string.status_no_recipients);
        MMS_SENT_STATUS_MAP.put(ATTACHMENT_UPLOAD_ERROR, R.string.attachment_upload_error);
        MMS_SENT_STATUS_MAP.put(UPLOADING_ATTACHMENTS, R.string.status_uploading_attachments);
        MMS_SENT_STATUS_MAP.put(SEND_ERROR_CONTENT_NOT_ACCEPTED, R.string.status_mms_content_not_accepted);
        MMS_SENT_STATUS_MAP.put(NO_MOBILE_NETWORK, R.string.status_no_mobile_network);
        MMS_SENT_STATUS_MAP.put(SUCCESS, R.string.status_sent_mms);
        MMS_SENT_STATUS_MAP.put(DELIVERED, R.string.status_delivered_mms);
        MMS_SENT_STATUS_MAP.put(SENDING, R.string.sending_mms);
        MMS_SENT_STATUS_MAP.put(READY, R.string.ready_to_send);
        MMS_SENT_STATUS_MAP.put(PREPARING, R.string.status_preparing);
        MMS_SENT_STATUS_MAP.put(NO_PERMISSION, R.string.no_permission);
        MMS_SENT_STATUS_MAP.put(NOT_REGISTERED, R.string.not_registered);
    }

    /**
     * Returns the string resource for a container's status, taken from its mailbox's table. Link
     * mailboxes return the link string whatever the status, and a mailbox not listed throws
     * IllegalArgumentException. A status missing from the chosen table gives 0, not a resource id.
     * For example, an SMS inbox message in DELIVERED state has no entry in that one-entry table
     * and returns 0.
     */
    @StringRes
    static int getStatusText(MessageContainer container) {
        SparseIntArray map;
        switch (container.getMailbox()) {
            case MessageContainer.Mailbox.SMS_INBOX: {
                map = SMS_RECEIVED_STATUS_MAP;
                break;
            }
            case MessageContainer.Mailbox.MMS_INBOX:
            case MessageContainer.Mailbox.MMS_INBOX_PENDING: {
                map = MMS_RECEIVED_STATUS_MAP;
                break;
            }
            case MessageContainer.Mailbox.SMS_OUTBOX: {
                map = SMS_SENT_STATUS_MAP;
                break;
            }
            case MessageContainer.Mailbox.MMS_OUTBOX: {
                map = MMS_SENT_STATUS_MAP;
                break;
            }
            case MessageContainer.Mailbox.INBOX: {
                map = GCM_RECEIVED_STATUS_MAP;
                break;
            }
            // Messages in PARSING use the same cloud sent table as OUTBOX.
            case MessageContainer.Mailbox.PARSING:
            case MessageContainer.Mailbox.OUTBOX: {
                map = GCM_SENT_STATUS_MAP;
                break;
            }
            case MessageContainer.Mailbox.LINK_INBOX:
            case MessageContainer.Mailbox.LINK_OUTBOX: {
                return R.string.link;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
        return map.get(container.getStatus());
    }

    /**
     * True for 600 up to 699 inclusive except DOWNLOADING_ATTACHMENTS, which covers every error
     * constant above including NOT_REGISTERED at 614.
     */
    static boolean isError(int status) {
        // UNKNOWN (-1), every progress code below 600 and anything from 700 up return false.
        return status >= 600 && status < 700 && status != DOWNLOADING_ATTACHMENTS;
    }

    /**
     * True for every code except SUCCESS and DELIVERED. So ACKNOWLEDGED (13), READY and every
     * error code count as not successful, even though ACKNOWLEDGED shares DELIVERED's icon in the
     * cloud table.
     */
    static boolean isNotSuccess(int status) {
        return status != MessageStatus.SUCCESS && status != MessageStatus.DELIVERED;
    }
}
