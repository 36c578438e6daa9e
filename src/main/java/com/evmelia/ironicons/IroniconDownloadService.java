/*
 * Downloads an ironicon package from the URL in the com.evmelia.ironicons.url extra and unpacks
 * it, reporting progress in one notification. IntentService runs onHandleIntent on a worker
 * thread, one intent at a time, so the blocking download and unpack stay off the main thread. A
 * download with the zip MIME type is unpacked through IroniconFileParser and announced with the
 * new_ironicons_downloaded broadcast. Any other MIME type, or an IOException, removes the
 * notification and sends IRONICONS_DOWNLOAD_FAIL. Missing extras or an empty URL end the call with
 * no notification and no broadcast.
 */
package com.evmelia.ironicons;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

public class IroniconDownloadService extends IntentService {

    public IroniconDownloadService() {
        super("IroniconDownloadService");
    }

    /**
     * Every notify call and the final cancel use this one id, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 100;
    private static final int REQUEST_CODE = 998;
    private static final String CHANNEL_ID = "ironicons_download_progress";

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (extras == null) {
            return;
        }
        final String uri = extras.getString("com.evmelia.ironicons.url", null);
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        try {
            // The channel is created only when it is absent; later runs find it and reuse it as it
            // is.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getResources().getString(R.string.downloading_ironicons), NotificationManager.IMPORTANCE_LOW));
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getResources().getString(R.string.downloading_ironicons));
            builder.setSmallIcon(R.drawable.ic_stat_ironicons);
            // The getColor overload that takes a theme exists from API 23; older versions use the
            // deprecated single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getResources().getColor(R.color.ironicons_purple, getTheme()));
            } else {
                @SuppressWarnings("deprecation") int color = getResources().getColor(R.color.ironicons_purple);
                builder.setColor(color);
            }
            final Options options = new Options();
            options.width = getResources().getDimensionPixelSize(R.dimen.notification_contact_image_size);
            options.height = getResources().getDimensionPixelSize(R.dimen.notification_contact_image_size);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setContentText(getResources().getString(R.string.ironicons_downloader_progress));
            builder.setAutoCancel(true);
            Intent activityIntent = new Intent(this, MainActivity.class);
            // Tapping opens MainActivity, and setAutoCancel removes the notification on that tap.
            builder.setContentIntent(PendingIntent.getActivity(this, REQUEST_CODE, activityIntent, PendingIntent.FLAG_IMMUTABLE));
            // Posted before the download starts, so the notification is visible before any
            // progress callback arrives.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
            // Each progress callback re-posts the shared builder under NOTIFICATION_ID, which
            // updates the notification in place while the download runs.
            Attachment attachment = HttpConnectionManager.getInstance().download(this, uri, null, false, new HttpConnectionManager.DownloadListener() {
                @Override
                public void onProgress(int total, int didDownload) {
                    builder.setProgress(didDownload, total, false);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }

                @Override
                public void onFinish() {

                }
            });
            // Only this exact MIME type is unpacked; any other type is handled as a failed
            // download.
            if (attachment.getMimeType().equals("application/ironicons_zip")) {
                builder.setContentText(getResources().getString(R.string.ironicons_downloader_parsing));
                final File file = AttachmentHelper.getFile(this, attachment);
                IroniconFileParser.unpackZip(this, file, (didDownload, total) -> {
                    builder.setProgress(didDownload, total, false);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                });
                // setProgress(0, 0, false) removes the progress bar, so the completion text shows
                // alone.
                builder.setContentText(getResources().getString(R.string.ironicon_package_downloaded)).setProgress(0, 0, false);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
                sendBroadcast(new Intent("com.evmelia.ironicons.new_ironicons_downloaded"));
                // Returning here skips the cancel and the failure broadcast below, so the
                // completion notification stays visible.
                return;
            } else {
                // The downloaded file is discarded before control falls through to the failure
                // path.
                AttachmentHelper.delete(this, attachment);
            }
        } catch (IOException ignore) {

        }
        // Reached after a download with another MIME type, or after an IOException from the
        // download, the unpacking or the setup.
        notificationManager.cancel(NOTIFICATION_ID);
        sendBroadcast(new Intent("com.evmelia.ironicons.IRONICONS_DOWNLOAD_FAIL"));
    }
}
