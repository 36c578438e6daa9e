package com.evmelia.ironicons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Receives the carrier's WAP push for an incoming MMS. The notification in the "data" extra is
 * saved as a placeholder to be downloaded (mailbox 7); a delivery report updates the sent message.
 */
public class MmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		// As for SMS: the default SMS app handles only WAP_PUSH_DELIVER, any other app only
		// WAP_PUSH_RECEIVED.
		if ((CommonUtilities.isDefaultSmsApp(context) && !Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action)) || (!CommonUtilities.isDefaultSmsApp(context) && !Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action))) {
			return;
		}

		// Parsing reads the carrier config and the contacts, so it runs off the main thread.
		final BroadcastReceiver.PendingResult pendingResult = goAsync();
		new Thread(() -> {
			try {
				MessageContainer message = MessageParser.parseMms(context, intent);
				// Only a message that save accepted is announced and queued for the network job.
				if (message != null && MessageHelper.save(context, message, true)) {
					Notifications.notify(context, message);
					// The network job downloads it now when MMS auto-download is on.
					MessageHelper.startNetworkService(context);
				}
			} catch (Exception e) {
				ErrorLogger.startLogger(context, e);
			} finally {
				// Called in finally so the broadcast is released after both success and failure;
				// without it the system keeps waiting on this receiver.
				pendingResult.finish();
			}
		}).start();
	}
}
