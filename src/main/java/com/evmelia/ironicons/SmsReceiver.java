/*
 * Handles incoming SMS broadcasts. It accepts a different broadcast action depending on whether
 * the app is the default SMS app, and parses the messages on a background thread. A message that
 * carries a verification code only schedules the verification job; every other message is saved
 * and, if it gets a valid id, notified. goAsync keeps the broadcast open until the worker thread
 * calls finish.
 */
package com.evmelia.ironicons;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.provider.Telephony;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsReceiver extends BroadcastReceiver {
	final static String VERIFICATION_SEQUENCE = "Ironicons Verification Code:";

	static boolean getCode(Context context, String messageString) {
		// Matches the literal "<#>", the sequence, lowercase hex digits, and an optional newline,
		// anywhere in the body. For example, "<#>Ironicons Verification Code:3fa9" gives the code
		// "3fa9".
		Pattern pattern = Pattern.compile(Pattern.quote("<#>") + VERIFICATION_SEQUENCE + "([0-9a-f]+)\n?");
		Matcher matcher = pattern.matcher(messageString);

		if (matcher.find()) {
			String code = matcher.group(1);

			ComponentName serviceName = new ComponentName(context, VerifyNumberService.class);
			JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.VERIFY_NUMBER, serviceName);
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

			PersistableBundle options = new PersistableBundle();
			options.putString("com.evmelia.ironicons.REGISTRATION_CODE", code);
			builder.setExtras(options);
			// The 3000 ms override deadline runs the job within about three seconds, even if the
			// network requirement is not met.
			builder.setOverrideDeadline(3000);

			JobScheduler scheduler;
			if ((scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)) != null) {
				scheduler.schedule(builder.build());
				// Returns true only when the job reached the scheduler. A matching message with no
				// scheduler returns false and is then saved as an ordinary message.
				return true;
			}
		}

		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		// The default SMS app accepts only SMS_DELIVER, and any other app only SMS_RECEIVED, so
		// each message is handled through a single action.
		if ((CommonUtilities.isDefaultSmsApp(context) && !Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action)) || (!CommonUtilities.isDefaultSmsApp(context) && !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action))) {
			return;
		}

		// Parsing and saving run off the main thread after onReceive returns; finish must be
		// called, which the finally block makes sure of.
		final BroadcastReceiver.PendingResult pendingResult = goAsync();
		new Thread(() -> {
			try {
				java.util.List<MessageContainer> messageList = MessageParser.parseSms(context, intent);
				for (MessageContainer message : messageList) {
					boolean isVerificationMessage = getCode(context, message.getBody());
					if (!isVerificationMessage) {
						MessageHelper.save(context, message, true);
						// The notification is skipped when the saved message still has the id -1.
						if (message.getId() != -1) {
							Notifications.notify(context, message);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.startLogger(context, e);
			} finally {
				// The result code is set and the broadcast finished even when parsing or saving
				// throws.
				pendingResult.setResultCode(Telephony.Sms.Intents.RESULT_SMS_HANDLED);
				pendingResult.finish();
			}
		}).start();
	}
}
