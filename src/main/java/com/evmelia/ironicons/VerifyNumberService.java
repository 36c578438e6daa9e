/*
 * JobService that sends a stored registration code to a verification endpoint and records the
 * result. onStartJob reads the code from the job extras and posts it on a new thread together with
 * the stored GCM id, number and phone code. On success the returned hash, key and time are stored
 * and registration is marked done. On failure the stored code is cleared, the user is notified and
 * registration is marked as needed again. An IOException or JSONException asks the scheduler to
 * reschedule the job.
 */
package com.evmelia.ironicons;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentValues;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyNumberService extends JobService {
    private Preferences mPreferences;

    protected static final String VERIFY_URL = "https://www.verify.example/verifyCode.php";

    @Override
    public boolean onStartJob( JobParameters jobParameters ) {
        mPreferences = new Preferences(this);

        PersistableBundle bundle = jobParameters.getExtras();

        final String registrationCode = bundle.getString("com.evmelia.ironicons.REGISTRATION_CODE", null);

        // A missing or empty code makes the method return false, which ends the job at once with
        // no work done.
        if ( !TextUtils.isEmpty(registrationCode) ) {
            Thread thread = new Thread(() -> {
                try {
                    processVerificationCode(registrationCode);

                    // The job is finished without rescheduling once any response is handled,
                    // whether the server reported success or failure.
                    jobFinished(jobParameters, false);
                } catch (IOException | JSONException e) {
                    e.printStackTrace();

                    // Passing true asks JobScheduler to run the job again later.
                    jobFinished(jobParameters, true);
                }
            });

            thread.start();

            // Returning true tells the system that work goes on in the thread until jobFinished is
            // called.
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean onStopJob( JobParameters jobParameters ) {
        // Returning true asks for a reschedule when the system stops the job early.
        return true;
    }

    protected void processVerificationCode( String code ) throws IOException, JSONException {
        String gcmId = mPreferences.getGcmId();
        long number = mPreferences.getNumber();
        int phoneCode = mPreferences.getPhoneCode();

        ContentValues params = new ContentValues();

        params.put("reg_id", gcmId);
        params.put("number", String.valueOf(number));
        params.put("country_code", String.valueOf(phoneCode));
        params.put("code", code);

        String response = HttpConnectionManager.getInstance().post(this, VERIFY_URL, params);
        // A response that is not a JSON object, or one missing "success", throws JSONException,
        // which leads to a reschedule.
        JSONObject jsonObject = new JSONObject(response);

        if ( jsonObject.getBoolean("success") ) {
            String hash = jsonObject.getString("hash");

            // A hash of any length other than 64 throws before anything is stored, so the job is
            // rescheduled.
            if ( hash.length() != 64 )
                throw new IOException();

            String key = jsonObject.getString("key");
            long time = jsonObject.getLong("time");

            mPreferences.setRegistrationHash(hash);
            mPreferences.setKey(key);
            mPreferences.setRegistrationTime(time);
            // Both registration flags are cleared only after the hash, key and time have been
            // saved.
            mPreferences.setRegistrationStarted(false);
            mPreferences.setRegistrationNeeded(false);

            Contacts.invalidate(this);
            Notifications.notifyRegistrationComplete(this);
        }
        else {
            // On a failed verification the stored code is cleared and registration is flagged as
            // needed again.
            mPreferences.setCode(null);

            Notifications.notifyRegistrationError(this);

            mPreferences.setRegistrationStarted(false);
            mPreferences.setRegistrationNeeded(true);
        }
    }
}
