/*
 * Uploads files to a server as hand-built multipart/form-data POST requests. Each body holds a
 * part with the registration hash from Preferences, a part with the sender composed from
 * Contacts.getSelf, a file part whose bytes are copied in 4096-byte chunks, and the closing
 * delimiter from getFooter. BOUNDARY separates these parts, and the Content-Type header names the
 * same boundary. uploadAttachment sends a message attachment to a given URL with a precomputed
 * fixed length and returns the filename from the server's JSON reply. uploadIronicons sends a file
 * from the app's files directory to IRONICON_UPLOAD_URL and returns the raw reply text. Both post
 * percentages to the main thread, where an ObjectAnimator moves a ProgressBar.
 */
package com.evmelia.ironicons;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

class AttachmentUploader {
    private static final String IRONICON_UPLOAD_URL = "https://upload-server.example/upload.php";
    /** The Http boundary signifier. */
    private static final String BOUNDARY = "*****";
    /**
     * Timeouts in milliseconds, applied only by uploadAttachment.
     */
    private static final int READ_TIMEOUT = 10000;
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * Every multipart header line ends in CRLF, and a second CRLF closes a part's header block.
     */
    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";

    /**
     * Part headers for the file in uploadIronicons, using the file's real name and a MIME type
     * looked up from its extension. The blank line from the last two CRLFs separates them from the
     * raw bytes that follow.
     */
    private static String appendFile(File sourceFile) {
        StringBuilder builder = new StringBuilder();
        builder.append("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"").append(sourceFile.getName()).append('\"').append(CRLF);
        builder.append("Content-Type: ").append(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(sourceFile.getName()))).append(CRLF);
        builder.append("Content-Transfer-Encoding: binary").append(CRLF).append(CRLF);
        return builder.toString();
    }

    /**
     * Full preamble for uploadAttachment: the hash and sender text parts, then the file part
     * headers. The filename is "upload." plus the attachment's extension, and the type is the
     * attachment's own MIME type. It ends with a blank line, so the file bytes follow directly.
     */
    private static String getHeaders(Context c, Attachment a) {
        Preferences prefs = new Preferences(c);
        String hash = prefs.getRegistrationHash();
        String sender = Contacts.getSelf(c).composeForSend(c);
        String name = "upload." + a.getExtension();

        StringBuilder builder = new StringBuilder();
        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF);
        builder.append("Content-Disposition: form-data; name=\"hash\"").append(CRLF);
        builder.append("Content-Type: text/plain; charset=US-ASCII").append(CRLF);
        builder.append("Content-Transfer-Encoding: 8bit").append(CRLF).append(CRLF);
        builder.append(hash).append(CRLF);
        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF);
        builder.append("Content-Disposition: form-data; name=\"sender\"").append(CRLF);
        builder.append("Content-Type: text/plain; charset=US-ASCII").append(CRLF);
        builder.append("Content-Transfer-Encoding: 8bit").append(CRLF).append(CRLF);
        builder.append(sender).append(CRLF);
        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF);
        builder.append("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"").append(name).append('\"').append(CRLF);
        builder.append("Content-Type: ").append(a.getMimeType()).append(CRLF);
        builder.append("Content-Transfer-Encoding: binary").append(CRLF).append(CRLF);
        return builder.toString();
    }

    /**
     * Opens a POST connection. The Content-Type must name the same BOUNDARY the body uses, or the
     * server cannot split the parts. The file name also goes out as an uploaded_file request
     * header.
     */
    private static HttpURLConnection getHttpURLConnection(String fileName, String uploadUrl)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uploadUrl)
                .openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("User-Agent",
                "Ironicons/1.0 (Android " + Build.VERSION.RELEASE + ')');
        connection.setRequestProperty("ENCTYPE", "multipart/form-data");
        connection.setRequestProperty("Content-Type", "multipart/form-data;BOUNDARY=" + BOUNDARY);
        connection.setRequestProperty("uploaded_file", fileName);
        return connection;
    }

    /**
     * Streams one attachment and returns the filename from the JSON reply. It returns null when no
     * stream or file can be obtained or when available() fails. Static synchronized, so concurrent
     * calls queue on the class lock. A non-200 status or a false success field throws
     * BadResponseException.
     */
    static synchronized String uploadAttachment(Context context, String uploadUrl,
            Attachment attachment, ProgressBar progressBar) throws IOException, JSONException {
        InputStream is = AttachmentHelper.getInputStream(context, attachment);
        if (is == null)
            return null;
        File sourceFile = AttachmentHelper.getFile(context, attachment);

        if (sourceFile == null)
            return null;

        String fileName = sourceFile.getName();

        // A regular file gives its exact length; otherwise the stream's available() count is taken
        // as the size.
        int fileSize = 0;
        if (sourceFile.isFile())
            fileSize = (int) sourceFile.length();
        else {
            try {
                fileSize = is.available();
            } catch (IOException ignored) {
                return null;
            }
        }

        final String headers = getHeaders(context, attachment);
        final String footer = getFooter();

        // Header and footer sizes are counted in UTF-8 bytes because those bytes are what is
        // written. The footer is 13 bytes: two CRLFs, two TWO_HYPHENS and the 5-character
        // BOUNDARY.
        int metaLength = headers.getBytes(StandardCharsets.UTF_8).length +
                footer.getBytes(StandardCharsets.UTF_8).length;

        // e.g. a 1000-byte file with 300 header bytes and the 13-byte footer gives total = 1313.
        final int total = fileSize + metaLength;

        final HttpURLConnection connection = getHttpURLConnection(fileName,
                uploadUrl);

        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // Fixed-length streaming sends the body without buffering it, but HttpURLConnection
        // rejects a body whose size differs from total, which is why the lengths are counted
        // first.
        connection.setFixedLengthStreamingMode(total);
        connection.setRequestProperty("Content-Length", String.valueOf(total));

        OutputStream out = null;
        try {
            out = connection
                    .getOutputStream();

            // Write headers
            out.write(headers.getBytes(StandardCharsets.UTF_8));
            // Integer percent of the body already sent, e.g. 300 header bytes of 1313 gives 30000
            // / 1313 = 22.
            int progress = headers.getBytes(StandardCharsets.UTF_8).length * 100 / total;
            // The ProgressBar and its animations must be driven from the UI thread, so each update
            // is posted through a main-looper Handler.
            final Handler handler = new Handler(Looper.getMainLooper());

            if (progressBar != null) {
                final int finalProgress = progress;
                handler.post(() -> {
                    // Clears any running animation, then eases the bar from its current value to
                    // the new percent over 500 ms.
                    progressBar.clearAnimation();
                    ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", finalProgress);
                    anim.setDuration(500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                });
            }

            int bytesRead;
            // The buffer holds at most 4096 bytes, and only the bytes each read returns are
            // written, so the byte count stays exact.
            byte[] buffer = new byte[4096];
            bytesRead = is.read(buffer);
            int written = 0;

            // Transfer file itself
            while (bytesRead > 0) {
                // Copies chunks until a read returns 0 or -1, and after each chunk recomputes the
                // percent from the running count over total and posts another animation.
                out.write(buffer, 0, bytesRead);
                bytesRead = is.read(buffer);
                written += bytesRead;
                final int finalProgress1 = written * 100 / total;

                if (progressBar != null) {
                    handler.post(() -> {
                        progressBar.clearAnimation();
                        ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", finalProgress1);
                        anim.setDuration(500);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();
                    });
                }
            }

            // Write footer
            out.write(footer.getBytes(StandardCharsets.UTF_8));

            // Read server response
            int statusCode;
            // getResponseCode completes the request; any status other than 200 ends the upload
            // with the server's message and code.
            statusCode = connection.getResponseCode();
            if (statusCode != 200) {
                throw new BadResponseException(connection.getResponseMessage(), statusCode);
            }
        } catch (Throwable t) {
            // On any failure while writing, the input, output and connection are closed and the
            // same throwable is rethrown. On the success path this cleanup is left to the finally
            // below.
            is.close();
            if (out != null)
                out.close();
            connection.disconnect();
            throw t;
        }

        final String response;
        InputStream inResponse = null;
        BufferedReader reader = null;

        try {
            inResponse = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inResponse));

            String line;
            StringBuilder text = new StringBuilder();

            // Lines are joined with no separator, which JSONObject still parses.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }

            out.flush();
            response = text.toString();

            JSONObject json = new JSONObject(response);
            // success must be true to return the server-assigned filename. False becomes a
            // BadResponseException with code 500, and a missing key throws JSONException.
            if (json.getBoolean("success")) {
                return json.getString("filename");
            } else
                throw new BadResponseException(500);
        } finally {
            // Closes every stream and the connection whether parsing succeeded or not.
            if (inResponse != null)
                inResponse.close();
            if (reader != null)
                reader.close();
            is.close();
            if (out != null)
                out.close();
            connection.disconnect();
        }
    }

    /**
     * Uploads filename from context.getFilesDir() and returns the whole reply, each line followed
     * by a newline. Unlike uploadAttachment it sets no timeouts or fixed length. progress must be
     * non-null, since it is used unconditionally.
     */
    static String uploadIronicons(Context context, String filename, ProgressBar progress)
            throws IOException {
        final Handler handler = new Handler(Looper.getMainLooper());
        final File sourceFile = new File(context.getFilesDir(), filename);

        // Percent values below are out of 100, so the bar's maximum is set to match.
        handler.post(() -> progress.setMax(100));

        final HttpURLConnection connection = (HttpURLConnection) new URL(IRONICON_UPLOAD_URL)
                .openConnection();

        try {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Ironicons/1.0 (Android "
                    + android.os.Build.VERSION.RELEASE + ')');
            connection.setRequestProperty("ENCTYPE",
                    "multipart/form-data");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;BOUNDARY=" + BOUNDARY);

            // writeBytes writes only the low byte of each char, so the header strings go out as
            // single-byte text.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

            // getHeaders(context) ends with a boundary line and appendFile supplies the file
            // part's headers. Together they give the same layout as the attachment preamble, but
            // with the real file name.
            dos.writeBytes(getHeaders(context));
            dos.writeBytes(appendFile(sourceFile));

            FileInputStream fileInputStream = new FileInputStream(sourceFile);

            int bytesRead;
            byte[] buffer = new byte[4096];
            final long total = sourceFile.length();
            long written = 0;

            while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                dos.write(buffer, 0, bytesRead);
                written += bytesRead;
                // The percent uses long arithmetic, e.g. 2048 of 8192 bytes gives 204800 / 8192 =
                // 25.
                final int finalProgress = (int) ((written * 100) / total);

                handler.post(() -> {
                    progress.clearAnimation();
                    ObjectAnimator anim = ObjectAnimator.ofInt(progress, "progress", finalProgress);
                    anim.setDuration(500);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                });
            }

            fileInputStream.close();

            // The footer after the file closes the multipart body, and flush and close send the
            // rest before the status is read.
            dos.writeBytes(getFooter());
            dos.flush();
            dos.close();

            int statusCode = connection.getResponseCode();
            // A non-200 status throws with only the code.
            if (statusCode != 200) {
                throw new BadResponseException(statusCode);
            }

            InputStream responseStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            String line;

            StringBuilder stringBuilder = new StringBuilder();

            // Each line keeps a trailing newline, unlike the JSON text read in uploadAttachment.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            reader.close();

            return stringBuilder.toString();
        } finally {
            // Disconnects on both success and failure.
            connection.disconnect();
        }
    }

    /**
     * Hash and sender parts for uploadIronicons, ending with the next boundary line so the part
     * headers from appendFile can follow.
     */
    private static String getHeaders(Context c) {
        Preferences prefs = new Preferences(c);
        String hash = prefs.getRegistrationHash();
        String sender = Contacts.getSelf(c).composeForSend(c);

        StringBuilder builder = new StringBuilder();
        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF);
        builder.append("Content-Disposition: form-data; name=\"hash\"").append(CRLF);
        builder.append("Content-Type: text/plain; charset=US-ASCII").append(CRLF);
        builder.append("Content-Transfer-Encoding: 8bit").append(CRLF).append(CRLF);
        builder.append(hash).append(CRLF);
        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF);
        builder.append("Content-Disposition: form-data; name=\"sender\"").append(CRLF);
        builder.append("Content-Type: text/plain; charset=US-ASCII").append(CRLF);
        builder.append("Content-Transfer-Encoding: 8bit").append(CRLF).append(CRLF);
        builder.append(sender).append(CRLF);
        builder.append(TWO_HYPHENS).append(BOUNDARY).append(CRLF);
        return builder.toString();
    }

    /**
     * CRLF ends the file bytes, then the boundary followed by TWO_HYPHENS marks the end of the
     * multipart body.
     */
    private static String getFooter() {
        return CRLF + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF;
    }
}
