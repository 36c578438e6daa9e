package com.evmelia.ironicons;

import java.util.ArrayList;

/**
 * The app's MIME type tests: the MMS ones are handed on to the framework's MMS ContentType, the
 * others cover the types this app adds (links, YouTube, HTML, PDF, GIF, vCard).
 */
class ContentType {
    /**
     * Kept here so callers need not import the MMS ContentType.
     */
    static final String TEXT_PLAIN = com.google.android.mms.ContentType.TEXT_PLAIN;
    static final String IMAGE_PNG = com.google.android.mms.ContentType.IMAGE_PNG;

    private static final String LINK = "link";
    private static final String VIDEO_YOUTUBE = "video/youtube";
    private static final String APPLICATION_PDF = "application/pdf";

    private ContentType() {
    }

    static boolean isSupportedType(String contentType) {
        return com.google.android.mms.ContentType.isSupportedType(contentType);
    }

    static boolean isTextType(String contentType) {
        return com.google.android.mms.ContentType.isTextType(contentType);
    }

    static boolean isImageType(String contentType) {
        return com.google.android.mms.ContentType.isImageType(contentType);
    }

    static boolean isAudioType(String contentType) {
        return com.google.android.mms.ContentType.isAudioType(contentType);
    }

    static boolean isVideoType(String contentType) {
        return com.google.android.mms.ContentType.isVideoType(contentType);
    }

    static ArrayList<String> getSupportedTypes() {
        return com.google.android.mms.ContentType.getSupportedTypes();
    }

    static boolean isGif(String contentType) {
        // equalsIgnoreCase gives false on null, so these tests take a null type.
        return com.google.android.mms.ContentType.IMAGE_GIF.equalsIgnoreCase(contentType);
    }

    static boolean isPdfType(String contentType) {
        return APPLICATION_PDF.equalsIgnoreCase(contentType);
    }

    /**
     * Both the MMS form "text/x-vCard" and "text/vcard" count, in any case.
     */
    static boolean isVcard(String contentType) {
        return com.google.android.mms.ContentType.TEXT_VCARD.equalsIgnoreCase(contentType)
                || "text/vcard".equalsIgnoreCase(contentType);
    }

    static boolean isHTML(String contentType) {
        return com.google.android.mms.ContentType.TEXT_HTML.equalsIgnoreCase(contentType);
    }

    /**
     * LinkHelper marks YouTube links with this made-up type.
     */
    static boolean isYouTube(String contentType) {
        // Compared case-sensitively, unlike the MIME tests, because LinkHelper sets this value
        // exactly.
        return VIDEO_YOUTUBE.equals(contentType);
    }

    /**
     * LinkHelper gives a link whose type it could not find the type "link".
     */
    static boolean isLinkType(String contentType) {
        // Case-sensitive for the same reason; null gives false.
        return LINK.equals(contentType);
    }
}
