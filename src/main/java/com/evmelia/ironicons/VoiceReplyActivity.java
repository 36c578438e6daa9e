package com.evmelia.ironicons;

import android.app.Activity;
import android.app.RemoteInput;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The notification's voice reply: asks the speech recognizer for a reply and hands the first
 * result to NotificationService as a reply to the message in the MESSAGE extra, the same way the
 * notification's inline reply arrives. Shows nothing of its own.
 */
public class VoiceReplyActivity extends Activity {
    /**
     * Any fixed code will do: only one activity is started for a result here, and onActivityResult
     * ignores every other code.
     */
    private static final int SPEECH_REQUEST = 1;

    private MessageContainer mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the message there is nothing to reply to, so the activity closes before asking
        // the recognizer.
        mMessage = getIntent().getParcelableExtra(Constants.MESSAGE);
        if (mMessage == null) {
            finish();
            return;
        }
        // A recreated activity is still waiting for the recognizer it started.
        if (savedInstanceState != null) {
            return;
        }

        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            // This throws when no app on the phone handles speech recognition. The activity then
            // just closes, since it shows nothing.
            startActivityForResult(speechIntent, SPEECH_REQUEST);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SPEECH_REQUEST && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first, best-ranked result is sent, and only when it holds text. An empty or
            // missing list sends nothing.
            if (results != null && !results.isEmpty() && !TextUtils.isEmpty(results.get(0))) {
                Intent reply = new Intent(this, NotificationService.class)
                        .setAction(Constants.ACTION_REPLY)
                        .putExtra(Constants.CONTACT_LIST, mMessage.getContactList())
                        .putExtra(Constants.MESSAGE_ID, mMessage.getId());
                Bundle spoken = new Bundle();
                spoken.putCharSequence(Notifications.VOICE_REPLY_KEY, results.get(0));
                // The text goes in as RemoteInput results under VOICE_REPLY_KEY, so
                // NotificationService reads it exactly as it reads an inline reply.
                RemoteInput.addResultsToIntent(new RemoteInput[]{
                        new RemoteInput.Builder(Notifications.VOICE_REPLY_KEY).build()}, reply, spoken);
                startService(reply);
            }
        }
        // Reached on every path, including cancel, no result or another request code, so the
        // activity never stays open.
        finish();
    }
}
