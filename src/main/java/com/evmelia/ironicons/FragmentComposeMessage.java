/*
 * Runs one conversation page, from the recipients and options passed in its arguments to a saved
 * and sent message. onCreate reads the arguments, onCreateView builds the header, wallpaper,
 * message adapter and compose bar, and onPause/onResume pause and restart refreshes and the
 * ironicon receiver. Picture pages, previews and the editor open in compose_content_holder through
 * setContentFragment and report back through the listener callbacks. Each callback first calls
 * popFragments, then adds its result to the upload strip or text and updates Send. send copies the
 * bar into a MessageContainer, clears the bar, and saves and dispatches on a background thread.
 */
package com.evmelia.ironicons;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One conversation: its messages over the wallpaper, smart replies, the attachment strip and the
 * compose bar. The text and attachments not yet sent are kept as the thread's draft while the page
 * is away. Pictures are picked, previewed and edited in child pages over the conversation.
 */
public class FragmentComposeMessage extends AnimatedFragment implements OnAttachmentSelectedListener,
        FragmentImageEditorParent.OnAttachmentUpdatedListener {

    /**
     * The recipients; onCreate makes sure this is never null, so the header, adapter, draft and
     * signature code can call size() without checks.
     */
    private ContactList mContacts;
    /**
     * -1 means no message to scroll to, which is also the default when the argument is missing.
     */
    private long mScrollToId;
    private boolean mFlash;
    /**
     * Handed in by the text-and-attachments factory; loadComposeContent uses them once and then
     * sets both to null.
     */
    private String mInitialText;
    private AttachmentList mInitialAttachments;
    private AdapterSingleThread mAdapter;
    private MessageEditText mComposeText;
    private AttachmentUploadLayout mUploadLayout;
    private RippleButton mSendButton;
    /**
     * Holds the inline ironicons keyboard; its height is 0 while that keyboard is closed and the
     * preference height while it is open.
     */
    private RelativeLayout mKeyboardPlaceholder;
    /**
     * toggleIroniconsKeyboard only creates a keyboard after dismissIroniconsKeyboard found none,
     * so at most one of this and the popup below is set.
     */
    private IroniconsKeyboard mIroniconsKeyboard;
    private IroniconsKeyboardPopup mIroniconsKeyboardPopup;
    /**
     * Closes the inline ironicons keyboard when the soft keyboard opens in its place.
     */
    private final MainActivity.KeyboardChangeListener mKeyboardListener = visible -> {
        // This listener is added only when the inline keyboard opens and removed in
        // dismissIroniconsKeyboard, so it fires only while that keyboard is in the placeholder.
        if (visible) {
            dismissIroniconsKeyboard();
        }
    };
    /**
     * Redraws the messages once an ironicon they show has been downloaded or installed.
     */
    private final BroadcastReceiver mIroniconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume and unregistered in onPause, so this runs only while the page
            // is resumed, when mAdapter has been created.
            mAdapter.refresh();
        }
    };

    /**
     * Returns the page's own list, not a copy, so changes made by a caller show here too.
     */
    ContactList getContacts() {
        return mContacts;
    }

    /** A message for the conversation on screen shows only as its bubble; others bring the banner. */
    @Override
    DatabaseObserver.Listener getDatabaseObserver() {
        // The superclass listener is kept as the banner; the returned listener forwards to it only
        // for other conversations.
        final DatabaseObserver.Listener banner = super.getDatabaseObserver();
        return new DatabaseObserver.SimpleListener() {
            @Override
            public void onNewMessage(long messageId, ContactList senders) {
                MainActivity activity = mActivity;
                // mActivity is read once into a local and checked for null, so a page that is no
                // longer attached drops the message instead of failing; senders are compared with
                // mContacts with the self contact ignored.
                if (activity != null && !senders.equalsIgnoreSelf(activity, mContacts)) {
                    banner.onNewMessage(messageId, senders);
                }
            }
        };
    }

    /**
     * Pass -1 as scrollToMessageId for no scroll target; flash makes the adapter flash on first
     * show through setFlash.
     */
    public static FragmentComposeMessage newInstance(ContactList contacts, long scrollToMessageId, boolean flash) {
        Bundle args = new Bundle();
        args.putParcelable(Constants.CONTACT_LIST, contacts);
        args.putLong(Constants.SCROLL_TO_ID, scrollToMessageId);
        args.putBoolean(Constants.FLASH, flash);
        FragmentComposeMessage fragment = new FragmentComposeMessage();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the conversation with the text and attachments already in the compose bar.
     */
    public static FragmentComposeMessage newInstance(ContactList contacts, @Nullable String text,
                                                     @Nullable AttachmentList attachments) {
        // Builds on the three-argument factory with no scroll target and no flash, then adds the
        // text and attachments to the same arguments Bundle.
        FragmentComposeMessage fragment = newInstance(contacts, -1, false);
        Bundle args = fragment.getArguments();
        args.putString(Constants.COMPOSE_DATA, text);
        args.putParcelable(Constants.ATTACHMENT_LIST, attachments);
        return fragment;
    }

    @Override
    public void attachmentUpdated(Attachment attachment) {
        // The editor is closed first; the edited picture then goes into the strip with no source
        // view, and Send is re-evaluated because the strip is no longer empty.
        popFragments();
        mUploadLayout.addAttachment(attachment, null);
        updateSendButton();
    }

    @Override
    public void discardChanges() {
        popFragments();
    }

    @Override
    AnimatedFragment getVisibleFragment() {
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.compose_content_holder);
    }

    @Override
    public boolean onBackPressed() {
        if (dismissIroniconsKeyboard()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onAttachmentSelected(Attachment attachment, View view) {
        popFragments();
        mUploadLayout.addAttachment(attachment, view);
        updateSendButton();
    }

    @Override
    public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> viewList) {
        popFragments();
        // addAttachments is always given a list, so a null view list becomes an empty one.
        mUploadLayout.addAttachments(attachments, viewList == null ? new ArrayList<>() : viewList);
        updateSendButton();
    }

    @Override
    public void onMapSelected(String googleMapsValues) {
        popFragments();
        // The map values are appended as text after whatever is already typed; the text watcher
        // then updates Send.
        mComposeText.append(googleMapsValues);
    }

    /**
     * Send in a preview sends the attachment at once, with whatever is in the compose bar.
     */
    @Override
    public void onSendAttachment(Attachment attachment) {
        popFragments();
        if (attachment != null) {
            mUploadLayout.addAttachment(attachment, null);
        }
        // send returns without doing anything when both the text and the strip are empty, so a
        // null attachment with an empty bar sends nothing.
        send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mContacts = args.getParcelable(Constants.CONTACT_LIST);
            // A missing key gives -1, the same as no scroll target.
            mScrollToId = args.getLong(Constants.SCROLL_TO_ID, -1);
            mFlash = args.getBoolean(Constants.FLASH);
            mInitialText = args.getString(Constants.COMPOSE_DATA);
            mInitialAttachments = args.getParcelable(Constants.ATTACHMENT_LIST);
        }
        // With no arguments or no contact list the page gets an empty list rather than null.
        if (mContacts == null) {
            mContacts = new ContactList();
        }
        Contacts.getContactExtras(mActivity, mContacts);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_compose_message, container, false);

        setHeader(rootView);

        mAdapter = new AdapterSingleThread(mActivity, mContacts);
        // The adapter must know about the wallpaper before it creates its first rows.
        if (setWallpaper(rootView.findViewById(R.id.compose_wallpaper))) {
            mAdapter.setHasBackground();
        }

        mComposeText = rootView.findViewById(R.id.compose_text);
        mComposeText.setOnAttachmentSelectedListener(this);
        mComposeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every text change, including the setText calls in send and
                // loadComposeContent, so Send follows the bar's content.
                updateSendButton();
            }
        });

        mUploadLayout = rootView.findViewById(R.id.compose_attachments);
        mKeyboardPlaceholder = rootView.findViewById(R.id.compose_keyboard_placeholder);

        // Newest messages are at the bottom: the adapter lists them newest first.
        RecyclerView recyclerView = rootView.findViewById(R.id.compose_listview);
        // The third argument reverses the layout, so position 0 is drawn at the bottom.
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, true));
        recyclerView.setItemAnimator(new RecyclerItemAnimator());
        recyclerView.setAdapter(mAdapter);
        if (mFlash) {
            mAdapter.setFlash();
        }
        if (mScrollToId != -1) {
            mAdapter.scrollToId(mScrollToId);
        }
        mAdapter.generateSuggestions();

        // Only a first creation fills the bar from arguments or draft; a recreated page takes the
        // strip from its saved state.
        if (savedInstanceState == null) {
            loadComposeContent();
        } else {
            // The text comes back with the view's own state; the strip is restored here.
            AttachmentList attachments = savedInstanceState.getParcelable(Constants.ATTACHMENT_LIST);
            if (attachments != null) {
                mUploadLayout.setAttachmentList(attachments);
            }
        }

        mSendButton = rootView.findViewById(R.id.compose_send_button);
        mSendButton.setOnClickListener(view -> send());

        rootView.findViewById(R.id.keyboard_ironicon_button).setOnClickListener(view -> toggleIroniconsKeyboard());

        View attachButton = rootView.findViewById(R.id.compose_attach_button);
        // The attach button is passed as the source view the selector opens from.
        attachButton.setOnClickListener(view -> showPictureSelector(attachButton));

        // Called after the strip and text are filled, so Send starts in the right state.
        updateSendButton();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // A page shown over this one destroys the view; the next view gets a new adapter.
        if (mAdapter != null) {
            mAdapter.releaseListener();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; the two must stay balanced.
        mActivity.unregisterReceiver(mIroniconReceiver);
        dismissIroniconsKeyboard();
        // The keyboard is closed before the draft is saved, and saving runs on its own thread.
        saveDraft();
        // While the page is away, database changes are collected into one refresh on return.
        mAdapter.setNoRefresh(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdapter.setNoRefresh(false);
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        mActivity.registerReceiver(mIroniconReceiver, new IntentFilter(Constants.NEW_IRONICON), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUploadLayout != null) {
            // mUploadLayout is still null if the view was never created, and then nothing is saved
            // for the strip.
            outState.putParcelable(Constants.ATTACHMENT_LIST, mUploadLayout.getAttachments());
        }
    }

    /**
     * Opens the image editor on an attachment being previewed; the edited picture comes back
     * through attachmentUpdated.
     */
    void showEditor(Attachment attachment, View view) {
        popFragments();
        setContentFragment(FragmentImageEditorParent.newInstance(attachment, false),
                R.id.compose_content_holder, view, null);
    }

    /**
     * Names a new ironicons category for the pictures being turned into ironicons; its icon is
     * made from the first picture. The confirmation dialog then opens again on the new category.
     */
    void showIroniconCategoryDialog(Context context, AttachmentList attachments) {
        final IroniconsDialog dialog = new IroniconsDialog(context, R.string.new_category,
                R.layout.dialog_change_group_name);
        final EditText nameText = dialog.findViewById(R.id.dialog_change_name_edittext);
        nameText.setHint(R.string.compose_screen_category_hint);

        dialog.setOnConfirmListener(view -> {
            // An empty name or no pictures returns before dismiss, so the dialog stays open for
            // another try.
            String name = nameText.getText().toString().trim();
            if (TextUtils.isEmpty(name) || attachments.size() == 0) {
                return;
            }
            try {
                // The category icon is made from a new Attachment built from the first picture.
                Attachment icon = AttachmentHelper.makeIroniconCategory(context,
                        new Attachment(attachments.getAttachment(0)));
                ContentValues values = new ContentValues();
                values.put("category", name);
                values.put("location", icon.getLocation());
                // The name goes both in the values and as a query parameter; a null result is
                // turned into an IOException so it gets the same failure toast.
                Uri uri = context.getContentResolver().insert(IroniconContract.Category.CONTENT_URI.buildUpon()
                        .appendQueryParameter(IroniconContract.Category.NAME, name).build(), values);
                if (uri == null) {
                    throw new IOException();
                }
            } catch (IOException e) {
                Toast.makeText(context, R.string.ironicon_fail, Toast.LENGTH_SHORT).show();
            }
            // Reached after success or failure alike: the dialog closes and the confirmation
            // dialog opens again with the same pictures.
            dialog.dismiss();
            new IroniconsVerifyDialog(mActivity, attachments);
        });
        // Cancelling also reopens the confirmation dialog, without creating a category.
        dialog.setOnCancelListener((View.OnClickListener) view -> {
            dialog.dismiss();
            new IroniconsVerifyDialog(mActivity, attachments);
        });
    }

    /**
     * Send is offered while there is text or an attachment to send.
     */
    void updateSendButton() {
        if (mSendButton == null || mComposeText == null) {
            return;
        }
        Editable text = mComposeText.getText();
        // Text that is only whitespace counts as empty: "  " with an empty strip gives enabled
        // false and alpha 0.4.
        boolean enabled = (text != null && text.toString().trim().length() > 0) || mUploadLayout.getSize() > 0;
        mSendButton.setEnabled(enabled);
        mSendButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Returns true when an ironicons keyboard was showing.
     */
    private boolean dismissIroniconsKeyboard() {
        if (mActivity != null) {
            // The listener is removed on every call, even when no keyboard was open.
            mActivity.removeOnKeyboardChangeListener(mKeyboardListener);
        }
        if (mIroniconsKeyboardPopup != null) {
            // The popup's own dismiss listener also clears the field; it is cleared here so the
            // return value is already right.
            mIroniconsKeyboardPopup.dismiss();
            mIroniconsKeyboardPopup = null;
            return true;
        } else if (mIroniconsKeyboard != null) {
            // Emptying the placeholder and setting its height to 0 lets the compose bar drop back
            // to the bottom.
            mKeyboardPlaceholder.removeAllViews();
            ViewGroup.LayoutParams params = mKeyboardPlaceholder.getLayoutParams();
            params.height = 0;
            mKeyboardPlaceholder.setLayoutParams(params);
            mIroniconsKeyboard = null;
            return true;
        }
        return false;
    }

    /**
     * Fills the compose bar: with what was handed to the page, otherwise with the saved draft.
     */
    private void loadComposeContent() {
        // Handed-in text, or a non-empty handed-in attachment list, takes the place of the draft,
        // and the draft is then not read.
        if (!TextUtils.isEmpty(mInitialText) || (mInitialAttachments != null && mInitialAttachments.size() > 0)) {
            if (!TextUtils.isEmpty(mInitialText)) {
                mComposeText.setText(mInitialText);
                mComposeText.updateMessage();
            }
            if (mInitialAttachments != null) {
                // The strip gets a clone rather than the list held by the arguments.
                mUploadLayout.setAttachmentList(mInitialAttachments.clone());
            }
            // Only the first view starts with them; a later one shows the draft.
            mInitialText = null;
            mInitialAttachments = null;
            return;
        }
        // The draft is found by this page's recipients.
        MessageContainer draft = MessageHelper.getDraft(mActivity, mContacts);
        if (draft != null) {
            if (!TextUtils.isEmpty(draft.getBody())) {
                mComposeText.setText(draft.getBody());
                mComposeText.updateMessage();
            }
            if (draft.hasAttachments()) {
                mUploadLayout.setAttachmentList(draft.getAttachments());
            }
        }
    }

    /**
     * Keeps what is in the compose bar as the thread's draft; an empty bar removes the draft.
     */
    private void saveDraft() {
        // Without recipients there is no thread to store the draft under, so nothing is saved.
        if (mComposeText == null || mContacts.size() == 0) {
            return;
        }
        final MessageContainer draft = new MessageContainer();
        Editable text = mComposeText.getText();
        draft.setBody(text == null ? "" : text.toString());
        draft.setContactList(mContacts);
        draft.setSender(Contacts.getSelf(mActivity));
        draft.setReadStatus(1);
        draft.addAttachments(mUploadLayout.getAttachments());
        final Context context = mActivity.getApplicationContext();
        // The draft is written off the main thread with the application context, which outlives
        // the activity.
        new Thread(() -> MessageHelper.updateDraft(context, draft)).start();
    }

    /**
     * Saves the message with the signature that applies to these recipients and starts sending,
     * after the delay set in the settings.
     */
    private void send() {
        Editable text = mComposeText.getText();
        String body = text == null ? "" : text.toString();
        // The strip is copied before reset() clears it further down, so the message keeps its
        // attachments.
        AttachmentList attachments = mUploadLayout.getAttachments().clone();
        if (body.trim().length() == 0 && attachments.size() == 0) {
            return;
        }
        // A whitespace-only body becomes "", so the signature is left off below: "  " with one
        // attachment sends an empty body and only the attachment.
        if (body.trim().length() == 0) {
            body = "";
        }

        // One recipient uses that contact's signature and a group uses the list's; if that is
        // empty the app-wide signature is used. Example: body "Hi" with signature "S" becomes
        // "Hi\nS".
        String signature = mContacts.size() == 1 ? mContacts.get(0).getSignature(mActivity) : mContacts.getSignature();
        if (TextUtils.isEmpty(signature)) {
            signature = mActivity.mPreferences.getSignature();
        }
        if (!TextUtils.isEmpty(signature) && !TextUtils.isEmpty(body)) {
            body = body + "\n" + signature;
        }

        final MessageContainer message = new MessageContainer();
        // The message gets its own copy of the recipients.
        message.setContactList(new ContactList(mContacts));
        message.setSender(Contacts.getSelf(mActivity));
        message.setBody(body);
        message.addAttachments(attachments);
        message.setReadStatus(1);
        message.setStatus(MessageStatus.READY);
        message.setDate(System.currentTimeMillis());
        // The expiry is the send time plus MessageContainer.TIMEOUT.
        message.setExpiry(message.getDate() + MessageContainer.TIMEOUT);

        mComposeText.setText("");
        mUploadLayout.reset();
        // Clearing the text already runs the watcher, but that ran before the strip was reset, so
        // Send is checked again here.
        updateSendButton();

        final Context context = mActivity.getApplicationContext();
        final int delay = mActivity.mPreferences.getMessageDelay();
        // The thread keeps a reference to the live recipient list, used only to find the draft.
        final ContactList contacts = mContacts;
        new Thread(() -> {
            // The draft is deleted first; only a successful save goes on to start sending.
            MessageHelper.deleteDraft(context, contacts);
            if (MessageHelper.save(context, message, true)) {
                if (delay > 0) {
                    // The delay preference is in seconds: 5 becomes 5000L milliseconds, and the
                    // long multiplication keeps large values from overflowing.
                    MessageHelper.startNetworkService(context, delay * 1000L);
                } else {
                    MessageHelper.send(context);
                }
            }
        }).start();
    }

    /**
     * The conversation's picture and names; a tap opens the contact's or the group's page.
     */
    private void setHeader(View rootView) {
        final ImageView thumb = rootView.findViewById(R.id.compose_contact_thumb);
        Options options = new Options();
        // The thumbnail is a square of the header size, rounded and cropped.
        options.width = options.height = getResources().getDimensionPixelSize(R.dimen.single_thread_contact_size);
        options.round = true;
        options.crop = true;
        options.fitExact = true;
        if (mContacts.size() > 0) {
            // The first recipient's background colour is used; an empty list leaves the default.
            options.backgroundColor = mContacts.get(0).getBackground(mActivity);
        }
        thumb.setImageBitmap(BitmapRepository.get().decodeContacts(mActivity, mContacts, options));

        ToolbarTextView names = rootView.findViewById(R.id.compose_contact_names);
        names.setContacts(mContacts);

        rootView.findViewById(R.id.compose_header).setOnClickListener(view -> {
            // With no recipients a tap on the header does nothing.
            if (mContacts.size() == 1) {
                mActivity.showContact(mContacts.get(0), thumb);
            } else if (mContacts.size() > 1) {
                mActivity.showContact(mContacts, thumb);
            }
        });
    }

    /**
     * Shows the recipients' wallpaper, or the app's when they have none. Returns whether one is
     * shown.
     */
    private boolean setWallpaper(ImageView wallpaperView) {
        // The location is a path inside the app's files directory, read from the recipients first
        // and then from the app preference.
        String location = mContacts.getWallpaperLocation();
        if (TextUtils.isEmpty(location)) {
            location = mActivity.mPreferences.getBackgroundLocation();
        }
        if (TextUtils.isEmpty(location)) {
            return false;
        }
        File file = new File(mActivity.getFilesDir(), location);
        if (!file.exists()) {
            return false;
        }
        Options options = new Options();
        // The wallpaper is decoded to the screen's size and cropped.
        options.width = getResources().getDisplayMetrics().widthPixels;
        options.height = getResources().getDisplayMetrics().heightPixels;
        options.crop = true;
        try {
            Bitmap wallpaper = BitmapRepository.get().decodeFile(file, options);
            if (wallpaper == null) {
                return false;
            }
            wallpaperView.setImageBitmap(wallpaper);
            wallpaperView.setVisibility(View.VISIBLE);
            return true;
        } catch (IOException e) {
            // A decoding failure, like a missing file or a null bitmap, leaves the wallpaper
            // hidden and returns false, so the adapter is not told of a background.
            return false;
        }
    }

    /**
     * Picked pictures and videos are previewed first; a preview's select or send comes back to
     * this page.
     */
    private void showPictureSelector(View source) {
        FragmentPictureSelector selector = FragmentPictureSelector.newInstance(true);
        selector.setOnAttachmentListener(new OnAttachmentSelectedListener.SimpleAttachmentSelectedListener() {
            @Override
            public void onAttachmentSelected(Attachment attachment, View selectedView) {
                showPreview(attachment, selectedView);
            }

            @Override
            public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> viewList) {
                // One picture is previewed like a single pick; several go to the strip at once.
                if (attachments.size() == 1) {
                    // The first view, or null when there is none, is the source the preview opens
                    // from.
                    showPreview(attachments.getAttachment(0),
                            viewList == null || viewList.isEmpty() ? null : viewList.get(0));
                } else {
                    FragmentComposeMessage.this.onAttachmentsSelected(attachments, viewList);
                }
            }
        });
        setContentFragment(selector, R.id.compose_content_holder, source, null);
    }

    private void showPreview(Attachment attachment, View source) {
        AnimatedFragment preview;
        // The checks run in order and the first match picks the preview; any other type skips
        // preview and goes straight to the strip.
        if (attachment.isGif()) {
            preview = FragmentPreviewGif.newInstance(attachment);
        } else if (attachment.isVideoType()) {
            preview = FragmentPreviewVideo.newInstance(attachment);
        } else if (attachment.isImageType()) {
            preview = FragmentPreviewImage.newInstance(attachment);
        } else {
            onAttachmentSelected(attachment, source);
            return;
        }
        // The picture selector is closed before the preview takes its place.
        popFragments();
        setContentFragment(preview, R.id.compose_content_holder, source, null);
    }

    /**
     * Opens or closes the ironicons keyboard: over the soft keyboard while it shows, otherwise in
     * its place below the compose bar.
     */
    private void toggleIroniconsKeyboard() {
        if (dismissIroniconsKeyboard()) {
            // A keyboard was open and is now closed; if the soft keyboard is not up either, it is
            // brought up so typing can go on.
            if (!mActivity.isKeyboardShowing()) {
                InputMethodManager manager = (InputMethodManager) mActivity.getSystemService(MainActivity.INPUT_METHOD_SERVICE);
                mComposeText.requestFocus();
                manager.showSoftInput(mComposeText, 0);
            }
            return;
        }
        mComposeText.requestFocus();
        // With the soft keyboard up the ironicons keyboard is a popup over it; otherwise it is
        // inflated into the placeholder.
        if (mActivity.isKeyboardShowing()) {
            mIroniconsKeyboardPopup = new IroniconsKeyboardPopup(mActivity, mComposeText);
            mIroniconsKeyboardPopup.setOnAttachmentSelectedListener(this);
            // Clearing the field on dismiss means the next toggle opens a new popup instead of
            // dismissing one that is already gone.
            mIroniconsKeyboardPopup.setOnDismissListener(() -> mIroniconsKeyboardPopup = null);
        } else {
            mIroniconsKeyboard = (IroniconsKeyboard) LayoutInflater.from(mActivity)
                    .inflate(R.layout.ironicons_layout, mKeyboardPlaceholder, false);
            mIroniconsKeyboard.initialize(mActivity.findViewById(R.id.main_view), mComposeText);
            mIroniconsKeyboard.setOnAttachmentSelectedListener(this);
            mKeyboardPlaceholder.addView(mIroniconsKeyboard);
            ViewGroup.LayoutParams params = mKeyboardPlaceholder.getLayoutParams();
            // The placeholder takes the keyboard height kept in the preferences.
            params.height = mActivity.mPreferences.getHeightForKeyboard(getResources());
            mKeyboardPlaceholder.setLayoutParams(params);
            // Added only in the inline case, so the soft keyboard opening later closes the inline
            // keyboard.
            mActivity.addOnKeyboardChangeListener(mKeyboardListener);
        }
    }
}
