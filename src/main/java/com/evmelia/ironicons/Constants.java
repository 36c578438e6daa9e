/*
 * Holds the string keys the app uses for intent actions, extras, URI schemes and share-target
 * categories, plus integer base values. It also has a few factories that package those keys into
 * intents. getTtsIntent and getVoiceReplyIntent wrap a MessageContainer for TtsService and
 * VoiceReplyActivity. createShortcutToContacts asks the launcher, by broadcast, to pin a shortcut
 * that reopens MainActivity on a contact list.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

class Constants {
    // Intent data
    static final String SCHEME_IRONICONS = "ironicons";
    /**
     * The singular and plural schemes are separate values, so code matching a URI scheme has to
     * check the one it expects.
     */
    static final String SCHEME_IRONICON = "ironicon";
    static final String ACTION_NOTIFY_MMS = "com.evmelia.ironicons.notify_mms_received";
    static final String NEW_IRONICONS = "com.evmelia.ironicons.new_ironicons_downloaded";
    static final String NEW_IRONICON = "com.evmelia.ironicons.ironicon_downloaded";
    static final String NEW_IRONICON_DOWNLOAD_FAIL = "com.evmelia.ironicons.IRONICONS_DOWNLOAD_FAIL";
    static final String NEW_IRONICON_UPLOAD_FAIL = "com.evmelia.ironicons.NEW_IRONICON_UPLOAD_FAIL";
    public static final String URL = "com.evmelia.ironicons.url";
    static final String REGISTRATION_CODE = "com.evmelia.ironicons.REGISTRATION_CODE";
    static final String ACTION_REGISTRATION_COMPLETE = "com.evmelia.ironicons.REGISTRATION_COMPLETE";
    static final String ACTION_REGISTRATION_FAIL = "com.evmelia.ironicons.ACTION_REGISTRATION_FAIL";
    static final String ACTION_DOWNLOAD_ATTACHMENT = "com.evmelia.ironicons.download_attachment";
    static final String ACTION_REGISTRATION = "com.evmelia.ironicons.registration_action";
    static final String ACTION_FORWARD = "com.evmelia.ironicons.forward_action";
    static final String ACTION_VIEW_IRONICON = "com.evmelia.ironicons.ACTION_VIEW_IRONICONS";
    static final String ACTION_FORWARD_IMAGE = "com.evmelia.ironicons.forward_image_action";
    static final String ACTION_VIEW_CONTACTS = "com.evmelia.ironicons.ACTION_VIEW_CONTACTS";
    static final String ACTION_VIEW_CONTACT = "com.evmelia.ironicons.view_contact";
    static final String ACTION_VIEW_THREAD = "com.evmelia.ironicons.view_thread_action";
    static final String ACTION_IMAGE_VIEWER = "com.evmelia.ironicons.image_viewer_action";
    static final String ACTION_ADD_IRONICONS = "com.evmelia.ironicons.add_ironicons";
    static final String ACTION_DELIVERED_SMS = "com.evmelia.ironicons.ACTION_SMS_DELIVERED";
    static final String ACTION_SENT_SMS = "com.evmelia.ironicons.ACTION_SMS_SENT";
    static final String ACTION_RESEND_MESSAGE = "com.evmelia.ironicons.ACTION_RESEND_MESSAGE";
    static final String ACTION_COMPOSE = "com.evmelia.ironicons.ACTION_COMPOSE_MESSAGE";
    static final String ACTION_MARK_AS_READ = "com.evmelia.ironicons.MARK_AS_READ";
    static final String ACTION_REPLY = "com.evmelia.ironicons.REPLY";
    /**
     * Same text as the platform's Intent.ACTION_MAIN.
     */
    static final String ACTION_MAIN = "android.intent.action.MAIN";
    static final String ACTION_MAIN_RUNNING = "com.evmelia.ironicons.ACTION_MAIN_RUNNING";
    static final String ACTION_SETTINGS = "com.evmelia.ironicons.ACTION_SETTINGS";
    public static final String ACTION_VIEW_ATTACHMENT = "com.evmelia.ironicons.view_attachment";
    static final String ACTION_FORCE_DOWNLOAD = "com.evmelia.ironicons.ACTION_FORCE_DOWNLOAD";
    static final String ACTION_FORCE_DOWNLOAD_MMS = "com.evmelia.ironicons.ACTION_FORCE_DOWNLOAD_MMS";
    static final String ACTION_STORE = "com.evmelia.ironicons.ACTION_STORE";
    static final String ACTION_SET_CONTACT_IMAGE = "com.evmelia.ironicons.ACTION_SET_CONTACT_IMAGE";
    static final String EXTRA_TTS_SERVICE = "com.evmelia.ironicons.EXTRA_TTS_SERVICE";
    public static final String FLASH = "com.evmelia.ironicons.flash";


    static final String CATEGORY = "com.evmelia.ironicons.CATEGORY";
    /**
     * CommonUtilities.getCategory attaches these to share shortcuts; they only match a share
     * target declared with the same category strings.
     */
    static final String SHARE_CATEGORIES_IMAGE = "com.evmelia.ironicons.category.IMAGE_SHARE_TARGET";
    static final String SHARE_CATEGORIES_AUDIO = "com.evmelia.ironicons.category.AUDIO_SHARE_TARGET";
    static final String SHARE_CATEGORIES_VIDEO = "com.evmelia.ironicons.category.VIDEO_SHARE_TARGET";
    static final String SHARE_CATEGORIES_PDF = "com.evmelia.ironicons.category.PDF_SHARE_TARGET";
    static final String SHARE_CATEGORIES_TEXT = "com.evmelia.ironicons.category.TEXT_SHARE_TARGET";


    static final String MESSAGE = "com.evmelia.ironicons.MESSAGE";
    static final String COMPOSE_DATA = "com.evmelia.ironicons.compose_data";



    static final String MESSAGE_ID = "com.evmelia.ironicons.message_id";
    static final String THREAD_ID = "com.evmelia.ironicons.thread_id";
    static final String CODEPOINT = "com.evmelia.ironicons.codepoint";
    static final String CONTACT = "com.evmelia.ironicons.contact";
    static final String LOCATION = "com.evmelia.ironicons.location";
    static final String ATTACHMENT = "com.evmelia.ironicons.mAttachment";
    static final String ATTACHMENT_ID = "com.evmelia.ironicons.attachment_id";
    static final String SCROLL_TO_ID = "com.evmelia.ironicons.SCROLL_TO_ID";
    static final String ALLOW_MULTIPLE = "com.evmelia.ironicons.allow_mutliple";
    static final String RETRY_DELAY = "com.evmelia.ironicons.retry_delay";
    static final String CONTACT_LIST = "com.evmelia.ironicons.contact_list";
    static final String ATTACHMENT_LIST = "com.evmelia.ironicons.attachment_list";
    /**
     * Extra key for the composed recipient string carried by ACTION_VIEW_CONTACTS shortcuts, both
     * here and in CommonUtilities.setFrequentContacts.
     */
    static final String CONTACTS_LIST_STRING = "com.evmelia.ironicons.EXTRA_CONTACT_LIST_STRING";
    /**
     * Used together with CONTACTS_LIST_NUMBERS in the ACTION_SEND share shortcuts built by
     * CommonUtilities.setMimetypes.
     */
    static final String CONTACTS_LIST_NAMES = "com.evmelia.ironicons.contact_list_names";
    static final String CONTACTS_LIST_NUMBERS = "com.evmelia.ironicons.contact_list_numbers";
    static final String THUMB_LOCATION = "com.evmelia.ironicons.thumb_location";
    static final String MOBILE_DATA_INTENT = "com.evmelia.ironicons.mobile_data_intent";
    static final String PROFILE_TRANSITION_NAME = "profile_transition_name";
     /**
      * A format pattern rather than a key: String.format with an integer index yields keys such as
      * "attachment_0".
      */
     static final String SHARED_ATTACHMENT = "attachment_%d";
    static final String ACTION_SEND_MMS = "com.evmelia.ironicons.action_send_mms";
    static final String DOWNLOAD_MMS = "com.evmelia.ironicons.download_mms";
    static final String ACTION = "action";
    static final String EXTRA_VOICE_REPLY = "com.evmelia.ironicons.EXTRA_VOICE_REPLY";
    /**
     * Private because only getVoiceReplyIntent sets this action.
     */
    private static final String ACTION_VOICE_REPLY = "com.evmelia.ironicons.ACTION_VOICE_REPLY";


    /**
     * Fourteen distinct integer bases, spaced 10000 apart from 100000 to 230000; a new one must
     * not reuse any of these values.
     */
    public static final int REPLY_ENTRY_POINT = 200000;
    public static final int VOICE_REPLY_ENTRY_POINT = 220000;
    public static final int WEARABLE_ENTRY_POINT = 210000;
    public static final int TTS_ENTRY_POINT = 230000;
    static final int ATTACHMENT_ENTRY_POINT = 150000;
    static final int ATTACHMENT_GIPHY_ENTRY_POINT = 160000;
    static final int ATTACHMENT_HOLDER_FOLDER_ENTRY_POINT = 140000;
    static final int ATTACHMENT_HOLDER_ENTRY_POINT = 130000;
    static final int ATTACHMENT_CHOOSER_FOLDER_ENTRY_POINT = 120000;
    static final int ATTACHMENT_CHOOSER_ENTRY_POINT = 110000;
    static final int THREADS_CONTACT_ID_ENTRY_POINT = 170000;
    static final int CONTACT_ID_ENTRY_POINT = 100000;
    static final int ATTACHMENT_VIEWER_ENTRY_POINT = 180000;
    public static final int READ_ENTRY_POINT = 190000;

    /**
     * The private constructor keeps the class static-only.
     */
    private Constants() {
        //utility class
    }

    /**
     * Builds an explicit TtsService intent that carries the message under MESSAGE, with
     * EXTRA_TTS_SERVICE as its action; the caller decides how to start it. MessageContainer must
     * be a type that Intent.putExtra accepts.
     */
    public static Intent getTtsIntent(Context context, MessageContainer message) {
        Intent ttsIntent = new Intent(context, TtsService.class);
        ttsIntent.putExtra(Constants.MESSAGE, message);
        ttsIntent.setAction(Constants.EXTRA_TTS_SERVICE);
        return ttsIntent;
    }

    static Intent getVoiceReplyIntent(Context context, MessageContainer message) {
        // Explicit VoiceReplyActivity intent carrying the message under MESSAGE;
        // FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity context such as a service or
        // receiver.
        Intent voiceReplyIntent = new Intent(context, VoiceReplyActivity.class);
        voiceReplyIntent.setAction(Constants.ACTION_VOICE_REPLY);
        voiceReplyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        voiceReplyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        voiceReplyIntent.putExtra(Constants.MESSAGE, message);
        voiceReplyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return voiceReplyIntent;
    }



    static void createShortcutToContacts(Context context, ContactList contactList, Bitmap bitmap) {
        Intent shortcutIntent = new Intent(context, MainActivity.class);

        // The shortcut is started from the launcher, so NEW_TASK starts a task and CLEAR_TOP drops
        // activities above an existing MainActivity.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        shortcutIntent.setAction(Constants.ACTION_VIEW_CONTACTS);
        Bundle bundle = new Bundle();
        // The recipient string is composed before getContactExtras runs, while the title below is
        // read after it.
        bundle.putString(Constants.CONTACTS_LIST_STRING, contactList.composeRecipients(context));
        shortcutIntent.putExtras(bundle);

        // Title
        Contacts.getContactExtras(context, contactList);
        String shortcutTitle = contactList.getName();
        // When the list has no name, the title is built from member names using the user's
        // full-name preference.
        if (TextUtils.isEmpty(shortcutTitle))
            shortcutTitle = contactList.getListNames(context, new Preferences(context).getShowFullNames());
        // Intent
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutTitle);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        // Uses the legacy launcher broadcast, where "duplicate" false asks for no second copy; the
        // toast appears right after sending, whatever the launcher does with the request.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        context.sendBroadcast(addIntent);
        Toast.makeText(context.getApplicationContext(), R.string.shortcut_added, Toast.LENGTH_SHORT).show();
    }

}
