/*
 * Shows and edits the user's own profile: name, picture, chat bubble color and a vCard share. A
 * picture chosen in the selector reaches onAttachmentSelected, which previews it in a dialog and
 * either applies it through updateContact or opens the image editor, whose result returns through
 * attachmentUpdated. updateContact records the new picture in preferences and refreshes the self
 * contact and thumbnail. When the activity is registered it also uploads the picture on a
 * background thread, and posts the outcome to the UI thread only while mResumed holds. Child
 * screens are stacked in the profile_content_holder container, and permission results are
 * forwarded to whichever of them is visible.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class FragmentProfile extends FragmentContactParent implements NameDialog.NameCallback, FragmentImageEditorParent.OnAttachmentUpdatedListener, OnAttachmentSelectedListener {
    private static final String UPLOAD_URL = "https://www.app-host.example/updateThumbnail.php";

    public static FragmentProfile newInstance() {
        return new FragmentProfile();
    }

    /**
     * Replaces the holder's current fragment and adds the change to the back stack, so Back
     * returns to the profile. Nothing happens while mActivity is null or when given null.
     * bringToFront keeps the holder drawn above the profile views.
     */
    private void setContentFragment(AnimatedFragment fragment) {
        if (mActivity != null && fragment != null) {
            View view = mRootView.findViewById(R.id.profile_content_holder);
            view.bringToFront();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.profile_content_holder, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Applies a newly chosen picture as the self contact's photo. The local steps run on the
     * calling thread. The upload runs on a new thread only for a registered activity; otherwise
     * the drawer is refreshed at once. The progress bar stays visible until the upload thread
     * finishes, or is hidden at once on a local failure.
     */
    private void updateContact(Attachment attachment) {
        ProgressBar progressBar = mRootView.findViewById(R.id.profile_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Sized from the laid-out thumb, so mThumb must already have a width; the layout listener
        // in onCreateView waits for that.
        Options options = new Options(mThumb.getWidth(), mThumb.getHeight(), attachment.getOrientation());
        options.crop = true;
        options.hires = true;
        options.fitExact = true;

        try {
            // An IOException while creating the picture jumps to the catch below, before any
            // preference is changed.
            final Attachment profilePicture = AttachmentHelper.createProfilePicture(mActivity, attachment);
            final Preferences preferences = mActivity.mPreferences;
            // Recorded where Contacts.getSelf reads the picture, and the loaded self contact renewed.
            preferences.setProfilePicture(profilePicture.getLocation());
            Contacts.getInstance(mActivity).updateSelf(mActivity);
            // Decoded after updateSelf, so the thumb shows the newly recorded picture.
            Bitmap bitmap = getBitmap(options);
            mThumb.setImageBitmap(bitmap);

            if (mActivity.isRegistered()) {
                // Held in a final local so the background thread posts its UI work to the activity
                // captured here.
                final MainActivity activity = mActivity;

                Thread thread = new Thread(() -> {
                    boolean updateSuccess = false;
                    try {
                        // Blocking network call. The preference updates below run only if it
                        // returns without throwing, so a failed upload leaves the local picture
                        // recorded but not marked as uploaded.
                        String updatedLocation = AttachmentUploader.uploadAttachment(mActivity, UPLOAD_URL, profilePicture, progressBar);
                        profilePicture.setUploadedLocation(updatedLocation);
                        profilePicture.setStatus(Attachment.Status.UPLOADED);
                        preferences.setProfilePictureUploaded();
                        preferences.setProfilePictureUrl(profilePicture.getUploadedLocation());
                        updateSuccess = true;
                    } catch (BadResponseException ex) {
                        if (mResumed) {
                            int responseCode = ex.getResponseCode();
                            // 401 or 403 restarts registration and 410 starts a Firebase update
                            // job, both only while resumed. Any other code falls through to the
                            // failure toast in the finally block.
                            if (responseCode == 401 || responseCode == 403) {
                                activity.startRegistration();
                            } else if (responseCode == 410) {
                                NetworkJobService.startFirebaseUpdate(mActivity);
                            }
                        }
                    } catch (IOException | JSONException ex) {
                        // Toasts regardless of mResumed; updateSuccess stays false in every catch
                        // path.
                        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.profile_update_fail, Toast.LENGTH_LONG).show());
                    } finally {
                        // Feedback is posted only while resumed, so a fragment left during the
                        // upload gets no toast, progress change or drawer refresh.
                        if (mResumed) {
                            // A final copy is needed because the lambda cannot capture the
                            // reassigned updateSuccess.
                            final boolean isSuccessful = updateSuccess;
                            activity.runOnUiThread(() -> {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (isSuccessful) {
                                    activity.runOnUiThread(() -> {
                                        mActivity.addDataToDrawer();
                                        Toast.makeText(activity, R.string.profile_update_success, Toast.LENGTH_LONG).show();
                                    });
                                } else {
                                    activity.runOnUiThread(() -> Toast.makeText(activity, R.string.profile_update_fail, Toast.LENGTH_LONG).show());
                                }
                            });
                        }
                    }

                });
                thread.start();
            } else {
                mActivity.addDataToDrawer();
            }
        } catch (IOException ex) {
            progressBar.setVisibility(View.INVISIBLE);
            // Redraws the thumb from whatever picture the self contact currently holds, then
            // reports the failure.
            Bitmap thumbnail = BitmapRepository.get().decodeContact(mActivity, Contacts.getSelf(mActivity), options);
            mThumb.setImageBitmap(thumbnail);
            Toast.makeText(mActivity, R.string.profile_update_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the image editor with its saved result. It pops the editor and applies the picture
     * only if its file exists on disk, so a missing file leaves the current picture as it was.
     */
    @Override
    public void attachmentUpdated(Attachment attachment) {
        popFragment();
        File file = AttachmentHelper.getFile(mActivity, attachment);
        if (file != null && file.exists()) {
            updateContact(attachment);
        }
    }

    @Override
    public void discardChanges() {
        popFragment();
    }

    @Override
    Bitmap getBitmap(Options options) {
        return BitmapRepository.get().decodeContact(mActivity, Contacts.getSelf(mActivity), options);
    }

    @Override
    AnimatedFragment getVisibleFragment() {
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.profile_content_holder);
    }

    /**
     * Called by the picture selector. It clears the child screens, then shows a preview sized by
     * the dialog_photo dimensions. Confirm applies the picture directly. Edit opens the image
     * editor, whose outcome returns through attachmentUpdated or discardChanges. Cancel only
     * dismisses.
     */
    @Override
    public void onAttachmentSelected(Attachment attachment, View view) {
        popFragments();

        IroniconsDialog photoDialog = new IroniconsDialog(mActivity, R.string.contact_photo_dialog, R.layout.dialog_crop);

        ImageView imageView = photoDialog.findViewById(R.id.dialog_photo);

        int width = getResources().getDimensionPixelSize(R.dimen.dialog_photo_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_photo_height);
        Options options = new Options(width, height, attachment.getOrientation());
        try {
            Bitmap bitmap = BitmapRepository.get().decodeAttachment(mActivity, attachment, options);
            imageView.setImageBitmap(bitmap);
        } catch (final IOException ex) {
            Toast.makeText(mActivity, R.string.attachment_error, Toast.LENGTH_SHORT).show();
            photoDialog.dismiss();
            return;
        }

        photoDialog.setOnConfirmListener(confirmButton -> {
            updateContact(attachment);
            photoDialog.dismiss();
        });

        photoDialog.setOnClickListener(R.id.dialog_edit, editButton -> {
            setContentFragment(FragmentImageEditorParent.newInstance(attachment, true));
            photoDialog.dismiss();
        });

        photoDialog.setOnCancelListener((View.OnClickListener) cancelButton -> photoDialog.dismiss());
    }

    @Override
    public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> viewList) {

    }

    @Override
    public void onMapSelected(String location) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter transition is held until the thumb has a measured width; the layout listener
        // in onCreateView releases it.
        postponeEnterTransition();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // The name comes from preferences first. If it is empty, a name from ContactHelper is used
        // and saved so later loads skip the lookup. If both are empty, updateName leaves the text
        // as inflated.
        String name = mActivity.mPreferences.getName();
        if (TextUtils.isEmpty(name)) {
            name = ContactHelper.getUserName(mActivity);
            if (!TextUtils.isEmpty(name)) {
                mActivity.mPreferences.setName(name);
            }
        }

        updateName(name);

        View layout = mRootView.findViewById(R.id.profile_name_layout);
        layout.setOnClickListener(view -> new NameDialog(mActivity, this));

        mThumb = mRootView.findViewById(R.id.profile_thumb);
        // Waits for the first layout pass with a nonzero width, then removes itself. setThumb
        // therefore runs once with a real size, and the postponed transition is released.
        mThumb.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mThumb.getWidth() > 0) {
                    mThumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setThumb();
                    startPostponedEnterTransition();
                }
            }
        });

        // The update button and the image row both open the picture selector; its choice comes
        // back through onAttachmentSelected.
        View.OnClickListener clickListener = view -> setContentFragment(FragmentPictureSelector.newInstance(false));

        View uploadThumb = mRootView.findViewById(R.id.profile_update_thumb);
        uploadThumb.setOnClickListener(clickListener);

        layout = mRootView.findViewById(R.id.profile_image_layout);
        layout.setOnClickListener(clickListener);

        layout = mRootView.findViewById(R.id.profile_share);
        layout.setOnClickListener(view -> {
            // Writes the self contact as a vCard to a generated file in private app storage and
            // hands it to the activity to send. A write failure shows a toast instead.
            String vcard = ContactHelper.generateVcard(mActivity, Contacts.getSelf(mActivity));
            try {
                String filename = AttachmentHelper.generateFilename(mActivity) + ".vcf";
                File file = new File(mActivity.getFilesDir(), filename);
                AttachmentHelper.saveToDisk(vcard.getBytes(), file);

                Attachment attachment = new Attachment();
                attachment.setMimeType("text/x-vCard");
                attachment.setType(Attachment.Type.LOCAL_PRIVATE_STORAGE);
                attachment.setLocation(filename);

                mActivity.sendVCard(attachment);
            } catch (IOException ex) {
                Toast.makeText(mActivity, R.string.bad_attachment, Toast.LENGTH_LONG).show();
            }
        });

        int bubbleColor = mActivity.mPreferences.getSelfBubbleColor();
        // No color chosen yet: fall back to the theme's bubble color
        if (bubbleColor == Integer.MAX_VALUE) {
            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.bubbleRightColor, typedValue, true);
            bubbleColor = typedValue.data;
        }
        // A one-element array, because a lambda cannot reassign a captured local. The listener
        // stores each choice here so the next chooser opens on it.
        final int[] color = {bubbleColor};

        ImageView view = mRootView.findViewById(R.id.contact_bubble);
        view.setColorFilter(bubbleColor, PorterDuff.Mode.SRC_IN);
        View colorButton = mRootView.findViewById(R.id.contact_bubble_color);
        colorButton.setOnClickListener( button -> {
            DialogColorChooser colorChooser = new DialogColorChooser(mActivity, R.string.choose_contact_bubble_color, color[0], false, false, ContactHelper.BUBBLE_COLORS, new DialogColorChooser.ColorChooserListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                    ImageView view = mRootView.findViewById(R.id.contact_bubble);
                    view.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

                    // Persists the color and refreshes the loaded self contact so it carries the
                    // new color.
                    mActivity.mPreferences.setSelfBubbleColor(selectedColor);
                    Contacts.getInstance(mActivity).updateSelf(mActivity);

                    color[0] = selectedColor;
                }

                @Override
                public void useEyedropper() {

                }
            });
        });

        return mRootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarded to the visible child screen, if any; without one the result is dropped.
        Fragment fragment = getVisibleFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        TextView name = mRootView.findViewById(R.id.profile_name);
        // Re-read on every resume. Unlike updateName, this also writes an empty name.
        name.setText(mActivity.mPreferences.getName());
    }

    @Override
    public void updateName(String name) {
        if (!TextUtils.isEmpty(name)) {
            TextView nameView = mRootView.findViewById(R.id.profile_name);
            nameView.setText(name);
        }
    }

    @Override
    public void onSendAttachment(Attachment attachment) {

    }
}
