/*
 * Base RecyclerView adapter that shows rows from a database cursor and keeps them current off the
 * main thread. The subclass creates an AdapterHandler and registers it with DatabaseObserver
 * through setAdapterHandler. The handler fetches the first cursor and starts a background
 * HandlerThread. Work posted with postBackground runs on that thread, and the follow-up it posts
 * with postUI runs on the main thread, where swapCursor replaces mCursor. A dirty counter makes
 * each background job wait until the previous job's UI step has run. Attaching blocks until the
 * background looper is ready, and detaching unregisters, quits the thread and closes the cursor.
 */
package com.evmelia.ironicons;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class Adapter<VH extends androidx.recyclerview.widget.RecyclerView.ViewHolder> extends androidx.recyclerview.widget.RecyclerView.Adapter<VH> {

    /**
     * May be null, for example after closeCursor or when fetchCursor returns null; getItemCount
     * then reports 0.
     */
    Cursor mCursor;
    /**
     * Reset to -1 on every cursor swap.
     */
    long mInsertId;
    /**
     * Guards mCursorReady: onAttachedToRecyclerView waits on it, and the handler thread notifies
     * it once its looper is prepared.
     */
    final Object mLock = new Object();
    final MainActivity mActivity;
    RecyclerView mRecyclerView;
    protected LinearLayoutManager mManager;
    Adapter<VH>.AdapterHandler mAdapterHandler;
    float mFontOffset;
    boolean mCursorReady;
    boolean mShowFullNames;

    Adapter(MainActivity activity) {
        mActivity = activity;
        Preferences preferences = new Preferences(mActivity);
        mFontOffset = preferences.getFontOffset();
        mShowFullNames = preferences.getShowFullNames();

        // Stable ids let RecyclerView match rows across notifyDataSetChanged; subclasses supply
        // them through getItemId.
        setHasStableIds(true);
    }

    private void closeCursor() {
        // Runs on the main thread, where binds read mCursor; the null check means a second posted
        // close does nothing.
        mAdapterHandler.postUI(() -> {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // A closed cursor counts as empty, so no rows are bound from it.
        if (hasValidCursor())
            return mCursor.getCount();

        return 0;
    }

    boolean hasValidCursor() {
        return mCursor != null && !mCursor.isClosed();
    }

    public boolean isReady() {
        return mCursorReady;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        // The cast needs a LinearLayoutManager to be set before attaching; if no manager is set,
        // mManager stays null.
        mManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Block until the background handler thread is ready
        synchronized (mLock) {
            // The loop guards against spurious wake-ups; the wait ends once onLooperPrepared sets
            // mCursorReady, so postBackground has a handler to post to.
            while (!mCursorReady) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // Interrupted
                }
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The subclass handlers check mRecyclerView and drop most updates once it is null.
        mRecyclerView = null;
        mManager = null;
        releaseListener();
        closeCursor();
    }

    /**
     * Runs the subclass query: once from the AdapterHandler constructor, and again on the
     * background thread for each update.
     */
    abstract Cursor fetchCursor();

    void refresh() {
        mAdapterHandler.refresh();
    }

    void releaseListener() {
        // Unregistering first means no new change events post work to a thread that is about to
        // quit.
        DatabaseObserver.getInstance().unregisterObserver(mAdapterHandler);
        mAdapterHandler.shutDown();
        closeCursor();
    }

    void setAdapterHandler(final Adapter<VH>.AdapterHandler adapterHandler) {
        mAdapterHandler = adapterHandler;
        DatabaseObserver.getInstance().registerObserver(mAdapterHandler);
    }

    void updateFontSize() {
        // Rereads the preference and pushes it straight to on-screen rows; rows scrolled in later
        // pick it up when they are bound.
        mFontOffset = new Preferences(mActivity).getFontOffset();

        if (mRecyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            if (layoutManager != null) {
                // Walks the visible range reported by the layout manager, for example positions 3
                // to 9; positions without a live view holder give null and are skipped.
                for (int i = layoutManager.findFirstVisibleItemPosition(); i <= layoutManager.findLastVisibleItemPosition(); i++) {
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
                    if (viewHolder != null) {
                        ((SlideLayout) viewHolder.itemView).setFontSize(mFontOffset);
                    }
                }
            }
        }
    }

    /**
     * Receives database change callbacks and runs each update as a background step followed by a
     * UI step.
     */
    class AdapterHandler extends DatabaseObserver.SimpleListener {
        /**
         * Counts background jobs whose UI step has not yet run; postBackground increments it, and
         * postUI decrements it and wakes waiters when it reaches zero.
         */
        private int dirty = 0;
        private final Object lock = new Object();
        private final Handler mUIHandler;
        private Handler mBackgroundHandler;
        final HandlerThread mHandlerThread;

        AdapterHandler() {
            // The initial cursor is fetched on the constructing thread, before the background
            // thread exists.
            mCursor = fetchCursor();
            mUIHandler = new Handler(Looper.getMainLooper());
            mHandlerThread = new HandlerThread("ThreadsHandlerThread") {
                @Override
                protected void onLooperPrepared() {
                    // The handler is created on the new thread's looper; until this runs,
                    // postBackground drops work because mBackgroundHandler is null.
                    mBackgroundHandler = new Handler(getLooper());
                    synchronized (mLock) {
                        mCursorReady = true;
                        mLock.notifyAll();
                    }
                }
            };
            mHandlerThread.start();
        }

        private void notifyDirty() {
            synchronized (lock) {
                dirty++;
            }
        }

        private void notifyNotDirty() {
            synchronized (lock) {
                if (--dirty == 0) {
                    lock.notifyAll();
                }
            }
        }

        private void waitUntilNotDirty() {
            synchronized (lock) {
                while (dirty > 0) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        // Interrupted
                    }
                }
            }
        }

        /**
         * Each job first waits for the previous job's UI step and then marks itself pending, so it
         * must end by calling postUI or later jobs keep waiting. For example, with two quick
         * refreshes, the second blocks in waitUntilNotDirty until the first one's swapCursor has
         * run.
         */
        synchronized void postBackground(Runnable runnable) {
            if (mBackgroundHandler != null) {
                mBackgroundHandler.post(() -> {
                    waitUntilNotDirty();
                    notifyDirty();
                    runnable.run();
                });
            }
        }

        /**
         * The count is decremented after the runnable, so the next background job starts only once
         * this UI work, including any swapCursor, has finished.
         */
        synchronized void postUI(Runnable runnable) {
            mUIHandler.post(() -> {
                runnable.run();
                notifyNotDirty();
            });
        }

        void shutDown() {
            // quit discards background jobs that have not started, and their UI steps never run.
            mHandlerThread.quit();
        }

        @UiThread
        synchronized void swapCursor(Cursor newCursor) {
            // mCursor is replaced only on the main thread, where binding reads it; a call from any
            // other thread throws IllegalThreadStateException.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalThreadStateException();
            }
            // The old cursor is closed only after the new one is in place.
            Cursor oldCursor = mCursor;
            mInsertId = -1;
            mCursor = newCursor;
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }
}
