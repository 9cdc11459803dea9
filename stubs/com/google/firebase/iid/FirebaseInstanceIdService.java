// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase Instance ID): the service
// base class that was told of token refreshes. Tokens never change here, so it receives nothing.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
