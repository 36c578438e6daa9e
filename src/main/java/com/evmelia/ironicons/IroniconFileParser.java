package com.evmelia.ironicons;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Builds and reads .iron packages: a zip holding one .iro XML manifest plus the category icon and
 * the ironicon images it names by file name only.
 */
class IroniconFileParser {
    private static final int BUFFER_SIZE = 8192;

    private static final String TAG_TITLE = "title";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_ICON = "icon";
    private static final String TAG_ENTRY = "entry";
    private static final String TAG_CODEPOINT = "codepoint";
    private static final String OVERLAY_TAG = "unicode_emoji_overlay";

    /**
     * Zips a category, its icon and its ironicons into a package file which can be imported elsewhere.
     *
     * @param context Used to retrieve database information and create new files.
     * @param categoryId The category id which is going to be zipped.
     *
     * @return The category package file.
     *
     * @throws IOException The thrown exception is thrown when files can't be found or handled or the category can't be loaded.
     */
    @NonNull
    static File createIroniconPackage(Context context, long categoryId) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        String categoryName;
        String categoryLocation;
        long loadedCategoryId;

        // Only the first row is read; an id with no row fails with an IOException instead of
        // writing an empty package.
        Cursor categoryCursor = context.getContentResolver().query(ContentUris.withAppendedId(IroniconContract.Category.CONTENT_URI, categoryId), null, null, null, null);

        if (categoryCursor == null) {
            throw new IOException();
        }
        try {
            if (categoryCursor.moveToFirst()) {
                categoryName = categoryCursor.getString(categoryCursor.getColumnIndex("category"));
                categoryLocation = categoryCursor.getString(categoryCursor.getColumnIndex("location"));
                loadedCategoryId = categoryCursor.getLong(categoryCursor.getColumnIndex("_id"));
                if (!TextUtils.isEmpty(categoryLocation)) {
                    files.add(new File(context.getFilesDir(), categoryLocation));
                    // The manifest stores only the last path segment because the archive is flat
                    // and the importer matches by file name alone.
                    categoryLocation = Uri.parse(categoryLocation).getLastPathSegment();
                }
            } else {
                throw new IOException("Can't load cursor");
            }
        } finally {
            categoryCursor.close();
        }
        XmlSerializer serializer = Xml.newSerializer();

        String filename = AttachmentHelper.generateFilename(context);

        filename += ".iro";

        File file = new File(context.getFilesDir(), filename);

        // This stream is never closed explicitly; flush() below is what pushes the XML to disk
        // before the file is zipped.
        serializer.setOutput(new FileOutputStream(file), "UTF-8");

        serializer.startDocument("UTF-8", true);

        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        serializer.startTag(null, "custom_ironicon");

        serializer.startTag(null, TAG_CATEGORY);
        serializer.attribute(null, TAG_ICON, categoryLocation == null ? "" : categoryLocation);
        serializer.attribute(null, TAG_TITLE, categoryName);

        // Only rows with status 0 in this category are exported, oldest first, so entries keep
        // their creation order.
        Cursor ironiconCursor = context.getContentResolver().query(IroniconContract.CONTENT_URI, null,
                "status=? AND category=?",
                new String[]{String.valueOf(0), String.valueOf(loadedCategoryId)}, "date ASC");

        if (ironiconCursor != null) {
            while (ironiconCursor.moveToNext()) {
                long codepoint = ironiconCursor.getLong(ironiconCursor.getColumnIndex("codepoint"));
                String ironiconPath = ironiconCursor.getString(ironiconCursor.getColumnIndex("filename"));
                if (!TextUtils.isEmpty(ironiconPath)) {
                    File ironiconFile = new File(context.getFilesDir(), ironiconPath);
                    // Rows whose image is gone are skipped entirely, so the manifest never names a
                    // file the zip lacks.
                    if (ironiconFile.exists() && !ironiconFile.isDirectory()) {
                        files.add(ironiconFile);

                        serializer.startTag(null, TAG_ENTRY);
                        serializer.attribute(null, TAG_CODEPOINT, String.valueOf(codepoint));
                        serializer.text(Uri.fromFile(ironiconFile).getLastPathSegment());
                        serializer.endTag(null, TAG_ENTRY);
                    }
                }
            }
            ironiconCursor.close();
        }
        serializer.endTag(null, TAG_CATEGORY);
        serializer.endTag(null, "custom_ironicon");
        serializer.endDocument();

        serializer.flush();

        // The manifest is added last, after every image it references has been collected.
        files.add(file);

        File[] fileArray = new File[files.size()];
        files.toArray(fileArray);

        // A second generated name is used so the .iron archive and the .iro manifest never share a
        // path.
        filename = AttachmentHelper.generateFilename(context);
        filename += ".iron";

        File output;
        output = new File(context.getFilesDir(), filename);

        AttachmentHelper.zip(fileArray, output);

        return output;
    }

    /**
     * The category name is also passed as a query parameter on the insert URI. A null result URI
     * becomes an SQLException.
     */
    private static long insertCategory(Context context, String title, String categoryLocation) throws SQLException {
        ContentValues categoryValues = new ContentValues();
        categoryValues.put("category", title);
        categoryValues.put("location", categoryLocation);
        Uri returnUri = context.getContentResolver().insert(
                IroniconContract.Category.CONTENT_URI.buildUpon().appendQueryParameter("category_name", title).build(), categoryValues);
        if (returnUri != null) {
            return ContentUris.parseId(returnUri);
        }
        throw new SQLException("Can't insert category");
    }

    /**
     * Parses an extracted .iro file and adds the corresponding data to the database, or installs an emoji overlay pack.
     *
     * @param context     Used to retrieve database information and create new files.
     * @param file        The unpacked *.iro file.
     * @param files       A list of all unpacked files.
     * @param progressListener The progress listener which is notified about how many files have been processed.
     */
    private static void parseIroniconFile(Context context, File file, ArrayList<File> files, OnUnzipProgressListener progressListener) throws IOException {
        Options options = new Options();
        options.width = context.getResources().getDimensionPixelSize(R.dimen.ironicon_icon_width);
        options.height = context.getResources().getDimensionPixelSize(R.dimen.ironicon_icon_height);
        options.fitExact = true;

        InputStream fileInputStream = new FileInputStream(file);
        XmlPullParser parser = Xml.newPullParser();
        long categoryId;
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fileInputStream, null);
            parser.nextTag();
            if (OVERLAY_TAG.equals(parser.getName())) {
                // This is an emoji overlay pack
                int count = 0;
                File ironiconDirectory = AttachmentHelper.getEmojiOverlayDirectory(context);
                for (File outputFile : files) {
                    File output = new File(ironiconDirectory, outputFile.getName());
                    // Each unpacked PNG is re-encoded at the icon size into the overlay directory.
                    if (MimeTypeMap.getFileExtensionFromUrl(outputFile.getName()).equals("png")) {
                        Bitmap outputBitmap = BitmapRepository.get().decodeFile(outputFile, options);
                        AttachmentHelper.saveToDisk(output, outputBitmap);
                    }
                    // Notify the user of this progress i.e we have processed file #1, #2 out of # total files
                    if (progressListener != null) {
                        // Progress is reported before count is incremented, so the first call
                        // reports 0 of files.size().
                        progressListener.onProgress(files.size(), count);
                    }
                    count++;
                }
                String backupFile = AttachmentHelper.generateFilename(context) + ".iro";
                try {
                    // The manifest is moved into the install directory so the installed overlay
                    // pack keeps a copy of it; a failed rename is only logged.
                    if (!file.renameTo(new File(AttachmentHelper.getEmojiInstallDirectory(context), backupFile))) {
                        L.og("Can't backup install file");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // The loop ends at the first END_TAG, which is the close of the root element once each
            // category has been consumed.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the category tag
                if (name.equals(TAG_CATEGORY)) {
                    // A missing icon attribute makes Uri.parse throw, and that exception is not
                    // caught here.
                    String categoryImage = Uri.parse(parser.getAttributeValue(null, TAG_ICON)).getLastPathSegment();
                    String title = parser.getAttributeValue(null, TAG_TITLE);
                    // With no matching icon file, categoryId stays 0 and entries are inserted
                    // under that id.
                    categoryId = 0;
                    // Look for the category icon among the unpacked files
                    for (File catFile : files) {
                        if (catFile.getName().equals(categoryImage)) {
                            // Found the category icon, save it as files/category/<generated name>.png
                            String fileName = AttachmentHelper.generateFilename(context);
                            fileName += ".png";
                            File catFolder = new File(context.getFilesDir(), "category");
                            if (!catFolder.exists()) {
                                boolean done = catFolder.mkdirs();
                                if (!done) {
                                    throw new IOException("Can't create category directory");
                                }
                            }
                            // The icon is moved, not copied, so it leaves the temp directory
                            // before the temp directory is purged.
                            if (!catFile.renameTo(new File(catFolder, fileName))) {
                                throw new IOException("Can't setValues category");
                            }
                            try {
                                // File.separator is appended after a slash that is already there,
                                // so the stored location contains a doubled separator.
                                categoryId = insertCategory(context, title, "category/" + File.separator + fileName);
                            } catch (SQLException e) {
                                throw new IOException();
                            }
                            // Only the first matching icon is used
                            break;
                        }
                    }
                    // Category found we can parse the contents of the category
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if (parser.getName().equals(TAG_ENTRY)) {
                            String codepoint = parser.getAttributeValue(null, TAG_CODEPOINT);
                            try {
                                // An entry with no text content is skipped without error and is
                                // not imported.
                                if (parser.next() == XmlPullParser.TEXT) {
                                    int codepointInt = Integer.parseInt(codepoint);
                                    String filename = parser.getText();
                                    String mimeTypeStr = MimeTypeMap.getSingleton()
                                            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filename));
                                    // Only entries whose extension maps to image/png are accepted;
                                    // any other type aborts the whole import.
                                    if (mimeTypeStr != null && mimeTypeStr.equals("image/png")) {
                                        for (File ironiconFile : files) {
                                            // Only the file name of the entry is matched
                                            filename = Uri.parse(filename).getLastPathSegment();
                                            if (ironiconFile.getName().equals(filename)) {
                                                // Every unpacked file with a matching name is
                                                // inserted, so duplicate names would insert more
                                                // than once.
                                                IroniconsHelper.insertIronicon(context, categoryId, codepointInt, ironiconFile);
                                            }
                                        }
                                    } else {
                                        // Illegal filetype
                                        throw new IOException("Illegal mimetype");
                                    }
                                }
                            } catch (NumberFormatException e) {
                                // The xml file is not correctly formatted.
                                throw new IOException("XML formatting error");
                            }
                        }
                        // Each entry has to be closed before the next one starts; an empty one
                        // already is.
                        if (parser.getEventType() != XmlPullParser.END_TAG) parser.nextTag();
                        parser.require(XmlPullParser.END_TAG, null, "entry");
                    }
                    parser.require(XmlPullParser.END_TAG, null, TAG_CATEGORY);
                }
            }
        } catch (XmlPullParserException e) {
            // An unreadable manifest fails the install, as any other fault in the package does.
            throw new IOException(e);
        } finally {
            // The cache is refreshed even on failure, because some icons may already have been
            // inserted or overwritten.
            BitmapRepository.get().refreshCache();
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Looks for the .iro file among the unpacked files and parses it.
     *
     * @param context     Used to retrieve database information and create new files.
     * @param unpackedFiles    An array list of all files unpacked from a .iron file.
     * @param progressListener The progress listener to notify of occurred processing progress.
     *
     * @throws IOException The thrown exception is thrown when no .iro file is among the unpacked files.
     */
    private static void processFiles(Context context, ArrayList<File> unpackedFiles, OnUnzipProgressListener progressListener) throws IOException {
        for (File unpackedFile : unpackedFiles) {
            // Only the first .iro found is parsed; any others are ignored.
            if (MimeTypeMap.getFileExtensionFromUrl(unpackedFile.getName()).equals("iro")) {
                // There should only be one .iro file in each zipped package
                parseIroniconFile(context, unpackedFile, unpackedFiles, progressListener);
                return;
            }
        }
        throw new IOException("No .iro in zip file");
    }

    /**
     * Attempts to unpack a (compressed) zip file into the temp directory. Throws IOExceptions whenever something goes
     * wrong during the process. Zip contents are rejected if they would not be unpacked into the temp directory. The
     * temp directory is purged after the contents have been evaluated. The .iro file is parsed using
     * {@link #processFiles(Context, ArrayList, OnUnzipProgressListener)}.
     *
     * @param context     Used to retrieve database information and create new files.
     * @param inputStream     The input stream of the zip file.
     * @param progressListener The notification handler to inform about processing progress.
     *
     * @throws IOException The thrown exception is thrown when files can't be found or handled.
     */
    private static void unpackZip(Context context, InputStream inputStream, OnUnzipProgressListener progressListener) throws IOException {
        ZipInputStream zipInputStream = null;
        String filename;
        byte[] buffer = new byte[BUFFER_SIZE];
        File dir = AttachmentHelper.getTempDirectory(context);
        ArrayList<File> fileArrayList = new ArrayList<>();

        zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        ZipEntry zipEntry;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            filename = zipEntry.getName();
            File file = new File(dir, filename);
            // Each entry path is resolved against the temp directory and rejected if it would land
            // outside it, for example a name like "../x".
            if (!isInsideDirectory(dir, file)) {
                throw new IOException();
            }
            if (zipEntry.isDirectory()) {
                // The zip is expected to be flat, but directories are created if present.
                boolean done = file.mkdirs();
                // mkdirs returns false if the directory already exists, so a directory entry that
                // appears twice aborts the unpack.
                if (!done) {
                    throw new IOException("Can't create directory");
                }
            } else {
                // Directories are not added to the list, so only real files reach the parser.
                fileArrayList.add(file);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

                try {
                    int count;
                    while ((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bufferedOutputStream.write(buffer, 0, count);
                    }
                    zipInputStream.closeEntry();

                } finally {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
            }
        }
        try {
            zipInputStream.close();
            inputStream.close();
        } catch (IOException ignored){

        }
        // An exception from processFiles skips the purge, which leaves the unpacked files in the
        // temp directory.
        processFiles(context, fileArrayList, progressListener);
        AttachmentHelper.purgeDirectory(dir);
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        // The separator is appended so that a sibling such as "tmp2" does not pass as inside
        // "tmp", and so the directory itself is rejected.
        return file.getCanonicalPath().startsWith(directoryPath + File.separator);
    }

    static void unpackZip(Context context, File file, OnUnzipProgressListener progressListener) throws IOException {
        unpackZip(context, new FileInputStream(file), progressListener);
    }

    static void unpackZip(Context context, Uri uri, OnUnzipProgressListener progressListener) throws IOException {
        // openInputStream may return null, which makes the ZipInputStream construction fail.
        unpackZip(context, context.getContentResolver().openInputStream(uri), progressListener);
    }

    /**
     * Gets notified when files of an unpacked emoji overlay pack have been processed.
     */
    interface OnUnzipProgressListener {
        /**
         * outOf is the total number of files; progress is the zero-based index of the file just
         * handled.
         */
        void onProgress(int outOf, int progress);
    }
}
