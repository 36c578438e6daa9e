/*
 * Handles two notification actions on a worker thread: marking a message read and sending an
 * inline reply. Both look the message up by the id in the intent extras. A reply also marks the
 * original message read, builds a new outgoing message from the RemoteInput text, addresses it to
 * the same contact list, and saves, sends and notifies it.
 */
package com.evmelia.ironicons;

import android.app.IntentService;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class NotificationService extends IntentService {
	
	public NotificationService() {
		super("notification_service");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
	    // Both actions read extras, so an intent without them is ignored.
	    if (intent == null || intent.getExtras() == null) {
			return;
		}
		if ("com.evmelia.ironicons.MARK_AS_READ".equals(intent.getAction())) {
			long messageId = intent.getExtras().getLong("com.evmelia.ironicons.message_id", -1); //Impossible message ID as default
			MessageContainer container = MessageLoader.loadWithId(this, messageId);
			// Only unread messages are updated, with the rest of their thread, and their
			// notification dismissed, so repeated taps do nothing.
			if (container != null && container.getReadStatus() == 0) {
				container.setReadStatus(1);
				MessageHelper.updateReadStatus(this, container);
				MessageHelper.markAsRead(this, container.getThreadId());
				Notifications.dismissNotification(this, container.getThreadId());
			}
		} else if ("com.evmelia.ironicons.REPLY".equals(intent.getAction())) {
			ContactList contactList = intent.getParcelableExtra("com.evmelia.ironicons.contact_list");
			// Without a contact list a reply has no recipients, so nothing is done.
			if (contactList == null) {
				return;
			}
			MessageContainer messageContainer = MessageLoader.loadWithId(this, intent.getLongExtra("com.evmelia.ironicons.message_id", -1));
			if (messageContainer != null) {
				messageContainer.setReadStatus(1);
				MessageHelper.updateReadStatus(this, messageContainer);
			}
			// Null when the intent carries no RemoteInput results, in which case only the read
			// status changes.
			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			if (remoteInput != null) {
				CharSequence charSequence = remoteInput.getCharSequence("voice_reply_key");
				if (charSequence == null) {
					// An empty result sends nothing, though the original message stays marked
					// read.
					return;
				}
				String body = charSequence.toString();
				MessageContainer container = new MessageContainer();
				container.setBody(body);
				container.setSender(Contacts.getSelf(this));
				container.setContactList(contactList);
				container.setReadStatus(1);
				container.setExpiry(container.getDate() + MessageContainer.TIMEOUT); //one hour
				MessageHelper.save(this, container, true);
				MessageHelper.send(this);
				Notifications.notify(this, container);
			}
		}
	}
	
}
