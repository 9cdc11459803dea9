/*
 * Runs as a foreground Android service that gets fixes from the fused location provider and
 * handles each one by storing it, clearing a stored parked mark, pushing it to another user or
 * broadcasting it to the local map screen. onCreate registers a single LocationCallback.
 * onStartCommand fills the destination, push mode and refresh id fields that the callback reads
 * for later fixes, so the route a fix takes depends on the last start intent. Flags and ids come
 * from the "LOCATOR" and "LOCATOR_PREFS" SharedPreferences files. onCreate and onStartCommand
 * promote the service to the foreground, onUnbind does so only under a condition, and binding a
 * client removes that state.
 */
package ar.com.garveto.emobi.locator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.activities.Locator;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.FcmTokenManager;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.Locationg;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import com.amplitude.api.Amplitude;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationUpdatesService3 extends Service {
    private static final String TAG = LocationUpdatesService3.class.getSimpleName();
    /**
     * Push target for each fix. "sinFCM" and "sinDB", compared case-insensitively, route the fix
     * to the local "intentMap" broadcast instead of a push. A null value skips the energy reading,
     * the push and the broadcast.
     */
    String destinationUserId = "sinFCM";
    /**
     * Only "FB" or "sinDefinir", compared case-insensitively, let the callback send the push. The
     * initial "noDefinido" blocks sending until onStartCommand assigns another value.
     */
    String pushMode = "noDefinido";
    /**
     * Copied into the push payload as idRefresco. onStartCommand replaces it with the idRefrescoOK
     * extra, which is null when the extras lack that key.
     */
    String refreshId="sinIdRefresco";
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Returned from onBind. LocalBinder has no members, so a client gets only the binding itself.
     */
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder{}
    /**
     * Set by onConfigurationChanged and cleared by onBind and onRebind. While it is true, onUnbind
     * skips the foreground promotion, so an unbind caused by a configuration change does not bring
     * the notification back.
     */
    private boolean changingConfiguration = false;
    private Handler handler;


    /**
     * Builds the request that onCreate registers. Both intervals are in milliseconds: 2 ms desired
     * and 1 ms fastest. High-accuracy priority lets the fused provider use GPS.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(2L);
        locationRequest.setFastestInterval(1L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast. registerReceiver with a null receiver
     * returns the last sticky intent without registering anything. The result is level / scale *
     * 100 in float, truncated by the int cast, so level 37 of scale 50 gives 74. Without an intent
     * both values are -1, the ratio is 1 and the method returns 100.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int batteryLevel = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int batteryScale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        return (int)(((float)batteryLevel / (float)batteryScale) * 100.0f);
    }


    /**
     * Builds the foreground notification used before Android 8.0, with no channel id. onCreate,
     * onStartCommand and onUnbind use it on older releases. Title, text and ticker all show the
     * app_name string, and setOngoing stops the user from swiping it away while the service is in
     * the foreground.
     */
    private Notification buildNotification() {
        final Intent intent = new Intent(this, LocationUpdatesService3.class);

        final String text = getString(R.string.app_name);

        intent.putExtra("ar.com.garveto.emobi.locator.started_from_notification", true);

        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentMainLanding = new Intent(this, SplashActivity.class);

        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, intentMainLanding, 0);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentText(text)
                .setContentTitle(text)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        return notificationBuilder.build();
    }

    /**
     * Handles the Android 8.0+ foreground start, where a notification needs a channel before it
     * can be posted. It does nothing below API 26, so callers pick buildNotification on older
     * releases. Creating a channel whose id already exists does not add a second one, so repeated
     * calls reuse it.
     */
    private void startForegroundWithChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            final String NOTIFICATION_CHANNEL_ID = "ar.com.garveto.emobi.locator.LocationUpdatesService3";
            // IMPORTANCE_NONE is the lowest importance level. The app sets it only when the
            // channel is first created; after that only the user can change it in system settings.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "eMobi", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            Notification notification = builder.setOngoing(true)
                    .setSmallIcon(R.drawable.logo16x16)
                    .setContentTitle("eMobi")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Every startForeground call in this class uses the same id, 12345670, so a repeated
            // call replaces the notification instead of adding a second one.
            startForeground(12345670, notification);
        }
    }



    /**
     * While a client is bound, the service leaves the foreground and removes its notification (the
     * true argument). It can return to the foreground in onUnbind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        stopForeground(true);
        changingConfiguration = false;
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changingConfiguration = true;
    }



    /**
     * Runs once per service instance, before the first onStartCommand. It enters the foreground,
     * may run the authorized-accounts check, and, when the stored permission flag is set,
     * registers the one LocationCallback that does all the per-fix work.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");

        // Entering the foreground comes first, before any other work. If the service was started
        // through startForegroundService on Android 8.0+, it must call startForeground within a
        // few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {

            startForeground(12345670, buildNotification());
        }
        Log.d(TAG, "onCreate2()");


        SharedPreferences prefs7 = getApplicationContext().getSharedPreferences(
                "LOCATOR", Context.MODE_PRIVATE);
        // A missing key reads as "error". Both "error" and "noproceso", compared
        // case-insensitively, mean there is no pending process id, so the check runs only for a
        // real id.
        String idProcesoLeer = prefs7.getString("idProceso", "error");
        if ((!idProcesoLeer.equalsIgnoreCase("error")) && (!idProcesoLeer.equalsIgnoreCase("noproceso"))) {
            Log.d("MILOG", "idproceso:" + idProcesoLeer);

            AuthorizedAccounts authorizedAccounts = new AuthorizedAccounts();
            String nroticket = "1";
            String usuariosprivilegiados = "5-5";
            String usouBackGround = UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).replaceAll("@","AT");
            Context c = getApplication().getBaseContext();
            authorizedAccounts.checkAuthorizedAccounts(nroticket, idProcesoLeer,  usuariosprivilegiados,  usouBackGround,  c);
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "LOCATOR", Context.MODE_PRIVATE);
       // tienePermisos is a stored flag in the same LOCATOR file. When it is false, the service
       // stops itself in the else branch instead of asking for fixes.
       if (Boolean.valueOf(prefs.getBoolean("tienePermisos", false))) {

           Log.i(TAG, " compartirUbicacion Tiene permisos");
           fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

           createLocationRequest();
           try {
               Log.i(TAG, "Starting location updates");

               // The callback is registered on Looper.myLooper(), which in onCreate is the main
               // thread's looper. So every onLocationResult runs on the main thread, in turn with
               // onStartCommand and the binding callbacks that set the fields it reads.
               fusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                   @Override
                   public void onLocationResult(LocationResult locationResult) {
                       Log.d(TAG, " onLocationResult");

                       LocatorDataStore locatorDataStore = new LocatorDataStore();


                       SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                               "LOCATOR", Context.MODE_PRIVATE);
                       // Read on every batch, so turning compartirUbicacion off takes effect on
                       // the next result. A missing key counts as sharing on.
                       final Boolean compartirUbicacion1 = prefs.getBoolean("compartirUbicacion", true);
                       if ((locationResult != null) && (compartirUbicacion1 == true)) {
                           Log.i(TAG, "compartirUbicacion SI");
                           List<Location> locations = locationResult.getLocations();
                           // Fixes in a batch are handled in list order. The loop asks the client
                           // to stop updates on each pass, but the rest of the current batch still
                           // runs.
                           for (int i = 0; i < locations.size(); i++) {
                               // Latitude, longitude and fix time (ms since the epoch) are stored
                               // under the current user id before any branching, so they are
                               // written for every fix whatever path follows.
                               locatorDataStore.escribirLat(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()),
                                       String.valueOf(locations.get(i).getLatitude()), false);
                               locatorDataStore.escribirLng(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()),
                                       String.valueOf(locations.get(i).getLongitude()), false);
                               locatorDataStore.escribirdatePosition(getApplicationContext(),
                                       UserPrefs.getInstance().getUserId(getApplicationContext()),
                                       String.valueOf(locations.get(i).getTime()), false);

                               Date date = new Date();
                               String fechaActual2 = DateFormat.format("yyyy-MM-dd HH:mm:ss", date.getTime()).toString();
                               long fechaActual = date.getTime();
                               long fechaLong = (date.getTime() / 1000);

                            SharedPreferences prefs2 = getBaseContext().getSharedPreferences(
                                "LOCATOR_PREFS", Context.MODE_PRIVATE);
                             // The parked mark lives in a separate file, LOCATOR_PREFS, not
                             // LOCATOR. A value of -1, also the default when the key is absent,
                             // means not parked; any other value sends the fix down the parked
                             // branch.
                             Long estaEstacionado = prefs2.getLong("estacionadoDesde",-1);
                               // the device was parked: offer a geofence and clear the parked mark
                               if (estaEstacionado!=-1){
                                   Double longDouble = locations.get(i).getLongitude();
                                   Double latDouble = locations.get(i).getLatitude();
                                   String longString =longDouble.toString() ;
                                   String latString =latDouble.toString() ;

                                   Intent intentON2 = new Intent(getApplicationContext(), Locator.class);
                                   intentON2.putExtra("lng", longString);
                                   intentON2.putExtra("lat", latString);
                                   intentON2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                   PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentON2, PendingIntent.FLAG_UPDATE_CURRENT);

                                   // noOfrecerGeovallas comes from the LOCATOR prefs loaded at the
                                   // top of the callback. When it is false, an analytics event is
                                   // logged and lngP and latP are both set to the literal "nueva".
                                   // The editor is reused, so the second apply writes both keys
                                   // asynchronously.
                                   if (!prefs.getBoolean("noOfrecerGeovallas", false)) {
                                       Amplitude.getInstance().logEvent("notificacion_sugerencia_geovalla");
                                       SharedPreferences.Editor editor3 = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                                       editor3.putString("lngP","nueva");
                                       editor3.apply();
                                       editor3.putString("latP","nueva");
                                       editor3.apply();
                                   }

                                   // Resetting the mark to -1 sends later fixes in this batch, and
                                   // later batches, to the other branch. So the parked branch runs
                                   // at most once per stored mark unless something sets it again.
                                   SharedPreferences.Editor editor2 = prefs2.edit();
                                   editor2.putLong("estacionadoDesde",-1);
                                   editor2.commit();

                                  Float acuracity = (locations.get(i).getAccuracy());
                                  String providerLoc = (locations.get(i).getProvider());
                                  Float velLoc = (locations.get(i).getSpeed());
                                  FirebaseAuth.getInstance().getCurrentUser();
                                  SharedPreferences prefs7 = getApplicationContext().getSharedPreferences(
                                           "LOCATOR", Context.MODE_PRIVATE);
                                   String  idProcesoLeer  = prefs7.getString("idProceso", "error");
                                  String auxLoc = acuracity.toString()+";"+(getBatteryLevel(getApplicationContext()))+";"+velLoc.toString()+";"+idProcesoLeer;

                                  Map map = new HashMap();
                                  map.put("lng", longDouble.toString());
                                  map.put("lat", latDouble.toString());
                                  map.put("est", estaEstacionado.toString());
                                   map.put("date", locations.get(i).getTime());
                                   map.put("acu",auxLoc);
                                   map.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));


                                  Map map2 = new HashMap();
                                   map2.put("lng", longDouble.toString());
                                   map2.put("lat", latDouble.toString());
                                   map2.put("est", estaEstacionado.toString());
                                   map2.put("date", (locations.get(i).getTime())/1000);
                                   map2.put("acu",auxLoc);
                                   map2.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));

                                   // When a username is stored, the callback unregisters itself.
                                   // Inside the anonymous class, this refers to the
                                   // LocationCallback, not the service.
                                   if (UserPrefs.getInstance().getUsername(getApplicationContext()) !=null) {
                                        String  userId = UserPrefs.getInstance().getUserId(getApplicationContext());
                                        Log.d(TAG, "sinDB ELIMINO LUS3_FBDBW_1");
                                        Log.d(TAG, "CHUPALA locations-ESTACIONADO>"+i+"->" + locations.get(i).getLongitude());
                                        Log.d(TAG, "CHUPALA locations-ESTACIONADO>"+i+"->" + locations.get(i).getLatitude());
                                        Log.d(TAG, "CHUPALA locations-ESTACIONADO>"+i+"->" + locations.get(i).getAccuracy());
                                        Log.d(TAG, "CHUPALA locations-ESTACIONADO>"+i+"->" + locations.get(i).getTime());
                                        fusedLocationClient.removeLocationUpdates(this);

                                    }
                                } else {
                                   // destinationUserId is null when the start intent had extras
                                   // but no userIdDestino. In that case the energy reading, the
                                   // push and the broadcast are all skipped, and only the common
                                   // tail of the loop runs.
                                   if ((destinationUserId != null)){

                                       // Fallback on releases without the PowerManager checks
                                       // below: "NA" plus the SDK level, for example "NA22" on API
                                       // 22.
                                       String energiaLeido = "NA"+Build.VERSION.SDK_INT;

                                       // On API 23+ the checks run in order, and each later match
                                       // overwrites the earlier one. So power save wins over
                                       // interactive, which wins over idle. A screen-on device in
                                       // battery saver reports "powerSave"; a screen-off device
                                       // that is neither dozing nor saving reports "sinOpcion".
                                       if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
                                           PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                                           if (powerManager.isDeviceIdleMode())
                                           {
                                               Log.d(TAG, "xccx isDeviceIdleMode");
                                               energiaLeido = "idle";
                                           }
                                           else
                                           {
                                               energiaLeido = "sinOpcion";
                                           }
                                           if (powerManager.isInteractive()) {
                                               Log.d(TAG, "xccx isInteractive");
                                               energiaLeido = "interactive";
                                           } else {
                                               Log.d(TAG, "xccx dozing or asleep");
                                           }
                                           if (powerManager.isPowerSaveMode()){
                                               Log.d(TAG, "xccx isPowerSaveMode");
                                               energiaLeido = "powerSave";
                                           }
                                       }
                                       // Stored for every fix that reaches this block, before the
                                       // choice between push and broadcast.
                                       locatorDataStore.escribirEnergia(getApplicationContext(),
                                               UserPrefs.getInstance().getUserId(getApplicationContext()),energiaLeido, false);

                                       Float acuracity = (locations.get(i).getAccuracy());
                                       Float velLoc = (locations.get(i).getSpeed());
                                       // Fields are accuracy;battery percent;speed, plus the fixed
                                       // suffix 0000 in place of a process id. Accuracy 12.0, 80 %
                                       // battery and speed 0.0 give "12.0;80;0.0;0000".
                                       String auxLoc = acuracity.toString()+";"+(getBatteryLevel(getApplicationContext()))+";"+velLoc.toString()+";0000";
                                       // Any destination other than sinFCM and sinDB, compared
                                       // case-insensitively, is treated as a user to push to.
                                       // Those two values go to the local broadcast instead.
                                       if (!(destinationUserId.equalsIgnoreCase("sinFCM") || (destinationUserId.equalsIgnoreCase("sinDB")))) {
                                           Log.d(TAG, "userIdDestino -->" + destinationUserId);

                                  // Builds the push payload: subtipo "222", the refresh id, this
                                  // device's stored token, device details from LocatorDataStore,
                                  // the current geofence and its state, and the raw fix values as
                                  // numbers. A JSONException only prints its stack trace, and the
                                  // keys set before it are still sent.
                                  JSONObject jsonObject = new JSONObject();
                                   try {
                                       jsonObject.put("subtipo", "222");

                                       FcmTokenManager2 FcmTokenManager2 = new FcmTokenManager2();
                                       jsonObject.put("idRefresco", refreshId);
                                       jsonObject.put("origen", destinationUserId);
                                       // mitoken is the value stored under "tokenActual" through
                                       // FcmTokenManager2.
                                       jsonObject.put("mitoken", FcmTokenManager2.getPref(getApplicationContext(),"tokenActual"));
                                       jsonObject.put("aux", auxLoc);
                                       jsonObject.put("energia", energiaLeido);
                                       jsonObject.put("whiteListed",(locatorDataStore.leerComun(getApplicationContext(),"whiteListed")));
                                       jsonObject.put("marca",(locatorDataStore.leerComun(getApplicationContext(),"marca")));
                                       jsonObject.put("modelo",(locatorDataStore.leerComun(getApplicationContext(),"modelo")));
                                       jsonObject.put("ultimoUso",(locatorDataStore.leerComun(getApplicationContext(),"ultimoUso")));
                                       jsonObject.put("condicion", locatorDataStore.leerCondicion(getApplicationContext(),
                                               UserPrefs.getInstance().getUserId(getApplicationContext())));

                                       jsonObject.put("geo", locatorDataStore.leerGeovallaActual(getApplicationContext(),
                                               UserPrefs.getInstance().getUserId(getApplicationContext())));
                                       jsonObject.put("geoe", locatorDataStore.leerGeovallaActualEstado(getApplicationContext(),
                                               UserPrefs.getInstance().getUserId(getApplicationContext())));

                                       jsonObject.put("lat", locations.get(i).getLatitude());
                                       jsonObject.put("lng", locations.get(i).getLongitude());
                                       jsonObject.put("acu", locations.get(i).getAccuracy());
                                       jsonObject.put("vel", locations.get(i).getSpeed());
                                       jsonObject.put("time", locations.get(i).getTime());
                                       jsonObject.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                                       jsonObject.put("mensaje", UserPrefs.getInstance().getUsername(getApplicationContext()) + " " + getApplicationContext().getString(R.string.actualizo_posicion));

                                   } catch (JSONException e) {
                                       e.printStackTrace();
                                   }
                                  FcmTokenManager FcmTokenManager = new FcmTokenManager();
                                   // Whether to send depends on pushMode, not on the destination
                                   // alone. The destination's FCM token is looked up in
                                   // LocatorDataStore by its user id.
                                   if (

                                           (pushMode.equalsIgnoreCase("FB"))||
                                                   (pushMode.equalsIgnoreCase("sinDefinir"))
                                   ) {
                                       Log.i(TAG, "OneSignal_ tx FB 222");

                                       FcmTokenManager.sendToUser(getApplicationContext(),
                                               locatorDataStore.leerTokenFCM(getApplicationContext(),destinationUserId),
                                               jsonObject.toString()
                                       );
                                   }else {
                                       Log.i(TAG, "OneSignal_ EVITO tx FB 222");
                                   }

                                  locatorDataStore.leerGeovallaActual(getApplicationContext(),
                                          UserPrefs.getInstance().getUserId(getApplicationContext()));
                                  locatorDataStore.leerGeovallaActualEstado(getApplicationContext(),
                                          UserPrefs.getInstance().getUserId(getApplicationContext()));
                                  locatorDataStore.leerCondicion(getApplicationContext(),
                                          UserPrefs.getInstance().getUserId(getApplicationContext()));
                               }else {
                                       Log.d(TAG, "userIdDestino sinFCM");
                                   Log.d(TAG, "CHUPALA2 locations-ESTACIONADO>"+i+"->" + locations.get(i).getLongitude());
                                   Log.d(TAG, "CHUPALA2 locations-ESTACIONADO>"+i+"->" + locations.get(i).getLatitude());
                                   Log.d(TAG, "CHUPALA2 locations-ESTACIONADO>"+i+"->" + locations.get(i).getAccuracy());
                                   Log.d(TAG, "CHUPALA2 locations-ESTACIONADO>"+i+"->" + locations.get(i).getTime());

                                    // no push target: hand the position to the local map screen
                                    Intent intent = new Intent("intentMap");

                                    // Coordinates, accuracy, speed and time go into the broadcast
                                    // as strings, while the JSON payload carries them as numbers.
                                    // emisor is set to "Refrescar" and user_id carries the local
                                    // user id.
                                    intent.putExtra("aux", auxLoc);
                                   intent.putExtra("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                                    intent.putExtra("lat", String.valueOf(locations.get(i).getLatitude()));
                                    intent.putExtra("lng", String.valueOf(locations.get(i).getLongitude()));
                                    intent.putExtra("condicion", locatorDataStore.leerCondicion(getApplicationContext(),
                                            UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    intent.putExtra("energia", energiaLeido);
                                    intent.putExtra("geo", locatorDataStore.leerGeovallaActual(getApplicationContext(),
                                            UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    intent.putExtra("geoe", locatorDataStore.leerGeovallaActualEstado(getApplicationContext(),
                                            UserPrefs.getInstance().getUserId(getApplicationContext())));
                                   intent.putExtra("acu", String.valueOf(locations.get(i).getAccuracy()));
                                    intent.putExtra("vel", String.valueOf(locations.get(i).getSpeed()));
                                   intent.putExtra("time", String.valueOf(locations.get(i).getTime()));
                                   intent.putExtra("user_id", UserPrefs.getInstance().getUserId(getApplicationContext()));
                                   intent.putExtra("emisor", "Refrescar");
                                   intent.putExtra("mensaje", UserPrefs.getInstance().getUsername(getApplicationContext()) + " " + getApplicationContext().getString(R.string.actualizo_posicion));

                                   // LocalBroadcastManager delivers only inside this app process,
                                   // to receivers registered for the "intentMap" action.
                                   LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


                           }

                                   }

                               Log.d(TAG, "CHUPALA userIdDestino locations->"+i+"->" + locations.get(i).getLongitude());
                               Log.d(TAG, "CHUPALA userIdDestino locations->"+i+"->" + locations.get(i).getLatitude());
                               Log.d(TAG, "CHUPALA userIdDestino locations->"+i+"->" + locations.get(i).getAccuracy());
                               Log.d(TAG, "CHUPALA userIdDestino locations->"+i+"->" + locations.get(i).getTime());
                               // Runs for every fix whatever branch it took. After the first fix
                               // the client is told to stop sending to this callback, so each
                               // registration made in onCreate reports one batch.
                               fusedLocationClient.removeLocationUpdates(this);
                               Double longDouble = (locations.get(i).getLongitude());
                               Double latDouble = (locations.get(i).getLatitude());
                              Float acuracity = (locations.get(i).getAccuracy());
                              String providerLoc = (locations.get(i).getProvider());
                              Float velLoc = (locations.get(i).getSpeed());
                               FirebaseAuth.getInstance().getCurrentUser();
                               SharedPreferences prefs7 = getApplicationContext().getSharedPreferences(
                                       "LOCATOR", Context.MODE_PRIVATE);
                               // Re-read for each fix, because an earlier fix in this batch may
                               // already have set it to "noproceso" below.
                               String  idProcesoLeer  = prefs7.getString("idProceso", "error");

                               if (UserPrefs.getInstance().getUsername(getApplicationContext()) !=null) {
                                   String auxLoc = acuracity.toString() + ";" + (getBatteryLevel(getApplicationContext())) + ";" + velLoc.toString() + ";"+idProcesoLeer;
                                   Locationg loc = new Locationg(UserPrefs.getInstance().getUsername(getApplicationContext()),
                                           (locations.get(i).getTime()),
                                           latDouble.toString(),
                                           longDouble.toString(),
                                           auxLoc);
                                   Locationg loc2 = new Locationg(providerLoc,
                                           (locations.get(i).getTime()) / 1000,
                                           latDouble.toString(),
                                           longDouble.toString(),
                                           auxLoc);
                                   // The process check runs only when a user group is stored and
                                   // the process id is real. Afterwards idProceso is set to
                                   // "noproceso", so a given id is checked once rather than once
                                   // per fix or batch.
                                   if ((UserPrefs.getInstance().getUserGroup(getApplicationContext()) != null)) {
                                       if (
                                                   (idProcesoLeer.equalsIgnoreCase("error")) ||
                                                   (idProcesoLeer.equalsIgnoreCase("noproceso"))) {
                                       } else {
                                           Log.d("MILOG", "idproceso:" + idProcesoLeer);

                                           AuthorizedAccounts authorizedAccounts = new AuthorizedAccounts();
                                           String nroticket = "1";
                                           String usuariosprivilegiados = "6";
                                           String usouBackGround = UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).replaceAll("@", "AT") + "->" + latDouble.toString() + "-" + longDouble.toString();
                                           Context c = getApplication().getBaseContext();
                                           authorizedAccounts.checkAuthorizedAccounts(nroticket, idProcesoLeer, usuariosprivilegiados, usouBackGround, c);
                                           SharedPreferences.Editor editor3 = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                                           editor3.putString("idProceso", "noproceso");
                                           editor3.apply();
                                       }

                                       String refrescoPrepared = UserPrefs.getInstance().getUserId(getApplication().getBaseContext());
                                       Log.d(TAG, "sinDB ELIMINO LUS3_FBDBW_2");
                                   }

                               }

                            }
                           }
                       } else {
                           // On a null result or with sharing turned off, the batch is dropped and
                           // the callback stays registered.
                           Log.i(TAG, "compartirUbicacion NO");
                       }
                   }
               }, Looper.myLooper());
           } catch (SecurityException e) {
               // requestLocationUpdates throws SecurityException when the runtime location
               // permission is missing, and the stored tienePermisos flag does not guarantee that
               // permission. This path only logs, and the service keeps running without updates.
               e.printStackTrace();

               Log.i(TAG, "location updates Exception->" + e.getLocalizedMessage().toString() +"--->"+e.getMessage());
           }
       }else{
           Log.i(TAG, " compartirUbicacion No tiene permisos localizacion LUS3");
           // Without the stored flag the service stops right after entering the foreground. A
           // service that still has bound clients keeps running until they unbind.
           stopSelf();
       }


   }

   /**
    * Cleanup here only clears pending handler callbacks, guarded by the same stored permission
    * flag that onCreate checks.
    */
   @Override
    public void onDestroy() {
       Log.d(TAG,"onDestroy()");
       SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "LOCATOR", Context.MODE_PRIVATE);
       if (Boolean.valueOf(prefs.getBoolean("tienePermisos", false))) {
           if (handler != null) {
               handler.removeCallbacksAndMessages(null);
           }
       }

    }

    /**
     * Called instead of onBind when a client binds again after onUnbind returned true. Like
     * onBind, it leaves the foreground and clears the configuration-change flag.
     */
    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        stopForeground(true);
        changingConfiguration = false;
        super.onRebind(intent);
    }

    /**
     * Each start re-enters the foreground, then copies the routing values from the intent extras
     * into the fields the location callback reads for later fixes. With no extras there is no push
     * target: destination "sinFCM" and push mode "sinDefinir", so fixes go to the local broadcast.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {

            startForeground(12345670, buildNotification());
        }

        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it, so intent arrives here as passed to startService.
        Bundle extras = intent.getExtras();
        if(extras == null) {
            Log.d("Service","sinDB userIdDestino null");
            this.destinationUserId = "sinFCM";
            this.pushMode = "sinDefinir";
        } else {
            Log.d("Service","sinDB not null userIdDestino:"+extras.get("userIdDestino")+" idrefrescoOK:"+extras.get("idRefrescoOK")+" fbdb:"+extras.get("fbdb"));
            // Bundle.get returns null for an absent key. So a start with extras but no
            // userIdDestino leaves destinationUserId null, and the callback then skips its routing
            // block.
            this.destinationUserId = (String)extras.get("userIdDestino");

            this.pushMode = (String)extras.get("push");
            this.refreshId = (String)extras.get("idRefrescoOK");
            String fbdb = (String)extras.get("fbdb");
        }

                // stopSelf is called on every start, after the fields are set. The system destroys
                // the service only once no client is bound to it.
                stopSelf();

        // After the process is killed, the service is not recreated; a new start is needed.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, for the next client. The
     * foreground notification comes back only when the unbind does not come from a configuration
     * change and ForegroundHelper.shouldRunInForeground returns true.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service");
        if (!changingConfiguration && ForegroundHelper.shouldRunInForeground(this)) {
            Log.i(TAG, "Starting foreground service");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundWithChannel();
            } else {

                startForeground(12345670, buildNotification());
            }
        }
        return true;
    }

}
