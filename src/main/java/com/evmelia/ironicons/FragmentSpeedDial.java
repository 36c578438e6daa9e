/*
 * Shows the favorite contacts as a grid of photo tiles. A tap passes the contact to the parent
 * fragment's ContactListener; for a contact with several entries, the entry is first picked in a
 * dialog. A long press opens the contact. onCreate loads the favorites and sorts them by the
 * stored order, and onCreateView builds SpeedDialAdapter, which reads the fragment's mContacts and
 * mSortOrder directly, so sort() followed by notifyDataSetChanged() is how any reorder reaches the
 * screen. Tile bitmaps missing from the cache are decoded on the fragment's thread pool and
 * applied only if the tile has not been rebound meanwhile.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FragmentSpeedDial extends AnimatedFragment implements FragmentChooseContacts.Sortable {
    /**
     * Used for last-name order to show "family, first", e.g. "Smith, Anna".
     */
    private static final String NAME_PATTERN = "%s, %s";

    private SpeedDialAdapter mAdapter;
    private GridView mGridView;
    private ExecutorService mExecutorService;
    /**
     * Set once the enter transition is built; from then on getView only looks in the memory cache,
     * before that it decodes tile bitmaps synchronously.
     */
    private boolean mHasEntered;
    /**
     * Whether a multi-entry contact lists only mobile numbers; read from Preferences and changed,
     * and written back, by the dialog checkbox.
     */
    private boolean mMobileOnly;
    /**
     * Favorites list read directly by SpeedDialAdapter; it is replaced whole when the mobile-only
     * setting changes, so the adapter must be notified afterwards.
     */
    private ContactList mContacts;
    private FragmentChooseContacts.SortOrder mSortOrder;

    public static FragmentSpeedDial newInstance() {
        return new FragmentSpeedDial();
    }

    /**
     * Reorders mContacts in place by mSortOrder; any other order value leaves it unchanged.
     * Callers notify the adapter themselves.
     */
    private void sort() {
        switch (mSortOrder) {
            case LAST_NAME:
                mContacts.sortLastName();
                break;
            case FIRST_NAME:
                mContacts.sortAlpha();
                break;
            case TIMES_CONTACTED:
                mContacts.sortTimesContacted();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One worker per CPU core for tile decoding; shut down in onDestroy, after which new
        // submissions are rejected.
        mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        Preferences pref = new Preferences(mActivity);
        mMobileOnly = pref.getMobileOnly();
        mContacts = Contacts.getInstance(mActivity).getFavorites(mActivity);
        mSortOrder = pref.getContactSortOrder();
        // Sorted before any view exists, so the first getView already sees the stored order.
        sort();
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Before the view exists there are no tiles to animate, so the base animator is used.
        if (mGridView == null) {
            return super.onCreateAnimator(transit, enter, nextAnim);
        }
        TransitionBuilder builder = new TransitionBuilder(mActivity);

        switch (nextAnim) {
            // Entering morphs the shared start view into every grid child currently laid out while
            // the background fades in.
            case R.anim.transition_enter:
                // Set before build so getView switches to cache-only lookups from here on.
                mHasEntered = true;
                builder.captureStartView(getEnterTransitionView());
                ArrayList<View> toViews = new ArrayList<>();
                for (int i = 0; i < mGridView.getChildCount(); i++) {
                    toViews.add(mGridView.getChildAt(i));
                }
                builder.captureEndViews(toViews).addFadeInBackgroundView(mRootView).setClipRect(mRootView);

                return wrapAnimator(builder.build());
            // Popping back runs the reverse: the grid cells shrink into the shared view while the
            // background fades out.
            case R.anim.transition_pop_exit:
                builder.captureEndView(getEnterTransitionView());
                ArrayList<View> fromViews = new ArrayList<>();
                for (int i = 0; i < mGridView.getChildCount(); i++) {
                    fromViews.add(mGridView.getChildAt(i));
                }
                builder.captureStartViews(fromViews).setClipRect(mRootView).addFadeOutBackgroundView(mRootView);

                return wrapAnimator(builder.build());
        }
        return super.onCreateAnimator(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_speeddial,
                container, false);
        // The grid itself is the root used by the transitions and by the adapter's layout
        // listener.
        mRootView = mGridView = rootView.findViewById(R.id.speeddial_gridview);

        final Fragment parent = getParentFragment();
        // Tap handling is installed only when the parent can receive contacts; otherwise taps do
        // nothing.
        if (parent instanceof ContactListener) {
            mGridView.setOnItemClickListener((adapterView, mImageView, position, id) -> {
                Vibrator vibrate = (Vibrator) mActivity.getSystemService(
                        Context.VIBRATOR_SERVICE);
                if (vibrate != null) {
                    vibrate.vibrate(15);
                }
                // position indexes mContacts directly, the same list SpeedDialAdapter.getItem
                // reads.
                Contact c = mContacts.get(position);
                // A contact with several entries opens a chooser listing every entry for its id,
                // sorted alphabetically and filtered by the mobile-only setting.
                if (c instanceof ContactMultiple) {
                    final ContactList contacts = Contacts.getInstance(mActivity)
                            .getAllContactsWithId(c.getContactId(), mMobileOnly);
                    contacts.sortAlpha();
                    final IroniconsDialog ironiconsDialog = new IroniconsDialog(
                            mActivity, R.string.choose_contact,
                            R.layout.dialog_choose_contact);
                    ListView list = ironiconsDialog.findViewById(
                            R.id.dialog_listview);
                    final ContactChooserAdapter adapter = new ContactChooserAdapter(
                            mActivity, contacts);
                    if (list != null) {
                        // Picking an entry hands it, with the tapped row view, to the parent and
                        // closes the dialog.
                        list.setOnItemClickListener((adapterView1, view, i, l) -> {
                            ((ContactListener) parent).addContact(adapter.getItem(i), view);
                            ironiconsDialog.dismiss();
                        });
                        list.setAdapter(adapter);
                    }
                    CheckBox mobileOnly = ironiconsDialog
                            .findViewById(R.id.dialog_checkbox);
                    if (mobileOnly != null) {
                        mobileOnly.setChecked(mMobileOnly);
                        // Toggling rebuilds both lists. The dialog's entries for this id are
                        // reloaded, the favorites cache is invalidated and reloaded under the new
                        // filter, then re-sorted before the grid adapter is notified.
                        mobileOnly.setOnCheckedChangeListener((compoundButton, b) -> {
                            mActivity.mPreferences.setMobileOnly(b);
                            mMobileOnly = b;
                            ContactList updated = Contacts
                                    .getInstance(mActivity).getAllContactsWithId(
                                    c.getContactId(), mMobileOnly);
                            updated.sortAlpha();
                            adapter.updateContacts(updated);
                            // update favorites
                            Contacts.getInstance(mActivity).invalidateFavorites();
                            mContacts = Contacts.getInstance(mActivity).getFavorites(
                                    mActivity);
                            sort();
                            mAdapter.notifyDataSetChanged();
                        });
                    }
                } else {
                    ((ContactListener) parent).addContact(c, mImageView);
                }
            });
        }

        // Works without a parent listener; the tag is the SpeedDialAdapter.ViewHolder set in
        // getView, so holder.contact is the tile's bound contact. Returning true consumes the
        // press.
        mGridView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            SpeedDialAdapter.ViewHolder holder = (SpeedDialAdapter.ViewHolder) view.getTag();
            Vibrator vibrate = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrate != null) {
                vibrate.vibrate(15);
            }
            mActivity.showContact(holder.contact, holder.thumb);
            return true;
        });
        // Created only after mRootView and mGridView are assigned, since the adapter's constructor
        // uses both.
        mAdapter = new SpeedDialAdapter(mActivity);
        mGridView.setAdapter(mAdapter);

        // Resumes the parent's postponed enter transition once the grid has laid out; the listener
        // stays registered, so it also fires on later layout passes.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Fragment f = getParentFragment();
            if (f != null) {
                f.startPostponedEnterTransition();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops new decode tasks; tasks already queued still run.
        mExecutorService.shutdown();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter is absent if no view was ever created.
        if (mAdapter != null) {
            mAdapter.releaseListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.hideKeyboard();
    }

    @Override
    public void setSortOrder(FragmentChooseContacts.SortOrder sortOrder) {
        mSortOrder = sortOrder;
        sort();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows for the chooser dialog showing name, type and number with a round cropped thumbnail
     * decoded on the calling thread; its mContacts shadows the fragment's list.
     */
    public class ContactChooserAdapter extends ArrayAdapter<Contact> {
        private final float mFontOffset;
        private final Options mOptions;
        private ContactList mContacts;

        ContactChooserAdapter(Context context, ContactList contacts) {
            super(context, R.layout.contact_chooser_entry);
            // Multiplier on text sizes and on the star icon size, e.g. 1.2 turns a 14px label into
            // 16.8px.
            mFontOffset = new Preferences(mActivity).getFontOffset();
            mOptions = new Options();
            mOptions.width = (int) mActivity.getResources().getDimension(
                    R.dimen.contact_entry_thumb_size);
            mOptions.height = (int) mActivity.getResources().getDimension(
                    R.dimen.contact_entry_thumb_size);
            mOptions.crop = true;
            mOptions.round = true;
            mOptions.fitExact = true;
            mOptions.textColor = Color.WHITE;
            mContacts = contacts;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mContacts == null ? 0 : mContacts.size();
        }

        @NonNull
        @Override
        public View getView(int i, View view, @NonNull ViewGroup viewGroup) {
            ViewHolder holder;
            // Without an activity nothing can be inflated, so the given view, possibly null, is
            // returned.
            if (mActivity == null) {
                return view;
            }
            // Scaling happens only when a row is inflated, so recycled rows are never scaled
            // twice.
            if (view == null) {
                view = LayoutInflater
                        .from(mActivity)
                        .inflate(R.layout.contact_chooser_entry, viewGroup, false);
                holder = new ViewHolder();
                holder.name = view.findViewById(R.id.contact_name);
                holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.name.getTextSize() * mFontOffset);
                holder.thumb = view.findViewById(R.id.contact_icon);
                holder.phone_number = view.findViewById(R.id.contact_number);
                holder.phone_number.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.phone_number.getTextSize() * mFontOffset);
                holder.contact_type = view.findViewById(R.id.contact_type);
                holder.contact_type.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.contact_type.getTextSize() * mFontOffset);
                holder.starred = view.findViewById(R.id.contact_starred);
                int starredIconSize = (int) (mActivity.getResources().getDimension(R.dimen.contact_starred_size) * mFontOffset);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        starredIconSize, starredIconSize);
                holder.starred.setLayoutParams(params);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(mOptions.width, mOptions.height);
                layoutParams.gravity = android.view.Gravity.CENTER_VERTICAL;
                holder.thumb.setLayoutParams(layoutParams);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Contact contact = mContacts.get(i);
            holder.name.setText(contact.getName(getContext()));
            holder.contact_type.setText(contact.getType(mActivity));
            holder.phone_number.setText(contact.compose(mActivity));
            // Each row passes its own copy, so the shared options are never handed to the decoder.
            Options options = mOptions.copy();
            Bitmap contactBitmap = BitmapRepository.get().decodeContact(mActivity, contact, options);
            holder.thumb.setImageBitmap(contactBitmap);
            // The star is always hidden in the chooser.
            holder.starred.setVisibility(View.GONE);
            return view;
        }

        /**
         * getCount and getItem read mContacts rather than the ArrayAdapter's own storage, so
         * swapping it plus a notify is enough.
         */
        public void updateContacts(ContactList contacts){
            mContacts = contacts;
            notifyDataSetChanged();
        }

        @Override
        public Contact getItem(int position) {
            return mContacts.get(position);
        }
    }

    /**
     * Grid adapter over the fragment's mContacts; cell size comes from the content width, and each
     * tile's ViewHolder lets getView skip rebinding and cancel stale decodes.
     */
    public class SpeedDialAdapter extends ArrayAdapter<Contact> {
        private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
        private final Context mContext;
        private final Options mOptions;

        /**
         * Sizes cells at once and, if the root is not yet laid out, again on each layout pass
         * until releaseListener removes the listener.
         */
        SpeedDialAdapter(Context context) {
            super(context, R.layout.speeddial_entry);
            mContext = context;
            mOptions = new Options();
            mLayoutListener = () -> setWidth();
            setWidth();
            if (!mRootView.isLaidOut()) {
                mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
            }
        }

        /**
         * Columns are as many standard widths as fit, at least 2; a cell is the width divided by
         * that, at least 100px, and three quarters as tall. E.g. 1080 wide with a 300px dimension
         * gives 3 columns of 360x270; width 0 before layout gives 2 columns of 100x75.
         */
        private void setWidth() {
            // Skipped while the fragment is not attached, since getResources needs an attached
            // fragment.
            if (FragmentSpeedDial.this.isAdded()) {
                int width = mActivity.findViewById(R.id.content_frame).getWidth();
                int count = Math.max(2, width / getResources().getDimensionPixelSize(R.dimen.speed_dial_adapter_width));
                int cellWidth = Math.max(100, width / count);
                mOptions.width = cellWidth;
                mOptions.height = (int) (cellWidth * 0.75);
                mOptions.crop = true;
                mOptions.hires = true;
                mOptions.fitExact = true;
                mOptions.backgroundColor = Color.WHITE;
                mGridView.setNumColumns(count);
            }
        }

        @Override
        public int getCount() {
            // Reads the fragment's list live, so a replaced mContacts shows after the next notify.
            return mContacts.size();
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final Contact contact = mContacts.get(position);
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.speeddial_entry,
                        parent, false);
                // Cell size is fixed at inflation from mOptions as it stands then.
                convertView.setLayoutParams(new AbsListView.LayoutParams(mOptions.width, mOptions.height));
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.speeddial_name);
                holder.info = convertView.findViewById(R.id.speeddial_info);
                holder.star = convertView.findViewById(R.id.speeddial_star);
                holder.thumb = convertView.findViewById(R.id.speeddial_image);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mOptions.width,
                        mOptions.height);
                holder.thumb.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Same contact under the same sort order means the cell already shows the right
                // content.
                if (holder.contact == contact && holder.sortOrder == mSortOrder) {
                    return convertView;
                }
                // A decode started for the previous contact is cancelled so its result cannot land
                // on the reused cell.
                if (holder.future != null) {
                    holder.future.cancel(true);
                    holder.future = null;
                }
            }
            // offset keeps the cell ids clear of other view ids
            convertView.setId(position + 100000);
            holder.contact = contact;
            holder.sortOrder = mSortOrder;
            String key = BitmapRepository.get().getContactKey(contact, mOptions);
            Bitmap bitmap;
            // After the enter transition only the memory cache is checked; before it the bitmap is
            // decoded here.
            if (mHasEntered) {
                bitmap = BitmapRepository.get().getBitmapFromMemCache(key);
            } else {
                bitmap = BitmapRepository.get().decodeContact(mActivity, contact, mOptions.copy());
            }
            if (bitmap != null) {
                holder.thumb.setImageBitmap(bitmap);
            } else {
                // On a miss the decode runs on the pool, the old image is cleared, and a separate
                // thread waits for the result and posts it to the UI thread. The post applies only
                // if holder.future is still this future, so a cell rebound meanwhile keeps its new
                // content.
                final Future<Bitmap> future = mExecutorService.submit(new SpeeddialCallable(holder));
                holder.future = future;
                holder.thumb.setImageBitmap(null);
                new Thread(() -> {
                    try {
                        if (future != null) {
                            final Bitmap bitmap1 = future.get();
                            holder.thumb.post(() -> {
                                if (holder.future == future) {
                                    holder.thumb.setImageBitmap(bitmap1);
                                }
                            });
                        }
                    } catch (InterruptedException | ExecutionException | CancellationException ignore) {
                        // unpredicted issue or cancellation
                    }
                }).start();
            }
            // Last-name order shows "family, first" when a family name exists; otherwise the name,
            // or the composed text when the name is empty.
            if (mSortOrder == FragmentChooseContacts.SortOrder.LAST_NAME
                    && !TextUtils.isEmpty(contact.getFamilyName())) {
                holder.name.setText(String.format(NAME_PATTERN, contact.getFamilyName(),
                        contact.getFirstName()));
            } else {
                holder.name.setText(TextUtils.isEmpty(contact.getName())
                        ? contact.compose(getContext()) : contact.getName());
            }
            holder.star.setImageResource(holder.contact.isStarred() ?
                    R.drawable.icon_star : R.drawable.icon_unstarred);

            holder.info.setText(holder.contact.compose(mContext));

            // Flips the starred flag and redraws the icon only when updateStarred reports success,
            // reading isStarred back from the contact.
            holder.star.setOnClickListener(view -> {
                if (ContactHelper.updateStarred(mContext, contact, !contact.isStarred())) {
                    holder.star.setImageResource(holder.contact.isStarred() ?
                            R.drawable.icon_star : R.drawable.icon_unstarred);
                }
            });
            return convertView;
        }

        /**
         * Removes the layout listener added in the constructor; called from onDetach.
         */
        void releaseListener() {
            if (mRootView != null) {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            }
        }

        @Override
        public Contact getItem(int position) {
            return mContacts.get(position);
        }

        /**
         * contact and sortOrder decide whether getView can skip rebinding; future is the pending
         * decode that rebinding cancels.
         */
        public class ViewHolder {
            public Contact contact;
            public TextView name;
            public ImageView thumb;
            private ImageView star;
            TextView info;
            private Future<Bitmap> future;
            private FragmentChooseContacts.SortOrder sortOrder;
        }

        /**
         * Reads holder.contact when it runs; getView sets it before submitting.
         */
        private class SpeeddialCallable implements Callable<Bitmap> {
            private final ViewHolder holder;

            public SpeeddialCallable(ViewHolder holder) {
                this.holder = holder;
            }

            @Override
            public Bitmap call() {
                Options options = mOptions.copy();
                // Background colour comes from the name's hash, so a name always gets the same
                // colour, e.g. with 8 colours a hash magnitude of 17 picks index 1.
                int color = Math.abs(holder.contact.getName(mContext).hashCode());
                options.backgroundColor = ContactHelper.BACKGROUND_COLORS[color %
                        ContactHelper.BACKGROUND_COLORS.length];
                return BitmapRepository.get().decodeContact(mActivity, holder.contact, options);
            }
        }
    }

    /**
     * Row views for ContactChooserAdapter, stored in each row's tag.
     */
    static class ViewHolder{
        TextView name;
        TextView phone_number;
        TextView contact_type;
        ImageView starred;
        ImageView thumb;
    }
}
