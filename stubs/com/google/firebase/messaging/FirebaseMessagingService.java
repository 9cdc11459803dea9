// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging): the
// service base class that receives pushes. No FCM connection exists here: whoever plays the FCM host
// (a test, the start command) creates the app's service and calls onMessageReceived / onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
