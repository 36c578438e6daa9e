package com.evmelia.ironicons;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.net.Uri;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone and its user for the tests: grants what the permissions screen asks for, starts
 * the app from its launcher intent, delivers SMS as the radio does and runs scheduled jobs as
 * JobScheduler would.
 */
final class Phone {
    /**
     * Every permission the permissions screen asks for, granted together.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS, Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.POST_NOTIFICATIONS};

    private Phone() { }

    /** The app's singletons that outlive a test in Robolectric's shared class loader. */
    private static final Class<?>[] SINGLETONS = {DbHelper.class, Contacts.class, ActivityTracker.class,
            JobServiceTracker.class, DatabaseObserver.class, TypingTracker.class, TtsHandler.class,
            AttachmentHolder.class, AsyncAttachmentInterchange.class, BitmapRepository.class};
    private static Application sLastApp;

    /** The app of this test; the first call in a test forgets what earlier tests left in the singletons. */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a change of app marks the first call
        // in a test.
        if (app != sLastApp) {
            sLastApp = app;
            for (Class<?> type : SINGLETONS) {
                for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                    if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        try {
                            // A static final field cannot be set and ends in AssertionError.
                            field.set(null, null);
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
            // Threads an earlier test left may have set up the provider on their app and database:
            // this test's app gets its own.
            Robolectric.setupContentProvider(IroniconContentProvider.class, ThreadContract.CONTENT_URI.getAuthority());
        }
        return app;
    }

    /** What the user grants on the permissions screen: the permissions and the SMS role. */
    static void grantPermissions() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // Besides the permissions, the app must hold the SMS role.
        shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
    }

    /** The permissions granted by a user who has also been past the registration screen once. */
    static void grantAll() {
        grantPermissions();
        // Marks the registration screen as passed, so a start does not stop there.
        new Preferences(app()).setTermsAccepted();
    }

    /** Builds MainActivity from the launcher's intent and runs the start until a page shows. */
    static ActivityController<MainActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            fail("no launcher activity");
        }
        // The first activity answering the launcher intent is started.
        launcher.setClassName(app(), found.get(0).activityInfo.name);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        // The start is over once the splash is gone.
        waitFor(() -> !(activity.getVisibleFragment() instanceof FragmentSplash));
        return controller;
    }

    /** Runs the main looper, and waits for background threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // A 10-second deadline. The condition is checked before the deadline, so one that holds at
        // the last pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The pause lets background threads run between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** An SMS arriving from the radio, as the default SMS app receives it. */
    static void receiveSms(String from, String body) {
        com.android.internal.telephony.gsm.SmsMessage.SubmitPdu pdu =
                com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, from, body,
                        System.currentTimeMillis());
        // A 3GPP PDU in "pdus" starts with the service-centre address length. The array is one
        // byte longer, and the leading 0 says no address follows.
        byte[] bytes = new byte[pdu.encodedMessage.length + 1];
        System.arraycopy(pdu.encodedMessage, 0, bytes, 1, pdu.encodedMessage.length);
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .setClassName(app(), SmsReceiver.class.getName())
                .putExtra("pdus", new Object[]{bytes})
                .putExtra("format", "3gpp");
        app().sendBroadcast(intent);
        // Runs the receiver, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap as the finger gives it, towards the row's right (clear of its picture). */
    static void tap(View row) {
        // Three quarters of the width, half the height.
        float x = row.getWidth() * 0.75f;
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts 10 ms after it lands, short enough to count as a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A downloaded MMS (parts as type, bytes pairs), handed to the app as the carrier's retrieve-conf. */
    static void receiveMms(String from, String to, Object... parts) throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setFrom(new EncodedStringValue(from));
        if (to != null) {
            conf.addTo(new EncodedStringValue(to));
        }
        PduBody body = new PduBody();
        // Parts come in type, bytes pairs. An odd count throws ArrayIndexOutOfBoundsException on
        // the last type.
        for (int i = 0; i < parts.length; i += 2) {
            PduPart part = new PduPart();
            part.setContentType(((String) parts[i]).getBytes());
            part.setData((byte[]) parts[i + 1]);
            body.addPart(part);
        }
        conf.setBody(body);
        // The save must report success.
        assertTrue(MessageHelper.save(app(), MessageParser.parseMms(app(), conf), true));
    }

    /** Runs the job that the app scheduled under this id, as JobScheduler would, to its end. */
    static JobService runJob(int id) {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        waitFor(() -> scheduler.getPendingJob(id) != null); // often scheduled from a worker thread
        JobInfo info = scheduler.getPendingJob(id);
        assertNotNull("job " + id + " scheduled", info);
        // Cancelled, so a later runJob(id) waits for a fresh schedule instead of finding this one.
        scheduler.cancel(id);
        JobService service;
        try {
            service = (JobService) Robolectric.buildService(
                    Class.forName(info.getService().getClassName()).asSubclass(JobService.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The other fields are null or false.
        JobParameters parameters = new JobParameters(null, null, id, info.getExtras(),
                info.getTransientExtras(), null, 0, false, false, false, null, null, null);
        // True means the work goes on elsewhere until jobFinished; false means it is already done.
        if (service.onStartJob(parameters)) {
            waitFor(() -> shadowOf(service).getIsJobFinished());
        }
        return service;
    }

    /** A fake of one of the phone's own providers: it answers queries and takes no writes. */
    abstract static class ReadOnlyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
