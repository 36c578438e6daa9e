/*
 * Names the content provider addresses and database columns for stored attachments. The four Uris
 * share one provider authority and differ only by path: the attachment table, its thumbnails, a
 * fetcher path and a next-filename path. AttachmentEntry gives the column names of the attachments
 * table, with _ID and _COUNT inherited from BaseColumns. AttachmentNameEntry names the table and
 * column that hold the next file name.
 */
package com.evmelia.ironicons;

import android.net.Uri;
import android.provider.BaseColumns;

public class AttachmentContract implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/attachment");

    public static final Uri THUMB_CONTENT_URI = Uri.parse("content://com.evmelia.ironicons.provider/attachment/thumb");

    static final Uri FETCHER_URI = Uri.parse("content://com.evmelia.ironicons.provider/attachment/fetcher");

    static final Uri NAME_URI = Uri.parse("content://com.evmelia.ironicons.provider/attachment/next_filename");

    static class AttachmentEntry implements BaseColumns {
        static final String TABLE_NAME = "attachments";
        public static final String COLUMN_THREAD_ID = "thread_id";
        static final String COLUMN_MESSAGE_ID = "message_id";
        /**
         * The type code is stored in a column called "local_file", so queries must use this
         * constant rather than the word "type".
         */
        static final String COLUMN_TYPE = "local_file";
        static final String COLUMN_LOCATION = "location";
        static final String COLUMN_UPLOADED_LOCATION = "uploaded_location";
        static final String COLUMN_MIMETYPE = "mimetype";
        public static final String COLUMN_STATUS = "status";
        static final String COLUMN_SIZE = "size";
        static final String COLUMN_URI = "uri";
        static final String COLUMN_LINK_LOCATION = "link_location";
        static final String COLUMN_ORIENTATION = "orientation";
        static final String COLUMN_THUMB = "thumb";
        static final String COLUMN_TITLE = "title";
        static final String COLUMN_DESCRIPTION = "description";
        static final String COLUMN_IRONICONS_ATTACHMENT = "ironicons_attachment";
        static final String COLUMN_NSFW = "nsfw";
        static final String COLUMN_DATE = "date";

        /**
         * The private constructor stops instances of this constants holder being made outside the
         * class.
         */
        private AttachmentEntry() {}
    }

    static class AttachmentNameEntry implements BaseColumns {
        static final String TABLE_NAME = "attachment_name";
        static final String COLUMN_NEXT_NAME = "next_name";
    }
}
