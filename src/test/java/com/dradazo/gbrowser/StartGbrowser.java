/*
 * Runs the app under Robolectric. launch registers a key store provider, makes every MediaPlayer
 * source report a prepared one-minute track, builds GbrowserActivity through setup, and steps the
 * main looper with idleUntil until the main WebView has a URL. The start test then prints where
 * the config came from, the home URL, the music state and the loading screen's visibility, plays
 * the page-finished event itself, and saves a PNG of the window. GbrowserTestBase reuses launch
 * for the other activity tests.
 */
package com.dradazo.gbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import com.dradazo.gbrowser.activities.GbrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric is the Android host. Run with `mvn -q test -Dtest=StartGbrowser`, and
 * -Dgbrowser.apiUrls=... to point the app at the project-info service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGbrowser {

    /** Does the host's part, starts GbrowserActivity and idles until the home page is loaded. */
    public static ActivityController<GbrowserActivity> launch() {
        // Registered before setup, so any key store lookup made while the activity starts finds a
        // provider.
        AndroidKeyStoreProvider.register();
        // Each track plays for a minute, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup drives the activity through create, start, resume and visible. The wait below is
        // what holds until a home page load has begun.
        ActivityController<GbrowserActivity> controller = Robolectric.buildActivity(GbrowserActivity.class).setup();
        idleUntil(() -> controller.get().getViewHolder().getWebView().getUrl() != null);
        return controller;
    }

    /** Runs the main looper, in steps of 50 ms, until the condition holds (30 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is in wall-clock time while idleFor advances Robolectric's clock, so a
        // condition that never holds fails after 30 real seconds instead of looping forever.
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Yielding lets other threads, such as those serving requests, run between looper
            // steps.
            Thread.yield();
        }
    }

    @Test
    public void start() throws Exception {
        GbrowserActivity activity = launch().get();
        WebView webView = activity.getViewHolder().getWebView();
        String home = webView.getUrl();
        // A URL equal to the first entry of R.array.url counts as the built-in configuration; any
        // other counts as coming from the service.
        boolean builtIn = home.equals(activity.getResources().getStringArray(R.array.url)[0]);
        System.out.println("config:         " + (builtIn ? "built-in" : "project-info service")
                + ", project " + activity.getProjectInfo().getProjectName());
        System.out.println("main WebView:   " + home);
        System.out.println("music playing:  " + (activity.getAppMediaPlayer() != null && activity.getAppMediaPlayer().isPlaying())
                + " (" + activity.getProjectInfo().getCustomizedAppMusic() + ")");
        System.out.println("loading screen: " + shown(activity, R.id.loading_screen));

        // The test host has no page engine, so onPageFinished is called directly. The 600 ms idle
        // lets work it posts with a delay of up to 600 ms run before the loading screen is checked
        // again.
        webView.getWebViewClient().onPageFinished(webView, home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("page finished;  loading screen: " + shown(activity, R.id.loading_screen));

        View window = activity.getWindow().getDecorView();
        // Draws the decor view into an ARGB bitmap the size of the window, which relies on the
        // class's native graphics mode. The target directory must exist, or FileOutputStream
        // throws.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/gbrowser-start.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:     target/gbrowser-start.png");
    }

    private static String shown(GbrowserActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
