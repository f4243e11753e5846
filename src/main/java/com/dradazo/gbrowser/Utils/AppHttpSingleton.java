/*
 * Lazily builds one Volley RequestQueue on the first getInstance call, and every addToRequestQueue
 * call goes to that queue, so all callers share it and its worker threads.
 */
package com.dradazo.gbrowser.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class AppHttpSingleton {
    private static AppHttpSingleton instance;
    private final RequestQueue requestQueue;

    private AppHttpSingleton(Context context) {
        // The queue is built from the application context, so the static instance does not keep
        // the first caller's activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first calls cannot each build a queue. The context passed on any
     * later call is ignored.
     */
    public static synchronized AppHttpSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new AppHttpSingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
