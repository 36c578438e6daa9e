package com.evmelia.ironicons;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Records error reports: each goes to the log and is appended to the app's private file
 * error_log.txt, which starts over once it passes MAX_LOG_SIZE. No server for the reports is
 * known, so nothing is uploaded.
 */
class ErrorLogger {
    private static final String TAG = "Ironicons";
    static final String LOG_FILE = "error_log.txt";
    private static final long MAX_LOG_SIZE = 256 * 1024;

    private ErrorLogger() {
    }

    static void startLogger(Context context, Exception exception) {
        startLogger(context, stackTraceToString(context, exception,
                CommonUtilities.getAppVersion(context)));
    }

    /**
     * The report is written as given; NetworkJobService hands in its HTML run log.
     */
    static synchronized void startLogger(Context context, String log) {
        // String.valueOf sends a null report to the log as the text "null".
        Log.e(TAG, String.valueOf(log));
        File file = new File(context.getFilesDir(), LOG_FILE);
        // Once the file reaches 256 KiB (262144 bytes), the next report truncates it instead of
        // appending. The file then holds at most about that size plus one report. A missing file
        // has length 0, so it is created in append mode.
        boolean append = file.length() < MAX_LOG_SIZE;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append),
                StandardCharsets.UTF_8)) {
            writer.write("--- " + new Date() + "\n" + log + "\n");
        } catch (IOException e) {
            // A failed write is only logged here. The caller is never told, and the report still
            // went to the log above.
            Log.e(TAG, "Error log not written", e);
        }
    }

    /**
     * The package, app version, Android release and device, then the stack trace.
     */
    static String stackTraceToString(Context context, Throwable throwable, String appVersion) {
        StringWriter trace = new StringWriter();
        try (PrintWriter printWriter = new PrintWriter(trace)) {
            throwable.printStackTrace(printWriter);
        }
        // Header lines first, so each report names the app version and device before the trace.
        return context.getPackageName() + " " + appVersion
                + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\n" + Build.MANUFACTURER + " " + Build.MODEL
                + "\n" + trace;
    }
}
