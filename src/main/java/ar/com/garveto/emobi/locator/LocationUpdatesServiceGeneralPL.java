/*
 * Runs as a foreground service that, on each start and when the fine-location permission is
 * available, asks the fused location provider for high-accuracy fixes and handles the first batch
 * it delivers. For each fix in that batch, the callback writes latitude, longitude, fix time and
 * battery level to PreferencesStore under the current user id. It also hands the Location to
 * PositionTracker and logs a comma-separated record that adds Wi-Fi, power state, accuracy and
 * speed. The callback then unregisters itself, so one batch is processed per start. Binding drops
 * foreground status, and the last unbind restores it unless the changingConfiguration flag is set.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.PositionTracker;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;
import java.util.List;

/**
 * Foreground service that requests location updates and stores position, battery and device state.
 */
public class LocationUpdatesServiceGeneralPL extends Service {
    private static final String TAG = LocationUpdatesServiceGeneralPL.class.getSimpleName();

    /**
     * Returned from both onBind and onRebind; it exposes no methods, so binding serves only to
     * take the service out of the foreground.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Shared by every startForeground call in this class, so each call replaces the same
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 12345670;

    /**
     * Set by onConfigurationChanged and cleared by onBind and onRebind; onUnbind reads it so the
     * service does not return to the foreground while a bound client is recreated after a change
     * such as a rotation.
     */
    private boolean changingConfiguration = false;

    /**
     * Created in onStartCommand only when the permission check passes; the location callback also
     * uses it to unregister itself.
     */
    private FusedLocationProviderClient fusedLocationClient;

    private LocationRequest locationRequest;

    private Handler handler;

    public LocationUpdatesServiceGeneralPL() {
    }

    /**
     * Passing a null receiver makes registerReceiver return the last sticky ACTION_BATTERY_CHANGED
     * intent. Level is divided by scale to give a percentage, for example level 3 with scale 5
     * gives 0.6 * 100 = 60, and the int cast truncates, so 2 of 3 gives 66.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    /**
     * Builds the foreground notification for API levels below 26, where no channel is needed, with
     * the app name as title, text and ticker, and marks it ongoing so it cannot be swiped away.
     */
    private Notification buildNotification() {
        String text = getString(R.string.app_name);
        Intent intent = new Intent(this, LocationUpdatesServiceGeneralPL.class);
        intent.putExtra("ar.com.garveto.emobi.locator.started_from_notification", true);
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentS = new Intent(this, SplashActivity.class);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, intentS, 0);

        NotificationCompat.Builder x = new NotificationCompat.Builder(this)
                .setContentText(text)
                .setContentTitle(text)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        Notification notification = x.build();

        return notification;
    }

    /**
     * Only acts on API 26 and higher: it creates the channel the notification is posted to, then
     * starts the foreground state with it. Creating a channel that already exists with the same id
     * leaves it in place, so this can run on every call from onCreate, onStartCommand and
     * onUnbind.
     */
    private void startForegroundOreo() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
            String id = "ar.com.garveto.emobi.locator.LocationUpdatesService3";
            CharSequence name = "eMobi";
            NotificationChannel chan = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,id);
            Notification notification = builder.setOngoing(true)
                    .setSmallIcon(R.drawable.logo16x16)
                    .setContentTitle("eMobi")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(NOTIFICATION_ID,notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client has bound to this service, so it stops being a foreground service.
        Log.i(TAG, "in onBind()");
        stopForeground(true);
        // A fresh bind ends any configuration-change window, so a later unbind can decide
        // foreground status afresh.
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks that a configuration change is under way, so the unbind caused by the client being
        // recreated does not promote the service to the foreground; the next onBind or onRebind
        // clears it.
        changingConfiguration = true;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "FlujoPL onCreate()");

        // Enters the foreground as soon as the service is created, using the channel-based
        // notification on API 26 and higher and buildNotification below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundOreo();
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        String PREFS_NAME = "LOCATOR";

        // Reads the permission flag kept in the LOCATOR preferences. Only when it is true and the
        // handler exists are its pending work dropped, and passing null removes every callback and
        // message.
        boolean tienePermisos = getApplicationContext().getSharedPreferences(PREFS_NAME, 0).getBoolean("tienePermisos", false);
        if (tienePermisos) {
            if (handler != null ){
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        // A client has bound again to this service, so it stops being a foreground service.
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        // Like onBind, a rebind resets the configuration flag so that the following onUnbind
        // decides foreground status from a clean state.
        changingConfiguration = false;
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "FlujoPL MonitoreoLoc  onStartCommand");
        // The foreground call is repeated for every start command, because onCreate runs once
        // while start commands can arrive many times.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundOreo();
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        Bundle Datos =  intent.getExtras();
        Boolean tienePermisos = false;

        // Runtime permission checks apply only from API 23. On API 22 and below, the install-time
        // grant counts as present; from API 23, fine location must actually be granted.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > 22 ) {
            Log.d(TAG, "FlujoPL NO tiene permisos GPS");

        } else {
            tienePermisos = true;
            Log.d(TAG, "FlujoPL Tiene permisos GPS");
        }

        if (tienePermisos) {
            Log.i(TAG, "FlujoPL compartirUbicacion Tiene permisos");
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            // Intervals are in milliseconds, so 2 and 1 ask for fixes as often as the provider can
            // supply them. Because the callback removes itself after the first result, this yields
            // a single fresh high-accuracy batch per start.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(2L);
            locationRequest.setFastestInterval(1L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


            try {
                Log.i(TAG, "FlujoPL Starting location updates");
                // Looper.myLooper() here is the looper of the thread running onStartCommand, the
                // main thread, so the callback body runs there.
                fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {


                        Log.d(TAG, "FlujoPL onLocationResult");
                        // A new store and tracker are created for each result delivery; nothing
                        // from them is kept between callbacks.
                        PreferencesStore preferencesStore= new PreferencesStore();
                        PositionTracker positionTracker = new PositionTracker();

                        if (locationResult != null) {


                            Log.i(TAG, "compartirUbicacion SI");

                            // A result can carry several batched fixes; each is handled in list
                            // order, so later fixes are written after earlier ones.
                            List<Location> locations = locationResult.getLocations();

                            for (int i = 0 ; i < locations.size() ; i++){
                                // Each store call is keyed by the current user id and passes false
                                // as its last argument; latitude, longitude and time are written
                                // as decimal strings.
                                preferencesStore.setLat(getApplicationContext(),
                                        UserPrefs.getInstance().getUserId(getApplicationContext() ) ,
                                        String.valueOf(locations.get(i).getLatitude()),
                                        false);
                                preferencesStore.setLng(getApplicationContext(),
                                        UserPrefs.getInstance().getUserId(getApplicationContext() ) ,
                                        String.valueOf(locations.get(i).getLongitude()),
                                        false);
                                preferencesStore.setDatePosition(getApplicationContext(),
                                        UserPrefs.getInstance().getUserId(getApplicationContext() ) ,
                                        String.valueOf(locations.get(i).getTime()),
                                        false);

                                float nCurrentSpeed = 0;

                                double lon =locations.get(i).getLongitude();
                                double lat =locations.get(i).getLatitude();
                                float accuracy =locations.get(i).getAccuracy();
                                String nomProvider =locations.get(i).getProvider();
                                nCurrentSpeed = locations.get(i).getSpeed();
                                Log.d(TAG, "FlujoPL MonitoreoLoc  PosSit lon>"+i+"->"+locations.get(i).getLongitude());
                                Log.d(TAG, "FlujoPL MonitoreoLoc  PosSit lat>"+i+"->"+locations.get(i).getLatitude());
                                Log.d(TAG, "FlujoPL MonitoreoLoc  PosSit acu"+i+"->"+locations.get(i).getAccuracy());
                                Log.d(TAG, "FlujoPL MonitoreoLoc  PosSit time"+i+"->"+locations.get(i).getTime());
                                Log.d(TAG, "FlujoPL MonitoreoLoc  PosSit time"+i+"-> https://www.google.com/maps/search/?api=1&query="+locations.get(i).getLatitude()+","+locations.get(i).getLongitude()+" ");

                                // Going by the code, lat1 holds the fix time in epoch milliseconds
                                // and is used as the key in the log line, lon1 holds the latitude,
                                // sl the longitude, sn the accuracy, w the speed and u the battery
                                // percentage.
                                String lat1 =  String.valueOf(locations.get(i).getTime());

                                String lon1 =String.valueOf(locations.get(i).getLatitude());
                                String sl = String.valueOf(locations.get(i).getLongitude());
                                String sn = (String) String.valueOf(locations.get(i).getAccuracy());
                                String w = (String) String.valueOf(nCurrentSpeed);
                                String u = String.valueOf( getBatteryLevel(getApplicationContext() )   );


                                // The BSSID and SSID describe the access point the device is
                                // connected to, and timeC is the local wall-clock time of
                                // processing, not the fix time.
                                WifiManager wifiManager =(WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String macAddress = wifiInfo.getBSSID();
                                String wifiName = wifiInfo.getSSID();
                                CharSequence timeC = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date().getTime());
                                // Stays sinOpcion on API 23 and higher only if none of the three
                                // power checks below matches; sinDatos marks older releases, where
                                // these checks are not run.
                                String DozeMode = "sinOpcion";

                                // The checks run in sequence and each match overwrites the
                                // previous value, so power saving wins over interactive and
                                // interactive wins over idle; a screen-on device in battery saver
                                // records powerSave.
                                if (Build.VERSION.SDK_INT > 22 ) {
                                    Log.d(TAG, "FlujoPL xFCMplt60 xccx SDK_INT > 22  sdk:"+Build.VERSION.SDK_INT);

                                    PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                    if (powerManager.isDeviceIdleMode()) {
                                        Log.d(TAG, "FlujoPL xFCMplt60 xccx isDeviceIdleMode");
                                        DozeMode = "idle";
                                    }
                                    if (powerManager.isInteractive()) {
                                        Log.d(TAG, "FlujoPL xFCMplt60 xccx isInteractive");
                                        DozeMode = "interactive";
                                    }
                                    if (powerManager.isPowerSaveMode()) {
                                        Log.d(TAG, "FlujoPL xFCMplt60 xccx isPowerSaveMode");
                                        DozeMode = "powerSave";
                                    }
                                } else {
                                    Log.d(TAG, "FlujoPL xFCMplt60 xccx SDK_INT <= 22  sdk:"+Build.VERSION.SDK_INT);
                                    DozeMode = "sinDatos";
                                }

                                // PositionTracker receives the full Location object for each fix,
                                // after the preference writes above.
                                positionTracker.onLocationUpdate(getApplicationContext(),locations.get(i));

                                // The record lists time, SSID, BSSID, power state, latitude,
                                // longitude, accuracy, speed and battery in that order, and is
                                // only written to the log here.
                                String all = timeC.toString() + "," + wifiName + ","+ macAddress + ","+ DozeMode + ","+ lon1 + "," + sl + "," + sn + "," + w+ "," + u;
                                Log.d(TAG, "FlujoPL MonitoreoLoc ALMACENO key:"+lat1+" valores:"+all);

                                Log.d(TAG, "FlujoPL bat"+i+"->"+String.valueOf(u));
                                // Battery percentage is stored for each fix alongside the
                                // position, under the same user id.
                                preferencesStore.setBateria(getApplicationContext(),
                                        UserPrefs.getInstance().getUserId(getApplicationContext() ) ,
                                        String.valueOf(u),
                                        false);

                            }
                            // Here this is the callback itself. After the first non-null result,
                            // no further updates arrive until the next start command registers a
                            // new callback.
                            fusedLocationClient.removeLocationUpdates(this);

                        }
                        else {
                            Log.i(TAG, "compartirUbicacion NO");
                        }

                    }
                }, Looper.myLooper());
            } catch (SecurityException e) {
                // Thrown when location permission is missing at call time, for instance revoked
                // after the check above; no updates are registered and the error is only logged.
                e.printStackTrace();
                Log.i(TAG, "FlujoPL location updates Exception->"+e.getLocalizedMessage().toString()+"--->"+e.getMessage());
            }


        } else {
            Log.i(TAG, "FlujoPL compartirUbicacion No tiene permisos localizacion LUS3");
            // Without the permission, nothing is requested and the service asks to stop.
            stopSelf();
        }
        stopSelf();
        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");

        // Unless the unbind comes from a configuration change, the service becomes a foreground service again.
        if (!changingConfiguration && ForegroundHelper.shouldRunInForeground(this)) {
            Log.i(TAG, "Starting foreground service");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundOreo();
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }



    public class LocalBinder extends Binder {
    }
}
