/*
 * Defines the content URIs, query parameter names, table names and column names that callers and a
 * content provider under the com.evmelia.ironicons.provider authority share. Each URI adds a path
 * to that authority, most of them under conversations. ConversationEntry names the conversations
 * table and its columns, and ConversationNameEntry names the per-thread names table, which holds
 * display names, numbers, thumbnail location and settings such as ringtone, vibrate pattern,
 * signature, wallpaper, LED colour and blocked state.
 */
package com.evmelia.ironicons;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Implementing BaseColumns brings in the standard _ID and _COUNT column names.
 */
public class ConversationContract implements BaseColumns {
    static final Uri CHOOSER_TARGET_CONTENT_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/chooser_target");
    static final Uri SHARE_TARGET_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/shortcut_target");
    static final Uri CONTENT_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/conversations");
    static final Uri SEARCH_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/conversations/search");
    static final Uri GENERATE_THREAD_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/conversations/thread_id");
    static final Uri GET_THREAD_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/conversations/get_thread_id");
    static final Uri ATTACHMENTS_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/conversations/attachment");
    static final Uri CONTACTS_BITMAP_URI = Uri
            .parse("content://com.evmelia.ironicons.provider/conversations/bitmap");
    /**
     * Names of query parameters that callers attach to these URIs.
     */
    static final String THREAD_CONTACTS_PARAM = "contacts_param";
    static final String NUMBERS_PARAM = "numbers_param";
    static final String THREAD_ID_PARAM = "thread_id_param";
    static final String SEARCH_PARAM = "search_param";

    static class ConversationEntry implements BaseColumns {
        /**
         * Columns of the conversations table.
         */
        static final String TABLE_NAME = "conversations";
        static final String COLUMN_COUNT = "count";
        /**
         * The thread id is stored in the _id column, the same name as BaseColumns._ID, so it also
         * serves as the row id.
         */
        static final String COLUMN_THREAD_ID = "_id";
        static final String COLUMN_RECIPIENTS = "recipients";
        static final String COLUMN_NUMBERS = "numbers";
        static final String COLUMN_SUBJECT = "subject";
        static final String COLUMN_MESSAGE = "message";
        static final String COLUMN_DATE = "date";
        /**
         * Column name string used for the unread value.
         */
        static final String COLUMN_UNREAD = "read";
        static final String COLUMN_DRAFT = "draft";
        static final String COLUMN_MESSAGE_ID = "message_id";
        static final String COLUMN_DELETED = "deleted";
        static final String COLUMN_HAS_ATTACHMENTS = "has_attachments";
    }

    static class ConversationNameEntry implements BaseColumns {
        /**
         * Separate URI for the names table, nested under the conversations path.
         */
        static final Uri CONTENT_URI = Uri
                .parse("content://com.evmelia.ironicons.provider/conversations/names");
        static final String TABLE_NAME = "conversation_names";

        /**
         * Each name carries the names_ prefix, so none of them clashes with the plain
         * ConversationEntry names such as _id, count or numbers.
         */
        static final String COLUMN_THREAD_ID = "names_thread_id";
        static final String COLUMN_NAME = "names_name";
        static final String COLUMN_NAMES = "names_names";
        static final String COLUMN_NUMBERS = "names_numbers";
        static final String COLUMN_THUMBNAIL_LOCATION = "names_thumb_location";
        static final String COLUMN_RINGTONE = "names_ringtone";
        static final String COLUMN_VIBRATE_PATTERN = "names_vibrate_pattern";
        static final String COLUMN_SIGNATURE = "names_signature";
        static final String COLUMN_WALLPAPER = "names_wallpaper";
        static final String COLUMN_LED_COLOR = "names_led_color";
        static final String COLUMN_BLOCKED = "names_blocked";
    }
}
