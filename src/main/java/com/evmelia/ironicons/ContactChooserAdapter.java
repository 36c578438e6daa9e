/*
 * Shows a ContactList in a chooser list, one inflated row per contact with name, composed address,
 * type label and a decoded thumbnail. The font offset from Preferences scales text sizes, the
 * thumbnail target size and the star view once, at construction or inflation. The list is swapped
 * in through setContactList, and getCount and getItem read that list rather than ArrayAdapter's
 * own storage.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

class ContactChooserAdapter extends ArrayAdapter<Contact> {

    /**
     * Kept in each row's tag so recycled rows skip the view lookups.
     */
    class ViewHolder {
        TextView name;
        TextView phone_number;
        TextView contact_type;
        ImageView thumb;
        ImageView starred;
    }

    private final float mFontOffset;
    private final Options mOptions;
    ContactList contacts;

    ContactChooserAdapter(Context context) {
        super(context, R.layout.contact_chooser_entry);

        mFontOffset = new Preferences(context).getFontOffset();

        // Decode options shared by every row: the thumbnail dimension scaled by the font offset,
        // with crop, round and fitExact set.
        mOptions = new Options();
        mOptions.width = (int) (getContext().getResources().getDimension(R.dimen.contact_entry_thumb_size) * mFontOffset);
        mOptions.height = (int) (getContext().getResources().getDimension(R.dimen.contact_entry_thumb_size) * mFontOffset);
        mOptions.crop = true;
        mOptions.round = true;
        mOptions.fitExact = true;
    }

    @Override
    public int getCount() {
        // With no list the count is 0, so the list view asks for no rows and getView and getItem
        // are not reached.
        if (contacts == null) {
            return 0;
        }

        return contacts.size();
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_chooser_entry, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.contact_name);
            // Text sizes are scaled only when a row is first inflated; recycled rows keep the
            // scaled size, so scaling on every bind would compound it.
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.name.getTextSize() * mFontOffset);
            holder.thumb = convertView.findViewById(R.id.contact_icon);
            holder.phone_number = convertView.findViewById(R.id.contact_number);
            holder.phone_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.phone_number.getTextSize() * mFontOffset);
            holder.contact_type = convertView.findViewById(R.id.contact_type);
            holder.contact_type.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.contact_type.getTextSize() * mFontOffset);
            holder.starred = convertView.findViewById(R.id.contact_starred);

            int size = (int) (getContext().getResources().getDimension(R.dimen.contact_starred_size) * mFontOffset);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
            holder.starred.setLayoutParams(layoutParams);
            // The star view is sized but hidden; getView never shows it.
            holder.starred.setVisibility(View.GONE);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        Contact contact = contacts.get(position);

        holder.name.setText(contact.getName(getContext()));

        // The bitmap is requested from BitmapRepository on every bind, using the shared options.
        holder.thumb.setImageBitmap(BitmapRepository.get().decodeContact(getContext(), contact, mOptions));
        holder.phone_number.setText(contact.compose(getContext()));
        holder.contact_type.setText(contact.getType(getContext()));

        return convertView;
    }

    void setContactList(ContactList list) {
        this.contacts = list;
        this.notifyDataSetChanged();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }
}
