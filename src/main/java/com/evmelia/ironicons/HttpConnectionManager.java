/*
 * Performs the app's HTTP traffic through one shared instance: plain GETs that return the body as
 * text, form-encoded POSTs that always carry the user's registration hash and sender, and
 * attachment downloads written to cache or private storage. POST bodies are built by
 * createParameterString and sent with manual redirect handling, where isSameHostRedirect limits
 * follow-ups to the same host without leaving https. Downloads report begin, size, percentage,
 * error and completion to the AsyncAttachmentInterchange and optionally to a DownloadListener.
 * They then fill in the Attachment's mime type, location, type and status and store it through
 * AttachmentHelper.
 */
package com.evmelia.ironicons;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class HttpConnectionManager {
    /**
     * User-Agent sent on downloads; POSTs build their own agent string from the app version.
     */
    private static final String IRONICONS_AGENT = "Ironicons/1.0";
    /**
     * Base address; downloads whose scheme and host match it get sender and hash appended as a
     * query.
     */
    private static final String IRONICONS_LOCATION = "https://www.vendor-site.example";
    private static HttpConnectionManager mConnectionManager = null;
    /**
     * Read and connect timeouts in milliseconds, applied to every request made here.
     */
    static final int HTTP_SOCKET_TIMEOUT = 10000;
    static final int HTTP_CONNECT_TIMEOUT = 10000;
    /**
     * Size of the copy buffer used when streaming a download to disk.
     */
    static int MAX_BUFFER_SIZE = 8192;

    private HttpConnectionManager() {

    }

    /**
     * Adds hash and sender to args, writing into the caller's ContentValues when one is passed,
     * and joins key=value pairs with & in the set's iteration order. Every value must be a String
     * or the cast throws ClassCastException; a null value becomes empty, e.g. key a with null
     * yields a=. Only values are URL-encoded; keys go in as given.
     */
    private static String createParameterString(Context context, ContentValues args) {
        if (args == null) {
            args = new ContentValues();
        }
        Preferences pm = new Preferences(context);
        args.put("hash", pm.getRegistrationHash());
        args.put("sender", Contacts.getSelf(context).composeForSend(context));
        Set<Map.Entry<String, Object>> set = args.valueSet();
        String[] strings = new String[set.size()];
        int i = 0;
        for (Map.Entry<String, Object> entry : set) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (value == null) {
                value = "";
            } else {
                value = value.replace(Pattern.quote("+"), "");
            }
            try {
                strings[i] = key + "=" + URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Fallback encodes with the platform default charset.
                strings[i] = key + "=" + URLEncoder.encode(value);
            }
            i++;
        }
        return TextUtils.join("&", strings);
    }

    /**
     * True when location has the base address's scheme and host, compared ignoring case; port and
     * path are not checked, and a malformed URL gives false.
     */
    private static boolean isIroniconsLocation(String location) {
        try {
            URL target = new URL(location);
            URL base = new URL(IRONICONS_LOCATION);
            return base.getProtocol().equalsIgnoreCase(target.getProtocol())
                    && base.getHost().equalsIgnoreCase(target.getHost());
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isSameHostRedirect(URL from, String location) {
        if (location == null) {
            return false;
        }
        try {
            URL target = new URL(from, location);
            return from.getHost().equalsIgnoreCase(target.getHost())
                    && (!"https".equalsIgnoreCase(from.getProtocol()) || "https".equalsIgnoreCase(target.getProtocol()));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the shared instance on first call and returns that same instance afterwards.
     */
    static HttpConnectionManager getInstance() {
        if (mConnectionManager == null) {
            mConnectionManager = new HttpConnectionManager();
        }
        return mConnectionManager;
    }

    public Attachment download(Context context, String location, Attachment attachment, boolean fromCache) throws IOException {
        return download(context, location, attachment, fromCache, null);
    }

    interface DownloadListener {
        /**
         * Called upon stream bytes being ready to process.
         * @param processedBytes Current total of processed bytes.
         * @param totalBytes Total bytes to process.
         */
        void onProgress(int processedBytes, int totalBytes);

        /**
         * Called after the file is written and the attachment stored, not on failure.
         */
        void onFinish();
    }

    /**
     * Synchronized on the shared instance, so concurrent GETs run one at a time. Status 200, 301
     * and 302 count as success and anything else throws BadResponseException; each body line gets
     * a trailing newline, so a two-line body comes back as two newline-ended lines.
     */
    public synchronized String get(final String location) throws IOException {
        if (location == null) {
            throw new IllegalArgumentException();
        }

        URL url = new URL(location);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        connection.setReadTimeout(HTTP_SOCKET_TIMEOUT);
        connection.connect();

        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK &&
                responseCode != HttpURLConnection.HTTP_MOVED_PERM &&
                responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {
            throw new BadResponseException(responseCode);
        } else {
            InputStream stream = connection.getInputStream();
            // available() only sizes the builder's initial capacity; the loop reads until end of
            // stream.
            StringBuilder sb = new StringBuilder(stream.available());
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            return sb.toString();
        }
    }

    public String post(final Context context, String location, final ContentValues args) throws IOException {
        // Starts the redirect count at 1, which lets the four-argument post follow at most two
        // redirects.
        return post(context, location, args, 1);
    }

    /**
     * Marks the download as begun, fetches location with the app's User-Agent, streams the body to
     * a generated file, then records the result on the Attachment and stores it. extam, when
     * given, is updated in place and returned; otherwise a new Attachment is used. Any IOException
     * during the transfer reports a download error to the interchange before being rethrown.
     */
    public Attachment download(final Context context, final String location, @Nullable Attachment extam, final boolean fromCache,
                               DownloadListener downloadListener) throws IOException {
        final Attachment tam;
        if (extam != null) {
            tam = extam;
        } else {
            tam = new Attachment();
        }
        if (location == null) {
            throw new IllegalArgumentException();
        }
        tam.setLocation(location);
        tam.setUploadedLocation(location);
        AsyncAttachmentInterchange interchange = AsyncAttachmentInterchange.getInstance();
        interchange.onDownloadBegin(tam.getId());

        String filename = AttachmentHelper.generateFilename(context);

        URL url;

        // Appends sender and hash as a query string, so location is expected to carry no query of
        // its own.
        if (isIroniconsLocation(location)) {
            Preferences pm = new Preferences(context);
            String url_string = location + "?" + "sender=" + URLEncoder.encode(Contacts.getSelf(context).composeForSend(context), "UTF-8") + "&" + "hash=" + URLEncoder.encode(pm.getRegistrationHash(), "UTF-8");
            url = new URL(url_string);
        } else {
            url = new URL(location);
        }

        HttpURLConnection connection = null;
        InputStream stream = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(HTTP_SOCKET_TIMEOUT);
            connection.setRequestProperty("User-Agent", IRONICONS_AGENT);

            connection.connect();

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK &&
                    responseCode != HttpURLConnection.HTTP_MOVED_TEMP &&
                    responseCode != HttpURLConnection.HTTP_MOVED_PERM) {
                throw new BadResponseException(responseCode);
            }

            // Content length is -1 when the server does not send one; only a positive value is
            // stored as the attachment size.
            long length = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connection.getContentLengthLong() : connection.getContentLength();
            if (length > 0) {
                tam.setSize(length);
                interchange.onUpdate(tam);
            }
            stream = connection.getInputStream();

            String mimeType;
            // A caller-supplied mime type is kept except for map and link attachments; otherwise
            // the response Content-Type is used, then a guess from the file extension.
            if (extam != null && !extam.isMapType() && !extam.isLinkType() && !TextUtils.isEmpty(extam.getMimeType())) {
                // Assume caller has set properly.
                mimeType = extam.getMimeType();
            } else {
                mimeType = connection.getContentType();
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = AttachmentHelper.getMimeTypeFromExtension(tam);
                }
            }

            // Fails only when both the chosen mime type and the attachment's existing one are
            // empty; link attachments keep their own mime type.
            if (TextUtils.isEmpty(mimeType) && TextUtils.isEmpty(tam.getMimeType())) {
                throw new IOException();
            }
            if (!tam.isLinkType()) {
                tam.setMimeType(mimeType);
            }

            // vCard and app XML attachments get fixed extensions; others map from the mime type,
            // falling back to the caller's attachment extension.
            String extension;
            if (extam != null) {
                if (extam.isVCard()) {
                    extension = "vcf";
                } else if (extam.isIroniconXml()) {
                    extension = "iron";
                } else {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }
            } else {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            if (TextUtils.isEmpty(extension) && extam != null) {
                extension = extam.getExtension();
            }
            filename += "." + extension;

            // Cache downloads go to the app cache directory, others to the attachment directory.
            File file = new File(fromCache ? context.getCacheDir() : AttachmentHelper.getAttachmentDir(context), filename);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buf = new byte[MAX_BUFFER_SIZE];
                int bytesRead;
                int total = 0;
                while ((bytesRead = stream.read(buf)) != -1) {
                    fos.write(buf, 0, bytesRead);
                    total += bytesRead;

                    // Percentage uses long arithmetic so total times 100 cannot overflow an int:
                    // 4096 of 8192 bytes gives 50.
                    interchange.publishProgress(tam.getId(), (int) (total * 100L / length));
                    if (downloadListener != null) {
                        downloadListener.onProgress(total, (int) length);
                    }
                }
            }
        } catch (IOException e) {
            // Tells the interchange this download failed, then rethrows so the caller sees the
            // original exception.
            interchange.onDownloadError(tam.getId());
            throw e;
        } finally {
            // The nested finally disconnects even if closing the stream throws.
            try {
                if (stream != null) {
                    stream.close();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // Location becomes a relative path under attachments, replacing the remote address set
        // earlier.
        tam.setLocation("attachments" + File.separator + filename);

        // Map, link, YouTube and Giphy attachments keep the caller's type; all others are marked
        // as cache or private storage from fromCache.
        if (extam == null) {
            tam.setType(fromCache ? Attachment.Type.CACHE : Attachment.Type.LOCAL_PRIVATE_STORAGE);
        } else if (extam.isMapType() || extam.isLinkType() || extam.isYoutubeType() || extam.isGiphy()) {
            tam.setType(extam.getType());
        } else {
            tam.setType(fromCache ? Attachment.Type.CACHE : Attachment.Type.LOCAL_PRIVATE_STORAGE);
        }
        tam.setStatus(Attachment.Status.DOWNLOADED);

        // An attachment with an id is updated and given a thumbnail; an id of -1 is handed to
        // makeLocal instead.
        if (tam.getId() != -1) {
            AttachmentHelper.updateAttachment(context, tam);
            AttachmentHelper.createThumb(context, tam);
        } else {
            try {
                AttachmentHelper.makeLocal(context, tam);
            } catch (AttachmentSizeException e) {
                // A size rejection from makeLocal surfaces as a plain IOException.
                throw new IOException();
            }
        }
        interchange.onDownloadComplete(tam);

        if (downloadListener != null) {
            downloadListener.onFinish();
        }
        return tam;
    }

    /**
     * Sends args plus hash and sender as a form-encoded POST and returns the response body with
     * its lines joined without separators. Throws NoNetworkException when the network is not
     * ready, and BadResponseException for any status other than 200 or a redirect it is willing to
     * follow.
     */
    @Nullable
    public String post(final Context context, String location, final ContentValues args, int redirects) throws IOException {

        if (!ConnectivityHandler.isNetworkReady(context)) {
            throw new NoNetworkException();
        }

        URL url = new URL(location);

        HttpURLConnection connection = null;

        String result;

        try {
            connection = (HttpURLConnection) url.openConnection();

            String version = CommonUtilities.getAppVersion(context);

            String parameterString = createParameterString(context, args);

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(HTTP_SOCKET_TIMEOUT);
            // Redirects are handled below so the POST can be re-sent with its body and the target
            // checked first.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Ironicon/" + version + " (Android " + Build.VERSION.RELEASE + ")");
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");

            // Declares the body length in UTF-8 bytes, matching the writer's encoding; writing a
            // different number of bytes would make the request fail.
            connection.setFixedLengthStreamingMode(parameterString.getBytes(StandardCharsets.UTF_8).length);
            connection.setUseCaches(false);

            try (OutputStream os = connection.getOutputStream()) {
                try (OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                    BufferedWriter output = new BufferedWriter(writer);
                    output.write(parameterString);
                    output.flush();
                    output.close();
                }
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = null;
                InputStream inputStream = null;
                try {
                    inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }

                    result = sb.toString();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
            } else if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER)) {
                String newUrl = connection.getHeaderField("Location");
                // Trace from the three-argument post: the first call has redirects 1, it follows
                // to 2 and then 3, and a redirect at 3 throws. A missing Location header, a
                // redirect to the same address, another host or a drop from https also throw.
                if (redirects < 3 && !location.equals(newUrl) && isSameHostRedirect(url, newUrl)) {
                    // The retry rebuilds the parameters, putting hash and sender into the same
                    // args again and rechecking the network.
                    result = post(context, newUrl, args, redirects + 1);
                } else {
                    throw new BadResponseException(responseCode);
                }
            } else {
                throw new BadResponseException(responseCode);
            }
        } finally {
            if (connection != null) {
                // Disconnects on every exit, including thrown errors and after a followed redirect
                // returns.
                connection.disconnect();
            }
        }

        return result;
    }
}
