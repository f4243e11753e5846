/*
 * Checks JsonUtil.convertProjectInfo under Robolectric, which supplies Android's org.json classes.
 * One test feeds a short literal with escaped slashes and a string timeout, and checks that absent
 * keys come back as "" or 0. The other sets every string key to its own name and the numbers to 7,
 * 8 and 9, then checks that each value reaches the matching getter.
 */
package com.dradazo.gbrowser.Utils;

import static org.junit.Assert.assertEquals;

import com.dradazo.gbrowser.models.ProjectInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void builtInLiteralReadsAbsentKeysAsEmpty() throws Exception {
        // The JSON escape \/ decodes to a plain slash, and the string "300" is converted by
        // optInt.
        ProjectInfo info = JsonUtil.convertProjectInfo("{\"projectname\":\"MAUK251-02\",\"url\":\"https:\\/\\/www.google.com\\/\","
                + "\"customer_service_url\":\"https:\\/\\/support.example\\/\","
                + "\"customized_style\":{\"direction\":\"unspecified\",\"app_music\":\"null\"},\"timeout\":\"300\"}");
        assertEquals("MAUK251-02", info.getProjectName());
        assertEquals("https://www.google.com/", info.getHomeUrl());
        assertEquals("https://support.example/", info.getCustomerServiceUrl());
        assertEquals("unspecified", info.getCustomizedDirection());
        // app_music holds the four-letter text null, which optString returns as that string and
        // not as an empty value.
        assertEquals("null", info.getCustomizedAppMusic());
        assertEquals(300, info.getTimeout());
        assertEquals("", info.getLoadingUrl());
        assertEquals(0, info.getPort());
        // convertProjectInfo passes only direction and app_music from customized_style, so this
        // getter reads empty even though the object is present.
        assertEquals("", info.getCustomizedStyle());
    }

    @Test
    public void fullAppInfoFillsEachField() throws Exception {
        // timeout is a string while port and error_code are numbers, so optInt is exercised on
        // both forms. All three values differ, so swapped constructor arguments fail.
        JSONObject appInfo = new JSONObject().put("timeout", "7").put("port", 8).put("error_code", 9)
                .put("customized_style", new JSONObject().put("direction", "direction").put("app_music", "app_music"));
        for (String key : new String[]{"projectname", "url", "website", "type", "app_update", "app_push_message",
                "customer_service_url", "error_record", "loading_url", "loading_url_sha1", "error_message", "adjust",
                "app_version", "app_update_url", "app_update_message", "app_build_date"}) {
            // With each key as its own value, a field read from the wrong key fails and shows that
            // key's name as the actual value.
            appInfo.put(key, key);
        }
        // Goes through the String overload, so the text is parsed again and both overloads are
        // covered.
        ProjectInfo info = JsonUtil.convertProjectInfo(appInfo.toString());
        assertEquals("projectname", info.getProjectName());
        assertEquals("url", info.getUrl());
        assertEquals(7, info.getTimeout());
        assertEquals(8, info.getPort());
        assertEquals("website", info.getWebsite());
        assertEquals("type", info.getType());
        assertEquals("app_update", info.getAppUpdate());
        assertEquals("app_push_message", info.getAppPushMessage());
        assertEquals("customer_service_url", info.getCustomerServiceUrl());
        assertEquals("error_record", info.getErrorRecord());
        assertEquals("loading_url", info.getLoadingUrl());
        assertEquals("loading_url_sha1", info.getLoadingUrlSha1());
        assertEquals(9, info.getErrorCode());
        assertEquals("error_message", info.getErrorMessage());
        assertEquals("adjust", info.getAdjust());
        assertEquals("app_music", info.getCustomizedAppMusic());
        assertEquals("app_version", info.getAppVersion());
        assertEquals("app_update_url", info.getAppUpdateUrl());
        assertEquals("app_update_message", info.getAppUpdateMessage());
        assertEquals("direction", info.getCustomizedDirection());
        assertEquals("app_build_date", info.getAppBuildDate());
    }
}
