/*
 * Downloads a contact's thumbnail named in two job extras and applies it either as the user's own
 * profile picture or as a stored contact photo. onStartJob parses the contact on the calling
 * thread, then downloads and decodes on a new thread and reports through jobFinished, returning
 * true so the job stays active until that call. If either extra is empty the job ends at once by
 * returning false.
 */
package com.evmelia.ironicons;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.os.PersistableBundle;
import android.text.TextUtils;

import java.io.IOException;

public class ContactPhotoDownloadService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        final PersistableBundle extras = params.getExtras();
        final String composeData = extras.getString("com.evmelia.ironicons.compose_data");
        final String thumbLocation = extras.getString("com.evmelia.ironicons.thumb_location");
        if (!TextUtils.isEmpty(composeData) && !TextUtils.isEmpty(thumbLocation)) {
            // Parsed before the thread starts, so the worker only uses the finished Contact.
            final Contact contact = Contacts.parseGcmContact(this, composeData, false);
            new Thread(() -> {
                try {
                    Attachment attachment = HttpConnectionManager
                            .getInstance()
                            .download(this, thumbLocation, null, false);
                    // No attachment ends the job without rescheduling, while an IOException below
                    // asks the scheduler to retry.
                    if (attachment == null) {
                        jobFinished(params, false);
                    } else {
                        if (contact.isSelf()) {
                            AttachmentHelper.createProfilePicture(this, attachment);
                            Preferences preferences = new Preferences(this);
                            preferences.setProfilePictureUploaded();
                            preferences.setProfilePictureUrl(thumbLocation);
                        } else {
                            final Options options = new Options();
                            // Decoded to a square of the contacts photo size with no subsampling.
                            options.height = options.width = ContactHelper.getContactPhotoSize(this);
                            options.inSampleSize = 1;
                            final Bitmap bitmap =
                                    BitmapRepository.get().decodeAttachment(this, attachment, options);
                            final boolean updated = ContactHelper.updateContactPhoto(this, bitmap, contact);
                            // The thumbnail location is recorded only when the contact photo
                            // update reports success.
                            if (updated)
                                ContactHelper.setThumbnailLocation(this, contact, contact.getThumbnailLocation());
                        }
                        jobFinished(params, false);
                    }
                } catch (IOException e) {
                    jobFinished(params, true);
                }
            }).start();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        // Returning true asks the scheduler to run the job again if the system stops it early.
        return true;
    }
}
