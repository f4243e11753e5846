/*
 * Fetches project information from one of a list of servers over Volley. newGetProjectInfo probes
 * each server's /index.php in turn, starting at the given position. The first server that answers
 * with a status code of 2000 is recorded in the static index field, and getInfo then sends a
 * signed request to that same server. getInfo builds a dot-joined token from base64url-encoded
 * parameter values plus an MD5 checksum, and it adds two headers. The listener gets the JSON
 * reply, or null on any failure. Both requests go through the application's shared request queue,
 * and index is static state shared by all callers.
 */
package com.dradazo.gbrowser.Utils.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.dradazo.gbrowser.Utils.AppHttpSingleton;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectInfoApi {
    private static final String TAG = ProjectInfoApi.class.getSimpleName();

    private static final String DIGITS = "0123456789"; // 数字
    private static final String ALPHABETS = "abcdefghijklmnopqrstuvxyz"; // 字母
    /**
     * The system property gbrowser.apiUrls (comma-separated) points the client at other servers.
     */
    private static String[] apiUrls = System.getProperty("gbrowser.apiUrls",
            "https://apisrv.first.example,https://apisrv.second.example").split(",");
    /**
     * Position in apiUrls of the last server whose probe returned code 2000. getInfo reads it, and
     * it stays 0 until a probe succeeds.
     */
    private static int index = 0;

    /**
     * Hashes the text's bytes in the platform default charset and returns 32 lowercase hex digits,
     * or null if the digest cannot be created.
     */
    public static String getMD5LowerCase(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes());
            // Signum 1 keeps the digest positive; %032x keeps its leading zeros, so the result
            // always has 32 hex digits.
            BigInteger md5Number = new BigInteger(1, md5.digest());
            return String.format("%032x", md5Number);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Encodes the bytes as Base64 without padding or line breaks, then maps + to - and / to _ for
     * the URL-safe alphabet. For example, the bytes 0xFB 0xFF encode to "+/8" and come out as
     * "-_8".
     */
    static public String base64url(byte[] dataBytes) {

        String strBase64url = Base64.encodeToString(dataBytes, Base64.NO_PADDING | Base64.NO_WRAP);


        // need to remove all "=" from end of string
        String regex_end_equals = "=+$";
        strBase64url = strBase64url.replaceAll(regex_end_equals, "");

        // double quote " => "-"
        strBase64url = strBase64url.replaceAll("\"", "-");
        // + => "-"
        strBase64url = strBase64url.replaceAll("\\+", "-");

        // / => "_"
        strBase64url = strBase64url.replaceAll("/", "_");

        return strBase64url;


    }// END public static String base64url(byte[] dataBytes)

    /**
     * Divides epoch milliseconds by 1,000,000 and rounds, so the value changes once every 1,000
     * seconds. For example, 1,700,000,000,000 ms gives "1700000".
     */
    public static String getCurrentTime() {
        long time = Math.round(System.currentTimeMillis() / 1000000.0);

        return String.valueOf(time);
    }

    /**
     * Serializes the string as a JSON string literal with Gson, so the bytes include the
     * surrounding double quotes and any escapes: abc becomes the five characters "abc". getBytes
     * uses the platform default charset.
     */
    public static byte[] parseUtf8(String jsonString) {

        String str = new Gson().toJson(jsonString);
        return str.getBytes();
    }

    /**
     * Probes apiUrls[index]. On a code other than 2000, or on a network error, it recurses with
     * index + 1, and once the list is exhausted the listener gets null. The index parameter
     * shadows the static field, which is set only on success. Callers pass 0 to try every server.
     * An index at or past apiUrls.length throws ArrayIndexOutOfBoundsException before any request
     * is made.
     */
    public static void newGetProjectInfo(Context ctx, int index, OnApiResponseListener apiResponseListener) {
        String projectName = "du12u-01";
        Log.d(TAG, "getProjectInfo >>> projectName: " + projectName);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, apiUrls[index] + "/index.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    // The status field holds a JSON object encoded as a string, so it is parsed a
                    // second time to read code. A missing field or malformed text lands in the
                    // catch and yields null without trying further servers.
                    int code = new JSONObject(status).getInt("code");

                    if(code == 2000) {
                        // remember the server that answered, getInfo uses it
                        ProjectInfoApi.index = index;
                        getInfo(ctx, apiResponseListener);
                    } else {
                        if (index + 1 < apiUrls.length) {
                            newGetProjectInfo(ctx, index + 1, apiResponseListener);
                        } else {
                            apiResponseListener.onResponse(null);
                        }
                    }
                } catch (JSONException e) {
                    apiResponseListener.onResponse(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handle error
                if (index + 1 < apiUrls.length) {
                    newGetProjectInfo(ctx, index + 1, apiResponseListener);
                } else {
                    apiResponseListener.onResponse(null);
                }
            }
        });

        // Each attempt gets a 10-second timeout and Volley's default retry count, and the backoff
        // multiplier of 1 keeps the timeout from growing between retries.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

        // The app's one queue, as getInfo uses, so each probe does not start a queue of its own.
        AppHttpSingleton.getInstance(ctx.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds the signed token and device headers, then GETs /v2/app.php on the server the probe
     * chose. The listener receives the JSON reply, or null on a Volley error.
     */
    private static void getInfo(Context context, OnApiResponseListener apiResponseListener) {
        Log.d(TAG, "getInfo");
        String strMechanism = "dmphpapp";
        String strProjectName = "du12u-01";
        long unixTimestampInSeconds = System.currentTimeMillis() / 1000L;

        // TreeMap already keeps its keys in ascending order, so the Arrays.sort below leaves the
        // order unchanged.
        Map<String, String> params = new TreeMap<>();

        params.put("mechanism", strMechanism);
        params.put("projectname", strProjectName);
        params.put("timestamp", String.valueOf(unixTimestampInSeconds));

        // MD5
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder sb = new StringBuilder();

        for (String key : keys) {
            sb.append(key).append("=").append(params.get(key)).append("&");

        }

        if (sb.length() > 0) {
            // Drops the trailing "&", giving for example
            // mechanism=dmphpapp&projectname=du12u-01&timestamp=1700000000.
            sb.deleteCharAt(sb.length() - 1);
        }

        String sortedParams = sb.toString();

        // The key itself is never sent; only the MD5 of the sorted parameters followed by the key
        // goes into the token.
        String apiKey = "API_KEY_PLACEHOLDER"; // API KEY

        String signSource = sortedParams + apiKey;

        String md5CheckSum = getMD5LowerCase(signSource);

        // parseUtf8 JSON-quotes each value before encoding, so the quotes are part of the encoded
        // bytes, while the checksum above is computed over the raw values.
        String mechanismBase64url = base64url(parseUtf8(strMechanism));
        String projectNameBase64url = base64url(parseUtf8(strProjectName));
        String unixTimeBase64url = base64url(parseUtf8(String.valueOf(unixTimestampInSeconds)));
        // The token layout is mechanism.projectname.timestamp.checksum: three base64url parts,
        // then 32 hex digits.
        String jwToken = mechanismBase64url + "." + projectNameBase64url + "." + unixTimeBase64url + "." + md5CheckSum;

        String currTime = getCurrentTime();
        // Hashes the coarse time from getCurrentTime with a fixed suffix, so this header is the
        // same for every request made within one 1,000-second window.
        String appCsrf = getMD5LowerCase(currTime + "5566");

        // Yields 13 characters: "35" followed by the last digit of the length of each of eleven
        // Build fields. For example, a MODEL twelve characters long contributes 2, so devices
        // whose field lengths share last digits give the same value.
        String devIdShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DISPLAY.length() % 10)
                + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.USER.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, apiUrls[index] + "/v2/app.php?b=" + jwToken, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "success");
                        apiResponseListener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());
                apiResponseListener.onResponse(null);
            }
        }){
             // Volley calls this when it sends the request. Both values were computed once above,
             // so retries resend the same headers.
             @Override
             public Map<String, String> getHeaders() throws AuthFailureError {
                 HashMap<String, String> headers = new HashMap<String, String>();
                 headers.put("appcsrf", appCsrf);
                 headers.put("UUID", devIdShort);

                 return headers;
             }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));

        // Add the request to the RequestQueue.
        AppHttpSingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsonObjectRequest);
    }
}
