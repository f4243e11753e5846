/*
 * Builds the browser screen around the activity. The constructor binds the views, wires the
 * floating menu's volume, share and customer-service buttons, and sets up the main WebView through
 * initWebView. Popup WebViews are stacked as children of flHolder above the main one, so the last
 * child is the page in view. getLastWebView, canGoBack, goBack and goHome all work on that stack,
 * and a popup is closed through its chrome client's onCloseWindow. goHome also restarts the
 * activity's load timeout, and the dialogs call back into the activity to retry the query or store
 * encrypted login info.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.misc.FloatingActionMenu;

/**
 * The screen: binds main_activity's views, holds the main WebView and the popups above it in
 * flHolder, and the floating menu.
 */
public class ViewHolder {
    private final GbrowserActivity appBrowserActivity;
    private final FrameLayout flHolder;
    private final ProgressBar loadingProgressBar;
    private final View fabMenu;
    private final Button fabVolume;
    private final FloatingActionMenu fab;
    /**
     * Set by initWebView only when isMain is true. Popups passed to initWebView are not kept here.
     */
    private WebView webView;
    /**
     * The main WebView's client. getCurrentUrl reads from it, so share sends the main page's URL
     * even while a popup is on top.
     */
    private AppWebViewClient webViewClient;

    public ViewHolder(GbrowserActivity appBrowserActivity) {
        this.appBrowserActivity = appBrowserActivity;
        flHolder = appBrowserActivity.findViewById(R.id.fl_holder);
        loadingProgressBar = appBrowserActivity.findViewById(R.id.loading_progress_bar);
        fabMenu = appBrowserActivity.findViewById(R.id.fab_menu);
        fabVolume = appBrowserActivity.findViewById(R.id.fab_volume);
        Button fabShare = appBrowserActivity.findViewById(R.id.fab_share);
        Button fabCustomerService = appBrowserActivity.findViewById(R.id.fab_customer_service);
        // The menu's constructor hides all three sub-items, so the menu starts closed.
        fab = new FloatingActionMenu(appBrowserActivity.findViewById(R.id.fab), fabVolume, fabShare, fabCustomerService);

        fabVolume.setOnClickListener(v -> switchVolume());
        // Share and customer service both close the menu before acting. Customer service loads
        // into the main WebView, so any open popups stay above it.
        fabShare.setOnClickListener(v -> {
            fab.closeFabSubItems();
            appBrowserActivity.shareIntent(getCurrentUrl());
        });
        fabCustomerService.setOnClickListener(v -> {
            fab.closeFabSubItems();
            webView.loadUrl(appBrowserActivity.getProjectInfo().getCustomerServiceUrl());
        });

        // Marks the layout's web_view as the main one, which sets webView and webViewClient.
        // Popups are set up later with isMain false.
        initWebView(appBrowserActivity.findViewById(R.id.web_view), true);
    }

    /**
     * Every WebView, main or popup, gets JavaScript, DOM storage and multiple-window support, plus
     * its own client pair. Allowing multiple windows and automatic window opening makes the
     * WebView ask the chrome client's onCreateWindow for new windows instead of replacing the
     * page.
     */
    public void initWebView(WebView webView, boolean isMain) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        AppWebViewClient client = new AppWebViewClient(appBrowserActivity);
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new AppWebChromeClient(appBrowserActivity));
        if (isMain) {
            this.webView = webView;
            this.webViewClient = client;
        }
    }

    private void switchVolume() {
        // mute takes the value of isNotAppMuteVolume, so each click flips the stored state. True
        // leads to setMuteVolume(true) and a paused player; false leads to setMuteVolume(false)
        // and a started player.
        boolean mute = appBrowserActivity.isNotAppMuteVolume();
        appBrowserActivity.setMuteVolume(mute);
        MediaPlayer player = appBrowserActivity.getAppMediaPlayer();
        // With no player, only the flag and the button change.
        if (player != null) {
            if (mute) {
                player.pause();
            } else {
                player.start();
            }
        }
        fabVolume.setText(mute ? R.string.fab_volume_off : R.string.fab_volume_on);
        fabVolume.setBackgroundColor(ContextCompat.getColor(appBrowserActivity,
                mute ? R.color.fab_volume_off : R.color.fab_volume_on));
    }

    /**
     * The top WebView: the last popup, or the main WebView when none is open.
     */
    public WebView getLastWebView() {
        // Expects flHolder to hold only WebViews, with the main one first. With no children,
        // getChildAt(-1) returns null.
        return (WebView) flHolder.getChildAt(flHolder.getChildCount() - 1);
    }

    public boolean canGoBack() {
        // True when the top page has history or a popup is open, so back either steps back or
        // closes that popup.
        return getLastWebView().canGoBack() || flHolder.getChildCount() > 1;
    }

    /**
     * Steps back in the WebView's history, or closes it when it is a popup that cannot.
     */
    public void goBack(WebView view) {
        // The main WebView with no history is left unchanged here.
        if (view.canGoBack()) {
            view.goBack();
        } else if (view != webView) {
            view.getWebChromeClient().onCloseWindow(view);
        }
    }

    /**
     * Closes the popups, loads the home page in the main WebView and starts the load timeout,
     * whose unit is seconds.
     */
    public void goHome() {
        // Closes popups from the top, one per pass. Each onCloseWindow must remove its view from
        // flHolder, or the child count never drops and the loop does not end.
        while (flHolder.getChildCount() > 1) {
            WebView popup = getLastWebView();
            popup.getWebChromeClient().onCloseWindow(popup);
        }
        webView.loadUrl(appBrowserActivity.getProjectInfo().getHomeUrl());
        // Removing the pending timeout before posting keeps a single timer, so repeated goHome
        // calls restart the countdown instead of stacking timers. For example, a timeout of 30
        // gives 30000 ms.
        appBrowserActivity.getHandler().removeCallbacks(appBrowserActivity.getLoadUrlTimeoutR());
        appBrowserActivity.getHandler().postDelayed(appBrowserActivity.getLoadUrlTimeoutR(),
                appBrowserActivity.getProjectInfo().getTimeout() * 1000L);
    }

    public String getCurrentUrl() {
        return webViewClient.getCurrentUrl();
    }

    /**
     * Puts the menu back at the middle of the screen's right edge, for the screen as it is now.
     */
    public void resetFabXY() {
        // Uses the whole display and the menu's laid-out size. On a 1080x1920 display with a
        // 150x300 menu, X is 930 and Y is (1920 - 300) / 2 = 810. Before layout the size is 0 and
        // X is the full width.
        DisplayMetrics metrics = appBrowserActivity.getResources().getDisplayMetrics();
        fabMenu.setX(metrics.widthPixels - fabMenu.getWidth());
        fabMenu.setY((metrics.heightPixels - fabMenu.getHeight()) / 2f);
    }

    public void showConnectFailedDialog() {
        // The dialog cannot be cancelled, so Retry, which repeats the project-info query with
        // true, is the only way out.
        new AlertDialog.Builder(appBrowserActivity)
                .setTitle(R.string.connect_failed_title)
                .setMessage(R.string.connect_failed_message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, (dialog, which) -> appBrowserActivity.queryProjectInfo(true))
                .show();
    }

    public void showSaveLoginInfoDialog(String loginInfo) {
        // Encryption runs only when yes is tapped, and its result replaces any stored login info.
        // No stores nothing.
        new AlertDialog.Builder(appBrowserActivity)
                .setMessage(R.string.save_login_info_message)
                .setPositiveButton(R.string.yes, (dialog, which) -> appBrowserActivity.getKeyStoreSpUtil()
                        .setInput(appBrowserActivity.getKeyStoreUtil().encrypt(loginInfo)))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getFlHolder() {
        return flHolder;
    }

    public ProgressBar getLoadingProgressBar() {
        return loadingProgressBar;
    }

    public FloatingActionMenu getFab() {
        return fab;
    }

    public Button getFabVolume() {
        return fabVolume;
    }
}
