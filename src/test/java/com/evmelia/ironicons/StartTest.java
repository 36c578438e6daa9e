package com.evmelia.ironicons;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start, as the launcher runs it: splash, the gate, then the first page. Also the README's start
 * command: with -Dgrant=true it first grants what the permissions screen asks for; it prints which
 * page shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    static void screenshot(MainActivity activity, File file) throws IOException {
        // Under Robolectric no real screen sizes the window, so it is measured and laid out at a
        // fixed 480 by 800 before drawing.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A new phone is held at the permissions screen; once granted (and past registration), the thread list shows. */
    @Test
    public void startShowsGateThenThreads() {
        // No permissions yet, so the gate must show.
        assertTrue(Phone.start().get().getVisibleFragment() instanceof FragmentPermissions);
        Phone.grantAll();
        // A fresh activity, started after the grants.
        assertTrue(Phone.start().get().getVisibleFragment() instanceof FragmentThreads);
    }

    @Test
    public void start() throws IOException {
        // True only when the system property "grant" is "true", ignoring case.
        if (Boolean.getBoolean("grant")) {
            Phone.grantPermissions();
        }
        MainActivity activity = Phone.start().get();
        File file = new File("target/start.png");
        screenshot(activity, file);
        System.out.println("Screen shown: " + activity.getVisibleFragment().getClass().getSimpleName()
                + " (picture: " + file.getAbsolutePath() + ")");
        assertTrue(file.length() > 0);
    }
}
