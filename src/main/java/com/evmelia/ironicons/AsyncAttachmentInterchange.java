/*
 * Process-wide singleton that relays attachment download events to at most one listener per parent
 * id. Each event is posted to the main looper, and in all but onDownloadBegin the listener is
 * looked up when the event is delivered there. A callback that returns false unregisters its
 * listener, and a completed download always does. A separate id list tracks ironicon downloads,
 * and unlike parentMap it is touched without a lock.
 */
package com.evmelia.ironicons;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

class AsyncAttachmentInterchange {
    interface AsyncListener {
        void onDownloadComplete(Attachment attachment);
        void onDownloadError(long parentId);
        /**
         * For onDownloadBegin, onProgress, onUpdate and onAbort, returning false removes the
         * listener after the call.
         */
        boolean onDownloadBegin(long parentId);
        boolean onProgress(long parentId, int progress);
        // Return true to keep the listener registered in |parentMap|
        boolean onUpdate(Attachment attachment);
        boolean onAbort(long parentId);
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AsyncAttachmentInterchange instance;

    /**
     * Guarded by its own lock. Lookups in the posted callbacks run on the main thread, while
     * register, unregister and onDownloadBegin use the map on whatever thread calls them.
     */
    private final HashMap<Long, AsyncListener> parentMap;
    /**
     * A list kept free of duplicates by registerIroniconDownload, used like a set.
     */
    private final ArrayList<Long> ironiconMap;

    private AsyncAttachmentInterchange() {
        parentMap = new HashMap<>();
        ironiconMap = new ArrayList<>();
    }

    public synchronized static AsyncAttachmentInterchange getInstance() {
        if (instance == null) {
            instance = new
                    AsyncAttachmentInterchange();
        }
        return instance;
    }

    void onDownloadAbort(final long parentId) {
        new Handler(Looper.getMainLooper()).post(
                () -> {
                    final AsyncListener listener = getListener(parentId);
                    if (listener != null && !listener.onAbort(parentId)) {
                        removeListener(parentId);
                    }
                });
    }

    void onDownloadBegin(final long parentId) {
        // Unlike the other events, the listener is captured on the calling thread before posting.
        // A listener registered in between does not get this event, yet the removal still clears
        // whatever is registered for the id by then.
        final AsyncListener listener = getListener(parentId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null && !listener.onDownloadBegin(parentId)) {
                removeListener(parentId);
            }
        });
    }

    void onDownloadComplete(final Attachment attachment) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final AsyncListener listener = getListener(attachment.getId());
            // Removing before the callback keeps any listener registered from inside
            // onDownloadComplete.
            removeListener(attachment.getId());
            if (listener == null) {
                return;
            }
            listener.onDownloadComplete(attachment);
        });
    }

    void onDownloadError(final long parentId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final AsyncListener listener = getListener(parentId);
            if (listener == null) {
                return;
            }
            // An error never unregisters the listener.
            listener.onDownloadError(parentId);
        });
    }

    void onIroniconComplete(Long ironiconId) {
        // The boxed Long makes this List.remove(Object), so it removes the id's value rather than
        // an index.
        ironiconMap.remove(ironiconId);
    }

    void onUpdate(final Attachment attachment){
        new Handler(Looper.getMainLooper()).post(() -> {
            final AsyncListener listener =
                    getListener(attachment.getId());
            if (listener != null && !listener.onUpdate(attachment)) {
                removeListener(attachment.getId());
            }
        });
    }

    void publishProgress(final long parentId, final int progress) {
        new Handler(Looper.getMainLooper()).post(() -> {
            final AsyncListener listener = getListener(parentId);
            if (listener != null && !listener.onProgress(parentId, progress)) {
                removeListener(parentId);
            }
        });
    }

    void registerIroniconDownload(long ironiconId) {
        if (!ironiconMap.contains(ironiconId)) {
            ironiconMap.add(ironiconId);
        }
    }

    void registerListener(long parentId, AsyncListener listener) {
        synchronized (parentMap) {
            // Replaces any listener already registered for the same id.
            parentMap.put(parentId, listener);
        }
    }

    void unregisterView(long parentId) {
        removeListener(parentId);
    }

    /**
     * Callers pass a long, which boxes to a Long and matches the map's keys.
     */
    private AsyncListener getListener(Object parentId) {
        synchronized (parentMap) {
            return parentMap.get(parentId);
        }
    }

    private void removeListener(Object parentId) {
        synchronized (parentMap) {
            parentMap.remove(parentId);
        }
    }
}
