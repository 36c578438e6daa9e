/*
 * Queues single-icon downloads by codepoint and works through them on one background thread at a
 * time. addToQue adds a request unless one with the same codepoint is already waiting, and starts
 * a worker thread when none is running. The worker takes requests in FIFO order from the list
 * guarded by mLock, downloads each icon and stores it through IroniconsHelper. It then reloads the
 * requesting message to post a notification and signal DatabaseObserver. The worker exits when it
 * finds the list empty and clears mIsRunning, so the next addToQue starts a new thread.
 */
package com.evmelia.ironicons;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IroniconDownloader {

    private static IroniconDownloader mDownloader;
    private final Object mLock = new Object();
    private final ArrayList<Ironicon> mList = new ArrayList<>();
    private boolean mIsRunning;

    private IroniconDownloader() {

    }

    /**
     * Throws IOException when the download gives no attachment or no local file, so the caller
     * skips the notification for that message.
     */
    private static void downloadIronicon(Context context, long codePoint) throws IOException {
        final String uri = "https://www.icons-host.example/icons/" + codePoint + ".png";
        Attachment attachment = HttpConnectionManager.getInstance().download(context, uri, null, false);
        if (attachment != null) {
            File file = AttachmentHelper.getFile(context, attachment);
            if (file != null) {
                IroniconsHelper.insertIronicon(context, 0L, codePoint, file);
                return;
            }
        }
        throw new IOException();
    }

    static synchronized IroniconDownloader getInstance() {
        if (mDownloader == null) {
            mDownloader = new IroniconDownloader();
        }
        return mDownloader;
    }

    /**
     * Removes and returns the head of the list, or null when the list is empty; remove(Object)
     * drops index 0 here because that element is the first one equal to itself.
     */
    private Ironicon getNextIronicon() {
        synchronized (mLock) {
            if (mList.size() == 0) {
                return null;
            }
            Ironicon ironicon = mList.get(0);
            mList.remove(ironicon);
            return ironicon;
        }
    }

    private void startProcessing(final Context context) {
        // Set while the caller still holds mLock, before the thread starts, so a second addToQue
        // cannot start a parallel worker.
        mIsRunning = true;
        new Thread(() -> {
            // The size check and clearing the running flag happen together under the lock;
            // getNextIronicon may still return null, which is handled below.
            while (true) {
                synchronized (mLock) {
                    if (mList.size() == 0) {
                        stopProcessing();
                        break;
                    }
                }
                Ironicon ironicon = getNextIronicon();
                if (ironicon != null) {
                    // An IOException ends only this request; it is not re-queued, and the loop
                    // moves on to the next one.
                    try {
                        downloadIronicon(context, ironicon.getCodePoint());
                        MessageContainer container = MessageLoader.loadWithId(context, ironicon.getMessageId());
                        // When no message container comes back, the icon stays stored but no
                        // notification or observer call happens.
                        if (container != null) {
                            Notifications.notify(context, container);
                            DatabaseObserver.getInstance().messageChanged(ironicon.getMessageId());
                            DatabaseObserver.getInstance().threadUpdated(container.getThreadId());
                        }
                    } catch (IOException ignore) {

                    }
                }
            }
        }).start();
    }

    private void stopProcessing() {
        mIsRunning = false;
    }

    /**
     * Example: queuing codepoint 500 for message 7, then 500 for message 9 while the first is
     * still waiting, keeps only message 7's request; after the worker takes that request, 500 can
     * be queued again.
     */
    synchronized void addToQue(Context context, long codePoint, long messageId) {
        final Ironicon ironicon = new Ironicon(codePoint, messageId);
        synchronized (mLock) {
            if (!mList.contains(ironicon)) {
                mList.add(ironicon);
                if (!mIsRunning) {
                    startProcessing(context);
                }
            }
        }
    }

    private static class Ironicon {

        private final long mCodepoint;
        private final long mMessageId;

        Ironicon(long codePoint, long messageId) {
            mCodepoint = codePoint;
            mMessageId = messageId;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // Equality ignores the message id, which is why the queue rejects a second request for
            // the same codepoint.
            if (o == null) {
                return false;
            }
            return ((o instanceof Ironicon) && ((Ironicon) o).getCodePoint() == mCodepoint);
        }

        long getCodePoint() {
            return mCodepoint;
        }

        long getMessageId() {
            return mMessageId;
        }
    }

}
