package com.dradazo.gbrowser.Utils;

import android.net.Uri;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

public class Utils {

    // Paths of static resources (images, scripts, styles, fonts), whose load does not matter.
    private static final Pattern STATIC_RESOURCE = Pattern.compile(
            ".*\\.(png|jpe?g|gif|webp|bmp|svg|ico|js|css|woff2?|ttf|otf|eot)$", Pattern.CASE_INSENSITIVE);

    /**
     * URL parts of the camera and photo-picker pages, which open outside the app.
     */
    public static String[] getMediaUrl() {
        return new String[]{"photos.google.com", "photos.app.goo.gl", "android.media.action.IMAGE_CAPTURE"};
    }

    /**
     * True for page URLs whose load matters, false for static resources.
     */
    public static boolean matchInterestedUrl(String url) {
        String path = Uri.parse(url).getPath();
        return path == null || !STATIC_RESOURCE.matcher(path).matches();
    }

    /**
     * Gives the same text printStackTrace prints, starting with the throwable's toString line.
     */
    public static String printStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
