/*
 * Static helpers for storing, querying, deleting and sending messages, working through the app's
 * ThreadContract and ConversationContract content URIs. save is the main entry: it drops empty or
 * blocked messages, splits non-link attachments into their own rows, and writes each row through
 * saveInt, which inserts the row, links its attachments and may start downloads or a legacy copy.
 * Drafts skip the splitting and go through updateDraft, which updates an existing draft row in
 * place or inserts a new one. isMms, couldSendAsSingleSMS and couldSplitContacts decide the
 * transport from body encoding, recipients, subject, attachments and the long-MMS preference.
 * send, processMms and both startNetworkService overloads hand work to a running NetworkJobService
 * or schedule it under one shared job id.
 */
package com.evmelia.ironicons;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.PersistableBundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MessageHelper {

	/**
	 * Walks only the top level of the cache directory and passes each entry to deleteDir with a
	 * cutoff of DateHelper.MILLIS_IN_HOUR before now. Files modified before the cutoff are
	 * deleted, and directories are left in place even when they end up empty.
	 */
	static void clearCacheData(Context context){
		File file = context.getCacheDir();
		if(file.exists()){
			final long hourAgo = System.currentTimeMillis() - DateHelper.MILLIS_IN_HOUR;
			String[] children = file.list();
			if(children != null) {
				for (String aChildren : children) {
					deleteDir(new File(file, aChildren), hourAgo);
				}
			}
		}
	}

	/**
	 * True only when the message is plain 7-bit text to non-email recipients, with no subject, no
	 * non-link/non-web attachments and no ironicons. A body that needs more than one SMS segment
	 * is then allowed only when the long-MMS preference is off. For example, 200 ASCII characters
	 * need 2 segments, so the result becomes the inverse of getLongMms().
	 */
	static boolean couldSendAsSingleSMS(Context context, MessageContainer messageContainer){
		if(isAllASCII(messageContainer.getBody()) && !hasEmailRecipients(messageContainer) && TextUtils.isEmpty(messageContainer.getSubject()) && !hasMmsAttachments(messageContainer) && !IroniconsHelper.hasIronicons(messageContainer.getBody())){
			if(SmsMessage.calculateLength(messageContainer.getBody(), false)[0]>1){
				return !new Preferences(context).getLongMms();
			}
			return true;
		}
		return false;
	}

	/**
	 * Gives the same answer as couldSendAsSingleSMS, but measures the segment count first and
	 * checks the preference before testing the content.
	 */
	static boolean couldSplitContacts(Context context, MessageContainer messageContainer){

		if(SmsMessage.calculateLength(messageContainer.getBody(), false)[0]> 1){
			if(new Preferences(context).getLongMms()){
				return false;
			}
		}
		return isAllASCII(messageContainer.getBody()) && !hasEmailRecipients(messageContainer) && TextUtils.isEmpty(messageContainer.getSubject()) && !hasMmsAttachments(messageContainer) && !IroniconsHelper.hasIronicons(messageContainer.getBody());
	}

	/**
	 * Recurses into directories and deletes only files whose lastModified is strictly before
	 * olderThen. A failed delete is only logged and does not stop the walk.
	 */
	private static void deleteDir(File dir, long olderThen){
		if(dir == null){
			return;
		}
		if (dir.isDirectory()){
			String[] children = dir.list();
			if(children != null) {
				for (String aChildren : children) {
					deleteDir(new File(dir, aChildren), olderThen);
				}
			}
		}else{
			if(dir.lastModified() < olderThen) {
				if(!dir.delete()){
					L.og("Cache file not deleted");
				}
			}
		}
	}

	/**
	 * The thread id comes from generateThreadId, so an unknown contact set gets a thread first. A
	 * null list gives -1, and the delete then targets DRAFT_URI/-1.
	 */
	static void deleteDraft(Context context, ContactList contacts){
		long threadId = MessageHelper.generateThreadId(context, contacts);
		context.getContentResolver().delete(ContentUris.withAppendedId(ThreadContract.DRAFT_URI, threadId), null, null);
	}

	/**
	 * Order matters here: the local row goes first, then the legacy store (only when legacy sync
	 * is on and this is the default SMS app), and observers are told last. A null message does
	 * nothing.
	 */
	static void deleteMessage(Context context, MessageContainer message){
		if(message == null){
			return;
		}
		context.getContentResolver().delete(ContentUris.withAppendedId(ThreadContract.CONTENT_URI, message.getId()), null, null);
		if(new Preferences(context).getSyncLegacy()) {
			if(CommonUtilities.isDefaultSmsApp(context)) {
				LegacyDbWriter.deleteLegacy(context, message);
			}
		}
		DatabaseObserver.getInstance().messageRemoved(message.getId(), message.getContactList());
	}

	static void deleteThread(Context context, long threadId){
		Uri url = Uri.withAppendedPath(ConversationContract.CONTENT_URI, String.valueOf(threadId));
		context.getContentResolver().delete(url, null, null);
	}

	/**
	 * Queries GENERATE_THREAD_URI with the contacts' thread numbers as a query parameter and reads
	 * _id from the first row. Returns -1 for a null list, a null cursor or an empty result.
	 */
	static long generateThreadId(Context context, ContactList contactList) {
		if(contactList == null){
			return -1L;
		}
		Cursor cursor = context.getContentResolver().query(ConversationContract.GENERATE_THREAD_URI.buildUpon().appendQueryParameter("thread_id_param", contactList.getThreadNumbers()).build(), new String[]{"_id"}, null, null, null);
		long id = -1L;
		if (cursor != null) {
			if(cursor.moveToFirst()){
				id = cursor.getLong(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return id;
	}

	/**
	 * Prefixes the current time in hex, so a millisecond value of 255 yields "Tff". Two calls in
	 * the same millisecond give the same id.
	 */
	static String generateTransactionId() {
		return "T" + Long.toHexString(System.currentTimeMillis());
	}

	/**
	 * Returns null when no thread id can be resolved or the thread has no draft row. Otherwise
	 * only the first row is loaded, and the cursor is closed on every path.
	 */
	static MessageContainer getDraft(Context context, ContactList contacts) {
		long threadId = generateThreadId(context, contacts);
		if(threadId == -1){
			return null;
		}
		Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(ThreadContract.DRAFT_URI, threadId), null, null, null, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {

				MessageContainer draft = MessageLoader.load(context, cursor);
				cursor.close();
				return draft;
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * MMS notifications short-circuit to a fixed string. Otherwise a non-empty subject comes first
	 * on its own line, followed by the body with ironicons stripped, or by a label picked from the
	 * attachments when the body is empty.
	 */
	static String getNotificationBody(Resources resources, MessageContainer message){

		if(message.isMmsNotification()){
			return resources.getString(R.string.new_mms);
		}
		StringBuilder body = new StringBuilder();

		if(!TextUtils.isEmpty(message.getSubject())){
			body.append(message.getSubject()).append("\n");
		}

		if(TextUtils.isEmpty(message.getBody())){
			if(message.hasAttachments()){
				// With exactly one attachment the branches are tested in order, so a GIF that also
				// counts as an image gets the GIF label. Link attachments show their location
				// rather than a resource string.
				if(message.getAttachments().size() == 1){
					Attachment attachment = message.getAttachments().getAttachment(0);

					if(attachment.isGif()){
						body.append(resources.getString(R.string.new_gif));
					}else if(attachment.isPdfType()){
						body.append(resources.getString(R.string.new_pdf));
					}else if(attachment.isImageType()){
						body.append(resources.getString(R.string.new_picture));
					}else if(attachment.isAudioType()){
						body.append(resources.getString(R.string.new_audio));
					}else if(attachment.isVideoType()){
						body.append(resources.getString(R.string.new_video));
					}else if(attachment.isVCard()){
						body.append(resources.getString(R.string.new_contact));
					}else if(attachment.isLinkType()){
						body.append(attachment.getLinkLocation());
					}else {
						body.append(resources.getString(R.string.new_attachment));
					}
				}else{
					body.append(resources.getString(R.string.new_attachments));
				}
			}else{
				body.append(resources.getString(R.string.new_message));
			}
		}else{
			String mBody = message.getBody();
			mBody = IroniconsHelper.removeIronicons(mBody);
			body.append(mBody);
		}
		return body.toString();
	}

	/**
	 * Selects box 1 rows with gcm_status 2 dated within the last 86400000 ms, which is 24 hours.
	 * The cutoff is concatenated into the SQL at call time and the ids come back oldest first.
	 */
	static ArrayList<Long> getPendingAcknowledge(Context context) {

		String where = "box=? AND gcm_status=? AND date>" + (System.currentTimeMillis() - 86400000L);
		String[] whereArgs = new String[]{String.valueOf(1), String.valueOf(2)};

		Cursor cursor = context.getContentResolver().query(ThreadContract.CONTENT_URI, new String[]{"_id"}, where, whereArgs, "date ASC");
		ArrayList<Long> ids = new ArrayList<>();
		if(cursor != null){
			while(cursor.moveToNext()){
				ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Rows in box 7 or 5 whose gcm_status is none of the seven listed values, returned in
	 * ascending date order.
	 */
	static ArrayList<Long> getPendingLegacyMessages(Context context) {

		String where = "(box=? OR box=?) AND gcm_status!=? AND gcm_status!=? AND gcm_status!=? AND gcm_status!=? AND gcm_status!=? AND gcm_status!=? AND gcm_status!=?";
		String[] whereArgs = new String[]{String.valueOf(7), String.valueOf(5), String.valueOf(603), String.valueOf(606), String.valueOf(609), String.valueOf(4), String.valueOf(2), String.valueOf(11), String.valueOf(6)};

		Cursor cursor = context.getContentResolver().query(ThreadContract.CONTENT_URI, new String[]{"_id"}, where, whereArgs, "date ASC");
		ArrayList<Long> ids = new ArrayList<>();
		if(cursor != null){
			while(cursor.moveToNext()){
				ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Rows in box 6, 0 or 2 whose gcm_status is 1, 600 or 602. Ids are returned oldest first, and
	 * the list is empty when the cursor is null.
	 */
	static ArrayList<Long> getPendingMessages(Context context) {
		String where = "(box=? OR box=? OR box=?) AND (gcm_status=? OR gcm_status=? OR gcm_status=?)";
		String[] whereArgs = new String[]{String.valueOf(6), String.valueOf(0), String.valueOf(2), String.valueOf(1), String.valueOf(600), String.valueOf(602)};
		Cursor cursor = context.getContentResolver().query(ThreadContract.CONTENT_URI, new String[]{"_id"}, where, whereArgs, "date ASC");
		ArrayList<Long> ids = new ArrayList<>();
		if(cursor != null){
			while(cursor.moveToNext()){
				ids.add(cursor.getLong(cursor.getColumnIndex("_id")));
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * Returns 1 when the cursor is null or the message row is missing. The finally block closes
	 * the cursor even on the early return.
	 */
	public static int getStatus(Context context, long messageId) {
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(messageId)), new String[]{"gcm_status"}, null, null, null);
		try{
			if(cursor != null){
				if(cursor.moveToFirst()){
					return cursor.getInt(cursor.getColumnIndex("gcm_status"));
				}
			}
		}finally {
			if(cursor !=  null){
				cursor.close();
			}
		}
		return 1;
	}

	/**
	 * Same lookup pattern as generateThreadId but against GET_THREAD_URI, with -1 for a null list,
	 * no cursor or no row.
	 */
	public static long getThreadId(final Context context, final ContactList contactList){
		if(contactList == null){
			return -1L;
		}
		Cursor cursor = context.getContentResolver().query(ConversationContract.GET_THREAD_URI.buildUpon().appendQueryParameter("thread_id_param", contactList.getThreadNumbers()).build(), new String[]{"_id"}, null, null, null);
		long id = -1L;
		if (cursor != null) {
            if(cursor.moveToFirst()){
                id = cursor.getLong(cursor.getColumnIndex("_id"));
            }
            cursor.close();
		}
		return id;
	}

	/**
	 * An empty thread body falls back to the attachment label when attachments exist, and
	 * otherwise to the generic new-message label.
	 */
	static String getThreadsBody(Resources resources, ConversationContainer conversationContainer){
		if(TextUtils.isEmpty(conversationContainer.getBody())) {
			if(conversationContainer.hasAttachments()){
				return resources.getString(R.string.new_attachment);
			}
			return resources.getString(R.string.new_message);
		}else{
			return conversationContainer.getBody();
		}
	}

	/**
	 * A single ContactEmail anywhere in the list is enough to return true.
	 */
	private static boolean hasEmailRecipients(MessageContainer message) {
		for(Contact contact : message.getContactList()){
			if(contact instanceof ContactEmail){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts rows in the threads table directly through DbHelper, without going through the
	 * content provider.
	 */
	static boolean hasMessages(Context context) {
		SQLiteDatabase database = DbHelper.getInstance(context).getWritableDatabase();

		long number = DatabaseUtils.queryNumEntries(database, "threads");
		return number > 0;
	}

	/**
	 * Every attachment counts except link and web types. This is the receive-side check used by
	 * isMms and the single-SMS checks.
	 */
	private static boolean hasMmsAttachments(MessageContainer message) {
		for(Attachment attachment : message.getAttachments()){
			if(!attachment.isLinkType() && !attachment.isWebType()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Send-side check. An attachment is skipped when it is a map, a link, already uploaded or a
	 * WEB_LINK type, and any other attachment forces MMS.
	 */
	private static boolean hasMmsAttachmentsForSend(MessageContainer message) {
		for(Attachment attachment : message.getAttachments()){
			if(!attachment.isMapType() && !attachment.isLinkType() && attachment.getStatus() != Attachment.Status.UPLOADED && attachment.getType() != Attachment.Type.WEB_LINK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Treats any char above 127 as non-ASCII, so a single accented letter makes the whole body
	 * fail.
	 */
	private static boolean isAllASCII(String body) {
		for(int i=0;i<body.length();i++){
			if (body.charAt(i) > 127){
				return false;
			}
		}
		return true;
	}

	/**
	 * A row counts as a duplicate only when transaction id, composed sender and mailbox all match.
	 * Messages without a transaction id are never duplicates.
	 */
	static boolean isDuplicate(Context context, MessageContainer message) {
		if(TextUtils.isEmpty(message.getTransactionId())){
			return false;
		}

		String selection = "trans_id=? AND sender=? AND box=?";
		String[] args = new String[]{message.getTransactionId(), message.getSender().composeForDb(), String.valueOf(message.getMailbox())};

		Cursor cursor = context.getContentResolver().query(ThreadContract.CONTENT_URI, new String[]{"_id"}, selection, args, null);
		boolean exists = false;
		if(cursor != null) {
			try {
				exists = cursor.getCount()>0;
			}finally {
				cursor.close();
			}
		}
		return exists;
	}

	/**
	 * Null counts as empty. Any attachment, body, subject or content location makes the message
	 * non-empty.
	 */
	public static boolean isEmpty(MessageContainer messageContainer) {

		if(messageContainer == null){
			return true;
		}else if(messageContainer.hasAttachments()){
			return false;
		}else if(!TextUtils.isEmpty(messageContainer.getBody())){
			return false;
		}else if(!TextUtils.isEmpty(messageContainer.getSubject())){
			return false;
		}else if(!TextUtils.isEmpty(messageContainer.getContentLocation())){
			return false;
		}
		return true;
	}

	/**
	 * More than one recipient, an email recipient, a subject, non-ASCII text or ironicons all
	 * force MMS regardless of attachments. If none of these apply, a multi-segment body becomes
	 * MMS only when the long-MMS preference is on.
	 */
	static boolean isMms(Context context, MessageContainer messageContainer, boolean isSending){
		if(!isAllASCII(messageContainer.getBody()) || hasEmailRecipients(messageContainer) || !TextUtils.isEmpty(messageContainer.getSubject()) || messageContainer.getContactList().size() > 1 || IroniconsHelper.hasIronicons(messageContainer.getBody())){
			return true;
		}
		if(isSending){
            //When sending, map, link, text-only and web link attachments don't need MMS
            if(hasMmsAttachmentsForSend(messageContainer)){
                return true;
            }
        }else {
            //Link and web attachments don't need MMS
            if(hasMmsAttachments(messageContainer)) {
            	return true;
            }
        }
		if(SmsMessage.calculateLength(messageContainer.getBody(), false)[0]> 1){
			return new Preferences(context).getLongMms();
		}
		return false;
	}

	/**
	 * Empty or null text is never a single emoji, so IroniconsHelper is consulted only with
	 * content.
	 */
	static boolean isSingleEmoji(Context context, String body) {
		if(!TextUtils.isEmpty(body)){
			return IroniconsHelper.isSingleEmoji(context, body);
		}
		return false;
	}

	/**
	 * Also sets the message's thread id as a side effect, before the lookup. Unlike isDuplicate,
	 * only the transaction id is matched, and a missing id counts as unique.
	 */
	static boolean isUnique(Context context, MessageContainer message) {
		if(TextUtils.isEmpty(message.getTransactionId())){
			return true;
		}

		message.setThreadId(generateThreadId(context, message.getContactList()));
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(ThreadContract.CONTENT_URI, new String[]{"thread_id"}, "trans_id=?", new String[]{message.getTransactionId()}, null);
			if (cursor == null || cursor.getCount() == 0) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Returns true for a message with no subject and body whose attachments are all WEB_LINK. With
	 * no subject, no body and no attachments at all it also returns true.
	 */
	static boolean isWebLink(MessageContainer messageContainer) {

		if(!TextUtils.isEmpty(messageContainer.getSubject()) || !TextUtils.isEmpty(messageContainer.getBody())){
			return false;
		}

		for(Attachment attachment : messageContainer.getAttachments()){
			if(attachment.getType() != Attachment.Type.WEB_LINK){
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets read=1 through the thread's id path, then writes read=0 through a selection on the base
	 * conversation URI. new Handler() binds to the calling thread's Looper, so this must run on a
	 * thread that has one. Observers are notified 500 ms later.
	 */
	public static void markAsRead(final Context context, final long threadId){
		ContentValues values = new ContentValues();
		values.put("read", 1);

		context.getContentResolver().update(Uri.withAppendedPath(ConversationContract.CONTENT_URI, String.valueOf(threadId)), values, null, null);

		ContentValues conversationValues = new ContentValues();
		conversationValues.put("read", 0);

		String where = "_id=?";

		context.getContentResolver().update(ConversationContract.CONTENT_URI, conversationValues, where, new String[]{String.valueOf(threadId)});

		new Handler().postDelayed(() -> DatabaseObserver.getInstance().markAsRead(threadId), 500);
	}

	/**
	 * The delay is reset and the download request is packed into extras first. A running job
	 * service receives those extras directly; otherwise a job is scheduled under the shared
	 * NETWORK_JOB_SERVICE id, which replaces any pending job with that id.
	 */
	static void processMms(Context context, long messageId){

		new Preferences(context).resetMmsDelay();

		ComponentName serviceComponent = new ComponentName(context, NetworkJobService.class);

		PersistableBundle extras = new PersistableBundle();
		extras.putString("action", "com.evmelia.ironicons.ACTION_FORCE_DOWNLOAD_MMS");
		extras.putLong("com.evmelia.ironicons.message_id", messageId);

		NetworkJobService networkJobService = JobServiceTracker.getInstance().getJobService();
		if(networkJobService != null){
			networkJobService.handleParameters(extras);
			return;
		}

		JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.NETWORK_JOB_SERVICE, serviceComponent);
		builder.setExtras(extras);
		builder.setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(3));
		// This second backoff call replaces the 15000 ms setting above, so the scheduled job uses
		// 30000 ms.
		builder.setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(scheduler != null) {
			scheduler.schedule(builder.build());
		}
	}

	/**
	 * Only flags the message row with deleted=1; the row stays in place, and undeleteMessage
	 * clears the flag.
	 */
	static void queMessageForDelete(Context context, MessageContainer message){
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		context.getContentResolver().update(Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(message.getId())), values, null, null);
	}

	/**
	 * Writes deleted=1 twice: once through the thread's id path and once through an _id selection
	 * on the base conversation URI. undeleteThread mirrors both writes with 0.
	 */
	static void queThreadForDelete(Context context, long threadId){
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		context.getContentResolver().update(Uri.withAppendedPath(ConversationContract.CONTENT_URI, String.valueOf(threadId)), values, null, null);

		ContentValues conversationValues = new ContentValues();
		conversationValues.put("deleted", 1);

		context.getContentResolver().update(ConversationContract.CONTENT_URI, conversationValues, "_id=?", new String[]{String.valueOf(threadId)});
	}

	/**
	 * Static synchronized, so it shares the class lock with saveInt; the nested calls re-enter
	 * that lock. Drafts bypass the blocking and splitting steps. The sender is checked first,
	 * except when it is self, and then the recipient list and sender once their extras are loaded.
	 */
	static synchronized boolean save(Context context, MessageContainer message, boolean notify){

		if(isEmpty(message)){
			return false;
		}
		if (message.isDraft()){
			return saveInt(context, message, notify);
		}

		Contact senderExtras = Contacts.getContactExtras(context, message.getSender());
		if(!senderExtras.isSelf() && senderExtras.isBlocked()){
			return false;
		}
		Contacts.getContactExtras(context, message.getContactList());
		if(message.getContactList().isBlocked() || message.getSender().isBlocked()){
			return false;
		}
		LinkHelper.parseLinks(context, message);

		boolean hasText = !TextUtils.isEmpty(message.getSubject()) || !TextUtils.isEmpty(message.getBody());

		AttachmentList extrasToSeperate = new AttachmentList();

		for (Attachment attachment : message.getAttachments()){
			if(attachment.isLinkType()){
				//don't separate links
				continue;
			}
			extrasToSeperate.addAttachment(attachment);
		}

		// With no text, the first non-link attachment stays on the main row so that row is not
		// empty. For example, two images and no text give a main row holding image one and a split
		// row holding image two.
		if(!hasText && extrasToSeperate.size() > 0){
			Attachment textOnlyAttachment = extrasToSeperate.getAttachment(0);
			extrasToSeperate.removeAttachment(textOnlyAttachment);
		}
		message.removeAttachments(extrasToSeperate);

		// The main message is saved with only its link attachments, plus the kept first attachment
		// when there is no text.
		boolean result = saveInt(context, message, notify);

		// Each split row copies the parent's recipients, sender, expiry, status and read state,
		// with its date offset by 1, 2, … ms to keep it ordered after the parent. The overall
		// result is false if any save fails.
		if(extrasToSeperate.size() + (hasText?1:0) > 0) {
			int timeExtra = 1;
			for(Attachment attachment : extrasToSeperate){
				MessageContainer split = new MessageContainer();
				split.addAttachment(attachment);
				split.setContactList(message.getContactList());
				split.setLegacyId(message.getLegacyId());
				split.setSender(message.getSender());
				split.setDate(message.getDate()+timeExtra);
				split.setExpiry(message.getExpiry());

				if(attachment.isWebLink()){
					if(MessageContainer.Mailbox.isInbox(message.getMailbox())){
						split.setMailbox(MessageContainer.Mailbox.LINK_INBOX);
					}else{
						split.setMailbox(MessageContainer.Mailbox.LINK_OUTBOX);
					}
				}else{
					split.setMailbox(message.getMailbox());
				}

				split.setStatus(message.getStatus());
				split.setReadStatus(message.getReadStatus());
				result = saveInt(context, split, notify) && result;
				timeExtra++;
			}
		}

		// The split attachments are put back on the caller's object, and every attachment is
		// restamped with the final thread id.
		message.addAttachments(extrasToSeperate);

		message.setThreadId(MessageHelper.generateThreadId(context, message.getContactList()));

		for(Attachment attachment : message.getAttachments()){
			attachment.setThreadId(message.getThreadId());
			AttachmentHelper.updateAttachment(context, attachment);
		}
		return result;
	}

	/**
	 * For non-drafts, a "#nsfw" tag anywhere in the body, in any case, marks every attachment, and
	 * a transaction id is generated when missing. The broadcast query parameter carries notify to
	 * the provider.
	 */
	private static synchronized boolean saveInt(final Context context, MessageContainer message, boolean notify){

		if(isEmpty(message)){
			return false;
		}else if(!message.isDraft()) {

			boolean isNsfw = message.getBody() != null && message.getBody().toLowerCase().contains("#nsfw");
			for(Attachment attachment : message.getAttachments()){
				attachment.setNsfw(isNsfw);
			}

			if (TextUtils.isEmpty(message.getTransactionId())) {
				message.setTransactionId(MessageHelper.generateTransactionId());
			}
		}

		ContactList contactList = message.getContactList();

		ContentValues values = new ContentValues();
		values.put("thread_id", message.getThreadId());
		values.put("box", message.getMailbox());

		values.put("trans_id", message.getTransactionId());
		values.put("content_location", message.getContentLocation());
		values.put("mms_expiry", message.getExpiry());
		values.put("recipients", contactList.getListNamesForDb());
		values.put("subject", message.getSubject());
		values.put("numbers", message.getThreadNumbers());
		values.put("sender", message.getSender().composeForDb());
		values.put("text", message.getBody());
		values.put("attachments", message.hasAttachments() ? 1 : 0);
		values.put("size", message.getSize());
		values.put("date", message.getDate());
		values.put("gcm_status", message.getStatus());
		values.put("deleted", 0);
		values.put("read", message.getReadStatus());
		values.put("mms_links", message.getMmsLinks());
		values.put("legacy_id", message.getLegacyId());

		Uri inserted = context.getContentResolver().insert(ThreadContract.CONTENT_URI.buildUpon().appendQueryParameter("broadcast", notify?"true":"false").build(), values);

		// A null insert result means nothing was written, so attachments are left untouched.
		if(inserted == null){
			return false;
		}

		long id = ContentUris.parseId(inserted);
		message.setMessageId(id);
		// The thread id is re-resolved after the insert so the attachments below get the thread
		// the row belongs to.
		message.setThreadId(MessageHelper.generateThreadId(context, message.getContactList()));

		boolean update = false;
		for(Attachment attachment : message.getAttachments()){
			attachment.setMessageId(id);
			attachment.setDate(message.getDate());
			attachment.setThreadId(message.getThreadId());
			// Draft attachments get status 2; if any other is not yet downloaded, a download is
			// started below, but only when notify is set.
			if(message.isDraft()){
				attachment.setStatus(Attachment.Status.DRAFT);
			}else {
				AttachmentHolder.getInstance(context).addAttachment(context, attachment);
				if(update || !attachment.isDownloaded()) {
					update = true;
				}
			}
			AttachmentHelper.updateAttachment(context, attachment);
		}

		// The legacy copy runs on a new thread only for notified non-draft saves, and any
		// exception it throws is swallowed.
		if(new Preferences(context).getSyncLegacy()){
			if(notify && !message.isDraft()){
				new Thread(() -> {
					try{
						LegacyDbWriter.saveLegacy(context, message);
					}catch(Exception e){
						//legacy sync failures are ignored
					}
				}).start();
			}
		}

		if(notify && update){
			AttachmentHelper.download(context);
		}

		return true;
	}

	/**
	 * Resets the MMS delay, then either asks a running job service to refresh its list or
	 * schedules one with a 3-second deadline on any network.
	 */
	public static void send(Context context){
		new Preferences(context).resetMmsDelay();

		NetworkJobService networkJobService = JobServiceTracker.getInstance().getJobService();
		if(networkJobService != null){
			networkJobService.updateList();
			return;
		}

		ComponentName serviceComponent = new ComponentName(context, NetworkJobService.class);

		JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.NETWORK_JOB_SERVICE, serviceComponent);
		builder.setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
		builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(3));
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(scheduler != null) {
			scheduler.schedule(builder.build());
		}
	}

	/**
	 * Builds upload fields, with attachments as a JSON string and the date as text. String.valueOf
	 * turns a null transaction id into the text "null".
	 */
	static ContentValues serialize(Context context, MessageContainer messageContainer) {

		ContentValues contentValues = new ContentValues();

		contentValues.put("recipients", messageContainer.getContactList().composeRecipients(context));
		contentValues.put("group_name", messageContainer.getContactList().getName());
		contentValues.put("subject", messageContainer.getSubject());
		contentValues.put("message_content", messageContainer.getBody());
		contentValues.put("tr_id", String.valueOf(messageContainer.getTransactionId()));
		contentValues.put("attachments", messageContainer.getAttachments().jsonList().toString());
		contentValues.put("date", String.valueOf(messageContainer.getDate()));

		return contentValues;
	}

	/**
	 * The deadline is never earlier than the minimum latency: a delay of 1000 ms gives latency 1 s
	 * and deadline 3 s, while 10000 ms gives 10 s for both. The job is also persisted.
	 */
	static void startNetworkService(final Context context, long delay){
		NetworkJobService networkJobService = JobServiceTracker.getInstance().getJobService();
		if(networkJobService != null){
			networkJobService.updateList();
			return;
		}

		ComponentName serviceComponent = new ComponentName(context, NetworkJobService.class);

		JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.NETWORK_JOB_SERVICE, serviceComponent);

		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setOverrideDeadline(Math.max(delay, TimeUnit.SECONDS.toMillis(3)));
		builder.setMinimumLatency(delay);
		builder.setPersisted(true);
		builder.setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);

		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(scheduler != null) {
			scheduler.schedule(builder.build());
		}
	}

	/**
	 * Only resets the deleted flag, undoing queMessageForDelete.
	 */
	static void undeleteMessage(Context context, MessageContainer message){
		ContentValues values = new ContentValues();
		values.put("deleted", 0);
		context.getContentResolver().update(Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(message.getId())), values, null, null);
	}

	static void undeleteThread(Context context, long threadId){
		ContentValues values = new ContentValues();
		values.put("deleted", 0);
		context.getContentResolver().update(Uri.withAppendedPath(ConversationContract.CONTENT_URI, String.valueOf(threadId)), values, null, null);

		ContentValues conversationValues = new ContentValues();
		conversationValues.put("deleted", 0);

		context.getContentResolver().update(ConversationContract.CONTENT_URI, conversationValues, "_id=?", new String[]{String.valueOf(threadId)});
	}

	/**
	 * An empty message removes the draft for its contacts. Otherwise the status is forced to DRAFT
	 * and the existing draft row, if any, is updated with its id and thread; with no existing row
	 * a new one is inserted with notify off.
	 */
	static void updateDraft(Context context, MessageContainer message){
		if(isEmpty(message)){
			deleteDraft(context, message.getContactList());
		}else {
			message.setStatus(MessageStatus.DRAFT);

			MessageContainer existing = getDraft(context, message.getContactList());
			if (existing == null) {
				saveInt(context, message, false);
			} else {
				message.setMessageId(existing.getId());
				message.setThreadId(existing.getThreadId());
				updateDraftDb(context, message);
			}
		}
	}

	/**
	 * Rewrites every column of the existing row, with gcm_status fixed at 6 and read fixed at 1
	 * for drafts. Attachments are restamped only when the provider reports at least one updated
	 * row.
	 */
	private static void updateDraftDb(final Context context, MessageContainer message){

		ContactList contactList = message.getContactList();
		ContentValues values = new ContentValues();
		values.put("_id", message.getId());
		// With the thread id the provider brings the conversation's row up to the new draft.
		values.put("thread_id", message.getThreadId());
		values.put("box", message.getMailbox());
		values.put("trans_id", message.getTransactionId());
		values.put("content_location", message.getContentLocation());
		values.put("mms_expiry", message.getExpiry());
		values.put("recipients", contactList.getListNamesForDb());
		values.put("subject", message.getSubject());
		values.put("numbers", message.getThreadNumbers());
		values.put("sender", message.getSender().composeForDb());
		values.put("text", message.getBody());
		values.put("attachments", message.hasAttachments() ? 1 : 0);
		values.put("size", message.getSize());
		values.put("date", message.getDate());
		values.put("gcm_status", 6);
		values.put("deleted", 0);
		values.put("read", 1);
		values.put("mms_links", message.getMmsLinks());

		int updated = context.getContentResolver().update(ContentUris.withAppendedId(ThreadContract.CONTENT_URI, message.getId()), values, null, null);

		if(updated == 0){
			return;
		}

		if (message.hasAttachments()) {
			for (Attachment attachment : message.getAttachments()) {
				attachment.setMessageId(message.getId());
				attachment.setThreadId(message.getThreadId());
				attachment.setStatus(Attachment.Status.DRAFT);
				attachment.setDate(message.getDate());

				AttachmentHelper.updateAttachment(context, attachment);
			}
		}
	}

	/**
	 * Writes only legacy_id, by message id.
	 */
	static void updateLegacyId(Context context, MessageContainer message){
		ContentValues values = new ContentValues();
		values.put("legacy_id", message.getLegacyId());

		context.getContentResolver().update(ContentUris.withAppendedId(ThreadContract.CONTENT_URI, message.getId()), values, null, null);
	}

	/**
	 * Updates the message row first, then touches the conversation URI with no values, then
	 * notifies observers and refreshes the badge count. The legacy store is marked read only when
	 * legacy sync is enabled.
	 */
	static void updateReadStatus(Context context, MessageContainer message){
		ContentValues values = new ContentValues();
		values.put("read", message.getReadStatus());
		values.put("_id", message.getId());
		values.put("thread_id", message.getThreadId());

		context.getContentResolver().update(Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(message.getId())), values, null, null);
		context.getContentResolver().update(Uri.withAppendedPath(ConversationContract.CONTENT_URI, String.valueOf(message.getThreadId())), null, null, null);
		DatabaseObserver.getInstance().updateStatus(message);

		Notifications.getBadgeCount(context);
		if(new Preferences(context).getSyncLegacy()){
			LegacyDbWriter.markAsRead(context, message);
		}
	}

	/**
	 * Persists status, retry delay and mailbox together, then notifies observers with the same
	 * message object.
	 */
	public static void updateStatus(Context context, MessageContainer message){
		ContentValues values = new ContentValues();
		values.put("gcm_status", message.getStatus());
		values.put("retry_delay", message.getRetryDelay());
		values.put("box", message.getMailbox());

		context.getContentResolver().update(Uri.withAppendedPath(ThreadContract.CONTENT_URI, String.valueOf(message.getId())), values, null, null);
		DatabaseObserver.getInstance().updateStatus(message);
	}

	/**
	 * Same as send except that the MMS delay is not reset: a running service refreshes its list,
	 * and otherwise a job is scheduled with a 3-second deadline.
	 */
	static void startNetworkService(final Context context){

		NetworkJobService networkJobService = JobServiceTracker.getInstance().getJobService();
		if(networkJobService != null){
			networkJobService.updateList();
			return;
		}

		ComponentName serviceComponent = new ComponentName(context, NetworkJobService.class);

		JobInfo.Builder builder = new JobInfo.Builder(JobBuilderIds.NETWORK_JOB_SERVICE, serviceComponent);

		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setOverrideDeadline(TimeUnit.SECONDS.toMillis(3));
		builder.setBackoffCriteria(15000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL);

		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(scheduler != null) {
			scheduler.schedule(builder.build());
		}
	}
}
