/*
 * Starts the phone's camera app for a photo or a video and turns a successful result into an
 * attachment for the parent page. The photo button clears the temp file in getFilesDir before
 * asking the camera app to write to PHOTO_URI; the video button lets the camera app choose where
 * the video goes. onActivityResult builds the Attachment from that file or from the returned URI.
 * It then runs AttachmentHelper.makeLocal on a worker thread and posts the outcome to the main
 * thread: a toast on failure, else onAttachmentSelected on the parent with the photo button as the
 * view.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

/**
 * The camera page of FragmentPictureSelector: takes a photo or records a video with the phone's
 * camera app, copies it into the app's attachments and reports it to the parent's
 * OnAttachmentSelectedListener. The camera app writes the photo through the app's provider into
 * files/temp_profile.jpeg; a video comes back as the camera app's own content URI.
 */
public class FragmentAttachmentsCamera extends AnimatedFragment {
    /**
     * Request codes that onActivityResult uses to tell a photo result from a video result; results
     * with any other code are ignored.
     */
    private static final int PHOTO_REQUEST = 31;
    private static final int VIDEO_REQUEST = 32;
    /**
     * Output location handed to the camera app for photos; the result is read back from the file
     * in getFilesDir, not through this URI.
     */
    private static final Uri PHOTO_URI = Uri.parse("content://com.evmelia.ironicons.provider/profile/temp");

    /**
     * Kept so onAttachmentSelected has a view on screen to go with the attachment, for photos and
     * videos alike.
     */
    private View mPhotoButton;

    public static FragmentAttachmentsCamera newInstance() {
        return new FragmentAttachmentsCamera();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_attachments_camera, container, false);
        mPhotoButton = mRootView.findViewById(R.id.attachments_camera_photo);
        mPhotoButton.setOnClickListener(v -> {
            // An earlier photo must not be taken for this one if the camera app writes nothing.
            new File(mActivity.getFilesDir(), Attachment.PROFILE_THUMBNAIL_TEMP).delete();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, PHOTO_URI);
            // The grants on the intent let the camera app write to and read PHOTO_URI through the
            // app's provider.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startCamera(intent, PHOTO_REQUEST);
        });
        mRootView.findViewById(R.id.attachments_camera_video).setOnClickListener(v ->
                startCamera(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_REQUEST));
        return mRootView;
    }

    /**
     * With no app to handle the capture intent, startActivityForResult throws
     * ActivityNotFoundException; only a short toast is shown.
     */
    private void startCamera(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.attachments_camera_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and results for other request codes end here without a toast.
        if (resultCode != Activity.RESULT_OK || (requestCode != PHOTO_REQUEST && requestCode != VIDEO_REQUEST)) {
            return;
        }
        // The application context is used for the file lookup, the worker thread and the toasts,
        // rather than the activity itself.
        final Context context = mActivity.getApplicationContext();
        Attachment attachment = null;
        if (requestCode == PHOTO_REQUEST) {
            File file = new File(context.getFilesDir(), Attachment.PROFILE_THUMBNAIL_TEMP);
            // A missing file has length 0 just like an empty one, so both count as no photo;
            // together with the delete before capture, this means only a newly written photo is
            // used.
            if (file.length() > 0) {
                attachment = new Attachment();
                attachment.setType(Attachment.Type.LOCAL_STORAGE);
                attachment.setLocation(file.getPath());
                attachment.setMimeType("image/jpeg");
                attachment.setSize(file.length());
                attachment.setOrientation(ImageHelper.getOrientation(context, Uri.fromFile(file)));
                attachment.setStatus(Attachment.Status.DOWNLOADED);
            }
        } else if (data != null) {
            // Video results arrive as a URI in data; when data is null the attachment stays null
            // and the toast below is shown.
            attachment = AttachmentParser.parseAttachment(context, data.getData());
        }
        if (attachment == null) {
            Toast.makeText(context, R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
            return;
        }
        final Attachment taken = attachment;
        // Bound to the main looper so the worker's outcome is handled where toasts and the parent
        // fragment may be touched.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int error = 0;
            try {
                // makeLocal may block on file I/O, so it runs off the main thread; a size-limit
                // failure and other I/O failures get different messages.
                AttachmentHelper.makeLocal(context, taken);
            } catch (AttachmentSizeException e) {
                error = R.string.attachment_size_limit;
            } catch (IOException e) {
                error = R.string.cant_add_attachment;
            }
            // Zero means success; any other value is the string resource id for the toast.
            final int message = error;
            handler.post(() -> {
                if (message != 0) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The parent is looked up only when the result is posted; if it is not an
                // OnAttachmentSelectedListener the attachment is not reported.
                Fragment parent = getParentFragment();
                if (parent instanceof OnAttachmentSelectedListener) {
                    ((OnAttachmentSelectedListener) parent).onAttachmentSelected(taken, mPhotoButton);
                }
            });
        }).start();
    }
}
