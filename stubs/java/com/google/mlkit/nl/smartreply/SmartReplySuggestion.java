/*
 * Stand-in for ML Kit smart reply's suggestion (com.google.mlkit:smart-reply): one suggested
 * reply. Only the members the app calls.
 */
package com.google.mlkit.nl.smartreply;

public class SmartReplySuggestion {
    private final String mText;

    SmartReplySuggestion(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
