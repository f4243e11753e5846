/*
 * Handles navigation and load events of a WebView for GbrowserActivity. Links that do not start
 * with "http" are handed to other apps, and so are media links. Page starts and ends toggle the
 * loading panel and cancel the activity's load-timeout runnable, and each finished page is logged
 * as an analytics event. A login helper spans several callbacks. When a login page on the project
 * host finishes, saved credentials are filled into its form. Navigating toward the home URL while
 * in that login state captures the typed values. Finishing the home page then offers to save them.
 * isLoginStatus, loginInfoTemp and currentUrl carry this state between callbacks.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.activities.GbrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Arrays;

public class AppWebViewClient extends WebViewClient {
    private static final String TAG = "AppWebViewClient";
    private GbrowserActivity appBrowserActivity;
    /**
     * URL of the last finished page; empty until the first onPageFinished.
     */
    private String currentUrl = "";
    /**
     * Reset at every page start; onPageFinished schedules hiding the loading screen only while
     * this is false.
     */
    private boolean hasReceivedError = false;
    /**
     * Set when a login page finishes loading, and cleared once the home-page save check has run.
     */
    private boolean isLoginStatus = false;
    /**
     * Captured "account|password" text from the login form, or empty when nothing was captured.
     */
    private String loginInfoTemp = "";

    public AppWebViewClient(GbrowserActivity appBrowserActivity) {
        this.appBrowserActivity = appBrowserActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning true stops WebView from loading the URL itself.
        return checkShouldOverrideUrlLoadingUrl(url, view);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only logs the request headers; returning null lets WebView fetch the resource normally.
        Log.i(TAG, "" + request.getRequestHeaders());
        return null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.d(TAG, "onPagedStarted: " + url);

        // The loading panel is shown only once the activity reports its onCreate stage done.
        if (appBrowserActivity.isHasDoOnCreateStage()) {
            FrameLayout loadingLayout = appBrowserActivity.findViewById(R.id.loading_panel);
            loadingLayout.setVisibility(View.VISIBLE);
        }
        hasReceivedError = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        Log.d(TAG, "onPageFinished: " + url);
        // Every finished load cancels the pending load-timeout runnable.
        appBrowserActivity.getHandler().removeCallbacks(appBrowserActivity.getLoadUrlTimeoutR());

        // Before the onCreate stage is done, the loading screen is hidden 500 ms after a load
        // finishes without a recorded error.
        if (!appBrowserActivity.isHasDoOnCreateStage() &&
                !hasReceivedError) {
            appBrowserActivity.getHandler().postDelayed(appBrowserActivity.getInvisibleLoadingScreenR(), 500);
        }

        if (!hasReceivedError) {
            if (appBrowserActivity.isHasDoOnCreateStage()) {
                // More than one child in the frame means a pop-up window is open; its orientation
                // is freed, and onCloseWindow restores it.
                if (appBrowserActivity.getViewHolder().getFlHolder().getChildCount() > 1 &&
                        appBrowserActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    appBrowserActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            } else {
                appBrowserActivity.getHandler().postDelayed(appBrowserActivity.getInvisibleLoadingScreenR(), 500);
            }
        }

        try {
            Log.d(TAG, "onPageFinished getUrl: " + view.getUrl());
            Log.d(TAG, "onPageFinished getOriginalUrl: " + view.getOriginalUrl());

            // A page counts as a login page when its host equals the home URL's host and its URL
            // ends with one of the listed paths.
            if (isProjectHost(view.getUrl()) &&
                    (view.getUrl().endsWith("/Login") || view.getUrl().endsWith("/login") || view.getUrl().endsWith("/Switchbag?pageKind=login") || view.getUrl().endsWith("/Account"))) {
                isLoginStatus = true;
                String encryptLoginInfoData = appBrowserActivity.getKeyStoreSpUtil().getInput();

                Log.d(TAG, "onPageFinished encryptLoginInfoData: " + encryptLoginInfoData);
                Log.d(TAG, "onPageFinished isLoginStatus: " + isLoginStatus);
                // An empty stored value means no credentials were saved, so the form is left
                // alone.
                if (!encryptLoginInfoData.isEmpty()) {
                    String origLoginInfo = appBrowserActivity.getKeyStoreUtil().decrypt(encryptLoginInfoData);
                    Log.d(TAG, "onPageFinished do evaluateJavascript with saved login info");
                    // Stored form is "account|password", split at the first '|' only, so a
                    // password may contain '|'; entries without '|' are skipped.
                    String[] loginInfoSplit = origLoginInfo.split("\\|", 2);

                    if (loginInfoSplit.length > 1) {
                        // The Handler is bound to the calling thread's looper and runs the fill
                        // after 300 ms. The script targets the holder's main WebView, not
                        // necessarily this view. Each value is written through the input's ngModel
                        // controller with $setViewValue and $render, so both the model and the
                        // shown value change. JSONObject.quote turns each part into a quoted,
                        // escaped string literal.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                appBrowserActivity.getViewHolder().getWebView().evaluateJavascript(
                                        "javascript:(function(){" +
                                                "var account_input = angular.element(document.getElementById('login_account'));" +
                                                "var account_model = account_input.controller('ngModel');" +
                                                "account_model.$setViewValue(" + JSONObject.quote(loginInfoSplit[0]) + ");" +
                                                "account_model.$render();" +
                                                "var pw_input = angular.element(document.getElementById('login_password'));" +
                                                "var pw_model = pw_input.controller('ngModel');" +
                                                "pw_model.$setViewValue(" + JSONObject.quote(loginInfoSplit[1]) + ");" +
                                                "pw_model.$render();" +
                                                "return document.getElementById('login_account').value + '|' + document.getElementById('login_password').value})()",
                                        new ValueCallback<String>() {
                                            @Override
                                            public void onReceiveValue(String s) {
                                                Log.d(TAG, "onPageFinished do evaluateJavascript onReceiveValue");
                                            }
                                        }
                                );
                            }
                        }, 300);
                    }
                }

            } else if (url.contains(appBrowserActivity.getProjectInfo().getHomeUrl()) &&
                    isLoginStatus ) {

                // Runs on a home-URL page right after a login page. The save dialog appears only
                // if something was captured and either nothing is stored or the stored value
                // differs. For example, stored "a|x" and captured "a|y" show the dialog.
                String encryptLoginInfoData = appBrowserActivity.getKeyStoreSpUtil().getInput();
                String origLoginInfo = appBrowserActivity.getKeyStoreUtil().decrypt(encryptLoginInfoData);
                if (!loginInfoTemp.isEmpty() &&
                        (encryptLoginInfoData.isEmpty() || !origLoginInfo.equals(loginInfoTemp))) {
                    appBrowserActivity.getViewHolder().showSaveLoginInfoDialog(loginInfoTemp);
                }
                // Cleared so the save check runs at most once per login-page visit.
                isLoginStatus = false;
            }
        } catch (Exception e) {
            // Any exception in the login handling is logged and swallowed, so currentUrl and the
            // analytics event below still run.
            Log.d(TAG, "onPageFinished check url failed, Exception: " + Utils.printStackTrace(e));
        }
        currentUrl = url;

        // After page is finished loading, log the page being visited
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "com.du12u01");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "du12u-01");
        // Long URLs are cut to their first 90 characters; a 120-character URL logs characters 0 to
        // 89.
        bundle.putString("URL", url.length() > 90 ? url.substring(0,90) : url);
        appBrowserActivity.getFireBaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Network errors and HTTP error responses both funnel into onReceivedErrorResponse.
        onReceivedErrorResponse(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        onReceivedErrorResponse(response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString());
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        Log.d(TAG, "doUpdateVisitedHistory >>>Begin<<<");
        Log.d(TAG, String.format("url:%s, isReload:%b interestedUrl:%b", url, isReload, Utils.matchInterestedUrl(url)));

        // Once the onCreate stage is done, the panel shown in onPageStarted is hidden here when
        // the history entry updates.
        if (appBrowserActivity.isHasDoOnCreateStage()) {
            FrameLayout loadingLayout = appBrowserActivity.findViewById(R.id.loading_panel);
            loadingLayout.setVisibility(View.GONE);
        }

        Log.d(TAG, "doUpdateVisitedHistory <<<End>>>");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error cancels the load, so the page is not shown.
        handler.cancel();
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        // This and the next two handlers defer entirely to the base class.
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
    {
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    private boolean checkShouldOverrideUrlLoadingUrl(String url, WebView view) {
        Log.d(TAG, "checkShouldOverrideUrlLoadingUrl: " + url);
        try {
            // The "http" prefix also matches "https". Other schemes, such as "mailto:", open in
            // another app through ACTION_VIEW, and the WebView is then cleared to about:blank on
            // its next loop pass.
            if (!url.startsWith("http")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                appBrowserActivity.startActivity(intent);
                view.post( () -> view.loadUrl("about:blank"));
                return true;
            }

            // A URL containing any entry of Utils.getMediaUrl() is opened in another app.
            // Returning false also lets WebView load it.
            if (Arrays.stream(Utils.getMediaUrl()).anyMatch(url::contains)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                appBrowserActivity.startActivity(intent);
                return false;
            }
        } catch (Exception e) {
            // Reached when startActivity finds no app for the intent, or on any other exception;
            // an empty asset page replaces the content.
            Toast.makeText(appBrowserActivity, "Not install App", Toast.LENGTH_LONG).show();
            view.post( () -> view.loadUrl("file:///android_asset/empty.html"));
            return true;
        }

        // before page change to other url, save account and password which input value
        if (url.contains(appBrowserActivity.getProjectInfo().getHomeUrl()) && isLoginStatus) {
            appBrowserActivity.getViewHolder().getWebView().evaluateJavascript(
                    "javascript:(function(){return document.getElementById('login_account').value + '|' + document.getElementById('login_password').value})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The result arrives as a JSON literal: a string, or null when the
                            // page lacks the inputs, which counts as nothing captured.
                            try {
                                // A null result, for example when the inputs are absent, or a
                                // malformed result leaves loginInfoTemp empty.
                                Object value = new JSONTokener(s).nextValue();
                                loginInfoTemp = value instanceof String ? (String) value : "";
                            } catch (JSONException e) {
                                loginInfoTemp = "";
                            }
                            Log.d(TAG, "showSaveLoginInfoDialog do evaluateJavascript onReceiveValue");
                        }
                    });
        }

        // Returning false lets WebView load the URL itself.
        return false;
    }

    private boolean isProjectHost(String url) {
        String homeUrl = appBrowserActivity.getProjectInfo().getHomeUrl();
        String homeHost = Uri.parse(homeUrl).getHost();
        if (homeHost == null) {
            // A home URL written without a scheme, such as "example.com/app", has no parsed host,
            // so it is reparsed as "//example.com/app" to get "example.com".
            homeHost = Uri.parse("//" + homeUrl).getHost();
        }
        String host = Uri.parse(url).getHost();
        // A missing or empty home host never matches, so no page counts as a login page.
        return homeHost != null && !homeHost.isEmpty() && homeHost.equalsIgnoreCase(host);
    }

    private void onReceivedErrorResponse(int errorCode, String description, String failingUrl) {
        Log.d(TAG, String.format("onReceivedErrorResponse(%d, %s, %s) ", errorCode, description, failingUrl));
        // Only errors on URLs accepted by Utils.matchInterestedUrl cancel the load-timeout
        // runnable; others are just logged.
        if (Utils.matchInterestedUrl(failingUrl)) {
            appBrowserActivity.getHandler().removeCallbacks(appBrowserActivity.getLoadUrlTimeoutR());
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }
}
