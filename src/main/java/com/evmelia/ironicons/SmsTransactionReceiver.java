/*
 * Updates the stored status of an outgoing SMS from the sent and delivered broadcasts. The message
 * is loaded by the id extra. With an OK result, the action decides between delivered and success;
 * a failed send is marked as a permanent error. A missing id or an unknown message ends the call
 * with no change.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsTransactionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		long messageID = intent.getLongExtra("com.evmelia.ironicons.message_id", -1);
		if (messageID == -1) {
			return;
		}

		MessageContainer message = MessageLoader.loadWithId(context, messageID);
		if (message == null) {
			return;
		}

		String action = intent.getAction();
		// The result code is the one set by whoever sent this broadcast, not one read from the
		// intent.
		if (getResultCode() == Activity.RESULT_OK) {
			if ("com.evmelia.ironicons.ACTION_SMS_DELIVERED".equals(action)) {
				message.setStatus(MessageStatus.DELIVERED);
			} else if ("com.evmelia.ironicons.ACTION_SMS_SENT".equals(action)) {
				message.setStatus(MessageStatus.SUCCESS);
			}

			// This runs for any OK result; with an action it does not know, the loaded status is
			// saved unchanged.
			MessageHelper.updateStatus(context, message);
		} else if ("com.evmelia.ironicons.ACTION_SMS_SENT".equals(action)) {
			// A failed send marks the message with the failure status; a failed delivery report
			// leaves the sent status as it is.
			message.setStatus(MessageStatus.ERROR_PERMANENT);
			MessageHelper.updateStatus(context, message);
		}
	}
}
