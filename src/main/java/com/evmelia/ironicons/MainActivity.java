/*
 * Hosts every page and routes launch and later intents to them, gated by whether the start has
 * passed the permission check. On a first create the launch intent is parked in mPendingIntent
 * while FragmentSplash runs. onSplashComplete then makes the permissions page or the thread list
 * the root, and handles the parked intent. Once mSplashComplete is set, onNewIntent handles
 * intents directly; the same flag also keeps the drawer locked and the search item out of the
 * menu. setRootFragment empties the back stack, while show pushes each page onto it under a name
 * built from the stack depth. A global layout listener tracks the soft keyboard and tells
 * registered listeners when its visibility changes.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's one activity. It hosts every page in content_frame, with the drawer and its profile
 * header, the action bar with the search, and the in-app banner for new messages.
 */
public class MainActivity extends AppCompatActivity implements FragmentImageEditorParent.OnAttachmentUpdatedListener {
    /**
     * Each pushed page is named by the stack depth it was pushed at. For example, a page pushed
     * onto a stack of 2 entries is "default_fragment_2"; the name serves as both fragment tag and
     * back stack name.
     */
    private static final String TAG_FORMAT = "default_fragment_%d";
    /**
     * Key under which mSplashComplete survives recreation; the pages themselves are restored by
     * the fragment manager.
     */
    private static final String SPLASH_COMPLETE = "splash_complete";
    /**
     * Handled by onRequestPermissionsResult itself instead of being passed to the visible page.
     */
    private static final int LEGACY_IMPORT_REQUEST = 1020;

    /**
     * Told when the soft keyboard shows or hides.
     */
    interface KeyboardChangeListener {
        void onKeyboardChange(boolean visible);
    }

    Preferences mPreferences;
    boolean isDualPane;

    /**
     * Listeners are only called when the keyboard's visibility flips, not on every layout pass.
     */
    private final ArrayList<KeyboardChangeListener> mKeyboardListeners = new ArrayList<>();
    private DrawerLayoutOverride mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mKeyboardShowing;
    private boolean mInflated;
    /**
     * False until onSplashComplete passes the permission check. It decides whether intents are
     * handled or parked, whether the drawer is locked, and whether the search item is added.
     */
    private boolean mSplashComplete;
    /**
     * Holds the intent awaiting onSplashComplete. A newer intent replaces an older one, so only
     * the latest is handled. It is cleared once handled.
     */
    private Intent mPendingIntent;
    /**
     * Id of the last message a banner was started for; -1 means none yet.
     */
    private long mNotifiedMessageId = -1;
    private ActionMode mNotificationMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the views inflate
        // with it, which is why Preferences is created first.
        mPreferences = new Preferences(this);
        setTheme(mPreferences.getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawer = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.drawer_open, R.string.drawer_close);
        mDrawer.addDrawerListener(mDrawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.drawer_header).setOnClickListener(view -> {
            mDrawer.closeDrawers();
            showProfile(view);
        });
        findViewById(R.id.drawer_settings).setOnClickListener(view -> {
            mDrawer.closeDrawers();
            show(FragmentSettings.newInstance(), null);
        });
        findViewById(R.id.drawer_store).setOnClickListener(view -> {
            mDrawer.closeDrawers();
            showStore();
        });
        View mainView = findViewById(R.id.main_view);
        // Runs on every layout pass of the main view, which is how keyboard changes are noticed.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkKeyboard(mainView));
        addDataToDrawer();

        // Only a fresh start parks the launch intent and shows the splash. On recreation just the
        // flag is restored, and mPendingIntent stays null.
        if (savedInstanceState == null) {
            mPendingIntent = getIntent();
            setRootFragment(FragmentSplash.newInstance());
        } else {
            mSplashComplete = savedInstanceState.getBoolean(SPLASH_COMPLETE);
        }
        // Until the start has passed the gate, the drawer and the search stay shut.
        if (!mSplashComplete) {
            lockDrawer();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's indicator with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent.
        setIntent(intent);
        // Until the start has passed the gate, the intent waits for onSplashComplete.
        if (mSplashComplete) {
            handleIntent(intent);
        } else {
            mPendingIntent = intent;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityTracker.getInstance().setRunningMain(true);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, the mirror of onResume, which sets it after
        // super.onResume.
        ActivityTracker.getInstance().setRunningMain(false);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SPLASH_COMPLETE, mSplashComplete);
    }

    /**
     * Called by FragmentSplash once the contacts are loaded: the permissions screen while the app
     * isn't the default SMS app or lacks a permission, else the thread list, and the registration
     * screen on top of it for a new user who hasn't accepted the terms, or where the server asked
     * for a new registration; not while a code is awaited.
     */
    void onSplashComplete(Contacts contacts) {
        // Returning here leaves mSplashComplete false. The parked intent stays parked, and the
        // drawer and search stay locked until a later call passes.
        if (!CommonUtilities.isDefaultSmsApp(this) || !FragmentPermissions.checkPermissions(this)) {
            setRootFragment(FragmentPermissions.newInstance());
            return;
        }
        mSplashComplete = true;
        unlockDrawer();
        CommonUtilities.setShortcuts(this);
        // The thread list becomes the root, with the stack emptied. The registration and intent
        // pages below are pushed on top of it.
        setRootFragment(FragmentThreads.newInstance());
        String action = mPendingIntent == null ? null : mPendingIntent.getAction();
        // A registration intent opens the registration itself, once.
        boolean newUser = !isRegistered() && mPreferences.getTermsNotAccepted();
        // Example: an unregistered user who hasn't accepted the terms opens the app from the
        // launcher, and no registration has started, so registration opens here. Launched with
        // ACTION_REGISTRATION instead, this is skipped and handleIntent opens it, so the page is
        // pushed once.
        if ((newUser || mPreferences.getRegistrationNeeded()) && !mPreferences.getRegistrationStarted()
                && !Constants.ACTION_REGISTRATION.equals(action)
                && !Constants.ACTION_REGISTRATION_FAIL.equals(action)) {
            startRegistration();
        }
        handleIntent(mPendingIntent);
        // Cleared so the same intent is never replayed.
        mPendingIntent = null;
    }

    private void handleIntent(Intent intent) {
        // Null covers a recreation, where nothing was parked.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Constants.ACTION_VIEW_CONTACTS:
                // The extra holds contacts in the format parseGcmContacts reads; -1 asks for no
                // particular message.
                showThread(Contacts.getInstance(this).parseGcmContacts(this,
                        intent.getStringExtra(Constants.CONTACTS_LIST_STRING)), -1);
                break;
            case Constants.ACTION_VIEW_THREAD:
                showThread((ContactList) intent.getParcelableExtra(Constants.CONTACT_LIST), -1);
                break;
            case Intent.ACTION_SENDTO:
            case Intent.ACTION_VIEW:
                Uri data = intent.getData();
                if (data != null) {
                    // Commas become semicolons before parsing, so a data part of "123,456" is
                    // passed on as "123;456".
                    showThread(Contacts.getInstance(this).parseContacts(this,
                            data.getSchemeSpecificPart().replace(',', ';')), -1);
                }
                break;
            case Intent.ACTION_SEND:
                share(intent);
                break;
            case Constants.ACTION_SETTINGS:
                show(FragmentSettings.newInstance(), null);
                break;
            case Constants.ACTION_STORE:
                showStore();
                break;
            case Constants.ACTION_ADD_IRONICONS:
                showIroniconCreator();
                break;
            case Constants.ACTION_VIEW_ATTACHMENT:
                // A missing attachment extra gives null, which showAttachment ignores.
                showAttachment(intent.getParcelableExtra(Constants.ATTACHMENT), null);
                break;
            case Constants.ACTION_REGISTRATION:
            case Constants.ACTION_REGISTRATION_FAIL:
                startRegistration();
                break;
        }
    }

    /**
     * Text or a file shared from another app, or from a direct-share shortcut that names its
     * recipients, goes to the recipient chooser, or straight to the conversation with them.
     */
    private void share(Intent intent) {
        // A direct-share target brings the sharing app's intent with only the shortcut's id.
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(this)) {
            if (shortcut.getId().equals(intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID))) {
                // Copies the shortcut's own intent extras into this intent, so the recipients it
                // carries are read below as if the sharing app had sent them.
                intent.putExtras(shortcut.getIntent());
            }
        }
        String numbers = intent.getStringExtra(Constants.CONTACTS_LIST_NUMBERS);
        // Without a numbers extra the contacts stay null, and compose opens the recipient chooser.
        ContactList contacts = numbers == null ? null : Contacts.getInstance(this).parseContacts(this,
                numbers, intent.getStringExtra(Constants.CONTACTS_LIST_NAMES));
        AttachmentList attachments = new AttachmentList();
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            Attachment attachment = AttachmentParser.parseAttachment(this, stream);
            // A stream that can't be parsed is dropped; any shared text still goes through.
            if (attachment != null) {
                attachments.addAttachment(attachment);
            }
        }
        compose(contacts, intent.getStringExtra(Intent.EXTRA_TEXT), attachments);
    }

    /**
     * Opens the conversation with the given text and attachments in its compose bar, or the
     * recipient chooser first when there are no recipients yet.
     */
    private void compose(ContactList contacts, String text, AttachmentList attachments) {
        // Both paths carry the text and attachments, so nothing shared is lost when recipients
        // must be chosen first.
        if (contacts == null || contacts.size() == 0) {
            show(FragmentChooseContacts.newInstance(text, attachments), null);
        } else {
            show(FragmentComposeMessage.newInstance(contacts, text, attachments), null);
        }
    }

    private void setRootFragment(AnimatedFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // Pops to the first entry inclusively, emptying the stack: three entries become none. The
        // replace below isn't added to the back stack, so the root can't be popped.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        manager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.content_frame, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Puts the page on top of the current one, as AnimatedFragment.setContentFragment does for
     * child pages: on the back stack, with the transition animations when Preferences allows them.
     */
    private void show(final AnimatedFragment fragment, final View source) {
        // The search page opens while the user types in the action bar: the keyboard stays.
        if (!(fragment instanceof FragmentSearch)) {
            hideKeyboard();
        }
        FragmentManager manager = getSupportFragmentManager();
        // The name comes from the depth before the push, so the first page on an empty stack is
        // "default_fragment_0".
        String name = String.format(Locale.US, TAG_FORMAT, manager.getBackStackEntryCount());
        FragmentTransaction transaction = manager.beginTransaction();
        if (mPreferences.getShowTransitions()) {
            transaction.setCustomAnimations(
                    R.anim.transition_enter,
                    R.anim.transition_exit,
                    R.anim.transition_pop_enter,
                    R.anim.transition_pop_exit);
            // The source view only reaches the fragment when transitions are on; otherwise it is
            // ignored.
            fragment.setEnterTransitionView(source);
        }
        transaction.setReorderingAllowed(true)
                .replace(R.id.content_frame, fragment, name)
                .addToBackStack(name)
                .commitAllowingStateLoss();
    }

    @Nullable
    AnimatedFragment getVisibleFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Null when content_frame is empty or holds a fragment that isn't an AnimatedFragment.
        return fragment instanceof AnimatedFragment ? (AnimatedFragment) fragment : null;
    }

    void showThread(ContactList contacts, long messageId) {
        // A null or empty list does nothing, which callers like handleIntent rely on for
        // unparseable recipients.
        if (contacts != null && contacts.size() > 0) {
            show(FragmentComposeMessage.newInstance(contacts, messageId, false), null);
        }
    }

    void showThread(Contact contact) {
        showThread(new ContactList(contact), -1);
    }

    void showThreadWithFlash(ContactList contacts, long messageId) {
        // Unlike showThread, the contact list isn't checked here.
        show(FragmentComposeMessage.newInstance(contacts, messageId, true), null);
    }

    void showContact(Contact contact, View source) {
        show(FragmentContact.newInstance(contact), source);
    }

    void showContact(ContactList contacts, View source) {
        show(FragmentContact.newInstance(contacts), source);
    }

    void showContactImageEditor(Contact contact, View source) {
        show(FragmentContactImageEditor.newInstance(contact), source);
    }

    void showProfile(View source) {
        show(FragmentProfile.newInstance(), source);
    }

    void showSpeedDial(View source) {
        show(FragmentChooseContacts.newInstance(null, new AttachmentList()), source);
    }

    void showInvitation() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_text));
        startActivity(Intent.createChooser(intent, getString(R.string.invite)));
    }

    void showEmailVerification() {
        // Only records the flag; no page is shown.
        mPreferences.setEmailRegistrationStarted(true);
    }

    void showWallpaperSelector(ContactList contacts) {
        show(FragmentWallpaper.newInstance(contacts), null);
    }

    void showBlockedContacts() {
        show(FragmentBlockedContacts.newInstance(), null);
    }

    void showStore() {
        show(FragmentStore.newInstance(), null);
    }

    /**
     * The pictures picked become custom ironicons through IroniconsVerifyDialog.
     */
    void showIroniconCreator() {
        FragmentPictureSelector selector = FragmentPictureSelector.newInstance(true);
        // A single pick is wrapped in a list, so both callbacks end in confirmIronicons.
        selector.setOnAttachmentListener(new OnAttachmentSelectedListener.SimpleAttachmentSelectedListener() {
            @Override
            public void onAttachmentSelected(Attachment attachment, View selectedView) {
                AttachmentList attachments = new AttachmentList();
                attachments.addAttachment(attachment);
                onAttachmentsSelected(attachments, null);
            }

            @Override
            public void onAttachmentsSelected(AttachmentList attachments, ArrayList<View> viewList) {
                confirmIronicons(attachments);
            }
        });
        show(selector, null);
    }

    /**
     * The keyboard opens at the category with this database id: its page follows the history
     * page, in the order IroniconsKeyboard lists the categories.
     */
    void showIroniconCategory(int categoryId) {
        // Categories come newest id first, and the +1 skips the history page. Example: ids 7, 5, 2
        // in that order put id 5 at position 1, so page 2 is stored. With no match the preference
        // is unchanged.
        Cursor cursor = getContentResolver().query(IroniconContract.Category.CATEGORIES_CONTENT_URI,
                new String[]{"_id"}, null, null, "_id DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == categoryId) {
                    mPreferences.setIroniconCategory(cursor.getPosition() + 1);
                }
            }
            cursor.close();
        }
    }

    /**
     * The creator's edit: Done brings the edited picture back to the creator dialog, which
     * uploads it; back returns without one.
     */
    void openEditorForIronicon(Attachment attachment) {
        show(FragmentImageEditorParent.newInstance(attachment, true), null);
    }

    @Override
    public void attachmentUpdated(Attachment attachment) {
        AttachmentList attachments = new AttachmentList();
        attachments.addAttachment(attachment);
        confirmIronicons(attachments);
    }

    /** Closes the page that picked or edited the pictures and opens the creator dialog on them. */
    private void confirmIronicons(AttachmentList attachments) {
        // The picker or editor is popped first, so the dialog opens over the page beneath it.
        getSupportFragmentManager().popBackStack();
        new IroniconsVerifyDialog(this, attachments);
    }

    @Override
    public void discardChanges() {
        getSupportFragmentManager().popBackStack();
    }

    void showAttachment(Attachment attachment, View source) {
        if (attachment != null) {
            show(FragmentViewer.newInstance(attachment), source);
        }
    }

    void showAttachmentOptions(Attachment attachment, View source) {
        show(FragmentAttachmentOptions.newInstance(attachment), source);
    }

    void forwardMessage(long messageId) {
        MessageContainer message = MessageLoader.loadWithId(this, messageId);
        if (message != null) {
            compose(null, message.getBody(), message.getAttachments());
        }
    }

    void sendVCard(Attachment attachment) {
        // Stored like any picked attachment, so the message that sends it can claim it.
        AttachmentHelper.saveToDb(this, attachment);
        AttachmentList attachments = new AttachmentList();
        attachments.addAttachment(attachment);
        compose(null, null, attachments);
    }

    boolean isRegistered() {
        return mPreferences.isRegistered();
    }

    void startRegistration() {
        show(FragmentVerification.newInstance(), null);
    }

    // The action bar is inflated while it shows a page's own content, such as a contact; root
    // pages deflate it.
    void inflateActionBar() {
        // The flag is what isInflated reports to pages.
        mInflated = true;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    void deflateActionBar() {
        mInflated = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
    }

    boolean isInflated() {
        return mInflated;
    }

    void setMainTitle(String title) {
        setTitle(title);
    }

    /**
     * Tints the menu's icons with the action bar's text colour.
     */
    void setMenuItemsColor(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        TypedValue value = new TypedValue();
        if (actionBar == null || !actionBar.getThemedContext().getTheme()
                .resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            return;
        }
        // A resourceId of 0 means the attribute resolved to a plain colour in data. Otherwise it
        // names a colour state list resource.
        ColorStateList colors = value.resourceId == 0 ? ColorStateList.valueOf(value.data)
                : actionBar.getThemedContext().getColorStateList(value.resourceId);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate keeps the tint from reaching other users of the same drawable.
                icon.mutate().setTintList(colors);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the gate is passed no search item is added, so the search can't be opened.
        if (!mSplashComplete) {
            return super.onCreateOptionsMenu(menu);
        }
        MenuItem item = menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.search);
        item.setIcon(android.R.drawable.ic_menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        ActionBar actionBar = getSupportActionBar();
        SearchView searchView = new SearchView(actionBar != null ? actionBar.getThemedContext() : this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change searches, while an emptied box returns early in search, leaving the
                // current results in place.
                search(newText);
                return true;
            }
        });
        item.setActionView(searchView);
        // The menu is rebuilt over the search page: its box keeps what was typed so far.
        if (getVisibleFragment() instanceof FragmentSearch) {
            item.expandActionView();
            searchView.setQuery(((FragmentSearch) getVisibleFragment()).getSearchTerm(), false);
        }
        setMenuItemsColor(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Searches the open conversation, or all threads: the search page opens on the first letter
     * and takes each change. An empty box is no search.
     */
    void search(String term) {
        if (term == null || term.isEmpty()) {
            return;
        }
        AnimatedFragment fragment = getVisibleFragment();
        if (!(fragment instanceof FragmentSearch)) {
            // From inside a conversation the search covers that thread only.
            fragment = fragment instanceof FragmentComposeMessage
                    ? FragmentSearch.newInstance(MessageHelper.generateThreadId(this,
                            ((FragmentComposeMessage) fragment).getContacts()))
                    : FragmentSearch.newInstance();
            show(fragment, null);
            // Runs the push at once, so the new page is attached before setSearchTerm reaches it.
            getSupportFragmentManager().executePendingTransactions();
        }
        ((FragmentSearch) fragment).setSearchTerm(term);
    }

    void lockDrawer() {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    void unlockDrawer() {
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * The tutorial overlay (HighlightView) has gone: the drawer may open again.
     */
    void removeOverlay() {
        unlockDrawer();
    }

    /**
     * Shows the profile's name and photo in the drawer's header.
     */
    void addDataToDrawer() {
        ((TextView) findViewById(R.id.drawer_name)).setText(mPreferences.getName());
        Options options = new Options();
        // A square photo, cropped and rounded to exactly the drawer's photo size.
        options.width = getResources().getDimensionPixelSize(R.dimen.drawer_photo_size);
        options.height = options.width;
        options.round = true;
        options.crop = true;
        options.fitExact = true;
        ((ImageView) findViewById(R.id.drawer_photo)).setImageBitmap(
                BitmapRepository.get().decodeContact(this, Contacts.getSelf(this), options));
    }

    void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's window token still lets the keyboard be
            // hidden.
            view = getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    boolean isKeyboardShowing() {
        return mKeyboardShowing;
    }

    void addOnKeyboardChangeListener(KeyboardChangeListener listener) {
        mKeyboardListeners.add(listener);
    }

    void removeOnKeyboardChangeListener(KeyboardChangeListener listener) {
        mKeyboardListeners.remove(listener);
    }

    /**
     * The keyboard takes what the window lost at its bottom; its height is kept for the ironicons
     * keyboard, which opens at the same height.
     */
    private void checkKeyboard(View mainView) {
        Rect frame = new Rect();
        mainView.getWindowVisibleDisplayFrame(frame);
        int screenHeight = mainView.getRootView().getHeight();
        // Example: a root height of 2000 and a visible bottom of 1200 give 800, above the 300
        // threshold, so the keyboard counts as shown. A 100 px loss counts as hidden.
        int keyboardHeight = screenHeight - frame.bottom;
        boolean showing = keyboardHeight > screenHeight * 0.15;
        if (showing) {
            // Stored on every layout pass while shown, so the last height seen is what the
            // ironicons keyboard uses.
            mPreferences.setKeyboardHeight(getResources(), keyboardHeight);
        }
        if (showing != mKeyboardShowing) {
            mKeyboardShowing = showing;
            // A copy, since listeners remove themselves in the callback.
            for (KeyboardChangeListener listener : new ArrayList<>(mKeyboardListeners)) {
                listener.onKeyboardChange(showing);
            }
        }
    }

    /**
     * Shows the banner for a new message once, however many pages report it.
     */
    void startNotificationMode(MessageContainer message) {
        if (message.getId() == mNotifiedMessageId) {
            return;
        }
        mNotifiedMessageId = message.getId();
        // A banner for a different message finishes the current one before the new one starts.
        if (mNotificationMode != null) {
            mNotificationMode.finish();
        }
        mNotificationMode = startActionMode(new NotificationActionMode(this, message));
    }

    void disableListViewScroll() {
        AnimatedFragment fragment = getVisibleFragment();
        if (fragment != null) {
            fragment.disableListViewScroll();
        }
    }

    void enableListViewScroll() {
        AnimatedFragment fragment = getVisibleFragment();
        if (fragment != null) {
            fragment.enableListViewScroll();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AnimatedFragment fragment = getVisibleFragment();
        // Volume keys change the font only when the preference is on and a page is visible. Up
        // adds 0.1 to the offset, so 0.3 becomes 0.4, and down subtracts 0.1. Returning true keeps
        // the key from its default handling.
        if (fragment != null && mPreferences.getVolumeKeysChangeFont()
                && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            mPreferences.setFontOffset(mPreferences.getFontOffset()
                    + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 0.1f : -0.1f));
            fragment.changeTextSize();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press, and nothing else happens.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawers();
            return;
        }
        AnimatedFragment fragment = getVisibleFragment();
        // The page may consume back; otherwise the activity's default pops the back stack or
        // finishes.
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LEGACY_IMPORT_REQUEST) {
            // The import starts only if READ_SMS was granted; the result is never passed to the
            // page.
            if (checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                LegacyImportService.startService(this);
            }
            return;
        }
        AnimatedFragment fragment = getVisibleFragment();
        if (fragment != null) {
            // Every other request code goes to the visible page, which issued it.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
