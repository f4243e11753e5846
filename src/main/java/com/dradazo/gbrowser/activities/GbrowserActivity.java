/*
 * Runs a full-screen, immersive web activity whose page and its look are driven by project
 * settings fetched at startup. onCreate sets up the window, fonts and crypto helpers, locks
 * portrait, builds the ViewHolder and shows the opening image cached by a previous run, then
 * requests the project settings. A decoded response, or the built-in defaults on a null, failed or
 * unparsable reply, becomes projectInfo and leads to startAppScreenAndBgm. That method waits for
 * portrait, starts background music, then shows the loading screen and loads the home page. The
 * loading-timeout and hide-loading-screen runnables are built in initVars and handed out through
 * getters, and pending file-chooser callbacks stored through setters are completed in
 * onActivityResult.
 */
package com.dradazo.gbrowser.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Utils.FCMService;
import com.dradazo.gbrowser.Utils.JsonUtil;
import com.dradazo.gbrowser.Utils.TopExceptionHandler;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.Utils.api.ProjectInfoApi;
import com.dradazo.gbrowser.Utils.cryptor.KeyStoreSpUtil;
import com.dradazo.gbrowser.Utils.cryptor.KeyStoreUtil;
import com.dradazo.gbrowser.Utils.webview.ViewHolder;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;
import com.dradazo.gbrowser.misc.AndroidBug5497Workaround;
import com.dradazo.gbrowser.models.ProjectInfo;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the shared state for its collaborators, which reach the web views,
 * player, mute flag, callbacks and runnables through the getters at the end.
 */
public class GbrowserActivity extends BaseActivity {

    private static final String TAG = GbrowserActivity.class.getSimpleName();
    /**
     * Null until the project-settings request answers or the defaults are applied;
     * setBackgroundMusic and the delayed runnable in startAppScreenAndBgm read it.
     */
    private ProjectInfo projectInfo;

    private ViewHolder viewHolder;
    /**
     * Set to portrait only while the onCreate stage is unfinished; startAppScreenAndBgm keeps
     * retrying until the live configuration matches this value.
     */
    private int checkConfigurationOrientation;
    private OrientationEventListener mOrientationListener;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Counts finished tracks in "all" mode; it only grows, and the modulo in setAllLoopMediaPlayer
     * maps it back onto the track list.
     */
    private int mPlayerCount = 0;
    /**
     * Array order is the play order for the "all" music setting.
     */
    private final int[] musicResIDs = {R.raw.music_1, R.raw.music_2, R.raw.music_3, R.raw.music_4, R.raw.music_5};
    private MediaPlayer mPlayer;
    /**
     * Read by onResume and, through isNotAppMuteVolume, by setBackgroundMusic before any playback
     * starts.
     */
    private boolean isMuteVolume = false;

    private Runnable loadUrlTimeoutR;
    private Runnable invisibleLoadingScreenR;

    //檔案選擇器相關
    private static final int FILE_CHOOSER_RESULT_CODE = 5173;
    /**
     * A separate request code lets onActivityResult tell the single-Uri callback from the
     * Uri-array callback.
     */
    private static final int FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5 = 5174;
    /**
     * Each pending callback is nulled after it receives its result, so a later result with the
     * same request code returns early.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadMessage5;

    /**
     * Becomes true only in invisibleLoadingScreenR; until then setAppOrientation locks portrait,
     * and afterwards it frees rotation.
     */
    private boolean hasDoOnCreateStage = false;

    private KeyStoreUtil keyStoreUtil;
    private KeyStoreSpUtil keyStoreSpUtil;

    private static final int SPLASH_TIME_OUT = 3000;

    /**
     * File name under the app's files directory: saveBitmap writes the downloaded loading image
     * there and loadBitmap reads it at the next launch.
     */
    private String openPageFileName = "opening.png";

    private boolean shouldBack = false;

    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private OnBackInvokedCallback backCallback;


    /**
     * The order matters: the KeyStore helpers, system bars and layout come before the views are
     * bound, and orientation is fixed before the settings request whose answer checks it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // 保持螢幕亮起
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d(TAG, "onCreate");

        // 註冊 Android 13+ 的 OnBackInvokedCallback
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later a back gesture steps back through web history when possible and
            // otherwise does nothing, unlike onBackPressed, which always goes home.
            backCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    // 使用你的返回鍵處理邏輯
                    if (viewHolder != null && viewHolder.canGoBack()) {
                        viewHolder.goBack(viewHolder.getLastWebView());
                    }
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }


        //字體設定
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/Roboto-RobotoRegular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        //Exception Handler
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        keyStoreSpUtil = new KeyStoreSpUtil(getApplicationContext());
        // KeyStoreUtil is given the SharedPreferences helper, so that helper must be built first.
        keyStoreUtil = new KeyStoreUtil(getApplicationContext(), keyStoreSpUtil);


        setSystemUISetting();
        setContentView(R.layout.main_activity);
        //修復Webview輸入區域位移問題
        AndroidBug5497Workaround.assistActivity(this);
        // First call, with hasDoOnCreateStage false, locks portrait and records it in
        // checkConfigurationOrientation.
        setAppOrientation();
        initVars();
        // viewHolder stays null until this point, which is why the lifecycle callbacks and
        // runnables check it before use.
        bindViews();
        // Shows the image saved by a previous run; on a first launch loadBitmap returns null and
        // the view gets no bitmap.
        loadImageFileEarly(findViewById(R.id.loading_image_view));

        try {
            // get() holds onCreate until queryProjectInfo returns; exceptions inside are caught
            // and printed, so get() normally finishes without an ExecutionException.
            CompletableFuture.runAsync(() -> {

                try {

                    queryProjectInfo(false);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        // Runs on every creation while notifications stay disabled, each time opening the app's
        // notification settings screen.
        if (!isNotificationEnabled(this)) {
            openNotificationSettings();
        }

        // The saved FCM token is read only to log it.
        String token = FCMService.getSavedToken(getApplicationContext());
        Log.d(TAG, "裝置Token: " + token);

    }

    /**
     * Any configuration change, rotation included, collapses the floating button's sub-menu.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);

        //收合按鈕選單
        if (viewHolder != null) {
            viewHolder.getFab().closeFabSubItems();
        }

    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();


        //收合按鈕選單
        if (viewHolder != null) {
            // The collapse is posted 100 ms after resuming instead of running at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewHolder.getFab().closeFabSubItems();
                }
            }, 100);
        }


        // 音樂
        if (mPlayer != null && !isMuteVolume) {
            mPlayer.start();
        }


        // 如果是Url是開啟相機或Google相簿，就回到上一頁
        if (viewHolder != null) {
            // If the page on return is one of the media pages from Utils.getMediaUrl, matched by
            // substring, or a blank page, the activity goes home instead of staying there.
            if (Arrays.stream(Utils.getMediaUrl())
                    .anyMatch(getViewHolder().getCurrentUrl()::contains)) {
                onBackPressed();
            }
            if ("about:blank".equals(getViewHolder().getCurrentUrl())) {
                onBackPressed();
            }
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        if (mPlayer != null) {
            mPlayer.pause();
        }
        super.onPause();
    }

    /**
     * Back always loads the home page through goHome; it does not walk web history.
     */
    @Override
    public void onBackPressed() {
        getViewHolder().goHome();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener was created by setAppOrientation during onCreate, so it is not null here.
        mOrientationListener.disable();

        if (mPlayer != null) {
            mPlayer.release();
        }

        // 在銷毀活動時解除註冊
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }

    }

    /**
     * Immersive mode is applied again each time the window regains focus, so the bars hide once
     * more after a dialog or another window has taken focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Only the two file-chooser request codes are handled; each delivers its result once and
     * clears the callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            if (null == mUploadMessage) {
                return;
            }
            Uri result = null;
            // A cancelled chooser or an empty intent delivers null to the WebView.
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == FILE_CHOOSER_RESULT_CODE_FOR_ANDROID_5) {
            if (null == mUploadMessage5) {
                return;
            }
            // parseResult turns the result code and intent into the Uri array the newer callback
            // expects.
            mUploadMessage5.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            mUploadMessage5 = null;
        }
    }


    /**
     * Wrapping the base context lets ViewPump, with the Calligraphy interceptor set up in
     * onCreate, apply the default font to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void initVars() {
        super.initVars();
        Log.d(TAG, "initVars");


        // When run, this stops the current load, resets the progress bar to 0 and shows the
        // connection-failed dialog; this class never posts it itself.
        loadUrlTimeoutR = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "loadUrlTimeR is triggered");
                if (viewHolder != null) {
                    viewHolder.getWebView().stopLoading();
                    viewHolder.getLoadingProgressBar().setProgress(0);
                    viewHolder.showConnectFailedDialog();
                }
            }
        };

        // Hides both loading layers and marks the onCreate stage done; calling setAppOrientation
        // again then sets unspecified rotation and reuses the existing listener.
        invisibleLoadingScreenR = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "invisibleLoadingScreenR is triggered");
                final FrameLayout loadingScreenLayout = findViewById(R.id.loading_screen);
                loadingScreenLayout.setVisibility(View.GONE);
                final FrameLayout splashScreenLayout = findViewById(R.id.splash_screen);
                splashScreenLayout.setVisibility(View.GONE);
                hasDoOnCreateStage = true;
                setAppOrientation();

            }
        };

    }

    /**
     * 取得並綁定畫面元件和事件
     */
    private void bindViews() {

        // The ViewHolder is built with this activity, from which it can reach the getters below.
        viewHolder = new ViewHolder(this);
    }

    /**
     * 查詢專案資訊
     */
    public void queryProjectInfo(boolean isReconnect) {
        // Every answer path ends in projectInfo being set and startAppScreenAndBgm being called:
        // null, error and JSON failures fall back to setDefaultProjectInfo.
        Log.d("queryProjectInfo", "du12u-01");
        ProjectInfoApi.newGetProjectInfo(ctx, 0, new OnApiResponseListener() {

            @Override
            public void onResponse(JSONObject response) {

                if (response == null) {
                    setDefaultProjectInfo();
                    Log.d("ProjectInfoApi", "null");
                } else {
                    try {
                        Log.d("ProjectInfoApi", response.toString());
                        // The reply must carry a "data" string, or getString throws JSONException
                        // and the defaults are used.
                        String encryptedBase64 = response.getString("data");

                        Log.d("ProjectInfoApi", encryptedBase64);

                        // Decode the Base64 string to a byte array
                        byte[] decodedBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP | Base64.NO_PADDING);
                        // The Base64 payload decodes to a UTF-8 JSON object whose "appinfo" field
                        // holds the settings as a string.
                        String decodedString = new String(decodedBytes, StandardCharsets.UTF_8);

                        JSONObject decoded = new JSONObject(decodedString);
                        String appInfo = decoded.getString("appinfo");

                        // projectInfo is set before startAppScreenAndBgm runs, because that method
                        // and its delayed runnable read it.
                        projectInfo = JsonUtil.convertProjectInfo(appInfo);
                        startAppScreenAndBgm();
                        Log.d("ProjectInfoApi", appInfo);
                        Log.d("ProjectInfoApi", "maja start");

                    } catch (JSONException e) {
                        Log.d("ProjectInfoApi", e.toString());
                        setDefaultProjectInfo();

                    }


                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, String.format("newGetProjectInfo.error:%s", error));
                setDefaultProjectInfo();
            }

        });

    }


    /**
     * Builds settings from a built-in JSON template, then overrides "url" with the first entry of
     * R.array.url and "customer_service_url" with the string resource, so those two come from
     * resources.
     */
    public void setDefaultProjectInfo() {
        Context context = getApplicationContext();

        try {
            JSONArray jsonArray = new JSONArray("[{\"projectname\":\"MAUK251-02\",\"appinfo\":\"{\\\"projectname\\\":\\\"MAUK251-02\\\",\\\"url\\\":\\\"https:\\/\\/www.google.com\\/\\\",\\\"customer_service_url\\\":\\\"https:\\/\\/support.example\\/\\\",\\\"customized_style\\\":{\\\"direction\\\":\\\"unspecified\\\",\\\"app_music\\\":\\\"null\\\"},\\\"timeout\\\":\\\"300\\\"}\"}]");
            JSONObject appInfoJson = jsonArray.getJSONObject(0);
            String appInfoStr = appInfoJson.getString("appinfo");
            JSONObject appInfo = new JSONObject(appInfoStr);
            appInfo.put("url", context.getResources().getStringArray(R.array.url)[0]);
            appInfo.put("customer_service_url", context.getResources().getString(R.string.customer_service_url));
            appInfoJson.put("appinfo", appInfo.toString());
            // The parsed appInfo object, not the rewritten wrapper, is what becomes projectInfo.
            projectInfo = JsonUtil.convertProjectInfo(appInfo);
            startAppScreenAndBgm();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Unspecified orientation leaves the rotation choice to the system.
     */
    public void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * 設定APP旋轉方向
     */
    public void setAppOrientation() {

        // Before the loading screen is hidden the app is held in portrait, and that portrait value
        // is what startAppScreenAndBgm waits for.
        if (!hasDoOnCreateStage) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            checkConfigurationOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // The listener is built at most once; each sensor reading except ORIENTATION_UNKNOWN, such
        // as when the device lies flat, resets the floating button position.
        if (mOrientationListener == null) {
            mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;
                    }
                    if (viewHolder != null) {
                        viewHolder.resetFabXY();
                    }
                }
            };

            // Devices without a usable orientation sensor leave the listener disabled, so the
            // button is never reset by rotation.
            if (mOrientationListener.canDetectOrientation()) {
                Log.v(TAG, "Can detect orientation");
                mOrientationListener.enable();
            } else {
                Log.v(TAG, "Cannot detect orientation");
                mOrientationListener.disable();
            }
        }
    }

    /**
     * 設定狀態列透明
     */
    private void setSystemUISetting() {

        // Drawing the bar backgrounds itself is what lets setStatusBarColor and
        // setNavigationBarColor apply; alpha 100 of 255 makes both bars about 39% opaque black.
        Window window = getWindow();
        View decorView = window.getDecorView();

        // 狀態列透明
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.argb(100, 0, 0, 0));
        window.setNavigationBarColor(Color.argb(100, 0, 0, 0));
    }

    /**
     * 隱藏系統列
     */
    private void hideSystemUI() {

        // Lays content out behind both bars and hides them; sticky immersive lets a swipe show
        // them briefly before they hide again.
        View decorView = getWindow().getDecorView();


        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * 設定背景音樂
     */
    private void setBackgroundMusic() {

        // Only a player that is currently playing is stopped and dropped here.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
            mPlayer = null;
        }

        // The player is started here, as onResume does, as long as the volume is not muted.
        if (!projectInfo.getCustomizedAppMusic().equals("")) {
            // A value matching no case, such as "null", leaves mPlayer null, and the volume
            // sub-item is then hidden below; an empty value skips the whole block.
            switch (projectInfo.getCustomizedAppMusic()) {
                case "all":
                    setAllLoopMediaPlayer();
                    break;
                case "music_1":
                    setSingleLoopMediaPlayer(R.raw.music_1);
                    break;
                case "music_2":
                    setSingleLoopMediaPlayer(R.raw.music_2);
                    break;
                case "music_3":
                    setSingleLoopMediaPlayer(R.raw.music_3);
                    break;
                case "music_4":
                    setSingleLoopMediaPlayer(R.raw.music_4);
                    break;
                case "music_5":
                    setSingleLoopMediaPlayer(R.raw.music_5);
                    break;
            }
            if (mPlayer != null && isNotAppMuteVolume()) {
                mPlayer.start();
            }

            // Without a player there is nothing to mute, so the volume sub-item is removed from
            // the floating menu.
            if (viewHolder != null && mPlayer == null) {
                viewHolder.getFab().setSubItemsShow(viewHolder.getFabVolume(), false);
            }

        }

    }

    /**
     * MediaPlayer.create returns a player ready to start, and looping makes the single track
     * repeat without end.
     */
    private void setSingleLoopMediaPlayer(int resourceId) {
        mPlayer = MediaPlayer.create(this, resourceId);
        mPlayer.setLooping(true);
    }

    private void setAllLoopMediaPlayer() {
        // The modulo keeps the index inside the five tracks as the counter grows. For example, a
        // count of 6 gives 6 % 5 = 1, so the second track plays.
        mPlayer = MediaPlayer.create(this, musicResIDs[mPlayerCount % musicResIDs.length]);
        // Each finished track advances the counter, releases its player and builds and starts the
        // next, so mPlayer always points at the current track.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayerCount++;
                mPlayer.release();
                setAllLoopMediaPlayer();
                mPlayer.start();
            }
        });
    }

    /**
     * Called from a network callback that may arrive while the device is still in landscape; then
     * it retries every 50 ms until the configuration reports the recorded portrait value.
     */
    private void startAppScreenAndBgm() {
        if (checkConfigurationOrientation == getResources().getConfiguration().orientation) {
            setBackgroundMusic();
            final FrameLayout splashScreenLayout = findViewById(R.id.splash_screen);
            final ImageView loadingScreenLayout = findViewById(R.id.loading_image_view);

            Log.d(TAG, "Close splashScreenLayout");

            // One second later either the splash layout is shown, when is_loading_gif is set, or
            // the loading image is filled, and the home page is then loaded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getResources().getBoolean(R.bool.is_loading_gif)) {
                        splashScreenLayout.setVisibility(View.VISIBLE);
                    } else {
                        // An empty loading URL falls back to the bundled background drawable;
                        // otherwise the image is downloaded and cached.
                        if (Objects.equals(projectInfo.getLoadingUrl(), "")) {
                            loadingScreenLayout.setBackground(ContextCompat.getDrawable(ctx, R.drawable.loading_screen_background));
                        } else {
                            loadImageConcurrently(projectInfo.getLoadingUrl(), loadingScreenLayout);
                        }
                    }
                    viewHolder.goHome();
                }
            }, 1000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAppScreenAndBgm();
                }
            }, 50);
        }
    }

    private void loadImageConcurrently(final String imageUrl, final ImageView imageView) {
        // A new single-thread pool is created per call. Calling shutdown after the two submits
        // lets both tasks finish, then frees the thread.
        ExecutorService executor = Executors.newFixedThreadPool(1); // 创建一个含有1个线程的线程池

        // Any connection or stream exception is stored in the future and appears as an
        // ExecutionException in future.get below.
        Future<Bitmap> future = executor.submit(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream in = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    connection.disconnect();
                }
            }
        });

        // The pool's one thread runs this after the download, so the wait stays off the main
        // thread; the image is then shown on it. A failed download or undecodable image leaves
        // the view unchanged.
        executor.submit(() -> {
            try {
                Bitmap bitmap = future.get(); // 阻塞等待直到 Callable 完成，并获取结果
                if (bitmap != null) {
                    // The view must be changed on the UI thread; the bitmap is also saved so the
                    // next launch can show it at once.
                    runOnUiThread(() -> {
                        imageView.setImageBitmap(bitmap);
                        saveBitmapInBackground(getApplicationContext(), bitmap);
                    });
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        });

        executor.shutdown(); // 关闭线程池，阻止新任务的进入
    }

    /**
     * Runs on a fresh thread so the PNG compression and file write stay off the UI thread.
     */
    public void saveBitmapInBackground(Context context, Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveBitmap(context, bitmap);
            }
        }).start();
    }


    /**
     * Called before the settings request, so a returning user sees the last cached loading image
     * at once.
     */
    private void loadImageFileEarly(ImageView imageView) {
        imageView.setImageBitmap(loadBitmap(getApplicationContext()));
    }

    /**
     * Overwrites the same file each time; PNG is lossless, so the quality value of 100 has no
     * effect.
     */
    public void saveBitmap(Context context, Bitmap bitmap) {
        try {
            File file = new File(context.getFilesDir(), openPageFileName);
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing, since FileNotFoundException is an IOException, or
     * when the data cannot be decoded.
     */
    public Bitmap loadBitmap(Context context) {
        Bitmap bitmap = null;
        try {
            File file = new File(context.getFilesDir(), openPageFileName);
            FileInputStream in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    // Getter and setter
    public Context getCtx() {
        return ctx;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public boolean isHasDoOnCreateStage() {
        return hasDoOnCreateStage;
    }


    public Handler getHandler() {
        // The handler comes from BaseActivity; collaborators use it to post or cancel the two
        // runnables below.
        return handler;
    }

    public Runnable getLoadUrlTimeoutR() {
        return loadUrlTimeoutR;
    }

    public Runnable getInvisibleLoadingScreenR() {
        return invisibleLoadingScreenR;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public MediaPlayer getAppMediaPlayer() {
        return mPlayer;
    }

    public void setAppMediaPlayer(MediaPlayer mp) {
        mPlayer = mp;
    }

    public boolean isNotAppMuteVolume() {
        // The inverse of isMuteVolume, so true means sound may play.
        return !this.isMuteVolume;
    }

    public void setMuteVolume(boolean isMuteVolume) {
        this.isMuteVolume = isMuteVolume;
    }

    public ValueCallback<Uri> getmUploadMessage() {
        return mUploadMessage;
    }

    public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
        this.mUploadMessage = mUploadMessage;
    }

    public ValueCallback<Uri[]> getmUploadMessage5() {
        return mUploadMessage5;
    }

    public void setmUploadMessage5(ValueCallback<Uri[]> mUploadMessage5) {
        this.mUploadMessage5 = mUploadMessage5;
    }

    public FirebaseAnalytics getFireBaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public static String getTAG() {
        return TAG;
    }

    public void shouldBack() {
        shouldBack = true;
    }

    public KeyStoreUtil getKeyStoreUtil() {
        return keyStoreUtil;
    }

    public KeyStoreSpUtil getKeyStoreSpUtil() {
        return keyStoreSpUtil;
    }

    /**
     * Any exception counts as disabled, which sends onCreate to the settings screen.
     */
    private boolean isNotificationEnabled(Context context) {
        boolean areNotificationsEnabled = false;
        try {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return areNotificationsEnabled;
    }

    /**
     * Opens this app's page of notification settings, identified by its package name; NEW_TASK
     * starts it in its own task.
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends the URL as plain text through the system chooser titled "copy".
     */
    public void shareIntent(String url) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(shareIntent, "copy"));
    }

}
