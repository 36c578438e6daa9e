/*
 * Holds one message attachment: where its content lives (a local path, a content Uri or a web
 * link), its mime type, its upload or download status and its display data. It passes between
 * Android components as a Parcelable. The whole object travels as a single Bundle keyed by the
 * string constants at the end of the class, so the Parcel constructor and writeToParcel must read
 * and write the same keys. Type and Status hold the int codes stored in type and status, and the
 * is* helpers test those codes or ask ContentType about the mime type. getName and getExtension
 * derive a file name from the vCard check, the type, the location or Uri, and the mime type.
 */
package com.evmelia.ironicons;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class Attachment implements Parcelable {

    /**
     * Filled by String.format with the index and getExtension(); index 3 and extension "png" give
     * "attachment_3.png".
     */
    private static final String ATTACHMENT_FILENAME = "attachment_%d.%s";

    /**
     * Takes only the index, so index 2 gives "vcard_2.vcf" whatever the location is.
     */
    private static final String VCARD_FILENAME = "vcard_%d.vcf";

    static final String PROFILE_THUMBNAIL = "profile.jpeg";

    static final String PROFILE_THUMBNAIL_TEMP = "temp_profile.jpeg";

    /**
     * Rebuilds attachments through the Parcel constructor, which reads back the Bundle written by
     * writeToParcel.
     */
    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Int codes held in the type field; equals, getName and the is*Type checks branch on them.
     */
    public static class Type {
        static final int NONE = 0;
        static final int LOCAL_STORAGE = 1;
        public static final int URI = 2;
        static final int WEB = 3;
        public static final int LOCAL_PRIVATE_STORAGE = 4;
        static final int LINK = 6;
        static final int CACHE = 7;
        static final int GIPHY = 8;
        static final int GIPHY_LOCAL = 9;
        static final int WEB_LINK = 10;
        static final int MAP = 11;
    }

    /**
     * Int codes held in the status field; awaitingDownload groups 11, 41 and 31, and isDownloaded
     * groups 21 and 50.
     */
    public static class Status {
        static final int NO_STATUS = 1;
        static final int DRAFT = 2;
        static final int READY_TO_UPLOAD = 10;
        static final int READY_TO_DOWNLOAD = 11;
        static final int UPLOADED = 20;
        static final int DOWNLOADED = 21;
        static final int DOWNLOADING = 31;
        static final int ACKNOWLEDGED = 50;
        static final int PENDING_MMS = 43;
        static final int EXPIRED = 44;
        static final int READY_TO_DOWNLOAD_META_IMAGE = 42;
        static final int FAILURE_DOWNLOADING = 41;
    }

    private long id;
    private long message_id;
    private long thread_id;
    private int type;
    private String location;
    private String uploadedLocation;
    private String mimeType;
    private int status;
    private long size;
    private Uri uri;
    private String link_location;
    /**
     * Degrees; setOrientation keeps it within 0 to 359, and isLandscape reads it.
     */
    private int orientation;
    private String thumb;
    private String title;
    private String description;
    private boolean ironiconsAttachment;
    private boolean nsfw;
    /**
     * Position that numbers the generated file names in getName.
     */
    private int index;
    private long date;
    /**
     * Only ever switched on, through setAddedToMessage; nothing in this class sets it back to
     * false.
     */
    private boolean addedToMessage;

    /**
     * Starts with ids at -1, empty strings and NO_STATUS, so the text getters return non-null
     * values, except description and uri, which stay null. The date is the creation time in
     * milliseconds.
     */
    public Attachment() {
        id = -1;
        type = Type.NONE;
        location = "";
        uploadedLocation = "";
        mimeType = "";
        status = Status.NO_STATUS;
        message_id = -1;
        thread_id = -1;
        index = 0;
        thread_id = 0;
        link_location = "";
        orientation = 0;
        thumb = "";
        title = "";
        size = 0;
        ironiconsAttachment = false;
        date = System.currentTimeMillis();
    }

    /**
     * A copy constructor for the Attachment class
     *
     * @param other attachment to copy
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public Attachment(Attachment other) {
        // Copies field by field, so both objects share the same String and Uri instances; these
        // are immutable, so a later setter on either object does not change the other.
        this.id = other.id;
        this.message_id = other.message_id;
        this.thread_id = other.thread_id;
        this.type = other.type;
        this.location = other.location;
        this.uploadedLocation = other.uploadedLocation;
        this.mimeType = other.mimeType;
        this.status = other.status;
        this.index = other.index;
        this.size = other.size;
        this.uri = other.uri;
        this.link_location = other.link_location;
        this.orientation = other.orientation;
        this.thumb = other.thumb;
        this.title = other.title;
        this.description = other.description;
        this.ironiconsAttachment = other.ironiconsAttachment;
        this.nsfw = other.nsfw;
        this.date = other.date;
        this.addedToMessage = other.addedToMessage;
    }

    public Attachment(@NonNull Parcel in) {
        // The class loader lets the Bundle unparcel the stored Uri.
        final Bundle bundle = in.readBundle(Attachment.class.getClassLoader());
        // With no bundle, the fields keep the Java defaults (0, null, false), not the values the
        // no-argument constructor sets.
        if (bundle == null) return;
        // A missing key reads back as 0, null or false from the Bundle getters.
        this.id = bundle.getLong(ID);
        this.message_id = bundle.getLong(MESSAGE_ID);
        this.type = bundle.getInt(TYPE);
        this.location = bundle.getString(LOCATION);
        this.uploadedLocation = bundle.getString(UPLOADED_LOCATION);
        this.mimeType = bundle.getString(MIMETYPE);
        this.status = bundle.getInt(STATUS);
        this.size = bundle.getLong(SIZE);
        this.thread_id = bundle.getLong(THREAD_ID);
        this.uri = bundle.getParcelable(URI);
        this.link_location = bundle.getString(LINK_LOCATION);
        this.orientation = bundle.getInt(ORIENTATION);
        this.thumb = bundle.getString(THUMB);
        this.title = bundle.getString(TITLE);
        this.description = bundle.getString(DESCRIPTION);
        this.ironiconsAttachment = bundle.getBoolean(IRONICONS_ATTACHMENT);
        this.nsfw = bundle.getBoolean(NSFW);
        this.index = bundle.getInt(INDEX);
        this.date = bundle.getLong(DATE);
    }

    /**
     * True while the content still has to be fetched: ready to download, in progress, or after a
     * failed download.
     */
    boolean awaitingDownload() {
        return status == Status.READY_TO_DOWNLOAD ||
                status == Status.FAILURE_DOWNLOADING ||
                status == Status.DOWNLOADING;
    }

    /**
     * Sets all values equal to that of {@code other}.
     *
     * @param other the instance to copy.
     */
    public void copy(Attachment other) {

        // Overwrites this object's fields from other. message_id, thread_id, index and
        // addedToMessage keep their current values.
        this.id = other.id;
        this.type = other.type;
        this.location = other.location;
        this.uploadedLocation = other.uploadedLocation;
        this.mimeType = other.mimeType;
        this.status = other.status;
        this.size = other.size;
        this.uri = other.uri;
        this.link_location = other.link_location;
        this.orientation = other.orientation;
        this.thumb = other.thumb;
        this.title = other.title;
        this.description = other.description;
        this.ironiconsAttachment = other.ironiconsAttachment;
        this.nsfw = other.nsfw;
        this.date = other.getDate();
    }

    /**
     * Determines whether the two "equals" to each other.
     *
     * @param other the instance to check.
     */
    public boolean equals(Attachment other) {
        // Attachments of different types are never equal.
        if (this.type != other.getType()) {
            return false;

        } else if (this.type == Type.LOCAL_STORAGE || this.type == Type.WEB ||
                this.type == Type.LINK || this.type == Type.WEB_LINK ||
                this.type == Type.LOCAL_PRIVATE_STORAGE) {
            // For path and link types the location string decides, so "/a/b.jpg" matches only
            // another "/a/b.jpg" of the same type.
            return this.location.equals(other.getLocation());

        } else if (this.type == Type.URI) {
            // URI-type attachments compare their Uri objects.
            return this.uri.equals(other.getUri());
        }
        // Any other type, such as NONE, CACHE, GIPHY, GIPHY_LOCAL or MAP, gives false, even when
        // an attachment is compared with itself.
        return false;
    }

    long getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Works out the extension without a leading dot. The vCard and Ironicons mime types take
     * precedence over the location. After them come the link rule, the file-name rule and the
     * mime-type rule, in that order. The mime-type lookup returns null for types it does not know,
     * so callers may get null.
     */
    String getExtension() {
        if (isVCard()) {
            return "vcf";
        }
        if (isIroniconXml()) {
            return "iron";
        }
        String result = "";
        if (TextUtils.isEmpty(location)) {
            // With no location only the mime type can help; for example "image/png" gives "png".
            result = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

        } else {
            // URL-encoding the last path segment first lets getFileExtensionFromUrl accept names
            // holding spaces or other characters it would reject, while the host and query stay
            // out. "+" becomes "%20" because URLEncoder encodes spaces as "+".
            if (isLinkType()) {
                String segment = Uri.parse(location).getLastPathSegment();
                String encodedUrl;
                try {
                    encodedUrl = URLEncoder.encode(segment == null ? "" : segment, "UTF-8").replace("+", "%20");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the whole location if UTF-8 is unsupported.
                    encodedUrl = location;
                }
                String extension = MimeTypeMap.getFileExtensionFromUrl(encodedUrl).toLowerCase();
                if (TextUtils.isEmpty(extension)) {
                    // When a link has no extension, the mime type decides instead.
                    return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
                result = extension;
            }
            // Only non-link locations arrive here with an empty result, because a link either set
            // result or returned above.
            if (TextUtils.isEmpty(result)) {
                int index = location.lastIndexOf('.');

                // The dot must not be the first or last character. "/sdcard/photo.JPG" gives
                // "jpg", while "notes." or a location with no dot leaves result empty.
                if (index > 0 && index < location.length() - 1) {
                    result = location.substring(index + 1).toLowerCase();

                }
                if (TextUtils.isEmpty(result)) {
                    // Falls back to the mime type when the name has no usable extension.
                    result = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
            }
        }
        return result;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    String getLinkLocation() {
        return link_location;
    }

    public String getLocation() {
        return location;
    }

    public long getMessageId() {
        return message_id;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Builds a file name for the attachment. vCards always get a numbered .vcf name. URI and local
     * types reuse the last path segment, with spaces turned into underscores. Every other type
     * gets a numbered name from ATTACHMENT_FILENAME.
     */
    public String getName() {
        String result;
        if (isVCard()) {
            result = String.format(Locale.US, VCARD_FILENAME, index);

        } else {
            switch (this.type) {
                case Type.URI:
                    // A Uri path "/docs/My Report.pdf" yields "My Report.pdf", then
                    // "My_Report.pdf"; a missing Uri or path falls back to the numbered name.
                    result = uri != null && uri.getPath() != null ?
                            uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1) :
                            String.format(Locale.US, ATTACHMENT_FILENAME, index, getExtension());
                    result = result.replace(" ", "_");
                    break;
                case Type.LOCAL_STORAGE:
                case Type.LOCAL_PRIVATE_STORAGE:
                    // The location may hold a full path, so keep only the file name.
                    result = location == null ?
                            String.format(Locale.US, ATTACHMENT_FILENAME, index, getExtension()) :
                            location.substring(location.lastIndexOf('/') + 1);
                    result = result.replace(" ", "_");
                    break;
                default:
                    // Web, link, map and the remaining types use the numbered name; for example
                    // index 0 with "gif" gives "attachment_0.gif".
                    result = String.format(Locale.US, ATTACHMENT_FILENAME, index, getExtension());
                    break;
            }
        }
        return result;
    }

    public int getOrientation() {
        return orientation;
    }

    public long getSize() {
        return size;
    }

    public int getStatus() {
        return status;
    }

    public long getThreadId() {
        return thread_id;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    String getUploadedLocation() {
        return uploadedLocation;
    }

    public Uri getUri() {
        return uri;
    }

    boolean isAddedToMessage() {
        return addedToMessage;
    }

    boolean isAudioType() {
        return ContentType.isAudioType(mimeType);
    }

    boolean isDownloaded() {
        return status == Status.DOWNLOADED || status == Status.ACKNOWLEDGED;
    }

    boolean isDownloading() {
        return status == Status.DOWNLOADING;
    }

    public boolean isGif() {
        return ContentType.isGif(mimeType);
    }

    boolean isGiphy() {
        return type == Type.GIPHY || type == Type.GIPHY_LOCAL;
    }

    boolean isImageType() {
        return ContentType.isImageType(mimeType);
    }

    boolean isIroniconXml() {
        // Both Ironicons mime types map to the "iron" extension in getExtension.
        return !TextUtils.isEmpty(mimeType) && (mimeType.equals("text/ironicons") || mimeType.equals("application/ironicons_zip"));
    }

    boolean isIroniconsAttachment() {
        return ironiconsAttachment;
    }

    boolean isLandscape() {
        // True for 0 and 180 degrees and false for 90 and 270, given the 0 to 359 range that
        // setOrientation keeps.
        return orientation % 180 == 0;
    }

    public boolean isLinkType() {
        return type == Type.LINK;
    }

    boolean isMapType() {
        return type == Type.MAP;
    }

    boolean isNsfw() {
        return nsfw;
    }

    boolean isPdfType() {
        return ContentType.isPdfType(mimeType);
    }

    boolean isRemovable() {
        return isLinkType() || isWebLink() || isWebType() || isMapType();
    }

    boolean isUploaded() {
        return status == Status.UPLOADED;
    }

    boolean isVCard() {
        return ContentType.isVcard(mimeType);
    }

    public boolean isVideoType() {
        return ContentType.isVideoType(mimeType);
    }

    boolean isWebLink() {
        return type == Type.WEB_LINK;
    }

    boolean isWebType() {
        return type == Type.WEB || type == Type.WEB_LINK;
    }

    boolean isYoutubeType() {
        // Matched exactly, so only the literal mime type "video/youtube" counts.
        return "video/youtube".equals(mimeType);
    }

    void setAddedToMessage() {
        addedToMessage = true;
    }

    void setDate(long date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    void setIsIroniconsAttachment(boolean ironiconsAttachment) {
        this.ironiconsAttachment = ironiconsAttachment;
    }

    void setLinkLocation(String link_location) {
        this.link_location = link_location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMessageId(long message_id) {
        this.message_id = message_id;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    void setNsfw(boolean nsfw) {
        this.nsfw = nsfw;
    }

    /**
     * Java's % keeps the sign, so -90 stays -90 and the loop adds 360 to give 270, while 450 gives
     * 90. The loop runs at most once because the remainder is always above -360.
     */
    public void setOrientation(int orientation) {
        // just readjust the value between 0 and 359
        this.orientation = orientation % 360;
        while (this.orientation < 0) this.orientation += 360;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThreadId(long thread_id) {
        this.thread_id = thread_id;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    void setUploadedLocation(String uploadedLocation) {
        this.uploadedLocation = uploadedLocation;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Lists the fields one per line; index and addedToMessage are not included.
     */
    @NonNull
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("id: ").append(id).append("\n");
        result.append("message id: ").append(message_id).append("\n");
        result.append("thread id: ").append(thread_id).append("\n");
        result.append("type: ").append(type).append("\n");
        result.append("location: ").append(location).append("\n");
        result.append("uploadedLocation: ").append(uploadedLocation).append("\n");
        result.append("mimeType: ").append(mimeType).append("\n");
        result.append("status: ").append(status).append("\n");
        result.append("size: ").append(size).append("\n");
        result.append("uri: ").append(uri).append("\n");
        result.append("link_location: ").append(link_location).append("\n");
        result.append("orientation: ").append(orientation).append("\n");
        result.append("thumb: ").append(thumb).append("\n");
        result.append("title: ").append(title).append("\n");
        result.append("description: ").append(description).append("\n");
        result.append("ironiconsAttachment: ").append(ironiconsAttachment).append("\n");
        result.append("nsfw: ").append(nsfw).append("\n");
        result.append("date: ").append(date);
        return result.toString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Everything goes into one Bundle of key/value pairs. The keys must match the ones the
        // Parcel constructor reads.
        final Bundle bundle = new Bundle();
        bundle.putLong(ID, id);
        bundle.putLong(MESSAGE_ID, message_id);
        bundle.putInt(TYPE, type);
        bundle.putString(LOCATION, location);
        bundle.putString(UPLOADED_LOCATION, uploadedLocation);
        bundle.putString(MIMETYPE, mimeType);
        bundle.putInt(STATUS, status);
        bundle.putLong(SIZE, size);
        bundle.putLong(THREAD_ID, thread_id);
        bundle.putParcelable(URI, uri);
        bundle.putString(LINK_LOCATION, link_location);
        bundle.putInt(ORIENTATION, orientation);
        bundle.putString(THUMB, thumb);
        bundle.putString(TITLE, title);
        bundle.putString(DESCRIPTION, description);
        bundle.putBoolean(IRONICONS_ATTACHMENT, ironiconsAttachment);
        bundle.putBoolean(NSFW, nsfw);
        bundle.putInt(INDEX, index);
        bundle.putLong(DATE, date);
        dest.writeBundle(bundle);
    }

    /**
     * Marker for an attachment with no id yet; the no-argument constructor uses the same -1.
     */
    static final long NO_ID = -1L;

    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor. Changing a key on only one
     * side makes that field read back as its default.
     */
    private static final String ID = "attachment_id";

    private static final String MESSAGE_ID = "attachment_message_id";

    private static final String TYPE = "attachment_type";

    private static final String LOCATION = "attachment_location";

    private static final String UPLOADED_LOCATION = "attachment_uploaded_location";

    private static final String MIMETYPE = "attachment_mimetype";

    private static final String STATUS = "attachment_status";

    private static final String SIZE = "attachment_size";

    private static final String THREAD_ID = "attachment_thread_id";

    private static final String URI = "attachment_uri";

    private static final String LINK_LOCATION = "attachment_link_location";

    private static final String ORIENTATION = "attachment_orientation";

    private static final String THUMB = "attachment_thumb";

    private static final String TITLE = "attachment_title";

    private static final String DESCRIPTION = "attachment_description";

    private static final String IRONICONS_ATTACHMENT = "attachment_ironicons_attachment";

    private static final String NSFW = "attachment_nsfw";

    private static final String INDEX = "attachment_index";

    /**
     * 52428800 is 50 × 1024 × 1024.
     */
    static final long MAX_ATTACHMENT_SIZE = 52428800L;

    /**
     * Unlike the other keys, it has no "attachment_" prefix.
     */
    private static final String DATE = "date";
}
