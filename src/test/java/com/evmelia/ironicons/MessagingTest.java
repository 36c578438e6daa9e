package com.evmelia.ironicons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Before
    public void setUp() {
        Phone.grantAll();
    }

    private static MessageContainer lastMessage() {
        try (Cursor cursor = Phone.app().getContentResolver().query(ThreadContract.CONTENT_URI,
                null, null, null, "_id DESC")) {
            return cursor != null && cursor.moveToFirst() ? MessageLoader.load(Phone.app(), cursor) : null;
        }
    }

    /** J7: an SMS arrives, is saved through the provider, shows in its thread and is notified. */
    @Test
    public void receivedSmsIsSavedAndNotified() {
        Phone.receiveSms("+15551234567", "Hello there");
        Phone.waitFor(() -> lastMessage() != null);
        MessageContainer message = lastMessage();
        assertEquals("Hello there", message.getBody());
        assertEquals(message.getId(), MessageLoader.loadWithId(Phone.app(), message.getId()).getId());
        NotificationManager manager = Phone.app().getSystemService(NotificationManager.class);
        Phone.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        assertNotNull(shadowOf(manager).getAllNotifications().get(0));
    }
}
