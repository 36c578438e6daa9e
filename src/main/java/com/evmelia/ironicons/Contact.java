/*
 * Holds one address-book entry's ids, display name and per-contact settings, and carries them
 * across processes by packing the stored fields into a single Bundle under fixed string keys.
 * Subclasses override the compose, type and MMS hooks, which here return the name, an empty string
 * or null. getName, getFirstName, composeForDb and compareTo build on those hooks, so a subclass
 * changes naming and ordering through them. writeToParcel(Bundle) and init(Bundle) must agree on
 * keys, and clone copies through the setters so subclass overrides run on the copy.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Contact implements Parcelable, Comparable<Contact> {

    /**
     * Matched against the whole name: the lazy first group takes everything before an optional
     * final whitespace-separated word, so "Anna Maria Lee" gives group 1 "Anna Maria" and the
     * single word "Anna" gives "Anna".
     */
    private static final Pattern FIRST_NAME_MATCHER = Pattern.compile("(.*?)(\\s([^\\s]*))?$");

    /**
     * Raw id and contact id start at this value, so a contact built without an id reports as not
     * in the database until either is set to zero or more.
     */
    static int NO_CONTACT_ID = -1;

    /**
     * Bundle keys shared by writeToParcel(Bundle) and init(Bundle); both methods must use the same
     * key for each field or values are lost on the round trip.
     */
    private static final String USER_RAW_ID = "raw_id";
    private static final String USER_CONTACT_ID = "contact_id";
    private static final String USER_NAME = "name";
    private static final String USER_LOOKUP_KEY = "lookup_key";
    private static final String STARRED = "starred";
    private static final String USER_THUMBNAIL_LOCATION = "thumbnail_location";

    private static final String BLOCKED = "blocked";
    private static final String MUTED = "muted";

    private static final String BUBBLE_COLOR = "bubble_color";
    private static final String LED_COLOR = "led_color";
    private static final String RINGTONE = "ringtone";
    private static final String SIGNATURE = "signature";
    private static final String VIBRATION_PATTERN = "vibration_pattern";
    private static final String WALLPAPER_LOCATION = "wallpaper_location";

    private static final String FIRST_NAME = "first_name";
    private static final String FAMILY_NAME = "family_name";
    private static final String TIMES_CONTACTED = "times_contacted";

    /**
     * Icon data, bitmap and icon location live only in memory: neither Bundle method writes them,
     * and clone copies only the bitmap.
     */
    private byte[] iconData;
    private Bitmap bitmap;
    private String iconLocation;
    /**
     * Both ids start at NO_CONTACT_ID, so isInDatabase counts a new contact as absent.
     */
    private int raw_id = NO_CONTACT_ID;
    private int contactId = NO_CONTACT_ID;
    private String name = "";
    private String lookupKey = "";
    private boolean starred = false;
    private String thumbnailLocation;
    private boolean blocked = false;
    private boolean muted;
    /**
     * A value of 0 in ledColor or bubbleColor means unset; getLedColor(Context) and
     * getBubbleColor(Context) then use a fallback.
     */
    private int ledColor = 0;
    private int bubbleColor = 0;
    private String ringtone;
    private String signature = "";
    /**
     * isSelf, extras_loaded and type are not written to the Bundle, so an instance rebuilt from a
     * Parcel has them false or zero.
     */
    private boolean isSelf;
    private boolean extras_loaded;
    private String first_name = "";
    private String family_name = "";
    private int type;
    private int timesContacted;
    private String vibration_pattern = "";
    private String wallpaper_location = "";

    Contact() {
    }

    boolean areExtrasLoaded() {
        return this.extras_loaded;
    }

    boolean isFeedback() {
        return false;
    }

    boolean isMobile() {
        return false;
    }

    String compose(Context context) {
        return this.name;
    }

    String composeForMms(Context context) {
        return "";
    }

    /**
     * Feedback is tested before self, so an entry that is both stores the feedback token;
     * otherwise the sort key is stored.
     */
    String composeForDb() {
        if (isFeedback()) {
            return "<feedback-token>";
        }
        return isSelf() ? "<self-token>" : composeForSort();
    }

    String composeForSearch() {
        return this.name;
    }

    String composeForSend(Context context) {
        return "";
    }

    String composeForSort() {
        return this.name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    int getBackground(Context context) {
        // Gives each display name a stable color: absolute hash modulo palette size, e.g. a hash
        // of -7 with 5 colors gives index 2.
        return ContactHelper.BACKGROUND_COLORS[Math.abs(getName(context).hashCode()) % ContactHelper.BACKGROUND_COLORS.length];
    }

    Bitmap getBitmap() {
        return this.bitmap;
    }

    int getBubbleColor() {
        return this.bubbleColor;
    }

    int getContactId() {
        return this.contactId;
    }

    Uri getContactUri() {
        return ContactsContract.Contacts.getLookupUri(this.contactId, this.lookupKey);
    }

    String getType(Context context) {
        return null;
    }

    String getFamilyName() {
        return TextUtils.isEmpty(this.family_name) ? "" : this.family_name;
    }

    String getFirstName(Context context) {
        // With no name the MMS address stands in; here that is an empty string, while ContactCode
        // returns its code.
        if (TextUtils.isEmpty(name)) {
            return composeForMms(context);
        }
        Matcher matched = FIRST_NAME_MATCHER.matcher(name);
        if (matched.matches()) {
            String found = matched.group(1);
            // Keeps the whole name when the prefix holds a dot or is shorter than three
            // characters: "Jo Smith" yields "Jo", which is too short, so "Jo Smith" is returned.
            if (found.contains(".") || found.length() < 3) {
                return name;
            }
            return matched.group(1);
        }
        return name;
    }

    byte[] getIconData() {
        return this.iconData;
    }

    String getIconLocation() {
        return this.iconLocation;
    }

    int getLedColor(Context context) {
        // Zero means no per-contact color, so the Preferences value is read instead;
        // getSignature(Context) does the same for an empty signature.
        return this.ledColor == 0 ? new Preferences(context).getLedColor(context) : this.ledColor;
    }

    String getLookupKey() {
        return this.lookupKey;
    }

    String getName(Context context) {
        // Falls back to compose(context) when no name is set, then turns a null or empty result
        // into an empty string, so callers never receive null.
        String newName = TextUtils.isEmpty(name) ? this.compose(context) : name;
        return TextUtils.isEmpty(newName) ? "" : newName;
    }

    String getRealName() {
        return this.name;
    }

    int getRawId() {
        return this.raw_id;
    }

    String getRingtone() {
        return this.ringtone;
    }

    String getSignature(Context context) {
        return TextUtils.isEmpty(this.signature) ? new Preferences(context).getSignature() : this.signature;
    }

    String getStringVibrationPattern() {
        return this.vibration_pattern;
    }

    String getThumbnailLocation() {
        return this.thumbnailLocation;
    }

    int getTimesContacted() {
        return this.timesContacted;
    }

    int getType() {
        return this.type;
    }

    long[] getVibrationPattern() {
        // Parses a comma-separated list of longs, e.g. "0,250,100" becomes {0, 250, 100}; an empty
        // or null string, or any entry that fails to parse such as " 250" with a space, yields
        // null.
        if (TextUtils.isEmpty(this.vibration_pattern)) {
            return null;
        }
        try {
            String[] sPattern = this.vibration_pattern.split(",");
            long[] vibration = new long[sPattern.length];
            for (int x = 0; x < sPattern.length; x++) {
                vibration[x] = Long.parseLong(sPattern[x]);
            }
            return vibration;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    String getWallpaperLocation() {
        return this.wallpaper_location;
    }

    Uri insertIntoContacts(Context context) {
        return null;
    }

    /**
     * Reads the keys written by writeToParcel(Bundle); missing int and boolean keys give 0 and
     * false, missing string keys give null except the name, which defaults to empty. Fields are
     * assigned directly, so setter logic such as the self-token check in setLookupKey does not
     * run.
     */
    void init(Bundle data) {
        name = data.getString(USER_NAME, "");
        raw_id = data.getInt(USER_RAW_ID);
        contactId = data.getInt(USER_CONTACT_ID);
        lookupKey = data.getString(USER_LOOKUP_KEY);
        starred = data.getBoolean(STARRED);
        thumbnailLocation = data.getString(USER_THUMBNAIL_LOCATION);
        blocked = data.getBoolean(BLOCKED);
        muted = data.getBoolean(MUTED);
        bubbleColor = data.getInt(BUBBLE_COLOR);
        ledColor = data.getInt(LED_COLOR);
        ringtone = data.getString(RINGTONE);
        signature = data.getString(SIGNATURE);

        timesContacted = data.getInt(TIMES_CONTACTED);

        family_name = data.getString(FAMILY_NAME);
        first_name = data.getString(FIRST_NAME);

        vibration_pattern = data.getString(VIBRATION_PATTERN);
        wallpaper_location = data.getString(WALLPAPER_LOCATION);
    }

    boolean isBlocked() {
        // The user's own entry is never reported as blocked, whatever the stored flag.
        return !isSelf && blocked;
    }

    boolean isInDatabase() {
        return contactId >= 0 || raw_id >= 0;
    }

    boolean isMuted() {
        return muted;
    }

    boolean isSelf() {
        return isSelf;
    }

    boolean isStarred() {
        return starred;
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    Contact setBlocked(boolean blocked) {
        this.blocked = blocked;
        return this;
    }

    Contact setBubbleColor(int color) {
        this.bubbleColor = color;
        return this;
    }

    Contact setContactId(int id) {
        this.contactId = id;
        return this;
    }

    void setExtrasLoaded() {
        this.extras_loaded = true;
    }

    Contact setFamilyName(String name) {
        this.family_name = name;
        return this;
    }

    Contact setFirstName(String name) {
        this.first_name = name;
        return this;
    }

    Contact setIconData(byte[] bytes) {
        this.iconData = bytes;
        return this;
    }

    Contact setIconLocation(String location) {
        this.iconLocation = location;
        return this;
    }

    Contact setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
        return this;
    }

    Contact setIsStarred(boolean isStarred) {
        this.starred = isStarred;
        return this;
    }

    Contact setLedColor(int color) {
        this.ledColor = color;
        return this;
    }

    Contact setLookupKey(String key) {
        this.lookupKey = key;
        // The key must not be null, since equals is called on it. The self token turns isSelf on;
        // any other key leaves it unchanged rather than clearing it.
        if (key.equals("<self-token>")) {
            this.isSelf = true;
        }
        return this;
    }

    Contact setMuted(boolean muted) {
        this.muted = muted;
        return this;
    }

    Contact setName(String name) {
        this.name = name == null ? "" : name;
        return this;
    }

    Contact setRawId(int id) {
        this.raw_id = id;
        return this;
    }

    Contact setRingtone(String ringtone) {
        this.ringtone = ringtone;
        return this;
    }

    Contact setSignature(String signature) {
        this.signature = signature;
        return this;
    }

    Contact setThumbnailLocation(String location) {
        this.thumbnailLocation = location;
        return this;
    }

    void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }

    Contact setType(int type) {
        this.type = type;
        return this;
    }

    Contact setVibrationPattern(String string) {
        this.vibration_pattern = string;
        return this;
    }

    Contact setWallpaperLocation(String location) {
        this.wallpaper_location = location;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Id: ").append(contactId).append("\n");
        builder.append("Raw id: ").append(raw_id).append("\n");
        builder.append("Lookup Key: ").append(lookupKey).append("\n");
        builder.append("Name: ").append(name).append("\n");
        builder.append("First name: ").append(first_name).append("\n");
        builder.append("Last name: ").append(family_name).append("\n");
        builder.append("Compose: ").append(composeForSort()).append("\n");
        builder.append("Thumb: ").append(thumbnailLocation);
        return builder.toString();
    }

    /**
     * Writes each field that init(Bundle) reads, under the same key; a field added to one method
     * must be added to the other.
     */
    void writeToParcel(Bundle dest) {
        dest.putString(USER_NAME, name);
        dest.putInt(USER_RAW_ID, raw_id);
        dest.putInt(USER_CONTACT_ID, contactId);
        dest.putString(USER_LOOKUP_KEY, lookupKey);
        dest.putBoolean(STARRED, starred);
        dest.putString(USER_THUMBNAIL_LOCATION, thumbnailLocation);
        dest.putBoolean(BLOCKED, blocked);
        dest.putBoolean(MUTED, muted);
        dest.putInt(BUBBLE_COLOR, bubbleColor);
        dest.putInt(LED_COLOR, ledColor);
        dest.putString(RINGTONE, ringtone);
        dest.putString(SIGNATURE, signature);
        dest.putInt(TIMES_CONTACTED, timesContacted);
        dest.putString(FAMILY_NAME, family_name);
        dest.putString(FIRST_NAME, first_name);
        dest.putString(VIBRATION_PATTERN, vibration_pattern);
        dest.putString(WALLPAPER_LOCATION, wallpaper_location);
    }

    @Override
    public Contact clone() {
        return clone(new Contact());
    }

    @Override
    public int compareTo(@NonNull Contact other) {
        // Orders by sort key, so plain contacts sort by name and ContactCode instances by code.
        return this.composeForSort().compareTo(other.composeForSort());
    }

    int getBubbleColor(Context context) {
        // Zero means unset, so a color is derived from the name hash; a negative hash gives a
        // negative remainder that is clamped to index 0, e.g. hash -7 with 5 colors gives -2 and
        // then 0.
        return this.bubbleColor == 0 ? ContactHelper.BUBBLE_COLORS[Math.max(0, getName(context).hashCode() % ContactHelper.BUBBLE_COLORS.length)] : this.bubbleColor;
    }

    /**
     * Copies through setters, so a subclass's setName override applies to the copy, and the lookup
     * key must be non-null for setLookupKey. setIsSelf runs after setLookupKey, so the source's
     * flag wins over the token check. Icon data, icon location, type, times contacted and the
     * extras flag are not copied.
     */
    final Contact clone(Contact newContact) {
        newContact
                .setContactId(contactId)
                .setRawId(raw_id)
                .setName(name)
                .setLookupKey(lookupKey)
                .setIsStarred(starred)
                .setThumbnailLocation(thumbnailLocation)
                .setBlocked(blocked)
                .setBubbleColor(bubbleColor)
                .setMuted(muted)
                .setLedColor(ledColor)
                .setRingtone(ringtone)
                .setSignature(signature)
                .setIsSelf(isSelf)
                .setFamilyName(family_name)
                .setFirstName(first_name)
                .setVibrationPattern(vibration_pattern)
                .setWallpaperLocation(wallpaper_location)
                .setBitmap(bitmap);
        return newContact;
    }

    int getLedColor() {
        return this.ledColor;
    }

    String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    String getSignature() {
        return signature;
    }

    String getFirstName() {
        return TextUtils.isEmpty(first_name) ? "" : first_name;
    }

    /**
     * Unpacks the single Bundle that writeToParcel(Parcel, int) wrote, using this class's loader.
     */
    Contact(Parcel in) {
        Bundle data = in.readBundle(Contact.class.getClassLoader());
        init(data);
    }

    /**
     * ContactCode declares its own CREATOR, so a parcel should be read with the creator of the
     * class that wrote it; this one yields a plain Contact without the code.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All fields travel as one Bundle, which Contact(Parcel) reads back.
        Bundle bundle = new Bundle();
        this.writeToParcel(bundle);
        dest.writeBundle(bundle);
    }
}
