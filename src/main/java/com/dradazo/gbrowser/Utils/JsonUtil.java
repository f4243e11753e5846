/*
 * Parses the service's appinfo JSON into a ProjectInfo. The String overload parses the text and
 * passes the resulting object to the JSONObject overload, which reads each field with opt
 * accessors so that a missing key never throws.
 */
package com.dradazo.gbrowser.Utils;

import com.dradazo.gbrowser.models.ProjectInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a ProjectInfo from the service's appinfo JSON; an absent key reads as "" or 0.
 */
public class JsonUtil {

    /**
     * Malformed text throws JSONException from the JSONObject constructor. Nothing after parsing
     * throws.
     */
    public static ProjectInfo convertProjectInfo(String appInfo) throws JSONException {
        return convertProjectInfo(new JSONObject(appInfo));
    }

    public static ProjectInfo convertProjectInfo(JSONObject appInfo) {
        // Music and direction are read from the nested customized_style object. When that key is
        // missing or is not an object, an empty object is read instead, so both come back as "".
        JSONObject style = appInfo.optJSONObject("customized_style");
        if (style == null) {
            style = new JSONObject();
        }
        // optInt also converts numeric strings, so "timeout":"300" gives 300. The arguments follow
        // ProjectInfo's constructor order, so a new field must go in at the matching position.
        return new ProjectInfo(appInfo.optString("projectname"), appInfo.optString("url"),
                appInfo.optInt("timeout"), appInfo.optInt("port"), appInfo.optString("website"),
                appInfo.optString("type"), appInfo.optString("app_update"),
                appInfo.optString("app_push_message"), appInfo.optString("customer_service_url"),
                appInfo.optString("error_record"), appInfo.optString("loading_url"),
                appInfo.optString("loading_url_sha1"), appInfo.optInt("error_code"),
                appInfo.optString("error_message"), appInfo.optString("adjust"),
                style.optString("app_music"), appInfo.optString("app_version"),
                appInfo.optString("app_update_url"), appInfo.optString("app_update_message"),
                style.optString("direction"), appInfo.optString("app_build_date"));
    }
}
