/*
 * Keeps attachment files in the app's private storage, mirrors their metadata in the attachment
 * content provider, and derives thumbnails, exports, zip archives and download jobs from them. An
 * attachment's type decides how getFile and getInputStream resolve its location: as an absolute
 * path, as a path relative to the files or cache directory, as a content or web URI, or as nothing
 * at all. The usual storing path is makeLocal, which copies or re-encodes the data into the
 * attachments folder (saveAttachment and saveToDisk), inserts a row (saveToDb), then builds a
 * thumbnail whose path createThumb writes back through updateAttachment. An id of -1 marks an
 * attachment that has no row yet. Several methods change the passed attachment's type, location,
 * thumb or orientation in place, so the order of these calls matters.
 */
package com.evmelia.ironicons;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers only; the private constructor below means there are no instances and no shared
 * state beyond the constants.
 */
public class AttachmentHelper {

    /**
     * Folder names here are relative to the app files directory; the stored location strings are
     * built as folder plus separator plus generated name, for example "attachments/17.jpeg".
     */
    static final String ATTACHMENT_FOLDER = "attachments";
    static final String CONTACT_FOLDER = "contact_photos";
    private static final String WALLPAPER_FOLDER = "wallpapers";
    private static final String BACKUP_FOLDER = "Ironicons_backup";
    private static final String EMOJI_INSTALL_DIRECTORY = "emoji_install_directory";
    private static final String EMOJI_OVERLAY_DIRECTORY = "emoji_overlay_directory";
    /**
     * 0x2000 is 8192 bytes, the chunk size for reading zip entries in unpackZip.
     */
    private static final int BUFFER_SIZE = 0x2000;
    private static final String TEMP_FOLDER = "temp";

    private AttachmentHelper() {}

    /**
     * Copies a whole file. From API 26 it uses Files.copy with no options, which throws if dest
     * already exists; the stream branch below opens dest for writing and truncates it instead.
     */
    public static void copy(File source, File dest) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.copy(source.toPath(), dest.toPath());
        } else {
            FileInputStream fis = new FileInputStream(source);
            try {
                FileOutputStream fos = new FileOutputStream(dest);
                try {
                    FileChannel src = fis.getChannel();
                    FileChannel dst = fos.getChannel();
                    // One transferTo call from position 0 over the source's full size moves the
                    // data between the two channels.
                    src.transferTo(0, src.size(), dst);
                } finally {
                    // The finally blocks close the output before the input, and each runs even if
                    // the transfer throws.
                    fos.flush();
                    fos.close();
                }
            } finally {
                fis.close();
            }
        }
    }

    /**
     * Copies the existing thumbnail file to a new file in the attachments folder and points the
     * attachment's thumb at it. getThumbInputStream throws FileNotFoundException first if the
     * attachment has no thumb. The new name takes the attachment's own extension, not the old
     * thumb's.
     */
    static void copyThumb(Context context, Attachment attachment) throws IOException {
        InputStream is = getThumbInputStream(context, attachment);
        String thumbName = ATTACHMENT_FOLDER + File.separator + generateFilename(context, attachment);
        FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), thumbName));
        byte[] b = new byte[1024];
        int i;

        while ((i = is.read(b)) != -1) {
            fos.write(b, 0, i);
        }
        fos.flush();
        fos.close();
        is.close();
        // The thumb is only repointed after the bytes are written and both streams closed.
        attachment.setThumb(thumbName);
    }

    /**
     * Creates a copy of the file and saves it to external storage
     * @param context Application context
     * @param attachment Attachment to save externally
     * @return Uri to saved media if successful, otherwise null
     */
    @Nullable
    static Uri copyToExternalStorage(Context context, Attachment attachment) {
        // Without the write permission nothing is inserted and the caller gets null, the same
        // result as for a null attachment or an I/O failure.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        if (attachment == null) {
            return null;
        }

        try {
            // Picks the images, audio or video collection; any other kind makes getContentUri
            // throw an IOException, which the catch below turns into a null result.
            Uri uri = getContentUri(attachment);
            ContentValues values = new ContentValues();
            // The display name is a bare generated number with no extension; the MIME type on the
            // next line is what tells the media store the file's kind.
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, AttachmentHelper.generateFilename(context));
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, attachment.getMimeType());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and later IS_PENDING = 1 keeps the new entry hidden from other apps
                // until it is cleared after writing.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            }

            ContentResolver resolver = context.getContentResolver();
            Uri collection = resolver.insert(uri, values);
            if (collection == null) {
                throw new FileNotFoundException();
            }
            ParcelFileDescriptor pfd;
            pfd = resolver.openFileDescriptor(collection, "w", null);
            if (pfd == null) {
                throw new FileNotFoundException();
            }

            InputStream is = null;
            OutputStream os;
            os = new FileOutputStream(pfd.getFileDescriptor());
            // Non-images and GIFs are copied byte for byte, which keeps GIF animation; other
            // images are decoded to a bitmap and re-encoded below.
            if (!attachment.isImageType() || attachment.isGif()) {
                is = AttachmentHelper.getInputStream(context, attachment);
                if (is == null) {
                    throw new FileNotFoundException();
                }
                byte[] b = new byte[1024];
                int i;

                while ((i = is.read(b)) != -1) {
                    os.write(b, 0, i);
                }
            } else {
                // Example: a "image/png" attachment is written as PNG; every other image MIME
                // type, such as "image/webp", is written as JPEG at quality 100.
                Bitmap.CompressFormat format = "image/png".equals(attachment.getMimeType()) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                BitmapRepository.get().decodeAttachment(context, attachment).compress(format, 100, os);
            }
            os.flush();
            os.close();
            pfd.close();
            if (is != null) {
                is.close();
            }
            // Clears the pending flag on the same row, reusing the values map so the name and MIME
            // type are written again along with it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(collection, values, null, null);

            }
            return collection;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a square contact photo from the attachment, cropped to the contact photo size and
     * rotated by the attachment's orientation. It always writes to the same file, profile.jpeg in
     * the files directory, so each call overwrites the last one. The source attachment is not
     * modified; a new private-storage JPEG attachment pointing at that file is returned.
     */
    static Attachment createProfilePicture(Context context, Attachment attachment) throws IOException {
        final String JPEG_FILENAME = "profile.jpeg";
        Options options = new Options();

        options.width = ContactHelper.getContactPhotoSize(context);
        options.height = ContactHelper.getContactPhotoSize(context);
        options.crop = true;
        options.fitExact = true;
        options.rotation = attachment.getOrientation();
        Bitmap bitmap = BitmapRepository.get().decodeAttachment(context, attachment, options);
        FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), JPEG_FILENAME));
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
        Attachment newAttachment = new Attachment();
        newAttachment.setLocation(JPEG_FILENAME);
        newAttachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
        newAttachment.setMimeType("image/jpeg");
        // The cache is refreshed after the fixed-name file has been rewritten.
        BitmapRepository.get().refreshCache();

        return newAttachment;
    }


    /**
     * Generates a thumbnail bitmap, writes it to the files directory and records its path on the
     * attachment; a null bitmap becomes an IOException so callers never get an unwritten thumb.
     */
    static Bitmap createThumb(Context context, Attachment attachment) throws IOException {
        Bitmap bitmap = generateThumb(context, attachment);

        if (bitmap == null) {
            throw new IOException();
        }

        boolean isPng;

        // Links are judged by the extension of their link location, other attachments by MIME
        // type. For example a link to ".../a.PNG" lowercases to end in ".png" and gets a PNG
        // thumb.
        if (attachment.isLinkType()) {
            isPng = attachment.getLinkLocation().toLowerCase().endsWith(".png");
        } else {
            isPng = attachment.getMimeType().equalsIgnoreCase("image/png");
        }
        // An existing thumb path is reused so the new image overwrites it; otherwise a new name is
        // generated whose extension matches the format chosen above.
        String thumbLocation = TextUtils.isEmpty(attachment.getThumb()) ?
                ATTACHMENT_FOLDER + File.separator + generateFilename(context) + "." + (isPng ? "png" : "jpeg") :
                attachment.getThumb();
        FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), thumbLocation));

        // PNG is written at quality 100; JPEG thumbs use quality 90.
        if (isPng) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }

        fos.close();
        attachment.setThumb(thumbLocation);

        // Only attachments that already have a row (id not -1) are updated here; unsaved ones
        // carry the new thumb path into their later insert, as copy and makeLocal rely on.
        if (attachment.getId() != -1) {
            updateAttachment(context, attachment);
        }

        return bitmap;
    }

    /**
     * Removes the provider row for the attachment's id and refreshes the bitmap cache. Returns
     * false for a null context or when no row was affected.
     */
    public static boolean delete(Context context, Attachment attachment) {
        if (context == null) {
            return false;
        }

        Uri uri = ContentUris.withAppendedId(AttachmentContract.CONTENT_URI, attachment.getId());
        int nRows = context.getContentResolver().delete(uri, null, null);
        BitmapRepository.get().refreshCache();
        return nRows > 0;
    }

    /**
     * Asks the network job service to force-download one attachment, identified by id in the
     * extras bundle. A running service gets the bundle directly; otherwise a job is scheduled that
     * carries the same bundle.
     */
    public static void download(Context context, Attachment attachment) {

        // Both download methods use job id 1, and JobScheduler replaces a pending job that has the
        // same id, so only one such job waits at a time.
        final int JOB_ID = 1;
        ComponentName componentName = new ComponentName(context, NetworkJobService.class);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("action", "com.evmelia.ironicons.ACTION_FORCE_DOWNLOAD");
        bundle.putLong("com.evmelia.ironicons.attachment_id", attachment.getId());
        NetworkJobService active = JobServiceTracker.getInstance().getJobService();
        if (active != null) {
            active.handleParameters(bundle);
        } else {
            // The 3000 ms override deadline lets the job run even if the network constraint is
            // still unmet. The network constraint becomes unmetered when the user prefers
            // Wi-Fi-only downloads and any network otherwise. Retries back off linearly from 1 s.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName)
                    .setExtras(bundle)
                    .setOverrideDeadline(3000)
                    .setBackoffCriteria(1000, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setRequiredNetworkType((new Preferences(context).getDownloadWifiOnly()) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // If there is no scheduler service, the download request is dropped without a job.
            if (jobScheduler == null) {
                return;
            }
            jobScheduler.schedule(builder.build());
        }

    }

    /**
     * Joins the provider-issued next name with the attachment's extension, for example next name
     * 42 and extension "jpeg" give "42.jpeg".
     */
    public static String generateFilename(Context context, Attachment attachment) {
        String type = attachment.getExtension();
        String name = generateFilename(context);

        return name + "." + type;
    }

    /**
     * Thumbnail size comes from the image attachment width and height dimension resources; link
     * attachments additionally set allowSmaller before the shared generateThumb runs.
     */
    private static Bitmap generateThumb(Context context, Attachment attachment) throws IOException {
        Options options = new Options(context.getResources().getDimensionPixelSize(R.dimen.image_attachment_width), context.getResources().getDimensionPixelSize(R.dimen.image_attachment_height),
                attachment.getOrientation());

        if (attachment.isLinkType()) {
            options.allowSmaller = true;
        }
        return generateThumb(context, attachment, options);
    }

    /**
     * Extracts a preview image for audio or video, trying embedded artwork first, then for video
     * the frame at time 0, then a mini thumbnail built from the file path. Videos that still have
     * no image fall back to the generic video icon; audio falls back to null.
     */
    private static Bitmap getAVThumbnail(Context context, Attachment attachment) {
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();

        try {
            if (attachment.getType() == Attachment.Type.URI) {
                mMMR.setDataSource(context, attachment.getUri());
            } else if (attachment.getType() == Attachment.Type.LOCAL_STORAGE) {
                mMMR.setDataSource(attachment.getLocation());
            } else if (attachment.getType() == Attachment.Type.LOCAL_PRIVATE_STORAGE) {
                // Private-storage media is read through the attachment provider URI, with read
                // permission granted to the app's own package, rather than by file path.
                Uri uri = Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachment.getId()));
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mMMR.setDataSource(context, uri);
            }
            // Embedded artwork, such as an album cover, wins over any video frame.
            byte[] rawArt = mMMR.getEmbeddedPicture();

            if (rawArt != null) {
                return BitmapFactory.decodeByteArray(rawArt, 0, rawArt.length);
            }

            if (attachment.isVideoType()) {
                Bitmap largeFrame = mMMR.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);

                if (largeFrame != null) {
                    return largeFrame;
                } else {
                    File file = AttachmentHelper.getFile(context, attachment);

                    if (file != null) {
                        Bitmap smallFrame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);

                        if (smallFrame != null) {
                            return smallFrame;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any failure audio returns null at once; video falls through to the icon below.
            if (attachment.isAudioType()) {
                return null;
            }
        }

        return attachment.isVideoType() ? BitmapRepository.get().decodeResource(context, R.drawable.icon_video, new Options()) : null;
    }

    /**
     * Returns the ids of at most two recent attachments that are waiting for download, newest
     * message first.
     */
    static ArrayList<Long> getAllPendingLinks(Context context) {
        ArrayList<Long> pendingIds = new ArrayList<>();
        String[] projections = {"_id", "size", "local_file"};
        // The six selection arguments bind in order: local_file to 6, 9, 11 or 10, and status to
        // 11 or 42. Only rows dated at or after DateHelper.getYesterday() qualify, and that value
        // is concatenated into the SQL rather than bound.
        String selection = "(local_file=? OR local_file=? OR local_file=? OR local_file=?) AND (status=? OR status=?) AND date>=" + DateHelper.getYesterday();
        String[] selectionArgs = {String.valueOf(6), String.valueOf(9), String.valueOf(11),
                String.valueOf(10), String.valueOf(11), String.valueOf(42)};
        // LIMIT 2 is appended through the sort order string because the query call has no separate
        // limit parameter.
        String sortOrder = "message_id DESC LIMIT 2";
        Cursor cursor = context.getContentResolver().query(ConversationContract.ATTACHMENTS_URI, projections, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                long type = cursor.getLong(cursor.getColumnIndex("local_file"));

                // Large downloads wait for wifi unless they are of type 9
                if (type == 9 || size < 1000000 || ConnectivityHandler.isWifiActive(context)) {
                    pendingIds.add(id);
                }
            }
            cursor.close();
        }

        return pendingIds;
    }

    /**
     * Returns the attachments folder inside the files directory, creating it if needed; returns
     * null if it cannot be created.
     */
    static File getAttachmentDir(Context context) {
        File dir = new File(context.getFilesDir(), ATTACHMENT_FOLDER);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * Reads the whole attachment into memory, so the result is as large as the attachment. A null
     * stream, for example an undownloaded link, becomes an IOException.
     */
    public static byte[] getBytes(Context context, Attachment attachment) throws IOException {
        InputStream is = getInputStream(context, attachment);
        if (is == null) {
            throw new IOException();
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;

        while ((len = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        is.close();
        return bytes;
    }

    /**
     * Maps the attachment kind to its media store collection, using the primary external volume on
     * API 29 and later and the legacy external content URIs before that.
     */
    private static Uri getContentUri(Attachment attachment) throws IOException {
        if (attachment.isImageType()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else  {
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }
        } else if (attachment.isAudioType()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else  {
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
        } else if (attachment.isVideoType()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else  {
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
        }

        throw new IOException("Not a valid attachment type");
    }

    /**
     * Returns the backup folder inside the files directory, creating it if needed, or null if
     * creation fails.
     */
    static File getDatabaseDir(Context context) {
        File dir = new File(context.getFilesDir(), BACKUP_FOLDER);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        return dir;
    }

    /**
     * Unlike the folder getters that return null, the emoji directories throw an IOException when
     * they cannot be created. mkdir is enough here because the parent is the files directory
     * itself.
     */
    static File getEmojiInstallDirectory(Context context) throws IOException {
        File install = new File(context.getFilesDir(), EMOJI_INSTALL_DIRECTORY);

        if (!install.exists()) {
            if (!install.mkdir()) {
                throw new IOException("Can't create directory");
            }
        }
        return install;
    }

    static File getEmojiOverlayDirectory(Context context) throws IOException {
        File overlay = new File(context.getFilesDir(), EMOJI_OVERLAY_DIRECTORY);

        if (!overlay.exists()) {
            if (!overlay.mkdir()) {
                throw new IOException("Can't create directory");
            }
        }
        return overlay;
    }

    /**
     * Resolves the attachment to a File by type: LOCAL_STORAGE locations are absolute paths,
     * private, link and local Giphy ones are relative to the files directory, and cache and Giphy
     * ones are relative to the cache directory. Web, map and unknown types give null.
     */
    public static File getFile(Context context, Attachment attachment) {
        switch (attachment.getType()) {
            case Attachment.Type.LOCAL_STORAGE:
                return new File(attachment.getLocation());
            case Attachment.Type.LOCAL_PRIVATE_STORAGE:
            case Attachment.Type.LINK:
            case Attachment.Type.GIPHY_LOCAL:
                return new File(context.getFilesDir(), attachment.getLocation());
            case Attachment.Type.URI:
                Uri uri = attachment.getUri();

                // For URI attachments the URI's path component is used as a file path, and a
                // missing URI or path gives null.
                return (uri != null && uri.getPath() != null) ? new File(uri.getPath()) : null; //getPath can return a null
            case Attachment.Type.CACHE:
            case Attachment.Type.GIPHY:
                return new File(context.getCacheDir(), attachment.getLocation());
            default:
                return null;
        }
    }

    /**
     * Opens a stream for the attachment according to its type. The caller owns the stream and must
     * close it. A null attachment, or a link or map that is not yet downloaded, gives null rather
     * than an exception.
     */
    static InputStream getInputStream(Context context, Attachment attachment) throws IOException {
        if (attachment == null) {
            return null;
        }
        InputStream is = null;

        switch (attachment.getType()) {
            case Attachment.Type.LOCAL_STORAGE:
                File file = new File(attachment.getLocation());
                is = new FileInputStream(file);
                break;
            case Attachment.Type.WEB:
            case Attachment.Type.WEB_LINK:
                // Network access is not allowed on the main thread
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    throw new IOException();
                }
                URL url = new URL(attachment.getLocation());
                URLConnection conn = url.openConnection();

                if (conn instanceof HttpURLConnection) {
                    // Timeouts only apply to HTTP connections: reads time out after 10 s and
                    // connects after 15 s.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    ((HttpURLConnection) conn).setRequestMethod("GET");
                }
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
                break;
            case Attachment.Type.URI:
                if (attachment.getUri() == null) {
                    throw new IOException();
                }
                is = null;

                // vCards are opened as an asset file descriptor, the way the contacts provider
                // serves its vCard URIs; a null descriptor leaves the stream null.
                if (attachment.isVCard()) {
                    AssetFileDescriptor afd;
                    try {
                        afd = context.getContentResolver().openAssetFileDescriptor(attachment.getUri(), "r");
                    } catch (SecurityException e) {
                        throw new IOException();
                    }
                    if (afd != null) {
                        is = afd.createInputStream();
                    }
                } else {
                    try {
                        is = context.getContentResolver().openInputStream(attachment.getUri());
                    } catch (SecurityException | NullPointerException e) {
                        throw new IOException();
                    }
                }
                break;
            case Attachment.Type.LOCAL_PRIVATE_STORAGE:
            case Attachment.Type.GIPHY_LOCAL:
                File localFile = new File(context.getFilesDir(), attachment.getLocation());
                is = new FileInputStream(localFile);
                break;
            case Attachment.Type.LINK:
            case Attachment.Type.MAP:
                // Links and maps only have local bytes after download; before that the method
                // returns null and callers decide how to fail.
                if (attachment.isDownloaded()) {
                    is = new FileInputStream(new File(context.getFilesDir(), attachment.getLocation()));
                }
                break;
            case Attachment.Type.CACHE:
            case Attachment.Type.GIPHY:
                File resource = new File(context.getCacheDir(), attachment.getLocation());
                is = new FileInputStream(resource);
                break;
            default:
                // Any other type goes through getFile, and a null file there becomes an
                // IOException.
                File fallbackFile = getFile(context, attachment);

                if (fallbackFile == null) {
                    throw new IOException();
                }
                is = new FileInputStream(fallbackFile);
        }
        return is;

    }

    /**
     * Derives a MIME type from the extension of the URI path or location. The two app-specific
     * extensions are checked first, for example "pack.iron" gives "application/ironicons_zip". Any
     * other extension goes to MimeTypeMap, which returns null when it does not know it.
     */
    static String getMimeTypeFromExtension(Attachment attachment) {
        String extension =
                MimeTypeMap.getFileExtensionFromUrl((attachment.getType() == Attachment.Type.URI ?
                attachment.getUri().getPath() :
                attachment.getLocation()));

        if (extension.equals("iro")){
            return "text/ironicons";
        } else if (extension.equals("iron")) {
            return "application/ironicons_zip";
        } else {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
    }

    /**
     * Returns just the last path segment of the resolved file, or null when getFile cannot resolve
     * the attachment.
     */
    public static String getName(Context context, Attachment attachment) {
        File file = getFile(context, attachment);

        return (file == null) ? null : file.getName();
    }

    static ArrayList<Long> getPendingAcknowledge(Context context) {
        ArrayList<Long> pendingIds = new ArrayList<>();
        String[] projections = {"_id"};
        // Downloaded (type 4, status 21) from the attachment host, whose address the uploaded
        // location keeps, and not yet acknowledged (status 50).
        String selection = "local_file=? AND status=? AND uploaded_location LIKE 'https://www.attachment-host.example/%'";
        String[] selectionArgs = {String.valueOf(4), String.valueOf(21)};
        // At most five ids are returned, newest message first.
        String sortOrder = "message_id DESC LIMIT 5";
        Cursor cursor = context.getContentResolver().query(ConversationContract.ATTACHMENTS_URI, projections, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                pendingIds.add(id);
            }
            cursor.close();
        }
        return pendingIds;
    }

    /**
     * Formats a byte count with binary units and one decimal. Example: 1536 gives exp 1, unit "K",
     * and 1536 / 1024 = 1.5, so "1.5 KB"; 1023 stays "1023 B". A long never reaches 1024^7, so exp
     * stays within 1 to 6 and the unit lookup stays within "KMGTPE".
     */
    static String getReadableSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        int exp = (int) (Math.log(size) / Math.log(1024));
        String unit = String.valueOf("KMGTPE".charAt(exp - 1));
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, exp), unit);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    static ImageDecoder.Source getSource(Context context, Attachment attachment) {
        if (TextUtils.isEmpty(attachment.getLocation())) {
            return null;
        } else {
            File file = getFile(context, attachment);
            if (file == null) {
                return null;
            } else {
                return ImageDecoder.createSource(file);
            }
        }
    }

    /**
     * Returns the temp folder inside the files directory, creating it if needed; unpackZip
     * extracts into it and purgeTempDirectory empties it.
     */
    static File getTempDirectory(Context context) {
        File dir = new File(context.getFilesDir(), TEMP_FOLDER);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        return dir;
    }

    @Nullable
    public static File getThumbFile(Context context, Attachment attachment) {
        // The thumb path is always relative to the files directory; an empty or null thumb gives
        // null.
        return TextUtils.isEmpty(attachment.getThumb()) ? null : new File(context.getFilesDir(), attachment.getThumb());
    }

    static InputStream getThumbInputStream(Context context, Attachment attachment) throws FileNotFoundException {
        if (TextUtils.isEmpty(attachment.getThumb())) {
            throw new FileNotFoundException();
        }
        return new FileInputStream(new File(context.getFilesDir(), attachment.getThumb()));
    }

    /**
     * Wallpaper folder counterpart of the other folder getters; returns null if the folder cannot
     * be created.
     */
    private static File getWallpaperDir(Context context) {
        File dir = new File(context.getFilesDir(), WALLPAPER_FOLDER);

        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }

        return dir;
    }

    /**
     * Turns an image attachment into a 100x100 grayscale PNG stored under a "category" folder in
     * the files directory. The passed attachment itself is updated to point at the new file and
     * returned.
     */
    static Attachment makeIroniconCategory(Context context, Attachment attachment) throws IOException {
        Options options = new Options();
        options.width = 100;
        options.height = 100;
        options.inSampleSize = 1;
        options.grayscale = true;
        Bitmap bitmap = BitmapRepository.get().decodeAttachment(context, attachment, options);
        File categoryDir = new File(context.getFilesDir(), "category");

        if (!categoryDir.exists() && !categoryDir.mkdirs()) {
            throw new IOException();
        }

        String filename = generateFilename(context) + ".png";
        File file = new File(categoryDir, filename);
        FileOutputStream outputStream = new FileOutputStream(file);

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.close();
        attachment.setMimeType("image/png");
        attachment.setLocation("category" + File.separator + filename);
        attachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
        return attachment;
    }

    /**
     * Saves the attachment to disk
     * @param context Application context
     * @param attachment Attachment
     * @throws AttachmentSizeException If this operation would exceed maximum attachment limit
     * @throws IOException If an exception occurs while trying to save
     */
    static void makeLocal(Context context, Attachment attachment) throws AttachmentSizeException, IOException {
        // A size of 0 is treated as unknown and filled from the resolved file's length when one
        // exists.
        if (attachment.getSize() == 0) {
            File file = getFile(context, attachment);

            if (file != null) {
                attachment.setSize(file.length());
            }
        }
        // 52428800 bytes is 50 MiB. The check runs before the id test, so attachments that already
        // have a row are also held to it.
        if (attachment.getSize() > 52428800L) {
            throw new AttachmentSizeException();
        }

        // An attachment with a row is taken as already local, and nothing is copied, inserted or
        // thumbnailed again.
        if (attachment.getId() != -1) {
            return;
        }

        // Generic or download-forcing MIME types give no real kind, so the type is re-derived from
        // the file extension.
        if (attachment.getMimeType() == null || "application/octet-stream".equals(attachment.getMimeType()) || "application/force-download".equals(attachment.getMimeType())) {
            attachment.setMimeType(getMimeTypeFromExtension(attachment));
        }

        // Still images are decoded with the maximum image size and the attachment's orientation,
        // saved as the decoded bitmap, and then marked orientation 0. GIFs take the byte-copy
        // branch so their frames survive.
        if (attachment.isImageType() && !attachment.isGif()) {
            Options options = new Options(BitmapRepository.MAX_IMAGE_WIDTH, BitmapRepository.MAX_IMAGE_HEIGHT, attachment.getOrientation());
            options.allowSmaller = true;
            AttachmentHelper.saveAttachment(context, attachment, BitmapRepository.get().decodeAttachment(context, attachment, options));
            attachment.setOrientation(0);
        } else {
            // Web, link and map attachments keep their remote location; only other kinds are
            // copied into private storage.
            if (!attachment.isWebType() && !attachment.isLinkType() && !attachment.isMapType()) {
                AttachmentHelper.saveAttachment(context, attachment);
            }
        }

        // Without a row there is no thumbnail, because createThumb's write-back relies on the id
        // set by saveToDb.
        if (AttachmentHelper.saveToDb(context, attachment) == null) {
            return;
        }

        // Thumbnail failures are swallowed, so the attachment stays saved even without a preview.
        if (!attachment.isLinkType() && !attachment.isIroniconXml() && !attachment.isMapType()) {
            try {
                AttachmentHelper.createThumb(context, attachment);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Creates a URI attachment for the contact's vCard from its lookup key without reading any
     * data; the vCard is opened later through getInputStream.
     */
    static Attachment parseVCard(Contact contact) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, contact.getLookupKey());
        Attachment v = new Attachment();
        v.setType(Attachment.Type.URI);
        v.setUri(uri);
        v.setMimeType("text/x-vCard");
        return v;
    }

    /**
     * Deletes all files from a given directory
     * @param directory File directory
     */
    static void purgeDirectory(File directory) {
        if (directory == null) {
            return;
        }
        File[] files = directory.listFiles();

        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                purgeDirectory(f);
            }

            if (!f.delete()) {
                L.og("Can't delete file");
            }
        }
    }

    /**
     * Deletes only the direct entries of the temp folder. A subdirectory that still has contents
     * cannot be deleted this way, so it stays and the failure is logged.
     */
    static void purgeTempDirectory(Context context) {
        File dir = new File(context.getFilesDir(), TEMP_FOLDER);

        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] tempFiles = dir.listFiles();

        if (tempFiles == null) {
            return;
        }
        for (File tempFile : tempFiles) {
            if (!tempFile.delete()) {
                L.og("Can't delete temp file");
            }
        }
    }

    /**
     * Rewrites the attachment's file with the decoded bitmap, then resets orientation to 0. Any
     * multiple of 360, such as 0, 360 or -360, counts as no rotation and leaves the file alone.
     */
    private static void rotate(Context context, Attachment attachment) throws IOException {
        if (attachment.getOrientation() % 360 == 0) {
            return;
        }
        Bitmap bitmap = BitmapRepository.get().decodeAttachment(context, attachment);
        if (bitmap == null) {
            throw new IOException();
        }
        File file = getFile(context, attachment);
        if (file == null) {
            throw new IOException();
        }
        FileOutputStream os = new FileOutputStream(file);
        // The format follows the MIME type: "image/png" stays PNG, every other type is written as
        // JPEG at quality 100.
        bitmap.compress(attachment.getMimeType().equals("image/png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, os);
        os.close();
        attachment.setOrientation(0);
    }

    /**
     * Copies the attachment's bytes into the attachments folder and repoints the attachment at the
     * copy, returning the same object.
     */
    static Attachment saveAttachment(Context context, Attachment attachment) throws IOException {
        String filename = AttachmentHelper.generateFilename(context, attachment);
        File dir = AttachmentHelper.getAttachmentDir(context);

        // The copy must happen before the type and location change, because getInputStream reads
        // from the attachment's current source.
        saveToDisk(context, attachment, new File(dir, filename));
        if (attachment.isGiphy()) {
            attachment.setType(Attachment.Type.GIPHY_LOCAL);
        } else {
            // Link and map attachments keep their type so they still resolve relative to the files
            // directory as links or maps; Giphy ones become GIPHY_LOCAL.
            if (!attachment.isLinkType() && !attachment.isMapType()) {
                attachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
            }
        }
        attachment.setLocation(ATTACHMENT_FOLDER + File.separator + filename);
        // Rotation runs after the location is updated, so it rewrites the private copy and not the
        // original source file.
        if (attachment.isImageType() && !attachment.isGif()) {
            rotate(context, attachment);
            attachment.setOrientation(0);
        }
        return attachment;
    }

    /**
     * Inserts a new row built from the attachment's fields. On success it stores the new id on the
     * attachment and returns the row URI. It returns null when the insert gives no URI, when the
     * id cannot be parsed, or when the parsed id is -1.
     */
    static Uri saveToDb(Context context, Attachment attachment) {
        ContentValues cv = new ContentValues();

        cv.put("location", attachment.getLocation());
        // Only URI attachments store their URI string; every other type stores an empty string.
        cv.put("uri", (attachment.getType() == Attachment.Type.URI) ? attachment.getUri().toString() : "");
        cv.put("mimetype", attachment.getMimeType());
        cv.put("message_id", attachment.getMessageId());
        cv.put("date", attachment.getDate());
        cv.put("local_file", attachment.getType());
        cv.put("status", attachment.getStatus());
        cv.put("thread_id", attachment.getThreadId());
        cv.put("uploaded_location", attachment.getUploadedLocation());
        cv.put("link_location", attachment.getLinkLocation());
        cv.put("thumb", attachment.getThumb());
        cv.put("title", attachment.getTitle());
        cv.put("description", attachment.getDescription());
        cv.put("orientation", attachment.getOrientation());
        cv.put("size", attachment.getSize());
        cv.put("ironicons_attachment", attachment.isIroniconsAttachment() ? 1 : 0);
        cv.put("nsfw", attachment.isNsfw() ? 1 : 0);
        Uri newUri = context.getContentResolver().insert(AttachmentContract.CONTENT_URI, cv);
        if (newUri != null) {
            try {
                long id = ContentUris.parseId(newUri);
                if (id == -1) {
                    return null;
                }
                attachment.setId(id);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return newUri;
    }

    /**
     * Writes the bytes to the file, replacing any existing content.
     */
    static void saveToDisk(byte[] bytes, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bytes);
        fos.close();
    }

    /**
     * Bitmap counterpart of saveAttachment: it encodes the decoded image into the attachments
     * folder and applies the same type and location changes, but does no rotation, since makeLocal
     * already decoded with the orientation.
     */
    private static void saveAttachment(Context context, Attachment attachment, Bitmap bitmap) throws IOException {
        String filename = AttachmentHelper.generateFilename(context, attachment);
        File dir = AttachmentHelper.getAttachmentDir(context);

        saveToDisk(new File(dir, filename), bitmap);
        if (attachment.isGiphy()) {
            attachment.setType(Attachment.Type.GIPHY_LOCAL);
        } else {
            if (!attachment.isLinkType() && !attachment.isMapType()) {
                attachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
            }
        }
        attachment.setLocation(ATTACHMENT_FOLDER + File.separator + filename);
    }

    /**
     * Streams the attachment's current source into the given file in 1024-byte chunks; a null
     * source stream becomes an IOException.
     */
    private static void saveToDisk(Context context, Attachment attachment, File file) throws IOException {
        InputStream is = getInputStream(context, attachment);
        if (is == null) {
            throw new IOException();
        }
        FileOutputStream fos = new FileOutputStream(file);
        byte[] b = new byte[1024];
        int i;

        while ((i = is.read(b)) != -1) {
            fos.write(b, 0, i);
        }
        fos.flush();
        fos.close();
        is.close();
    }

    /**
     * The format follows the file name: "42.png" is written as PNG and "42.jpeg" as JPEG, both at
     * quality 100.
     */
    static void saveToDisk(File file, Bitmap bitmap) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(file.getName().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fos);
        fos.close();
    }

    /**
     * Stores the wallpaper as JPEG and returns its path relative to the files directory, for
     * example "wallpapers/42.jpeg".
     */
    static String saveWallpaper(Context context, Bitmap bitmap) throws IOException {
        String filename = AttachmentHelper.generateFilename(context) + ".jpeg";
        File dir = AttachmentHelper.getWallpaperDir(context);

        AttachmentHelper.saveToDisk(new File(dir, filename), bitmap);
        return WALLPAPER_FOLDER + File.separator + filename;
    }

    /**
     * Opens an attachment in the most suitable way. The order of the checks decides which branch
     * wins when several match: links, maps, YouTube and HTML go to an external viewer, PDFs, audio
     * and vCards go to an external app through the provider URI, and ironicons packs are
     * installed. Anything else is shown in MainActivity.
     */
    static void showAttachment(Context context, Attachment attachment, View sharedTransitionView) {
        if (attachment == null) {
            return;
        }

        if (attachment.isMapType() || attachment.isYoutubeType() || ContentType.isHTML(attachment.getMimeType()) || ContentType.isLinkType(attachment.getMimeType())) {
            try {
                // These kinds open their link location, not the stored file, in whatever app
                // handles the URL.
                Uri webpage = Uri.parse(attachment.getLinkLocation());
                context.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.cant_open_link, Toast.LENGTH_SHORT).show();
            }
        } else if (attachment.isPdfType() || attachment.isAudioType()) {
            Intent openFileIntent = new Intent(Intent.ACTION_VIEW);

            // Read permission on the provider URI is granted so the receiving app can read the
            // private file.
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openFileIntent.setDataAndType(Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachment.getId())), attachment.getMimeType());
            try {
                context.startActivity(openFileIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.cant_open_attachment, Toast.LENGTH_SHORT).show();
            }
        } else if (attachment.isVCard()) {
            // The vCard is opened with the system MIME type for "vcf", not the attachment's own
            // stored type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachment.getId())), mimeType);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.cant_open_attachment, Toast.LENGTH_SHORT).show();
            }

        } else if (attachment.isIroniconXml()) {
            // A received ironicons pack is installed from the attachment's content.
            try {
                IroniconFileParser.unpackZip(context, Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachment.getId())), null);
                Toast.makeText(context, R.string.new_ironicons_available, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(context, R.string.ironicons_package_error, Toast.LENGTH_SHORT).show();
            }
        } else if (context instanceof MainActivity) {
            ((MainActivity) context).showAttachment(attachment, sharedTransitionView);
        } else {
            Intent intent;
            intent = new Intent(context, MainActivity.class);
            intent.setAction("com.evmelia.ironicons.view_attachment");
            Bundle bundle = new Bundle();

            bundle.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }

    }

    /**
     * Extracts every zip entry into the temp folder and returns the extracted regular files in
     * entry order; directory entries are created but not listed.
     */
    static ArrayList<File> unpackZip(Context context, File zip) throws IOException {
        InputStream is = new FileInputStream(zip);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
        byte data[] = new byte[BUFFER_SIZE];
        ZipEntry ze;
        ArrayList<File> files = new ArrayList<>();
        File tempDirectory = AttachmentHelper.getTempDirectory(context);

        while ((ze = zis.getNextEntry()) != null) {
            String filename = ze.getName();
            File file = new File(tempDirectory, filename);

            // Reject entries that would be written outside the temp directory
            if (tempDirectory == null || !file.getCanonicalPath().startsWith(tempDirectory.getCanonicalPath() + File.separator)) {
                throw new IOException();
            }

            if (ze.isDirectory()) {
                // mkdirs returns false when the directory already exists, so a directory that is
                // already present also stops the unpack with an IOException.
                if (!file.mkdirs()) {
                    throw new IOException("Can't create directory");
                }
                continue;
            }
            files.add(file);
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER_SIZE);

            try {
                int count;
                while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                zis.closeEntry();
            } finally {
                dest.flush();
                dest.close();
            }
        }
        // Close failures after a complete extraction are ignored, since the files are already
        // written.
        try {
            zis.close();
            is.close();
        } catch (IOException ignored) {}

        return files;
    }

    /**
     * Writes all stored fields of the attachment to its existing row, found by id; the caller must
     * have a valid id from an earlier saveToDb.
     */
    static void updateAttachment(Context context, Attachment attachment) {
        ContentValues cv = new ContentValues();

        cv.put("location", attachment.getLocation());
        cv.put("uri", (attachment.getType() == Attachment.Type.URI) ? attachment.getUri().toString() : "");
        cv.put("mimetype", attachment.getMimeType());
        cv.put("message_id", attachment.getMessageId());
        cv.put("local_file", attachment.getType());
        cv.put("status", attachment.getStatus());
        cv.put("thread_id", attachment.getThreadId());
        cv.put("uploaded_location", attachment.getUploadedLocation());
        cv.put("link_location", attachment.getLinkLocation());
        cv.put("thumb", attachment.getThumb());
        cv.put("title", attachment.getTitle());
        cv.put("description", attachment.getDescription());
        cv.put("orientation", attachment.getOrientation());
        cv.put("size", attachment.getSize());
        cv.put("ironicons_attachment", attachment.isIroniconsAttachment() ? 1 : 0);
        cv.put("nsfw", attachment.isNsfw() ? 1 : 0);
        cv.put("date", attachment.getDate());

        Uri uri = Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachment.getId()));

        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Updates just the status column of the attachment's row and returns the number of rows
     * changed, 0 when no row has that id.
     */
    public static int updateStatus(Context context, Attachment attachment) {
        ContentValues cv = new ContentValues();

        cv.put("status", attachment.getStatus());
        Uri uri = Uri.withAppendedPath(AttachmentContract.CONTENT_URI, String.valueOf(attachment.getId()));

        return context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Writes the files into one flat zip archive, each entry named after the file's own name
     * without its directory. Two input files with the same name would give duplicate entry names,
     * which ZipOutputStream rejects.
     */
    static void zip(File[] files, File zipFile) throws IOException {
        // 0x1000 is a 4096-byte read buffer.
        final int BUFFER = 0x1000;
        BufferedInputStream origin;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        byte[] data = new byte[BUFFER];

        for (File inputFile : files) {
            FileInputStream fi = new FileInputStream(inputFile);
            origin = new BufferedInputStream(fi, BUFFER);

            try {
                ZipEntry entry = new ZipEntry(inputFile.getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                origin.close();
            }
        }
        out.close();
    }

    /**
     * Asks the attachment provider for the next numeric name and returns it as a string. It
     * returns null when the cursor is null or empty, and the cursor is closed on every path.
     */
    public static String generateFilename(Context context) {
        Cursor cursor = context.getContentResolver().query(AttachmentContract.NAME_URI, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                return String.valueOf(cursor.getLong(cursor.getColumnIndex("next_name")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Nullable
    static Bitmap generateThumb(Context context, Attachment attachment, Options options) throws IOException {
        if (attachment.isPdfType()) {
            return BitmapRepository.get().decodeResource(context, R.drawable.ic_pdf, options);
        } else if (attachment.isIroniconXml()) {
            return BitmapRepository.get().decodeResource(context, R.drawable.ic_icon_ironicon_large, options);

        } else if (attachment.isGiphy() || attachment.isImageType() || attachment.isLinkType()) {
            return BitmapRepository.get().decodeAttachment(context, attachment, options);
        } else if (attachment.isAudioType() || attachment.isVideoType()) {
            Bitmap bitmap = getAVThumbnail(context, attachment);
            // Artwork and frames come at their native size, so they are rescaled to the requested
            // options here.
            return BitmapRepository.get().rescaleBitmap(bitmap, options);
        } else if (attachment.isVCard()) {
            byte[] photoBinary = VCardParser.parse(context, attachment).getIconData();
            // A vCard without photo data gives null, which createThumb turns into an IOException.
            return photoBinary != null ? BitmapRepository.get().decodeBytes(photoBinary, options) : null;
        } else if (attachment.isMapType()) {
            return BitmapRepository.get().decodeResource(context, R.drawable.ic_google_maps, options);
        }

        return null;
    }
    /**
     * Starts a general pending-download pass. A running service refreshes its list on a new
     * thread, off the caller's thread; otherwise job 1 is scheduled with no extras and a 15 s
     * linear backoff, under the same network preference as the single-attachment download.
     */
    public static void download(Context context) {
        final int JOB_ID = 1;
        NetworkJobService service = JobServiceTracker.getInstance().getJobService();
        if (service != null) {
            new Thread(service::updateList).start();
        } else {
            ComponentName componentName = new ComponentName(context, NetworkJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName)
                    .setOverrideDeadline(3000)
                    .setBackoffCriteria(15 * 1000, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setRequiredNetworkType((new Preferences(context).getDownloadWifiOnly()) ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            if (jobScheduler == null) {
                return;
            }
            jobScheduler.schedule(builder.build());
        }
    }

    /**
     * Duplicates an attachment as a new private-storage attachment: it copies the file into the
     * attachments folder, copies or creates the thumbnail, and inserts a new row. The source
     * attachment and its files are left unchanged.
     */
    static Attachment copy(Context context, Attachment attachment) throws IOException {
        Attachment newAttachment = new Attachment(attachment);
        // The copy gets its own row below, so it must not carry the source's id meanwhile.
        newAttachment.setId(-1);
        File src = AttachmentHelper.getFile(context, attachment);

        if (src == null) {
            throw new IOException();
        }

        // The name is generated from the copy, which keeps the source's extension, for example
        // "43.jpeg" for a JPEG source.
        String newLocation = ATTACHMENT_FOLDER + File.separator + AttachmentHelper.generateFilename(context, newAttachment);

        copy(src, new File(context.getFilesDir(), newLocation));
        newAttachment.setLocation(newLocation);
        newAttachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
        File thumb = getThumbFile(context, attachment);

        // With no source thumb one is generated; since the copy's id is still -1, createThumb only
        // sets the thumb path, and the insert below stores it.
        if (thumb == null) {
            createThumb(context, newAttachment);
        } else {
            // The copied thumb keeps PNG when the old thumb's name ends in "png"; any other thumb
            // is named ".jpeg".
            boolean isPng = thumb.getName().endsWith("png");
            String newThumbLocation = AttachmentHelper.ATTACHMENT_FOLDER + File.separator
                    + AttachmentHelper.generateFilename(context)
                    + "."
                    + (isPng ? "png" : "jpeg");
            copy(thumb, new File(context.getFilesDir(), newThumbLocation));
            newAttachment.setThumb(newThumbLocation);
        }

        // The insert gives the copy its new id, but a failed insert is not reported to the caller.
        saveToDb(context, newAttachment);

        return newAttachment;
    }



}
