/*
 * Posts a file location as a form field to a remote endpoint, and retries through the alarm
 * service when the post throws an IOException. onHandleIntent reads the location and the retry
 * delay from the extras and then posts. On failure, reschedule sets a one-shot alarm that restarts
 * this service with the same location and a longer delay. reschedule reads the location field, so
 * it must run after onHandleIntent has set it.
 */
package com.evmelia.ironicons;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Random;

public class DownloadNotifier extends IntentService {

    private static final String NOTIFY_URL = "https://www.downloads.example/downloadNotify.php";
    private static final int RETRY_REQUEST_CODE = 1000;
    private static final int INITIAL_RETRY_DELAY = 5;

    public String location;
    private int retry_delay;

    public DownloadNotifier(){
        super("");
    }

    private void reschedule(){
        Intent intent = new Intent(this, DownloadNotifier.class);
        intent.putExtra("com.evmelia.ironicons.location", location);
        // The delay doubles and adds 0–9 s of jitter: from 5 s the next wait is 10–19 s, then
        // 20–47 s.
        int delay = retry_delay * 2 + new Random().nextInt(10);
        intent.putExtra("com.evmelia.ironicons.retry_delay", delay);
        PendingIntent pending = PendingIntent.getService(
                this,
                RETRY_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay * 1000L,
                pending);
    }

    @Override
    public void onHandleIntent(Intent i){
        Bundle b = i.getExtras();
        location = b != null ? b.getString("com.evmelia.ironicons.location") : null;
        // With no extras the delay starts at 5 s, but extras without this key give 0, so the first
        // retry waits 0–9 s.
        retry_delay = b != null ? b.getInt("com.evmelia.ironicons.retry_delay") : INITIAL_RETRY_DELAY;

        if (TextUtils.isEmpty(location)) return;

        ContentValues values = new ContentValues();
        values.put("filename", location);

        HttpConnectionManager httpManager = HttpConnectionManager.getInstance();

        try {
            httpManager.post(this, NOTIFY_URL, values);
        } catch (IOException e) {
            e.printStackTrace();
            reschedule();
        }
    }

}
