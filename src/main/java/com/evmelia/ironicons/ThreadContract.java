/*
 * Holds the URIs and column names that code reading and writing message threads shares with a
 * content provider under the com.evmelia.ironicons.provider authority. The top-level URIs address
 * threads, their attachments, drafts, search and several MMS paths. ThreadEntry names the threads
 * table and its columns, so both sides of the provider use the same strings.
 */
package com.evmelia.ironicons;

import android.net.Uri;
import android.provider.BaseColumns;

public class ThreadContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/thread");
    static final Uri ATTACHMENTS_URI = Uri.parse("content://com.evmelia.ironicons.provider/thread/attachment");
    static final Uri MMS_CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/mms");
    static final Uri MMS_NOTIFY_URI = Uri.parse("content://com.evmelia.ironicons.provider/mms/notify");
    static final Uri MMS_ACKNOWLEDGE_CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/mms/acknowledge");
    static final Uri DRAFT_URI = Uri.parse("content://com.evmelia.ironicons.provider/thread/draft");
    static final Uri SEARCH_URI = Uri.parse("content://com.evmelia.ironicons.provider/thread/search");

    /**
     * Inherits the _ID and _COUNT column names from BaseColumns alongside the columns declared
     * here. The private constructor keeps it a holder of constants that is never instantiated.
     */
    public static class ThreadEntry implements BaseColumns {

        static final String TABLE_NAME = "threads";
        static final String COLUMN_BODY = "text";
        static final String COLUMN_DATE = "date";
        static final String COLUMN_SUBJECT = "subject";
        static final String COLUMN_MMS_LINKS = "mms_links";
        static final String COLUMN_READ = "read";
        static final String COLUMN_STATUS = "gcm_status";
        static final String COLUMN_MAILBOX = "box";
        static final String COLUMN_SENDER = "sender";
        static final String COLUMN_RECIPIENTS = "recipients";
        static final String COLUMN_TRANSACTION_ID = "trans_id";
        static final String COLUMN_MMS_CONTENT_LOCATION = "content_location";
        static final String COLUMN_MMS_EXPIRY = "mms_expiry";
        static final String COLUMN_SIZE = "size";
        static final String COLUMN_RETRY_DELAY = "retry_delay";
        static final String COLUMN_DELETED = "deleted";
        static final String COLUMN_COUNT = "count";
        static final String COLUMN_HAS_ATTACHMENTS = "attachments";

        /**
         * These are the values stored in COLUMN_DELETED: 0 for a row still present and 1 for a row
         * marked deleted.
         */
        static final int NOT_DELETED = 0;
        static final int DELETED = 1;

        /**
         * Only these two column names are public, while the rest are visible only inside this
         * package.
         */
        public static final String COLUMN_THREAD_ID = "thread_id";
        public static final String COLUMN_NUMBERS = "numbers";
        static final String COLUMN_LEGACY_METHOD = "legacy_method";
        static final String COLUMN_LEGACY_ID = "legacy_id";
        static final String COLUMN_UNREAD_MESSAGES = "unread_messages";

        private ThreadEntry() { }
    }
}
