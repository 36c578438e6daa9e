/*
 * Handles the SMS Retriever broadcast from Google Play services. Each check (action, extras,
 * status, message text, code pattern) returns quietly when it fails. A code that passes is saved
 * to the preferences first, and then the number-verification job is scheduled.
 */
package com.evmelia.ironicons;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsVerificationReceiver extends BroadcastReceiver {
	/**
	 * Group 1 captures the lowercase hex digits that follow the fixed prefix.
	 */
	final static String VERIFICATION_SEQUENCE = "<#>Ironicons Verification Code:" + "([0-9a-f]+)";

	static void startVerifyNumberService(Context context, String code) {
		ComponentName serviceName = new ComponentName(context, VerifyNumberService.class);
		JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.VERIFY_NUMBER, serviceName);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

		PersistableBundle options = new PersistableBundle();
		options.putString("com.evmelia.ironicons.REGISTRATION_CODE", code);
		builder.setExtras(options);
		// The job runs within about 3000 ms, even if the network requirement is not met.
		builder.setOverrideDeadline(3000);

		JobScheduler scheduler;
		if ((scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)) != null) {
			scheduler.schedule(builder.build());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
			return;
		}

		Bundle extras;
		if ((extras = intent.getExtras()) == null) {
			return;
		}

		Status status;
		if ((status = (Status)extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS")) == null) {
			return;
		}

		// 0 is the success status code
		if (status.getStatusCode() != 0) {
			return;
		}

		String message;
		if ((message = (String)extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")) == null) {
			return;
		}

		Pattern pattern = Pattern.compile(VERIFICATION_SEQUENCE);
		Matcher matcher = pattern.matcher(message);
		// lookingAt needs the prefix at the very start of the message but allows trailing text. So
		// "<#>Ironicons Verification Code:3fa9 xyz" gives "3fa9", while any text before "<#>"
		// gives no match.
		if (!matcher.lookingAt()) {
			return;
		}

		String code = matcher.group(1);
		// The code is stored before the job is scheduled, so it is kept even if no scheduler is
		// available.
		new Preferences(context).setCode(code);
		startVerifyNumberService(context, code);
	}
}
