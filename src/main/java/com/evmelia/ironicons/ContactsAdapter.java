/*
 * Backs a contact picker list. setContactList sorts a ContactList by the current SortOrder, stores
 * it and builds a map from uppercase first letters to the first position using each, which the
 * SectionIndexer methods read for fast scrolling. getView binds each row through a ViewHolder,
 * formats the name by sort order, and shows type, number and a star toggle when mAllowSingle is
 * false. Thumbnails are decoded on a fixed thread pool, and a helper thread waits on each Future
 * and posts the bitmap back to the view. setContactList must run before getView or getItem, and
 * onDestroy shuts the pool down.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evmelia.ironicons.FragmentChooseContacts.SortOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ContactsAdapter extends ArrayAdapter<Contact> implements SectionIndexer {
    /**
     * Gives "Family, First" when sorting by last name.
     */
    private static final String NAME_FORMAT = "%s, %s";
    private final ExecutorService mExecutorService;
    private final boolean mAllowSingle;
    private final Options mOptions;
    /**
     * Section letter to the position of the first contact with that letter; rebuilt by each
     * setContactList.
     */
    private final HashMap<String, Integer> mMapIndex;
    /**
     * Scale factor from preferences for thumbnail, star and text sizes; e.g. an offset of 1.5 on a
     * 48px thumb dimension gives 72px.
     */
    private final float mFontOffset;
    private ContactList mContacts;
    /**
     * Sorted keys of mMapIndex; null until setContactList has run.
     */
    private String[] mSections;
    private SortOrder mSortOrder;

    ContactsAdapter(Context context, boolean allowSingle) {
        super(context, R.layout.contact_chooser_entry);
        mFontOffset = new Preferences(getContext()).getFontOffset();
        mOptions = new Options();
        mOptions.width = (int) (getContext().getResources().getDimension(R.dimen.contact_entry_thumb_size) * mFontOffset);
        mOptions.height = (int) (getContext().getResources().getDimension(R.dimen.contact_entry_thumb_size) * mFontOffset);
        mOptions.crop = true;
        mOptions.round = true;
        mOptions.fitExact = true;
        mOptions.textColor = Color.WHITE;

        // One worker per available processor; the threads stay alive until onDestroy calls
        // shutdown.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        mMapIndex = new HashMap<>();
        mAllowSingle = allowSingle;
        mSortOrder = new Preferences(context).getContactSortOrder();
    }

    @Override
    public int getCount() {
        // Zero until setContactList has supplied a list.
        return mContacts == null ? 0 : mContacts.size();
    }

    @Override
    public int getPositionForSection(int section) {
        // section must index into mSections; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return mMapIndex.get(mSections[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View view;
        final ViewHolder holder;
        // Child views are found and scaled once per inflated row; the text scaling multiplies the
        // current size, so repeating it on a recycled view would compound it.
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.contact_chooser_entry, parent, false);

            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.contact_name);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.name.getTextSize() * mFontOffset);
            holder.thumb = view.findViewById(R.id.contact_icon);
            holder.thumb.setLayoutParams(new LinearLayout.LayoutParams(mOptions.width, mOptions.height));
            holder.phone_number = view.findViewById(R.id.contact_number);
            holder.phone_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.phone_number.getTextSize() * mFontOffset);
            holder.contact_type = view.findViewById(R.id.contact_type);
            holder.contact_type.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.contact_type.getTextSize() * mFontOffset);
            holder.starred = view.findViewById(R.id.contact_starred);
            int size = (int) (getContext().getResources().getDimension(R.dimen.contact_starred_size) * mFontOffset);
            holder.starred.setLayoutParams(new LinearLayout.LayoutParams(size, size));

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final Contact contact = mContacts.get(position);
        // A fresh holder has no contact, so this early return only happens for a recycled,
        // non-null convertView that already shows this contact in the same order.
        if (holder.contact != null && holder.contact.equals(contact) && holder.sortOrder == mSortOrder) {
            return convertView;
        }
        holder.contact = contact;
        holder.sortOrder = mSortOrder;

        // Cancelling the earlier row's decode makes its waiting thread get a
        // CancellationException, so it never posts a bitmap for the old contact.
        if (holder.future != null) {
            holder.future.cancel(true);
            holder.future = null;
        }

        // Last-name order shows "Family, First" only when a family name exists; otherwise the
        // display name, or compose() when that is empty.
        if (mSortOrder == SortOrder.LAST_NAME && !TextUtils.isEmpty(contact.getFamilyName())) {
            holder.name.setText(String.format(NAME_FORMAT, contact.getFamilyName(), contact.getFirstName()));
        } else {
            holder.name.setText(TextUtils.isEmpty(contact.getName()) ? contact.compose(getContext()) : contact.getName());
        }

        if (!mAllowSingle) {
            holder.contact_type.setText(contact.getType(getContext()));
            holder.phone_number.setText(contact.compose(getContext()));

            holder.starred.setVisibility(View.VISIBLE);

            holder.starred
                    .setImageResource(contact.isStarred() ? R.drawable.icon_star : R.drawable.icon_unstarred);
            holder.starred.setOnClickListener(v -> {
                // Only when updateStarred reports success are the icon and the shared Contacts
                // entry, looked up by composeForSort(), updated.
                if (ContactHelper.updateStarred(getContext(), contact, !contact.isStarred())) {
                    holder.starred.setImageResource(contact.isStarred()
                            ? R.drawable.icon_star : R.drawable.icon_unstarred);
                    contact.setIsStarred(contact.isStarred());
                    Contacts instance = Contacts.getInstance(getContext());
                    Contact c = instance.getContact(getContext(), contact.composeForSort());
                    if (c != null) {
                        c.setIsStarred(contact.isStarred());
                    }
                }
            });
        }

        // Copied so the per-row background colour does not change the shared options other rows
        // use.
        Options options = mOptions.copy();
        // The same name always gets the same colour; e.g. a hash of -7 with 5 colours gives abs 7,
        // then 7 % 5 = 2.
        options.backgroundColor = ContactHelper.BACKGROUND_COLORS[
                Math.abs(contact.getName(getContext()).hashCode()) % ContactHelper.BACKGROUND_COLORS.length];

        final Future future =
                mExecutorService.submit(new ContactCallable(contact, options));
        holder.future = future;

        // Clears the previous thumbnail until the new decode finishes.
        holder.thumb.setImageBitmap(null);
        // A separate thread blocks on future.get() so the UI thread never waits; post() applies
        // the bitmap on the view's thread, and cancellation or decode failure leaves the thumbnail
        // blank.
        new Thread(() -> {
            try {
                if (future != null) {
                    Bitmap bitmap = holder.bitmap = (Bitmap) future.get();
                    holder.thumb.post(() -> holder.thumb.setImageBitmap(bitmap));
                }
            } catch (CancellationException | InterruptedException | ExecutionException ignored) {
            }
        }).start();

        return view;
    }

    /**
     * After shutdown the pool rejects new tasks, so getView must not run afterwards.
     */
    protected void onDestroy() {
        mExecutorService.shutdown();
    }

    /**
     * Sorts the given list in place by mSortOrder, then rebuilds the section index and refreshes
     * the list.
     */
    void setContactList(ContactList contactList) {
        switch (mSortOrder) {
            case FIRST_NAME:
                contactList.sortAlpha();
                break;
            case LAST_NAME:
                contactList.sortLastName();
                break;
            case TIMES_CONTACTED:
                contactList.sortTimesContacted();
                break;
        }
        mContacts = contactList;

        mMapIndex.clear();
        int index = 0;
        // Letters come from the first name whatever the sort order; if the sorted list begins
        // Anna, adam, Bob, the map gets A→0 and B→2, since only the first position per letter is
        // stored.
        for (Contact contact : contactList) {
            String name = contact.getFirstName(getContext());
            String ch;

            if (!TextUtils.isEmpty(name)) {
                // Store the first letter of this contact
                // That will be displayed as the Index letter
                ch = name.substring(0, 1);
                // Convert to upper case for Case insensitive
                ch = ch.toUpperCase(Locale.US);
            } else {
                // Use empty if the first name is empty
                ch = "";
            }

            if (!mMapIndex.containsKey(ch)) {
                mMapIndex.put(ch, index);
            }
            index++;
        }

        // Convert to a list for sorting
        Set<String> sectionLetters = mMapIndex.keySet();
        List<String> sectionList = new ArrayList<>(sectionLetters);
        // The empty key sorts before any letter, so contacts without a first name form the first
        // section.
        Collections.sort(sectionList);
        mSections = new String[sectionList.size()];
        sectionList.toArray(mSections);

        notifyDataSetChanged();
    }

    /**
     * Re-sorts and re-indexes the current list, so mContacts must already be set.
     */
    void setSortOrder(SortOrder sortOrder) {
        mSortOrder = sortOrder;
        setContactList(mContacts);
    }

    @Override
    public Contact getItem(int position) {
        return mContacts.get(position);
    }

    /**
     * Per-row cache of child views plus the bound contact, sort order and pending thumbnail future
     * that getView compares against and cancels.
     */
    static class ViewHolder {
        TextView contact_type;
        TextView phone_number;
        ImageView thumb;
        ImageView starred;
        Contact contact;
        TextView name;
        Bitmap bitmap;
        private Future future;
        private SortOrder sortOrder;
    }

    /**
     * Decodes one contact's thumbnail on the executor with a per-row copy of the options.
     */
    private class ContactCallable implements Callable<Bitmap> {
        private final Contact mContact;
        private final Options mBitmapOptions;

        ContactCallable(Contact contact, Options options) {
            this.mContact = contact;
            this.mBitmapOptions = options;
        }

        @Override
        public Bitmap call() {
            return BitmapRepository.get().decodeContact(getContext(), mContact, mBitmapOptions);
        }
    }
}
