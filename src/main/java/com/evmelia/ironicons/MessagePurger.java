/*
 * Removes message threads from the thread provider and compacts the app database. A purge always
 * deletes threads flagged as deleted, and also deletes threads older than the configured age when
 * that preference is on. The deletes run on a background thread, so a purge call returns before
 * they finish; deFrag runs VACUUM on the calling thread.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

class MessagePurger 
{
    private static MessagePurger mMessagePurger;

    private MessagePurger()
    {}

    static MessagePurger getInstance()
    {
        if (mMessagePurger == null) {
            mMessagePurger = new MessagePurger();
        }

        return mMessagePurger;
    }

    /**
     * The lock covers only starting the thread, not the deletes themselves.
     */
    synchronized void purge(Context context) 
    {
        new Thread(() -> {

            context.getContentResolver()
                    .delete(ThreadContract.CONTENT_URI, "deleted=?",
                            new String[]{String.valueOf(ThreadContract.ThreadEntry.DELETED)});

            // When the preference is on and the age is set (not -1), threads older than the
            // configured age in milliseconds are also removed.
            if (new Preferences(context).getDeleteOldMessages()
                    && new Preferences(context).getDeleteMessagesTime() > 0) {

                // Threads dated before now minus the configured age are removed. For example, an
                // age of 86400000 ms removes threads older than one day.
                context.getContentResolver()
                        .delete(ThreadContract.CONTENT_URI,
                                "date<" + (System.currentTimeMillis() - new Preferences(context).getDeleteMessagesTime()),
                                null);
            }
        }).start();
    }

    synchronized void deFrag(Context context)
    {
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();
        db.execSQL ("VACUUM");
    }
}
