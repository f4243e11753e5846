/*
 * Robolectric tests of GbrowserActivity's start. They cover the window setup, the site
 * configuration fetched from local HTTP servers set up through the base class, and the fall back
 * to the second server and then to built-in resources. They also cover the load-timeout dialog
 * with its retry, and the loading-screen image that is downloaded, shown and saved for later
 * starts. Servers are started before launch so the configuration query made at start finds them,
 * and stopServers between two launches changes what the second start reaches.
 */
package com.dradazo.gbrowser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.StartGbrowser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends GbrowserTestBase {

    @Test
    public void startsFullScreenInPortraitWithTheScreenOnAndTheLoadingScreenUp() {
        GbrowserActivity activity = launch();
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so the check masks it out instead of
        // comparing the whole value.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_screen).getVisibility());
    }

    @Test
    public void siteConfigurationComesFromTheService() throws Exception {
        // The timeout comes as the JSON string "7", and getTimeout must give the number 7.
        serve(0, 2000, appInfo("music_2", ",\"timeout\":\"7\""));
        GbrowserActivity activity = launch();
        assertEquals(HOME, activity.getViewHolder().getWebView().getUrl());
        assertEquals(R.raw.music_2, shadowOf(activity.getAppMediaPlayer()).getSourceResId());
        assertEquals(7, activity.getProjectInfo().getTimeout());
    }

    @Test
    public void movesToTheSecondServerWhenTheFirstAnswersAnotherCodeOrIsDown() throws Exception {
        // The first server answers with 4001 and the second with 2000, so the home page can only
        // come from the second. After stopServers the first server is down and the second must
        // still be reached.
        serve(0, 4001, appInfo("", ""));
        serve(1, 2000, appInfo("", ""));
        assertEquals(HOME, launch().getViewHolder().getWebView().getUrl());
        stopServers();
        serve(1, 2000, appInfo("", ""));
        assertEquals(HOME, launch().getViewHolder().getWebView().getUrl());
    }

    @Test
    public void builtInConfigurationWhenNoServerAnswers() {
        GbrowserActivity activity = launch();
        // Without a server, the first entry of R.array.url is loaded and the customer-service URL
        // comes from resources.
        assertEquals(activity.getResources().getStringArray(R.array.url)[0], activity.getViewHolder().getWebView().getUrl());
        assertEquals(activity.getString(R.string.customer_service_url), activity.getProjectInfo().getCustomerServiceUrl());
    }

    @Test
    public void statusThatIsNotJsonGivesTheBuiltInConfigurationWithoutACrash() throws Exception {
        // This server answers /index.php with a JSON object lacking the configuration fields. The
        // start must fall back to the built-in URL, and finally frees the port for later tests.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTS[0]), 0);
        server.createContext("/index.php", exchange -> {
            byte[] body = "{\"status\":\"down\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            GbrowserActivity activity = launch();
            assertEquals(activity.getResources().getStringArray(R.array.url)[0], activity.getViewHolder().getWebView().getUrl());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void loadTimeoutStopsTheLoadAndRetryQueriesAgain() throws Exception {
        // The timeout is "2", and the idles show it counts as about two seconds from launch. At
        // 1.9 s no dialog is up, and by 2.1 s the progress bar is back to 0 and the dialog is
        // showing.
        serve(0, 2000, appInfo("", ",\"timeout\":\"2\""));
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        webView.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, activity.getViewHolder().getLoadingProgressBar().getProgress());
        idle(1900);
        assertTrue(ShadowDialog.getLatestDialog() == null);
        idle(200);
        assertEquals(0, activity.getViewHolder().getLoadingProgressBar().getProgress());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The launch logged the first queryProjectInfo. Retry must log a second one, and idleUntil
        // waits for it because the query runs off the main thread.
        StartGbrowser.idleUntil(() -> ShadowLog.getLogsForTag("queryProjectInfo").size() == 2);
    }

    @Test
    public void loadingScreenShowsTheImageThenHidesAfterTheFirstPage() throws Exception {
        // The image's server holds its answer until the home page has opened: the start does not
        // wait for it.
        CountDownLatch homeOpened = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        // held becomes true only if the latch times out. That would happen if launch waited for
        // the image, because the latch is counted down only after launch returns.
        serve(0, 2000, appInfo("", ",\"loading_url\":\"http://127.0.0.1:" + PORTS[0] + "/held.png\""))
                .createContext("/held.png", exchange -> {
                    try {
                        held.set(!homeOpened.await(10, TimeUnit.SECONDS));
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                    // The path is relative to the working directory that runs the tests.
                    byte[] png = Files.readAllBytes(Paths.get("stubs/projectinfo/loading.png"));
                    exchange.sendResponseHeaders(200, png.length);
                    exchange.getResponseBody().write(png);
                    exchange.close();
                });
        GbrowserActivity activity = launch();
        homeOpened.countDown();
        ImageView image = activity.findViewById(R.id.loading_image_view);
        StartGbrowser.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertFalse(held.get());
        WebView webView = activity.getViewHolder().getWebView();
        finishPage(webView, HOME);
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_screen).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash_screen).getVisibility());
        // After the first page, a new page start shows only the small loading panel, and
        // doUpdateVisitedHistory hides it again.
        webView.getWebViewClient().onPageStarted(webView, HOME + "next", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_panel).getVisibility());
        webView.getWebViewClient().doUpdateVisitedHistory(webView, HOME + "next", false);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_panel).getVisibility());

        // The downloaded image is saved, and shows at the next start before the network answers.
        File saved = new File(activity.getFilesDir(), "opening.png");
        StartGbrowser.idleUntil(saved::exists);
        stopServers();
        activity = launch();
        ImageView early = activity.findViewById(R.id.loading_image_view);
        assertNotNull(early.getDrawable());
        // At the next start with no server, the saved image shows at once over the resource
        // background.
        assertEquals(R.drawable.loading_screen_background, shadowOf(early.getBackground()).getCreatedFromResId());
    }
}
