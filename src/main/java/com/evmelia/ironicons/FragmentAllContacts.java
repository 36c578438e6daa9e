package com.evmelia.ironicons;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Lists the phone's contacts, filtered by showContacts, and reports the one picked to the parent
 * fragment's ContactListener. Under the recipient chooser a contact with several numbers first
 * asks which number; elsewhere the contact itself is reported.
 */
public class FragmentAllContacts extends AnimatedFragment implements FragmentChooseContacts.Sortable {
    /**
     * Stays null until onCreateView, and showContacts only records its query until then.
     */
    private ContactsAdapter mAdapter;
    private String mQuery;

    public static FragmentAllContacts newInstance() {
        return new FragmentAllContacts();
    }

    private boolean isChoosingRecipients() {
        return getParentFragment() instanceof FragmentChooseContacts;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_contacts, container, false);
        ListView listView = rootView.findViewById(R.id.all_contacts_listview);
        listView.setEmptyView(rootView.findViewById(R.id.all_contacts_empty));
        listView.setFastScrollEnabled(true);

        // Numbers, types and stars are shown only when recipients are being chosen.
        mAdapter = new ContactsAdapter(mActivity, !isChoosingRecipients());
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Fragment parent = getParentFragment();
            // With a parent that is not a ContactListener, taps do nothing; long presses still
            // open the contact.
            if (!(parent instanceof ContactListener)) {
                return;
            }
            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // A 15 ms tick as tap feedback.
                vibrator.vibrate(15);
            }
            Contact contact = mAdapter.getItem(position);
            // Only a contact with several numbers, and only in the recipient chooser, opens the
            // number dialog.
            if (contact instanceof ContactMultiple && isChoosingRecipients()) {
                chooseNumber((ContactListener) parent, contact);
            } else {
                ((ContactListener) parent).addContact(contact, view.findViewById(R.id.contact_icon));
            }
        });
        listView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            mActivity.showContact(mAdapter.getItem(position), view.findViewById(R.id.contact_icon));
            return true;
        });

        // A query set before the view existed is applied now.
        showContacts(mQuery);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
    }

    @Override
    public void setSortOrder(FragmentChooseContacts.SortOrder sortOrder) {
        // Ignored while the list is empty.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            mAdapter.setSortOrder(sortOrder);
        }
    }

    /**
     * Shows every contact, or those whose name or number matches the text. The list is built in
     * the background because the first call may wait for the contacts to load.
     */
    void showContacts(@Nullable final String query) {
        // Recorded even without an adapter, so onCreateView runs this query later. It is also what
        // the UI-thread check compares with.
        mQuery = query;
        if (mAdapter == null) {
            return;
        }
        final Context context = mActivity.getApplicationContext();
        // The preference is read once here, so a change during the search does not affect this
        // result.
        final boolean mobileOnly = new Preferences(context).getMobileOnly();
        new Thread(() -> {
            Contacts contacts = Contacts.getInstance(context);
            final ContactList list = TextUtils.isEmpty(query)
                    ? contacts.getContacts(mobileOnly) : contacts.search(query, mobileOnly);
            // The user's own entry is listed only once it has an address to send to.
            Contact self = contacts.getContact(context, Contacts.SELF_TOKEN);
            if (self != null && TextUtils.isEmpty(self.composeForSort())) {
                list.removeContact(self);
            }
            // Nothing is posted once mActivity is null.
            if (mActivity == null) {
                return;
            }
            mActivity.runOnUiThread(() -> {
                // A later query may have replaced this one while it was running.
                if (mAdapter != null && TextUtils.equals(query, mQuery)) {
                    mAdapter.setContactList(list);
                }
            });
        }).start();
    }

    /**
     * Offers the numbers of a contact that has several, as the favourites grid does.
     */
    private void chooseNumber(final ContactListener listener, final Contact contact) {
        final Preferences preferences = new Preferences(mActivity);
        ContactList numbers = Contacts.getInstance(mActivity).getAllContactsWithId(contact.getContactId(),
                preferences.getMobileOnly());
        // Sorted alphabetically, as the favourites grid shows it.
        numbers.sortAlpha();
        final IroniconsDialog dialog = new IroniconsDialog(mActivity, R.string.choose_contact,
                R.layout.dialog_choose_contact);
        final ContactChooserAdapter adapter = new ContactChooserAdapter(mActivity);
        adapter.setContactList(numbers);
        ListView list = dialog.findViewById(R.id.dialog_listview);
        if (list != null) {
            list.setAdapter(adapter);
            list.setOnItemClickListener((adapterView, view, i, l) -> {
                // The tapped row is passed as the view, where the main list passes the contact
                // icon.
                listener.addContact(adapter.getItem(i), view);
                dialog.dismiss();
            });
        }
        CheckBox mobileOnly = dialog.findViewById(R.id.dialog_checkbox);
        if (mobileOnly != null) {
            mobileOnly.setChecked(preferences.getMobileOnly());
            // Changing the box saves the preference, rebuilds the number list with it, and
            // invalidates the favourites, which are built with the same setting.
            mobileOnly.setOnCheckedChangeListener((compoundButton, checked) -> {
                preferences.setMobileOnly(checked);
                ContactList updated = Contacts.getInstance(mActivity).getAllContactsWithId(
                        contact.getContactId(), checked);
                updated.sortAlpha();
                adapter.setContactList(updated);
                Contacts.getInstance(mActivity).invalidateFavorites();
            });
        }
    }
}
