package com.evmelia.ironicons;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The recipient chooser for a new message. Chosen contacts show as chips in a ContactEditText;
 * below it the favourites grid, or the list of all contacts filtered by what is typed after the
 * chips. Next hands the recipients, with any text and attachments being shared, to the
 * conversation.
 */
public class FragmentChooseContacts extends AnimatedFragment implements ContactListener {
    /**
     * The character each chip stands on in the text; its ContactSpan draws over it.
     */
    static final String SEPARATOR = "\u001d";
    /**
     * Keys for the chosen contacts and the grid or list choice in the saved state.
     */
    private static final String CHOSEN_CONTACTS = "com.evmelia.ironicons.chosen_contacts";
    private static final String SHOW_ALL = "com.evmelia.ironicons.show_all_contacts";
    /**
     * SORT_GROUP is a group id and the MENU_ values are item ids, so SORT_GROUP and MENU_SORT can
     * share the value 1.
     */
    private static final int SORT_GROUP = 1;
    private static final int MENU_SORT = 1;
    private static final int MENU_SORT_FIRST_NAME = 2;
    private static final int MENU_SORT_LAST_NAME = 3;
    private static final int MENU_SORT_TIMES_CONTACTED = 4;

    /**
     * The menu checks LAST_NAME and TIMES_CONTACTED by name; any other order shows as first name.
     */
    enum SortOrder {
        FIRST_NAME, LAST_NAME, TIMES_CONTACTED
    }

    /**
     * Implemented by the lists this page hosts, so a new sort order reaches them.
     */
    interface Sortable {
        void setSortOrder(SortOrder sortOrder);
    }

    /**
     * Not final: onCreateView and setContacts replace the list so that addChip, which refuses
     * contacts already in it, can rebuild the chips.
     */
    private ContactList mContacts = new ContactList();
    /**
     * Each chip's span maps to its contact. The watcher finds deleted chips by asking the text
     * where each span starts.
     */
    private final HashMap<ContactSpan, Contact> mChips = new HashMap<>();
    private ContactEditText mEditText;
    private RippleButton mToggleButton;
    private String mText;
    private AttachmentList mAttachments;
    private boolean mShowAll;
    /**
     * True while this class edits the text itself, so the watcher takes none of those edits for
     * the user deleting a chip.
     */
    private boolean mUpdatingText;

    public static FragmentChooseContacts newInstance(@Nullable String text, @Nullable AttachmentList attachments) {
        Bundle args = new Bundle();
        args.putString(Constants.COMPOSE_DATA, text);
        args.putParcelable(Constants.ATTACHMENT_LIST, attachments);
        FragmentChooseContacts fragment = new FragmentChooseContacts();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void addContact(Contact contact, View next) {
        // A contact already chosen changes nothing. A new chip clears the typed text, so the
        // content goes back to the unfiltered grid or list.
        if (addChip(contact)) {
            showContent(null);
        }
    }

    @Override
    AnimatedFragment getVisibleFragment() {
        return (AnimatedFragment) getChildFragmentManager().findFragmentById(R.id.choose_contacts_content_holder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            mText = args.getString(Constants.COMPOSE_DATA);
            mAttachments = args.getParcelable(Constants.ATTACHMENT_LIST);
        }
        // Restored contacts only fill the list here; their chips are built once the view exists.
        if (savedInstanceState != null) {
            ContactList chosen = savedInstanceState.getParcelable(CHOSEN_CONTACTS);
            if (chosen != null) {
                for (Contact contact : chosen) {
                    mContacts.add(contact);
                }
            }
            mShowAll = savedInstanceState.getBoolean(SHOW_ALL);
        }
        // The favourites grid starts the entering transition once it has been laid out, so the
        // transition has its cells to fly to.
        postponeEnterTransition();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        SubMenu sortMenu = menu.addSubMenu(Menu.NONE, MENU_SORT, Menu.NONE, R.string.choose_contacts_sort);
        sortMenu.add(SORT_GROUP, MENU_SORT_FIRST_NAME, Menu.NONE, R.string.choose_contacts_sort_first_name);
        sortMenu.add(SORT_GROUP, MENU_SORT_LAST_NAME, Menu.NONE, R.string.choose_contacts_sort_last_name);
        sortMenu.add(SORT_GROUP, MENU_SORT_TIMES_CONTACTED, Menu.NONE, R.string.choose_contacts_sort_times_contacted);
        // Exclusive, so only one sort order shows as checked.
        sortMenu.setGroupCheckable(SORT_GROUP, true, true);
        switch (mActivity.mPreferences.getContactSortOrder()) {
            case LAST_NAME:
                sortMenu.findItem(MENU_SORT_LAST_NAME).setChecked(true);
                break;
            case TIMES_CONTACTED:
                sortMenu.findItem(MENU_SORT_TIMES_CONTACTED).setChecked(true);
                break;
            default:
                sortMenu.findItem(MENU_SORT_FIRST_NAME).setChecked(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        SortOrder sortOrder;
        switch (item.getItemId()) {
            case MENU_SORT_FIRST_NAME:
                sortOrder = SortOrder.FIRST_NAME;
                break;
            case MENU_SORT_LAST_NAME:
                sortOrder = SortOrder.LAST_NAME;
                break;
            case MENU_SORT_TIMES_CONTACTED:
                sortOrder = SortOrder.TIMES_CONTACTED;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Android does not check an item in a checkable group by itself.
        item.setChecked(true);
        mActivity.mPreferences.setContactSortOrder(sortOrder);
        // Every child that is Sortable takes the new order, not only the visible one.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof Sortable) {
                ((Sortable) fragment).setSortOrder(sortOrder);
            }
        }
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_contacts, container, false);
        mEditText = rootView.findViewById(R.id.choose_contacts_edittext);
        // The chips are rebuilt from the chosen contacts; the plain text the view would restore
        // has lost them.
        mEditText.setSaveEnabled(false);
        // addChip skips contacts already in mContacts, so the list is emptied and refilled chip by
        // chip.
        ContactList chosen = mContacts;
        mContacts = new ContactList();
        mChips.clear();
        for (Contact contact : chosen) {
            addChip(contact);
        }
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A chip appended or the text cleared by this class must not drop contacts or
                // refresh the content.
                if (mUpdatingText) {
                    return;
                }
                // A chip deleted from the text takes its contact off the list.
                ArrayList<ContactSpan> removed = new ArrayList<>();
                // A deleted separator takes its span with it, and getSpanStart then returns -1.
                // The spans are collected first because removing from mChips while iterating it
                // would throw.
                for (Map.Entry<ContactSpan, Contact> entry : mChips.entrySet()) {
                    if (s.getSpanStart(entry.getKey()) < 0) {
                        removed.add(entry.getKey());
                        mContacts.removeContact(entry.getValue());
                    }
                }
                for (ContactSpan chip : removed) {
                    mChips.remove(chip);
                }
                // Every user edit refilters the content by what is typed after the chips.
                showContent(getQuery());
            }
        });

        rootView.findViewById(R.id.choose_contacts_done).setOnClickListener(view -> showConversation());

        mToggleButton = rootView.findViewById(R.id.choose_contacts_toggle);
        mToggleButton.setOnClickListener(view -> {
            mShowAll = !mShowAll;
            showContent(getQuery());
        });

        // Without favourites there is no grid, so every contact is listed.
        if (Contacts.getInstance(mActivity).getFavorites(mActivity).size() == 0) {
            mShowAll = true;
            mToggleButton.setVisibility(View.GONE);
        }
        updateToggleButton();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean showsGrid;
        // On a restore the child fragment manager brings back the content by itself, so only the
        // first creation adds it.
        if (savedInstanceState == null) {
            showContent(null);
            showsGrid = !mShowAll;
        } else {
            showsGrid = getVisibleFragment() instanceof FragmentSpeedDial;
        }
        // Only the favourites grid starts the postponed transition itself.
        if (!showsGrid) {
            // Without this call a postponed transition never starts when the list is shown.
            startPostponedEnterTransition();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CHOSEN_CONTACTS, mContacts);
        outState.putBoolean(SHOW_ALL, mShowAll);
    }

    /**
     * Chooses exactly these contacts and moves on to the conversation with them.
     */
    @Override
    public void setContacts(ContactList data, View next) {
        // Before the view exists there are no chips to build, so the call is ignored.
        if (mEditText == null || data == null) {
            return;
        }
        // Clearing the text must not let the watcher drop the contacts one by one and switch the
        // content on the way.
        mUpdatingText = true;
        mEditText.setText("");
        mUpdatingText = false;
        mContacts = new ContactList();
        mChips.clear();
        for (Contact contact : data) {
            addChip(contact);
        }
        showConversation();
    }

    /**
     * Puts the contact's chip at the end of the chips, in place of any typed text. Returns false
     * when the contact is already chosen.
     */
    private boolean addChip(final Contact contact) {
        // A null contact or one already chosen adds nothing and returns false.
        if (contact == null || mEditText == null || mContacts.contains(contact)) {
            return false;
        }
        Editable text = mEditText.getText();
        if (text == null) {
            return false;
        }
        mContacts.add(contact);
        mUpdatingText = true;
        mEditText.clearTextFromContacts();
        // Taken after the typed text is cleared, so the chip lands at the end of the chips.
        int start = text.length();
        text.append(SEPARATOR);
        ContactSpan chip = new ContactSpan(mActivity, contact);
        // Exclusive on both ends, so text typed next to the chip never joins its span. The span
        // covers exactly its one separator.
        text.setSpan(chip, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A long press on a chip takes the contact off the list again.
        text.setSpan(new LongClickableSpan() {
            @Override
            public void onLongClick(View view) {
                // Goes through the text, so the watcher does the removing just as for a chip
                // deleted by hand.
                removeContact(contact);
            }

            @Override
            public void onClick(@NonNull View view) {
            }
        }, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mChips.put(chip, contact);
        // The cursor goes after the last chip so that typing continues the query.
        mEditText.setSelection(text.length());
        mUpdatingText = false;
        return true;
    }

    /**
     * The text typed after the chips, used to search the contacts.
     */
    private String getQuery() {
        Editable text = mEditText.getText();
        if (text == null) {
            return "";
        }
        // Two chips followed by " ann " give the query "ann".
        return text.toString().replace(SEPARATOR, "").trim();
    }

    private void removeContact(Contact contact) {
        Editable text = mEditText.getText();
        if (text == null) {
            return;
        }
        // Only the first chip of the contact is deleted. addChip allows one per contact.
        for (Map.Entry<ContactSpan, Contact> entry : mChips.entrySet()) {
            if (entry.getValue().equals(contact)) {
                int start = text.getSpanStart(entry.getKey());
                // A negative start means the span is no longer in the text.
                if (start >= 0) {
                    // The watcher sees the chip gone and drops the contact.
                    text.delete(start, start + 1);
                }
                return;
            }
        }
    }

    /**
     * Shows the favourites grid, or the list of all contacts filtered by the query. A query always
     * shows the list.
     */
    private void showContent(@Nullable String query) {
        if (mActivity == null || mEditText == null) {
            return;
        }
        updateToggleButton();
        // Any typed query forces the full list, whatever the toggle says.
        boolean showAll = mShowAll || !TextUtils.isEmpty(query);
        FragmentManager manager = getChildFragmentManager();
        Fragment current = manager.findFragmentById(R.id.choose_contacts_content_holder);
        AnimatedFragment next;
        if (showAll) {
            // The list already showing is only refiltered, with no transaction or animation.
            if (current instanceof FragmentAllContacts) {
                ((FragmentAllContacts) current).showContacts(query);
                return;
            }
            FragmentAllContacts allContacts = FragmentAllContacts.newInstance();
            allContacts.showContacts(query);
            next = allContacts;
        } else {
            if (current instanceof FragmentSpeedDial) {
                return;
            }
            next = FragmentSpeedDial.newInstance();
        }

        FragmentTransaction transaction = manager.beginTransaction();
        // The first content flies in from the view that opened this page.
        if (current == null && mActivity.mPreferences.getShowTransitions()) {
            transaction.setCustomAnimations(
                    R.anim.transition_enter,
                    R.anim.transition_exit,
                    R.anim.transition_pop_enter,
                    R.anim.transition_pop_exit);
            next.setEnterTransitionView(getEnterTransitionView());
        }
        // This can run from text changes after the state was saved. commitAllowingStateLoss drops
        // such a switch instead of throwing.
        transaction.setReorderingAllowed(true)
                .replace(R.id.choose_contacts_content_holder, next)
                .commitAllowingStateLoss();
    }

    /**
     * Hands the recipients to the conversation, which takes this page's place. Text or
     * attachments being shared go with them.
     */
    private void showConversation() {
        String query = getQuery();
        // A number or address typed in full is taken as a recipient.
        if (!TextUtils.isEmpty(query) && (Patterns.PHONE.matcher(query).matches() || Contacts.isEmailAddress(query))) {
            Contact typed = Contacts.getQuickContact(mActivity, query);
            if (typed != null) {
                // addChip ignores a contact already chosen, so a typed duplicate adds nothing.
                addChip(typed);
            }
        }
        // Checked after the typed number or address is added, so that alone is enough to go on.
        if (mContacts.size() == 0) {
            Toast.makeText(mActivity, R.string.status_no_recipients, Toast.LENGTH_SHORT).show();
            return;
        }
        ContactList contacts = new ContactList(mContacts);
        FragmentManager manager = mActivity.getSupportFragmentManager();
        // Pops the top back stack entry, so the conversation takes this page's place instead of
        // opening on top of it.
        manager.popBackStack();
        // With nothing being shared the thread opens directly. Otherwise a compose page carries
        // the text and attachments.
        if (TextUtils.isEmpty(mText) && (mAttachments == null || mAttachments.size() == 0)) {
            mActivity.showThread(contacts, -1);
        } else {
            mActivity.hideKeyboard();
            manager.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.content_frame, FragmentComposeMessage.newInstance(contacts, mText, mAttachments))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    private void updateToggleButton() {
        if (mToggleButton != null) {
            mToggleButton.setText(mShowAll ? R.string.choose_contacts_show_favorites : R.string.choose_contacts_show_all);
        }
    }
}
