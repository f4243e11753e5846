/*
 * Connects a WebView's chrome events to the hosting GbrowserActivity. Page progress drives the
 * loading bar. Pop-up windows become extra WebViews stacked in the view holder's frame and are
 * removed again on close, with background media paused and resumed around them. File-chooser
 * requests store the page's callback on the activity and then launch a picker for a result, each
 * path with its own request code. Window and progress events do nothing while the activity's view
 * holder is null.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.activities.GbrowserActivity;

public class AppWebChromeClient extends WebChromeClient {
    private static final String TAG = "AppWebChromeClient";
    /**
     * The request codes are passed to startActivityForResult. This one is for the single-Uri
     * openFileChooser path and the next is for the Uri-array onShowFileChooser path.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 5173;
    private final static int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 5174;
    private GbrowserActivity appBrowserActivity;

    public AppWebChromeClient(GbrowserActivity appBrowserActivity) {
        this.appBrowserActivity = appBrowserActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // Progress can arrive while the activity has no view holder, so the update is skipped
        // rather than dereferencing null.
        if (appBrowserActivity.getViewHolder() != null) {
            appBrowserActivity.getViewHolder().getLoadingProgressBar().setProgress(newProgress);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view,
                                  boolean dialog,
                                  boolean userGesture,
                                  Message resultMsg) {
        Log.d(TAG, String.format("onCreateWindow(%b, %b, %s)  >>>begin<<<", dialog, userGesture, resultMsg.toString()));
        if (appBrowserActivity.getViewHolder() != null) {
            appBrowserActivity.getViewHolder().getFab().closeFabSubItems();
            // While a pop-up is open, playing background media is paused and its volume sub-item
            // hidden; onCloseWindow reverses both.
            if (appBrowserActivity.getAppMediaPlayer() != null) {
                appBrowserActivity.getAppMediaPlayer().pause();
                appBrowserActivity.getViewHolder().getFab().setSubItemsShow(appBrowserActivity.getViewHolder().getFabVolume(), false);
            }

            // Create dynamically a new view
            WebView newWebView = new WebView(appBrowserActivity.getCtx());
            // The new view is configured through the holder (second argument false) and added last
            // at full size, so it sits above the views already in the frame.
            appBrowserActivity.getViewHolder().initWebView(newWebView, false);
            newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            appBrowserActivity.getViewHolder().getFlHolder().addView(newWebView);

            Log.d(TAG, String.format("after addView flHolder.childCount=%d", appBrowserActivity.getViewHolder().getFlHolder().getChildCount()));

            // The message's obj carries a WebViewTransport. Handing it the new view and sending
            // the message is what makes the page's requested window load into it. Returning true
            // reports that a window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            FrameLayout loadingLayout = appBrowserActivity.findViewById(R.id.loading_panel);
            loadingLayout.setVisibility(View.VISIBLE);
            Log.d(TAG, "onCreateWindow <<<End>>>");
            return true;
        }

        Log.d(TAG, "onCreateWindow <<<End>>>");
        // Without a view holder there is nowhere to place a window, so false tells WebView no
        // window was created.
        return false;
    }

    @Override
    public void onCloseWindow(WebView w) {
        Log.d(TAG, "onCloseWindow >>>Begin<<<");
        if (appBrowserActivity.getViewHolder() != null) {
            Log.d(TAG, String.format("before remove flHolder.childCount=%d", appBrowserActivity.getViewHolder().getFlHolder().getChildCount()));
            // Reverses the addView in onCreateWindow, so the holder's child count drops back by
            // one, and frees the closed window.
            appBrowserActivity.getViewHolder().getFlHolder().removeView(w);
            w.destroy();

            // Restores the activity's orientation; onPageFinished sets it to unspecified while
            // more than one view is in the frame.
            appBrowserActivity.setAppOrientation();

            // The volume item is shown again. Playback restarts only if the app is not muted and
            // the player is not already playing.
            if (appBrowserActivity.getAppMediaPlayer() != null) {
                appBrowserActivity.getViewHolder().getFab().setSubItemsShow(appBrowserActivity.getViewHolder().getFabVolume(), true);
                // resume Media
                if (appBrowserActivity.isNotAppMuteVolume() && !appBrowserActivity.getAppMediaPlayer().isPlaying()) {
                    appBrowserActivity.getAppMediaPlayer().start();
                }
            }
        }
        Log.d(TAG, "onCloseWindow <<<End>>>");
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
        appBrowserActivity.setmUploadMessage(uploadMsg);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        appBrowserActivity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }

    public boolean onShowFileChooser(WebView view,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams){
        // A pending callback is answered with null first, so an earlier request is not left
        // unanswered when a new one replaces it.
        if (appBrowserActivity.getmUploadMessage5() != null) {
            appBrowserActivity.getmUploadMessage5().onReceiveValue(null);
            appBrowserActivity.setmUploadMessage5(null);
        }

        appBrowserActivity.setmUploadMessage5(filePathCallback);

        // The intent is built by WebView from the page's input parameters.
        Intent intent = fileChooserParams.createIntent();
        try {
            appBrowserActivity.startActivityForResult(intent, FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5);

        } catch (ActivityNotFoundException e) {
            // With no app to handle the picker, the stored callback is dropped and false is
            // returned, telling WebView the chooser was not shown.
            appBrowserActivity.setmUploadMessage5(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        Log.i("MainActivity", "onJsAlert url=" + url + ";message=" + message);
        // The alert appears as a long toast and is confirmed at once, so the page's script
        // continues; returning true suppresses WebView's own dialog.
        Toast.makeText(appBrowserActivity, message, Toast.LENGTH_LONG).show();
        result.confirm();
        return true;
    }
}
