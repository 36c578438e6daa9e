/*
 * Stand-in for ML Kit smart reply (com.google.mlkit:smart-reply), which isn't served and whose
 * on-device model can't run here: the client answers every conversation as ML Kit does when it
 * has no reply to offer. Only the members the app calls.
 */
package com.google.mlkit.nl.smartreply;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class SmartReply {
    private static final SmartReplyGenerator CLIENT = new SmartReplyGenerator() {
        @Override
        public Task<SmartReplySuggestionResult> suggestReplies(List<TextMessage> textMessages) {
            return Tasks.forResult(new SmartReplySuggestionResult(
                    SmartReplySuggestionResult.STATUS_NO_REPLY, Collections.emptyList()));
        }
    };

    private SmartReply() {
    }

    public static SmartReplyGenerator getClient() {
        return CLIENT;
    }
}
