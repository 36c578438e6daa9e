/*
 * Reads and writes the app's settings and saved state in the default SharedPreferences, through
 * one wrapped instance and getter and setter methods over fixed string keys. Each getter supplies
 * its own default when its key is absent. Several getters translate what is stored: integer
 * indices become sort orders, typefaces, theme styles or time spans, comma-separated strings
 * become color or vibration arrays, and ringtone strings become Uris. Every write goes through
 * apply(), so the in-memory value changes at once and the disk write happens in the background.
 * Some methods share derived state: addColorToHistory rewrites the string that getColorHistory
 * parses, and the MMS retry delay is doubled by increaseMmsDelay, cleared by resetMmsDelay and
 * floored by getMmsDelay. MMS size limits come from the carrier configuration rather than from
 * preferences.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Accessor class to a shared preferences file that stores the preferences that Ironicons uses.
 */
@SuppressWarnings({"unused"})
class Preferences {
    // getColorHistory returns at most this many of the most recent colors, even when the stored
    // string holds more entries.
    private static final int MAX_COLOR_HISTORY = 10;

    // 1000 ms × 60 × 60 = 3,600,000 ms, which is the ceiling increaseMmsDelay applies when it
    // doubles the retry delay.
    private static final int MAX_MMS_DELAY = 1000 * 60 * 60; //60 mins

    // Each string value is the key under which a setting is stored on the device. Renaming a
    // constant is harmless, but changing its string makes existing installs lose that setting and
    // fall back to the getter's default.
    private static final String SIGNATURE = "signature",
            SHOW_CONTACT_PICTURES = "show_contact_pictures",
            SHOW_CONTACT_FULL_NAMES = "show_contact_full_names",
            HIDE_NSFW = "hide_nsfw",

    THREADS_TUTORIAL_SHOWN = "threads_tutorial_shown",
            THREAD_TUTORIAL_SHOWN = "thread_tutorial_shown",
            TERMS_ACCEPTED = "terms_accepted",
            APP_VERSION = "app_version",
            AUDIO_DIALOG_SHOWN = "audio_dialog_shown",

    APP_THEME = "m_app_theme",
            SELF_BUBBLE_COLOR = "self_bubble_color",

    // Notification settings
    NOTIFY = "preferences_notify",
            NOTIFY_VIBRATE = "notify_vibrate",
            VIBRATION_PATTERN = "vibration_pattern",
            RINGTONE = "ringtone",
            SEND_RINGTONE = "send_ringtone",
            LED_COLOR = "led_color",
            NOTIFY_LIGHTS = "notify_lights",
            NOTIFY_BLUETOOTH = "notify_bluetooth",
            PLAY_SEND_SOUND = "play_send_sound",
            NOTIFY_SOUND = "notify_sound",
            NOTIFY_WEARABLE = "notify_wearable",

    // Contact selection settings
    CONTACT_SORT_ORDER = "contact_sort_order",
            CONTACT_BUBBLE_SHOWN = "contact_bubble_shown",
            GROUP_BUBBLE_SHOWN = "group_bubble_shown",
            MOBILE_ONLY = "only_show_mobile_contacts",
            COUNTRY_CODE = "country_code",
            PHONE_CODE = "phone_code",
            SHOW_TRANSITIONS = "transitions_enabled",

    GCM_ID = "gcm_id",
            SECURITY_KEY = "key",

    //Shortcut
    SHORTCUT_CREATED = "shortcut_created",

    COLOR_HISTORY = "color_history",
            MESSAGE_DELAY = "message_delay",

    // Settings
    IRONICONS_NOTIFICATIONS = "ironicons_notifications",
            INSERT_IRONICONS = "enable_insert_contacts",
            CURRENT_IRONICON_CATEGORY = "current_ironicon_category",
            ENABLE_LINK_PREVIEW = "enable_link_preview",
            UPDATE_CONTACTS = "enable_update_contacts",

    LEGACY_IMPORTED = "legacy_imported",
            SYNC_LEGACY = "sync_legacy",

    // Registration
    REGISTRATION_STARTED = "registration_started",
            REGISTRATION_HASH = "registration_hash",
            REGISTRATION_CODE = "registration_code",
            REGISTRATION_NEEDED = "registration_needed",

    USER_NAME = "user_name",
            USER_EMAIL = "user_email",
            USER_NUMBER = "user_national_number",
            EMAIL_REGISTRATION_STARTED = "email_registration_started",
            REG_TIME = "reg_time",
            SUBSCRIPTION_ACTIVE = "subscription_active",
            SUBSCRIPTION_QUERIED = "subscription_queried",

            // Profile picture upload
    PROFILE_PIC_UPLOADED = "profile_pic_uploaded",

    // MMS settings
    MMS_AUTO_DOWNLOAD = "mms_auto_download",
            DOWNLOAD_WIFI_ONLY = "download_wifi_only",
            AUTO_SAVE_ATTACHMENTS = "auto_save_attachments",
            MMS_DELAY = "mms_delay",
            CURRENT_MMS_FOUND = "current_mms_found",
            RESPOND_GROUP_AS_MMS = "respond_group_as_mms",
            MMS_READ_REPORT = "read_report",
            SPLIT_MMS = "long_messages_mms",
            FLAG_SHOW_MOBILE_DATA_DIALOG = "show_mobile_data_dialog",

    ENABLE_POPUPS = "enable_popups",
            BACKGROUND_LOCATION = "background_location",
            LAYOUT_COLOR = "layout_color",
            TEXT_COLOR = "text_color",
            TEXT_FONT = "text_font",
            TEXT_BACKGROUND_COLOR = "text_background_color",
            TEXT_SIZE = "text_size",
            TEXT_JUSTIFICATION = "text_justification",
            TEXT_SHOW_OUTLINE = "show_outline",
            LAYOUT_FRAME_SIZE = "layout_frame_size",
            TILT_SHIFT_MODE = "tilt_shift_mode",
            TILT_SHIFT_LEVEL = "tilt_shift_level",
            TILT_SHIFT_SATURATION = "tilt_shift_saturation",
            TILT_SHIFT_RADIAL_FRACTION = "tilt_shift_radial_fraction",

    // Layout sizes
    PORTRAIT_KEYBOARD_HEIGHT = "portrait_keyboard_height1",
            LANDSCAPE_KEYBOARD_HEIGHT = "landscape_keyboard_height1",

    // Font Settings
    FONT = "font",
            FONT_OFFSET = "float_font_offset",
            BASE_EMOJI_DOWNLOADED = "base_emoji_downloaded",

    // Image paint settings
    PAINT_BRUSH_COLOR = "paint_brush_color",
            PAINT_BRUSH_SIZE = "paint_brush_size",
            PAINT_BRUSH_INTENSITY = "paint_brush_intensity",
            PAINT_BRUSH_STYLE = "paint_brush_style",

    FILL_THRESHOLD = "fill_threshold",
            FILL_COLOR = "fill_color",

            //Deleting messages
    DELETE_OLD_MESSAGES = "delete_old_messages",
            DELETE_OLD_MESSAGES_NUMBER = "delete_old_messages_number",
            DELETE_OLD_MESSAGES_UNIT = "delete_old_messages_unit",
            LAST_CAMERA = "last_camera",
            LAST_FLASH = "last_flash",
            VOLUME_AS_CAMERA_ENBALED = "volume_as_camera_enabled",
            VOLUME_CHANGES_FONT = "volume_changes_font",
            IS_DEFAULT_APP = "is_default_app",

    PROFILE_PIC = "profile_pic",
            PROFILE_URL = "profile_url",
            SEND_ERROR_LOGGED = "send_error_logged",
            RECEIVE_ERROR_LOGGED = "receive_error_logged";

    // Theme styles indexed by the integer stored under APP_THEME. getTheme indexes this array
    // directly, so stored values must stay within 0..8, and reordering entries changes the theme
    // of every existing install. Index 5 is Midnight, the same style getTheme returns when nothing
    // is stored.
    private static final int[] THEME_MAP = new int[]{
            R.style.Ironicons_Theme,
            R.style.Ironicons_Theme_Black,
            R.style.Ironicons_Theme_Maroon,
            R.style.Ironicons_Theme_Dark,
            R.style.Ironicons_Theme_Pink,
            R.style.Ironicons_Theme_Midnight,
            R.style.Ironicons_Theme_Silver,
            R.style.Ironicons_Theme_Red,
            R.style.Ironicons_Theme_Gray
    };

    // Popup variants kept in the same order as THEME_MAP, so one stored theme index picks matching
    // styles in both arrays.
    private static final int[] POPUP_THEME_MAP = new int[]{
            R.style.Ironicons_Theme_Popup,
            R.style.Ironicons_Theme_Black_Popup,
            R.style.Ironicons_Theme_Maroon_Popup,
            R.style.Ironicons_Theme_Dark_Popup,
            R.style.Ironicons_Theme_Pink_Popup,
            R.style.Ironicons_Theme_Midnight_Popup,
            R.style.Ironicons_Theme_Silver_Popup,
            R.style.Ironicons_Theme_Red_Popup,
            R.style.Ironicons_Theme_Gray_Popup
    };

    // The app's default SharedPreferences. Every getter and setter here reads or writes through
    // this one instance.
    private final SharedPreferences preferences;

    Preferences(final Context context) {
        // Taking the application context means the object holds no reference to a short-lived
        // Activity or Service. Instances built from any context of the app share the same
        // underlying preferences file.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    // Moves color to the front of the comma-separated history and removes any earlier copy, so
    // each value appears once. For example, with "-16776961,-65536" stored, adding -65536 stores
    // "-65536,-16776961".
    void addColorToHistory(int color) {
        // Every fully transparent color collapses to the single entry "0". For example, 0x00FF0000
        // and 0x0000FF00 are both recorded as 0.
        if (Color.alpha(color) == 0) {
            color = 0;
        }

        String colorHistoryString = preferences.getString(COLOR_HISTORY, "");
        // The copy into an ArrayList is required because Arrays.asList is fixed-size, and the
        // remove and add below would throw on it. On the first call "".split(",") yields [""], so
        // the join produces something like "-65536,". That trailing empty element is dropped again
        // when getColorHistory splits the string.
        List<String> split = new ArrayList<>(Arrays.asList(colorHistoryString.split(",")));
        // Removal compares the decimal strings, so an entry only matches if it was written in the
        // same String.valueOf form.
        split.remove(String.valueOf(color));
        split.add(0, String.valueOf(color));
        String join = TextUtils.join(",", split);
        preferences.edit().putString(COLOR_HISTORY, join).apply();

    }

    boolean getAudioDialogShown() {
        return preferences.getBoolean(AUDIO_DIALOG_SHOWN, false);
    }

    boolean getAutoSaveAttachments() {
        return preferences.getBoolean(AUTO_SAVE_ATTACHMENTS, false);
    }

    String getBackgroundLocation() {
        return preferences.getString(BACKGROUND_LOCATION, null);
    }

    int getBackgroundTextColor() {
        return preferences.getInt(TEXT_BACKGROUND_COLOR, Color.parseColor("#aa000000"));
    }

    String getCode() {
        return preferences.getString(REGISTRATION_CODE, null);
    }

    // Parses the history written by addColorToHistory into ints, newest first. An empty or absent
    // value gives an empty array.
    int[] getColorHistory() {
        String colorHistoryString = preferences.getString(COLOR_HISTORY, "");
        if (TextUtils.isEmpty(colorHistoryString)) {
            return new int[0];
        }
        String[] split = colorHistoryString.split(",");
        // A string made only of commas, such as ",", splits to an empty array because String.split
        // drops trailing empty strings.
        if (split.length == 0) {
            return new int[0];
        }
        int numToRead = Math.min(MAX_COLOR_HISTORY, split.length);
        int[] history = new int[numToRead];
        for (int i = 0; i < numToRead; i++) {
            // Opaque ARGB colors are stored as negative decimals (0xFFFF0000 is "-65536"), and
            // parseInt reads them back unchanged. A non-numeric entry throws NumberFormatException
            // to the caller.
            history[i] = Integer.parseInt(split[i]);
        }
        return history;
    }

    boolean getContactBubbleShown() {
        return preferences.getBoolean(CONTACT_BUBBLE_SHOWN, false);
    }

    // setContactSortOrder stores 1, 2 or 3. An absent key defaults to 1, and any other value also
    // gives FIRST_NAME.
    FragmentChooseContacts.SortOrder getContactSortOrder() {
        int order = preferences.getInt(CONTACT_SORT_ORDER, 1);
        switch (order) {
            case 1:
                return FragmentChooseContacts.SortOrder.FIRST_NAME;
            case 2:
                return FragmentChooseContacts.SortOrder.LAST_NAME;
            case 3:
                return FragmentChooseContacts.SortOrder.TIMES_CONTACTED;
            default:
                return FragmentChooseContacts.SortOrder.FIRST_NAME;
        }
    }

    // Defaults to "US". setCountryCode always stores the code upper-cased.
    String getCountryCode() {
        return preferences.getString(COUNTRY_CODE, "US");
    }

    boolean getCurrentMms() {
        return preferences.getBoolean(CURRENT_MMS_FOUND, false);
    }

    int getDeleteMessagesNumber() {
        return preferences.getInt(DELETE_OLD_MESSAGES_NUMBER, 2);
    }

    // Converts the message retention setting to milliseconds as count × unit length, where units
    // 0..4 are an hour, a day, a week, 30 days and 365 days. With the defaults (2, unit 3) this is
    // 2 × 30 × 86,400,000 = 5,184,000,000 ms. The arithmetic is in long, so large counts do not
    // overflow int.
    long getDeleteMessagesTime() {
        long multiplier = 0;
        long count = getDeleteMessagesNumber();
        switch (getDeleteMessagesUnit()) {
            case 0:
                multiplier = DateUtils.HOUR_IN_MILLIS;
                break;
            case 1:
                multiplier = DateUtils.DAY_IN_MILLIS;
                break;
            case 2:
                multiplier = DateUtils.WEEK_IN_MILLIS;
                break;
            case 3:
                multiplier = DateUtils.DAY_IN_MILLIS * 30;
                break;
            case 4:
                multiplier = DateUtils.DAY_IN_MILLIS * 365;
                break;
            default:
                // An unknown unit returns -1 instead of a span, so callers must check for it
                // before using the result as a duration.
                return -1;
        }
        return multiplier * count;
    }

    int getDeleteMessagesUnit() {
        return preferences.getInt(DELETE_OLD_MESSAGES_UNIT, 3);
    }

    boolean getDeleteOldMessages() {
        return preferences.getBoolean(DELETE_OLD_MESSAGES, false);
    }

    boolean getDownloadWifiOnly() {
        return preferences.getBoolean(DOWNLOAD_WIFI_ONLY, false);
    }

    String getEmail() {
        return preferences.getString(USER_EMAIL, "");
    }

    int getFillColor() {
        return preferences.getInt(FILL_COLOR, 0xffff0000);
    }

    int getFillThreshold() {
        return preferences.getInt(FILL_THRESHOLD, 30);
    }

    // Maps the stored index to a bundled asset font. Index 0, an absent key or any index outside
    // 1..12 gives Typeface.DEFAULT. Every call to createFromAsset loads a new Typeface from the
    // asset file.
    Typeface getFont(Context context) {
        switch (preferences.getInt(FONT, 0)) {
            case 1:
                return Typeface.createFromAsset(context.getAssets(), "tutorial_font.ttf");
            case 2:
                return Typeface.createFromAsset(context.getAssets(), "blackchancery.regular.ttf");
            case 3:
                return Typeface.createFromAsset(context.getAssets(), "edmunds.regular.ttf");
            case 4:
                return Typeface.createFromAsset(context.getAssets(), "underworld.ttf");
            case 5:
                return Typeface.createFromAsset(context.getAssets(), "qarmic_sans_abridged.ttf");
            case 6:
                return Typeface.createFromAsset(context.getAssets(), "travelingtypewriter.ttf");
            case 7:
                return Typeface.createFromAsset(context.getAssets(), "impact-opt.ttf");
            case 8:
                return Typeface.createFromAsset(context.getAssets(), "coolvetica.ttf");
            case 9:
                return Typeface.createFromAsset(context.getAssets(), "arial.ttf");
            case 10:
                return Typeface.createFromAsset(context.getAssets(), "domestic-manners.regular.ttf");
            case 11:
                return Typeface.createFromAsset(context.getAssets(), "komika.hand.ttf");
            case 12:
                return Typeface.createFromAsset(context.getAssets(), "badaboom.ttf");
            case 0:
            default:
                return Typeface.DEFAULT;
        }
    }

    float getFontOffset() {
        return preferences.getFloat(FONT_OFFSET, 1.0f);
    }

    String getGcmId() {
        return preferences.getString(GCM_ID, "");
    }

    boolean getGroupBubbleShown() {
        return preferences.getBoolean(GROUP_BUBBLE_SHOWN, false);
    }

    // Reads the saved keyboard height for the current orientation and clamps a negative value to
    // 0. That makes 0 the only "not yet recorded" value that getHeightForKeyboard has to test.
    private int getKeyboardHeight(Resources resources) {
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Math.max(preferences.getInt(PORTRAIT_KEYBOARD_HEIGHT, 0), 0);
        } else {
            return Math.max(preferences.getInt(LANDSCAPE_KEYBOARD_HEIGHT, 0), 0);
        }
    }

    // Returns the height setKeyboardHeight saved for the current orientation. When none is saved,
    // it returns the dimension resource for that orientation. The orientation is read again at
    // each call, so the result can change after a rotation.
    int getHeightForKeyboard(Resources resources) {
        int height = getKeyboardHeight(resources);
        if (height == 0) {
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                return resources.getDimensionPixelSize(R.dimen.keyboard_height);
            } else {
                return resources.getDimensionPixelSize(R.dimen.keyboard_height_landscape);
            }
        } else {
            return height;
        }
    }

    boolean getHideNsfw() {
        return preferences.getBoolean(HIDE_NSFW, false);
    }

    boolean getInsertContacts() {
        return preferences.getBoolean(INSERT_IRONICONS, true);
    }

    int getIroniconCategory() {
        return preferences.getInt(CURRENT_IRONICON_CATEGORY, 1);
    }

    boolean getIroniconsNotifications() {
        return preferences.getBoolean(IRONICONS_NOTIFICATIONS, true);
    }

    boolean getIsDefault() {
        return preferences.getBoolean(IS_DEFAULT_APP, false);
    }

    int getLastCamera() {
        return preferences.getInt(LAST_CAMERA, 0);
    }

    String getLastFlashMode() {
        return preferences.getString(LAST_FLASH, "auto");
    }

    int getLayoutColor() {
        return preferences.getInt(LAYOUT_COLOR, Color.DKGRAY);
    }

    int getLayoutFrameSize() {
        return preferences.getInt(LAYOUT_FRAME_SIZE, 16);
    }

    // The default comes from a color resource, so until a color is saved the LED color follows
    // that resource.
    int getLedColor(Context context) {
        return preferences.getInt(LED_COLOR, context.getResources().getColor(R.color.led_light_color));
    }

    boolean getLegacyImported() {
        return preferences.getBoolean(LEGACY_IMPORTED, false);
    }

    boolean getLinkPreviewEnabled() {
        return preferences.getBoolean(ENABLE_LINK_PREVIEW, true);
    }

    boolean getLongMms() {
        return preferences.getBoolean(SPLIT_MMS, true);
    }

    int getMessageDelay() {
        return preferences.getInt(MESSAGE_DELAY, 0);
    }

    boolean getMmsAutoDownload() {
        return preferences.getBoolean(MMS_AUTO_DOWNLOAD, true);
    }

    /**
     * Delay in ms before attempting to resend an MMS
     */
    long getMmsDelay() {
        // The stored value is floored at 120,000 ms (two minutes). An absent key, or the 0 written
        // by resetMmsDelay, therefore reads as 120,000.
        return Math.max(120000, preferences.getLong(MMS_DELAY, 0));
    }

    int getMmsHeight() {
        // getCarrierConfigValues may return null, and then 1944 pixels is used. The same 1944 is
        // also the fallback when the Bundle lacks the max-image-height key.
        Bundle carrierConfig = SmsManager.getDefault().getCarrierConfigValues();
        if (carrierConfig == null) {
            return 1944;
        }
        return carrierConfig.getInt(SmsManager.MMS_CONFIG_MAX_IMAGE_HEIGHT, 1944);
    }

    int getMmsSize() {
        // Same carrier-config lookup as getMmsHeight, for the maximum message size. The fallback
        // is 300 × 1024 = 307,200 bytes.
        Bundle carrierConfig = SmsManager.getDefault().getCarrierConfigValues();
        if (carrierConfig == null) {
            return 300 * 1024;
        }
        return carrierConfig.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 300 * 1024);
    }

    int getMmsWidth() {
        // Same lookup for the maximum image width, falling back to 2592 pixels.
        Bundle carrierConfig = SmsManager.getDefault().getCarrierConfigValues();
        if (carrierConfig == null) {
            return 2592;
        }
        return carrierConfig.getInt(SmsManager.MMS_CONFIG_MAX_IMAGE_WIDTH, 2592);
    }

    boolean getMobileOnly() {
        return preferences.getBoolean(MOBILE_ONLY, false);
    }

    String getName() {
        return preferences.getString(USER_NAME, "");
    }

    boolean getNotify() {
        return preferences.getBoolean(NOTIFY, true);
    }

    boolean getNotifyBluetooth() {
        return preferences.getBoolean(NOTIFY_BLUETOOTH, false);
    }

    boolean getNotifyLights() {
        return preferences.getBoolean(NOTIFY_LIGHTS, true);
    }

    boolean getNotifySound() {
        return preferences.getBoolean(NOTIFY_SOUND, true);
    }

    boolean getNotifyVibrate() {
        return preferences.getBoolean(NOTIFY_VIBRATE, false);
    }

    boolean getNotifyWearable() {
        return preferences.getBoolean(NOTIFY_WEARABLE, true);
    }

    long getNumber() {
        return preferences.getLong(USER_NUMBER, 0);
    }

    int getPaintBrushColor() {
        return preferences.getInt(PAINT_BRUSH_COLOR, 0xffff0000);
    }

    int getPaintBrushIntensity() {
        return preferences.getInt(PAINT_BRUSH_INTENSITY, 50);
    }

    int getPaintBrushSize() {
        return preferences.getInt(PAINT_BRUSH_SIZE, 25);
    }

    int getPaintBrushStyle() {
        return preferences.getInt(PAINT_BRUSH_STYLE, 0);
    }

    int getPhoneCode() {
        return preferences.getInt(PHONE_CODE, 0);
    }

    boolean getPlaySendSound() {
        return preferences.getBoolean(PLAY_SEND_SOUND, false);
    }

    String getProfilePicture() {
        return preferences.getString(PROFILE_PIC, null);
    }

    String getProfilePictureUrl() {
        return preferences.getString(PROFILE_URL, "");
    }

    boolean getReadReport() {
        return preferences.getBoolean(MMS_READ_REPORT, false);
    }

    String getRegistrationHash() {
        return preferences.getString(REGISTRATION_HASH, "");
    }

    boolean getRegistrationNeeded() {
        return preferences.getBoolean(REGISTRATION_NEEDED, false);
    }

    boolean getRegistrationStarted() {
        return preferences.getBoolean(REGISTRATION_STARTED, false);
    }

    long getRegistrationTime() {
        return preferences.getLong(REG_TIME, 0);
    }

    boolean getRespondGroupAsMMS() {
        return preferences.getBoolean(RESPOND_GROUP_AS_MMS, true);
    }

    Uri getRingtone() {
        String ringtone = preferences.getString(RINGTONE, "DEFAULT");
        // "DEFAULT" is both the value returned when the key is absent and a sentinel that
        // setRingtone can store. It maps to the system default notification sound Uri.
        if (ringtone != null && ringtone.equals("DEFAULT")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            // An empty string returns null. Any other value is parsed as a Uri string without
            // validation.
            return TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
        }
    }

    int getSelfBubbleColor() {
        return preferences.getInt(SELF_BUBBLE_COLOR, Color.parseColor("#007aff"));
    }

    Uri getSendRingtone(Context context) {
        String ringtone = preferences.getString(SEND_RINGTONE, null);
        if (TextUtils.isEmpty(ringtone)) {
            ringtone = "android.resource" + File.pathSeparator + File.separator + File.separator + context.getPackageName() + File.separator + R.raw.complete;
            return Uri.parse(ringtone);
        } else {
            return Uri.parse(ringtone);
        }
    }

    boolean getShowContactPictures() {
        return preferences.getBoolean(SHOW_CONTACT_PICTURES, true);
    }

    boolean getShowFullNames() {
        return preferences.getBoolean(SHOW_CONTACT_FULL_NAMES, true);
    }

    boolean getShowMobileDataFlag() {
        return preferences.getBoolean(FLAG_SHOW_MOBILE_DATA_DIALOG, false);
    }

    // The key is a string literal both here and in setShowSuggestions, so the two must be changed
    // together.
    boolean getShowSuggestions() {
        return preferences.getBoolean("show_suggestions", true);
    }

    boolean getShowTransitions() {
        return preferences.getBoolean(SHOW_TRANSITIONS, true);
    }

    String getSignature() {
        return preferences.getString(SIGNATURE, "");
    }

    boolean getSubscriptionActive() {
        return preferences.getBoolean(SUBSCRIPTION_ACTIVE, false);
    }

    boolean getSyncLegacy() {
        return preferences.getBoolean(SYNC_LEGACY, true);
    }

    boolean getTermsNotAccepted() {
        // Inverted flag: this is true until setTermsAccepted has stored true.
        return !preferences.getBoolean(TERMS_ACCEPTED, false);
    }

    int getTextColor() {
        return preferences.getInt(TEXT_COLOR, 0xff000000);
    }

    int getTextFont() {
        return preferences.getInt(TEXT_FONT, 0);
    }

    int getTextJustification() {
        return preferences.getInt(TEXT_JUSTIFICATION, 0);
    }

    int getTextShowOutlineColor() {
        return preferences.getInt(TEXT_SHOW_OUTLINE, 0xffffffff);
    }

    int getTextSize() {
        return preferences.getInt(TEXT_SIZE, -1);
    }

    int getTheme() {
        int theme = preferences.getInt(APP_THEME, -1);
        // -1, which is also the value returned when nothing is stored, gives Midnight. Any other
        // value is used directly as an index into THEME_MAP, so a stored value outside 0..8 throws
        // ArrayIndexOutOfBoundsException.
        return theme == -1 ? R.style.Ironicons_Theme_Midnight : THEME_MAP[theme];
    }

    int getThemeInt() {
        // Like getTheme, an unset theme is Midnight (index 5 of THEME_MAP).
        return preferences.getInt(APP_THEME, 5);
    }

    boolean getThreadTutorialShown() {
        return preferences.getBoolean(THREAD_TUTORIAL_SHOWN, false);
    }

    boolean getThreadsTutorialShown() {
        return preferences.getBoolean(THREADS_TUTORIAL_SHOWN, false);
    }

    int getTiltShiftLevel() {
        return preferences.getInt(TILT_SHIFT_LEVEL, 50);
    }

    public int getTiltShiftMode() {
        return preferences.getInt(TILT_SHIFT_MODE, 59);
    }

    float getTiltShiftRadialFraction() {
        return preferences.getFloat(TILT_SHIFT_RADIAL_FRACTION, 0.3f);
    }

    int getTiltShiftSaturation() {
        return preferences.getInt(TILT_SHIFT_SATURATION, 70);
    }

    boolean getUpdateContacts() {
        return preferences.getBoolean(UPDATE_CONTACTS, true);
    }

    private String getStringVibrationPattern() {
        return preferences.getString(VIBRATION_PATTERN, "");
    }

    // Parses a comma-separated list of longs. For example, "0,250,250,250" becomes {0, 250, 250,
    // 250}.
    long[] getVibrationPattern() {
        String pattern = getStringVibrationPattern();
        // Returns null for an empty or absent value instead of an empty array, so callers must
        // handle null.
        if (TextUtils.isEmpty(pattern)) {
            return null;
        }
        try {
            String[] split = pattern.split(",");
            long[] patt = new long[split.length];
            for (int i = 0; i < split.length; i++) {
                patt[i] = Long.parseLong(split[i]);
            }
            return patt;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    boolean getVolumeAsCameraEnabled() {
        return preferences.getBoolean(VOLUME_AS_CAMERA_ENBALED, false);
    }

    boolean getVolumeKeysChangeFont() {
        return preferences.getBoolean(VOLUME_CHANGES_FONT, true);
    }

    // Doubles the effective delay, which getMmsDelay has already floored at 120,000, and caps it
    // at MAX_MMS_DELAY. Starting from a reset, successive calls store 240,000, 480,000, 960,000
    // and 1,920,000, then 3,600,000 instead of 3,840,000, and stay at 3,600,000 after that.
    void increaseMmsDelay() {
        long mmsDelay = getMmsDelay();
        preferences.edit().putLong(MMS_DELAY, Math.min(mmsDelay * 2, MAX_MMS_DELAY)).apply();
    }

    boolean isRegistered() {
        // Both the GCM id and the registration hash default to "", so a fresh install reports
        // unregistered until both are non-empty.
        return !TextUtils.isEmpty(getGcmId()) && !TextUtils.isEmpty(getRegistrationHash());
    }

    void resetMmsDelay() {
        // Writing 0 reads back as 120,000 through the floor in getMmsDelay, so the next
        // increaseMmsDelay call starts doubling from two minutes.
        preferences.edit().putLong(MMS_DELAY, 0).apply();
    }

    void setAppVersion(final String version) {
        preferences.edit().putString(APP_VERSION, version).apply();
    }

    void setAudioDialogShown() {
        preferences.edit().putBoolean(AUDIO_DIALOG_SHOWN, true).apply();
    }

    void setAutoSaveAttachments(boolean value) {
        preferences.edit().putBoolean(AUTO_SAVE_ATTACHMENTS, value).apply();
    }

    // Before storing the new name, deletes the previous background file, whose name is resolved
    // relative to the app's private files directory. Passing null stores nothing under the key,
    // because putString with null removes it, and getBackgroundLocation then returns null.
    void setBackgroundLocation(Context context, final String location) {
        String current = getBackgroundLocation();
        if (!TextUtils.isEmpty(current)) {
            File file = new File(context.getFilesDir(), current);
            file.delete();
        }
        preferences.edit().putString(BACKGROUND_LOCATION, location).apply();
    }

    void setBackgroundTextColor(final int color) {
        preferences.edit().putInt(TEXT_BACKGROUND_COLOR, color).apply();
    }

    void setCode(final String code) {
        preferences.edit().putString(REGISTRATION_CODE, code).apply();
    }

    void setContactBubbleShown() {
        preferences.edit().putBoolean(CONTACT_BUBBLE_SHOWN, true).apply();
    }

    // Inverse of getContactSortOrder: FIRST_NAME, LAST_NAME and TIMES_CONTACTED are stored as 1, 2
    // and 3. A null order throws NullPointerException when the switch evaluates it.
    void setContactSortOrder(FragmentChooseContacts.SortOrder order) {
        switch (order) {
            case FIRST_NAME:
                preferences.edit().putInt(CONTACT_SORT_ORDER, 1).apply();
                break;
            case LAST_NAME:
                preferences.edit().putInt(CONTACT_SORT_ORDER, 2).apply();
                break;
            case TIMES_CONTACTED:
                preferences.edit().putInt(CONTACT_SORT_ORDER, 3).apply();
                break;
        }
    }

    void setCountryCode(final String code) {
        // Locale.US keeps the upper-casing independent of the device language, so for example a
        // Turkish locale cannot turn "i" into a dotted capital. "us" and "US" are stored alike. A
        // null code throws NullPointerException.
        preferences.edit().putString(COUNTRY_CODE, code.toUpperCase(Locale.US)).apply();
    }

    void setCurrentMms() {
        preferences.edit().putBoolean(CURRENT_MMS_FOUND, true).apply();
    }

    void setDefaultApp(boolean value) {
        preferences.edit().putBoolean(IS_DEFAULT_APP, value).apply();
    }

    void setDeleteMessagesNumber(int number) {
        preferences.edit().putInt(DELETE_OLD_MESSAGES_NUMBER, number).apply();
    }

    void setDeleteMessagesUnit(int unit) {
        preferences.edit().putInt(DELETE_OLD_MESSAGES_UNIT, unit).apply();
    }

    void setDeleteOldMessages(boolean value) {
        preferences.edit().putBoolean(DELETE_OLD_MESSAGES, value).apply();
    }

    void setDownloadWifiOnly(boolean value) {
        preferences.edit().putBoolean(DOWNLOAD_WIFI_ONLY, value).apply();
    }

    void setEmail(String email) {
        preferences.edit().putString(USER_EMAIL, email).apply();
    }

    void setEmailRegistrationStarted(boolean emailRegistrationStarted) {
        preferences.edit().putBoolean(EMAIL_REGISTRATION_STARTED, emailRegistrationStarted).apply();
    }

    void setFillColor(int fillColor) {
        preferences.edit().putInt(FILL_COLOR, fillColor).apply();
    }

    void setFillThreshold(int fillThreshold) {
        preferences.edit().putInt(FILL_THRESHOLD, fillThreshold).apply();
    }

    // The index should be one getFont recognizes (1..12 for bundled fonts, 0 for the default). The
    // FontHolder and DatabaseObserver refresh calls run before the new index is written.
    void setFont(int font) {
        FontHolder.refresh();
        DatabaseObserver.getInstance().refresh();
        preferences.edit().putInt(FONT, font).apply();
    }

    void setFontOffset(float o) {
        // Clamps the offset to the range 0.75..3 before storing. For example, 5 is stored as 3 and
        // 0.5 as 0.75. getFontOffset returns 1.0 when nothing has been stored.
        preferences.edit().putFloat(FONT_OFFSET, Math.max(0.75f, Math.min(3f, o))).apply();
    }

    void setGcmId(final String id) {
        preferences.edit().putString(GCM_ID, id).apply();
    }

    void setGroupBubbleShown() {
        preferences.edit().putBoolean(GROUP_BUBBLE_SHOWN, true).apply();
    }

    void setHideNsfw(boolean hideNsfw) {
        preferences.edit().putBoolean(HIDE_NSFW, hideNsfw).apply();
    }

    void setInsertContacts(boolean value) {
        preferences.edit().putBoolean(INSERT_IRONICONS, value).apply();
    }

    void setIroniconCategory(int category) {
        preferences.edit().putInt(CURRENT_IRONICON_CATEGORY, category).apply();
    }

    void setIroniconsNotifications(boolean value) {
        preferences.edit().putBoolean(IRONICONS_NOTIFICATIONS, value).apply();
    }

    void setKey(final String key) {
        preferences.edit().putString(SECURITY_KEY, key).apply();
    }

    // Stores under the key for the current orientation, the same key getHeightForKeyboard reads
    // back. A stored value of 0 or less makes getHeightForKeyboard use the dimension resource
    // instead.
    void setKeyboardHeight(Resources resources, int height) {
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            preferences.edit().putInt(PORTRAIT_KEYBOARD_HEIGHT, height).apply();
        } else {
            preferences.edit().putInt(LANDSCAPE_KEYBOARD_HEIGHT, height).apply();
        }
    }

    void setLastCamera(int camera) {
        preferences.edit().putInt(LAST_CAMERA, camera).apply();
    }

    void setLastFlash(String mode) {
        preferences.edit().putString(LAST_FLASH, mode).apply();
    }

    void setLayoutColor(int color) {
        preferences.edit().putInt(LAYOUT_COLOR, color).apply();
    }

    void setLayoutFrameSize(int size) {
        preferences.edit().putInt(LAYOUT_FRAME_SIZE, size).apply();
    }

    void setLegacyImported(boolean value) {
        preferences.edit().putBoolean(LEGACY_IMPORTED, value).apply();
    }

    void setLinkPreviewEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLE_LINK_PREVIEW, enabled).apply();
    }

    void setLongMms(boolean value) {
        preferences.edit().putBoolean(SPLIT_MMS, value).apply();
    }

    void setMessageDelay(int delay) {
        preferences.edit().putInt(MESSAGE_DELAY, delay).apply();
    }

    void setMmsAutoDownload(boolean mmsAutoDownload) {
        preferences.edit().putBoolean(MMS_AUTO_DOWNLOAD, mmsAutoDownload).apply();
    }

    void setMobileOnly(boolean value) {
        preferences.edit().putBoolean(MOBILE_ONLY, value).apply();
    }

    void setName(String name) {
        preferences.edit().putString(USER_NAME, name).apply();
    }

    void setNotify(boolean value) {
        preferences.edit().putBoolean(NOTIFY, value).apply();
    }

    void setNotifyBluetooth(boolean value) {
        preferences.edit().putBoolean(NOTIFY_BLUETOOTH, value).apply();
    }

    void setNotifySound(boolean value) {
        preferences.edit().putBoolean(NOTIFY_SOUND, value).apply();
    }

    void setNotifyVibrate(boolean value) {
        preferences.edit().putBoolean(NOTIFY_VIBRATE, value).apply();
    }

    void setNotifyWearable(boolean value) {
        preferences.edit().putBoolean(NOTIFY_WEARABLE, value).apply();
    }

    void setNumber(long number) {
        preferences.edit().putLong(USER_NUMBER, number).apply();
    }

    void setPaintBrushColor(int color) {
        preferences.edit().putInt(PAINT_BRUSH_COLOR, color).apply();
    }

    void setPaintBrushIntensity(int intensity) {
        preferences.edit().putInt(PAINT_BRUSH_INTENSITY, intensity).apply();
    }

    void setPaintBrushSize(int size) {
        preferences.edit().putInt(PAINT_BRUSH_SIZE, size).apply();
    }

    void setPaintBrushStyle(int style) {
        preferences.edit().putInt(PAINT_BRUSH_STYLE, style).apply();
    }

    void setPhoneCode(int code) {
        preferences.edit().putInt(PHONE_CODE, code).apply();
    }

    void setPlaySendRingtone(boolean value) {
        preferences.edit().putBoolean(PLAY_SEND_SOUND, value).apply();
    }

    void setProfilePicture(String location) {
        preferences.edit().putString(PROFILE_PIC, location).apply();
    }

    void setProfilePictureUploaded() {
        preferences.edit().putBoolean(PROFILE_PIC_UPLOADED, true).apply();
    }

    void setProfilePictureUrl(String profilePic) {
        preferences.edit().putString(PROFILE_URL, profilePic).apply();
    }

    void setReadReport(boolean value) {
        preferences.edit().putBoolean(MMS_READ_REPORT, value).apply();
    }

    void setReceiveErrorLogged() {
        preferences.edit().putBoolean(RECEIVE_ERROR_LOGGED, true).apply();
    }

    void setRegistrationHash(String registrationHash) {
        preferences.edit().putString(REGISTRATION_HASH, registrationHash).apply();
    }

    void setRegistrationNeeded(boolean registrationNeeded) {
        preferences.edit().putBoolean(REGISTRATION_NEEDED, registrationNeeded).apply();
    }

    void setRegistrationStarted(boolean registrationStarted) {
        preferences.edit().putBoolean(REGISTRATION_STARTED, registrationStarted).apply();
    }

    void setRegistrationTime(Long regTime) {
        // The parameter is a boxed Long, so passing null throws NullPointerException when it is
        // unboxed for putLong.
        preferences.edit().putLong(REG_TIME, regTime).apply();
    }

    void setRespondGroupAsMMS(boolean value) {
        preferences.edit().putBoolean(RESPOND_GROUP_AS_MMS, value).apply();
    }

    void setRingtone(final String ringtone) {
        // Store "DEFAULT" for the system notification sound. Storing "" makes getRingtone return
        // null, and any other string is parsed as a Uri when read.
        preferences.edit().putString(RINGTONE, ringtone).apply();
    }

    void setSelfBubbleColor(final int selfBubbleColor) {
        preferences.edit().putInt(SELF_BUBBLE_COLOR, selfBubbleColor).apply();
    }

    void setSendErrorLogged() {
        preferences.edit().putBoolean(SEND_ERROR_LOGGED, true).apply();
    }

    void setSendRingtone(String ringtone) {
        // A null or empty value makes getSendRingtone fall back to the bundled raw sound.
        preferences.edit().putString(SEND_RINGTONE, ringtone).apply();
    }

    void setShowContactPictures(boolean showContactPictures) {
        preferences.edit().putBoolean(SHOW_CONTACT_PICTURES, showContactPictures).apply();
    }

    void setShowFullNames(boolean showFullNames) {
        preferences.edit().putBoolean(SHOW_CONTACT_FULL_NAMES, showFullNames).apply();
    }

    void setShowSuggestions(boolean showSuggestions) {
        preferences.edit().putBoolean("show_suggestions", showSuggestions).apply();
    }

    void setShowTransitions(boolean showTransitions) {
        preferences.edit().putBoolean(SHOW_TRANSITIONS, showTransitions).apply();
    }

    void setSignature(final String signature) {
        preferences.edit().putString(SIGNATURE, signature).apply();
    }

    void setSubscriptionActive(boolean subscriptionActive) {
        preferences.edit().putBoolean(SUBSCRIPTION_ACTIVE, subscriptionActive).apply();
    }

    void setSyncLegacy(boolean value) {
        preferences.edit().putBoolean(SYNC_LEGACY, value).apply();
    }

    void setTermsAccepted() {
        preferences.edit().putBoolean(TERMS_ACCEPTED, true).apply();
    }

    void setTextColor(int color) {
        preferences.edit().putInt(TEXT_COLOR, color).apply();
    }

    void setTextFont(int font) {
        preferences.edit().putInt(TEXT_FONT, font).apply();
    }

    void setTextJustification(int justification) {
        preferences.edit().putInt(TEXT_JUSTIFICATION, justification).apply();
    }

    void setTextShowOutline(int show) {
        preferences.edit().putInt(TEXT_SHOW_OUTLINE, show).apply();
    }

    void setTextSize(int size) {
        preferences.edit().putInt(TEXT_SIZE, size).apply();
    }

    void setTheme(int theme) {
        // The value must be -1 or an index 0..8 into THEME_MAP, because getTheme uses it as an
        // array index without range checking.
        preferences.edit().putInt(APP_THEME, theme).apply();
    }

    void setThreadTutorialShown() {
        preferences.edit().putBoolean(THREAD_TUTORIAL_SHOWN, true).apply();
    }

    void setTiltShiftLevel(int type) {
        preferences.edit().putInt(TILT_SHIFT_LEVEL, type).apply();
    }

    void setTiltShiftMode(int mode) {
        preferences.edit().putInt(TILT_SHIFT_MODE, mode).apply();
    }

    void setTiltShiftSaturation(int saturation) {
        preferences.edit().putInt(TILT_SHIFT_SATURATION, saturation).apply();
    }

    void setTiltShiftRadialFraction(float fraction) {
        preferences.edit().putFloat(TILT_SHIFT_RADIAL_FRACTION, fraction).apply();
    }

    void setUpdateContacts(boolean value) {
        preferences.edit().putBoolean(UPDATE_CONTACTS, value).apply();
    }

    void setVibrationPattern(String pattern) {
        // The value should be in the comma-separated form that getVibrationPattern parses. Any
        // malformed entry makes the whole stored pattern read back as null.
        preferences.edit().putString(VIBRATION_PATTERN, pattern).apply();
    }

    void setVolumeAsCameraEnabled(boolean enabled) {
        preferences.edit().putBoolean(VOLUME_AS_CAMERA_ENBALED, enabled).apply();
    }

    void setVolumeKeysChangeFont(boolean value) {
        preferences.edit().putBoolean(VOLUME_CHANGES_FONT, value).apply();
    }

    void showMobileDataFlag() {
        // Only ever stores true. getShowMobileDataFlag returns false until this has been called.
        preferences.edit().putBoolean(FLAG_SHOW_MOBILE_DATA_DIALOG, true).apply();
    }

}
