/*
 * Robolectric tests that drive GbrowserActivity's page-level behaviour by calling its
 * WebViewClient and WebChromeClient callbacks directly, as the browser engine would, and by
 * clicking the floating-menu views. Each test then reads back what the shadows recorded: started
 * intents, toasts, dialogs, evaluated JavaScript, media player state and log lines. A test either
 * launches with the built-in configuration or first calls serve with an appInfo body, which is how
 * a music choice or other setting reaches the activity. The private helpers build the engine-side
 * inputs these callbacks need: requests, popup windows and the current track.
 */
package com.dradazo.gbrowser.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AlertDialog;

import com.dradazo.gbrowser.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PageJobsTest extends GbrowserTestBase {

    /**
     * A dynamic proxy that answers only getUrl, with the parsed URL, and returns null for every
     * other method. A method returning a primitive, such as isForMainFrame, would make the proxy
     * throw NullPointerException, so these tests hold only while the code under test reads the URL
     * or object-valued methods.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /**
     * Imitates the engine asking for a new window: a main-looper Message carrying a
     * WebViewTransport goes to onCreateWindow with isDialog false and isUserGesture true. The
     * WebView the activity creates for it is read back as the view holder's last WebView.
     */
    private static WebView openPopup(GbrowserActivity activity) {
        WebView main = activity.getViewHolder().getWebView();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = main.new WebViewTransport();
        main.getWebChromeClient().onCreateWindow(main, false, true, message);
        return activity.getViewHolder().getLastWebView();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Compares tracks by the raw resource id the shadow player was built from, so assertions can
     * use R.raw ids directly.
     */
    private static int track(GbrowserActivity activity) {
        return shadowOf(activity.getAppMediaPlayer()).getSourceResId();
    }

    /**
     * The appInfo music value "music_3" selects R.raw.music_3 and starts it. The first volume
     * click pauses the player and clears the not-muted flag, and the second click starts it again.
     */
    @Test
    public void musicPlaysTheConfiguredTrackAndTheVolumeItemMutesIt() throws Exception {
        serve(0, 2000, appInfo("music_3", ""));
        GbrowserActivity activity = launch();
        assertEquals(R.raw.music_3, track(activity));
        assertTrue(activity.getAppMediaPlayer().isPlaying());
        click(activity, R.id.fab);
        click(activity, R.id.fab_volume);
        assertFalse(activity.getAppMediaPlayer().isPlaying());
        assertFalse(activity.isNotAppMuteVolume());
        click(activity, R.id.fab_volume);
        assertTrue(activity.getAppMediaPlayer().isPlaying());
    }

    /**
     * With "all", each completion moves to the next raw track. Six ids are checked so that the
     * wrap from music_5 back to music_1 is covered.
     */
    @Test
    public void allMovesToTheNextTrackWhenOneCompletes() throws Exception {
        serve(0, 2000, appInfo("all", ""));
        GbrowserActivity activity = launch();
        int[] tracks = {R.raw.music_1, R.raw.music_2, R.raw.music_3, R.raw.music_4, R.raw.music_5, R.raw.music_1};
        for (int expected : tracks) {
            assertEquals(expected, track(activity));
            assertTrue(activity.getAppMediaPlayer().isPlaying());
            shadowOf(activity.getAppMediaPlayer()).invokeCompletionListener();
        }
    }

    /**
     * The music follows the activity's pause and resume. Opening a popup adds a second child to
     * the holder and pauses the music, and onCloseWindow removes that child and resumes it.
     */
    @Test
    public void musicPausesWithTheActivityAndAroundAPopup() throws Exception {
        serve(0, 2000, appInfo("music_1", ""));
        GbrowserActivity activity = launch();
        MediaPlayer player = activity.getAppMediaPlayer();
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());

        WebView popup = openPopup(activity);
        FrameLayout holder = activity.getViewHolder().getFlHolder();
        assertEquals(2, holder.getChildCount());
        assertFalse(player.isPlaying());
        popup.getWebChromeClient().onCloseWindow(popup);
        assertEquals(1, holder.getChildCount());
        assertTrue(player.isPlaying());
    }

    @Test
    public void floatingMenuOpensClosesSharesAndOpensCustomerService() {
        GbrowserActivity activity = launch();
        View share = activity.findViewById(R.id.fab_share);
        click(activity, R.id.fab);
        assertEquals(View.VISIBLE, share.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_customer_service).getVisibility());
        // The built-in configuration has no music, so the volume item stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.fab_volume).getVisibility());
        click(activity, R.id.fab);
        assertEquals(View.GONE, share.getVisibility());

        WebView webView = activity.getViewHolder().getWebView();
        // finishPage gives the activity a current page URL, and the share intent's EXTRA_TEXT must
        // carry that URL unchanged.
        finishPage(webView, "https://www.example.com/page");
        click(activity, R.id.fab);
        click(activity, R.id.fab_share);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent, so the URL is read from
        // the inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://www.example.com/page", send.getStringExtra(Intent.EXTRA_TEXT));

        click(activity, R.id.fab);
        click(activity, R.id.fab_customer_service);
        assertEquals(activity.getString(R.string.customer_service_url), webView.getUrl());
    }

    @Test
    public void nonHttpLinksGoToAnotherAppOrTheEmptyPage() {
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        // Both a tel: link and an intent: link are handed out as ACTION_VIEW with the raw link as
        // data. The override returns true, and about 10 ms later the WebView shows about:blank.
        for (String link : new String[]{"tel:0123", "intent://scan#Intent;scheme=zxing;end"}) {
            assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(link)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(link, intent.getDataString());
            idle(10);
            assertEquals("about:blank", webView.getUrl());
        }
        // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
        // intent. The same tel: link then ends in the "Not install App" toast and the bundled
        // empty.html page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(webView, request("tel:0123")));
        assertEquals("Not install App", ShadowToast.getTextOfLatestToast());
        idle(10);
        assertEquals("file:///android_asset/empty.html", webView.getUrl());

        // SslErrorHandler has no public constructor, so the shadow factory builds it. The SslError
        // argument is null, so this check holds only while the client cancels without reading the
        // error.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        webView.getWebViewClient().onReceivedSslError(webView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void mediaPageOpensOutsideAndResumeGoesHome() {
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        String photos = "https://photos.google.com/album";
        // This media URL is not overridden (false), yet it is also opened in another app. After a
        // pause and resume the WebView is back on the project's home URL.
        assertFalse(webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(photos)));
        assertEquals(photos, shadowOf(activity).getNextStartedActivity().getDataString());
        finishPage(webView, photos);
        controller.pause().resume();
        assertEquals(activity.getProjectInfo().getHomeUrl(), webView.getUrl());
    }

    @Test
    public void backGoesHomeAndTheAndroid13CallbackStepsBackOrClosesAPopup() {
        // What android:enableOnBackInvokedCallback in the manifest gives; Debian's aapt lacks it.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        webView.loadUrl(HOME + "first");
        // Here a back press from a page under HOME returns to the home URL instead of stepping
        // back in history.
        activity.onBackPressed();
        assertEquals(activity.getProjectInfo().getHomeUrl(), webView.getUrl());

        webView.loadUrl(HOME + "second");
        openPopup(activity);
        // The callback is fetched once and used twice. This proves that the same registered
        // callback first closes the popup and, once none is open, calls goBack.
        OnBackInvokedCallback back = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        back.onBackInvoked();
        // Closing the popup leaves the main WebView's URL as it was.
        assertEquals(1, activity.getViewHolder().getFlHolder().getChildCount());
        assertEquals(HOME + "second", webView.getUrl());
        shadowOf(webView).setCanGoBack(true);
        back.onBackInvoked();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void fileChooserHandsThePickedFileOrNullToThePage() {
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        // The params yield an ACTION_GET_CONTENT intent for any type, which the activity starts
        // for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // received holds the callback's last value. The null check at the end means something only
        // because the first pick leaves a non-null array there.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        Uri picked = Uri.parse("content://files/picked.txt");
        // The WebView engine's part: its parseFileChooserResult.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // FileChooserParams.parseResult reaches the engine through WebViewFactory's cached
        // provider, so that cache is replaced by a proxy. Every provider method returns the
        // statics proxy, which maps RESULT_OK to the one Uri in the result intent and any other
        // code to null.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                WebViewFactoryProvider.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));

        assertTrue(webView.getWebChromeClient().onShowFileChooser(webView, callback, params));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Delivering RESULT_OK with picked as data must reach the page's callback as an array
        // holding just that Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        assertTrue(webView.getWebChromeClient().onShowFileChooser(webView, callback, params));
        // A cancel carries no intent and must end in the callback getting null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void javaScriptAlertShowsAToastAndIsConfirmed() {
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        // The JsResult gets a receiver that does nothing, and its recorded result shows whether
        // the activity confirmed the alert.
        JsResult result = new JsResult(r -> { });
        assertTrue(webView.getWebChromeClient().onJsAlert(webView, HOME, "Hello", result));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertTrue(result.getResult());
    }

    @Test
    public void savedLoginIsCapturedStoredAndFilledInOnTheProjectHostOnly() {
        GbrowserActivity activity = launch();
        WebView webView = activity.getViewHolder().getWebView();
        String home = activity.getProjectInfo().getHomeUrl();
        String login = home + "login";
        // The typed value holds '|', a quote and a backslash. The fill checks below show it is
        // split at the first '|' into "me" and "pa|ss\"\\", and that each part is JSON-quoted when
        // written back.
        String typed = "me|pa|ss\"\\";

        // A page without the inputs gives null: nothing is captured, so nothing is offered.
        finishPage(webView, login);
        // Leaving the login page for home runs the capture script. The test answers its callback,
        // as evaluateJavascript would, with a JSON literal.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(home));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        finishPage(webView, home);
        assertNull(ShadowDialog.getLatestDialog());

        finishPage(webView, login);
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(home));
        // JSONObject.quote gives the JSON string the engine would return, and the save dialog must
        // appear once home finishes loading.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(typed));
        finishPage(webView, home);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        // The stored value must not hold the plain text, yet it must decrypt back to exactly what
        // was typed.
        String stored = activity.getKeyStoreSpUtil().getInput();
        assertFalse(stored.contains("me"));
        assertEquals(typed, activity.getKeyStoreUtil().decrypt(stored));

        // A login page on another host gets no fill script, even after the 300 ms the project
        // host's fill takes.
        finishPage(webView, "https://other.example/login");
        idle(300);
        assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains("setViewValue"));
        finishPage(webView, login);
        idle(300);
        // On the project host's login page, both parts are filled in, each passed JSON-quoted to
        // $setViewValue.
        String fill = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(fill.contains("$setViewValue(" + JSONObject.quote("me") + ")"));
        assertTrue(fill.contains("$setViewValue(" + JSONObject.quote("pa|ss\"\\") + ")"));
        // Each encryption takes a fresh nonce, so the same text never gives the same ciphertext.
        assertFalse(stored.equals(activity.getKeyStoreUtil().encrypt(typed)));
    }

    @Test
    public void finishedPageLogsSelectContentWithTheUrlCutAt90() {
        GbrowserActivity activity = launch();
        // HOME plus 120 letters is well over 90 characters. The logged event must contain the
        // first 90 characters but not the first 91, so the cut is exactly 90.
        String url = HOME + "a".repeat(120);
        activity.getViewHolder().getWebView().getWebViewClient().onPageFinished(activity.getViewHolder().getWebView(), url);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        String event = logs.get(logs.size() - 1).msg;
        assertTrue(event.startsWith("select_content "));
        assertTrue(event.contains(url.substring(0, 90)));
        assertFalse(event.contains(url.substring(0, 91)));
    }
}
