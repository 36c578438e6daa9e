/*
 * Handles a delivery broadcast. For the SMS-delivered action with a message id extra, it loads
 * that message on a new thread and stores the DELIVERED status when the broadcast result is
 * RESULT_OK. goAsync keeps the broadcast open until the thread calls finish.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MmsDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Read before the thread starts, so the worker uses the result captured during onReceive.
        final int resultCode = getResultCode();
        final Bundle results = (intent == null) ? null : intent.getExtras();
        if (results != null &&
                "com.evmelia.ironicons.ACTION_SMS_DELIVERED".equals(intent.getAction())) {
            final long id = results.getLong("com.evmelia.ironicons.message_id", -1L);
            if (id == -1 ) {
                return;
            }

            final PendingResult result = goAsync();

            Thread thread = new Thread(() -> {
                try {
                    MessageContainer container = MessageLoader.loadWithId(context, id);
                    if (container == null) {
                        return;
                    }

                    if (resultCode == Activity.RESULT_OK) {
                        container.setStatus(MessageStatus.DELIVERED);
                        MessageHelper.updateStatus(context, container);
                    }
                } catch (Exception e) {
                    ErrorLogger.startLogger(context, e);
                } finally {
                    // finish runs on every path, including a missing message or a logged
                    // exception, so the pending broadcast is released.
                    result.finish();
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        }
    }
}
