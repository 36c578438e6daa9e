/*
 * Shows a ContactList as dialog rows, each with a photo, name, composed number, a message button
 * and, for phone contacts only, a call button. ArrayAdapter's own item storage is not used:
 * getCount and getItem read the contacts field, which setContactList replaces before refreshing
 * the list. All sizes scale by the font offset read from Preferences once at construction. Every
 * click handler calls into MainActivity and then dismisses the dialog.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class ContactShowerAdapter extends ArrayAdapter<Contact> {

    /**
     * Request code passed to requestPermissions, so the activity's permission result callback
     * receives it.
     */
    private static final int PERMISSION_REQUEST = 1;
    private final MainActivity mActivity;
    /**
     * Null until setContactList runs; getCount then reports 0, but getItem and getView assume it
     * has been set.
     */
    ContactList contacts;
    private final IroniconsDialog mDialog;
    private final float mFontOffset;
    private final Options mOptions;

    ContactShowerAdapter(MainActivity activity, IroniconsDialog dialog) {
        super(activity, R.layout.contact_shower_entry);
        mDialog = dialog;
        mActivity = activity;
        mFontOffset = new Preferences(activity).getFontOffset();
        mOptions = new Options();
        // The thumbnail size scales with the font offset, e.g. 48 px at offset 1.25 gives 60 px.
        mOptions.width = (int) (getContext().getResources().getDimension(R.dimen.contact_entry_thumb_size) * mFontOffset);
        mOptions.height = (int) (getContext().getResources().getDimension(R.dimen.contact_entry_thumb_size) * mFontOffset);
        mOptions.crop = true;
        mOptions.round = true;
        mOptions.fitExact = true;
    }

    @Override
    public int getCount() {
        if (contacts == null) {
            return 0;
        }
        return contacts.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Inflation and text scaling happen only for new views; a recycled view already carries
        // scaled sizes, and scaling it again would compound the offset.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.contact_shower_entry, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.contact_name);
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.name.getTextSize() * mFontOffset);
            holder.thumb = convertView.findViewById(R.id.contact_icon);
            // The params object is changed in place, which takes effect when the row is laid out.
            ViewGroup.LayoutParams layoutParams = holder.thumb.getLayoutParams();
            layoutParams.width = mOptions.width;
            layoutParams.height = mOptions.height;
            holder.phone_number = convertView.findViewById(R.id.contact_number);
            holder.phone_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.phone_number.getTextSize() * mFontOffset);
            holder.call = convertView.findViewById(R.id.contact_call);
            holder.sendMessage = convertView.findViewById(R.id.contact_send_message);
            convertView.setTag(holder);
        }

        // Everything below runs on every bind, so a recycled row always gets fresh text and
        // listeners for its current contact.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final Contact contact = contacts.get(position);
        holder.name.setText(contact.getName(getContext()));
        Bitmap photo = BitmapRepository.get().decodeContact(getContext(), contact, mOptions);
        holder.thumb.setImageBitmap(photo);
        if (contact.isSelf()) {
            holder.thumb.setOnClickListener(v -> {
                mActivity.showProfile(holder.thumb);
                mDialog.dismiss();
            });
        } else {
            holder.thumb.setOnClickListener((View v) -> {
                mActivity.showContact(contact, holder.thumb);
                mDialog.dismiss();
            });
        }
        holder.phone_number.setText(contact.compose(getContext()));
        // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not a
        // call is offered.
        if (contact instanceof ContactPhone) {
            holder.call.setVisibility(View.VISIBLE);
            holder.call.setOnClickListener(v -> {
                final int permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE);
                // Without CALL_PHONE the permission is requested and no call is placed, so the
                // user must tap again after granting; the dialog closes in both cases.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    final String[] permissions = {Manifest.permission.CALL_PHONE};
                    ActivityCompat.requestPermissions(mActivity, permissions, PERMISSION_REQUEST);
                } else {
                    Intent dialIntent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + contact.compose(mActivity)));
                    mActivity.startActivity(dialIntent);
                }
                mDialog.dismiss();
            });
        } else {
            holder.call.setVisibility(View.INVISIBLE);
        }
        holder.sendMessage.setOnClickListener((View v) -> {
            mActivity.showThread(contact);
            mDialog.dismiss();
        });
        return convertView;
    }

    public void setContactList(ContactList list) {
        contacts = list;
        notifyDataSetChanged();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    static class ViewHolder {
        TextView name;
        ImageView thumb;
        TextView phone_number;
        RippleButton call;
        RippleButton sendMessage;
    }
}
