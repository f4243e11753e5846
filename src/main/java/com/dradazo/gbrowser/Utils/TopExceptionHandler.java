package com.dradazo.gbrowser.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Records an uncaught exception's trace in the app's files directory and in the log, then hands
 * the exception to the handler that was the default before it.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = TopExceptionHandler.class.getSimpleName();
    private static final String TRACE_FILE_NAME = "stack.trace";
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Activity activity;

    public TopExceptionHandler(Activity activity) {
        // Read at construction, so exceptions are passed on to whichever handler is the default at
        // that moment.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String trace = Utils.printStackTrace(throwable);
        Log.e(TAG, trace);
        // MODE_PRIVATE replaces any earlier file, so only the latest trace is kept.
        try (FileOutputStream out = activity.openFileOutput(TRACE_FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(trace.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "writing " + TRACE_FILE_NAME + " failed", e);
        }
        // Passed on only after the file is written, because the default handler normally ends the
        // process.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
