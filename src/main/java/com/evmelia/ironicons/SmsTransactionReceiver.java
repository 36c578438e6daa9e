package com.evmelia.ironicons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsTransactionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a message id there is no row to update.
		long messageID = intent.getLongExtra("com.evmelia.ironicons.message_id", -1);
		if (messageID == -1) {
			return;
		}

		MessageContainer message = MessageLoader.loadWithId(context, messageID);
		if (message == null) {
			return;
		}

		if (getResultCode() == Activity.RESULT_OK) {
			String action = intent.getAction();

			// An intent with no action would throw here.
			if (action.equals("com.evmelia.ironicons.ACTION_SMS_DELIVERED")) {
				message.setStatus(11);
			} else if (action.equals("com.evmelia.ironicons.ACTION_SMS_SENT")) {
				message.setStatus(2);
			}

			MessageHelper.updateStatus(context, message);
		} else {
			// Any non-OK result, whether for send or delivery, marks the message with the failure
			// status.
			message.setStatus(603);
			MessageHelper.updateStatus(context, message);
		}
	}
}
