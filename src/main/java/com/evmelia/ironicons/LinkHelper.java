/*
 * Finds web links in a message body, stores each as an attachment, and later fetches link metadata
 * to choose a preview. parseLinks scans the body and either reuses a recent matching attachment
 * from checkForDuplicateLink or builds a new one, typed by URL prefix, extension, URL patterns and
 * the link-preview preference. getLinkThumb probes the URL over HTTP and records its size and MIME
 * type. For HTML or YouTube links it hands off to downloadHtml, which parses the page with jsoup
 * and runs getImageUrl's fixed chain of image extractors. Progress is reported through the
 * AsyncAttachmentInterchange singleton.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class LinkHelper {
    /**
     * Sent together with REFERRER when jsoup fetches a page in downloadHtml.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
    private static final String REFERRER = "http://www.google.com";
    private static final String REDIRECT_LOCATION = "Location";
    /**
     * Filled with the 11-character video ID from getVideoIdFromYoutube to build a thumbnail URL.
     */
    private static final String YOUTUBE_THUMB = "https://img.youtube.com/vi/%s/hqdefault.jpg";
    /**
     * Links starting with this prefix become WEB_LINK attachments in parseLinks, whether or not
     * link previews are enabled.
     */
    static final String IRONICONS_LOCATION = "https://www.image-host.example/";
    /**
     * Removed from the page title of YouTube attachments.
     */
    private static final String YOUTUBE_STRING = " - YouTube";

    private static final Pattern YOUTUBE_PATTERN = Pattern.compile("https?://(?:[0-9A-Z-]+\\.)?(?:youtu\\.be/|youtube\\.com\\S*[^\\w\\-\\s])([\\w\\-]{11})(?=[^\\w\\-]|$)(?![?=&+%\\w]*(?:['\"][^<>]*>|</a>))[?=&+%\\w]*", Pattern.CASE_INSENSITIVE);

    static final Pattern MAP_PATTERN = Pattern.compile("^https?://(www\\.)?(maps\\.)?google\\.([a-z]+){1,2}/maps/");
    /**
     * Despite the name, it matches Google Maps place URLs and captures the latitude and longitude,
     * which may be signed, from a path such as /maps/place/48.5+-2.25.
     */
    private static final Pattern APPLE_MAP_PATTERN = Pattern.compile("^https?://(?:www\\.)?(?:maps\\.)?google\\.(?:[a-z]+){1,2}/maps/place/([\\-]?[0-9.]+)\\+([\\-]?[0-9.]+)");

    /**
     * Queries attachments with this link location and status 21, newest first. It returns a fresh
     * saved copy of the first row whose message still exists and is recent, and whose thumbnail
     * file exists. It returns null for an empty location, a null cursor, or when no row qualifies.
     */
    static Attachment checkForDuplicateLink(Context context, String location) {
        if (TextUtils.isEmpty(location)) return null;

        Cursor cursor = context.getContentResolver().query(AttachmentContract.CONTENT_URI, new String[]{"*"},
                "link_location=? AND status=?",
                new String[]{location, String.valueOf(21)}, "_id DESC");

        if (cursor == null) {
            return null;
        }

        try {
            while (cursor.moveToNext()) {
                Attachment attachment = AttachmentLoader.load(cursor);
                MessageContainer message = MessageLoader.loadWithId(context, attachment.getMessageId());
                // Rows whose message is gone or not recent are passed over for older ones.
                if (message == null || !DateHelper.isRecent(message.getDate() / 1000)) {
                    continue;
                }
                // Ids are cleared to -1 so the copy is not tied to the old row, message or thread;
                // parseLinks sets the thread id afterwards.
                attachment.setId(-1);
                attachment.setMessageId(-1);
                attachment.setThreadId(-1);
                try {
                    Attachment savedAttachment = AttachmentHelper.saveAttachment(context, attachment);
                    // A copy is returned only when its thumbnail file exists under getFilesDir;
                    // otherwise the search continues with the next row.
                    if (!TextUtils.isEmpty(savedAttachment.getThumb())
                            && new File(context.getFilesDir(), savedAttachment.getThumb()).exists()) {
                        AttachmentHelper.copyThumb(context, savedAttachment);
                        return savedAttachment;
                    }
                } catch (IOException e) {
                    continue;
                }
            }
        } finally {
            // Runs on every exit, including the early return from inside the loop.
            cursor.close();
        }
        return null;
    }

    /**
     * Fetches the page, takes its title, og:description and a preview image, and persists the
     * attachment. If an image URL is found, the attachment's location becomes that URL and its
     * status READY_TO_DOWNLOAD_META_IMAGE. Otherwise the status becomes DOWNLOADED.
     */
    private static void downloadHtml(Context context, Attachment attachment) throws IOException {
        if (!attachment.isYoutubeType()) {
            attachment.setMimeType("text/html");
        }

        String linkLocation = attachment.getLinkLocation();


        // A maps place link with coordinates is fetched as a centred maps URL instead:
        // /maps/place/48.5+-2.25 becomes center=48.500000,-2.250000. Locale.US keeps the dot as
        // the decimal separator. A parse failure leaves the original link, and the stored link
        // location is never changed.
        Matcher appleMapMatcher = APPLE_MAP_PATTERN.matcher(linkLocation);

        if (appleMapMatcher.find()) {
            try {
                String latString = appleMapMatcher.group(1);
                String lngString = appleMapMatcher.group(2);

                if (latString != null && lngString != null) {
                    float lat = Float.parseFloat(latString);
                    float lng = Float.parseFloat(lngString);
                    linkLocation = String.format(Locale.US,"https://www.google.com/maps/@?api=1&map_action=map&center=%1$.6f,%2$.6f", lat, lng);
                }
            } catch (Exception ignored) {}
        }

        // Redirects are followed and the fetch gives up after 10000 ms; scripts and styles are
        // stripped before any element is read.
        Document doc = removeScriptsAndStyles(Jsoup.connect(linkLocation)
                .userAgent(USER_AGENT)
                .referrer(REFERRER)
                .timeout(10000)
                .followRedirects(true)
                .get());

        attachment.setTitle(attachment.isYoutubeType() ? doc.title().replace(YOUTUBE_STRING, "") : doc.title());

        Element description = doc.select("meta[property=og:description]").first();

        if (description != null) {
            attachment.setDescription(description.attr("content"));
        }

        String imageUrl;

        // The thumbnail is built from the video ID in the stored link, not from anything in the
        // fetched page.
        if ("video/youtube".equals(attachment.getMimeType())) {
            imageUrl = String.format(YOUTUBE_THUMB, getVideoIdFromYoutube(attachment.getLinkLocation()));
        } else {
            imageUrl = getImageUrl(doc);
        }

        // Both null and an empty string from the extractors count as no image.
        if (TextUtils.isEmpty(imageUrl)) {
            attachment.setStatus(Attachment.Status.DOWNLOADED);
        } else {
            attachment.setLocation(imageUrl);
            attachment.setStatus(Attachment.Status.READY_TO_DOWNLOAD_META_IMAGE);
        }

        AttachmentHelper.updateAttachment(context, attachment);
    }

    //look for a regular image like normal crawlers do
    private static String getFirstImage(Document doc) {
        Elements images = doc.getElementsByTag("img");

        for (Element e : images) {
            String src = e.absUrl("src");

            if (src.contains("doubleclick.net") || src.contains("feedburner.com") || src.contains("feedsportal.com")) {
                continue;
            }

            return src;
        }
        return null;
    }

    //pull the header image hack, works when the above fails but may be error prone
    private static String getImageFromGuess(Document doc) {
        // Takes the first img nested anywhere inside a header element.
        Element header = doc.select("header img").first();

        if (header != null) {
            return header.absUrl("src");
        }

        return null;
    }

    /**
     * Tries the rel values image_src, apple-touch-icon, apple-touch-icon-precomposed, shortcut
     * icon and icon in that order. The first link found wins, and the abs: prefix resolves its
     * href against the page URL.
     */
    private static String getImageFromLinkRel(Document doc) {
        Element e = doc.select("link[rel=image_src]").first();

        if(e != null) {
            return e.attr("abs:href");
        }

        e = doc.select("link[rel=apple-touch-icon]").first();

        if (e != null) {
            return e.attr("abs:href");
        }
        e = doc.select("link[rel=apple-touch-icon-precomposed]").first();

        if (e != null) {
            return e.attr("abs:href");
        }

        e = doc.select("link[rel=shortcut icon]").first();

        if (e != null) {
            return e.attr("abs:href");
        }
        e = doc.select("link[rel=icon]").first();

        if (e != null) {
            return e.attr("abs:href");
        }

        return null;
    }

    private static String getImageFromOldHiRes(Document doc) {
        Element e = doc.select("img.data-old-hires").first();

        if (e == null) {
            return null;
        }

        return e.absUrl("src");
    }

    /**
     * og:image is preferred over og:image:secure; abs:content resolves a relative value against
     * the page URL.
     */
    private static String getImageFromOpenGraph(Document doc) {
        Element e = doc.select("meta[property=og:image]").first();

        if(e != null) {
            return e.attr("abs:content");
        }

        e = doc.select("meta[property=og:image:secure]").first();

        if (e != null) {
            return e.attr("abs:content");
        }

        return null;
    }

    /**
     * Needs both an itemscope element typed as a schema.org ImageObject and an img with itemprop
     * contentUrl inside it; otherwise it returns null.
     */
    private static String getImageFromSchema(Document doc) {
        Element e = doc.select("*[itemscope][itemtype=http://schema.org/ImageObject]").first();

        if (e == null) {
            return null;
        }

        Element contentImage = e.select("img[itemprop=contentUrl]").first();

        if (contentImage == null) {
            return null;
        }

        return contentImage.absUrl("src");
    }

    private static String getImageFromTwitterCard(Document doc) {
        // A twitter:image is read only when the card type is photo.
        Element e = doc.select("meta[name=twitter:card][content=photo]").first();

        if (e == null) {
            return null;
        }

        return doc.select("meta[name=twitter:image]").first().attr("abs:content");
    }

    private static String getImageFromTwitterShared(Document doc) {
        // Looks for a slideshow image inside a media gallery wrapper div; null if either element
        // is missing.
        Element e = doc.select("div.media-gallery-image-wrapper").first();

        if (e == null) {
            return null;
        }

        Element img = e.select("img.media-slideshow-image").first();

        if (img != null) {
            return img.absUrl("src");
        }

        return null;
    }

    /**
     * Runs the extractors in a fixed priority order and returns the first non-null result. For a
     * page with both an og:image and a header img but no schema.org image, the og:image wins. Only
     * null moves on, so an empty string stops the chain.
     */
    private static String getImageUrl(Document doc) {
        String url;

        url = getImageFromSchema(doc);
        if (url != null) {
            return url;
        }

        url = getImageFromOpenGraph(doc);
        if (url != null) {
            return url;
        }

        url = getImageFromTwitterCard(doc);
        if (url != null) {
            return url;
        }

        url = getImageFromTwitterShared(doc);
        if (url != null) {
            return url;
        }

        url = getImageFromLinkRel(doc);
        if (url != null) {
            return url;
        }

        url = getImageFromOldHiRes(doc);
        if (url != null) {
            return url;
        }

        url = getImageFromGuess(doc);
        if (url != null) {
            return url;
        }

        return getFirstImage(doc);
    }

    /**
     * Does nothing for an attachment that is already downloaded. Otherwise it requests the URL
     * with 10-second connect and read timeouts, records the size and MIME type, persists them and
     * notifies listeners. HTML and YouTube links then go through downloadHtml, and image, audio or
     * video links get READY_TO_DOWNLOAD. Any other type aborts with FileNotFoundException.
     */
    static void getLinkThumb(Context context, Attachment attachment, String location) throws IOException {
        String mimeType;

        if (attachment.isDownloaded()) {
            return;
        }

        AsyncAttachmentInterchange interchange = AsyncAttachmentInterchange.getInstance();

        // Every failure path below calls onDownloadAbort to close this onDownloadBegin.
        interchange.onDownloadBegin(attachment.getId());

        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setInstanceFollowRedirects(true);
        try {
            connection.connect();

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // HttpURLConnection does not follow redirects between http and https, so a 301,
                // 302 or 303 can still arrive here and is followed by recursing with the Location
                // header.
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    String redirect = connection.getHeaderField(REDIRECT_LOCATION);
                    // A redirect back to the same URL is not followed again, which prevents
                    // endless recursion; that response is then read like a 200.
                    if(!redirect.equals(location)) {
                        getLinkThumb(context, attachment, redirect);
                        return;
                    }
                } else {
                    throw new FileNotFoundException();
                }
            }

            // HttpURLConnection reports -1 when the length is unknown.
            attachment.setSize(connection.getContentLength());

            // The type without its parameters: "text/html; charset=utf-8" is text/html.
            mimeType = connection.getContentType() == null ? null : connection.getContentType().split(";")[0].trim();

            // YouTube attachments keep their own type, and an empty header falls back to the
            // stored type. Otherwise the server's type replaces the stored one.
            if(attachment.isYoutubeType() || TextUtils.isEmpty(mimeType)) {
                mimeType = attachment.getMimeType();
            } else {
                attachment.setMimeType(mimeType);
            }

            if(TextUtils.isEmpty(mimeType)) {
                throw new FileNotFoundException();
            }

        } catch (IllegalArgumentException e) {
            interchange.onDownloadAbort(attachment.getId());
            throw new FileNotFoundException();
        } catch (FileNotFoundException e) {
            interchange.onDownloadAbort(attachment.getId());
            throw new FileNotFoundException();
        } catch (IOException e) {
            interchange.onDownloadAbort(attachment.getId());
            throw e;
        } catch (Exception e) {
            interchange.onDownloadAbort(attachment.getId());
            throw new FileNotFoundException();
        } finally {
            // Also runs on the redirect return, after the recursive call has finished.
            connection.disconnect();
        }

        AttachmentHelper.updateAttachment(context, attachment);
        AsyncAttachmentInterchange.getInstance().onUpdate(attachment);

        // Dispatches on the effective MIME type; a failure in downloadHtml is reported as an abort
        // followed by FileNotFoundException.
        if(ContentType.isYouTube(mimeType) || ContentType.isHTML(mimeType)) {
            try {
                downloadHtml(context, attachment);
            } catch (Exception e) {
                interchange.onDownloadAbort(attachment.getId());
                throw new FileNotFoundException();
            }
        } else if(ContentType.isImageType(mimeType)
                || ContentType.isAudioType(mimeType)
                || ContentType.isVideoType(mimeType)) {
            attachment.setStatus(Attachment.Status.READY_TO_DOWNLOAD);
        } else {
            interchange.onDownloadAbort(attachment.getId());
            throw new FileNotFoundException();
        }
    }

    /**
     * matches() requires the whole URL to fit the pattern; returns the captured ID or null.
     */
    private static String getVideoIdFromYoutube(String url) {
        Matcher m = YOUTUBE_PATTERN.matcher(url);
        if (m.matches()) {
            return m.group(1);
        }

        return null;
    }

    /**
     * For each web URL in the body, it attaches either a reused duplicate or a newly typed
     * attachment to the message. When link previews are off, plain links are skipped, and reused
     * map or link attachments are not attached.
     */
    static void parseLinks(Context context, MessageContainer message) {
        Preferences p = new Preferences(context);

        if (TextUtils.isEmpty(message.getBody().trim())) {
            return;
        }

        Pattern pattern = Patterns.WEB_URL;

        if (pattern == null) {
            return;
        }

        Matcher matcher = pattern.matcher(message.getBody());

        while (matcher.find()) {
            String url = matcher.group();

            // Normalises the raw match into a full URL, which is used for the lookup and the
            // stored locations.
            String guessedUrl = URLUtil.guessUrl(url);

            if (TextUtils.isEmpty(guessedUrl)) {
                continue;
            }

            int matchStart = matcher.start();

            // if the link is preceded by @ ignore
            if (matchStart != 0 && message.getBody().startsWith("@", matchStart - 1)) {
                continue;
            }

            Attachment attachment = checkForDuplicateLink(context, guessedUrl);

            if (attachment != null) {
                // Reused attachments other than maps and links are always attached; maps and links
                // only when previews are enabled.
                if ((!attachment.isMapType() && !attachment.isLinkType()) || p.getLinkPreviewEnabled()) {
                    attachment.setThreadId(message.getThreadId());
                    AttachmentHelper.saveToDb(context, attachment);
                    message.addAttachment(attachment);

                    // The body is cleared only when it consists of exactly this URL and the
                    // attachment allows removal, so a message that is just a link shows only its
                    // preview.
                    if (message.getBody().equals(url) && attachment.isRemovable()) {
                        message.setBody(message.getBody().replace(url, "").trim());
                    }
                }

                continue;
            }

            Attachment att = new Attachment();
            att.setStatus(Attachment.Status.READY_TO_DOWNLOAD);
            att.setUploadedLocation(guessedUrl);
            // For a URL ending in photo.png the extension is png and the mime image/png. With no
            // extension, the extension is an empty string and the mime is null, so the comparisons
            // below stay safe.
            String extension = MimeTypeMap.getFileExtensionFromUrl(guessedUrl);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            att.setMimeType(mime);
            att.setLocation(guessedUrl);
            att.setLinkLocation(guessedUrl);

            // Precedence: the host prefix, then the .iro and .iron extensions, then the
            // preview-dependent typing.
            if (guessedUrl.startsWith(IRONICONS_LOCATION)) {
                att.setType(Attachment.Type.WEB_LINK);
            } else if (extension.equalsIgnoreCase("iro")) {
                att.setType(Attachment.Type.WEB_LINK);
                att.setMimeType("text/ironicons");
            } else if (extension.equalsIgnoreCase("iron")) {
                att.setType(Attachment.Type.WEB_LINK);
                att.setMimeType("application/ironicons_zip");
            } else if (p.getLinkPreviewEnabled()) {
                // "link" is a placeholder type for links whose extension gave no MIME type.
                if (getVideoIdFromYoutube(guessedUrl) != null) {
                    att.setMimeType("video/youtube");
                } else if (TextUtils.isEmpty(mime)) {
                    att.setMimeType("link");
                }

                // The type is chosen from the extension-derived mime, not from the replacement
                // type set just above.
                if (MAP_PATTERN.matcher(guessedUrl).find()) {
                    att.setType(Attachment.Type.MAP);
                } else if (!ContentType.isHTML(mime) && ContentType.isSupportedType(mime)) {
                    att.setType(Attachment.Type.WEB_LINK);
                } else {
                    att.setType(Attachment.Type.LINK);
                }
            } else {
                continue;
            }

            AttachmentHelper.saveToDb(context, att);
            message.addAttachment(att);

            // Unlike reused attachments, new ones clear the body only when previews are enabled.
            if (p.getLinkPreviewEnabled() && message.getBody().equals(url) && att.isRemovable()) {
                message.setBody(message.getBody().replace(url, "").trim());
            }
        }
    }

    /**
     * Removes script, noscript and style elements in place and returns the same document, so the
     * call can wrap the fetch.
     */
    private static Document removeScriptsAndStyles(Document doc) {
        for (Element e : doc.getElementsByTag("script")) {
            e.remove();
        }

        for (Element e : doc.getElementsByTag("noscript")) {
            e.remove();
        }

        for (Element e : doc.getElementsByTag("style")) {
            e.remove();
        }

        return doc;
    }
}
