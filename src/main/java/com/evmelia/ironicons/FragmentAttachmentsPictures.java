/*
 * Lists the phone's media in a grid, one folder at a time, and copies picked items into
 * attachments for the parent page. load queries AttachmentHolder on a worker thread, then on the
 * main thread fills mFolders and the size-filtered mThumbs and builds the folder spinner. Choosing
 * a folder copies its items into mShown, which backs the grid. Grid cells decode their thumbnails
 * on a small thread pool and use the view tag to ignore late results. Taps either pick at once or
 * toggle marks in mSelected; pick runs makeLocal on a worker thread and reports through
 * OnAttachmentSelectedListener.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The gallery page of FragmentPictureSelector: the phone's pictures and videos as AttachmentHolder
 * reads them, one folder at a time (recent items and the app's own attachments are folders too).
 * A tap picks an item; when several may be picked, taps mark them and Done picks them all. Picks
 * are copied into the app's attachments and reported to the parent's
 * OnAttachmentSelectedListener.
 */
public class FragmentAttachmentsPictures extends AnimatedFragment {
    /**
     * Argument keys written by newInstance; onCreate reads them back with defaults of
     * Long.MAX_VALUE and false.
     */
    private static final String MAX_SIZE = "com.evmelia.ironicons.max_size";
    private static final String MULTIPLE = "com.evmelia.ironicons.allow_multiple";
    /**
     * Folder id that showFolders labels with the recent-items string instead of the folder's own
     * name.
     */
    private static final long RECENT_FOLDER = Long.MIN_VALUE + 1;

    /**
     * mThumbs holds every item within the size limit across all folders; mShown is the current
     * folder's subset and is the list the grid adapter counts and indexes.
     */
    private final ArrayList<AttachmentHolder.Thumb> mFolders = new ArrayList<>();
    private final ArrayList<AttachmentHolder.Thumb> mThumbs = new ArrayList<>();
    private final ArrayList<AttachmentHolder.Thumb> mShown = new ArrayList<>();
    /**
     * Parallel lists: the marked item at index i was tapped in the view at index i, and
     * onThumbClicked adds and removes at the same index so they stay aligned.
     */
    private final ArrayList<AttachmentHolder.Thumb> mSelected = new ArrayList<>();
    private final ArrayList<View> mSelectedViews = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mMaxSize;
    private boolean mMultiple;
    /**
     * Two worker threads decode grid thumbnails; the pool is created in onCreate and shut down in
     * onDestroy.
     */
    private ExecutorService mExecutor;
    private GridView mGridView;
    private View mProgress;
    private View mEmptyView;
    private View mDoneButton;
    private ThumbAdapter mAdapter;

    /**
     * @param maxSize  items larger than this many bytes are not offered; Long.MAX_VALUE offers all.
     * @param multiple whether several items may be picked at once.
     */
    public static FragmentAttachmentsPictures newInstance(long maxSize, boolean multiple) {
        Bundle arguments = new Bundle();
        arguments.putLong(MAX_SIZE, maxSize);
        arguments.putBoolean(MULTIPLE, multiple);
        FragmentAttachmentsPictures fragment = new FragmentAttachmentsPictures();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments there is no size limit and only single picking.
        mMaxSize = arguments == null ? Long.MAX_VALUE : arguments.getLong(MAX_SIZE, Long.MAX_VALUE);
        mMultiple = arguments != null && arguments.getBoolean(MULTIPLE, false);
        mExecutor = Executors.newFixedThreadPool(2);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_attachments_pictures, container, false);
        mGridView = mRootView.findViewById(R.id.attachments_pictures_grid);
        mProgress = mRootView.findViewById(R.id.attachments_pictures_progress);
        mEmptyView = mRootView.findViewById(R.id.attachments_pictures_empty);
        mDoneButton = mRootView.findViewById(R.id.attachments_pictures_done);
        mAdapter = new ThumbAdapter();
        mGridView.setAdapter(mAdapter);
        // Positions index mShown, the same list ThumbAdapter reports.
        mGridView.setOnItemClickListener((parent, view, position, id) -> onThumbClicked(mShown.get(position), view));
        // Copies are passed so that taps after Done, which change mSelected and mSelectedViews, do
        // not alter the batch being copied on the worker thread.
        mDoneButton.setOnClickListener(v -> pick(new ArrayList<>(mSelected), new ArrayList<>(mSelectedViews)));
        load();
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued thumbnail loads and interrupts running ones so they do not
        // outlive the fragment.
        mExecutor.shutdownNow();
    }

    /**
     * Reads the folders and items off the main thread, as AttachmentHolder queries the media store
     * the first time; the holder's observers keep its lists in step with the phone's media.
     */
    private void load() {
        final Activity activity = mActivity;
        mProgress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            AttachmentHolder holder = AttachmentHolder.getInstance(activity);
            holder.registerObserver(activity.getApplicationContext().getContentResolver());
            final ArrayList<AttachmentHolder.Thumb> folders = new ArrayList<>();
            // Image folders go in first, so when an image folder and a video folder share a
            // folderId only the image entry remains, giving one spinner entry per id.
            for (AttachmentHolder.Thumb folder : holder.getImageFolders(activity)) addFolder(folders, folder);
            for (AttachmentHolder.Thumb folder : holder.getVideoFolders(activity)) addFolder(folders, folder);
            // Folders follow Thumb's own ordering; the items are sorted separately below.
            Collections.sort(folders);
            final ArrayList<AttachmentHolder.Thumb> thumbs = new ArrayList<>();
            thumbs.addAll(holder.getImageThumbs(activity));
            thumbs.addAll(holder.getVideoThumbs(activity));
            // Newest first within a folder, whether picture or video.
            Collections.sort(thumbs, (a, b) -> Long.compare(b.date_added, a.date_added));
            mHandler.post(() -> {
                // The view may be gone or the fragment detached while the query ran; the results
                // are then discarded.
                if (mRootView == null || !isAdded()) return;
                mProgress.setVisibility(View.GONE);
                mFolders.clear();
                mFolders.addAll(folders);
                mThumbs.clear();
                for (AttachmentHolder.Thumb thumb : thumbs) {
                    // With mMaxSize at 1,000,000 an item of 1,500,000 bytes is left out, while
                    // Long.MAX_VALUE keeps every item.
                    if (thumb.size <= mMaxSize) mThumbs.add(thumb);
                }
                showFolders();
            });
        }).start();
    }

    /**
     * Linear search by folderId keeps the first folder seen for each id and ignores later ones.
     */
    private static void addFolder(List<AttachmentHolder.Thumb> folders, AttachmentHolder.Thumb folder) {
        for (AttachmentHolder.Thumb known : folders) {
            if (known.folderId == folder.folderId) return;
        }
        folders.add(folder);
    }

    /**
     * Rebuilds the spinner from mFolders in the same order, so a spinner position is also an index
     * into mFolders, then shows whichever folder the spinner has selected.
     */
    private void showFolders() {
        Spinner spinner = mRootView.findViewById(R.id.attachments_pictures_folders);
        ArrayList<String> names = new ArrayList<>();
        for (AttachmentHolder.Thumb folder : mFolders) {
            names.add(folder.folderId == RECENT_FOLDER ? getString(R.string.attachments_pictures_recent)
                    : folder.folderName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout when there are no
        // folders.
        spinner.setVisibility(mFolders.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showFolder(mFolders.get(position).folderId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no folders the grid falls back to folder id 0, listing only items whose folderId is
        // 0.
        if (mFolders.isEmpty()) {
            showFolder(0);
        } else {
            showFolder(mFolders.get(spinner.getSelectedItemPosition()).folderId);
        }
    }

    /**
     * Every folder change clears all marks and hides Done, so Done never picks items from a folder
     * no longer shown.
     */
    private void showFolder(long folderId) {
        mShown.clear();
        for (AttachmentHolder.Thumb thumb : mThumbs) {
            if (thumb.folderId == folderId) mShown.add(thumb);
        }
        mSelected.clear();
        mSelectedViews.clear();
        mDoneButton.setVisibility(View.GONE);
        mEmptyView.setVisibility(mShown.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void onThumbClicked(AttachmentHolder.Thumb thumb, View view) {
        // Single mode picks at once, with the tapped cell as the only view.
        if (!mMultiple) {
            ArrayList<View> views = new ArrayList<>();
            views.add(view);
            pick(Collections.singletonList(thumb), views);
            return;
        }
        // indexOf compares with Thumb.equals; a second tap on a marked item unmarks it.
        int index = mSelected.indexOf(thumb);
        if (index >= 0) {
            mSelected.remove(index);
            mSelectedViews.remove(index);
        } else {
            mSelected.add(thumb);
            mSelectedViews.add(view);
        }
        // Done shows only while at least one item is marked; the adapter redraws the frames of
        // marked cells.
        mDoneButton.setVisibility(mSelected.isEmpty() ? View.GONE : View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the items into the app's attachments off the main thread, then reports them: one
     * attachment when a single pick is wanted, else the list.
     */
    private void pick(final List<AttachmentHolder.Thumb> thumbs, final ArrayList<View> views) {
        // An empty pick does nothing: no progress, no copy, no report.
        if (thumbs.isEmpty()) return;
        final Context context = mActivity.getApplicationContext();
        mProgress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            final AttachmentList attachments = new AttachmentList();
            int error = 0;
            // Each item is copied on its own; one that fails is left out and the rest are still
            // reported. error keeps only the message of the last failure, so a batch with several
            // failures shows one toast.
            for (AttachmentHolder.Thumb thumb : thumbs) {
                Attachment attachment = new Attachment();
                attachment.setType(Attachment.Type.LOCAL_STORAGE);
                attachment.setLocation(thumb.filepath);
                attachment.setMimeType(thumb.mimetype);
                attachment.setSize(thumb.size);
                attachment.setOrientation(thumb.orientation);
                attachment.setStatus(Attachment.Status.DOWNLOADED);
                try {
                    AttachmentHelper.makeLocal(context, attachment);
                    attachments.addAttachment(attachment);
                } catch (AttachmentSizeException e) {
                    error = R.string.attachment_size_limit;
                } catch (IOException e) {
                    error = R.string.cant_add_attachment;
                }
            }
            final int message = error;
            mHandler.post(() -> {
                // The view may be gone once copying ends, so mProgress is touched only while
                // mRootView is set.
                if (mRootView != null) mProgress.setVisibility(View.GONE);
                if (message != 0) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                Fragment parent = getParentFragment();
                // When every item failed, or the parent is no listener, nothing is reported; a
                // failure toast has still been shown.
                if (attachments.size() == 0 || !(parent instanceof OnAttachmentSelectedListener)) return;
                // mMultiple, not the count, decides the callback: in single mode the list holds
                // the one tapped item and views.get(0) is its cell.
                if (mMultiple) {
                    ((OnAttachmentSelectedListener) parent).onAttachmentsSelected(attachments, views);
                } else {
                    ((OnAttachmentSelectedListener) parent).onAttachmentSelected(attachments.getAttachment(0), views.get(0));
                }
            });
        }).start();
    }

    /**
     * A square, cropped picture of the item: its media-store thumbnail when there is one, else the
     * picture itself or the video's first frame; videos get the play mark.
     */
    private static Bitmap loadThumb(Context context, AttachmentHolder.Thumb thumb, int size) {
        // Square target of size by size, cropped and fitted exactly, with the item's orientation
        // passed to the decoder.
        Options options = new Options(size, size, thumb.orientation);
        options.crop = true;
        options.fitExact = true;
        boolean video = thumb.mimetype != null && thumb.mimetype.startsWith("video/");
        Bitmap bitmap = null;
        try {
            // The media-store thumbnail is used only when its path is set and the file exists; a
            // video is never decoded from its own file here.
            if (!TextUtils.isEmpty(thumb.thumbPath) && new File(thumb.thumbPath).exists()) {
                bitmap = BitmapRepository.get().decodeFile(new File(thumb.thumbPath), options);
            } else if (!video) {
                bitmap = BitmapRepository.get().decodeFile(new File(thumb.filepath), options);
            }
        } catch (IOException | RuntimeException ignored) {
        }
        // Pictures are returned as decoded, which is null when decoding failed or threw.
        if (!video) return bitmap;
        if (bitmap == null) {
            // With no stored thumbnail, a frame of the video is taken and center-cropped to size
            // by size; no frame means the cell stays blank.
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(thumb.filepath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (frame == null) return null;
            bitmap = ThumbnailUtils.extractThumbnail(frame, size, size);
        }
        // The cached thumbnail is left as it is; the mark goes on a copy.
        Bitmap marked = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // The play mark is decoded at half the cell size and centred: for a 200-pixel cell and a
        // 100-pixel mark it is drawn at 50, 50.
        int markSize = size / 2;
        Bitmap mark = BitmapRepository.get().decodeResource(context, R.drawable.ic_play_button, new Options(markSize, markSize));
        if (mark != null) {
            new Canvas(marked).drawBitmap(mark, (marked.getWidth() - mark.getWidth()) / 2f,
                    (marked.getHeight() - mark.getHeight()) / 2f, null);
        }
        return marked;
    }

    private class ThumbAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mShown.size();
        }

        @Override
        public AttachmentHolder.Thumb getItem(int position) {
            return mShown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Before the grid is laid out getColumnWidth() returns 0, so the dimension resource
            // sets the cell size.
            int size = mGridView.getColumnWidth() > 0 ? mGridView.getColumnWidth()
                    : getResources().getDimensionPixelSize(R.dimen.attachments_pictures_thumb_size);
            final ImageView imageView;
            if (convertView instanceof ImageView) {
                imageView = (ImageView) convertView;
            } else {
                imageView = new ImageView(mActivity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // Reset on every call, as a recycled cell may have been sized for another layout pass.
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            final AttachmentHolder.Thumb thumb = getItem(position);
            // Marked items get a frame in the app's colour.
            int border = mSelected.contains(thumb)
                    ? getResources().getDimensionPixelSize(R.dimen.attachments_pictures_selected_border) : 0;
            imageView.setPadding(border, border, border, border);
            imageView.setBackgroundColor(border > 0 ? getResources().getColor(R.color.ironicons_purple) : Color.TRANSPARENT);
            // A recycled cell already showing this item keeps its bitmap and only gets the frame
            // above, so marking or unmarking does not reload pictures.
            if (thumb.equals(imageView.getTag())) return imageView;
            // The tag records which item the cell should show; the worker's bitmap is applied only
            // while it still matches.
            imageView.setTag(thumb);
            // Cleared so a recycled cell does not keep the previous item's picture while the new
            // one loads.
            imageView.setImageDrawable(null);
            final Context context = imageView.getContext();
            // Decoding runs on the two-thread pool; the bitmap is set on the main thread through
            // mHandler.
            mExecutor.execute(() -> {
                final Bitmap bitmap = loadThumb(context, thumb, size);
                mHandler.post(() -> {
                    // The cell may show another item by now.
                    if (bitmap != null && thumb.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                });
            });
            return imageView;
        }
    }
}
