/*
 * Guides the user through picking an image, editing it and choosing a contact in one child holder,
 * then writes the decoded image as that contact's photo. Child steps report back through the
 * listener methods: onAttachmentSelected opens the editor, attachmentUpdated opens the contact
 * list or applies the photo, and addContact applies the photo or opens the picker. mContact,
 * mAttachment and mEdited hold the progress and survive recreation through arguments or saved
 * state. The search box is visible only while the contact list is the shown step, and its text
 * filters that list.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

public class FragmentContactImageEditor extends AnimatedFragment implements OnAttachmentSelectedListener, ContactListener, FragmentImageEditorParent.OnAttachmentUpdatedListener {

    /**
     * Back stack names for the three steps, used when each step is added to the child back stack.
     */
    private static final String CHOOSE_IMAGE = "choose_image";
    private static final String CHOOSE_CONTACT = "choose_contact";
    private static final String IMAGE_EDITOR = "image_editor";
    private Contact mContact;
    private Attachment mAttachment;
    private EditText mSearchBox;
    /**
     * Set once the editor reports an updated attachment, so a restored fragment opens the contact
     * list rather than the editor again.
     */
    private boolean mEdited;
    private static final String EDITED = "edited";

    public static FragmentContactImageEditor newInstance() {
        return new FragmentContactImageEditor();
    }

    private void setContactPicture() {
        Options options = new Options();
        // The photo is decoded square, with both sides set to the size ContactHelper reports for
        // contact photos.
        options.height = options.width = ContactHelper.getContactPhotoSize(mActivity);
        try {
            Bitmap bitmap = BitmapRepository.get().decodeAttachment(mActivity, mAttachment, options);
            // A false return and an IOException from decoding both end in the same error toast.
            if (ContactHelper.updateContactPhoto(mActivity, bitmap, mContact)) {
                Toast.makeText(mActivity, R.string.contact_photo_updated, Toast.LENGTH_SHORT).show();
                Contacts.getInstance(mActivity).addContact(mContact);
            } else {
                Toast.makeText(mActivity, R.string.contact_photo_error, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Toast.makeText(mActivity, R.string.contact_photo_error, Toast.LENGTH_SHORT).show();
        }
        // Back stacks change only while resumed: the activity's back stack is popped and the child
        // holder goes back to the image picker.
        if (mResumed) {
            mActivity.getSupportFragmentManager().popBackStack();
            setContentFragment(FragmentPictureSelector.newInstance(false), CHOOSE_IMAGE);
        }
    }

    /**
     * Each step replaces the holder's content and is pushed onto the child back stack under its
     * tag. Nothing happens when mActivity or the fragment is null.
     */
    private void setContentFragment(Fragment fragment, String transitionTag) {
        if (mActivity != null && fragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.contact_image_editor_holder, fragment).addToBackStack(transitionTag).commit();
            if (fragment instanceof FragmentAllContacts) {
                mSearchBox.setVisibility(View.VISIBLE);
            } else {
                mSearchBox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void addContact(Contact contact, View v) {
        // The contact is stored first, so either setContactPicture or a later attachmentUpdated
        // can use it.
        mContact = contact;
        if (mAttachment != null) {
            setContactPicture();
        } else {
            setContentFragment(FragmentPictureSelector.newInstance(false), CHOOSE_IMAGE);
            mActivity.setMainTitle(getResources().getString(R.string.choose_image));
        }
    }

    @Override
    public void attachmentUpdated(Attachment attachment) {
        // A restore after this point skips the editor. A contact already chosen gets the photo now.
        mAttachment = attachment;
        mEdited = true;
        if (mContact != null) {
            setContactPicture();
            return;
        }
        // Example: opened with newInstance(Attachment) and no contact, a finished edit leads here
        // to the contact list, and addContact then applies the photo.
        setContentFragment(FragmentAllContacts.newInstance(), CHOOSE_CONTACT);
        mActivity.setMainTitle(getResources().getString(R.string.choose_contact_title));
    }

    @Override
    public void discardChanges() {
        // Pops the activity's back stack, not the child one.
        mActivity.getSupportFragmentManager().popBackStack();
    }

    @Override
    AnimatedFragment getVisibleFragment() {
        // Returns null while the holder is empty, and the cast expects every child in the holder
        // to be an AnimatedFragment.
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.contact_image_editor_holder);
    }

    public void onAttachmentSelected(Attachment attachment, View view) {
        mAttachment = attachment;
        // The picker is popped from the child back stack before the editor is pushed, so it does
        // not stay beneath the editor.
        getChildFragmentManager().popBackStack();
        // The picked image goes to the editor, as onCreateView orders the steps.
        setContentFragment(FragmentImageEditorParent.newInstance(attachment, true), IMAGE_EDITOR);
        mActivity.setMainTitle(getResources().getString(R.string.edit_image));
    }

    @Override
    public boolean onBackPressed() {
        AnimatedFragment visibleFragment = getVisibleFragment();
        // With no visible child, or one that does not handle it, this returns false.
        return visibleFragment != null && visibleFragment.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over arguments. Without saved state, mEdited starts false.
        if (savedInstanceState != null) {
            mContact = savedInstanceState.getParcelable("com.evmelia.ironicons.contact");
            mAttachment = savedInstanceState.getParcelable("com.evmelia.ironicons.mAttachment");
            mEdited = savedInstanceState.getBoolean(EDITED);
        } else {
            mEdited = false;
            Bundle args = getArguments();
            if (args != null) {
                mAttachment = args.getParcelable("com.evmelia.ironicons.mAttachment");
                mContact = args.getParcelable("com.evmelia.ironicons.contact");
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_contact_image_editor, container, false);
        mSearchBox = layout.findViewById(R.id.contact_image_editor_searchbox);
        // Picks the starting step unless the child manager already restored one. With no image it
        // starts at the picker; once edited it starts at the contact list; otherwise it starts at
        // the editor.
        AnimatedFragment restored = getVisibleFragment();
        if (restored != null) {
            mSearchBox.setVisibility(restored instanceof FragmentAllContacts ? View.VISIBLE : View.GONE);
            mActivity.setMainTitle(getResources().getString(restored instanceof FragmentAllContacts ? R.string.choose_contact_title
                    : restored instanceof FragmentPictureSelector ? R.string.choose_image : R.string.edit_image));
        } else if (mAttachment == null) {
            setContentFragment(FragmentPictureSelector.newInstance(false), CHOOSE_IMAGE);
            mActivity.setMainTitle(getResources().getString(R.string.choose_image));
        } else if (mEdited) {
            setContentFragment(FragmentAllContacts.newInstance(), CHOOSE_CONTACT);
            mActivity.setMainTitle(getResources().getString(R.string.choose_contact_title));
        } else {
            setContentFragment(FragmentImageEditorParent.newInstance(mAttachment, true), IMAGE_EDITOR);
            mActivity.setMainTitle(getResources().getString(R.string.edit_image));
        }
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Typing changes the list only while the contact list is the visible step.
                AnimatedFragment fragment = getVisibleFragment();
                if (fragment instanceof FragmentAllContacts) {
                    ((FragmentAllContacts) fragment).showContacts(s.toString());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        return layout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // mEdited is saved only together with an attachment. Without one, onCreate reads false,
        // which matches a start at the picker.
        if (mContact != null) {
            outState.putParcelable("com.evmelia.ironicons.contact", mContact);
        }
        if (mAttachment != null) {
            outState.putParcelable("com.evmelia.ironicons.mAttachment", mAttachment);
            outState.putBoolean(EDITED, mEdited);
        }
        super.onSaveInstanceState(outState);
    }

    public static FragmentContactImageEditor newInstance(Attachment attachment) {
        Bundle args = new Bundle();
        // Stores a new Attachment built from the given one.
        args.putParcelable("com.evmelia.ironicons.mAttachment", new Attachment(attachment));
        FragmentContactImageEditor frag = new FragmentContactImageEditor();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Example: started with a contact, mAttachment is null, so the picker opens; the pick opens
     * the editor, and attachmentUpdated finds mContact set and applies the photo.
     */
    public static FragmentContactImageEditor newInstance(Contact contact) {
        Bundle args = new Bundle();
        args.putParcelable("com.evmelia.ironicons.contact", contact);
        FragmentContactImageEditor frag = new FragmentContactImageEditor();
        frag.setArguments(args);
        return frag;
    }

    /**
     * These listener callbacks do nothing here.
     */
    public void onAttachmentsSelected(AttachmentList attachmentList, ArrayList<View> views) {}
    public void onSendAttachment(Attachment attachment) {}
    public void onMapSelected(String uri) {}
    public void setContacts(ContactList contacts, View view) {}

}
