/*
 * Tests three start-up jobs on an activity launched through GbrowserTestBase. The push token is
 * stored and then logged at start, and notification settings are opened when notifications are
 * off. An uncaught exception is written to stack.trace and then passed to the handler that was set
 * before launch. A shorter display makes the content child take the visible height, and it returns
 * to MATCH_PARENT when the display is full height again.
 */
package com.dradazo.gbrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.dradazo.gbrowser.Utils.FCMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends GbrowserTestBase {

    @Test
    public void pushTokenIsKeptAndLoggedAtStartAndNotificationSettingsOpenWhenOff() {
        // The token is saved before launch, so the activity can read it from preferences when it
        // starts.
        Robolectric.buildService(FCMService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", FCMService.getSavedToken(RuntimeEnvironment.getApplication()));
        // Notifications are switched off before launch, so the activity's start opens the app
        // notification settings, which the test reads back as the next started activity.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        GbrowserActivity activity = launch();
        assertTrue(ShadowLog.getLogsForTag("GbrowserActivity").stream().anyMatch(log -> log.msg.endsWith("token-1")));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void crashIsWrittenToAFileThenPassedOn() throws Exception {
        // The test's own default handler is set before launch, so the crash handler the activity
        // installs keeps it as the one to pass on to. The finally block puts back the handler that
        // was there before.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn[0] = throwable);
        try {
            GbrowserActivity activity = launch();
            RuntimeException crash = new IllegalStateException("crash-1");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn[0]);
            String trace = new String(Files.readAllBytes(new File(activity.getFilesDir(), "stack.trace").toPath()));
            // A printed stack trace begins with the exception class and its message, so the file's
            // first line is known.
            assertTrue(trace.startsWith("java.lang.IllegalStateException: crash-1"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void keyboardFitsTheContentToTheVisibleArea() {
        GbrowserActivity activity = launch();
        View child = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int fullHeight = child.getRootView().getHeight();
        // The keyboard covers the lower half of the window: Robolectric's visible frame is the display's.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(fullHeight / 2);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        // Half the height hides more than a quarter of it, so the child's height becomes the
        // visible bottom, fullHeight / 2.
        assertEquals(fullHeight / 2, child.getLayoutParams().height);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(fullHeight);
        child.getViewTreeObserver().dispatchOnGlobalLayout();
        // With the full height visible again, nothing is hidden and the child goes back to
        // MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, child.getLayoutParams().height);
    }
}
