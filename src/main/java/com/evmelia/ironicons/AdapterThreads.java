/*
 * Lists conversation threads from a content-provider query ordered newest first, one
 * SlideLayoutAllThreads row per cursor row. Each change notification on ThreadAdapterHandler takes
 * two steps. The work passed to postBackground runs a fresh query and finds the thread's row by
 * scanning "_id". The nested work passed to postUI swaps the cursor in and sends the narrowest
 * RecyclerView notification it can, falling back to notifyDataSetChanged. Binding positions
 * mCursor on the requested row and loads a ConversationContainer from it.
 */
package com.evmelia.ironicons;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.Future;

class AdapterThreads extends Adapter<AdapterThreads.ThreadsViewHolder> {

    static class ThreadsViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cancelled with interruption each time the holder is rebound.
         */
        Future<Bitmap> future;
        /**
         * Set during binding to whether the bound thread id equals mInsertId.
         */
        boolean inserting;
        
        ThreadsViewHolder(View view) {
            super(view);
            // Lets code that only holds the row view get back to its holder.
            view.setTag(this);
        }
    }

    /**
     * Linear scan that leaves the cursor moved, either onto the match or past the last row. For
     * example, with ids 42, 17, 9, asking for 17 gives 1 and asking for 5 gives -1. A null or
     * empty cursor also gives -1.
     */
    private int findPositionForId(Cursor cursor, long id) {
        if (cursor == null) {
            return -1;
        }

        // Walking mCursor moves the adapter's shared cursor, so it is only allowed on the main
        // looper. A freshly fetched cursor may be scanned on any thread.
        if (cursor == mCursor &&
            Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalThreadStateException(
                    "Can't work on mCursor in background");
        }

        if (cursor.moveToFirst()) {
            do {
                long rowid = cursor.getLong(cursor.getColumnIndex("_id"));
                if (id == rowid) {
                    return cursor.getPosition();
                }
            } while (cursor.moveToNext());
        }
        return -1;
    }

    class ThreadAdapterHandler extends AdapterHandler {
        @Override
        public synchronized void markAsRead(final long id) {
            // The query and the scan run on the fetched cursor, which is not yet shared. The swap
            // and the notification happen in the postUI block.
            postBackground(() -> {
                final Cursor cursor = fetchCursor();
                final int position = findPositionForId(cursor, id);

                postUI(() -> {
                    swapCursor(cursor);

                    // Only a row currently laid out by mManager is updated in place, without a
                    // notification.
                    if (mRecyclerView != null && mCursor != null &&
                            position != -1) {
                        SlideLayoutAllThreads view = (SlideLayoutAllThreads)
                                mManager.findViewByPosition(position);
                        if (view != null) {
                            view.markAsRead();
                        }
                    } else {
                        // Without a list, a cursor or a found position, the whole list is rebound.
                        notifyDataSetChanged();
                    }
                });
            });
        }

        @Override
        public synchronized void refresh() {
            postBackground(() -> {
                final Cursor cursor = fetchCursor();
                postUI(() -> {
                    swapCursor(cursor);
                    notifyDataSetChanged();
                });
            });
        }

        @Override
        public synchronized void threadRemoved(final long id) {
            postBackground(() -> {
                final Cursor cursor = fetchCursor();
                final int position = findPositionForId(cursor, id);
                postUI(() -> {
                    swapCursor(cursor);

                    if (mRecyclerView != null &&
                            mCursor != null && position != -1) {
                        // A found position lets RecyclerView animate just the removal of that row.
                        notifyItemRemoved(position);
                    } else {
                        notifyDataSetChanged();
                    }
                });
            });
        }

        @Override
        public synchronized void threadUpdated(final long id) {
            postBackground(() -> {
                final Cursor cursor = fetchCursor();
                final int position = findPositionForId(cursor, id);
                postUI(() -> {
                    // The new position comes from the new cursor, so the
                    // old position has to be computed from the current
                    // cursor before it is replaced.
                    int prevPosition = findPositionForId(mCursor, id);
                    swapCursor(cursor);

                    if (mRecyclerView != null && mCursor != null
                            && position != -1) {
                        // For example, prevPosition 3 and position 0 moves row 3 to 0, refreshes
                        // it and scrolls to it. A prevPosition of -1 inserts at position instead.
                        if (position == prevPosition) {
                            notifyItemChanged(position);
                        } else {
                            // Swap out the moved item first
                            if (prevPosition != -1) {
                                notifyItemMoved(prevPosition, position);
                                notifyItemChanged(position);
                            } else {
                                // Or insert it if it's a new item
                                notifyItemInserted(position);
                            }
                            // Then continue like normal
                            mManager.scrollToPosition(position);
                        }
                    } else {
                        notifyDataSetChanged();
                    }
                });
            });
        }
    }

    /**
     * Returns -1 for a null or closed cursor, or for a position outside the cursor.
     */
    private long getItemId(Cursor cursor, int position) {
        if (cursor == null || cursor.isClosed()) {
            return -1;
        }
        if (cursor.moveToPosition(position)) {
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }
        return -1;
    }

    AdapterThreads(MainActivity context) {
        super(context);
        setAdapterHandler(new ThreadAdapterHandler());
    }

    @Override
    synchronized Cursor fetchCursor() {
        // Selects every column and sorts by date descending, so position 0 is the most recent
        // thread.
        return mActivity.getContentResolver().query(
                ConversationContract.CONTENT_URI,
                new String[] {"*"},
                null,
                null,
                "date DESC");
    }

    @Override
    public long getItemId(int position) {
        return getItemId(mCursor, position);
    }

    @Override
    public void onBindViewHolder(@NonNull ThreadsViewHolder holder,
                                 int position) {
        SlideLayoutAllThreads v =
                (SlideLayoutAllThreads) holder.itemView;

        // Don't try to get the data if we don't have it
        if (!hasValidCursor() || !mCursor.moveToPosition(position)) {
            return;
        }

        // The font size is only reapplied when the row's offset differs from the adapter's.
        if (v.getFontOffset() != mFontOffset) {
            v.setFontSize(mFontOffset);
        }

        if (mCursor.getPosition() < 0) {
            mCursor.moveToFirst();
        }

        if (holder.future != null) {
            holder.future.cancel(true);
        }

        ConversationContainer conversation =
                MessageLoader.loadConversation(mActivity, mCursor);

        holder.inserting = conversation.getThreadId() == mInsertId;
        
        v.setData(conversation, mShowFullNames);
    }

    @NonNull
    @Override
    public AdapterThreads.ThreadsViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {

        View v = new SlideLayoutAllThreads(mActivity);
        // Rows fill the list's width and take their own content height.
        v.setLayoutParams(
                new RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT));

        return new ThreadsViewHolder(v);
    }

    @Override
    public void onViewRecycled(@NonNull ThreadsViewHolder holder) {
        ((SlideLayoutAllThreads) holder.itemView).reset();
    }
}
