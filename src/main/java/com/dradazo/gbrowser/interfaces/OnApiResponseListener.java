/*
 * Callback pair: one method takes a JSON object reply, the other a Volley error.
 */
package com.dradazo.gbrowser.interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface OnApiResponseListener {
    void onResponse(JSONObject response);
    void onErrorResponse(VolleyError error);
}
