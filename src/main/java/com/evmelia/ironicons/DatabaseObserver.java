/*
 * Sends conversation and message events to every registered listener, holding each listener only
 * through a WeakReference so that being registered does not keep it alive. Each notify method
 * locks mLock and walks the list from the last entry to the first. Along the way it drops entries
 * whose listener has been collected and forwards the call to each live one. Listeners receive
 * events only after registerObserver, and stop receiving them after unregisterObserver or garbage
 * collection.
 */
package com.evmelia.ironicons;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class DatabaseObserver {
	/**
	 * Created on the first getInstance call and returned unchanged on later calls.
	 */
	private static DatabaseObserver mObserver;
	/**
	 * Every read and write of mObservers, including the listener callbacks, happens while holding
	 * this monitor. Java monitors are reentrant, so a callback that calls back into this class on
	 * the same thread does not block itself.
	 */
	private final Object mLock = new Object();
	/**
	 * Cleared references are not removed when their listener is collected; they are pruned the
	 * next time any method walks the list.
	 */
	private final ArrayList<WeakReference<Listener>> mObservers = new ArrayList<>();

	private DatabaseObserver() {
	}

	static DatabaseObserver getInstance() {
		if (mObserver == null) {
			mObserver = new DatabaseObserver();
		}
		return mObserver;
	}

	/**
	 * The walk runs backward so that remove() shrinks the list only behind the cursor. Example:
	 * with [A, cleared, B], i=2 notifies B, i=1 removes the cleared entry leaving [A, B], and i=0
	 * notifies A. Listeners are therefore called in reverse registration order.
	 */
	void markAsRead(long threadId) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.markAsRead(threadId);
				}
			}
		}
	}

	void messageChanged(long id) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.messageChanged(id);
				}
			}
		}
	}

	void messageRemoved(long threadId, ContactList contacts) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.messageRemoved(threadId, contacts);
				}
			}
		}
	}

	void messageStatusChanged(MessageContainer message) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.messageStatusChanged(message);
				}
			}
		}
	}

	/**
	 * Forwards to the listener's onNewMessage; the event name differs from the callback name.
	 */
	void newMessage(long threadId, ContactList contacts) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.onNewMessage(threadId, contacts);
				}
			}
		}
	}

	void refresh() {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.refresh();
				}
			}
		}
	}

	/**
	 * Duplicates are detected by identity (==), not equals(). On a match the method returns at
	 * once, leaving the list as it is, so only entries after the match are pruned. If there is no
	 * match, the observer is appended after the full sweep.
	 */
	void registerObserver(Listener observer) {
		synchronized (mLock) {
			//already registered, get out of here
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else if (listener == observer) {
					return;
				}
			}

			mObservers.add(new WeakReference<>(observer));
		}
	}

	void threadRemoved(long threadId) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.threadRemoved(threadId);
				}
			}
		}
	}

	void threadUpdated(long threadId) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.threadUpdated(threadId);
				}
			}
		}
	}

	/**
	 * Forwards to typingStatus with the same argument order.
	 */
	void typingUpdated(ContactList contacts, Contact sender, boolean isTyping) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.typingStatus(contacts, sender, isTyping);
				}
			}
		}
	}

	/**
	 * Removes every entry that refers to this observer, together with any cleared entries. If the
	 * observer was never registered, nothing else changes and no error is raised.
	 */
	void unregisterObserver(Listener observer) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null || observer == listener) {
					mObservers.remove(reference);
				}
			}
		}
	}

	/**
	 * Forwards to statusChanged, which is a separate callback from messageStatusChanged.
	 */
	void updateStatus(MessageContainer message) {
		synchronized (mLock) {
			for (int i = mObservers.size() - 1; i >= 0; i--) {
				WeakReference<Listener> reference = mObservers.get(i);
				Listener listener = reference.get();
				if (listener == null) {
					mObservers.remove(reference);
				} else {
					listener.statusChanged(message);
				}
			}
		}
	}

	/**
	 * Callbacks run on whichever thread calls the notify method, while that thread holds the
	 * observer's lock.
	 */
	interface Listener {

		void markAsRead(long threadId);

		void messageChanged(long id);

		void messageRemoved(long threadId, ContactList contacts);

		void messageStatusChanged(MessageContainer message);

		void onNewMessage(long id, ContactList contacts);

		void refresh();

		void statusChanged(MessageContainer message);

		void threadRemoved(long threadId);

		void threadUpdated(long conversationId);

		void typingStatus(ContactList contacts, Contact contact, boolean typing);

	}

	/**
	 * Gives an empty body for every callback, so a subclass can override only the events it needs.
	 */
	static class SimpleListener implements Listener {

		public void markAsRead(long threadId) {
		}

		public void messageChanged(long id) {
		}

		public void messageRemoved(long threadId, ContactList contacts) {
		}

		public void messageStatusChanged(MessageContainer message) {
		}

		public void onNewMessage(long id, ContactList contacts) {
		}

		public void refresh() {
		}

		public void statusChanged(MessageContainer message) {
		}

		public void threadRemoved(long threadId) {
		}

		public void threadUpdated(long conversationId) {
		}

		public void typingStatus(ContactList contacts, Contact contact, boolean typing) {
		}
	}
}
