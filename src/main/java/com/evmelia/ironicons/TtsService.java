/*
 * Started service that speaks the body of the message carried in its start intent, then stops
 * itself when speech ends. It cannot be bound and is not restarted after being killed. onDestroy
 * releases the shared TtsHandler engine.
 */
package com.evmelia.ironicons;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TtsService extends Service {
    private TtsHandler mTtsHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mTtsHandler = TtsHandler.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if ( mTtsHandler != null )
            mTtsHandler.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent == null )
            return START_NOT_STICKY;

        // When the intent or the extra is missing, the method returns without speaking and without
        // stopping the service.
        MessageContainer messageContainer = intent.getParcelableExtra("com.evmelia.ironicons.MESSAGE");

        if ( messageContainer == null )
            return START_NOT_STICKY;

        TtsHandler ttsHandler = TtsHandler.getInstance();

        if ( ttsHandler != null ) {
            // Passing stopSelf as the completion listener ends the service when speech finishes or
            // focus is lost, and onDestroy then releases the engine.
            ttsHandler.setOnCompletionListener(this::stopSelf);
            ttsHandler.speak(this, MessageHelper.getNotificationBody(getResources(), messageContainer));
        }

        return START_NOT_STICKY;
    }
}
