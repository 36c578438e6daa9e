/*
 * Loads the icon store catalog, shows it as a pager with one page per category, and shows a row of
 * tabs that follows the pager. The catalog XML is cached under the app's files/store directory and
 * downloaded again only when missing or a day old. Fetcher downloads and parses it on a
 * single-thread executor, while a helper thread blocks on the Future and posts the result through
 * a Handler to the UI thread. There the tabs and a fresh StorePagerAdapter are built.
 * setCurrentItem keeps the pager page, the tab underline and the tab row's scroll in step.
 */
package com.evmelia.ironicons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FragmentStore extends AnimatedFragment {

    /**
     * Remote catalog that Fetcher downloads into STORE_CACHE.
     */
    private static final String STORE_LOCATION = "https://store.example/store/store.xml";
    private static final String STORE_CACHE = "store_cache.xml";
    /**
     * Root element name; Fetcher's require call throws XmlPullParserException when the document
     * starts with any other element.
     */
    private static final String START_TAG = "ironicons_store";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_NAME = "name";
    private static final String TAG_ICON = "icon";
    private static final String TAG_ITEM = "item";
    private static final String TAG_LOCATION = "location";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_PRICE = "price";
    private static final String TAG_AUTHOR = "author";
    private static final String TAG_WEBSITE = "website";
    /**
     * Item attribute checked against Build.MANUFACTURER to decide whether an item is listed on
     * this device.
     */
    private static final String VENDOR_TAG = "vendor";

    /**
     * Null until a fetch has completed. A non-null value when the view is rebuilt lets
     * onCreateView reuse the parsed catalog without fetching again. It can also become null if
     * Fetcher returns null.
     */
    private ArrayList<Category> mCategories;
    private StorePagerAdapter mAdapter;
    /**
     * The fetch in progress or last finished. onPause cancels it and onResume restarts the fetch
     * only if it was cancelled.
     */
    private Future<ArrayList<Category>> mFuture;
    /**
     * A single thread, so fetches run one after another. It is shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private ViewPager mViewPager;
    private LinearLayout mProgress;
    private ViewGroup rootView;
    /**
     * Scale factor read from Preferences once in onCreate and applied to the tab text size.
     */
    private float mFontOffset;

    /**
     * Shows a toast when the app broadcasts that new icons were downloaded.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(mActivity, R.string.new_ironicons_available, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Shows an error toast on the app's download-failure broadcast.
     */
    private final BroadcastReceiver mFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(mActivity, R.string.ironicons_package_error, Toast.LENGTH_SHORT).show();
        }
    };

    public static FragmentStore newInstance() {
        return new FragmentStore();
    }

    /**
     * Registered in onCreate and removed in onDetach. RECEIVER_NOT_EXPORTED keeps broadcasts from
     * other apps from reaching these receivers.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("com.evmelia.ironicons.new_ironicons_downloaded");
        mActivity.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter failIntentFilter = new IntentFilter("com.evmelia.ironicons.IRONICONS_DOWNLOAD_FAIL");
        mActivity.registerReceiver(mFailReceiver, failIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Selects the page and underlines only the tab at that position. It then scrolls the tab row
     * so the tab's centre lands at the visible centre. Example: view width 400 and scrollX 100
     * give a midpoint of 300; a tab at left 500 with width 120 has its midpoint at 560, so the row
     * scrolls by 260.
     */
    private void setCurrentItem(int position) {
        mViewPager.setCurrentItem(position);

        LinearLayout categoriesLayout = rootView.findViewById(R.id.store_categories_layout);
        for (int i = 0; i < categoriesLayout.getChildCount(); i++) {
            View currentCategoryView = categoriesLayout.getChildAt(i);
            currentCategoryView.findViewById(R.id.tab_category_line).setVisibility(
                    i == position ? View.VISIBLE : View.GONE);
        }

        HorizontalScrollView scrollView = rootView.findViewById(R.id.store_scrollview);
        View childView = categoriesLayout.getChildAt(position);
        // A position with no tab, such as when there are no categories, stops here after all
        // underlines are hidden.
        if (childView == null) {
            return;
        }
        int childLeft = childView.getLeft();
        int childWidth = childView.getWidth();
        int parentWidth = scrollView.getWidth();
        int parentScrollX = scrollView.getScrollX();
        int parentMidpoint = parentWidth / 2 + parentScrollX;
        int childMidpoint = childLeft + childWidth / 2;
        int scrollXBy = childMidpoint - parentMidpoint;

        // A zero width means the tab has not been laid out yet, so its left edge and the computed
        // offset are not usable and the scroll is skipped.
        if (childWidth == 0) {
            return;
        }
        scrollView.smoothScrollBy(scrollXBy, 0);
    }

    /**
     * Rebuilds the tab row from scratch, one tab per category in list order. Each tab's text size
     * is the dimension in pixels times mFontOffset. The final setCurrentItem call underlines the
     * tab for the page the pager already shows.
     */
    private void setTabs(ArrayList<Category> categories) {
        LinearLayout categoriesLayout = rootView.findViewById(R.id.store_categories_layout);
        categoriesLayout.removeAllViews();
        int i = 0;
        for (Category category : categories) {
            LinearLayout tabView = (LinearLayout) LayoutInflater.from(mActivity)
                    .inflate(R.layout.store_tab, categoriesLayout, false);
            final TextView tabTextView = tabView.findViewById(R.id.store_tab_item);
            tabTextView.setText(category.title);
            float textSize = getResources().getDimensionPixelSize(R.dimen.store_title_item_size);
            textSize *= mFontOffset;
            tabTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // A fresh final copy per iteration so each click listener selects its own tab's index.
            final int position = i++;
            tabView.setOnClickListener(view -> setCurrentItem(position));
            categoriesLayout.addView(tabView);
        }

        setCurrentItem(mViewPager.getCurrentItem());
    }

    private void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * a repeated call is swallowed here.
     */
    private void unregisterReceiver() {
        try {
            mActivity.unregisterReceiver(mReceiver);
            mActivity.unregisterReceiver(mFailReceiver);
        } catch (IllegalArgumentException e) { }
    }

    /**
     * Re-attaching the same adapter makes the pager build its pages again, and the tabs are
     * rebuilt too. setAdapter moves the pager back to the first page, so the saved index is
     * restored afterwards. mAdapter and mCategories must already be set by a completed fetch.
     */
    @Override
    public void changeTextSize() {
        int index = mViewPager.getCurrentItem();
        mViewPager.setAdapter(mAdapter);
        setTabs(mCategories);
        mViewPager.setCurrentItem(index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers();
        mFontOffset = new Preferences(mActivity).getFontOffset();
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_store, container, false);

        mProgress = rootView.findViewById(R.id.store_loading);
        mViewPager = rootView.findViewById(R.id.store_viewpager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

        });
        // First view creation starts a fetch; a rebuilt view reuses categories already parsed.
        if (mCategories == null) {
            fetchStore(null);
        } else {
            mAdapter = new StorePagerAdapter(mCategories);
            mViewPager.setAdapter(mAdapter);
            setTabs(mCategories);
            showProgress(false);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        unregisterReceiver();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running Fetcher; no fetch can be submitted after this.
        mExecutorService.shutdownNow();
    }

    /**
     * Copies what the location serves into the file. A copy that fails part-way is deleted, so a
     * truncated file never stands as the cache.
     */
    static void download(String location, File file) throws IOException {
        // The connection is opened before the file is created, so a failure to connect leaves any
        // existing file untouched.
        InputStream is = new URL(location).openStream();
        OutputStream os = new FileOutputStream(file);
        byte[] b = new byte[2048];
        int length;
        try {
            while ((length = is.read(b)) != -1) {
                os.write(b, 0, length);
            }
        } catch (IOException e) {
            // The output is closed before delete so the file is no longer held open when it is
            // removed.
            os.close();
            file.delete();
            throw e;
        }
        is.close();
        os.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFuture != null) {
            // cancel(true) interrupts the fetch. The waiting thread then gets
            // CancellationException and posts the call that hides the progress view.
            mFuture.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a cancelled fetch is restarted; a completed one keeps its result.
        if (mFuture != null && mFuture.isCancelled()) {
            fetchStore(null);
        }
    }

    /**
     * Called by a page's pull-to-refresh. It deletes every file directly under files/store, both
     * the cached catalog and the icon images, so the next fetch downloads everything again.
     * mCategories is an empty list meanwhile.
     */
    public void refresh(final SwipeRefreshLayout layout) {
        mCategories = new ArrayList<>();
        final File path = new File(mActivity.getFilesDir() + "/store");
        String[] children = path.list();
        if (children != null) {
            for (String child : children) {
                File file = new File(path, child);
                if (!file.delete()) {
                    Log.d("Ironicons", "Can't purge store file");
                }
            }
        }
        fetchStore(layout);
    }

    /**
     * A null layout means a first load, shown with the progress view; otherwise the swipe
     * indicator is used. The Handler binds to the calling thread's looper, the UI thread here, so
     * posted code runs there while the helper thread blocks.
     */
    private void fetchStore(final SwipeRefreshLayout layout) {
        if (layout == null) {
            showProgress(true);
        } else {
            layout.setRefreshing(true);
        }
        mFuture = mExecutorService.submit(new Fetcher());
        Handler uiHandler = new Handler();
        new Thread(() -> {
            // A detached fragment has no activity, so nothing is awaited or posted.
            if (mActivity == null) {
                return;
            }

            try {
                // Blocks until Fetcher finishes. A download or parse error arrives as
                // ExecutionException, and a cancel arrives as CancellationException.
                mCategories = mFuture.get();
                uiHandler.post(() -> {
                    // The fragment may have lost its view or detached while the fetch ran, so the
                    // views are left alone; a fetch done before the first resume still shows.
                    if (getView() == null || mActivity == null || mCategories == null) {
                        return;
                    }

                    mAdapter = new StorePagerAdapter(mCategories);
                    setTabs(mCategories);
                    // Clearing the adapter first makes the pager drop its old pages before the new
                    // adapter attaches.
                    mViewPager.setAdapter(null);
                    mViewPager.setAdapter(mAdapter);
                    // New content always opens on the first category.
                    setCurrentItem(0);
                    if (layout == null) {
                        showProgress(false);
                    } else {
                        layout.setRefreshing(false);
                    }
                });
            } catch (InterruptedException | CancellationException | ExecutionException e) { }
            // Runs on success and on failure, so neither the pull-to-refresh indicator nor the
            // first load's progress view stays up.
            uiHandler.post(() -> {
                if (layout != null) {
                    layout.setRefreshing(false);
                } else {
                    showProgress(false);
                }
            });
        }).start();
    }

    /**
     * Runs on mExecutorService. It returns null when files/store cannot be created; otherwise it
     * returns one Category per category element in document order.
     */
    private class Fetcher implements Callable<ArrayList<Category>> {

        @Nullable
        @Override
        public ArrayList<Category> call() throws IOException, XmlPullParserException {
            File path = new File(mActivity.getFilesDir() + "/store");
            if (!path.exists()) {
                if (!path.mkdirs()) {
                    return null;
                }
            }
            File storeLocation = new File(path, STORE_CACHE);
            // The cached store list is downloaded again once it is older than a day
            long dayAgo = System.currentTimeMillis() - 86_400_000;
            // A failed download throws out of call(), so the caller sees ExecutionException and no
            // categories are set.
            if (!storeLocation.exists() || storeLocation.lastModified() < dayAgo) {
                download(STORE_LOCATION, storeLocation);
            }

            ArrayList<Category> categories = new ArrayList<>();

            InputStream inputStream = new FileInputStream(storeLocation);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, null);
            // nextTag skips the XML prolog and whitespace to reach the root element.
            xmlPullParser.nextTag();
            xmlPullParser.require(XmlPullParser.START_TAG, null, START_TAG);
            // Walks every event to the end of the document. Only category start tags begin a
            // Category, and any other content at this level is ignored.
            while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG &&
                        xmlPullParser.getName().equals(TAG_CATEGORY)) {
                    Category current = new Category();
                    current.title = xmlPullParser.getAttributeValue(null, TAG_NAME);
                    current.icon_location = xmlPullParser.getAttributeValue(null, TAG_ICON);
                    // This loop stops at the category's own end tag, because each item's end tag
                    // is consumed at the nextTag call below. Items therefore must have no content:
                    // nextTag after an item's start must reach its end tag, or require throws.
                    while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                        if (xmlPullParser.getEventType() == XmlPullParser.START_TAG &&
                                xmlPullParser.getName().equals(TAG_ITEM)) {
                            String vendors = xmlPullParser.getAttributeValue(null, VENDOR_TAG);
                            // An item is kept when the vendor attribute is absent or empty, is
                            // "*", or equals the manufacturer ignoring case. Example: vendor
                            // "samsung" is listed on a device whose MANUFACTURER is "Samsung".
                            if (TextUtils.isEmpty(vendors) ||
                                    vendors.equals("*") ||
                                    vendors.equalsIgnoreCase(Build.MANUFACTURER)) {
                                Item currentIcon = new Item();
                                currentIcon.icon_location = xmlPullParser.getAttributeValue(null, TAG_ICON);
                                currentIcon.title = xmlPullParser.getAttributeValue(null, TAG_NAME);
                                currentIcon.author = xmlPullParser.getAttributeValue(null, TAG_AUTHOR);
                                currentIcon.website = xmlPullParser.getAttributeValue(null, TAG_WEBSITE);
                                currentIcon.description = xmlPullParser.getAttributeValue(null, TAG_DESCRIPTION);
                                currentIcon.price = xmlPullParser.getAttributeValue(null, TAG_PRICE);
                                currentIcon.location = xmlPullParser.getAttributeValue(null, TAG_LOCATION);
                                current.items.add(currentIcon);
                            }
                            // Runs for skipped items as well, so every item's end tag is consumed
                            // either way.
                            xmlPullParser.nextTag();
                            xmlPullParser.require(XmlPullParser.END_TAG, null,TAG_ITEM);
                        }
                    }
                    categories.add(current);
                }
            }
            inputStream.close();

            return categories;
        }
    }

    /**
     * One downloadable icon pack. It is parcelled through a Bundle of its strings only; bitmap is
     * not written, so an Item read from a parcel has a null bitmap until its icon is loaded again.
     */
    static class Item implements Parcelable {
        private static final String TITLE = "title";
        private static final String ICON_LOCATION = "icon_location";
        private static final String LOCATION = "location";
        private static final String DESCRIPTION = "description";
        private static final String PRICE = "price";
        private static final String AUTHOR = "author";
        private static final String WEBSITE = "website";
        String icon_location;
        public Bitmap bitmap;
        public String location;
        public String title;
        String author;
        String website;
        public String description;
        String price;

        /**
         * Reads back the keys that writeToParcel puts in the Bundle.
         */
        Item(Parcel parcel) {
            Bundle bundle = parcel.readBundle(Item.class.getClassLoader());
            icon_location = bundle.getString(ICON_LOCATION);
            description = bundle.getString(DESCRIPTION);
            price = bundle.getString(PRICE);
            title = bundle.getString(TITLE);
            location = bundle.getString(LOCATION);
            author = bundle.getString(AUTHOR);
            website = bundle.getString(WEBSITE);
        }

        Item() { }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            Bundle bundle = new Bundle();
            bundle.putString(ICON_LOCATION, icon_location);
            bundle.putString(DESCRIPTION, description);
            bundle.putString(PRICE, price);
            bundle.putString(TITLE, title);
            bundle.putString(LOCATION, location);
            bundle.putString(AUTHOR, author);
            bundle.putString(WEBSITE, website);
            parcel.writeBundle(bundle);
        }

        public static final Parcelable.Creator<Item> CREATOR =
                new Parcelable.Creator<Item>() {
                    public Item createFromParcel(Parcel in) {
                        return new Item(in);
                    }

                    public Item[] newArray(int size) {
                        return new Item[size];
                    }
                };
    }

    /**
     * One store category, parcelled through a Bundle with its items so a page fragment can receive
     * it as an argument.
     */
    static class Category implements Parcelable {
        private static final String TITLE = "title";
        private static final String LOCATION = "location";
        private static final String ITEMS = "items";
        String icon_location;
        public String title;
        ArrayList<Item> items = new ArrayList<>();

        Category(Parcel parcel) {
            // Item's class loader is passed so the Items inside the Bundle can be recreated.
            Bundle bundle = parcel.readBundle(Item.class.getClassLoader());
            title = bundle.getString(TITLE);
            icon_location = bundle.getString(LOCATION);
            // Yields null when the Bundle has no items entry.
            items = bundle.getParcelableArrayList(ITEMS);
        }

        Category() { }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            Bundle bundle = new Bundle();
            bundle.putString(TITLE, title);
            bundle.putString(LOCATION, icon_location);
            bundle.putParcelableArrayList(ITEMS, items);
            parcel.writeBundle(bundle);
        }

        public static final Parcelable.Creator<Category> CREATOR =
                new Parcelable.Creator<Category>() {
                    public Category createFromParcel(Parcel in) {
                        return new Category(in);
                    }

                    public Category[] newArray(int size) {
                        return new Category[size];
                    }
                };
    }

    /**
     * Builds one FragmentStorePage per category, using the child fragment manager so the pages are
     * nested in this fragment.
     */
    private class StorePagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<Category> categories;

        StorePagerAdapter(ArrayList<Category> categories) {
            super(getChildFragmentManager());
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            Category current = categories.get(position);
            // get already throws for an index outside the list; this rejects a null entry.
            if (current == null) {
                throw new IllegalArgumentException();
            }
            return FragmentStorePage.newInstance(current);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }
}
