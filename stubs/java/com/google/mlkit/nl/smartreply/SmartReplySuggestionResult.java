/*
 * Stand-in for ML Kit smart reply's result (com.google.mlkit:smart-reply): a status and the
 * suggestions, with ML Kit's status values. Only the members the app calls.
 */
package com.google.mlkit.nl.smartreply;

import java.util.List;

public class SmartReplySuggestionResult {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NOT_SUPPORTED_LANGUAGE = 1;
    public static final int STATUS_NO_REPLY = 2;

    private final int mStatus;
    private final List<SmartReplySuggestion> mSuggestions;

    SmartReplySuggestionResult(int status, List<SmartReplySuggestion> suggestions) {
        mStatus = status;
        mSuggestions = suggestions;
    }

    public int getStatus() {
        return mStatus;
    }

    public List<SmartReplySuggestion> getSuggestions() {
        return mSuggestions;
    }
}
