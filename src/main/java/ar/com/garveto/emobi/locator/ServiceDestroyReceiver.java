/*
 * Restarts LocationUpdatesService when a broadcast arrives, but only while a Firebase user is
 * signed in. onReceive first refreshes isUserLoggedIn through checkUserSession and then starts the
 * service. On Android 8.0 and later it starts the service as a foreground service; on older
 * versions it uses a plain start.
 */
package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.google.firebase.auth.FirebaseAuth;

public class ServiceDestroyReceiver extends BroadcastReceiver {

    /**
     * Holds the result of the most recent checkUserSession call. onReceive always refreshes it
     * before reading it.
     */
    private Boolean isUserLoggedIn = false;
    private FirebaseAuth auth;

    public void checkUserSession(){
        auth = FirebaseAuth.getInstance();
        isUserLoggedIn = auth.getCurrentUser()!= null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ServiceDestroyReceiver", "ServeiceDestroy onReceive...");
        Log.d("ServiceDestroyReceiver", "action:"+ intent.getAction());
        this.checkUserSession();
        if(isUserLoggedIn) {
            Log.d("ServiceDestroyReceiver", "ServeiceDestroy auto start service...");
            Log.d("ServiceDestroyReceiver", "Creo servicio");

            Log.d("boot", "Creo servicio");

            // From Android O on, startForegroundService is used instead of startService. The
            // service it starts is then expected to call startForeground shortly afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, LocationUpdatesService.class));
            } else {
                context.startService(new Intent(context, LocationUpdatesService.class));
            }
        }
        else{
            Log.d("ServiceDestroyReceiver", "ServeiceDestroy auto start service...");
            Log.d("ServiceDestroyReceiver", "NO USUARIO -> NO Creo servicio");
        }
    }
}
