package com.evmelia.ironicons;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.concurrent.ExecutionException;

/**
 * Job 4: stores the push token as the GCM id. The token comes from the "token" extra when the push
 * service was handed a new one, otherwise a fresh one is asked for. No server address for
 * reporting it is known, so the server learns it with the next registration (reg_id).
 */
public class FirebaseUpdateJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        PersistableBundle extras = parameters.getExtras();
        final String newToken = extras == null ? null : extras.getString("token");

        // Tasks.await blocks, so it runs off the main thread. Returning true keeps the job open
        // until jobFinished is called.
        new Thread(() -> {
            try {
                String token = newToken;
                if (TextUtils.isEmpty(token)) {
                    // getToken(true) forces a fresh token instead of a cached one.
                    token = Tasks.await(FirebaseInstallations.getInstance().getToken(true)).getToken();
                }
                if (TextUtils.isEmpty(token)) {
                    // An empty token stores nothing and asks the scheduler to retry.
                    jobFinished(parameters, true);
                    return;
                }
                new Preferences(this).setGcmId(token);
                jobFinished(parameters, false);
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted token request also asks for a retry.
                jobFinished(parameters, true);
            }
        }).start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Asks for a retry if the job is stopped before the token is stored.
        return true;
    }
}
