/*
 * Runs as a scheduled job that works through queued messaging work. It sends outgoing messages
 * either through an HTTP messaging server or over carrier SMS/MMS, downloads and acknowledges
 * attachments and link previews, and acknowledges received messages. onStartJob refreshes the id
 * queues from storage and then posts process to a private handler thread. process drains the
 * attachment queue and calls requestEndService, which picks the next non-empty queue in a fixed
 * order, and every queue handler ends by calling requestEndService again, so the whole chain runs
 * on that one thread before jobFinished. Failures are stored as message or attachment statuses and
 * set mRequireReschedule, which decides whether the job asks to run again, while mProcessing stops
 * a second start from running the chain concurrently and mStop set by onStopJob cuts the chain
 * short.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PersistableBundle;
import android.provider.BaseColumns;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own queues, log buffer and handler thread for its lifetime, and registers
 * itself with JobServiceTracker while it runs.
 */
public class NetworkJobService extends JobService {

	static final String GCM_SERVER_URL = "https://www.messaging-service.example/sendMessage.php";
	private static final String ACKNOWLEDGE_URL = "https://www.messaging-service.example/sendReceipt.php";
	private static final String CHECK_RECIPIENTS_URL = "https://www.messaging-service.example/confirmRecipients.php";
	static final String UPLOAD_URL = "https://www.messaging-service.example/uploader.php";
	private static final String ACKNOWLEDGE_ATTACHMENT_URL = "https://www.messaging-service.example/downloadNotify.php";

	static final int MAX_ATTACHMENT_AUTO_DOWNLOAD_SIZE = 1000 * 1000; // 1Mb
	/**
	 * Key of the boolean in the messaging server's send response that says whether the message was
	 * accepted.
	 */
	private static final String SUCCESS = "success";

	/**
	 * Two minutes, 2 × 60 × 1000 = 120,000 ms; sendSms sets a message's expiry this far past the
	 * moment it hands the text to SmsManager.
	 */
	private static final long SMS_TIMEOUT = 2 * 60 * 1000L;
	/**
	 * Response key read as a string by sendToGcmServer, where a non-empty value also routes the
	 * message through setLegacy, and as a boolean by checkMailbox, where true routes the whole
	 * message to carrier delivery.
	 */
	private static final String LEGACY_RECIPIENTS = "legacy";
    /**
     * Ids of outgoing messages still to route; getNextPending takes from the front, and
     * onNetworkUnavailable clears it.
     */
    private final NetworkArrayList mPendingMessages = new NetworkArrayList();
    private final NetworkArrayList mPendingAcknowledge = new NetworkArrayList();
    /**
     * Ids of carrier-delivered messages, both SMS/MMS to send and MMS to download. setLegacy adds
     * to it while pending messages are handled, and requestEndService reaches this queue after the
     * pending one.
     */
    private final NetworkArrayList mPendingLegacyMessages = new NetworkArrayList();
    /**
     * Attachment ids to download, drained first in every run; ACTION_FORCE_DOWNLOAD moves an id to
     * index 0.
     */
    private final NetworkArrayList mAttachments = new NetworkArrayList();
    private final NetworkArrayList mLinkAttachments = new NetworkArrayList();
    /**
     * Filled only by requestEndService once every other queue is empty, not by updateList.
     */
    private final NetworkArrayList mPendingAttachmentAcknowledge = new NetworkArrayList();
    /**
     * Run log with an HTML line break after each entry; it is reported only from onDestroy and
     * only when mSendLog was set.
     */
    private final StringBuilder mLog = new StringBuilder();
	/**
	 * Monitor on which the onStartJob thread waits until the handler thread's looper is ready.
	 */
	private final Object mLock = new Object();
    /**
     * Set by every error path and read by process and onStopJob to ask the scheduler for another
     * run; nothing in this class sets it back to false.
     */
    private boolean mRequireReschedule;
    private HttpConnectionManager mHttpConnectionManager;
    private Preferences mPreferences;
    /**
     * True from the first accepted onStartJob until requestEndService finds every queue empty.
     */
    private Boolean mProcessing;
    private HandlerThread mHandlerThread;
    /**
     * Null until onLooperPrepared runs on the handler thread; onStartJob polls for it before
     * posting work.
     */
    private Handler mHandler;
    /**
     * When true, onDestroy passes the accumulated log to ErrorLogger.
     */
    private boolean mSendLog;
    /**
     * Set by onStopJob; makes requestEndService return without starting further work, which
     * unwinds the handler chain.
     */
    private boolean mStop;

	@Override
    public void onCreate() {
        super.onCreate();

        log("Service created");
        log("App version: " + CommonUtilities.getAppVersion(this));

        mHttpConnectionManager = HttpConnectionManager.getInstance();
        mPreferences = new Preferences(this);
        mProcessing = false;
        mStop = false;

        // The Handler is created inside onLooperPrepared because the thread's looper is only
        // certain to exist there; notifyAll then wakes any onStartJob thread waiting on mLock.
        mHandlerThread = new HandlerThread("ThreadsHandlerThread") {
            protected void onLooperPrepared() {
                mHandler = new Handler(getLooper());
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        };
        mHandlerThread.start();

        // onDestroy, onStopJob and the all-queues-empty branch of requestEndService unregister
        // this instance again.
        JobServiceTracker.getInstance().registerService(this);
    }

	/**
	 * quitSafely lets messages already due on the handler thread run before its looper stops; the
	 * log goes to ErrorLogger only when some step flagged mSendLog.
	 */
	@Override
	public void onDestroy() {
	    log("Destroying service");

        if (mSendLog) {
            ErrorLogger.startLogger(this, mLog.toString());
        }
        JobServiceTracker.getInstance().unregisterService();
        mHandlerThread.quitSafely();

		super.onDestroy();
	}

	/**
	 * Refreshes all queues from storage, then applies the single action in the job extras. With a
	 * null bundle or no action, only the refresh happens. A missing message id reads as -1, and a
	 * missing attachment id reads as 0.
	 */
	void handleParameters(PersistableBundle bundle) {
        updateList();

        if (bundle == null) {
            return;
        }

        final String action = bundle.getString("action");
        if (action == null) {
            return;
        }

        final long messageId = bundle.getLong("com.evmelia.ironicons.message_id", -1);
        final long attachmentId = bundle.getLong("com.evmelia.ironicons.attachment_id");

        switch (action) {
            case "com.evmelia.ironicons.download_mms":
            case "com.evmelia.ironicons.ACTION_FORCE_DOWNLOAD_MMS":
                // Removed from the legacy queue so handlePendingLegacy does not download the same
                // MMS again. A primitive long cannot narrow to int, so this boxes to Long and
                // reaches NetworkArrayList.remove(Object) instead of removing by index.
                mPendingLegacyMessages.remove(messageId);
                MessageContainer messageContainer = MessageLoader.loadWithId(this, messageId);
                if (messageContainer != null) {
                    downloadMms(messageContainer);
                }
                break;

            case "com.evmelia.ironicons.ACTION_RESEND_MESSAGE":
                // -1 is the default for a missing id, so a resend request without a message id
                // does nothing.
                if (messageId != -1) {
                    MessageContainer message = MessageLoader.loadWithId(this, messageId);
                    if (message != null) {
                        // Reset to READY in the PARSING mailbox, so handlePending routes it from
                        // scratch through checkMailbox, which chooses server or carrier delivery
                        // again.
                        message.setStatus(MessageStatus.READY);
                        message.setMailbox(MessageContainer.Mailbox.PARSING);
                        MessageHelper.updateStatus(this, message);
                        mPendingMessages.add(messageId);
                    }
                }
                break;

            case "com.evmelia.ironicons.download_attachment":
                Attachment attachment = AttachmentLoader.load(this, attachmentId);
                if (attachment != null) {
                    // Listeners learn the download has begun when the id is queued, although the
                    // download itself happens later in the chain.
                    AsyncAttachmentInterchange.getInstance().onDownloadBegin(attachment.getId());
                    if (attachment.isLinkType()) {
                        mLinkAttachments.add(attachmentId);
                    } else {
                        mAttachments.add(attachment.getId());
                    }
                }
                break;

            case "com.evmelia.ironicons.ACTION_FORCE_DOWNLOAD":
                attachment = AttachmentLoader.load(this, attachmentId);
                if (attachment != null) {
                    AsyncAttachmentInterchange.getInstance().onDownloadBegin(attachment.getId());
                    if (attachment.isLinkType()) {
                        // ArrayList.add(int, Long) is not overridden and does not skip duplicates,
                        // so the id is removed first; inserting at 0 makes the forced item the
                        // next one drained.
                        mLinkAttachments.remove(attachmentId);
                        mLinkAttachments.add(0, attachmentId);
                    } else {
                        mAttachments.remove(attachmentId);
                        mAttachments.add(0, attachment.getId());
                    }
                }
                break;
        }
    }

	/**
	 * Appends stored state to the queues. NetworkArrayList drops ids that are already queued, so
	 * calling this on populated lists adds only new ids. Pending attachment acknowledges are
	 * loaded later, in requestEndService.
	 */
	void updateList() {
		getAllAttachments();
		getAllLinkAttachments();
		getAllPending();
		getAllPendingLegacy();
		getAllPendingAcknowledge();

		log("Messages: " + mPendingMessages.size());
		log("Legacy Messages: " + mPendingLegacyMessages.size());
		log("Attachments: " + mAttachments.size());
		log("Link Attachments: " + mLinkAttachments.size());
		log("Acknowledge Messages: " + mPendingAcknowledge.size());
		log("Acknowledge attachments: " + mPendingAttachmentAcknowledge.size());
	}

	/**
	 * Returns true so the job stays active after this method. The work runs on a new thread and
	 * then on the handler thread; the processing path reaches jobFinished in process, and a start
	 * that finds processing under way calls jobFinished at once.
	 */
	@Override
	public boolean onStartJob(final JobParameters parameters) {
        final PersistableBundle extras = parameters.getExtras();

        new Thread(() -> {
            // A job that starts while another is still processing only logs and finishes at once.
            // Its parameters are passed to jobFinished with a reschedule.
            if (!mProcessing) {
                mProcessing = true;
                log("Starting processing");
                handleParameters(extras);

                // Wait until the handler thread has prepared its looper
                while (mHandler == null) {
                    // wait(100) times out, so a notifyAll sent before this thread began waiting
                    // cannot leave it blocked; the loop rechecks mHandler after each wait.
                    synchronized (mLock) {
                        try {
                            mLock.wait(100);
                        } catch (InterruptedException e) {
                            // Continue
                        }
                    }
                }

                // Running process on the handler thread serializes the whole queue chain on that
                // one thread.
                mHandler.post(() -> process(parameters));
            } else {
                log("Already processing");
                jobFinished(parameters, true);
            }
        }).start();

        return true;
	}

	/**
	 * downloadAttachments ends in requestEndService, which continues through every queue before
	 * returning here, so jobFinished is reached only after all queues are handled or mStop cut the
	 * chain short. Any uncaught exception is reported, forces a reschedule and still finishes the
	 * job.
	 */
	private void process(JobParameters parameters) {
	    try {
            downloadAttachments();

            log("Rescheduling: " + mRequireReschedule);
            jobFinished(parameters, mRequireReschedule);
        } catch (Exception e) {
            ErrorLogger.startLogger(this, e);
            mRequireReschedule = true;
            jobFinished(parameters, true);
        }
    }

	/**
	 * Called when the system stops the job early. Setting mStop makes the next requestEndService
	 * call return, and the handler thread is told to quit. The return value asks the scheduler to
	 * retry if work was in progress or an error had been recorded.
	 */
	@Override
	public boolean onStopJob(JobParameters params) {
        mStop = true;
        mHandlerThread.quitSafely();
        JobServiceTracker.getInstance().unregisterService();
	    return mProcessing || mRequireReschedule;
	}

	/**
	 * Dispatcher between queue handlers. It picks the first non-empty queue in this order:
	 * attachments, pending messages, legacy messages, link attachments, message acknowledges,
	 * attachment acknowledges. Each handler drains its queue and calls back here, so the stack
	 * grows by one handler per queue. Example with one pending SMS and one acknowledge:
	 * handlePending calls requestEndService, which calls handleAcknowledges, which calls
	 * requestEndService, which finds every queue empty and ends.
	 */
	public void requestEndService() {
		if (mStop) {
			return;
        }

	    log("Request end service called");

	    if (mAttachments.size() > 0) {
            downloadAttachments();
        } else if (mPendingMessages.size() > 0) {
            handlePending();
        } else if (mPendingLegacyMessages.size() > 0) {
            handlePendingLegacy();
        } else if (mLinkAttachments.size() > 0) {
            handleLinkAttachments();
        } else if (mPendingAcknowledge.size() > 0) {
            handleAcknowledges();
        } else {
            // Attachment acknowledges are queried only once all the other queues are empty.
            getAllPendingAttachmentAcknowledge();
        	if (mPendingAttachmentAcknowledge.size() > 0) {
        		handleAttachmentAcknowledges();
			} else {
        		// End state: the tracker is unregistered and mProcessing is cleared, so a later
        		// onStartJob can process again.
        		JobServiceTracker.getInstance().unregisterService();
        		mProcessing = false;
			}
        }
	}

	/**
	 * Takes ids one at a time from the front and removes each before loading it, so an id that
	 * fails is not retried in this run; a failed download only sets statuses and
	 * mRequireReschedule. Ends by handing control to requestEndService.
	 */
	private void downloadAttachments() {
        log("Downloading attachments");

        while (mAttachments.size() > 0) {
            // Takes the front id through the iterator and removes it by value before any work on
            // it.
            Long attachmentId = mAttachments.iterator().next();
            mAttachments.remove(attachmentId);
            if (attachmentId == null) {
            	continue;
			}
            Attachment attachment = AttachmentLoader.load(this, attachmentId);
            if (attachment == null) {
            	continue;
			}
			downloadAttachment(attachment);
        }

        requestEndService();
    }

    /**
     * Marks each queued legacy message NO_MOBILE_NETWORK and empties the queue, so
     * handlePendingLegacy's loop stops after the message in hand. Locks the list the same way
     * getNextLegacy does.
     */
    private void onMmsNetworkUnavailable() {
        log("MMS network unavailable");
        synchronized (mPendingLegacyMessages) {
            for (long messageId : mPendingLegacyMessages) {
                MessageContainer messageContainer = MessageLoader.loadWithId(this, messageId);

                if (messageContainer == null) {
                    continue;
                }

                messageContainer.setStatus(MessageStatus.NO_MOBILE_NETWORK);
                MessageHelper.updateStatus(this, messageContainer);
            }
            mPendingLegacyMessages.clear();
        }
	}

    /**
     * Queues downloadable attachments unless downloads are limited to Wi-Fi and Wi-Fi is off. The
     * query selects rows whose local_file column equals 3 and whose status is neither 41 nor 44;
     * the cursor is closed in finally even if reading fails.
     */
    private void getAllAttachments() {
	    if (mPreferences.getDownloadWifiOnly() && !ConnectivityHandler.isWifiActive(this)) {
	        return;
        }

	    ContentResolver cr = getContentResolver();
	    Cursor cursor = cr.query(ConversationContract.ATTACHMENTS_URI,
                new String[] { BaseColumns._ID },
                "local_file=? AND status!=? AND status!=?",
                new String[] {String.valueOf(3),
                        String.valueOf(41),
                        String.valueOf(44)},
                null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    mAttachments.add(id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Link previews are queued only while link preview is enabled in preferences.
	 */
	private void getAllLinkAttachments() {
	    if (!mPreferences.getLinkPreviewEnabled()) {
	        return;
        }

		mLinkAttachments.addAll(AttachmentHelper.getAllPendingLinks(this));
	}

	private void getAllPendingAcknowledge() {
		mPendingAcknowledge.addAll(MessageHelper.getPendingAcknowledge(this));
	}

	private void getAllPendingAttachmentAcknowledge() {
		mPendingAttachmentAcknowledge.addAll(AttachmentHelper.getPendingAcknowledge(this));
	}

    /**
     * Routes each queued outgoing message. These are skipped and stay dequeued with no change:
     * messages that getNextPending filters out (missing, succeeded or already sending), messages
     * that are no longer not-successful, and web links. A message past its expiry is marked
     * ERROR_PERMANENT instead of being sent, for example expiry 1,000 against a current time of
     * 2,000.
     */
    private void handlePending() {
    	if (mPendingMessages.size() == 0) {
    		requestEndService();
    		return;
        }

        while (mPendingMessages.size() > 0) {
            MessageContainer messageContainer = getNextPending();
            if (messageContainer == null || !MessageStatus.isNotSuccess(messageContainer.getStatus())
                    || MessageHelper.isWebLink(messageContainer)) {
                continue;
            }
            if (messageContainer.getExpiry() < System.currentTimeMillis()) {
                messageContainer.setStatus(MessageStatus.ERROR_PERMANENT);
                MessageHelper.updateStatus(this, messageContainer);
                continue;
            }
            // PARSING goes through checkMailbox to choose server or carrier delivery, SMS_OUTBOX
            // goes straight to carrier SMS, and OUTBOX goes to the messaging server. Any other
            // mailbox leaves the message dequeued and unchanged.
            switch (messageContainer.getMailbox()) {
                case MessageContainer.Mailbox.PARSING:
                    checkMailbox(messageContainer);
                    break;
                case MessageContainer.Mailbox.SMS_OUTBOX:
                    sendSms(messageContainer);
                    break;
                case MessageContainer.Mailbox.OUTBOX:
                    sendGcm(messageContainer);
                    break;
                default:
            }
        }
        requestEndService();
    }

    /**
     * Handles the carrier queue: outgoing SMS/MMS go to sendLegacy and pending inbound MMS go to
     * downloadMms. Unlike in handlePending, an expired message here becomes EXPIRED. An exception
     * from one message is logged, flags the log for reporting and marks that message
     * ERROR_RECOVERABLE, and the loop then moves on to the next id.
     */
    private void handlePendingLegacy() {
		if (mPendingLegacyMessages.size() == 0) {
			requestEndService();
			return;
		}

        while (mPendingLegacyMessages.size() > 0) {
            MessageContainer messageContainer = getNextLegacy();
            // Deleted messages leave the queue without any status change.
            if (messageContainer == null || messageContainer.isDeleted()) {
            	continue;
            }

            try {
                if (MessageStatus.isNotSuccess(messageContainer.getStatus())) {
                    if (messageContainer.getExpiry() < System.currentTimeMillis()) {
                        messageContainer.setStatus(MessageStatus.EXPIRED);
                        MessageHelper.updateStatus(this, messageContainer);
                        continue;
                    }
                    switch (messageContainer.getMailbox()) {
                        case MessageContainer.Mailbox.SMS_OUTBOX:
                        case MessageContainer.Mailbox.MMS_OUTBOX:
                            sendLegacy(messageContainer);
                            break;
                        case MessageContainer.Mailbox.MMS_INBOX_PENDING:
                            downloadMms(messageContainer);
                            break;
                        default:
                    }
                }
            } catch (Exception e) {
                log("MMS exception");
                mSendLog = true;
                log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
                onMessageError(messageContainer, MessageStatus.ERROR_RECOVERABLE);
            }
        }
        requestEndService();
    }

	/**
	 * Posts a delivery receipt for each queued received message. Every id is logged first. Each id
	 * is then removed before it is sent, so a failed post is not retried in this run and only sets
	 * mRequireReschedule.
	 */
	private void handleAcknowledges() {
		log("Sending acknowledges: " + mPendingAcknowledge.size());

		for (long l : mPendingAcknowledge) {
			log(String.valueOf(l));
		}

    	// Same front-removal pattern as the other drain loops: read index 0, remove it by value,
    	// then load it.
    	while (mPendingAcknowledge.size() > 0) {
    		Long messageId = mPendingAcknowledge.get(0);
    		mPendingAcknowledge.remove(messageId);
    		if (messageId == null) {
    			continue;
			}
			MessageContainer messageContainer = MessageLoader.loadWithId(this, messageId);
    		if (messageContainer == null) {
    			continue;
			}
			sendAcknowledgeGcm(messageContainer);
		}
		requestEndService();
    }

	/**
	 * Drains the attachment ids loaded by getAllPendingAttachmentAcknowledge with the same
	 * remove-then-send pattern as handleAcknowledges.
	 */
	private void handleAttachmentAcknowledges() {
		log("Sending attachment acknowledges");

		while (mPendingAttachmentAcknowledge.size() > 0) {
			Long attachmentId = mPendingAttachmentAcknowledge.get(0);
			mPendingAttachmentAcknowledge.remove(attachmentId);
			if (attachmentId == null) {
				continue;
			}
			Attachment attachment = AttachmentLoader.load(this, attachmentId);
			if (attachment == null) {
				continue;
			}
			sendAcknowledgeAttachment(attachment);
		}
		requestEndService();
	}

    /**
     * Fills in link previews for attachments that are not yet downloaded and whose message exists.
     * If another attachment already has the same link location, it is re-pointed at this
     * attachment's id, thread and message and saved, with no network call. Otherwise a
     * READY_TO_DOWNLOAD link is fetched, as a file for isGiphy and as a preview via
     * LinkHelper.getLinkThumb for the rest. The image itself is then downloaded for isGiphy,
     * web-type or READY_TO_DOWNLOAD_META_IMAGE attachments.
     */
    private void handleLinkAttachments() {
        log("Downloading link attachments");

        while (mLinkAttachments.size() > 0) {
            Long attachmentId = mLinkAttachments.get(0);
            log("Link attachment : " + attachmentId);
            mLinkAttachments.remove(attachmentId);
            if (attachmentId == null) {
                continue;
            }
            Attachment attachment = AttachmentLoader.load(this, attachmentId);
            if (attachment == null || attachment.isDownloaded()) {
            	continue;
            }
			MessageContainer message = MessageLoader.loadWithId(this, attachment.getMessageId());
            if (message == null) {
            	continue;
            }
			Attachment duplicate = LinkHelper.checkForDuplicateLink(this, attachment.getLinkLocation());
			if (duplicate != null) {
				log("Duplicate found");
				duplicate.setId(attachment.getId());
				duplicate.setThreadId(message.getThreadId());
				duplicate.setMessageId(message.getId());
				AttachmentHelper.updateAttachment(this, duplicate);
				DatabaseObserver.getInstance().messageChanged(attachment.getMessageId());
				continue;
			}
            if (attachment.getStatus() == Attachment.Status.READY_TO_DOWNLOAD) {
				log("Downloading link attachment: " + attachment.getLocation());
				if (attachment.isGiphy()) {
					downloadAttachment(attachment);
				} else {
					try {
						LinkHelper.getLinkThumb(this, attachment, attachment.getLinkLocation());
					} catch (FileNotFoundException | ConnectException | UnknownHostException
							| MalformedURLException e) {
						// These four failures mark the link FAILURE_DOWNLOADING, and
						// onAttachmentError also sets mRequireReschedule.
						onAttachmentError(attachment, Attachment.Status.FAILURE_DOWNLOADING);
						log("Not found");
						continue;
					} catch (IOException e) {
						// Other I/O errors leave the status unchanged and skip the image step.
						// Only web-type links ask for a reschedule, and the item is not retried in
						// this run.
						log("IO exception");
						if (attachment.isWebType()) {
							mRequireReschedule = true;
						}
						continue;
					}
				}
				log("Attachment status: " + attachment.getStatus());
			}

            if (attachment.isGiphy() || attachment.isWebType() || attachment.getStatus() == Attachment.Status.READY_TO_DOWNLOAD_META_IMAGE) {
				log("Downloading meta-image: " + attachment.getLocation());
				downloadAttachment(attachment);
            }
        }

		requestEndService();
    }

	/**
	 * Any exception while appending is swallowed, so logging cannot interrupt processing.
	 */
	private void log(String message) {
		try {
			mLog.append(message).append("<br />");
		} catch (Exception e) {
			// Do nothing
		}
    }

    /**
     * Puts attachment links into the body for carrier delivery. Uploaded attachments add their
     * uploaded location, map attachments add their link location, and removable attachments add
     * their link location only when the body was empty before the loop began. Each added
     * attachment is marked, so a second call skips it. Example: with an empty body, a map with
     * link L1 followed by a removable with link L2 gives L1, a newline, then L2; with body hi, the
     * removable is skipped.
     */
    static void addLinksToMessage(MessageContainer message) {
        if (message == null) {
            return;
        }

        // Captured once, so filling the body with the first link does not stop later removable
        // attachments from being added.
        boolean emptyBody = TextUtils.isEmpty(message.getBody());
        final AttachmentList attachments = message.getAttachments();
        for (Attachment attachment : attachments) {
            if (attachment.isAddedToMessage()) {
                continue;
            }
            if (attachment.isUploaded()) {
                message.setBody(TextUtils.isEmpty(message.getBody()) ? attachment.getUploadedLocation()
                        : message.getBody() + "\n" + attachment.getUploadedLocation());
                attachment.setAddedToMessage();
            } else if (attachment.isMapType() || (emptyBody && attachment.isRemovable())) {
                message.setBody(TextUtils.isEmpty(message.getBody()) ? attachment.getLinkLocation()
                        : message.getBody() + "\n" + attachment.getLinkLocation());
                attachment.setAddedToMessage();
            }
        }
    }

	/**
	 * Removes the first queued legacy id under the list's lock and loads it; the result is null
	 * when that id no longer loads.
	 */
	private MessageContainer getNextLegacy() {
        synchronized (mPendingLegacyMessages) {
            if (mPendingLegacyMessages.size() > 0) {
                Long messageId = mPendingLegacyMessages.iterator().next();
                mPendingLegacyMessages.remove(messageId);
                return MessageLoader.loadWithId(this, messageId);
            }
        }
        return null;
    }

	/**
	 * Removes the first pending id and returns its message only if it exists, has not succeeded
	 * and is not already sending. Otherwise it returns null, which handlePending skips, so those
	 * ids simply leave the queue.
	 */
	private MessageContainer getNextPending() {
        synchronized (mPendingMessages) {
            if (mPendingMessages.size() > 0) {
                Long next = mPendingMessages.iterator().next();
                mPendingMessages.remove(next);
                MessageContainer message = MessageLoader.loadWithId(this, next);
                if (message != null && !message.isSuccess() && !message.isSending()) {
                    return message;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The storage query runs outside the lock; only the merge into the queue is synchronized.
     */
    private void getAllPending() {
    	ArrayList<Long> pendingMessages = MessageHelper.getPendingMessages(this);
		synchronized (mPendingMessages) {
			mPendingMessages.addAll(pendingMessages);
		}
    }

    /**
     * With MMS auto-download on, every pending legacy id is queued, inbound ones included. With it
     * off, only outbox messages are queued, so inbound MMS wait for a download_mms or
     * ACTION_FORCE_DOWNLOAD_MMS job. When it is off, each id also costs a message load.
     */
    private void getAllPendingLegacy() {
        ArrayList<Long> pendingLegacyMessages = MessageHelper.getPendingLegacyMessages(this);

        boolean mobileAutoDownload = mPreferences.getMmsAutoDownload();

        for (long pendingLegacyMessage : pendingLegacyMessages) {
            if (mobileAutoDownload) {
                mPendingLegacyMessages.add(pendingLegacyMessage);
            } else {
                MessageContainer messageContainer = MessageLoader.loadWithId(this, pendingLegacyMessage);
                if (messageContainer != null && MessageContainer.Mailbox.isOutbox(messageContainer.getMailbox())) {
                    mPendingLegacyMessages.add(pendingLegacyMessage);
                }
            }
        }
    }

    /**
     * Server delivery of one message. Link and map attachments are never uploaded; when the body
     * is empty, the first such attachment's link location becomes the body. Other attachments are
     * uploaded first and the message is then posted. sendToGcmServer handles its own I/O and JSON
     * errors, so the catch blocks here react to upload failures.
     */
    private void sendGcm(MessageContainer message) {
        if (message.isSuccess()) {
            return;
        }

        log("Sending message via GCM");

        final AttachmentList attachments = new AttachmentList();
        for (Attachment attachment : message.getAttachments()) {
            if (attachment.isLinkType() || attachment.isMapType()) {
                if (TextUtils.isEmpty(message.getBody())) {
                    message.setBody(attachment.getLinkLocation());
					attachment.setAddedToMessage();
                }
            } else {
                attachments.addAttachment(attachment);
            }
        }

        if (attachments.size() == 0) {
            sendToGcmServer(message);
        } else {
            message.setStatus(MessageStatus.UPLOADING_ATTACHMENTS);
            MessageHelper.updateStatus(this, message);
            try {
                uploadAttachments(message);
                sendToGcmServer(message);
            } catch (BadResponseException e) {
                log("Network exception");
                log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));

                // 410, 500 and 503 fall back to carrier delivery and schedule
                // FirebaseUpdateJobService. 401 and 403 fall back only where
                // setLegacyIfMobileActive allows and open MainActivity's registration action. Any
                // other code marks ATTACHMENT_UPLOAD_ERROR.
                switch (e.getResponseCode()) {
                    case 410:
                    case 500:
                    case 503: // Service unavailable
                        setLegacy(message);
                        startFirebaseUpdate(this);
                        break;

                    case 401: // Not authorized
                    case 403: // Forbidden
                        setLegacyIfMobileActive(message);
                        Intent authIntent = new Intent(this, MainActivity.class);
                        authIntent.setAction("com.evmelia.ironicons.registration_action");
                        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK.
                        authIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(authIntent);
                        break;

                    default:
                        onError(message, MessageStatus.ATTACHMENT_UPLOAD_ERROR);
                }
            } catch (JSONException e) {
                setLegacyIfMobileActive(message);
                log("Error sending via gcm");
                log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
            } catch (IOException e) {
                log("Error sending via gcm");
                log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
                onError(message, MessageStatus.ERROR_RECOVERABLE);
            }
        }
    }

    /**
     * Switches a message to carrier delivery. It goes as MMS when isMms says so and either group
     * replies are set to MMS or the contacts cannot be split; it is then queued for
     * handlePendingLegacy and its images are re-encoded for MMS. Otherwise it becomes an SMS and
     * is sent at once.
     */
    private void setLegacy(MessageContainer message) {
        if (MessageHelper.isMms(this, message, true)
                && (mPreferences.getRespondGroupAsMMS() || !MessageHelper.couldSplitContacts(this, message))) {
            message.setMailbox(MessageContainer.Mailbox.MMS_OUTBOX);
            MessageHelper.updateStatus(this, message);
            synchronized (mPendingLegacyMessages) {
                mPendingLegacyMessages.add(message.getId());
            }
            setAttachmentsToLegacy(message);
        } else {
            message.setMailbox(MessageContainer.Mailbox.SMS_OUTBOX);
            MessageHelper.updateStatus(this, message);
            sendSms(message);
        }
    }

	/**
	 * On a device without telephony, or for an MMS, carrier fallback needs active mobile data;
	 * without it the message is marked ERROR_RECOVERABLE and a reschedule is requested. An SMS on
	 * a telephony device falls back unconditionally.
	 */
	private void setLegacyIfMobileActive(MessageContainer message) {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
				|| MessageHelper.isMms(this, message, true)) {
			if (ConnectivityHandler.getMobileActive(this)) {
				setLegacy(message);
			} else {
				onError(message, MessageStatus.ERROR_RECOVERABLE);
			}
		} else {
			setLegacy(message);
		}
	}

	/**
	 * Re-encodes image attachments (not GIFs, links or maps) to the MMS size preference, as PNG
	 * when the source is image/png and as JPEG otherwise. The bytes are written under the files
	 * directory, at the existing location or a newly generated one. Success continues to the next
	 * attachment. Any failure marks the message ATTACHMENT_UPLOAD_ERROR and ends the loop, by
	 * return or by the break after the outer catch.
	 */
	private void setAttachmentsToLegacy(MessageContainer message) {
	    for (Attachment attachment : message.getAttachments()) {
	        if (attachment.isLinkType() || attachment.isMapType()) {
	            continue;
            }
            if (!attachment.isImageType() || attachment.isGif()) {
	            continue;
            }

            try {
                byte[] bytes = BitmapRepository.get().getMmsBytes(this, attachment,
						mPreferences.getMmsSize(), 1d,
                        attachment.getMimeType().equals("image/png")
								? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);

                if (bytes == null) {
                    onMessageError(message, MessageStatus.ATTACHMENT_UPLOAD_ERROR);
                    return;
                }
                try {
                    String path = attachment.getLocation();
					if (TextUtils.isEmpty(path)) {
						path = AttachmentHelper.generateFilename(this, attachment);
					}
                    File file = new File(getFilesDir(), path);
                    AttachmentHelper.saveToDisk(bytes, file);
                    // The stored location is the path relative to getFilesDir, the same one the
                    // File above was built from.
                    attachment.setLocation(path);
                    AttachmentHelper.updateAttachment(this, attachment);
                    continue;
                } catch (IOException e) {
                    onMessageError(message, MessageStatus.ATTACHMENT_UPLOAD_ERROR);
                    return;
                }
            } catch (IOException e) {
                onMessageError(message, MessageStatus.ATTACHMENT_UPLOAD_ERROR);
            }
            break;
        }
    }

    /**
     * Posts the serialized message to the messaging server; synchronized on the service instance.
     * A reply with success true marks SUCCESS, and a non-empty legacy field then also sends the
     * message through setLegacy. A reply with success false marks ERROR_RECOVERABLE.
     */
    private synchronized void sendToGcmServer(MessageContainer message) {
		if (message.isSuccess()) {
			return;
		}

		String response = null;

		// With no usable network, every message still in the pending queue is marked
		// NO_NETWORK_CONNECTION and the queue is cleared, which ends handlePending's loop.
		if (!ConnectivityHandler.isNetworkReady(this)) {
            log("Network not ready");
            onNetworkUnavailable();
			return;
		}

        log("Sending to GCM server");

        try {
            response = mHttpConnectionManager.post(this, GCM_SERVER_URL,
					MessageHelper.serialize(this, message));
            log(response);
            JSONObject json = new JSONObject(response);
            if (json.getBoolean(SUCCESS)) {
                onSuccess(message);
                if (!TextUtils.isEmpty(json.optString(LEGACY_RECIPIENTS))) {
                    setLegacy(message);
				}
            } else {
                onError(message, MessageStatus.ERROR_RECOVERABLE);
            }

		} catch (BadResponseException e) {
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
            // 410 falls back to carrier delivery, schedules FirebaseUpdateJobService and asks for
            // a reschedule. 503 falls back only where mobile data allows. 401 and 403 do the same
            // and also open registration. Other codes mark ERROR_RECOVERABLE.
            switch (e.getResponseCode()) {
                case 410:
                    setLegacy(message);
                    startFirebaseUpdate(this);
                    mRequireReschedule = true;
                    break;
				case 503: // Service unavailable
					setLegacyIfMobileActive(message);
					break;
                case 401: // Not authorized
                case 403: // Forbidden
                    setLegacyIfMobileActive(message);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setAction("com.evmelia.ironicons.registration_action");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                default:
                    onError(message, MessageStatus.ERROR_RECOVERABLE);
            }
		} catch (NoNetworkException e) {
			log("No network exception");
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
			onNetworkUnavailable();
		} catch (IOException e) {
            log("IO exception");
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
            onError(message, MessageStatus.ERROR_RECOVERABLE);
		} catch (JSONException e) {
            // An unparseable reply is logged raw and flags the log for reporting in onDestroy
            // before the carrier fallback.
            log("JSON exception");
            log(response);
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
            mSendLog = true;
            setLegacyIfMobileActive(message);
		}
	}

	/**
	 * Starts a carrier MMS download through SmsManager and requires RECEIVE_MMS, otherwise
	 * NO_PERMISSION. An expiry of 0 counts as no expiry here, and a missing content location is a
	 * permanent error. Otherwise the message is marked RECEIVING and the download writes into the
	 * MMS content URI for this id. Completion reaches MmsTransactionReceiver through a one-shot
	 * PendingIntent carrying the message id.
	 */
	private void downloadMms(@NonNull MessageContainer message) {
		log("Receiving legacy (" + message.getId() + ")");

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_MMS)
				!= PackageManager.PERMISSION_GRANTED) {
		    log("Does not have permission");
			onMessageError(message, MessageStatus.NO_PERMISSION);
			return;
		}

        Bundle bundle = SmsManager.getDefault().getCarrierConfigValues();
        if (message.getExpiry() != 0 && message.getExpiry() < System.currentTimeMillis()) {
            log("Message expired");
            message.setStatus(MessageStatus.EXPIRED);
            MessageHelper.updateStatus(this, message);
        } else if (TextUtils.isEmpty(message.getContentLocation())) {
            log("Empty content location");
            onMessageError(message, MessageStatus.ERROR_PERMANENT);
        } else {
            message.setStatus(MessageStatus.RECEIVING);
            MessageHelper.updateStatus(this, message);

            Intent transactionReceived = new Intent(this, MmsTransactionReceiver.class);
            transactionReceived.putExtra("com.evmelia.ironicons.message_id", message.getId());

            // The message id, cast to int, is the request code, so downloads for different ids get
            // separate PendingIntents; FLAG_MUTABLE lets the platform fill in result extras when
            // it fires.
            PendingIntent pi = PendingIntent.getBroadcast(this, (int) message.getId(),
                    transactionReceived, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

            final Bundle messageConfig = new Bundle();
            // Only the carrier's HTTP params entry is passed on, and only when it is non-empty.
            final String httpParams = bundle.getString(SmsManager.MMS_CONFIG_HTTP_PARAMS);
            if (!TextUtils.isEmpty(httpParams)) {
                messageConfig.putString(SmsManager.MMS_CONFIG_HTTP_PARAMS, httpParams);
            }
            SmsManager.getDefault().downloadMultimediaMessage(this,
                    message.getContentLocation(),
                    ContentUris.withAppendedId(ThreadContract.MMS_CONTENT_URI, message.getId()),
                    messageConfig,
                    pi);
            log("Sent to SmsManager");
        }
    }

	/**
	 * Hands an MMS row to SmsManager when the carrier config has MMS enabled, after links are
	 * added to the body. The status becomes SENDING right after the hand-off, and
	 * MmsTransactionReceiver gets the result with the send action and the message id.
	 */
	private void sendMms(@NonNull MessageContainer message) {
		log("Sending mms (" + message.getId() + ")");

		Bundle configValues = SmsManager.getDefault().getCarrierConfigValues();
		// When the carrier config is missing or MMS is disabled, this message and every queued
		// legacy message are marked 611.
		if (configValues != null && configValues.getBoolean("enabledMMS")) {
			log("Configuration MMS enabled");
			addLinksToMessage(message);

			log("Sending MMS");
			Intent sendIntent = new Intent(this, MmsTransactionReceiver.class);
			sendIntent.setAction("com.evmelia.ironicons.action_send_mms");
			sendIntent.putExtra("com.evmelia.ironicons.message_id", message.getId());

			PendingIntent pi = PendingIntent.getBroadcast(this, (int) message.getId(),
					sendIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

			SmsManager.getDefault().sendMultimediaMessage(this,
					Uri.withAppendedPath(ThreadContract.MMS_CONTENT_URI, String.valueOf(message.getId())),
					null,
					configValues,
					pi);

			message.setStatus(MessageStatus.SENDING);
			MessageHelper.updateStatus(this, message);
			return;
		}

		log("Configuration MMS disabled");
		message.setStatus(MessageStatus.NO_MOBILE_NETWORK);
		MessageHelper.updateStatus(this, message);
		onMmsNetworkUnavailable();
		requestEndService();
	}

	/**
	 * Reads whether the carrier supports content disposition in MMS parts, defaulting to true when
	 * the key is absent.
	 */
	public static boolean shouldParseContentDisposition() {
		SmsManager.getDefault().getCarrierConfigValues();
		return SmsManager.getDefault().getCarrierConfigValues()
				.getBoolean("supportMmsContentDisposition", true);
	}

	/**
	 * Schedules FirebaseUpdateJobService under a fixed job id, so a repeat call replaces the job
	 * still waiting. The 3,000 ms override deadline lets it run within about three seconds even if
	 * the network constraint is unmet.
	 */
	static void startFirebaseUpdate(Context context) {
		ComponentName component = new ComponentName(context, FirebaseUpdateJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.FIREBASE_UPDATER, component);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setOverrideDeadline(3000);
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (scheduler != null) {
			scheduler.schedule(builder.build());
		}
	}

	/**
	 * Same scheduling as the overload above, but passes refreshedToken in the job extras under the
	 * key token.
	 */
	public static void startFirebaseUpdate(Context context, String refreshedToken) {
        ComponentName component = new ComponentName(context, FirebaseUpdateJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.FIREBASE_UPDATER, component);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setOverrideDeadline(3000);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("token", refreshedToken);
        builder.setExtras(bundle);

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }

	/**
	 * Sends the body as carrier SMS to each contact. It needs READ_PHONE_STATE, SEND_SMS and the
	 * telephony feature. A message already SENDING is left alone, so routing it again does not
	 * send twice. Before sending, it is marked SENDING with expiry now plus 120,000 ms.
	 */
	private void sendSms(MessageContainer message) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
            onMessageError(message, MessageStatus.NO_PERMISSION);
			return;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            onMessageError(message, MessageStatus.NO_MOBILE_NETWORK);
            return;
        }

        if (message.getStatus() == MessageStatus.SENDING) {
            return;
        }

        addLinksToMessage(message);

        message.setStatus(MessageStatus.SENDING);
        message.setExpiry(System.currentTimeMillis() + SMS_TIMEOUT);
        MessageHelper.updateStatus(this, message);

        Intent smsSentIntent = new Intent(this, SmsTransactionReceiver.class);
        smsSentIntent.putExtra("com.evmelia.ironicons.message_id", message.getId());
        smsSentIntent.setAction("com.evmelia.ironicons.ACTION_SMS_SENT");

        // The sent and delivered PendingIntents share the message-id request code but differ by
        // action, so they stay distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // one.
        PendingIntent sentPi = PendingIntent.getBroadcast(this, (int) message.getId(),
                smsSentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent smsDeliveredIntent = new Intent(this, SmsTransactionReceiver.class);
        smsDeliveredIntent.putExtra("com.evmelia.ironicons.message_id", message.getId());
        smsDeliveredIntent.setAction("com.evmelia.ironicons.ACTION_SMS_DELIVERED");

        PendingIntent deliveredPi = PendingIntent.getBroadcast(this, (int) message.getId(),
                smsDeliveredIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        SmsManager smsManager = SmsManager.getDefault();
        ContactList contacts = message.getContactList();
        String messageText = String.valueOf(TextUtilities.removeMarkup(message.getBody(), message.getBody().length()));

        for (Contact contact : contacts) {
            // calculateLength returns the segment count first. More than one segment means the
            // text is split with divideMessage, and the same sent and delivered PendingIntents are
            // reused for every part; three parts give lists of three identical entries each.
            if (SmsMessage.calculateLength(messageText, false)[0] > 1) {
                ArrayList<String> messages = smsManager.divideMessage(messageText);
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                ArrayList<PendingIntent> deliveredIntents = new ArrayList<>();
                for (int i = 0; i < messages.size(); i++) {
                    sentIntents.add(sentPi);
                    deliveredIntents.add(deliveredPi);
                }
                try {
                    smsManager.sendMultipartTextMessage(contact.composeForMms(this),
                            null, messages, sentIntents, deliveredIntents);
                } catch (IllegalArgumentException e) {
                    // An invalid argument marks the message ERROR_PERMANENT and stops sending to
                    // the remaining contacts.
                    onMessageError(message, MessageStatus.ERROR_PERMANENT);
                    break;
                }
            } else {
                try {
                    smsManager.sendTextMessage(contact.composeForMms(this), null,
                            messageText, sentPi, deliveredPi);
                } catch (IllegalArgumentException | NullPointerException e) {
                    onMessageError(message, MessageStatus.ERROR_PERMANENT);
                    break;
                }
            }
        }
    }

	/**
	 * Prepares attachments for carrier delivery, then sends as MMS or SMS. Already uploaded
	 * attachments are skipped. An undownloaded isGiphy attachment is downloaded first, and the
	 * whole send stops if that fails. Links, maps, vCards, non-GIF images and supported types
	 * within the MMS size need no upload. Unsupported or oversized types are uploaded, so
	 * addLinksToMessage can put their link into the body.
	 */
	private void sendLegacy(MessageContainer message) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
				!= PackageManager.PERMISSION_GRANTED) {
            onMessageError(message, MessageStatus.ERROR_RECOVERABLE);
			return;
        }

        log("Sending legacy");
        for (Attachment attachment : message.getAttachments()) {
            boolean needsUpload = false;
            if (attachment.isUploaded()) {
                log("Already uploaded");
                continue;
            }

            if (attachment.isGiphy() && !attachment.isDownloaded()) {
                log("Downloading Giphy");
                downloadAttachment(attachment);
                if (!attachment.isDownloaded()) {
                    log("Failure downloading");
                    return;
                }
                continue;
            }

            if (attachment.isLinkType() || attachment.isMapType()) {
                log("Link type");
            } else if (attachment.isVCard()) {
                log("VCard type");
            } else if (attachment.isImageType() && !attachment.isGif()) {
                attachment.setUploadedLocation("");
                log("Image type");
            } else if (!ContentType.isSupportedType(attachment.getMimeType())) {
                log("Not supported type");
                needsUpload = true;
            } else {
                // Example: with an MMS size preference of 300,000 and an attachment size of
                // 450,000, the upload branch is taken.
                if (attachment.getSize() > mPreferences.getMmsSize()) {
                    log("Over size");
                    needsUpload = true;
                } else {
                    log("Supported type");
                }
            }

            if (needsUpload) {
                message.setStatus(MessageStatus.UPLOADING_ATTACHMENTS);
                MessageHelper.updateStatus(this, message);
                log("Uploading attachment");
                try {
                    uploadAttachment(attachment);
                } catch (BadResponseException e) {
                    switch (e.getResponseCode()) {
                        // 401 and 403 mark NOT_REGISTERED and set the registration-needed
                        // preference; any other code marks ERROR_RECOVERABLE. Either way the send
                        // stops.
                        case 401:
                        case 403:
                            onMessageError(message, MessageStatus.NOT_REGISTERED);
                            mPreferences.setRegistrationNeeded(true);
                            return;
                        default:
                            onMessageError(message, MessageStatus.ERROR_RECOVERABLE);
                            return;
					}
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    log("Upload error");
                    onMessageError(message, MessageStatus.ERROR_RECOVERABLE);
                    return;
                }
            }
        }

        addLinksToMessage(message);

        // The mailbox is saved before sending, so the stored row shows the chosen path; sendMms
        // addresses the MMS row by this id.
        if (MessageHelper.isMms(this, message, true)) {
            log("Setting to MMS");
            message.setMailbox(MessageContainer.Mailbox.MMS_OUTBOX);
            MessageHelper.updateStatus(this, message);
            sendMms(message);
        } else {
            log("Setting to SMS");
            message.setMailbox(MessageContainer.Mailbox.SMS_OUTBOX);
            MessageHelper.updateStatus(this, message);
            sendSms(message);
        }
	}

	/**
	 * Check with the server if the phone number can gcm
	 */
	private void checkMailbox(MessageContainer message) {
		// An unregistered device goes straight to carrier delivery without asking the server.
		if (!mPreferences.isRegistered()) {
			setLegacy(message);
			return;
		}

        // When checkLastMessage finds a usable recent path, it has already sent the message, so
        // nothing more happens here.
        if (checkLastMessage(message)) {
            return;
        }

	    log("Checking mailbox");

		message.setStatus(MessageStatus.PREPARING);
		MessageHelper.updateStatus(this, message);

		// The reply's legacy boolean decides the route: true goes to setLegacy, and false sets
		// OUTBOX and calls sendGcm.
		ContentValues recipientCheck = new ContentValues();
		recipientCheck.put("recipients",
				message.getContactList().composeRecipients(this));

        final String response;

        try {
            response = HttpConnectionManager.getInstance().post(NetworkJobService.this,
                    CHECK_RECIPIENTS_URL, recipientCheck);
            log(response);

            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean(LEGACY_RECIPIENTS)) {
                setLegacy(message);
            } else {
                message.setMailbox(MessageContainer.Mailbox.OUTBOX);
                MessageHelper.updateStatus(this, message);
                sendGcm(message);
            }
		} catch (BadResponseException e) {
		    e.printStackTrace();
            // 401 and 403 fall back where allowed and open registration; 503 and 410 fall back
            // where allowed and schedule FirebaseUpdateJobService; other codes mark
            // ERROR_RECOVERABLE.
            switch (e.getResponseCode()) {
                case 401: // Not authorized
                case 403: // Forbidden
                    setLegacyIfMobileActive(message);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setAction("com.evmelia.ironicons.registration_action");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case 503:
                case 410:
					setLegacyIfMobileActive(message);
					startFirebaseUpdate(this);
                	break;
                default:
                    onError(message, MessageStatus.ERROR_RECOVERABLE);
            }
        } catch (SocketTimeoutException e) {
			// Caught before the general IOException handler, so a timeout switches to carrier
			// delivery without checking mobile data.
			log("Socket timeout");
            setLegacy(message);

		} catch (NoNetworkException e) {
			log("Network exception");
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));

            // Without a network, an SMS can still go by carrier, while an MMS is marked
            // NO_NETWORK_CONNECTION.
            if (!MessageHelper.isMms(this, message, true)) {
                setLegacy(message);
            } else {
                onError(message, MessageStatus.NO_NETWORK_CONNECTION);
            }

		} catch (IOException e) {
			log("IO exception");
			if (!MessageHelper.isMms(this, message, true)) {
                setLegacyIfMobileActive(message);
            } else {
			    onError(message, MessageStatus.ERROR_RECOVERABLE);
            }
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
		} catch (JSONException e) {
			log("JSON exception");
            log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
            if (!MessageHelper.isMms(this, message, true)) {
			    setLegacyIfMobileActive(message);
            } else {
                onError(message, MessageStatus.ERROR_RECOVERABLE);
            }
		}
	}

    /**
     * Queries this thread's rows, newest first, and reuses the path of the first row whose mailbox
     * is neither parsing nor link. A server-delivered row sends via sendGcm and a carrier row via
     * setLegacy, both returning true. Any other mailbox stops the scan and returns false. The
     * selection compares date with now minus one hour (now 10,000,000 ms gives 6,400,000) and
     * gcm_status with 2 and 13.
     */
    private boolean checkLastMessage(MessageContainer message) {
        ContentResolver cr = getContentResolver();
        Uri uri = Uri.withAppendedPath(ConversationContract.CONTENT_URI,
                String.valueOf(message.getThreadId()));
        Cursor cursor = cr.query(uri,
                new String[]{"box"},
                "date>? AND gcm_status=? OR gcm_status=?",
                new String[]{String.valueOf(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS),
                        String.valueOf(2), String.valueOf(13)},
                "date DESC");
        if (cursor == null) {
            return false;
        }
        try {
            int mailbox;
            while (cursor.moveToNext()) {
                mailbox = cursor.getInt(0);
                if (MessageContainer.Mailbox.isParsing(mailbox)) {
                    continue;
                } else if (MessageContainer.Mailbox.isLink(mailbox)) {
					continue;
                } else if (MessageContainer.Mailbox.isGcm(mailbox)) {
                    message.setMailbox(MessageContainer.Mailbox.OUTBOX);
                    MessageHelper.updateStatus(this, message);
                    sendGcm(message);
                    return true;
                } else if (MessageContainer.Mailbox.isLegacy(mailbox)) {
                    setLegacy(message);
                    return true;
                }
                break;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Stores an error status on a message and requests a reschedule; onError does the same with a
     * different log line.
     */
    private void onMessageError(MessageContainer message, int error) {
		mRequireReschedule = true;
		log("Error: " + error);

		message.setStatus(error);
		MessageHelper.updateStatus(this, message);
	}

    private void onError(MessageContainer message, int error) {
        mRequireReschedule = true;
        log("Gcm error:" + error);

        message.setStatus(error);
        MessageHelper.updateStatus(this, message);
    }

    /**
     * Success leaves mRequireReschedule untouched.
     */
    private void onSuccess(MessageContainer message) {
        log("GCM send success");

		message.setStatus(MessageStatus.SUCCESS);
		MessageHelper.updateStatus(this, message);
    }

	/**
	 * Also tells download listeners that the attachment failed, and asks for a reschedule.
	 */
	private void onAttachmentError(Attachment attachment, int error) {
		log("Attachment error: " + error);

		attachment.setStatus(error);
		AttachmentHelper.updateStatus(this, attachment);
		AsyncAttachmentInterchange.getInstance().onDownloadError(attachment.getId());
		mRequireReschedule = true;
	}

	/**
	 * Marks every message still in the pending queue NO_NETWORK_CONNECTION and clears the queue
	 * under the list's lock, after requesting a reschedule.
	 */
	private void onNetworkUnavailable() {
        mRequireReschedule = true;
        log("GCM network unavailable");
        synchronized (mPendingMessages) {
            for (long messageId : mPendingMessages) {
                MessageContainer messageContainer = MessageLoader.loadWithId(this, messageId);

                if (messageContainer == null) {
                    continue;
                }

                messageContainer.setStatus(MessageStatus.NO_NETWORK_CONNECTION);
                MessageHelper.updateStatus(this, messageContainer);
            }
            mPendingMessages.clear();
        }
	}

	/**
	 * Posts a notification for a received message only once every non-link attachment is
	 * downloaded; outbox messages never notify. downloadAttachment calls it after each successful
	 * download, so the last attachment to finish triggers it.
	 */
	private void notifyAttachments(long messageId) {
		MessageContainer message = MessageLoader.loadWithId(this, messageId);
		if (message == null) {
			return;
		}
		if (MessageContainer.Mailbox.isOutbox(message.getMailbox())) {
			return;
		}
		final AttachmentList attachments = message.getAttachments();
		for (Attachment attachment : attachments) {
		    if (attachment.isLinkType()) {
		        continue;
            }
            if (!attachment.isDownloaded()) {
				return;
			}
		}
		Notifications.notify(this, message);
        log("Notifying");
	}

	/**
	 * Downloads one attachment file and updates statuses. The source is the location for maps, the
	 * link location for link mime types, the uploaded location for isGiphy, and the location
	 * otherwise. An empty source deletes the attachment. A missing message, or one past a non-zero
	 * expiry, stops the download.
	 */
	private void downloadAttachment(Attachment attachment) {
		log("Download attachment: " + attachment.getId());

		if (attachment.isDownloaded()) {
            log("Already downloaded attachment");
			return;
		}

		final String uri;
		if (attachment.isMapType()) {
			uri = attachment.getLocation();
		} else if (ContentType.isLinkType(attachment.getMimeType())) {
		    uri = attachment.getLinkLocation();
		} else if (attachment.isGiphy()) {
		    uri = attachment.getUploadedLocation();
		} else {
		    uri = attachment.getLocation();
		}

		log("Downloading attachment (" + attachment.getMimeType() + "): " + uri);

		if (TextUtils.isEmpty(uri)) {
			AttachmentHelper.delete(this, attachment);
            log("Empty location");
            return;
		}

		MessageContainer message = MessageLoader.loadWithId(this, attachment.getMessageId());
		if (message == null) {
            log("Null message");
			return;
		}

		if (message.getExpiry() > 0
				&& message.getExpiry() < System.currentTimeMillis()) {
			onAttachmentError(attachment, Attachment.Status.EXPIRED);
            log("Expired");
			return;
		}

		if (!attachment.isLinkType() && !attachment.isGiphy()) {
			message.setStatus(MessageStatus.DOWNLOADING_ATTACHMENTS);
			MessageHelper.updateStatus(this, message);
		}

        log("Downloading");

		attachment.setStatus(Attachment.Status.DOWNLOADING);
		AttachmentHelper.updateStatus(this, attachment);

		// Read before the download because download returns the attachment object that is used
		// from here on.
		boolean isGiphy = attachment.isGiphy();
		try {
			attachment = mHttpConnectionManager.download(this, uri, attachment, false);

            // For non-link files the message becomes SUCCESS and the server copy is acknowledged,
            // except for isGiphy. Auto-save copies to external storage only when the sender is not
            // the user.
            if (!attachment.isLinkType()) {
				if (!isGiphy) {
					message.setStatus(MessageStatus.SUCCESS);
					MessageHelper.updateStatus(this, message);
					sendAcknowledgeAttachment(attachment);
				}
                if (mPreferences.getAutoSaveAttachments()
                        && !message.getSender().isSelf()) {
                    AttachmentHelper.copyToExternalStorage(this, attachment);
                }
                AttachmentHolder.getInstance(this).addAttachment(this, attachment);
            }

			notifyAttachments(attachment.getMessageId());
            DatabaseObserver.getInstance().messageChanged(message.getId());
		} catch (MalformedURLException e) {
			onAttachmentError(attachment, Attachment.Status.FAILURE_DOWNLOADING);
		} catch (BadResponseException e) {
            log("Bad response code: " + e.getResponseCode());
			// 410, 404 and 403 are treated as permanent and set FAILURE_DOWNLOADING; other codes
			// put the attachment back to READY_TO_DOWNLOAD so a later run retries it.
			if (e.getResponseCode() == 410 // Gone
                    || e.getResponseCode() == 404 // Not found
                    || e.getResponseCode() == 403) { // Forbidden
                onAttachmentError(attachment, Attachment.Status.FAILURE_DOWNLOADING);
			} else {
				onAttachmentError(attachment, Attachment.Status.READY_TO_DOWNLOAD);
			}
            mRequireReschedule = true;
		} catch (IOException e) {
			log(e.toString());
			// Any other I/O failure resets the attachment to READY_TO_DOWNLOAD and writes the
			// message's current status again.
			onAttachmentError(attachment, Attachment.Status.READY_TO_DOWNLOAD);
			MessageHelper.updateStatus(this, message);
            mRequireReschedule = true;
		}
	}

	/**
	 * Uploads each non-link, non-map attachment in order and stops at the first failure,
	 * rethrowing it to sendGcm. Attachments uploaded before the failure keep their saved uploaded
	 * location, and uploadAttachment skips them next time. A 415 reply sets the attachment status
	 * to 609; other I/O or JSON failures set 607.
	 */
	private void uploadAttachments(MessageContainer message) throws IOException, JSONException {
	    for (Attachment attachment : message.getAttachments()) {
	        if (attachment.isLinkType() || attachment.isMapType()) {
				continue;
			}

			log("Uploading attachment");
			try {
                uploadAttachment(attachment);
            } catch (BadResponseException e) {
                log("Bad response: " + e.getResponseCode() + " " + e.getResponseMessage());
                log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));

                if (e.getResponseCode() == 415) {
                    onAttachmentError(attachment, 609);
                }
                throw e;
            } catch (IOException | JSONException e) {
                log("IO Exception");
                log(ErrorLogger.stackTraceToString(this, e, CommonUtilities.getAppVersion(this)));
                onAttachmentError(attachment, 607);
                throw e;
            }
        }
	}

    /**
     * The string returned by the uploader is saved as the uploaded location, together with the
     * UPLOADED status, in one updateAttachment call.
     */
    private void uploadAttachment(Attachment attachment) throws IOException, JSONException {
        if (attachment.isUploaded()) {
            return;
        }

        log("Uploading attachment: " + attachment.getId());

        final String result = AttachmentUploader.uploadAttachment(this, UPLOAD_URL, attachment, null);
        log("Response: " + result);
        attachment.setUploadedLocation(result);
        attachment.setStatus(Attachment.Status.UPLOADED);
        AttachmentHelper.updateAttachment(NetworkJobService.this, attachment);
	}

	/**
	 * Posts the transaction id and the original sender to the acknowledge endpoint. On success the
	 * message becomes ACKNOWLEDGED; on an I/O failure only a reschedule is requested.
	 */
	private void sendAcknowledgeGcm(MessageContainer message) {
		log("Sending acknowledge: " + message.getId());
		ContentValues parameters = new ContentValues();

		parameters.put("tr_id", message.getTransactionId());
		parameters.put("original_sender", message.getSender().composeForSend(this));

		try {
			mHttpConnectionManager.post(this, ACKNOWLEDGE_URL, parameters);
			log("Acknowledge successful");
            message.setStatus(MessageStatus.ACKNOWLEDGED);
			MessageHelper.updateStatus(this, message);
		} catch (IOException e) {
			mRequireReschedule = true;
		}
	}

	/**
	 * Tells the server that an attachment it hosts has been fetched. On success the attachment
	 * becomes ACKNOWLEDGED; on an I/O failure only a reschedule is requested.
	 */
	private void sendAcknowledgeAttachment(Attachment attachment) {
		// Only attachments hosted on this host are acknowledged. After a download the location is
		// the local file; the uploaded location keeps the address it came from.
		if (!String.valueOf(attachment.getUploadedLocation()).contains("https://www.attachment-host.example/")) {
			return;
		}
		log("Sending acknowledge attachment: " + attachment.getId() + ", "
				+ attachment.getUploadedLocation());

		ContentValues parameters = new ContentValues();

		// The uploaded location itself is sent as the filename to acknowledge.
		parameters.put("filename", attachment.getUploadedLocation());

		try {
			final String response = mHttpConnectionManager.post(this,
					ACKNOWLEDGE_ATTACHMENT_URL,
					parameters);
			log("Response from acknowledge: " + response);
			// The response body is only logged; any reply without an I/O error counts as
			// acknowledged.
			attachment.setStatus(Attachment.Status.ACKNOWLEDGED);
			AttachmentHelper.updateStatus(this, attachment);
		} catch (IOException e) {
			mRequireReschedule = true;
		}
	}

    /**
     * List that ignores nulls and duplicate ids.
     */
    private static class NetworkArrayList extends ArrayList<Long> {

        /**
         * Adds each element through add, so nulls and duplicates are skipped; it returns true even
         * when nothing was added.
         */
        @Override
        public boolean addAll(@NonNull Collection<? extends Long> c) {
            for (Long l : c) {
                add(l);
            }
            return true;
        }

        /**
         * Removes the first element equal to obj. Long.equals matches only another Long of the
         * same value, so an Integer argument removes nothing. Primitive long arguments box to Long
         * and land here rather than in remove(int).
         */
        @Override
        public boolean remove(@Nullable Object obj) {
            if (obj == null) {
                return super.remove(null);
            }
            synchronized (this) {
                for (Long l : this) {
                    if (l.equals(obj)) {
                        return super.remove(l);
                    }
                }
            }
            return false;
        }

        /**
         * Rejects null and any id already present, using a linear scan, so adding to a list of n
         * ids costs n comparisons. Only this method and addAll deduplicate; add(int, Long) does
         * not.
         */
        @Override
        public boolean add(Long l) {
            if (l == null) {
                return false;
            }
            synchronized (this) {
                for (long el : this) {
                    // el is a primitive long, so l is unboxed and compared by value, not by
                    // reference.
                    if (el == l) {
                        return false;
                    }
                }
            }
            return super.add(l);
        }
    }
}
