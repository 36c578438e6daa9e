/*
 * Stand-in for ML Kit smart reply's client interface (com.google.mlkit:smart-reply): see
 * SmartReply. Only the members the app calls.
 */
package com.google.mlkit.nl.smartreply;

import com.google.android.gms.tasks.Task;

import java.util.List;

public interface SmartReplyGenerator {
    /**
     * Suggests replies to the conversation, oldest message first.
     */
    Task<SmartReplySuggestionResult> suggestReplies(List<TextMessage> textMessages);
}
