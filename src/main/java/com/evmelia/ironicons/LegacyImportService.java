/*
 * A job service that does a one-time copy of the system SMS store, then the MMS store, into the
 * app's own message database. startService schedules the job only if the app is the default SMS
 * app and READ_SMS is granted; otherwise it asks for the permission or for default-app status.
 * onStartJob checks and sets the imported preference, then runs importSms and importMms in turn on
 * a low-priority thread and calls jobFinished. Each import shows a progress notification and saves
 * only messages MessageHelper.isUnique accepts. It refreshes DatabaseObserver every 100 counted
 * messages and once at the end.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.Telephony;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class LegacyImportService extends JobService {
    private static final String CHANNEL_ID = "ironicons_import_progress";
    /**
     * Both imports use this notification id, so the MMS progress notification replaces the SMS
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onStartJob before the worker thread starts; importMms reads and writes it.
     */
    private Preferences mPreferences;

    /**
     * The request code passed to both requestPermissions calls for READ_SMS.
     */
    private static final int PERMISSION_REQUEST = 1020;

    /**
     * Creates the import channel only if it does not exist yet: low importance, with no vibration,
     * badge or sound. An existing channel is left unchanged.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannels(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel channel = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (channel == null) {
            channel = new NotificationChannel(CHANNEL_ID, context.getResources().getString(
                    R.string.sms_importing), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getResources().getString(
                    R.string.sms_import_channel_description));

            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads MMS newest first and parses each row with MessageParser.loadMms. Rows that fail to
     * parse are skipped, but progress still advances past them.
     */
    private void importMms() {
        Cursor mmsCursor = getContentResolver().query(Telephony.Mms.CONTENT_URI,
                new String[] {Telephony.Mms._ID, Telephony.Mms.DATE, Telephony.Mms.READ,
                        Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.STATUS,
                        Telephony.Mms.CONTENT_LOCATION, Telephony.Mms.EXPIRY,
                        Telephony.Mms.TRANSACTION_ID}, null, null,
                Telephony.Mms.DATE + " DESC");

        if (mmsCursor != null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getResources().getString(R.string.importing))
                    .setContentText(getResources().getString(R.string.mms_import_text))
                    .setSmallIcon(R.drawable.ic_icon_ironicon_small)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            int mmsCount = mmsCursor.getCount();
            builder.setProgress(mmsCount, 0, false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());

            boolean hasCurrentMessage = mPreferences.getCurrentMms();

            // 7 × 24 × 3,600,000 = 604,800,000 ms, so the cutoff is seven days before the import
            // started.
            long lastWeek = System.currentTimeMillis() - (7 * 24 * 3600000L);

            int processedMessages = 0;
            while (mmsCursor.moveToNext()) {
                MessageContainer container = MessageParser.loadMms(this, mmsCursor);

                if (container != null) {
                    // The first imported MMS newer than the cutoff sets the current-MMS preference
                    // once. The local flag stops repeat writes for later rows.
                    if (!hasCurrentMessage && container.getDate() > lastWeek) {
                        mPreferences.setCurrentMms();
                        hasCurrentMessage = true;
                    }

                    container.setReadStatus(1); // read

                    if (MessageHelper.isUnique(this, container)) {
                        MessageHelper.save(this, container, false);

                        processedMessages++;
                        // Only saved messages are counted, so the view refreshes after the 100th,
                        // 200th and so on, and once more after the loop.
                        if (processedMessages % 100 == 0) {
                            DatabaseObserver.getInstance().refresh();
                        }
                    }
                }

                // getPosition is zero-based, so the final update shows count − 1 of count just
                // before the notification is cancelled.
                builder.setProgress(mmsCount, mmsCursor.getPosition(), false);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }

            mmsCursor.close();

            DatabaseObserver.getInstance().refresh();
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Reads SMS newest first. Each row is parsed against the self contact, forced to read status,
     * and saved only if it is unique and has a usable sender.
     */
    private void importSms() {
        Cursor smsCursor = getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[] {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE,
                        Telephony.Sms.BODY, Telephony.Sms.STATUS, Telephony.Sms.READ,
                        Telephony.Sms.TYPE}, null, null, Telephony.Sms.DATE + " DESC");

        if (smsCursor != null) {
            Contact self = Contacts.getSelf(this);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setContentTitle(getResources().getString(R.string.importing))
                    .setContentText(getResources().getString(R.string.sms_import_text))
                    .setSmallIcon(R.drawable.ic_icon_ironicon_small)
                    .setPriority(NotificationCompat.PRIORITY_LOW);

            int smsCount = smsCursor.getCount();
            builder.setProgress(smsCount, 0, false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());

            int processedMessages = 0;
            while (smsCursor.moveToNext()) {
                MessageContainer container = MessageParser.parseSms(this, smsCursor, self);

                container.setReadStatus(1); // read

                if (MessageHelper.isUnique(this, container)) {
                    // Messages without a usable sender are not saved, but they still count toward
                    // the refresh interval. Sent messages keep the user as sender, even unregistered.
                    if (container.getSender() == self || (container.getSender() != null
                            && !(container.getSender() instanceof ContactNull))) {
                        MessageHelper.save(this, container, false);
                    }

                    processedMessages++;
                    if (processedMessages % 100 == 0) {
                        DatabaseObserver.getInstance().refresh();
                    }
                }

                builder.setProgress(smsCount, smsCursor.getPosition(), false);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }

            smsCursor.close();

            DatabaseObserver.getInstance().refresh();

            try {
                // Cancelling the progress notification may throw here; any RuntimeException is
                // ignored so the import still ends normally.
                notificationManager.cancel(NOTIFICATION_ID);
            } catch (RuntimeException e) {
                // do nothing
            }
        }
    }

    /**
     * Entry point from the UI. Import needs both default-SMS-app status and READ_SMS, and this
     * method asks for whichever one is missing.
     */
    static void startService(final Activity activity) {
        if (activity == null) {
            return;
        }

        if (CommonUtilities.isDefaultSmsApp(activity)) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED) {
                ComponentName componentName = new ComponentName(activity, LegacyImportService.class);
                // JobScheduler treats jobs with the same id as one job, so scheduling again
                // replaces a pending import instead of queueing a second one.
                JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.LEGACY_IMPORT, componentName);
                builder.setOverrideDeadline(3000); // wait 3 seconds max.

                JobScheduler scheduler = (JobScheduler) activity.getSystemService(JOB_SCHEDULER_SERVICE);
                scheduler.schedule(builder.build());
                Toast.makeText(activity, R.string.sms_will_be_imported, Toast.LENGTH_SHORT).show();
            } else {
                // When the system says a rationale should be shown, a dialog is built whose
                // confirm button closes it and then requests READ_SMS; otherwise the permission is
                // requested directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_SMS)) {
                    final IroniconsDialog dialog = new IroniconsDialog(activity,
                            R.string.dialog_permissions_settings, R.layout.dialog_permission_sms);

                    dialog.setOnCancelListener((View.OnClickListener) v -> dialog.dismiss());

                    dialog.setOnConfirmListener(v -> {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(activity,
                                new String[] {Manifest.permission.READ_SMS}, PERMISSION_REQUEST);
                    });
                } else {
                    ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.READ_SMS},
                            PERMISSION_REQUEST);
                }
            }
        } else {
            // Asks the user to make this package the default SMS app; no job is scheduled on this
            // path.
            Intent defaultApp = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            defaultApp.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivity(defaultApp);
        }
    }

    /**
     * Returning false ends the job at once when the import already ran or READ_SMS is missing.
     * Returning true tells the scheduler that the work continues on the worker thread.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        mPreferences = new Preferences(this);

        if (mPreferences.getLegacyImported()) {
            return false;
        }

        Options options = new Options();

        options.width = getResources().getDimensionPixelSize(R.dimen.notification_contact_image_size);
        options.height = getResources().getDimensionPixelSize(R.dimen.notification_contact_image_size);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            // The flag is set before importing, so any later run of this job returns false at the
            // check above, even if this import stops partway.
            mPreferences.setLegacyImported(true);

            Thread thread = new Thread(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createChannels(LegacyImportService.this);
                }

                importSms();
                importMms();
                // Passing false means the finished job is not rescheduled.
                jobFinished(params, false);
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returning true asks the scheduler to reschedule, but the retry then returns false because
     * the imported flag is already set.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
