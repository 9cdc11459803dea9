package ar.com.garveto.emobi.locator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ar.com.garveto.emobi.locator.activities.SplashActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Service that runs in the foreground and requests location updates, which are delivered to
 * {@link LocationUpdatesBroadcastReceiver}.
 */
public class LocationUpdatesService2 extends Service  {

    private static final String TAG = LocationUpdatesService2.class.getSimpleName();

    private final IBinder binder = new LocalBinder();

    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private Location lastLocation;

    private Handler handler;

    /**
     * Used to check whether the bound activity has really gone away and not unbound as part of an
     * orientation change. We create a foreground service notification only if the former takes
     * place.
     */
    private boolean changingConfiguration = false;


    public LocationUpdatesService2() {
    }

    @Override
    public void onCreate() {

        // Version 26 and above use the channel-based notification; older versions take the
        // else path.
        if (Build.VERSION.SDK_INT >= 26)
        {
            startForegroundNotification();
        }
        else {
            // Every startForeground call here uses this same id, so repeated calls update one
            // notification instead of posting several.
            startForeground(12345679, createNotification());
        }



        SharedPreferences locatorSP =
                getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        // Updates are requested only when this stored flag is true; it defaults to false.
        Boolean tienePermisos = locatorSP.getBoolean("tienePermisos",false);

        if(tienePermisos){
            Log.d(TAG,"TIENE PERMISOS");

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            createLocationRequest();
            try {
                Log.i(TAG, "Starting location updates");

                // Fixes are delivered through a PendingIntent to the broadcast receiver, so they
                // keep arriving after this service stops.
                fusedLocationClient.requestLocationUpdates(locationRequest, createLocationPendingIntent());

            } catch (SecurityException e) {
                // A revoked permission makes the request throw. The exception is only printed, and
                // no updates are requested.
                e.printStackTrace();
            }

        }else{
            Log.d(TAG,"NO NO NO TIENE PERMISOS");
        }

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Fixes are delivered only after at least 600 metres of movement.
        locationRequest.setSmallestDisplacement(600);
        locationRequest.setInterval(7*60*1000);
        locationRequest.setFastestInterval(210000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startForegroundNotification()
    {
        // Channels exist only from Android O; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Initialize constants
            final String ANDROID_CHANNEL_ID = "ar.com.garveto.emobi.locator.LocationUpdatesService2";
            final String ANDROID_CHANNEL_NAME = "eMobi";

            // Create channel for Android 8+
            NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
                    ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


            // Create notification to start foreground service
            NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            startForeground(12345679, new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.logo16x16)
                    .setContentTitle("eMobi")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        }
    }


    private Notification createNotification()
    {
        // Targets this service, not an activity, so the second action delivers its intent to
        // onStartCommand.
        Intent activityIntent = new Intent(this, LocationUpdatesService2.class);

        ForegroundHelper.describeLocation(lastLocation);

        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        activityIntent.putExtra("ar.com.garveto.emobi.locator.started_from_notification", true);


       // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
       // extras.
       PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);


        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SplashActivity.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .addAction(R.drawable.bubble_mask, getString(R.string.accept),

                        activityPendingIntent)

                .addAction(R.mipmap.ic_launcher, getString(R.string.default_web_client_id),
                        servicePendingIntent)

                .setContentText("eMobi")
                .setContentTitle("eMobi")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("eMobi")
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        if (Build.VERSION.SDK_INT >= 26)
        {
            startForegroundNotification();
        }
        else
        {
            startForeground(12345679, createNotification());
        }


        // Stops the service unless a client is bound. Location updates go through the
        // PendingIntent and outlive the service.
        stopSelf();

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the next onUnbind tell a configuration change from the client leaving; bind and
        // rebind reset it.
        changingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Called when a client binds with this service. The service leaves the foreground
        // and stops itself.
        Log.i(TAG, "in onBind()");
        stopForeground(true);
        changingConfiguration = false;


        // A bound service keeps running until its last client unbinds, even after stopSelf.
        stopSelf();

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Called when a client binds once again with this service. The service should cease to
        // be a foreground service when that happens.
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");

        // If this method is called due to a configuration change, we do nothing.
        // Otherwise, we make this service a foreground service.
        if (!changingConfiguration && ForegroundHelper.shouldRunInForeground(this)) {
            Log.i(TAG, "Starting foreground service");

            if (Build.VERSION.SDK_INT >= 26)
            {
                startForegroundNotification();
            }
            else
            {
                startForeground(12345679, createNotification());
            }
        }

        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
    }

    /**
     * Returns the PendingIntent that delivers location updates to
     * {@link LocationUpdatesBroadcastReceiver}.
     */
    private PendingIntent createLocationPendingIntent() {
        Intent intent = new Intent(this, LocationUpdatesBroadcastReceiver.class);
        // Must match ACTION_PROCESS_UPDATES in the receiver, which ignores broadcasts with any
        // other action.
        final String ACTION_PROCESS_UPDATES =
                "com.google.android.gms.location.sample.locationupdatespendingintent.action" +
                        ".PROCESS_UPDATES";
        intent.setAction(ACTION_PROCESS_UPDATES);
        // The same request code and flag return the same PendingIntent on every call, so a new
        // location request replaces the earlier one instead of adding a second.
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


      /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {

    }
}
