/*
 * Declares integer request codes and one static UriMatcher that maps content URIs under this app's
 * provider authority to request types for attachments, profiles, MMS, threads, conversations,
 * ironicons and share targets. The static block fills the matcher once, when the class loads, so
 * any later match call sees every pattern added there. A provider can switch on the code returned
 * by sURIMatcher.match(uri), which is NO_MATCH (-1) for paths not added here. getUri builds the
 * per-attachment URI from an Attachment's id.
 */
package com.evmelia.ironicons;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

class IroniconContentProviderContract {

    /**
     * The root code is NO_MATCH, so a URI that fits no pattern resolves to -1, a value none of the
     * constants below uses.
     */
    static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes are distinct ints from 1 to 37; a provider switch depends on them staying unique, so a
     * new code needs an unused value.
     */
    static final int ATTACHMENT_ID = 1;
    /**
     * Has to equal the host of the content URIs in IroniconContract, or those URIs never match a
     * pattern here.
     */
    private static final String AUTHORITY = "com.evmelia.ironicons.provider";
    static final int GENERATED = 2;
    static final int PROFILE = 3;
    static final int MMS = 4;
    static final int MESSAGE = 5;
    static final int CONVERSATIONS = 6;
    static final int CONVERSATIONS_ID = 7;
    static final int CONVERSATION_SEARCH = 8;
    static final int THREADS = 9;
    static final int GENERATE_THREAD_ID = 10;
    static final int ATTACHMENT_LIST = 11;
    static final int ATTACHMENT = 12;
    static final int ATTACHMENT_FETCHER = 13;
    static final int ATTACHMENT_FILENAME = 14;
    static final int ATTACHMENTS = 15;
    static final int ATTACHMENT_THREAD_ID = 16;
    static final int IRONICON = 17;
    static final int CATEGORY = 18;
    static final int CATEGORY_ID = 19;
    static final int IRONICON_ID = 20;
    static final int ICONS_CATEGORY_ID = 21;
    static final int ATTACHMENTS_DELETED = 22;
    static final int THREADS_DELETED = 23;
    static final int CONVERSATION_COUNT = 24;
    static final int PROFILE_TEMP = 25;
    public static final int DRAFT = 26;
    static final int CONVERSATION_DATA = 27;
    static final int CONVERSATION_DATA_WITH_ID = 28;
    static final int HISTORY = 29;
    static final int CATEGORIES = 30;
    static final int GET_THREAD_ID = 31;
    static final int THREAD_SEARCH = 32;
    static final int CHOOSER_TARGET = 33;
    static final int NOTIFY_MMS = 34;
    static final int SHORTCUT_TARGETS = 35;
    static final int ATTACHMENT_THUMB_ID = 36;
    static final int CONVERSTION_THUMBNIL = 37;

    static {
        sURIMatcher.addURI(AUTHORITY, "attachment", ATTACHMENT);
        // "#" matches one all-digit segment, so .../attachment/thumb/42 gives ATTACHMENT_THUMB_ID
        // and .../attachment/42 gives ATTACHMENT_ID, while a text segment such as next_filename
        // cannot be taken by the "#" pattern.
        sURIMatcher.addURI(AUTHORITY, "attachment/thumb/#", ATTACHMENT_THUMB_ID);
        sURIMatcher.addURI(AUTHORITY, "attachment/#", ATTACHMENT_ID);
        sURIMatcher.addURI(AUTHORITY, "attachment/next_filename", ATTACHMENT_FILENAME);
        sURIMatcher.addURI(AUTHORITY, "attachment/fetcher/#", ATTACHMENT_FETCHER);


        sURIMatcher.addURI(AUTHORITY, "generated_bitmap", GENERATED);
        sURIMatcher.addURI(AUTHORITY, "profile", PROFILE);
        sURIMatcher.addURI(AUTHORITY, "profile/temp", PROFILE_TEMP);


        sURIMatcher.addURI(AUTHORITY, "mms/#", MMS);
        sURIMatcher.addURI(AUTHORITY, "mms/notify/#", NOTIFY_MMS);



        sURIMatcher.addURI(AUTHORITY, "thread", THREADS);
        // thread/42 yields MESSAGE; thread/search is a text segment, and thread/draft/# and
        // thread/attachment/# are one level deeper, so none of them falls to this pattern.
        sURIMatcher.addURI(AUTHORITY, "thread/#", MESSAGE);
        sURIMatcher.addURI(AUTHORITY, "thread/draft/#", DRAFT);
        sURIMatcher.addURI(AUTHORITY, "thread/attachment/#", ATTACHMENT_THREAD_ID);
        sURIMatcher.addURI(AUTHORITY, "thread/search", THREAD_SEARCH);

        // search, thread_id, get_thread_id, count, names and bitmap are not digits, so registering
        // conversations/# first does not capture those paths.
        sURIMatcher.addURI(AUTHORITY, "conversations/#", CONVERSATIONS_ID);
        sURIMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        sURIMatcher.addURI(AUTHORITY, "conversations/search", CONVERSATION_SEARCH);
        sURIMatcher.addURI(AUTHORITY, "conversations/thread_id", GENERATE_THREAD_ID);
        sURIMatcher.addURI(AUTHORITY, "conversations/get_thread_id", GET_THREAD_ID);
        sURIMatcher.addURI(AUTHORITY, "conversations/attachment", ATTACHMENTS);
        sURIMatcher.addURI(AUTHORITY, "conversations/attachment/#", ATTACHMENT_LIST);
        sURIMatcher.addURI(AUTHORITY, "conversations/count", CONVERSATION_COUNT);
        sURIMatcher.addURI(AUTHORITY, "conversations/names", CONVERSATION_DATA);
        sURIMatcher.addURI(AUTHORITY, "conversations/names/#", CONVERSATION_DATA_WITH_ID);
        sURIMatcher.addURI(AUTHORITY, "conversations/bitmap", CONVERSTION_THUMBNIL);




        // ironicon/categories and ironicon/category differ by one letter and map to CATEGORIES and
        // CATEGORY; IroniconContract.Category builds both URIs.
        sURIMatcher.addURI(AUTHORITY, "ironicon", IRONICON);
        sURIMatcher.addURI(AUTHORITY, "ironicon/#", IRONICON_ID);
        sURIMatcher.addURI(AUTHORITY, "ironicon/categories", CATEGORIES);
        sURIMatcher.addURI(AUTHORITY, "ironicon/category", CATEGORY);
        sURIMatcher.addURI(AUTHORITY, "ironicon/category/#", CATEGORY_ID);
        sURIMatcher.addURI(AUTHORITY, "ironicon/category/icons/#", ICONS_CATEGORY_ID);
        sURIMatcher.addURI(AUTHORITY, "ironicon/history", HISTORY);



        sURIMatcher.addURI(AUTHORITY, "chooser_target", CHOOSER_TARGET);
        sURIMatcher.addURI(AUTHORITY, "shortcut_target", SHORTCUT_TARGETS);
    }



    static final String TEXT = "text";
    static final String BROADCAST = "broadcast";
    static final String CHOOSER_TARGET_SEARCH = "search_term";


    /**
     * Uses ContentUris to append the attachment's id as a final numeric segment; for example, id 7
     * adds /7 to AttachmentContract.CONTENT_URI.
     */
    static Uri getUri(Attachment attachment) {
        return ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, attachment.getId());
    }

}
