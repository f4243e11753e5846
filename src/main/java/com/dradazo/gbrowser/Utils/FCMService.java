package com.dradazo.gbrowser.Utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Keeps the push token that the messaging service hands it.
 */
public class FCMService extends FirebaseMessagingService {
    private static final String SP_NAME = "FCMService";
    private static final String KEY_TOKEN = "token";

    /**
     * Called when a token is issued or replaced. Each call overwrites the kept token, and apply()
     * writes it to disk in the background.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * The kept token, or "" when there is none.
     */
    public static String getSavedToken(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, "");
    }
}
