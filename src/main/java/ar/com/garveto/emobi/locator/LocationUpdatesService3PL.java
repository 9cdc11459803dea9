/*
 * Runs one position request from start to stop, all from onStartCommand. The service first enters
 * the foreground with its notification, then checks the fine-location permission: without it the
 * request is answered at once. With it, high-accuracy updates begin, and the callback handles the
 * first non-empty result. It removes the updates, writes the fix and battery under the user's own
 * id, replies when there is a requester, and stops the service. Nothing carries over between
 * starts except the two fields, which each start replaces.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * PL answer to a position request (FCM plt 60, or the user's own refresh in MapFragment2): takes
 * one fresh fix, stores it as the user's own position and sends it with the battery level to the
 * requester through "respuestarefrescogrupo" (extras "rte" requester, "grupo", "idp" request id),
 * then stops. Without location permission it answers situation "2" instead. Started without "rte"
 * (the legacy extras "fbdb", "userIdDestino", "idRefrescoOK") it only stores the fix.
 */
public class LocationUpdatesService3PL extends Service {
    private static final String TAG = LocationUpdatesService3PL.class.getSimpleName();

    /**
     * Fixed non-zero id, as startForeground requires, so repeated starts reuse one notification.
     */
    private static final int NOTIFICATION_ID = 12345671;

    private FusedLocationProviderClient fusedLocationClient;

    private LocationRequest locationRequest;

    public LocationUpdatesService3PL() {
    }

    private void startForegroundWithChannel() {
        // Creating a channel that already exists with this id leaves it in place, so doing it on
        // every start is harmless.
        String id = "ar.com.garveto.emobi.locator.LocationUpdatesService3";
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // At importance none the channel's notifications are not shown in the shade, although
            // the service still counts as foreground.
            NotificationChannel chan = new NotificationChannel(id, "eMobi", NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            builder = new NotificationCompat.Builder(this, id);
        } else {
            // Before Android O notifications have no channel, so the builder takes none.
            builder = new NotificationCompat.Builder(this);
        }
        Notification notification = builder.setOngoing(true)
                .setSmallIcon(R.drawable.logo16x16)
                .setContentTitle("eMobi")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // It runs first in onStartCommand, before the permission check, so even the early-stop
        // path has entered the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "FlujoPL xFCMplt60 onStartCommand");
        startForegroundWithChannel();

        // A null intent or missing extras leave rte, idp and grupo null, which selects the
        // store-only mode below.
        Bundle extras = intent != null ? intent.getExtras() : null;
        final String rte = extras != null ? extras.getString("rte") : null;
        final String idp = extras != null ? extras.getString("idp") : null;
        final String grupo = extras != null ? extras.getString("grupo") : null;
        final PreferencesStore preferencesStore = new PreferencesStore();

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "FlujoPL xFCMplt60 NO tiene permisos GPS");
            if (rte != null) {
                // No location is sent, with battery "999" and situation "2"; the requester's FCM
                // token comes from the local store, keyed by rte.
                new EmobiApiHelper().sendRefreshResponse(getApplicationContext(), rte, grupo, idp,
                        preferencesStore.getTokenFCM(getApplicationContext(), rte), null, "999", "2");
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Intervals of 2 ms and fastest 1 ms at high accuracy ask for a fix as soon as the
        // provider has one, since only the first is used.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2L);
        locationRequest.setFastestInterval(1L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        try {
            // Looper.myLooper() is the main looper here (onStartCommand runs on the main thread),
            // so the callback also runs there.
            fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Empty results are ignored and the updates stay on until a real fix arrives.
                    if (locationResult == null || locationResult.getLastLocation() == null) {
                        return;
                    }
                    // One fix is enough: the updates stop before anything else.
                    fusedLocationClient.removeLocationUpdates(this);
                    Location location = locationResult.getLastLocation();
                    Context context = getApplicationContext();
                    String myId = UserPrefs.getInstance().getUserId(context);
                    String bateria = String.valueOf(LocationUpdatesServiceGeneralPL.getBatteryLevel(context));
                    Log.d(TAG, "FlujoPL xFCMplt60 fix lat:" + location.getLatitude() + " lng:" + location.getLongitude() + " bat:" + bateria);

                    // Latitude, longitude, fix time (getTime, epoch milliseconds) and battery are
                    // all written as strings under the user's own id, each with the same false
                    // flag.
                    preferencesStore.setLat(context, myId, String.valueOf(location.getLatitude()), false);
                    preferencesStore.setLng(context, myId, String.valueOf(location.getLongitude()), false);
                    preferencesStore.setDatePosition(context, myId, String.valueOf(location.getTime()), false);
                    preferencesStore.setBateria(context, myId, bateria, false);

                    // Only a started request with "rte" gets a reply, with situation "0" and the
                    // fix itself.
                    if (rte != null) {
                        new EmobiApiHelper().sendRefreshResponse(context, rte, grupo, idp,
                                preferencesStore.getTokenFCM(context, rte), location, bateria, "0");
                    }
                    stopSelf();
                }
            }, Looper.myLooper());
        } catch (SecurityException e) {
            // Thrown if the permission is withdrawn between the check and the request; the service
            // stops without replying.
            Log.i(TAG, "FlujoPL location updates Exception->" + e.getMessage());
            stopSelf();
        }
        // Not sticky: if the process is killed, the request is not restarted.
        return START_NOT_STICKY;
    }
}
