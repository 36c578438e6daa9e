/*
 * Lists the blocked and muted entries, each held as a ContactList, so single contacts and group
 * conversations share one row layout. load reads them on a worker thread each time the page
 * resumes and hands the finished list to BlockedAdapter on the UI thread. A tap opens
 * FragmentContact's blocked dialog with load as the callback, and a long press opens the contact
 * or group page.
 */
package com.evmelia.ironicons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The contacts and group conversations that are blocked or muted, from the settings. A tap changes
 * the state, a long press opens the page.
 */
public class FragmentBlockedContacts extends AnimatedFragment {
    /**
     * Created in onCreateView; a load result that arrives while it is still null is dropped.
     */
    private BlockedAdapter mAdapter;

    public static FragmentBlockedContacts newInstance() {
        return new FragmentBlockedContacts();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blocked_contacts, container, false);
        ListView listView = rootView.findViewById(R.id.blocked_contacts_listview);
        listView.setEmptyView(rootView.findViewById(R.id.blocked_contacts_empty));
        mAdapter = new BlockedAdapter();
        listView.setAdapter(mAdapter);
        // The tap passes load as the callback, so the dialog can have the list reread.
        listView.setOnItemClickListener((adapterView, view, position, id) ->
                FragmentContact.showBlockedDialog(mActivity, mAdapter.getItem(position), this::load));
        listView.setOnItemLongClickListener((adapterView, view, position, id) -> {
            ContactList contacts = mAdapter.getItem(position);
            // A one-member list is a single contact and opens that contact's page; larger lists
            // open as a group.
            if (contacts.size() == 1) {
                mActivity.showContact(contacts.get(0), view.findViewById(R.id.contact_icon));
            } else {
                mActivity.showContact(contacts, view.findViewById(R.id.contact_icon));
            }
            // Returning true consumes the long press so the tap handler does not also run.
            return true;
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading on every resume picks up changes made on the pages this list opens.
        load();
    }

    /**
     * Reads the blocked and muted entries in the background, sorted by name.
     */
    private void load() {
        final MainActivity activity = mActivity;
        // Without an activity there is no context for the query, so nothing is read.
        if (activity == null) {
            return;
        }
        // The contact store is read on a plain thread; only the finished list crosses to the UI
        // thread.
        new Thread(() -> {
            ArrayList<Contacts.ContactHolder> holders = Contacts.getInstance(activity).getBlockedContacts(activity);
            Collections.sort(holders);
            final ArrayList<ContactList> entries = new ArrayList<>();
            for (Contacts.ContactHolder holder : holders) {
                // Group entries are ContactLists already; a single Contact is wrapped in a
                // one-member list and getContactExtras fills in its extra data, so every row is a
                // ContactList.
                if (holder.item instanceof ContactList) {
                    entries.add((ContactList) holder.item);
                } else {
                    ContactList contacts = new ContactList((Contact) holder.item);
                    Contacts.getContactExtras(activity, contacts);
                    entries.add(contacts);
                }
            }
            // entries is not touched again on this thread after the hand-off, so from here the
            // adapter alone uses it.
            activity.runOnUiThread(() -> {
                if (mAdapter != null) {
                    mAdapter.setEntries(entries);
                }
            });
        }).start();
    }

    /**
     * getCount and getItem read mEntries rather than ArrayAdapter's own storage, which stays
     * empty; setEntries is the only way rows change.
     */
    private class BlockedAdapter extends ArrayAdapter<ContactList> {
        private final Options mOptions;
        private ArrayList<ContactList> mEntries = new ArrayList<>();

        BlockedAdapter() {
            super(mActivity, R.layout.contact_chooser_entry);
            // Shared icon settings: square at the entry thumbnail size, cropped and round.
            mOptions = new Options();
            mOptions.width = mOptions.height = getResources().getDimensionPixelSize(R.dimen.contact_entry_thumb_size);
            mOptions.crop = true;
            mOptions.round = true;
            mOptions.fitExact = true;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public ContactList getItem(int position) {
            return mEntries.get(position);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows keep their old views, so every field below is set on each call to
                // leave no earlier values.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_chooser_entry, parent, false);
            }
            // Rows that are not blocked are labeled muted, and only single contacts show a number.
            ContactList contacts = mEntries.get(position);
            ((TextView) convertView.findViewById(R.id.contact_name)).setText(
                    contacts.getTitleName(getContext(), true, contacts.size()));
            ((TextView) convertView.findViewById(R.id.contact_type)).setText(
                    contacts.isBlocked() ? R.string.contact_page_blocked : R.string.contact_page_muted);
            ((TextView) convertView.findViewById(R.id.contact_number)).setText(
                    contacts.size() == 1 ? contacts.get(0).compose(getContext()) : "");
            // Copied per row so one row's background colour does not stay on the shared mOptions;
            // groups use their first member's colour.
            Options options = mOptions.copy();
            options.backgroundColor = contacts.get(0).getBackground(getContext());
            ((ImageView) convertView.findViewById(R.id.contact_icon)).setImageBitmap(
                    BitmapRepository.get().decodeContacts(getContext(), contacts, options));
            return convertView;
        }

        /**
         * The list reference is replaced, not copied.
         */
        void setEntries(ArrayList<ContactList> entries) {
            mEntries = entries;
            notifyDataSetChanged();
        }
    }
}
