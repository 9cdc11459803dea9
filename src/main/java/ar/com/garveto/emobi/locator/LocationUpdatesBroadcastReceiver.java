/*
 * Handles batches of fused location fixes delivered through the PendingIntent that
 * LocationUpdatesService2 registers. On every broadcast it first runs the FCM token check. It then
 * goes on only if location sharing is on, the stored "db" value is not "PL", and the intent
 * carries the expected action and a LocationResult. For each fix it writes position data to
 * LocatorDataStore and keeps a LOCATOR_PREFS counter of fixes processed within 15 minutes of each
 * other; when the counter reaches 2 it schedules a flag-guarded repeating alarm to OnAlarmReceive.
 * With a username, a group and history storage enabled, it also pushes each fix to Firebase
 * Realtime Database under groups-locations-by-user/group/userId.
 */
package ar.com.garveto.emobi.locator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.Locationg;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.google.android.gms.location.LocationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.List;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Must match the action string that LocationUpdatesService2.createLocationPendingIntent sets,
     * or every delivered batch is skipped at the action check.
     */
    private static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES";

    /**
     * Reassigned to the database root before each history write.
     */
    private DatabaseReference dbReference;

    /**
     * Set only on the path that schedules the repeating alarm, and held only by this receiver
     * instance.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    /**
     * Returns the charge as a whole percentage, for example level 45 on scale 100 gives 45; the
     * float cast keeps the division from truncating to 0.
     */
    public static int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without registering anything.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int batteryLevel = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int batteryScale = intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        return (int)(((float)batteryLevel / (float)batteryScale) * 100);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        new Date();
        SharedPreferences prefsLocator_0 =
                context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        long ultimaAperturaAplicacion = prefsLocator_0.getLong("ultimaAperturaAplicacion",-1);


        // Runs on every broadcast, before any sharing or intent check, so it happens even when
        // sharing is off.
        new FcmTokenManager2().onPeriodicCheck(context);


        // Defaults to true when the preference was never written, so sharing is on unless
        // explicitly disabled.
        Boolean compartirUbicacion = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE)
                .getBoolean("compartirUbicacion",true);


        LocatorDataStore store = new LocatorDataStore();

        Boolean usarServerCentralDeTampa = true;
        // A "PL" database setting turns off all processing below and is reported as an analytics
        // event.
        if(store.leerComun(context, "db").equalsIgnoreCase("PL")){
            usarServerCentralDeTampa = false;
            Amplitude.getInstance().logEvent("LocationUpdatesBroadcastReceiver_bd_PL");
        }

        // All three conditions must hold; the else branch logs the refusal and sends an event only
        // when the intent itself is null.
        if (intent != null && compartirUbicacion && usarServerCentralDeTampa) {
            Log.i("LUBroadcastReceiver", "compartirUbicacion SI");
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                // extractResult yields null when the intent carries no location result, and the
                // batch is then ignored.
                if (result != null) {
                    List<Location> locations = result.getLocations();
                    // Time of the previous delivery, read once so every fix in this batch is
                    // compared against it rather than against an earlier fix of the same batch.
                    Long ultimaActualizacionEntregaAnterior = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE)
                            .getLong("ultimaActualizacionDePosicion", -1);
                    for(int i = 0; i < locations.size(); i++) {
                        Log.d("LUBroadcastReceiver", "locations->" + i + "->" + locations.get(i).getLongitude());
                        Log.d("LUBroadcastReceiver", "locations->" + i + "->" + locations.get(i).getLatitude());
                        Log.d("LUBroadcastReceiver", "locations->" + i + "->" + locations.get(i).getAccuracy());
                        Log.d("LUBroadcastReceiver", "locations->" + i + "->" + locations.get(i).getTime());


                        // Called for every fix in the batch, each time with the user id from
                        // UserPrefs, followed by the fix time and the "andando" condition.
                        store.escribirLat(context, UserPrefs.getInstance().getUserId(context), String.valueOf(locations.get(i).getLatitude()), false);
                        store.escribirLng(context, UserPrefs.getInstance().getUserId(context), String.valueOf(locations.get(i).getLongitude()), false);
                        store.escribirdatePosition(context, UserPrefs.getInstance().getUserId(context), String.valueOf(locations.get(i).getTime()), false);
                        store.escribirCondicion(context, UserPrefs.getInstance().getUserId(context), "andando", false);


                                Double longitude = locations.get(i).getLongitude();
                                Double latitude = locations.get(i).getLatitude();
                                Float accuracy = locations.get(i).getAccuracy();
                                String provider = locations.get(i).getProvider();

                                FirebaseAuth.getInstance().getCurrentUser();

                                // Without a stored username nothing more is done for this fix
                                // except the event at the end of the branch.
                                if (UserPrefs.getInstance().getUsername(context) != null) {
                                    String accuracyText = null;
                                    // From Jelly Bean on only the accuracy is sent; on older
                                    // versions the battery percentage is appended after a
                                    // semicolon, for example "12.5;80".
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        accuracyText = accuracy.toString();
                                    } else {
                                        accuracyText = accuracy.toString() + ";" + getBatteryLevel(context);
                                    }

                                    Log.d("ESTACIONAADO", "1");

                                    SharedPreferences prefs =
                                            context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);

                                    Long ultimaActualizacionDePosicion = prefs.getLong("ultimaActualizacionDePosicion", -1);
                                    // Counts consecutive processed fixes that arrived within 15
                                    // minutes of the previous one; starts at 0 when absent.
                                    Long posOk = prefs.getLong("posicionesOK", 0);
                                    Date ahora = new Date();
                                    // 15 minutes is 900000 ms; a previous time of 10:00 and now
                                    // 10:05 gives 300000, so the count grows, while a gap of 20
                                    // minutes or no previous time (-1) resets it to 0.
                                    if ((ahora.getTime() - ultimaActualizacionDePosicion) < 1000 * 60 * 15 && ultimaActualizacionDePosicion != -1) {
                                        Log.d("ESTACIONAADO", "4");
                                        posOk = posOk + 1;
                                    } else {
                                        if (ultimaActualizacionDePosicion == -1) {
                                            Log.d("ESTACIONAADO", "5-NO HABIA ACTUALIZACION DE POS ANTERIOR");
                                        }
                                        Log.d("ESTACIONAADO", "5");
                                        posOk = 0L;
                                    }

                                    // commit writes synchronously, so the next fix of the same
                                    // batch reads the updated count and time at the start of its
                                    // own pass.
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("posicionesOK", posOk);
                                    editor.commit();

                                    editor = prefs.edit();
                                    // Stores the processing time rather than the fix time, so the
                                    // 15-minute window measures how often fixes reach this
                                    // receiver.
                                    editor.putLong("ultimaActualizacionDePosicion", ahora.getTime());
                                    editor.commit();


                                    // The count reaches 2 on the third fix processed without a
                                    // 15-minute gap, for example three deliveries five minutes
                                    // apart.
                                    if (posOk >= 2) {
                                        Log.d("ESTACIONAADO", "7");
                                        Boolean alarmaPuesta = prefs.getBoolean("alarmManagerEstacionado", false);
                                        // The stored flag keeps the alarm from being scheduled
                                        // again on later fixes once it has been set.
                                        if (!alarmaPuesta) {
                                            Log.d("ESTACIONAADO", "9");
                                            editor.putBoolean("alarmManagerEstacionado", true);
                                            editor.apply();
                                            // Get the alarm manager
                                            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                                            // Create a PendingIntent per the AlarmManager API
                                            Intent alarmIntent = new Intent(context, OnAlarmReceive.class);
                                            // Request code 0 and no flags identify this alarm
                                            // broadcast to OnAlarmReceive.
                                            alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

                                            // RTC_WAKEUP wakes the device; the first firing is now
                                            // and then every 600000 ms, that is 10 minutes.
                                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                                                    System.currentTimeMillis(),
                                                    1000 * 60 * 10, alarmPendingIntent);
                                            Log.d("OnAlarmReceive", "OnAlarmReceive DISPARO");

                                        } else {
                                            Log.d("ESTACIONAADO", "9-NO");
                                        }
                                    } else {
                                        Log.d("ESTACIONAADO", "7-NO");
                                    }

                                    Locationg l = null;
                                    l = new Locationg(UserPrefs.getInstance().getUsername(context),
                                            locations.get(i).getTime(),
                                            latitude.toString(),
                                            longitude.toString(),
                                            accuracyText);


                                    Locationg l2 = null;
                                    // This record carries the provider name in place of the
                                    // username and the fix time in seconds, for example
                                    // 1700000000123 ms becomes 1700000000.
                                    l2 = new Locationg(provider,
                                            locations.get(i).getTime()/1000,
                                            latitude.toString(),
                                            longitude.toString(),
                                            accuracyText);


                                    // History writes need a group because the group id is part of
                                    // the database path.
                                    if(UserPrefs.getInstance().getUserGroup(context)!=null) {
                                        SharedPreferences prefsLocator =
                                                context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
                                        Date ahora2 = new Date();
                                        Long ultimaActualizacionDePosicion2 = ultimaActualizacionEntregaAnterior; // the previous delivery: times stored during this batch are ignored


                                        // The gap is in milliseconds, so any delivery more than 45
                                        // ms after the previous one passes, as does the very first
                                        // one, marked by -1.
                                        if (((ahora2.getTime() - ultimaActualizacionDePosicion2) > 45)
                                                || (ultimaActualizacionDePosicion2 == -1)) {

                                            // Defaults to false, so history is stored only after
                                            // this preference has been turned on.
                                            Boolean almacenarhistorial = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE)
                                                    .getBoolean("almacenarhistorial",false);

                                            if (almacenarhistorial) {
                                                //FIREBASE WRITE server
                                                dbReference = FirebaseDatabase.getInstance().getReference();
                                                // push().getKey() generates a new unique,
                                                // time-ordered child key locally; the write below
                                                // then stores the record under that key.
                                                String reference = dbReference.child("groups-locations-by-user").
                                                        child(UserPrefs.getInstance().getUserGroup(context)).
                                                        child(UserPrefs.getInstance().getUserId(context)).push().getKey();
                                                try {
                                                    dbReference.child("groups-locations-by-user").
                                                            child(UserPrefs.getInstance().getUserGroup(context)).
                                                            child(UserPrefs.getInstance().getUserId(context)).
                                                            child(reference).setValue(l2);
                                                } catch (Exception e) {
                                                    // A failed write is logged and reported as an event,
                                                    // but the success event below is still sent.
                                                    e.printStackTrace();
                                                    Amplitude.getInstance().logEvent("LocationUpdatesBroadcastReceiver_bd_FB_CatchBUG_setValue(locs)");
                                                }
                                                Amplitude.getInstance().logEvent("LUBR_FBDBW_1");
                                                Log.d("LUBroadcastReceiver", "CONSUMOFBDB  FBDBTW LUBR_FBDBW_1 ->" + (ahora2.getTime() - ultimaActualizacionDePosicion2));
                                            }else{
                                                Log.d("LUBroadcastReceiver","Almacenamiento de historial no habilitado");
                                            }

                                        }
                                    }else{
                                        // Reached when the user has no group, in which case the
                                        // history write is skipped.
                                        Amplitude.getInstance().logEvent("LUBR_User.getInstance().getGroup(context)!=null");
                                    }

                                } else {
                                    Amplitude.getInstance().logEvent("LUBR_User.getInstance().getUsername(context)==null");
                                }


                    }
                }
            }
        } else {
            Log.i("LUBroadcastReceiver", "compartirUbicacion NO");
            if(intent==null){
                Amplitude.getInstance().logEvent("LUBR_intent==null");
            }
        }
    }


}
