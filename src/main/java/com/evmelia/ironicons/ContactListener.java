/*
 * Callback interface that receives either a whole ContactList or a single Contact, each paired
 * with a View.
 */
package com.evmelia.ironicons;

import android.view.View;

public interface ContactListener {
	 void setContacts (ContactList data, View next);
	 void addContact (Contact c, View next);
}
