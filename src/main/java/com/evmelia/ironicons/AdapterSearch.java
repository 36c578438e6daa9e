/*
 * Search-results adapter. With a non-empty term it queries a search content URI: within one thread
 * when a thread id is given, or across all conversations when the id is -1. Each row is shown as a
 * SlideLayoutSearch. Setting the term while attached triggers a refresh through
 * SearchAdapterHandler. Database change callbacks refetch the whole result set on the background
 * thread and swap it in on the main thread. They then notify RecyclerView of a single row when
 * that row can be located, and of the whole set otherwise.
 */
package com.evmelia.ironicons;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class AdapterSearch extends Adapter<AdapterSearch.SearchViewHolder> {

    /**
     * -1 selects the all-conversations search in fetchCursor.
     */
    private final long mThreadId;
    private String mSearchTerm;

    AdapterSearch(MainActivity activity, long threadId) {
        super(activity);
        mThreadId = threadId;
        setAdapterHandler(new SearchAdapterHandler());
    }

    /**
     * Linear scan for the row whose _id equals id, returning its position, or -1 for a null cursor
     * or no match. For example, ids 7, 12 and 30 with id 12 give 1. The scan moves the cursor's
     * position.
     */
    private int findPositionForId(Cursor cursor, long id) {
        if (cursor == null)
            return -1;

        // mCursor may only be scanned on the main thread; other cursors, such as a freshly fetched
        // one, may be scanned in the background.
        if (cursor == mCursor && Looper.getMainLooper() != Looper.myLooper())
            throw new IllegalThreadStateException("Can't work on mCursor in background");

        if (cursor.moveToFirst()) {
            do {
                long curId = cursor.getLong(cursor.getColumnIndex("_id"));
                if (id == curId)
                    return cursor.getPosition();
            } while (cursor.moveToNext());
        }

        return -1;
    }

    @Override
    Cursor fetchCursor() {
        // An empty or null term gives a null cursor, which the adapter shows as zero rows.
        if (!TextUtils.isEmpty(mSearchTerm)) {
            if (mThreadId != -1) {
                // Thread search lists matches oldest first, and the global search below lists
                // newest first; both exclude rows marked deleted.
                Uri searchUri = ThreadContract.SEARCH_URI.buildUpon().appendQueryParameter("search_param", mSearchTerm).build();
                    return mActivity.getContentResolver().query(searchUri
                            , new String[]{"*"}
                            , "deleted=? AND thread_id=?"
                            , new String[]{"0", String.valueOf(mThreadId)}
                            , "date ASC");
            } else {
                Uri searchUri = ConversationContract.SEARCH_URI.buildUpon().appendQueryParameter("search_param", mSearchTerm).build();
                return mActivity.getContentResolver().query(searchUri
                        , new String[]{"*"}
                        , "deleted=?"
                        , new String[]{"0"}
                        , "date DESC");
            }
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Reads the id from the current cursor; gives -1 when there is no usable cursor or the
        // position is out of range.
        return getItemId(mCursor, i);
    }

    private long getItemId(Cursor cursor, int position) {
        if (cursor == mCursor && Looper.getMainLooper() != Looper.myLooper())
            throw new IllegalThreadStateException("Can't work on mCursor in background");

        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToPosition(position)) {
                return cursor.getLong(cursor.getColumnIndex("_id"));
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull SearchViewHolder holder, int position) {
        SlideLayoutSearch slider = (SlideLayoutSearch) holder.itemView;

        if (hasValidCursor()) {
            if (mCursor.moveToPosition(position)) {
                // Make sure our font size is up-to-date
                if (slider.getFontOffset() != mFontOffset) {
                    slider.setFontSize(mFontOffset);
                }

                slider.setData(MessageLoader.load(mActivity, mCursor), mSearchTerm);
            }
        }
    }

    @Override
    @NonNull
    public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SlideLayoutSearch slide = new SlideLayoutSearch(mActivity);
        return new SearchViewHolder(slide);
    }


    @Override
    public void onViewRecycled(@NonNull SearchViewHolder holder) {
        SlideLayoutSearch slider = (SlideLayoutSearch) holder.itemView;
        slider.reset();
    }

    void setSearchTerm(String searchTerm) {
        // While detached the term is only kept; it is searched once a view is attached.
        mSearchTerm = searchTerm;
        if (mRecyclerView == null) {
            return;
        }
        mAdapterHandler.refresh();
    }

    /**
     * Each callback refetches on the background thread, then applies the swap and the notification
     * on the main thread.
     */
    private class SearchAdapterHandler extends Adapter<SearchViewHolder>.AdapterHandler {
        @Override
        public void messageChanged(final long msgId) {
            // Nothing is updated while no RecyclerView is attached.
            if(mRecyclerView == null) {
                return;
            }
            postBackground(() -> {
                final Cursor cursor = fetchCursor();

                postUI(() -> {
                    // The position must be read from the current cursor before swapCursor closes
                    // it.
                    final int position = findPositionForId(mCursor, msgId);

                    swapCursor(cursor);

                    if (position != -1) {
                        notifyItemChanged(position);
                    } else {
                        notifyDataSetChanged();
                    }
                });
            });
        }

        @Override
        public void messageRemoved(final long msgId, final ContactList recipients) {
            postBackground(() -> {
                final Cursor cursor = fetchCursor();

                postUI(() -> {
                    // Look up the position on the old cursor before the swap; if it
                    // isn't found, just notifyDataSetChanged
                    int position = findPositionForId(mCursor, msgId);

                    swapCursor(cursor);

                    if (position != -1) {
                        // For example, if the old rows have ids 5, 9 and 14 and id 9 is removed,
                        // this notifies removal at position 1.
                        notifyItemRemoved(position);
                    } else {
                        notifyDataSetChanged();
                    }
                });
            });
        }

        @Override
        public void messageStatusChanged(final MessageContainer newMsg) {
            if(mRecyclerView == null) {
                return;
            }
            postBackground(() -> {
                final Cursor newCursor = fetchCursor();
                // Here the position is looked up in the new cursor on the background thread, which
                // findPositionForId allows because that cursor is not mCursor.
                final int foundPosition = findPositionForId(newCursor, newMsg.getId());

                postUI(() -> {
                    // -1 records that there was no old cursor, which forces a full redraw.
                    final int oldCount = mCursor != null ? mCursor.getCount() : -1;
                    swapCursor(newCursor);
                    // Only one row is updated when the row was found and the count is unchanged.
                    // For example, 20 rows before and after with the message at 4 gives
                    // notifyItemChanged(4), while 20 rows then 21 redraws everything. A null new
                    // cursor gives foundPosition -1, so getCount is never called on it.
                    if (foundPosition != -1 && oldCount != -1 && newCursor.getCount() == oldCount)
                        notifyItemChanged(foundPosition);
                    else
                        notifyDataSetChanged();
                });
            });
        }

        @Override
        public void refresh() {
            if(mRecyclerView == null) {
                return;
            }
            postBackground(() -> {
                final Cursor newCursor = fetchCursor();
                postUI(() -> {
                    swapCursor(newCursor);
                    notifyDataSetChanged();
                });
            });
        }
    }

    static class SearchViewHolder extends RecyclerView.ViewHolder {
        SearchViewHolder(SlideLayoutSearch itemView) {
            super(itemView);
            // Stores the holder as the view's tag so it can be got back from the view.
            itemView.setTag(this);
        }
    }
}
