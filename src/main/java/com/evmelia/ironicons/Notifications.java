/*
 * Builds and posts the app's Android notifications for incoming and sent messages, plus one-off
 * notices for registration success or failure. Posting a message starts in the two-argument
 * notify, which asks ML Kit Smart Reply for suggestions for other people's messages and then
 * passes them to the three-argument notify. That method loads contact extras and chooses a
 * notification channel: one per contact, one per group, or the shared master channel. It then
 * checks preferences and ActivityTracker and builds a MessagingStyle from up to 25 recent messages
 * of the conversation. It adds mark-read, reply, voice and read-aloud actions, posts under the
 * thread id, and may vibrate itself and schedule a Bluetooth speak job. Apart from the constant
 * ids and the vibration pattern, the class holds no state.
 */
package com.evmelia.ironicons;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.google.mlkit.nl.smartreply.SmartReply;
import com.google.mlkit.nl.smartreply.SmartReplyGenerator;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.google.mlkit.nl.smartreply.TextMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Notifications {
    /**
     * Id of the shared master channel. The three-argument notify falls back to it, and the
     * registration notices post on it.
     */
    static final String NEW_MESSAGE_CHANNEL_ID = "ironicons_message_channel";
    /**
     * Builder channel id used below API 26 when a thread's notification is being updated rather
     * than newly shown.
     */
    private static final String NEW_MESSAGE_POPUP_CHANNEL_ID = "ironicons_message_popup";

    /**
     * Fixed notification ids for the registration notices, so a repeated notice replaces the
     * earlier one instead of stacking.
     */
    private static final int REGISTRATION_COMPLETE = 5560;
    private static final int REGISTRATION_ERROR = 5561;

    /**
     * RemoteInput key under which the reply action returns the typed or chosen reply text to
     * NotificationService.
     */
    static final String VOICE_REPLY_KEY = "voice_reply_key";

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private Notifications() {
    }

    static void cancelNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * Uses the same (int) cast of the thread id that notify posts under, so it removes that
     * thread's notification.
     */
    static void dismissNotification(Context context, long threadId) {
        NotificationManagerCompat.from(context).cancel((int) threadId);
    }

    /**
     * Queries the _id column of conversations whose read column is not 0, then closes the cursor.
     */
    static void getBadgeCount(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "read!=?";
        String selectionArgs[] = new String[]{String.valueOf(0)};
        String projection[] = new String[]{"_id"};
        Cursor threads = resolver.query(ConversationContract.CONTENT_URI, projection,
                selection, selectionArgs, null);
        if (threads != null) {
            threads.close();
        }
    }

    /**
     * Joins subject and body with a newline when both are present. When one is empty, the other is
     * returned alone, so an empty subject gives the plain body.
     */
    private static String getBody(MessageContainer message) {
        if (TextUtils.isEmpty(message.getSubject())) {
            return message.getBody();
        }
        if (TextUtils.isEmpty(message.getBody())) {
            return message.getSubject();
        }
        return message.getSubject() + "\n" + message.getBody();
    }

    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel getChannel(Context context, Contact contact, boolean toneUpdated) {
        boolean customTone = toneUpdated || !TextUtils.isEmpty(contact.getRingtone());
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Called before the null check on the manager so that the master channel exists whenever a
        // fallback to it is needed.
        NotificationChannel defaultChannel = getMasterChannel(context);
        String channelId;
        if (contact.isSelf()) {
            // The channel id for the user's own messages is the localized label itself, while
            // other contacts use their sort key.
            channelId = context.getResources().getString(R.string.sent_messages);
        } else {
            channelId = contact.composeForSort();
        }
        if (notificationManager == null) {
            return null;
        }
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            if (contact.isSelf()) {
                channel = new NotificationChannel(
                        channelId, context.getResources().getString(R.string.sent_messages),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getResources().getString(R.string.sent_messages));
                channel.setSound(
                        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                File.pathSeparator + File.separator + File.separator +
                                context.getPackageName() + "/raw/send_sound"),
                        getChannelAudioAttrs().build());
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
                return channel;
            }
            if (!customTone) {
                return defaultChannel;
            }
            channel = new NotificationChannel(
                    channelId, contact.getName(context), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(
                    String.format(
                            context.getResources().getString(R.string.notification_sound),
                            contact.getName(context)));
            Preferences preferences = new Preferences(context);
            // If the sound preference is off, the channel is silent (null sound). Otherwise it
            // uses the contact's ringtone, or the app-wide ringtone when the contact has none.
            channel.setSound(
                    preferences.getNotifySound() ? TextUtils.isEmpty(contact.getRingtone()) ?
                            new Preferences(context).getRingtone()
                            : Uri.parse(contact.getRingtone()) : null,
                    getChannelAudioAttrs().build());
            channel.enableLights(preferences.getNotifyLights());
            channel.setLightColor(contact.getLedColor(context));
            channel.enableVibration(true);
            // Vibration is enabled but the pattern waits 0 ms and vibrates 0 ms, so the channel
            // itself gives no felt buzz. notify vibrates on its own with the chosen pattern after
            // posting.
            channel.setVibrationPattern(new long[]{0, 0});
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * Shared by every channel created here, marking their sounds as instant-communication
     * notification sonification.
     */
    private static AudioAttributes.Builder getChannelAudioAttrs() {
        AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
        audioAttributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
        return audioAttributes;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel getMasterChannel(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        NotificationChannel channel = notificationManager
                .getNotificationChannel(NEW_MESSAGE_CHANNEL_ID);
        if (channel == null) {
            channel = new NotificationChannel(
                    NEW_MESSAGE_CHANNEL_ID,
                    context.getResources().getString(R.string.new_message),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getResources().getString(R.string.new_message));

            Preferences preferences = new Preferences(context);
            channel.setSound(preferences.getRingtone(), getChannelAudioAttrs().build());
            channel.enableLights(preferences.getNotifyLights());
            channel.setLightColor(preferences.getLedColor(context));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 0});
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    @NonNull
    private static Person getPerson(
            Context context, Contact contact, Options iconOptions) {
        Bitmap icon = BitmapRepository.get().decodeContact(context, contact, iconOptions);
        Person.Builder person = new Person.Builder()
                .setIcon(IconCompat.createWithBitmap(icon))
                .setName(contact.getName(context))
                .setKey(contact.getLookupKey());
        Uri contactUri = contact.getContactUri();
        if (contactUri != null && !TextUtils.isEmpty(contactUri.toString())) {
            person.setUri(contactUri.toString());
        } else if (contact instanceof ContactPhone || contact instanceof ContactCode) {
            person.setUri("tel:" + contact.composeForSend(context));
        } else if (contact instanceof ContactEmail) {
            person.setUri("mailto:" + contact.composeForSend(context));
        }
        return person.build();
    }

    /**
     * True only when the default Bluetooth adapter exists and is enabled, and audio is routed over
     * A2DP or SCO.
     */
    private static boolean isBluetoothAvailable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean result = false;
        if (adapter != null && adapter.isEnabled()) {
            AudioManager audioManager = (AudioManager)
                    context.getSystemService(Context.AUDIO_SERVICE);
            result = audioManager != null
                    && (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn());
        }
        return result;
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager =
                (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Schedules SpeakIntentService through JobScheduler with the message id in the extras, so the
     * message can be read aloud over Bluetooth audio. Nothing is scheduled in car UI mode or when
     * no Bluetooth audio route is active.
     */
    private static void notifyBluetooth(Context context, MessageContainer threadContainer) {
        if (isCarUiMode(context)) {
            return;
        }
        if (isBluetoothAvailable(context)) {
            PersistableBundle bundle = new PersistableBundle();
            bundle.putLong("com.evmelia.ironicons.message_id", threadContainer.getId());
            ComponentName serviceName = new ComponentName(context, SpeakIntentService.class);
            // All Bluetooth jobs share the JobBuilderIds.BLUETOOTH id, so scheduling again
            // replaces a pending job rather than adding another.
            JobInfo.Builder jobBuilder = new JobInfo.Builder(JobBuilderIds.BLUETOOTH, serviceName);
            jobBuilder.setExtras(bundle);
            // Override deadline of 3000 ms, so the job runs within about three seconds even if
            // other constraints are unmet.
            jobBuilder.setOverrideDeadline(3000);

            JobScheduler scheduler = (JobScheduler) context
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.schedule(jobBuilder.build());
            }
        }
    }

    /**
     * The user's own messages post right away without suggestions. For others, the post waits for
     * the on-device smart-reply result; a failed suggestion call posts without suggestions.
     */
    public static void notify(Context context, MessageContainer message) {
        if (message.getSender().isSelf()) {
            notify(context, message, new CharSequence[]{});
        } else {
            SmartReplyGenerator smartReplyGenerator = SmartReply.getClient();
            List<TextMessage> conversation = new ArrayList<>();
            long timestamp = message.getDate();
            // The model sees a one-message conversation. The remote user id is the sender's sort
            // key and the timestamp is the message date.
            TextMessage textMessage = TextMessage.createForRemoteUser(getBody(message), timestamp,
                    message.getSender().composeForSort());
            conversation.add(textMessage);
            smartReplyGenerator.suggestReplies(conversation)
                    .addOnSuccessListener(result -> {
                        ArrayList<String> suggestions = new ArrayList<>();
                        // Suggestions are used only when the status is success and the list is
                        // non-empty. In every other case an empty array is passed on, and the
                        // notification still posts.
                        if (result.getStatus() == SmartReplySuggestionResult.STATUS_SUCCESS
                                && result.getSuggestions().size() > 0) {
                            for (SmartReplySuggestion suggestion : result.getSuggestions()) {
                                suggestions.add(suggestion.getText());
                            }
                        }
                        // Copies the strings into a CharSequence array because
                        // RemoteInput.setChoices takes an array.
                        CharSequence replySuggestions[] = new CharSequence[suggestions.size()];
                        for (int i = 0; i < suggestions.size(); i++) {
                            replySuggestions[i] = suggestions.get(i);
                        }
                        notify(context, message, replySuggestions);
                    })
                    .addOnFailureListener(e -> notify(context, message, new CharSequence[]{}));
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    static NotificationChannel getChannel(Context context, ContactList contactList,
                                          boolean toneUpdated) {
        if (contactList.size() == 1) {
            return getChannel(context, contactList.get(0), toneUpdated);
        }

        boolean customTone = toneUpdated || !TextUtils.isEmpty(contactList.getRingtone());
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        NotificationChannel defaultChannel = getMasterChannel(context);
        String channelId = contactList.composeForSort();
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            if (!customTone) {
                return defaultChannel;
            }
            channel = new NotificationChannel(
                    channelId,
                    contactList.getTitleName(context, true, contactList.size()),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(
                    String.format(
                            context.getResources().getString(R.string.notification_sound),
                            contactList.getTitleName(context, true, contactList.size())));
            Preferences preferences = new Preferences(context);
            channel.setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    getChannelAudioAttrs().build());
            channel.enableLights(preferences.getNotifyLights());
            channel.setLightColor(contactList.getLedColor(context));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 0});
            channel.setShowBadge(true);
            notificationManager.createNotificationChannel(channel);
        }
        return channel;
    }

    /**
     * On API 26 and up, ensures the master channel exists before posting on its id. The notice
     * opens MainActivity and cancels itself when tapped.
     */
    static void notifyRegistrationComplete(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            getMasterChannel(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NEW_MESSAGE_CHANNEL_ID);
        Resources res = context.getResources();
        builder.setSmallIcon(R.drawable.ic_stat_ironicons)
                .setColor(res.getColor(R.color.ironicons_purple))
                .setTicker(res.getString(R.string.registration_complete))
                .setContentTitle(context.getString(R.string.registration_complete))
                .setContentText(context.getString(R.string.registration_complete_content))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.registration_complete_content)))
                .setDefaults(-1)
                .setAutoCancel(true);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_ironicon_large);
        builder.setLargeIcon(icon);

        Intent viewMessages = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, viewMessages,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(REGISTRATION_COMPLETE, builder.build());
    }

    /**
     * Same layout as the completion notice but without setDefaults. It uses its own id, and its
     * tap intent carries a failure action so MainActivity can tell it apart.
     */
    static void notifyRegistrationError(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            getMasterChannel(context);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NEW_MESSAGE_CHANNEL_ID);
        Resources res = context.getResources();
        builder.setSmallIcon(R.drawable.ic_stat_ironicons)
                .setColor(res.getColor(R.color.ironicons_purple))
                .setTicker(res.getString(R.string.registration_error))
                .setContentTitle(context.getString(R.string.registration_error))
                .setContentText(context.getString(R.string.registration_error_content))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.registration_error_content)))
                .setAutoCancel(true);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_ironicon_large);
        builder.setLargeIcon(icon);

        Intent viewMessages =
                new Intent(context, MainActivity.class)
                        .setAction("com.evmelia.ironicons.ACTION_REGISTRATION_FAIL");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, viewMessages,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A failure to post is logged through ErrorLogger instead of being thrown to the caller.
        try {
            notificationManager.notify(REGISTRATION_ERROR, builder.build());
        } catch (Exception e) {
            ErrorLogger.startLogger(context, e);
        }
    }

    @SuppressLint("InlinedApi")
    public static void notify(Context context, MessageContainer threadContainer,
                              CharSequence[] smartReplies) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        NotificationManager systemNotifManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (threadContainer == null || threadContainer.getSender() == null
                || systemNotifManager == null) {
            return;
        }

        ContactList contactList = threadContainer.getContactList();
        // Contact extras such as mute, block, ringtone and vibration settings are loaded for both
        // the list and the sender before any check reads them.
        contactList = Contacts.getContactExtras(context, contactList);
        Contact remoteContact = Contacts.getContactExtras(context, threadContainer.getSender());
        if (remoteContact instanceof ContactNull
                || remoteContact.isMuted() || remoteContact.isBlocked()
                || (contactList.size() > 1 && (contactList.isMuted() || contactList.isBlocked()))) {
            return;
        }

        Preferences preferences = new Preferences(context);
        // Starts from the user's vibration preference; the user's own messages never vibrate.
        boolean vibrate = !remoteContact.isSelf() && preferences.getNotifyVibrate();
        boolean silent = false;

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = null;
            if (remoteContact.isSelf()) {
                channel = Notifications.getChannel(context, remoteContact, false);
            } else {
                // Group messages use the group channel. If that is null, the sender's channel and
                // then the master channel are tried.
                channel = Notifications.getChannel(context, contactList, false);
            }
            if (channel == null) {
                channel = Notifications.getChannel(context, remoteContact, false);
                if (channel == null) {
                    channel = getMasterChannel(context);
                }
                if (channel == null) {
                    return;
                }
            }
            channelId = channel.getId();
            // On API 26 and up, the channel's vibration setting must also allow it. The user's
            // own messages never vibrate.
            vibrate = vibrate && channel.shouldVibrate();
            // Any filter stronger than INTERRUPTION_FILTER_ALL (priority only, none or alarms)
            // counts as silent. That blocks the manual vibration and marks the post as an update.
            // INTERRUPTION_FILTER_UNKNOWN (0) is not silent.
            silent = systemNotifManager.getCurrentInterruptionFilter()
                    > NotificationManager.INTERRUPTION_FILTER_ALL;
            Uri uri = channel.getSound();
            // Grants System UI read access to the channel's sound URI so it can play it. Any
            // exception, for example on a null URI, is ignored and posting continues.
            try {
                context.grantUriPermission("com.android.systemui", uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception ignored) {
            }
        }

        // With general notifications off, only GCM-mailbox messages still notify, and only when
        // the app's own notification preference is on.
        if (!preferences.getNotify()) {
            if (!MessageContainer.Mailbox.isGcm(threadContainer.getMailbox())
                    || !preferences.getIroniconsNotifications()) {
                return;
            }
        }
        Resources r = context.getResources();
        if (ActivityTracker.getInstance().isRunning()) {
            return;
        }

        // A post counts as an update when the user is in silent mode, the message is the user's
        // own, or (API 23 and up) a notification with this thread's id is already showing. Updates
        // get default priority instead of max.
        boolean updateActiveNotification = silent || threadContainer.getSender().isSelf();
        if (Build.VERSION.SDK_INT >= 23) {
            for (StatusBarNotification statusBarNotification
                    : systemNotifManager.getActiveNotifications()) {
                if (statusBarNotification.getId() == threadContainer.getThreadId()) {
                    updateActiveNotification = true;
                    break;
                }
            }
        }

        int importance = updateActiveNotification ? NotificationCompat.PRIORITY_DEFAULT
                : NotificationCompat.PRIORITY_MAX;
        String notificationChannel = updateActiveNotification ? NEW_MESSAGE_POPUP_CHANNEL_ID
                : NEW_MESSAGE_CHANNEL_ID;

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, notificationChannel);
        // On API 26 and up, the channel chosen above replaces the builder's initial id, so the
        // popup id matters only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }
        builder.setWhen(threadContainer.getDate());
        builder.setSmallIcon(R.drawable.ic_stat_ironicons)
                .setColor(context.getResources().getColor(R.color.ironicons_purple));

        Options iconOptions = new Options();
        iconOptions.width = r.getDimensionPixelSize(R.dimen.notification_remote_contact_size);
        iconOptions.height = r.getDimensionPixelSize(R.dimen.notification_remote_contact_size);
        iconOptions.round = true;
        iconOptions.crop = true;
        iconOptions.fitExact = true;

        // Picks the avatar background from the sender's name hash. For example, a hash of -7 with
        // five colors gives abs(-7) % 5 = 2, the third color. The same name always maps to the
        // same color.
        iconOptions.backgroundColor = ContactHelper.BACKGROUND_COLORS[
                Math.abs(remoteContact.getName(context).hashCode())
                        % ContactHelper.BACKGROUND_COLORS.length];

        // The large icon is decoded for the whole contact list, while the messaging-style avatars
        // below use per-sender Persons.
        Bitmap largeIcon = BitmapRepository.get().decodeContacts(context, contactList, iconOptions);
        builder.setLargeIcon(largeIcon);

        builder.setAutoCancel(true);

        builder.setPriority(importance);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        builder.setContentTitle(threadContainer.getContactList()
                .getTitleName(context, false, threadContainer.getContactList().size()));

        // Only the current message's attachments are checked. If any is an image or video, every
        // history entry below uses its raw body instead of the formatted notification body.
        boolean hasMedia = false;
        for (Attachment attachment : threadContainer.getAttachments()) {
            if (attachment.isImageType() || attachment.isVideoType()) {
                hasMedia = true;
                break;
            }
        }

        builder.setContentText(MessageHelper.getNotificationBody(r, threadContainer))
                .setSmallIcon(R.drawable.ic_stat_ironicons)
                .setLargeIcon(largeIcon);

        // Sets the lock-screen public version, which shows only the app icon and a generic
        // new-message title.
        fillPublicVersion(builder, context, channelId);
        Person person = getPerson(context, threadContainer.getSender(), iconOptions);
        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(person);
        // Marked as a group conversation for more than one contact, and the title uses the short
        // form for one-to-one threads.
        messagingStyle.setGroupConversation(threadContainer.getContactList().size() > 1)
                .setConversationTitle(threadContainer.getContactList()
                        .getTitleName(context, threadContainer.getContactList().size() < 2,
                                threadContainer.getContactList().size()));

        Intent markReadIntent = new Intent(context, NotificationService.class)
                .putExtra("com.evmelia.ironicons.message_id", threadContainer.getId())
                .setAction("com.evmelia.ironicons.MARK_AS_READ");
        // All PendingIntents for a thread share the thread id as request code. They differ by
        // action or component, so they remain separate intents. FLAG_UPDATE_CURRENT refreshes
        // their extras on each new message. Only the reply one is mutable, for the typed text.
        PendingIntent markReadPendingIntent = PendingIntent.getService(
                context.getApplicationContext(),
                (int) threadContainer.getThreadId(), markReadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Semantic action 2 marks this as the mark-as-read action. Using the same PendingIntent as
        // the delete intent means swiping the notification away also marks the message read.
        builder.addInvisibleAction(
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_mark_read,
                        r.getString(R.string.mark_as_read),
                        markReadPendingIntent)
                        .setSemanticAction(2)
                        .setShowsUserInterface(false)
                        .build());
        builder.setDeleteIntent(markReadPendingIntent);

        Intent replyIntent = new Intent(context.getApplicationContext(), NotificationService.class)
                .putExtra("com.evmelia.ironicons.contact_list", threadContainer.getContactList())
                .putExtra("com.evmelia.ironicons.message_id", threadContainer.getId())
                .setAction("com.evmelia.ironicons.REPLY");
        PendingIntent pendingReplyIntent = PendingIntent.getService(
                context,
                (int) threadContainer.getThreadId(),
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Smart-reply suggestions become quick choices next to free-text input.
        // setAllowGeneratedReplies also lets the system offer its own replies.
        RemoteInput remoteInput = new RemoteInput.Builder(Notifications.VOICE_REPLY_KEY)
                .setChoices(smartReplies)
                .setLabel(r.getString(R.string.reply_label))
                .build();

        NotificationCompat.Action voiceReplyAction =
                new NotificationCompat.Action.Builder(
                        R.drawable.ic_icon_reply, r.getString(R.string.reply), pendingReplyIntent)
                        .setSemanticAction(1)
                        .setAllowGeneratedReplies(true)
                        .setShowsUserInterface(false)
                        .addRemoteInput(remoteInput)
                        .build();
        builder.addAction(voiceReplyAction);

        Intent viewThreadIntent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .putExtra("com.evmelia.ironicons.contact_list", threadContainer.getContactList());
        viewThreadIntent.setAction("com.evmelia.ironicons.view_thread_action");
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                (int) threadContainer.getThreadId(),
                viewThreadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(contentIntent);

        // In car UI mode, the voice-reply and read-aloud actions are left out and only the reply
        // action is added.
        if (!isCarUiMode(context)) {
            PendingIntent voiceReplyIntent;
            voiceReplyIntent = PendingIntent.getActivity(
                    context, (int) threadContainer.getThreadId(),
                    Constants.getVoiceReplyIntent(context, threadContainer),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action speechAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_icon_microphone, r.getString(R.string.voice_reply),
                            voiceReplyIntent).build();
            builder.addAction(speechAction);

            PendingIntent ttsIntent = PendingIntent.getService(
                    context,
                    (int) threadContainer.getThreadId(),
                    Constants.getTtsIntent(context, threadContainer),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Action ttsAction =
                    new NotificationCompat.Action.Builder(
                            R.drawable.ic_icon_speak, r.getString(R.string.read), ttsIntent)
                            .build();
            builder.addAction(ttsAction);
        }
        long[] vibrationPattern = null;
        ContentResolver contentResolver = context.getContentResolver();
        // Loads the thread's messages, leaving out deleted rows and drafts: the newest 25 by date.
        // Walking from the last row backwards then adds them oldest first, which is the order
        // MessagingStyle shows.
        Uri uri = ConversationContract.CONTENT_URI.buildUpon()
                .appendQueryParameter("contacts_param", contactList.getThreadNumbers()).build();
        Cursor cursor = contentResolver.query(
                uri,
                new String[]{"*"},
                "deleted!=? AND gcm_status!=?",
                new String[]{String.valueOf(ThreadContract.ThreadEntry.DELETED), String.valueOf(MessageStatus.DRAFT)},
                "date DESC LIMIT 25");
        if (cursor != null && cursor.moveToLast()) {
            do {
                MessageContainer thread = MessageLoader.load(context, cursor);
                if (thread.getSender() != null) {
                    // The shared iconOptions background is overwritten for each sender. The large
                    // icon was already decoded above, so only these avatars change.
                    iconOptions.backgroundColor = ContactHelper.BACKGROUND_COLORS[
                            Math.abs(thread.getSender().getName(context).hashCode())
                                    % ContactHelper.BACKGROUND_COLORS.length];
                    person = getPerson(context, thread.getSender(), iconOptions);

                    NotificationCompat.MessagingStyle.Message message =
                            new NotificationCompat.MessagingStyle.Message(
                                    hasMedia
                                            ? thread.getBody()
                                            : MessageHelper
                                            .getNotificationBody(r, thread),
                                    thread.getDate(), person);
                    if (thread.hasAttachments()) {
                        // Only the first non-link attachment is shown, as its thumbnail URI with
                        // MIME type image/jpg.
                        for (Attachment attachment : thread.getAttachments()) {
                            if (!attachment.isLinkType()) {
                                Uri p = ContentUris.withAppendedId(
                                        AttachmentContract.THUMB_CONTENT_URI,
                                        attachment.getId());
                                message.setData("image/jpg", p);
                                break;
                            }
                        }
                    }

                    // A row is added as a new message only if it is in the inbox and either unread
                    // or the message being notified. Sent, read or other older rows become
                    // history, which is dropped in car UI mode.
                    if (!MessageContainer.Mailbox.isInbox(thread.getMailbox())
                            || (thread.getReadStatus() != 0
                            && thread.getId() != threadContainer.getId())) {
                        if (!isCarUiMode(context)) {
                            messagingStyle.addHistoricMessage(message);
                        }
                    } else {
                        messagingStyle.addMessage(message);
                    }
                }
            } while (cursor.moveToPrevious());
        }
        if (cursor != null) {
            cursor.close();
        }
        builder.setStyle(messagingStyle);

        // The pattern is taken from the contact list first, then the sender, then the preferences,
        // then VIBRATE_PATTERN. Below API 26 it is set on the builder; on newer versions it is
        // played by hand after posting.
        if (vibrate) {
            if (contactList.getVibrationPattern() != null) {
                vibrationPattern = contactList.getVibrationPattern();
            } else if (remoteContact.getVibrationPattern() != null) {
                vibrationPattern = remoteContact.getVibrationPattern();
            } else if (preferences.getVibrationPattern() != null) {
                vibrationPattern = preferences.getVibrationPattern();
            } else {
                vibrationPattern = VIBRATE_PATTERN;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setVibrate(vibrationPattern);
            }
        }

        // Scheduled before posting, and only when the Bluetooth preference is on; notifyBluetooth
        // does its own car-mode and audio-route checks.
        if (preferences.getNotifyBluetooth()) {
            notifyBluetooth(context, threadContainer);
        }

        // The thread id cast to int is the notification id, so each new message in a thread
        // replaces that thread's notification.
        notificationManager.notify((int) threadContainer.getThreadId(), builder.build());

        // Manual vibration on API 26 and up: it needs a pattern (so vibrate was true) and is
        // skipped in silent mode, in car UI mode or during a call. A repeat index of -1 plays the
        // waveform once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrationPattern != null
                && !silent && !isCarUiMode(context)) {
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                return;
            }
            Vibrator vibrator =
                    (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern, -1));
            }
        }
    }

    /**
     * Creates the redacted copy shown on a secure lock screen, on the same channel id as the full
     * notification.
     */
    private static void fillPublicVersion(NotificationCompat.Builder builder,
                                          Context context, String channelId) {
        Resources r = context.getResources();
        NotificationCompat.Builder publicBuilder =
                new NotificationCompat.Builder(context, channelId);
        builder.setPublicVersion(publicBuilder
                .setSmallIcon(R.drawable.ic_stat_ironicons)
                .setContentTitle(r.getString(R.string.new_message))
                .build());
    }

    /**
     * Fallback vibration: start at once, vibrate 1000 ms, pause 200 ms, vibrate 1000 ms.
     */
    private static final long[] VIBRATE_PATTERN = new long[]{0, 1000, 200, 1000};
}
