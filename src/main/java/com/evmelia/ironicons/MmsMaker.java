/*
 * Encodes MMS protocol data units with the platform PDU library. It builds an acknowledgement from
 * a container's transaction id, and a send request from a MessageContainer's recipients, subject,
 * text, ironicons image and at most one attachment. Both fill the From header the same way: a
 * phone self-contact first, then the device's line number, then the self contact's MMS form.
 * getMmsBytes assembles the body parts, puts a SMIL part in front and composes the bytes. On
 * several failures it saves a new status on the container through MessageHelper.updateStatus and
 * returns null.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.AcknowledgeInd;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MmsMaker {
    private static final String CID_ATTACHMENT = "<attachment_0>";
    private static final String CID_ATTACHMENT_FILENAME = "attachment_0.%s";
    private static final String CID_TEXT = "<text_0>";
    private static final String CID_TEXT_FILENAME = "text_0.txt";

    /**
     * 7 * 24 * 60 * 60 = 604800, the number of seconds in seven days, passed to setExpiry.
     */
    private static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 60 * 60;
    /**
     * Starting size estimate. It survives only for HAS_PENDING messages, because other statuses
     * reset the estimate to 1000 before adding text and image sizes.
     */
    private static final int MESSAGE_OVERHEAD = 5000;


    /**
     * Builds the acknowledgement from the container's transaction id bytes in the platform default
     * charset. Only InvalidHeaderValueException is caught and turned into null; any other
     * exception reaches the caller.
     */
    public static byte[] getMmsAcknowledgeBytes(Context context, MessageContainer container) {
        try {
            GenericPdu ack = new AcknowledgeInd(18,
                    container.getTransactionId().getBytes());
            Contact self = Contacts.getSelf(context);
            if (self instanceof ContactPhone) {
                ack.setFrom(new EncodedStringValue(self.composeForMms(context)));
            } else {
                String phoneNumber = null;
                // Without READ_PHONE_STATE the line number is not read, and the From header falls
                // back to the self contact.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tMgr =(TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumber = tMgr.getLine1Number();
                }
                // TextUtils.isEmpty covers both a null and an empty line number.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // use phone number if user has it
                    ack.setFrom(
                            new EncodedStringValue(phoneNumber));
                } else {
                    // else fetch profile
                    ack.setFrom(
                            new EncodedStringValue(self.composeForMms(context)));
                }
            }
            PduComposer composer = new PduComposer(context, ack);
            return composer.make();
        } catch (InvalidHeaderValueException e) {
            return null;
        }
    }

    /**
     * Builds the send request and returns its encoded bytes, or returns null after saving an error
     * status or logging an exception. HardwareIds is suppressed because the method reads the line
     * number for the From header.
     */
    @SuppressLint("HardwareIds")
    static byte[] getMmsBytes(Context context, MessageContainer container) {
        try {
            Preferences preferences = new Preferences(context);
            // set From: header
            SendReq req = new SendReq();
            req.setDeliveryReport(preferences.getReadReport() ?
                    PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
            Contact self = Contacts.getSelf(context);
            if (self instanceof ContactPhone) {
                req.setFrom(new EncodedStringValue(self.composeForMms(context)));
            } else {
                String phoneNumber = null;
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tMgr =(TelephonyManager)
                            context.getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumber = tMgr.getLine1Number();
                }
                if (!TextUtils.isEmpty(phoneNumber)) {
                    // use phone number if user has it
                    req.setFrom(
                            new EncodedStringValue(phoneNumber));
                } else {
                    // else fetch profile
                    req.setFrom(
                            new EncodedStringValue(self.composeForMms(context)));
                }
            }
            req.setMessageClass(PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes());
            // Both setters declare InvalidHeaderValueException. It is ignored so that the request
            // is still built without those headers.
            try {
                req.setDeliveryReport(PduHeaders.VALUE_NO);
                req.setPriority(PduHeaders.PRIORITY_NORMAL);
            } catch (InvalidHeaderValueException e) {
                // headers are optional
            }
            req.setExpiry(DEFAULT_EXPIRY_TIME);

            req.setTransactionId(container.getTransactionId().getBytes());

            int validDestinations = 0;
            // Email contacts are always accepted. Any other contact is kept only if its MMS form
            // is a well-formed SMS address, and the count of accepted contacts decides below
            // whether anything is built.
            for (Contact contact : container.getContactList()) {
                if (contact instanceof ContactEmail ||
                        PhoneNumberUtils.isWellFormedSmsAddress(contact.composeForMms(context))) {
                    req.addTo(new EncodedStringValue(contact.composeForMms(context)));
                    validDestinations++;
                }
            }

            // With no accepted recipient, for example a single contact whose number is malformed,
            // NO_VALID_RECIPIENTS is saved and null is returned before any body work.
            if (validDestinations == 0) {
                container.setStatus(MessageStatus.NO_VALID_RECIPIENTS);
                MessageHelper.updateStatus(context, container);
                return null;
            }

            if (!TextUtils.isEmpty(container.getSubject())) {
                req.setSubject(new EncodedStringValue(container.getSubject()));
            }

            long messageSize = MESSAGE_OVERHEAD;

            // parts and smil
            List<PduPart> parts;
            PduBody body = new PduBody();

            // A HAS_PENDING message gets no text or ironicons parts here; only its attachments are
            // packed below, measured against the 5000 estimate.
            if (container.getStatus() != MessageStatus.HAS_PENDING) {
                messageSize = 1000;

                // The ironicons image bytes are loaded from the body and added as a JPEG part
                // named attachment_0.jpeg, and their length is added to the size estimate.
                if (container.hasIronicons()) {
                    PduPart image = new PduPart();
                    byte[] bytes = IroniconsHelper.loadBitmapBytes(context, container.getBody());

                    image.setData(bytes);
                    messageSize += bytes.length;

                    image.setContentType("image/jpeg".getBytes());
                    image.setContentLocation(String.format(CID_ATTACHMENT_FILENAME, "jpeg").getBytes());
                    image.setContentId(CID_ATTACHMENT.getBytes());
                    image.setFilename(image.getContentLocation());
                    body.addPart(image);

                    // The #nsfw tag is appended to the MMS links before the text part below reads
                    // them, so the tag reaches the text part. A case-insensitive match such as
                    // #NSFW also counts.
                    if (container.getBody().toLowerCase().contains("#nsfw")) {
                        container.setMmsLinks(container.getMmsLinks() + " #nsfw");
                    }
                }

                // With ironicons, the image already carries the body, so the text part holds only
                // the MMS links. Otherwise it holds the body with markup removed, followed by the
                // links. An empty result adds no text part.
                if (container.hasIronicons()) {
                    String markupFree = container.getMmsLinks();
                    if (!TextUtils.isEmpty(markupFree)) {
                        PduPart textPart = new PduPart();
                        textPart.setCharset(CharacterSets.UTF_8);
                        textPart.setContentType(ContentType.TEXT_PLAIN.getBytes());
                        textPart.setContentLocation(CID_TEXT_FILENAME.getBytes());
                        textPart.setContentId(CID_TEXT.getBytes());

                        textPart.setData(markupFree.getBytes(StandardCharsets.UTF_8));
                        messageSize += markupFree.length();

                        body.addPart(textPart);
                    }
                } else {
                    String markupFree = TextUtilities.removeMarkup(container.getBody(), container.getBody().length())
                            + container.getMmsLinks();
                    if (!TextUtils.isEmpty(markupFree)) {
                        PduPart textPart = new PduPart();
                        textPart.setCharset(CharacterSets.UTF_8);
                        textPart.setContentType(ContentType.TEXT_PLAIN.getBytes());
                        textPart.setContentLocation(CID_TEXT_FILENAME.getBytes());
                        textPart.setContentId(CID_TEXT.getBytes());

                        textPart.setData(markupFree.getBytes(StandardCharsets.UTF_8));
                        messageSize += markupFree.length();

                        body.addPart(textPart);
                    }
                }
            }

            // Turns the estimate into the space left for an attachment. With a 600000 limit and a
            // 200-character text part, the estimate is 1000 + 200 = 1200, leaving 598800. A limit
            // of -1 means no limit and is passed on as -1.
            long maxMessageSize = preferences.getMmsSize();
            if (maxMessageSize != -1L) {
                // space left for the attachment
                messageSize = maxMessageSize - messageSize;
            } else {
                messageSize = -1L;
            }

            // Attachments without a MIME type, link or web attachments, and ones already UPLOADED
            // are skipped, so the first remaining one becomes the only attachment part.
            for (Attachment attachment : container.getAttachments()) {
                if (TextUtils.isEmpty(attachment.getMimeType()) ||
                        attachment.isLinkType() || attachment.isWebType()) {
                    continue;
                }

                if (attachment.getStatus() == Attachment.Status.UPLOADED) {
                    continue;
                }

                PduPart part = new PduPart();
                part.setContentType(attachment.getMimeType().getBytes());
                part.setContentLocation(attachment.getName().getBytes());
                // The content id is the name without its last extension: photo.jpg gives photo,
                // and a name with no dot stays whole. A name like .jpg leaves the id empty, so it
                // falls back to the one-based index, giving <attachment_1> for index 0.
                int index = attachment.getName().lastIndexOf(".");
                String contentId = (index == -1)
                        ? attachment.getName()
                        : attachment.getName().substring(0, index);
                if (TextUtils.isEmpty(contentId)) {
                    contentId = "<attachment_" + (attachment.getIndex() + 1) + ">";
                }
                part.setContentId(contentId.getBytes());

                // Non-GIF images are re-encoded by BitmapRepository to fit the remaining space;
                // PNG stays PNG and every other type becomes JPEG. A null result, an IOException
                // or an OutOfMemoryError saves ERROR_RECOVERABLE and returns null.
                if (attachment.isImageType() && !attachment.isGif()) {
                    try {
                        Bitmap.CompressFormat format = attachment.getMimeType().equals(ContentType.IMAGE_PNG)
                                ? Bitmap.CompressFormat.PNG
                                        : Bitmap.CompressFormat.JPEG;
                        byte[] mms = BitmapRepository.get().getMmsBytes(context, attachment,
                                (int) messageSize, 1.0, format);
                        if (mms == null) {
                            container.setStatus(MessageStatus.ERROR_RECOVERABLE);
                            MessageHelper.updateStatus(context, container);
                            return null;
                        }

                        part.setData(mms);
                        body.addPart(part);

                        // The attachment is marked PENDING_MMS and saved only after its data is in
                        // the body.
                        attachment.setStatus(Attachment.Status.PENDING_MMS);
                        AttachmentHelper.updateAttachment(context, attachment);

                        break; // there can only be one attachment
                    } catch (IOException | OutOfMemoryError e) {
                        container.setStatus(MessageStatus.ERROR_RECOVERABLE);
                        MessageHelper.updateStatus(context, container);
                        return null;
                    }
                } else {
                    if (attachment.isLinkType() || attachment.isWebType()) {
                        continue;
                    }
                    try {
                        part.setData(AttachmentHelper.getBytes(context, attachment));
                        body.addPart(part);
                        attachment.setStatus(Attachment.Status.PENDING_MMS);
                        AttachmentHelper.updateAttachment(context, attachment);
                        break; // there can only be one attachment
                    } catch (OutOfMemoryError e) {
                        container.setStatus(MessageStatus.ATTACHMENT_UPLOAD_ERROR);
                        MessageHelper.updateStatus(context, container);
                        return null;
                    } catch (IOException e) {
                        container.setStatus(MessageStatus.ATTACHMENT_UPLOAD_ERROR);
                        MessageHelper.updateStatus(context, container);
                        return null;
                    }
                }
            }

            // The parts are copied before the SMIL part exists, so the SMIL describes only the
            // content parts.
            parts = new ArrayList<>();
            for (int i = 0; i < body.getPartsNum(); i++) {
                parts.add(body.getPart(i));
            }

            String smil = SmilGenerator.generateSMILFile(parts);
            PduPart smilPart = new PduPart();
            smilPart.setContentId("smil".getBytes());
            smilPart.setContentType("application/smil".getBytes());
            smilPart.setContentLocation("smil.xml".getBytes());
            smilPart.setData(smil.getBytes());
            // Inserting at index 0 makes the SMIL the first part of the body.
            body.addPart(0, smilPart);

            req.setBody(body);

            PduComposer composer = new PduComposer(context, req);
            return composer.make();
        } catch (Exception e) {
            ErrorLogger.startLogger(context, e);
        }

        return null;
    }
}
