/*
 * Shows one store category as a list of icon packs, with the Category passed in parceled as a
 * fragment argument. Each row loads its icon on the adapter's single-thread executor, reading the
 * files/store cache or downloading it. A helper thread waits for the image and posts it to the row
 * on the UI thread. Pull-to-refresh hands off to the parent FragmentStore. Tapping a row opens a
 * download dialog with the item's title, location and any loaded bitmap.
 */
package com.evmelia.ironicons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FragmentStorePage extends AnimatedFragment {

    /**
     * Argument key for the parceled Category.
     */
    private static final String CATEGORY = "com.evmelia.ironicons.CATEGORY";
    private SwipeRefreshLayout rootView;
    private StoreAdapter mAdapter;
    private float mFontOffset;

    /**
     * Putting the category in the arguments lets the fragment manager recreate the page with the
     * same content.
     */
    public static FragmentStorePage newInstance(FragmentStore.Category category) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(CATEGORY, category);
        FragmentStorePage fragment = new FragmentStorePage();
        fragment.setArguments(arguments);
        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFontOffset = new Preferences(mActivity).getFontOffset();
    }

    @NonNull
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (SwipeRefreshLayout) inflater.inflate(R.layout.fragment_store_item, container, false);
        // The refresh runs only when this page is nested in a FragmentStore, which receives this
        // layout so it can stop the indicator.
        rootView.setOnRefreshListener(() -> {
            Fragment parent = getParentFragment();
            if (parent instanceof FragmentStore) {
                ((FragmentStore) parent).refresh(rootView);
            }
        });

        ListView listView = rootView.findViewById(R.id.store_listview);

        FragmentStore.Category category = null;
        if (getArguments() != null) {
            category = getArguments().getParcelable(CATEGORY);
        }
        // Without a category the list gets no adapter and stays empty.
        if (category != null) {
            mAdapter = new StoreAdapter(category);
            listView.setAdapter(mAdapter);
        }

        // The bitmap is still null if the row's icon has not finished loading.
        listView.setOnItemClickListener((parent, view, position, id) -> new DialogDownloadIronicons(mActivity, mAdapter.getItem(position).title,
                mAdapter.getItem(position).location, mAdapter.getItem(position).bitmap));

        return rootView;
    }

    private class StoreAdapter extends BaseAdapter {

        /**
         * Sizes are in dp. The constructor converts them to pixels and multiplies by mFontOffset.
         * Example: at density 2.0 with offset 1.2, 18 dp becomes 36 px and then 43.2 px, and the
         * 75 dp icon becomes 180 px.
         */
        private static final float TITLE_SIZE = 18;
        private static final float DESCRIPTION_SIZE = 16;
        private static final float PRICE_SIZE = 14;

        private static final float IMAGE_SIZE = 75;

        private final float mTitleSize;
        private final float mDescriptionSize;
        private final float mPriceSize;
        private final int mIconSize;

        private final FragmentStore.Category category;
        /**
         * One thread per adapter, so icon loads run one at a time in the order rows are bound.
         */
        private final ExecutorService mExecutorService;

        StoreAdapter(FragmentStore.Category category) {
            this.category = category;
            mExecutorService = Executors.newSingleThreadExecutor();

            //noinspection ConstantConditions
            DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
            mTitleSize = mFontOffset * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TITLE_SIZE, metrics);
            mDescriptionSize = mFontOffset * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DESCRIPTION_SIZE, metrics);
            mPriceSize = mFontOffset * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PRICE_SIZE, metrics);
            // Truncated to whole pixels because it is used for layout params.
            mIconSize = (int) (mFontOffset * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, IMAGE_SIZE, metrics));
        }

        @Override
        public int getCount() {
            return category.items.size();
        }

        @Override
        public FragmentStore.Item getItem(int position) {
            return category.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds a row and starts an icon load for it. A recycled row has its old icon cleared and
         * its pending load cancelled, so an image for an earlier position cannot appear on it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View rowView = convertView;
            if (convertView == null) {

                // The view is not recycled, we need to setup the holder
                holder = new ViewHolder();
                //noinspection ConstantConditions
                rowView = LayoutInflater.from(mActivity).inflate(R.layout.store_item, parent, false);
                holder.icon = rowView.findViewById(R.id.store_item_image);
                holder.title = rowView.findViewById(R.id.store_item_title);
                holder.author = rowView.findViewById(R.id.store_item_author);
                holder.website = rowView.findViewById(R.id.store_item_website);
                // The website text uses the description size.
                holder.website.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDescriptionSize);
                holder.description = rowView.findViewById(R.id.store_item_description);
                holder.price = rowView.findViewById(R.id.store_item_price);

                // Set dynamic font-sizes
                holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleSize);
                holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDescriptionSize);
                holder.price.setTextSize(TypedValue.COMPLEX_UNIT_PX, mPriceSize);
                holder.icon.setLayoutParams(new LinearLayout.LayoutParams(mIconSize, mIconSize));

                rowView.setTag(holder);

            } else {

                // Get holder back
                holder = (ViewHolder) convertView.getTag();
                holder.icon.setImageDrawable(null);
                if (holder.future != null) {
                    holder.future.cancel(true);
                    holder.future = null;
                }
            }

            if (holder.future != null) {
                holder.future.cancel(true);
                holder.future = null;
            }

            final FragmentStore.Item item = category.items.get(position);
            holder.title.setText(item.title);
            holder.author.setVisibility(TextUtils.isEmpty(item.author) ? View.GONE : View.VISIBLE);
            holder.author.setText(item.author);
            holder.website.setVisibility(TextUtils.isEmpty(item.website) ? View.GONE : View.VISIBLE);
            holder.website.setText(item.website);
            // A recycled row may keep an earlier item's click listener, but it is hidden as GONE
            // when this item has no website, so the listener cannot fire.
            if (!TextUtils.isEmpty(item.website)) {
                holder.website.setOnClickListener(view -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(item.website));
                    startActivity(intent);
                });
            }
            holder.description.setText(item.description);
            // The price view is cleared on each bind.
            holder.price.setText("");
            final Future<Bitmap> future = mExecutorService.submit(new ImageCallable(item.icon_location));
            holder.future = future;

            final Handler uiHandler = new Handler();
            // Waits off the UI thread for the icon. It gives up when mResumed is false or the
            // activity is gone, and a cancelled or failed load is only printed.
            new Thread(() -> {
                Bitmap bitmap;
                try {
                    if (!mResumed) {
                        return;
                    }

                    bitmap = future.get();
                    // The bitmap is kept on the item so a row click can pass it to the download
                    // dialog.
                    item.bitmap = bitmap;
                    if (bitmap == null) {
                        return;
                    }

                    if (mActivity == null) {
                        return;
                    }

                    final BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bitmap);
                    uiHandler.post(() -> {
                        if (mActivity != null) {
                            try {
                                // An IllegalStateException while setting the drawable is
                                // swallowed.
                                holder.icon.setImageDrawable(bmpDrawable);
                            } catch (IllegalStateException e) {
                            }
                        }
                    });

                } catch (CancellationException | InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }).start();

            return rowView;
        }

        /**
         * Loads the icon from the cache file named by the URL's last path segment, so a location
         * ending in icons/pack.png maps to files/store/pack.png. A missing file, or one that
         * decodeFile rejects with IllegalArgumentException, is downloaded again over the same name
         * and decoded.
         */
        private class ImageCallable implements Callable<Bitmap> {

            private final String mLocation;

            ImageCallable(final String mLocation) {
                this.mLocation = mLocation;
            }

            @Override
            public Bitmap call() throws IOException {
                // A detached fragment gives no bitmap, and the waiting thread then returns without
                // posting.
                if (mActivity == null) {
                    return null;
                }
                File path = new File(mActivity.getFilesDir() + "/store");
                if (!path.exists()) {
                    path.mkdirs();
                }
                String file_name = Uri.parse(mLocation).getLastPathSegment();
                File current = new File(path, file_name);
                if (current.exists()) {
                    try {
                        return BitmapRepository.get().decodeFile(current, new Options());
                    } catch (IllegalArgumentException e) {
                        // Corrupt store cache, download it again
                    }
                }
                FragmentStore.download(mLocation, current);
                return BitmapRepository.get().decodeFile(current, new Options());
            }
        }

        /**
         * Caches a row's views. future tracks the row's icon load so a recycled row can cancel it.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView author;
            TextView website;
            TextView description;
            TextView price;
            Future<Bitmap> future;
        }
    }
}
