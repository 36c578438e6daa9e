package com.evmelia.ironicons;

import java.io.IOException;

/**
 * An HTTP answer other than the expected one; carries the status code so callers can branch on it.
 */
public class BadResponseException extends IOException {
    private final int mResponseCode;
    private final String mResponseMessage;

    BadResponseException(int responseCode) {
        this(null, responseCode);
    }

    BadResponseException(String responseMessage, int responseCode) {
        // The message reads "HTTP 404" or "HTTP 404 Not Found"; a null responseMessage adds
        // nothing, not the word "null".
        super("HTTP " + responseCode + (responseMessage == null ? "" : " " + responseMessage));
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    int getResponseCode() {
        return mResponseCode;
    }

    String getResponseMessage() {
        return mResponseMessage;
    }
}
