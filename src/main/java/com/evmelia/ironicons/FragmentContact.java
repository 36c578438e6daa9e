/*
 * Builds the settings page for one contact or for a group, which is a ContactList of more than one
 * member read from the fragment arguments in onCreate before any view exists. Each row opens a
 * dialog, picker or other screen; a confirmed change is written through ContactHelper and then
 * mirrored into mContacts, or into the single contact, so that updateSummaries, which rereads
 * those objects, can refresh the row texts and colours. The ringtone choice returns asynchronously
 * through onActivityResult and follows the same write-mirror-refresh order. The thumbnail is
 * decoded only after layout gives it a width.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The page of a contact, or of a group conversation: its numbers or members to call or message,
 * and its own settings. A contact's settings live in the address book, a group's in the
 * conversation's name row.
 */
public class FragmentContact extends FragmentContactParent {
    /**
     * Tags the ringtone picker launch so onActivityResult can tell its result from other requests
     * reaching this fragment.
     */
    private static final int RINGTONE_REQUEST = 1005;
    /**
     * Never null once onCreate has run; a size above one switches every row between group and
     * single-contact handling.
     */
    private ContactList mContacts;

    public static FragmentContact newInstance(Contact contact) {
        // A one-element list, so isGroup is false and getContact returns this contact.
        return newInstance(new ContactList(contact));
    }

    public static FragmentContact newInstance(ContactList contacts) {
        Bundle args = new Bundle();
        // Stored in the arguments bundle rather than a field, so the framework hands it back when
        // it recreates the fragment.
        args.putParcelable(Constants.CONTACT_LIST, contacts);
        FragmentContact fragment = new FragmentContact();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lets the user choose between not blocked, blocked and muted; onChanged runs after a change
     * was stored.
     */
    static void showBlockedDialog(final Activity activity, final ContactList contacts, @Nullable final Runnable onChanged) {
        final IroniconsDialog dialog = new IroniconsDialog(activity, R.string.contact_page_block, R.layout.dialog_listview);
        // Blocked is checked before muted, so a list that is both blocked and muted shows index 1;
        // the index also drives which row is highlighted.
        final int current = contacts.isBlocked() ? 1 : contacts.isMuted() ? 2 : 0;
        // The list order must match the stored values in ContactHelper.setBlocked, so position
        // doubles as the new state.
        ArrayList<String> states = new ArrayList<>(Arrays.asList(
                activity.getString(R.string.contact_page_block_none),
                activity.getString(R.string.contact_page_blocked),
                activity.getString(R.string.contact_page_muted)));
        ListView listView = dialog.findViewById(R.id.dialog_listview);
        listView.setAdapter(new ThemeArrayAdapter(activity, states, current));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissed before anything else; choosing the already current row writes nothing and
            // shows no toast.
            dialog.dismiss();
            if (position == current) {
                return;
            }
            // Values: 0 none, 1 blocked, 2 muted.
            if (ContactHelper.setBlocked(activity, contacts, position)) {
                // Only a single contact's object gets the new flags, as updateSummaries reads them
                // from it; choosing 2 gives blocked false and muted true.
                if (contacts.size() == 1) {
                    contacts.get(0).setBlocked(position == 1).setMuted(position == 2);
                }
                Toast.makeText(activity, R.string.update_success, Toast.LENGTH_SHORT).show();
                if (onChanged != null) {
                    // Runs only after a successful store, so a page refreshes its summaries only
                    // when the change stuck.
                    onChanged.run();
                }
            } else {
                Toast.makeText(activity, R.string.update_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    Bitmap getBitmap(Options options) {
        // The whole list is passed, so a group gets one picture decoded from its members with the
        // options the parent chose.
        return BitmapRepository.get().decodeContacts(mActivity, mContacts, options);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three checks are needed: another request code, a cancelled picker or a missing
        // intent leaves the stored ringtone untouched.
        if (requestCode == RINGTONE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI becomes an empty string, for which pickRingtone later passes no existing
            // URI and the summary shows the default text.
            String ringtone = uri == null ? "" : uri.toString();
            if (isGroup()) {
                ContactHelper.setRingtone(mActivity, mContacts, ringtone);
            } else {
                // The contact object is updated as well because updateSummaries reads a single
                // contact's ringtone from it, not from the list.
                ContactHelper.setRingtone(mActivity, getContact(), ringtone);
                getContact().setRingtone(ringtone);
            }
            // Mirrored into the list in both cases so a group's summary reads the new value
            // without a reload.
            mContacts.setRingtone(ringtone);
            updateSummaries();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mContacts = args.getParcelable(Constants.CONTACT_LIST);
        }
        if (mContacts == null) {
            // Keeps later calls such as getContact and isGroup from failing when no list arrived:
            // the page then has one member.
            mContacts = new ContactList(new ContactNull());
        }
        // Loads the stored settings into mContacts here, before onCreateView reads them for the
        // header and summaries.
        Contacts.getContactExtras(mActivity, mContacts);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_contact, container, false);

        mThumb = mRootView.findViewById(R.id.contact_page_thumb);
        // The picture is decoded at the width the page gives it.
        mThumb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width is 0 until the first layout pass; the listener removes itself on the first
                // real width so setThumb runs once per created view.
                if (mThumb.getWidth() > 0) {
                    mThumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setThumb();
                }
            }
        });

        setHeader();

        ((TextView) mRootView.findViewById(R.id.contact_page_numbers_title)).setText(
                isGroup() ? R.string.contact_page_members : R.string.contact_page_numbers);
        setRow(R.id.contact_page_numbers, view -> showNumbers());
        setRow(R.id.contact_page_call, view -> DialogHelper.verifyCall(mActivity, mContacts));
        setRow(R.id.contact_page_message, view -> mActivity.showThread(mContacts, -1));
        // Passing updateSummaries refreshes the block row's text after the dialog's store
        // succeeds.
        setRow(R.id.contact_page_block, view -> showBlockedDialog(mActivity, mContacts, this::updateSummaries));
        setRow(R.id.contact_page_ringtone, view -> pickRingtone());
        setRow(R.id.contact_page_vibrate, view -> {
            if (isGroup()) {
                new DialogVibrate(mActivity, mContacts);
            } else {
                new DialogVibrate(mActivity, getContact());
            }
        });
        setRow(R.id.contact_page_led, view -> pickLedColor());
        setRow(R.id.contact_page_wallpaper, view -> mActivity.showWallpaperSelector(mContacts));
        setRow(R.id.contact_page_signature, view -> editSignature());
        setRow(R.id.contact_page_shortcut, view -> DialogHelper.showCreateShortcut(mActivity, mContacts));

        View groupName = mRootView.findViewById(R.id.contact_page_group_name);
        View bubbleColor = mRootView.findViewById(R.id.contact_bubble_color);
        // Groups hide the bubble colour row and use the group name row; a single contact gets the
        // reverse plus a tappable picture.
        if (isGroup()) {
            bubbleColor.setVisibility(View.GONE);
            groupName.setOnClickListener(view -> DialogHelper.showGroupNameDialog(mActivity, mContacts,
                    new DialogHelper.DialogListener() {
                        @Override
                        public void onDialogSuccess() {
                            // Rereads the stored settings so setHeader shows the name just saved.
                            Contacts.getContactExtras(mActivity, mContacts);
                            setHeader();
                        }

                        @Override
                        public void onDialogFail() {
                        }
                    }));
        } else {
            groupName.setVisibility(View.GONE);
            bubbleColor.setOnClickListener(view -> pickBubbleColor());
            // The picture opens the photo editor for this contact.
            mThumb.setOnClickListener(view -> mActivity.showContactImageEditor(getContact(), mThumb));
        }

        // Fills the summary rows once at creation; later changes call it again.
        updateSummaries();
        return mRootView;
    }

    private Contact getContact() {
        // For a single-contact page this is the only member; for a group it is just the first.
        return mContacts.get(0);
    }

    private boolean isGroup() {
        // A list of one, including the ContactNull fallback, counts as a single contact.
        return mContacts.size() > 1;
    }

    private void editSignature() {
        final IroniconsDialog dialog = new IroniconsDialog(mActivity, R.string.signature, R.layout.dialog_signature);
        final EditText signatureText = dialog.findViewById(R.id.dialog_signature);
        String current = isGroup() ? mContacts.getSignature() : getContact().getSignature();
        if (!TextUtils.isEmpty(current)) {
            // Appending rather than setting text leaves the cursor after the existing signature.
            signatureText.append(current);
        }
        dialog.setOnConfirmListener(view -> {
            String signature = signatureText.getText().toString();
            if (isGroup()) {
                ContactHelper.setSignature(mActivity, mContacts, signature);
            } else {
                ContactHelper.setSignature(mActivity, getContact(), signature);
            }
            // Written to storage first, then mirrored into the list so the summary shows it; an
            // empty signature is stored and reported as removed.
            mContacts.setSignature(signature);
            Toast.makeText(mActivity, TextUtils.isEmpty(signature) ? R.string.signature_removed : R.string.signature_set,
                    Toast.LENGTH_LONG).show();
            updateSummaries();
            dialog.dismiss();
        });
        // The cast selects the overload that takes a View.OnClickListener.
        dialog.setOnCancelListener((View.OnClickListener) view -> dialog.dismiss());
    }

    private void pickBubbleColor() {
        // Only reachable on a single-contact page, as the bubble row is hidden for groups; the
        // choice is limited to the ContactHelper.BUBBLE_COLORS palette.
        new DialogColorChooser(mActivity, R.string.choose_contact_bubble_color, getContact().getBubbleColor(mActivity),
                false, false, ContactHelper.BUBBLE_COLORS, new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                // On failure the summaries are left as they were and only a toast appears.
                if (ContactHelper.setBubbleColor(mActivity, getContact(), color)) {
                    updateSummaries();
                } else {
                    Toast.makeText(mActivity, R.string.update_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void useEyedropper() {
            }
        });
    }

    private void pickLedColor() {
        int current = isGroup() ? mContacts.getLedColor(mActivity) : getContact().getLedColor(mActivity);
        new DialogColorChooser(mActivity, R.string.contact_page_led_color, current, false, false,
                new DialogColorChooser.ColorChooserListener() {
            @Override
            public void onColorSelected(int color) {
                if (isGroup()) {
                    ContactHelper.setLedColor(mActivity, mContacts, color);
                } else {
                    ContactHelper.setLedColor(mActivity, getContact(), color);
                }
                // The list always gets the chosen colour, even for a single contact, after the
                // stored value is written.
                mContacts.setLedColor(color);
                updateSummaries();
            }

            @Override
            public void useEyedropper() {
            }
        });
    }

    private void pickRingtone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // Notification sounds only, with the default and silent entries offered.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        String current = isGroup() ? mContacts.getRingtone() : getContact().getRingtone();
        if (!TextUtils.isEmpty(current)) {
            // Preselects the current choice; an empty stored value opens the picker with nothing
            // marked.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        try {
            startActivityForResult(intent, RINGTONE_REQUEST);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.update_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Name, details and star of the page's head.
     */
    private void setHeader() {
        TextView name = mRootView.findViewById(R.id.contact_page_name);
        TextView summary = mRootView.findViewById(R.id.contact_page_summary);
        ImageView star = mRootView.findViewById(R.id.contact_page_star);
        if (isGroup()) {
            // The group's title and member count replace the name and number, and groups have no
            // star.
            name.setText(mContacts.getTitleName(mActivity, true, mContacts.size()));
            summary.setText(getResources().getString(R.string.contact_page_members_count, mContacts.size()));
            star.setVisibility(View.GONE);
            return;
        }
        final Contact contact = getContact();
        name.setText(contact.getName(mActivity));
        String type = contact.getType(mActivity);
        String number = contact.compose(mActivity);
        // With an empty type only the number shows; otherwise type and number are joined by a
        // space.
        summary.setText(TextUtils.isEmpty(type) ? number : type + " " + number);
        star.setImageResource(contact.isStarred() ? R.drawable.icon_star : R.drawable.icon_unstarred);
        star.setOnClickListener(view -> {
            // The new value is the opposite of the current one; on success the icon is redrawn
            // from isStarred, on failure it is left and a toast shows.
            if (ContactHelper.updateStarred(mActivity, contact, !contact.isStarred())) {
                star.setImageResource(contact.isStarred() ? R.drawable.icon_star : R.drawable.icon_unstarred);
            } else {
                Toast.makeText(mActivity, R.string.update_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setRow(int id, View.OnClickListener listener) {
        mRootView.findViewById(id).setOnClickListener(listener);
    }

    /**
     * The numbers of a contact, or the members of a group, each with call and message buttons.
     */
    private void showNumbers() {
        ContactList shown;
        if (isGroup()) {
            shown = mContacts;
        } else {
            Contact contact = getContact();
            // A contact with an address book id above 0 shows every number under that id; an id of
            // 0 or an empty result falls back to the contact alone.
            shown = contact.getContactId() > 0
                    ? Contacts.getInstance(mActivity).getAllContactsWithId(contact.getContactId(), false)
                    : new ContactList();
            if (shown.size() == 0) {
                shown = new ContactList(contact);
            }
        }
        IroniconsDialog dialog = new IroniconsDialog(mActivity,
                isGroup() ? R.string.contact_page_members : R.string.contact_page_numbers, R.layout.dialog_listview);
        ListView listView = dialog.findViewById(R.id.dialog_listview);
        // The adapter gets the dialog so its call and message buttons can act on the open dialog.
        ContactShowerAdapter adapter = new ContactShowerAdapter(mActivity, dialog);
        adapter.setContactList(shown);
        listView.setAdapter(adapter);
    }

    private void updateSummaries() {
        // Guards calls made when no view exists yet, such as a result arriving through
        // onActivityResult before onCreateView.
        if (mRootView == null) {
            return;
        }
        boolean blocked = isGroup() ? mContacts.isBlocked() : getContact().isBlocked();
        boolean muted = isGroup() ? mContacts.isMuted() : getContact().isMuted();
        ((TextView) mRootView.findViewById(R.id.contact_page_block_summary)).setText(
                blocked ? R.string.contact_page_blocked : muted ? R.string.contact_page_muted : R.string.contact_page_block_none);

        String ringtone = isGroup() ? mContacts.getRingtone() : getContact().getRingtone();
        String ringtoneTitle = null;
        if (!TextUtils.isEmpty(ringtone)) {
            // A URI that no longer resolves, or a tone with an empty title, falls back to the
            // default ringtone text.
            Ringtone tone = RingtoneManager.getRingtone(mActivity, Uri.parse(ringtone));
            if (tone != null) {
                ringtoneTitle = tone.getTitle(mActivity);
            }
        }
        ((TextView) mRootView.findViewById(R.id.contact_page_ringtone_summary)).setText(
                TextUtils.isEmpty(ringtoneTitle) ? getString(R.string.contact_page_ringtone_default) : ringtoneTitle);

        String signature = isGroup() ? mContacts.getSignature() : getContact().getSignature();
        ((TextView) mRootView.findViewById(R.id.contact_page_signature_summary)).setText(
                TextUtils.isEmpty(signature) ? getString(R.string.contact_page_signature_none) : signature);

        int ledColor = isGroup() ? mContacts.getLedColor(mActivity) : getContact().getLedColor(mActivity);
        mRootView.findViewById(R.id.contact_page_led_swatch).setBackgroundColor(ledColor);

        // Groups have no bubble row, so only a single contact's bubble icon is tinted, with SRC_IN
        // keeping the icon's shape.
        if (!isGroup()) {
            ((ImageView) mRootView.findViewById(R.id.contact_bubble)).setColorFilter(
                    getContact().getBubbleColor(mActivity), PorterDuff.Mode.SRC_IN);
        }
    }
}
