/*
 * Base for the activity tests. When the class loads, it sets gbrowser.apiUrls to two free local
 * ports unless the property is already set. serve starts a local project-info server on one of
 * those ports from a properties file in a temporary folder, and stopServers shuts every server
 * after each test. launch goes through StartGbrowser.launch and keeps the controller. idle and
 * finishPage advance the looper and fire page events by hand.
 */
package com.dradazo.gbrowser.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dradazo.gbrowser.StartGbrowser;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import projectinfo.ProjectInfoServer;

/**
 * Points gbrowser.apiUrls at two free local ports, serves the project-info stand-in there, and
 * starts the activity as the launcher does.
 */
public abstract class GbrowserTestBase {
    static final String HOME = "https://home.example/";
    /**
     * A static field, so the property is fixed once when the class loads, before any test starts
     * the app.
     */
    static final int[] PORTS = apiPorts();
    private final List<HttpServer> servers = new ArrayList<>();
    ActivityController<GbrowserActivity> controller;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static int[] apiPorts() {
        if (System.getProperty("gbrowser.apiUrls") == null) {
            // Binding port 0 lets the system pick two free ports. Both sockets close at the end of
            // the try, so the servers can bind those ports later.
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(0)) {
                System.setProperty("gbrowser.apiUrls", "http://127.0.0.1:" + first.getLocalPort()
                        + ",http://127.0.0.1:" + second.getLocalPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reads the ports back from the property, whether it was set here or on the command line.
        // Entries ending in :5000 and :5001 give {5000, 5001}, so each entry must end in :port.
        return Arrays.stream(System.getProperty("gbrowser.apiUrls").split(","))
                .mapToInt(url -> Integer.parseInt(url.substring(url.lastIndexOf(':') + 1))).toArray();
    }

    /** du12u-01's appinfo, with home page HOME and the given music and further keys. */
    static String appInfo(String music, String more) {
        // more is inserted after the style object, so any extra keys must begin with a comma, as
        // in ,"loading_url":"x".
        return "{\"projectname\":\"du12u-01\",\"url\":\"" + HOME + "\",\"customer_service_url\":\"" + HOME + "service\","
                + "\"timeout\":\"30\",\"customized_style\":{\"direction\":\"portrait\",\"app_music\":\"" + music + "\"}" + more + "}";
    }

    /** Serves appInfo on the server at PORTS[index], whose /index.php answers statusCode. */
    HttpServer serve(int index, int statusCode, String appInfo) throws IOException {
        // Each server gets its own file, data0 or data1, in the test's temporary folder, holding
        // one line keyed by the project name. loading.png is copied next to it from the stubs
        // directory, whose path is relative, so tests must run from the project root.
        Path data = folder.getRoot().toPath().resolve("data" + index + ".properties");
        Files.write(data, ("du12u-01=" + appInfo).getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/projectinfo/loading.png"), data.resolveSibling("loading.png"),
                StandardCopyOption.REPLACE_EXISTING);
        HttpServer server = ProjectInfoServer.start(PORTS[index], data, statusCode);
        servers.add(server);
        return server;
    }

    @After
    public void stopServers() {
        // stop(0) closes each server without waiting, so the ports are free for the next test.
        servers.forEach(server -> server.stop(0));
    }

    GbrowserActivity launch() {
        controller = StartGbrowser.launch();
        return controller.get();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the WebView engine's part: the page at url has loaded in view. */
    static void finishPage(WebView view, String url) {
        // loadUrl comes first so the WebView reports url as its address. The client is then told
        // the page finished, as the engine would do.
        view.loadUrl(url);
        view.getWebViewClient().onPageFinished(view, url);
    }
}
