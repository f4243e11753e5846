/*
 * Stand-in for Firebase Messaging's service, which no registry here serves: a plain Service whose
 * onNewToken a subclass overrides. Nothing here talks to a push server.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; Firebase's service returns its own binder.
        return null;
    }
}
