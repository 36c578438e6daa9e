/*
 * Stand-in for ML Kit smart reply's conversation message (com.google.mlkit:smart-reply): a text,
 * when it was sent, and by whom. Only the members the app calls.
 */
package com.google.mlkit.nl.smartreply;

public class TextMessage {
    private final String mText;
    private final long mTimestamp;
    private final String mUserId;
    private final boolean mLocalUser;

    private TextMessage(String text, long timestamp, String userId, boolean localUser) {
        mText = text;
        mTimestamp = timestamp;
        mUserId = userId;
        mLocalUser = localUser;
    }

    public static TextMessage createForLocalUser(String text, long timestamp) {
        return new TextMessage(text, timestamp, null, true);
    }

    public static TextMessage createForRemoteUser(String text, long timestamp, String userId) {
        return new TextMessage(text, timestamp, userId, false);
    }
}
