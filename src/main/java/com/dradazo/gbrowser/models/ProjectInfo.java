/*
 * Carries one project's settings, all set by a single constructor and read back through getters,
 * with setters for some fields. A private nested style holder is built at construction from the
 * direction and music values, and only its style is read back. Beyond plain access, the class
 * derives debug mode from the type text, turns a null adjust into an empty string, and rebuilds a
 * URL's scheme, host and port from the stored port.
 */
package com.dradazo.gbrowser.models;

import android.util.Log;

public class ProjectInfo {
    private static final String TAG = "ProjectInfo";

    private String projectName;
    private String url;
    private int timeout;
    /**
     * Read by composeUrlWithDefaultPort: 80 and 443 pick a scheme, other values above 1 are
     * appended to the host, and 1 or less leaves URLs untouched.
     */
    private int port;
    private String website;
    private String type;
    private String appUpdate;
    private String appPushMessage;
    private String errorRecord;
    private String loadingUrl;
    private String loadingUrlSha1;
    private String customerServiceUrl;
    private int errorCode;

    private String appVersion;
    private String appUpdateUrl;
    private String appUpdateMessage;

    private String errorMessage;
    private String appDirection;
    private String appBuildDate;
    private String music;
    private String adjust;

    /**
     * Parameter order differs from field order: name fills projectName, customerServiceUrl comes
     * before errorRecord, and adjust and music follow errorMessage, so callers must match
     * positions exactly.
     */
    public ProjectInfo(String name, String url, int timeout, int port, String website, String type,
                       String appUpdate, String appPushMessage,
                       String customerServiceUrl, String errorRecord, String loadingUrl,
                       String loadingUrlSha1, int errorCode, String errorMessage,
                       String adjust, String music, String appVersion, String appUpdateUrl,
                       String appUpdateMessage, String appDirection, String appBuildDate) {
        this.projectName = name;
        this.url = url;
        this.timeout = timeout;
        this.adjust = adjust;
        this.port = port;
        this.website = website;
        this.type = type;
        this.appUpdate = appUpdate;
        this.appPushMessage = appPushMessage;
        this.customerServiceUrl = customerServiceUrl;
        this.errorRecord = errorRecord;
        this.loadingUrl = loadingUrl;
        this.loadingUrlSha1 = loadingUrlSha1;

        this.errorCode = errorCode;
        this.errorMessage = errorMessage;

        this.music = music;
        this.appVersion = appVersion;
        this.appUpdateUrl = appUpdateUrl;
        this.appUpdateMessage = appUpdateMessage;
        this.appDirection = appDirection;
        this.appBuildDate = appBuildDate;
        // No style is given here, so it reads as empty; direction and music are the ones above.
        this.customizedStyle = new CustomizedStyle("", appDirection, music, 0);
    }

    /**
     * Non-static inner class holding style, direction, music and a numeric caveat; the outer
     * constructor starts the caveat at 0.
     */
    private class CustomizedStyle {
        private String style;
        private String direction;
        private String appMusic;
        private int appCaveat;

        public CustomizedStyle(String style, String direction, String appMusic, int appCaveat) {
            this.style = style;
            this.direction = direction;
            this.appMusic = appMusic;
            this.appCaveat = appCaveat;
        }

        public String getStyle() {
            return style;
        }

        public void setStyle(String style) {
            this.style = style;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getAppMusic() {
            // The literal text "null" comes back as an empty string; any other value is returned
            // as stored.
            if(appMusic.equals("null"))
                return "";
            return this.appMusic;
        }

        public void setAppMusic(String appMusic) {
            this.appMusic = appMusic;
        }

        public int getAppCaveat() {
            return appCaveat;
        }

        public void setAppCaveat(int appCaveat) {
            this.appCaveat = appCaveat;
        }
    }

    private CustomizedStyle customizedStyle;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppUpdate() {
        return appUpdate;
    }

    public void setAppUpdate(String appUpdate) {
        this.appUpdate = appUpdate;
    }

    public String getAppPushMessage() {
        return appPushMessage;
    }

    public void setAppPushMessage(String appPushMessage) {
        this.appPushMessage = appPushMessage;
    }

    public String getErrorRecord() {
        return errorRecord;
    }

    public void setErrorRecord(String errorRecord) {
        this.errorRecord = errorRecord;
    }

    public String getLoadingUrl() {
        return loadingUrl;
    }

    public void setLoadingUrl(String loadingUrl) {
        this.loadingUrl = loadingUrl;
    }

    public String getLoadingUrlSha1() {
        return loadingUrlSha1;
    }

    public void setLoadingUrlSha1(String loadingUrlSha1) {
        this.loadingUrlSha1 = loadingUrlSha1;
    }

    /**
     * Case-insensitive exact match, so "DEBUG" gives true, "debugger" gives false, and a null type
     * gives false.
     */
    public boolean isDebugMode() {
        if (this.type != null) {
            return this.type.toLowerCase().contentEquals("debug");
        }
        return false;
    }

    public String getCustomerServiceUrl() {
        return customerServiceUrl;
    }

    public void setCustomerServiceUrl(String customerServiceUrl) {
        this.customerServiceUrl = customerServiceUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppUpdateUrl() {
        return appUpdateUrl;
    }

    public String getAppUpdateMessage() {
        return appUpdateMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAppBuildDate() {
        return appBuildDate;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The constructor gives no style, so this reads as empty.
     */
    public String getCustomizedStyle() {
        return customizedStyle.getStyle();
    }

    /**
     * Returns the outer appDirection field directly rather than the style holder's copy.
     */
    public String getCustomizedDirection() {
        return appDirection;
    }

    /**
     * Returns the raw music field, so the text "null" is not turned into an empty string as
     * CustomizedStyle.getAppMusic would do.
     */
    public String getCustomizedAppMusic() {
        return music;
    }

    /**
     * Null becomes an empty string so callers can use the result without a null check.
     */
    public String getAdjust() {
        if (this.adjust == null)
            return "";
        return this.adjust;
    }

    /**
     * Same value as getUrl.
     */
    public String getHomeUrl() {
        return url;
    }

    /**
     * Returns inputUrl unchanged when port is 1 or less; otherwise rebuilds it from the host part,
     * with scheme and port chosen by the port value.
     */
    public String composeUrlWithDefaultPort(String inputUrl) {
        Log.d(TAG, "composeUrlWithDefaultPort >>>Begin<<<");

        // Starting from the original input means it is returned as is when the port branch is
        // skipped; this local also hides the url field.
        String url = inputUrl;

        if (port > 1) {
            inputUrl = inputUrl.replaceAll("^((http://)|(https://))", "");
            Log.d(TAG, "inputUrl:" + inputUrl);

            // urlParts[0] is the host, followed by the path when no port is given; an empty input
            // still yields one element, so urlParts[0] is always present.
            String[] urlParts = inputUrl.split(":");
            switch (port) {
                case 80:
                    url = String.format("http://%s", urlParts[0]);
                    break;

                case 443:
                    url = String.format("https://%s", urlParts[0]);
                    break;

                default:
                    // NOTE: 默认标准输出都没有带port, 如需要带port，格式：host:port
                    url = String.format("http://%s", urlParts[0].replaceFirst("^[^/]*", "$0:" + port));
                    break;
            }
        }

        Log.d(TAG, "composeUrlWithDefaultPort <<<End>>>");
        return url;
    }
}
