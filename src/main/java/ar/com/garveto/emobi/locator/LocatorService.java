/*
 * Runs as a foreground service that turns the group places stored by PlacesRepository into
 * geofences and registers them with the Google Play services location APIs. When the LOCATOR
 * preference tienePermisos is true, onCreate builds a GoogleApiClient, refreshes places and parses
 * the places JSON into geofenceList; it connects the client once at least one place is present.
 * onConnected then checks location permission and calls registerGeofences, and onResult stops the
 * service whether registration succeeded or failed. Connection failures and suspensions retry
 * connect after one second through reconnectHandler. If onCreate builds no geofence, the service
 * stops at once.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ar.com.garveto.emobi.locator.activities.Locator;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.PlacesRepository;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocatorService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    /**
     * Created only in onCreate when the permission flag is set, so it stays null otherwise;
     * connect is called from addPlacesFromJson and retried from the reconnect callbacks.
     */
    GoogleApiClient googleApiClient;

    final private static String TAG = "LocatorService";
    /**
     * Raw list of Geofence objects, two for each parsed place; it is filled before the client
     * connects and read when the geofencing request is built.
     */
    private ArrayList geofenceList = new ArrayList();
    /**
     * Bound to the looper of the thread that creates the service, so the reconnect runnables run
     * there; onDestroy clears it.
     */
    private final Handler reconnectHandler = new Handler();

    /**
     * Iteration cursor for addPlacesFromJson, kept as a field; after parsing it holds the last key
     * read.
     */
    String currentKey;

    public LocatorService() {
    }

    /**
     * The request code 0 and the target are the same on every call, so repeated calls return one
     * PendingIntent that delivers geofence transitions to GeofenceTrasitionService.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this, GeofenceTrasitionService.class);

        // FLAG_UPDATE_CURRENT especifica que si ya existe un PendingIntent
        // entonces manten el mismo pero actualiza los extras que tenga dentro
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // With ENTER and DWELL as initial triggers, a device already inside a geofence when it is
        // added gets those transitions without first crossing the boundary.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);

        builder.addGeofences(geofenceList);

        return builder.build();
    }

    /**
     * Expects a JSON object whose keys map to place objects, reading n as the name, lat, lng and r
     * as the radius; each place becomes two geofences through addGeofence.
     */
    private void addPlacesFromJson(String json) {
        Log.d(TAG, "losplaces:"+json);

        try {
            JSONObject jObjectPlaces = new JSONObject(json);
            JSONObject jObjectPlacesAux = new JSONObject();

            // An empty object skips both geofence creation and the connect call, so onConnected
            // never runs for it.
            if(jObjectPlaces.length() > 0)
            {

                // The keys iterator advances in step with a loop counted by length(), so each key
                // is visited once; for an object with keys a and b, the loop runs twice and adds
                // four geofences.
                Iterator<String> iterator = jObjectPlaces.keys();
                if (iterator.hasNext()){
                    currentKey = iterator.next();
                }

                JSONObject placeTmp;
                String name;
                Double lat;
                Double lng;
                float  radious;

                for(int i=0;i < jObjectPlaces.length();i++) {
                    placeTmp = jObjectPlaces.getJSONObject(currentKey);
                    placeTmp.put("k",currentKey);
                    name = placeTmp.getString("n");
                    lat = placeTmp.getDouble("lat");
                    lng = placeTmp.getDouble("lng");
                    // r is read as a double and narrowed to float because the geofence radius, in
                    // meters, is a float.
                    radious = (float) placeTmp.getDouble("r");

                    addGeofence(name, lat,  lng,   radious);

                    if (iterator.hasNext()){
                        currentKey = iterator.next();
                    }

                }


                // Connecting only after the list is filled matters because onConnected registers
                // whatever geofenceList holds at that moment.
                if(googleApiClient != null){
                    googleApiClient.connect();
                }
            }
            else{
                Log.d("PlacesFragment", "SIN PLACES");
            }

        }
        catch (JSONException e){
            // A malformed place stops parsing: geofences added before it stay in the list, but the
            // connect call above is skipped.
            Log.d(TAG, "!!!!!!!!!!!!!!!!! JSONException:"+e.toString());

        }
    }

    /**
     * On API 26 and higher, creates the channel and enters the foreground with id 1234; below that
     * it does nothing, and the callers build their own notification.
     */
    private void createForegroundNotificationChannel() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)){
            String NOTIFICATION_CHANNEL_ID = "ar.com.garveto.emobi.locator.LocatorService";
            String channelName = "eMobi";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID);
            Notification notification = builder.setOngoing(true)
                    .setSmallIcon(R.drawable.logo16x16)
                    .setContentTitle("eMobi")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(1234, notification);
        }
    }

    /**
     * Each place yields a geofence at the given radius plus a wider exit-only ring whose request
     * id is the name prefixed with ptrc_.
     */
    public void addGeofence(String name,double lat,double lng,float radious){
        // Names are cut to their first 20 characters, so two places whose names share those 20
        // characters get the same request id.
        if(name.length() > 20){
            name = name.substring(0, 20);
        }

        // Dwell fires after the device stays inside for 180000 ms, three minutes, and the geofence
        // never expires.
        geofenceList.add(new Geofence.Builder()
                // Asignele un request id al geofence
                .setRequestId(name)

                // Defina el geofence circular siginiendo los datos que brinda el objeto
                .setCircularRegion(lat, lng, radious)

                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                // Describa la transicion que esta interesado en recibir
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setLoiteringDelay(180000)
                .build());

        // The 1500 radius is in meters and ignores the place radius, so this outer ring reports
        // only when the device leaves a 1.5 km circle around the center.
        geofenceList.add(new Geofence.Builder()
                // Asignele un request id al geofence
                .setRequestId("ptrc_"+name)

                // Defina el geofence circular siginiendo los datos que brinda el objeto
                .setCircularRegion(lat, lng, 1500)

                .setExpirationDuration(Geofence.NEVER_EXPIRE)

                // Describa la transicion que esta interesado en recibir
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build());

    }

    /**
     * Reads the stored places again only to decide whether to register, skipping an empty value or
     * the text {}; the geofences themselves come from geofenceList, and the outcome arrives in
     * onResult.
     */
    public void registerGeofences() {
        String losplaces = new PlacesRepository().getGroupPlaces(getApplicationContext() );
        Log.d(TAG, "losplaces.length():"+losplaces.length());

        if (!losplaces.equalsIgnoreCase("{}") && losplaces.length() >= 1) {

        try {
            // Runs from onConnected, so the client is connected. A SecurityException from missing
            // location permission is logged, and no result callback follows.
            LocationServices.GeofencingApi.addGeofences(googleApiClient, buildGeofencingRequest(), getGeofencePendingIntent()).setResultCallback(this);
        } catch (SecurityException securityException) {
            Log.d(TAG, "catch (SecurityException securityException)");
        }
        } else {
            Log.d(TAG, "No comienzo monitoreo por falta de geeofences");
        }
    }

    @Override
    public void onResult(Status status) {

        // Both outcomes stop the service: success logs a boot event, and failure logs the status
        // message and code.
        if ( status.isSuccess() ) {
             new AuthorizedAccounts().logEvent("boot", "Geofences Added");
            stopSelf();
        } else {
            Log.d(TAG, "error al agregar:"+ status.getStatusMessage()+"--"+status.getStatusCode()+"--");
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        new AuthorizedAccounts().logEvent("LocatorService", "onConnected");

        // Registration needs fine or coarse location permission; with neither, the service only
        // logs and registers nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG ,"Pedir permisos");
        }
        else {
            registerGeofences();
        }

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        new AuthorizedAccounts().logEvent("LocatorService", "onConnectionFailed");
        // Retries connect after 1000 ms on the reconnect handler; each further failure schedules
        // another retry.
        Handler handler = reconnectHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                googleApiClient.connect();
            }
        }, 1000);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.

        String mensaje = "Desconocida";
        // Causes 1 and 2 get the names shown; any other value is logged as Desconocida.
        if(cause == 1){mensaje = "CAUSE_SERVICE_DISCONNECTED";}
        if(cause == 2){mensaje = "CAUSE_NETWORK_LOST";}

        new AuthorizedAccounts().logEvent("LocatorService", "onConnectionSuspended " + mensaje);
        // Same one-second retry as for a failed connection.
        Handler handler = reconnectHandler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                googleApiClient.connect();
            }
        }, 1000);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Enters the foreground before any other work: on API 26 and higher through the channel
        // helper, and below that with a notification that opens Locator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotificationChannel();
        }
        else {
            Intent notificationIntent = new Intent(this, Locator.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing Locator at the top of its task instead
            // of stacking a new one when the notification is tapped.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("eMobi Family 360");
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.logo16x16));
            builder.setSmallIcon(R.drawable.logo16x16);
            builder.setContentIntent(intent);
            Notification notification = builder.build();
            startForeground(1234, notification);
        }

        SharedPreferences settings;
        String PREFS_NAME = "LOCATOR";
        // The same LOCATOR flag read in LocationUpdatesServiceGeneralPL gates all geofence work;
        // when it is false, geofenceList stays empty and the check at the end stops the service.
        settings = getApplicationContext().getSharedPreferences(PREFS_NAME,0);
        boolean tienePermisos = settings.getBoolean("tienePermisos", false);

        if (tienePermisos) {

            Log.d(TAG, "Tiene permisos");

            Log.d(TAG, "Se crea GoogleApiClient");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            new AuthorizedAccounts().logEvent("LocatorService", "onCreate");
            Log.d(TAG ,"onCreate");
            PlacesRepository p = new PlacesRepository();
            // Triggers a refresh of stored places before they are read below.
            p.refreshPlacesIfStale(getBaseContext());

            String lp = null;
            lp = new PlacesRepository().getGroupPlaces(getApplicationContext() );
            // A null value and an empty string are both skipped, leaving no geofences; only a
            // non-empty string is parsed.
            if (lp == null){
                Log.d("LocatorService", "No llamo a llenar  losplaces:NULL");

            }
            else{
                Log.d("LocatorService", "Llamo a llenar!!  losplaces ok losplaces.length():"+lp.length());

                if (lp.length() > 0) {
                    addPlacesFromJson(lp);
                }
                else {
                    Log.d("LocatorService", "ERROOORRRRR  losplaces ok losplaces.length():"+lp.length());
                }
            }
            for (Object g:geofenceList) {
                Log.d("LocatorService", "geofence-->"+ g.toString());
            }

        } else {
            Log.d(TAG, "NO Tiene permisos");
        }

        // Every path reaches this check, so a missing permission flag, no places, or a parse
        // failure before the first place all end the service here.
        if (geofenceList.isEmpty()) {
            stopSelf();
        }



    }


    @Override
    public void onDestroy() {
        Log.d(TAG ,"onDestroy");
        super.onDestroy();
        AuthorizedAccounts gps = new AuthorizedAccounts();
        gps.logEvent("LocatorService", "onDestroy");
        gps.logEvent("boot", "onDestroy");
        // Dropping pending reconnect runnables keeps them from calling connect after destruction;
        // the client is disconnected only if onCreate created it.
        reconnectHandler.removeCallbacksAndMessages(null);
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG ,"onStartCommand");

        // Every start command repeats the foreground call with the same id 1234, replacing the
        // notification instead of adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createForegroundNotificationChannel();
        }
        else {
            Intent notificationIntent = new Intent(this, Locator.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("eMobi Family 360");
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.logo16x16));
            builder.setSmallIcon(R.drawable.logo16x16);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();
            startForeground(1234, notification);
        }

        // Asks the system to recreate the service after it is killed, which runs onCreate and its
        // geofence setup again.
        return START_STICKY;
    }

}
