/*
 * Records which contacts are typing in each conversation, keyed by the thread-number string of a
 * ContactList, in a lazily created singleton. update() notifies DatabaseObserver when a contact is
 * newly added, and on removal only when the last typer in that conversation is removed.
 */
package com.evmelia.ironicons;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class TypingTracker {
    private static TypingTracker mTypingTracker;

    /**
     * Maps each getThreadNumbers() key to its typers. All access synchronizes on this map, and a
     * key is removed once its list becomes empty.
     */
    private final HashMap<String, ArrayList<Contact>> mList = new HashMap<>();

    private TypingTracker() {

    }

    /**
     * contains() relies on Contact equality, so adding a contact that is already listed returns
     * false and triggers no notification.
     */
    private boolean addContact( ContactList contactList, Contact contact ) {
        synchronized (mList) {
            String key = contactList.getThreadNumbers();
            ArrayList<Contact> contacts = mList.get(key);
            if ( contacts == null )
                contacts = new ArrayList<>();

            if ( !contacts.contains(contact) ) {
                contacts.add(contact);
                mList.put(key, contacts);
                return true;
            }
        }

        return false;
    }

    static TypingTracker getInstance() {
        if ( mTypingTracker == null )
            mTypingTracker = new TypingTracker();

        return mTypingTracker;
    }

    /**
     * Returns true only when the removal empties the list. For example, with typers A and B,
     * removing A returns false, and then removing B drops the key and returns true.
     */
    private boolean removeContact( ContactList contactList, Contact contact ) {
        synchronized(mList) {
            String key = contactList.getThreadNumbers();
            ArrayList<Contact> contacts = mList.get(key);

            if (contacts != null && contacts.remove(contact)) {
                if (contacts.size() == 0) {
                    mList.remove(key);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the list stored in the map itself, or null when nobody is typing. The lock covers
     * only the lookup.
     */
    @Nullable
    ArrayList<Contact> getTypers( ContactList contactList ) {
        synchronized (mList) {
            return mList.get(contactList.getThreadNumbers());
        }
    }

    void update( ContactList contactList, Contact contact, boolean typing ) {
        // The observer is called outside the lock, after the map change has been made.
        if ( typing ? addContact(contactList, contact) : removeContact(contactList, contact) )
            DatabaseObserver.getInstance().typingUpdated(contactList, contact, typing);
    }
}
