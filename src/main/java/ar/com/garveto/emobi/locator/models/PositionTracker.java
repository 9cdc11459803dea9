/*
 * Tracks whether the device is moving or parked, keeping that state in SharedPreferences flags. It
 * buffers each recorded fix as a compact single-quoted JSON-like string keyed by epoch seconds.
 * onLocationUpdate is the entry point. It compares each fix with the previous position or with the
 * averaged parked position, calls recordLocation to write "M", "iE" or "fE" records, updates the
 * estacionado, posible_parada and posible_arranque flags, and arms the next alarm through
 * scheduleNextAlarm. When parking starts, preparePostData packs the buffer into one JSON body
 * grouped by day and by shared-group list, and that body is posted. parseDownloadedBatch stores
 * another user's downloaded batch and announces it on EventBus. analyzeRefreshVsEvent demotes a
 * stored parked event once a refreshed position is far from it.
 */
package ar.com.garveto.emobi.locator.models;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import ar.com.garveto.emobi.locator.OnAlarmReceiveGeneral;
import ar.com.garveto.emobi.locator.R;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the two alarm handles, all persistent state lives in SharedPreferences, so the fresh
 * instances created per call all see the same tracking state.
 */
public class PositionTracker {

    /**
     * Every scheduleNextAlarm call rebuilds both before using them, so no other method has to set
     * them first.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    /**
     * Writes one record into posiciones_buffer under its epoch-seconds key; commit() writes
     * synchronously, and a second record for the same second replaces the first.
     */
    private void savePosition(Context context, String timestamp, String json) {
        SharedPreferences prefs = context.getSharedPreferences("posiciones_buffer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(timestamp, json);
        editor.commit();
    }

    /**
     * Writes a comma-separated parking line into estacionamientos_buffer under the given key; a
     * repeated key overwrites the earlier line.
     */
    private void saveParking(Context context, String timestamp, String info) {
        SharedPreferences prefs = context.getSharedPreferences("estacionamientos_buffer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(timestamp, info);
        editor.commit();
    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent, which registerReceiver returns without
     * registering anything when the receiver is null, and turns level over scale into a
     * percentage.
     */
    public static int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        // Float division keeps the fraction before scaling: level 37 with scale 50 gives 0.74 *
        // 100 = 74, and the int cast truncates any remainder.
        return (int) (((float) level / (float) scale) * 100.0f);
    }

    /**
     * Takes an epoch-seconds key, multiplies it by 1000 and formats the calendar day as yyyyMMdd
     * in the default time zone, so "86400" is read as 86400000 ms, one day after the epoch. A
     * non-numeric key throws NumberFormatException, and none of the callers here catch it.
     */
    private String dayFromMillis(String millis) {
        long timestamp = Long.valueOf(millis) * 1000;
        Date date = new Date(timestamp);
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    /**
     * Returns the literal "error" when no record exists for the key; the fE branch of
     * recordLocation tests for exactly that string.
     */
    private String loadPosition(Context context, String timestamp) {
        SharedPreferences prefs = context.getSharedPreferences("posiciones_buffer", Context.MODE_PRIVATE);
        return prefs.getString(timestamp, "error");
    }

    /**
     * Public write path for a new record; recordLocation uses it for each fix, while the fE
     * rewrite calls savePosition directly.
     */
    public void storePosition(Context context, String timestamp, String json) {
        savePosition(context, timestamp, json);
    }

    /**
     * Checks another user's refreshed position against that user's stored event. Only type "300"
     * events are tested, with the same 125 m radius that onLocationUpdate uses while parked.
     */
    public void analyzeRefreshVsEvent(Context context, String userId, String refreshLat, String refreshLng) {
        Double arrivalToleranceMeters = Double.valueOf(125);
        PreferencesStore preferencesStore = new PreferencesStore();
        
        if (preferencesStore.getEventoTipo(context, userId).equalsIgnoreCase("300")) {
            LatLng eventLocation = parseLatLng(preferencesStore.getEventoLat(context, userId), preferencesStore.getEventoLon(context, userId));
            LatLng refreshLocation = parseLatLng(refreshLat, refreshLng);
            
            // parseLatLng returns null for coordinates that don't parse, so an event or refresh
            // holding "error" values leaves the event type unchanged.
            if (eventLocation != null && refreshLocation != null) {
                double distanceBetween = SphericalUtil.computeDistanceBetween(eventLocation, refreshLocation);
                
                // Example: a refresh 200 m from the event exceeds 125, so the type becomes "600";
                // at 80 m the parked event is kept and only logged.
                if (distanceBetween > arrivalToleranceMeters) {
                    Log.d("PosicionesPL", "eventox analizoRefrescoVSEvento SACO DE ESTACIONADO 300->600 uid:" + userId + " distancia:" + distanceBetween);
                    preferencesStore.setEventoTipo(context, userId, "600", false);
                } else {
                    Log.d("PosicionesPL", "eventox analizoRefrescoVSEvento CONFIRMO DE ESTACIONADO uid:" + userId + " distancia:" + distanceBetween);
                }
            }
        }
    }

    /**
     * The header fields are read in the order useridh, iddia, grupo, posiciones. A JSONException
     * on any of them skips the rest, which keep their "error" default and still become part of the
     * storage keys below.
     */
    public void parseDownloadedBatch(Context context, String batchData) {
        String track = "error";
        String userId = "error";
        String day = "error";
        String groupId = "error";
        JSONObject jArray;

        Log.d("PosicionesPL", "PosThitorialBajar recibo cadena-->" + batchData);

        try {
            jArray = new JSONObject(batchData);
            Log.d("PosicionesPL", "PosThitorialBajar valuesJSO-->" + jArray.toString());

            Log.d("PosicionesPL", "PosThitorialBajar useridh-->" + jArray.get("useridh").toString());
            userId = jArray.get("useridh").toString();

            Log.d("PosicionesPL", "PosThitorialBajar iddia-->" + jArray.get("iddia").toString());
            day = jArray.get("iddia").toString();

            groupId = jArray.get("grupo").toString();
            Log.d("PosicionesPL", "PosThitorialBajar posiciones-->" + jArray.get("posiciones").toString());
            track = jArray.get("posiciones").toString();

        } catch (JSONException e) {
            Log.d("PosicionesPL", "PosThitorialBajar JSONException-->" + e.toString());
        }

        PreferencesStore preferencesStore = new PreferencesStore();
        // The raw batch is stored whole, keyed by group, user and day, and the time it was read,
        // in milliseconds, goes under the matching posiciones_ultimalectura_ key.
        preferencesStore.putComun(context, "posiciones_datos_" + groupId + "_" + userId + "_" + day, batchData);
        Date date = new Date();
        preferencesStore.putComun(context, "posiciones_ultimalectura_" + groupId + "_" + userId + "_" + day, String.valueOf(date.getTime()));

        // Subscribers receive the active group from PreferencesStore, not the grupo field parsed
        // above, joined with user and day as group_user_day.
        EventBus.getDefault().post(new StringPair("PosicionesPL->desarmarPost", preferencesStore.getGrupoActivo(context) + "_" + userId + "_" + day));

        // If posiciones was missing, track is still "error", the array parse fails, positionsArray
        // stays null and the loop below does not run.
        JSONArray positionsArray = null;
        try {
            positionsArray = new JSONArray(track);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each entry carries a paquete object whose keys are time stamps and whose values hold l
        // and o coordinates. This loop writes them to the log only. A malformed entry is skipped
        // without stopping the others.
        for (int i = 0; positionsArray != null && i < positionsArray.length(); i++) {
            try {
                Log.d("PosicionesPL", "PosThitorialBajar posiciones indice-->" + i + ")" + positionsArray.get(i).toString());
                JSONObject jsonObject = new JSONObject(positionsArray.get(i).toString());
                Log.d("PosicionesPL", "PosThitorialBajar LINEA-->" + jsonObject.toString());

                String myobj = jsonObject.get("paquete").toString();
                JSONObject myjson0 = new JSONObject(myobj);
                Log.d("PosicionesPL", "PosThitorialBajar PAQUETE-->" + myjson0.toString());

                Iterator<?> keys = myjson0.keys();

                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    Log.d("PosicionesPL", "PosThitorialBajar PAQUETE KEY-->" + key);
                    Log.d("PosicionesPL", "PosThitorialBajar PAQUETE dataposicion-->" + myjson0.get(key));
                    // Re-parsing through toString() accepts the value whether it arrives as a
                    // nested object or as a JSON string.
                    JSONObject myjson1 = new JSONObject(myjson0.get(key).toString());
                    Log.d("PosicionesPL", "PosThitorialBajar dataposicion-->" + myjson1.toString());
                    Log.d("PosicionesPL", "PosThitorialBajar ##########################");
                    Log.d("PosicionesPL", "PosThitorialBajar time-->" + key);
                    Log.d("PosicionesPL", "PosThitorialBajar lat-->" + myjson1.get("l").toString());
                    Log.d("PosicionesPL", "PosThitorialBajar lon-->" + myjson1.get("o").toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reduces PowerManager state to one word. The checks run in sequence and each later match
     * overwrites the earlier one, so power save beats interactive, which beats idle. For example,
     * a screen-on device in power-save mode reports "powerSave".
     */
    public String getPowerState(Context context) {
        String powerState = "sinDatos";
        int currentApiVersion = Build.VERSION.SDK_INT;

        if (currentApiVersion > 22) {
            Log.d("PosicionesPL", "FlujoPL xFCMplt60 xccx SDK_INT > 22  sdk:" + currentApiVersion);
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager.isDeviceIdleMode()) {
                Log.d("PosicionesPL", "FlujoPL xFCMplt60 xccx isDeviceIdleMode");
                powerState = "idle";
            } else {
                powerState = "sinOpcion";
            }

            if (powerManager.isInteractive()) {
                Log.d("PosicionesPL", "FlujoPL xFCMplt60 xccx isInteractive");
                powerState = "interactive";
            }

            if (powerManager.isPowerSaveMode()) {
                Log.d("PosicionesPL", "FlujoPL xFCMplt60 xccx isPowerSaveMode");
                powerState = "powerSave";
            }

        } else {
            Log.d("PosicionesPL", "FlujoPL xFCMplt60 xccx SDK_INT <= 22  sdk:" + currentApiVersion);
        }

        //es solo para android 6.0 o superior. para versiones anteriores devuelve el vlor inicial de la variable sinDatos
        return powerState;
    }

    /**
     * Builds and buffers the record for one fix. For the parking codes iE and fE it also links the
     * parking's start and end records and writes parking lines. onLocationUpdate passes "M", "iE"
     * or "fE" as code.
     */
    public void recordLocation(Context context, Location location, String code) {
        String actualDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", (new Date()).getTime()).toString();

        // The key is the fix time in whole epoch seconds; preparePostData sorts and groups by it,
        // and dayFromMillis turns it into a day.
        long epochMillis = location.getTime();
        long epochSeconds = epochMillis / 1000;
        String epochSecondsStr = String.valueOf(epochSeconds);
        String keyTimestamp = epochSecondsStr;

        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        String accuracy = String.valueOf(location.getAccuracy());
        String speed = String.valueOf(location.getSpeed());

        String batteryLevel = String.valueOf(getBatteryLevel(context));

        // bssid and SSID come from the current Wi-Fi connection; the record gets only the bssid,
        // while parking lines get both.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String bssid = wifiInfo.getBSSID();
        String wifiName = wifiInfo.getSSID();

        PreferencesStore preferencesStore = new PreferencesStore();
        String isStopped = preferencesStore.getComun(context, "estacionado");
        String isPossibleStop = preferencesStore.getComun(context, "posible_parada");
        String isPossibleRestart = preferencesStore.getComun(context, "posible_arranque");

        // Each flag is cut to its first two characters, so "si" and "no" pass whole and an unset
        // "error" becomes "er".
        String stateStopped = isStopped.substring(0, Math.min(actualDate.length(), 2));
        String statePossibleStop = isPossibleStop.substring(0, Math.min(isPossibleStop.length(), 2));
        String statePossibleRestart = isPossibleRestart.substring(0, Math.min(isPossibleRestart.length(), 2));

        String powerStatus = getPowerState(context);
        String gcp = listSharingGroups(context);
        // The power word is shortened the same way: "powerSave" gives "po", "interactive" gives
        // "in", "sinDatos" gives "si".
        String stateForDoze = powerStatus.substring(0, Math.min(powerStatus.length(), 2));

        // Field letters: k key, t code, e parked flag, p possible stop, a possible restart, n
        // power state, w bssid, l and o latitude and longitude, c accuracy, v speed, b battery,
        // gcp the sorted shared-group list, and x a '#' placeholder resolved below. Values are
        // wrapped in single quotes without escaping.
        String payloadJson = "{'k':'" + keyTimestamp
                + "','t':'" + code
                + "','e':'" + stateStopped
                + "','p':'" + statePossibleStop
                + "','a':'" + statePossibleRestart
                + "','n':'" + stateForDoze
                + "','w':'" + bssid
                + "','l':'" + latitude
                + "','o':'" + longitude
                + "','c':'" + accuracy
                + "','v':'" + speed
                + "','b':'" + batteryLevel
                + "','gcp':'" + gcp
                + "','x':'#'}";

        String logMessage = actualDate.toString() + ", situacion:" + code + ", estacionado:" + stateStopped
                + ", posible parada" + statePossibleStop
                + ", posible arranque:" + statePossibleRestart;

        Log.d("PosicionesPL", "FlujoPL MonitoreoLoc ALMACENO key:" + keyTimestamp + " valor A ALMACENAR:" + payloadJson);
        Log.d("PosicionesPL", "FlujoPL MonitoreoLoc ALMACENO key:" + keyTimestamp + " " + logMessage);
        Log.d("PosicionesPL", "FlujoPL MonitoreoLoc ALMACENO key: https://www.google.com/maps/search/?api=1&query=" + latitude + "," + longitude + " ");

        // fE fills x with the current parking id. iE keeps '#' until the later fE rewrites its
        // stored copy. Any other code drops the x field. replace() acts on every '#' in the
        // string.
        if (code.equalsIgnoreCase("fE")) {
            payloadJson = payloadJson.replace("#", preferencesStore.getComun(context, "estacionamientoActual"));
        } else if (code.equalsIgnoreCase("iE")) {
            // iE conserva el campo 'x' con el marcador '#'
        } else {
            payloadJson = payloadJson.replace(",'x':'#'", "");
        }

        // Must be stored before the iE branch below, which reads this same record back by its key.
        storePosition(context, keyTimestamp, payloadJson);

        if (code.equalsIgnoreCase("iE")) {
            // Parking line columns: local date, key, code, the three flags, SSID, bssid, full
            // power word, coordinates, accuracy, speed and battery.
            String parkingInfo = actualDate.toString() + "," + keyTimestamp + "," + code + "," + stateStopped + "," + statePossibleStop + "," + statePossibleRestart
                    + "," + wifiName + "," + bssid + "," + getPowerState(context) + "," + latitude + "," + longitude + "," + accuracy
                    + "," + speed + "," + batteryLevel;
            saveParking(context, keyTimestamp, parkingInfo);

            // estacionamientoActual becomes the parking id, which is the iE record's key.
            // estacionamientoActualPosicion keeps a copy of that record with x still '#', for fE
            // to use when loadPosition no longer finds it.
            preferencesStore.putComun(context, "estacionamientoActual", keyTimestamp);
            preferencesStore.putComun(context, "estacionamientoActualPosicion", getStoredPosition(context, dayFromMillis(keyTimestamp), preferencesStore.getComun(context, "estacionamientoActual")));
        }

        // On fE, the stored iE record is reloaded, its '#' is replaced by the parking id, and it
        // is written back under that id, so the start and end records both name the same parking
        // id.
        if (code.equalsIgnoreCase("fE")) {
            String actualParkingId = preferencesStore.getComun(context, "estacionamientoActual");
            String dayStamp = dayFromMillis(actualParkingId);
            String storedPosition = getStoredPosition(context, dayStamp, preferencesStore.getComun(context, "estacionamientoActual"));
            // loadPosition's "error" sentinel selects the saved copy instead of the buffered
            // record.
            String restoredPayplad = storedPosition.equalsIgnoreCase("error") ? preferencesStore.getComun(context, "estacionamientoActualPosicion") : storedPosition;
            restoredPayplad = restoredPayplad.replace("#", preferencesStore.getComun(context, "estacionamientoActual"));

            savePosition(context, preferencesStore.getComun(context, "estacionamientoActual"), restoredPayplad);

            String leapParkingInfo = actualDate.toString() + "," + preferencesStore.getComun(context, "estacionamientoActual") + "," + code + ","
                    + stateStopped + "," + statePossibleStop + "," + statePossibleRestart
                    + "," + wifiName + "," + bssid
                    + "," + getPowerState(context) + "," + latitude + "," + longitude + "," + accuracy + "," + speed + "," + batteryLevel;
            // The closing line is keyed by this fix's time but names the parking id in its second
            // column, so one parking yields a start line and an end line.
            saveParking(context, keyTimestamp, leapParkingInfo);
        }
    }

    /**
     * Looks the record up in posiciones_buffer by timestamp through loadPosition, giving "error"
     * when it is absent.
     */
    public String getStoredPosition(Context context, String dayStamp, String timestamp) {
        return loadPosition(context, timestamp);
    }

    /**
     * Builds the gcp field from the listGroups ids whose getSharesLocation answer isn't "no",
     * sorted numerically and comma-joined. Example: groups "12,3,7" with 7 answering "no" give
     * "3,12".
     */
    public String listSharingGroups(Context context) {
        Log.d("PosicionesPL", "listarGruposDondeCompartePosicion INICIO");
        GroupStore groupStore = new GroupStore();
        String allGroups = groupStore.listGroups(context);
        String sharedGroupsString = "";
        List<Integer> sharedGroupsList = new ArrayList<>();

        for (int cuentagrupos = 0; cuentagrupos < allGroups.split(",").length; cuentagrupos++) {
            String isSharing = groupStore.getSharesLocation(context, allGroups.split(",")[cuentagrupos]);

            if (!isSharing.equalsIgnoreCase("no")) {
                try {
                    // A group id that isn't an integer is printed and left out instead of failing
                    // the whole list.
                    Integer currentGroup = Integer.parseInt(allGroups.split(",")[cuentagrupos]);
                    Log.d("PosicionesPL", "listarGruposDondeCompartePosicion grupo:" + allGroups.split(",")[cuentagrupos] + " comparte->" + isSharing);
                    sharedGroupsList.add(currentGroup);
                } catch (NumberFormatException e) {
                    System.out.println("listarGruposDondeCompartePosicion Could not parse " + e);
                }
            } else {
                Log.d("PosicionesPL", "listarGruposDondeCompartePosicion grupo:" + allGroups.split(",")[cuentagrupos] + " NO comparte->" + isSharing);
            }
        }

        Log.d("PosicionesPL", "listarGruposDondeCompartePosicion antes-->" + sharedGroupsList.toString());
        // The numeric sort gives the same string for the same set of groups whatever their listing
        // order; this matters because preparePostData starts a new chunk whenever gcp changes.
        Collections.sort(sharedGroupsList);
        Log.d("PosicionesPL", "listarGruposDondeCompartePosicion despues-->" + sharedGroupsList.toString());

        // An empty list leaves the result as "", and a single group gives no comma.
        for (int k = 0; k < sharedGroupsList.size(); k++) {
            if (k == 0) {
                sharedGroupsString = String.valueOf(sharedGroupsList.get(k));
            } else {
                sharedGroupsString = sharedGroupsString + "," + sharedGroupsList.get(k);
            }
        }

        Log.d("PosicionesPL", "listarGruposDondeCompartePosicion resultado-->" + sharedGroupsString);
        return sharedGroupsString;
    }

    /**
     * Writes message at debug level under the PosicionesPL tag shared by every log line in this
     * class.
     */
    public void logMessage(Context context, String message) {
        Log.d("PosicionesPL", message);
    }

    /**
     *
     * Algoritmo principal.
     */
    public void onLocationUpdate(Context context, Location location) {

        // Runs on each location fix. While moving, two consecutive fixes within the threshold of
        // the previous position start parking; while parked, two consecutive fixes beyond it end
        // parking. posible_parada and posible_arranque mark the first fix of each pair. The
        // threshold is 125 m when parked and 75 m when moving. The next alarm fires after 30 s for
        // pending or reset steps, 2 min while moving and 5 min while parked.
        Long timeToNextAlarm = 0L;
        boolean retornoTemprano = false;
        String pos_ant_lat = "error";
        String pos_ant_lng = "error";
        String pos_estacionado_lat = "error";
        String pos_estacionado_lng = "error";
        String pos_estacionado_muestras = "error";
        String posibleParada = "error";
        String posibleArranque = "error";
        Double distanciaMaxima = 125.0;

        logMessage(context, "FlujoPL [ PosOK 0 ] INICIO posicion ##################################");

        // The alarm intent is prepared here too; scheduleNextAlarm builds the same one again
        // before arming.
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, OnAlarmReceiveGeneral.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        PreferencesStore preferencesStore = new PreferencesStore();
        pos_ant_lat = preferencesStore.getComun(context, "pos_ant_lat");
        pos_ant_lng = preferencesStore.getComun(context, "pos_ant_lng");
        pos_estacionado_lat = preferencesStore.getComun(context, "pos_estacionado_lat");
        pos_estacionado_lng = preferencesStore.getComun(context, "pos_estacionado_lng");
        pos_estacionado_muestras = preferencesStore.getComun(context, "pos_estacionado_muestras");

        String estadoEstacionado = preferencesStore.getComun(context, "estacionado");
        posibleParada = preferencesStore.getComun(context, "posible_parada");
        posibleArranque = preferencesStore.getComun(context, "posible_arranque");

        // The comparison ignores case; anything other than "si", including the unset "error",
        // counts as not parked.
        if (estadoEstacionado.equalsIgnoreCase("si")) {
            logMessage(context, "FlujoPL [ PosOK 233 ] estacionado==si");

            Double latEof = parseDoubleOrMinusOne(pos_estacionado_lat);
            Double lngEof = parseDoubleOrMinusOne(pos_estacionado_lng);
            Integer muestrasEof = parseIntOrMinusOne(pos_estacionado_muestras);

            // While parked, the reference point is the mean of the accumulated samples: sums -69.2
            // and -117.0 over 2 samples give -34.6, -58.5. A stored -1 and a parse failure both
            // come back as -1 and lead to the reset branch.
            if (latEof != -1 && lngEof != -1 && muestrasEof != -1) {
                logMessage(context, "FlujoPL [ PosOK 250 ] pos_estacionado!=error latM:" + latEof + " lngM:" + lngEof + " muestras:" + muestrasEof);
                // promedio de las muestras acumuladas mientras está estacionado
                pos_ant_lat = String.valueOf(latEof / muestrasEof);
                pos_ant_lng = String.valueOf(lngEof / muestrasEof);
            } else {
                logMessage(context, "FlujoPL [ PosOK 240 ] pos_estacionado==error");
                preferencesStore.putComun(context, "pos_ant_lat", String.valueOf(location.getLatitude()));
                preferencesStore.putComun(context, "pos_ant_lng", String.valueOf(location.getLongitude()));
                preferencesStore.putComun(context, "posible_parada", "no");
                preferencesStore.putComun(context, "posible_arranque", "no");
                preferencesStore.putComun(context, "estacionado", "no");
                retornoTemprano = true;
                scheduleNextAlarm(context, timeToNextAlarm);
            }
        } else {
            logMessage(context, "FlujoPL [ PosOK 266 ] estacionado==no");
            // Moving fixes use 75 m; parked ones keep the 125 m set at the start.
            distanciaMaxima = 75.0;
        }

        if (!retornoTemprano) {
            // First fix after a start or a reset: with nothing to compare against, this fix only
            // becomes the reference.
            if (pos_ant_lat.equalsIgnoreCase("error") || pos_ant_lng.equalsIgnoreCase("error")) {
                logMessage(context, "FlujoPL [ PosOK 300 ] pos_ant==error");

                preferencesStore.putComun(context, "pos_ant_lat", String.valueOf(location.getLatitude()));
                preferencesStore.putComun(context, "pos_ant_lng", String.valueOf(location.getLongitude()));

                retornoTemprano = true;
                scheduleNextAlarm(context, timeToNextAlarm);
            }

            if (!retornoTemprano) {
                LatLng llActual = new LatLng(location.getLatitude(), location.getLongitude());
                LatLng llAnterior = parseLatLng(pos_ant_lat, pos_ant_lng);
                Log.d("PosicionesPL", "FlujoPL [ PosOK 266 ] xLLanterior:-> https://www.google.com/maps/search/?api=1&query=" + llAnterior.latitude + "," + llAnterior.longitude + " ");
                Log.d("PosicionesPL", "FlujoPL [ PosOK 266 ] xLLactual:-> https://www.google.com/maps/search/?api=1&query=" + llActual.latitude + "," + llActual.longitude + " ");

                if (llAnterior != null) {
                    // SphericalUtil gives the great-circle distance in metres.
                    if (SphericalUtil.computeDistanceBetween(llActual, llAnterior) > distanciaMaxima) {
                        logMessage(context, "FlujoPL [ PosOK 400 ] >" + distanciaMaxima + "m valor:" + SphericalUtil.computeDistanceBetween(llActual, llAnterior));
                        if (estadoEstacionado.equalsIgnoreCase("si")) {
                            logMessage(context, "FlujoPL [ PosOK 1100 ] estacionado==si");

                            // A second consecutive far fix while parked confirms the departure.
                            if (posibleArranque.equalsIgnoreCase("si")) {
                                logMessage(context, "FlujoPL [ PosOK 1300 ] posible_arranque==si (confirmo arranque)");
                                // Recorded while estacionado is still "si", so the fE record's e
                                // field shows the parked state it closes.
                                recordLocation(context, location, "fE");
                                preferencesStore.putComun(context, "pos_ant_lat", String.valueOf(location.getLatitude()));
                                preferencesStore.putComun(context, "pos_ant_lng", String.valueOf(location.getLongitude()));
                                preferencesStore.putComun(context, "posible_arranque", "no");
                                preferencesStore.putComun(context, "estacionado", "no");

                                GeofenceManager myGFM = new GeofenceManager();
                                myGFM.verificarLugares(context, new LatLng(location.getLatitude(), location.getLongitude()));

                                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                                GroupStore grupoStore = new GroupStore();
                                String gruposDondeUsuarioEstaActivo = grupoStore.listGroups(context);

                                Date date = new Date();
                                CharSequence fechaparaTitulo = DateFormat.format("yyyy-MM-dd HH:mm:ss", date.getTime());

                                // Each group from listGroups gets a Moving notification and a
                                // "310" event carrying this fix and time, signed with the token
                                // generateTokens builds for that group.
                                for (Integer cuentagrupos = 0; cuentagrupos < gruposDondeUsuarioEstaActivo.split(",").length; cuentagrupos++) {
                                    String titulo = context.getString(R.string.Moving) + " " + fechaparaTitulo.toString();
                                    String text = context.getString(R.string.Moving) + " " + fechaparaTitulo.toString();

                                    emobiApiHelper.showNewMemberNotification(context, titulo, text, String.valueOf(date.getTime()), gruposDondeUsuarioEstaActivo.split(",")[cuentagrupos], UserPrefs.getInstance().getUserId(context));
                                    String token = grupoStore.generateTokens(context, gruposDondeUsuarioEstaActivo.split(",")[cuentagrupos]);
                                    emobiApiHelper.postGroupEvent(context, gruposDondeUsuarioEstaActivo.split(",")[cuentagrupos], token, "310", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(fechaparaTitulo.toString()));
                                }

                                //guardar el evento
                                preferencesStore.putComun(context, "evento_lat", String.valueOf(location.getLatitude()));
                                preferencesStore.putComun(context, "evento_lon", String.valueOf(location.getLongitude()));
                                preferencesStore.putComun(context, "evento_fecha_hora", String.valueOf(fechaparaTitulo.toString()));
                                preferencesStore.putComun(context, "evento_tipo", "310");

                                timeToNextAlarm = Long.valueOf(2);
                                scheduleNextAlarm(context, timeToNextAlarm);
                            } else {
                                // The first far fix while parked only raises posible_arranque and
                                // rechecks in 30 s; the parked state and the samples stay as they
                                // are.
                                logMessage(context, "FlujoPL [ PosOK 1200 ] posible_arranque==no => posible_arranque=si");
                                preferencesStore.putComun(context, "posible_arranque", "si");
                                scheduleNextAlarm(context, timeToNextAlarm);
                            }
                        } else {
                            // A moving fix beyond 75 m is recorded as "M", becomes the new
                            // previous position and cancels any pending stop.
                            logMessage(context, "FlujoPL [ PosOK 1000 ] estacionado==no en movimiento");
                            recordLocation(context, location, "M");
                            preferencesStore.putComun(context, "pos_ant_lat", String.valueOf(location.getLatitude()));
                            preferencesStore.putComun(context, "pos_ant_lng", String.valueOf(location.getLongitude()));
                            preferencesStore.putComun(context, "posible_parada", "no");

                            GeofenceManager myGFM = new GeofenceManager();
                            myGFM.verificarLugares(context, new LatLng(location.getLatitude(), location.getLongitude()));

                            timeToNextAlarm = Long.valueOf(2);
                            scheduleNextAlarm(context, timeToNextAlarm);
                        }
                    } else {
                        logMessage(context, "FlujoPL [ PosOK 500 ] <" + distanciaMaxima + "m valor:" + SphericalUtil.computeDistanceBetween(llActual, llAnterior));
                        if (estadoEstacionado.equalsIgnoreCase("si")) {
                            logMessage(context, "FlujoPL [ PosOK 600 ] estacionado==si");

                            double latM = 0;
                            double lngM = 0;

                            latM = parseDoubleOrMinusOne(pos_estacionado_lat);
                            lngM = parseDoubleOrMinusOne(pos_estacionado_lng);

                            // An unset sample count restarts accumulation from this fix, writing
                            // the count as 0.
                            if (pos_estacionado_muestras.equalsIgnoreCase("error")) {
                                logMessage(context, "FlujoPL [ PosOK 610 ] reseteo por pos_estacionado_muestras==error");
                                preferencesStore.putComun(context, "pos_estacionado_muestras", String.valueOf(0));
                                preferencesStore.putComun(context, "pos_estacionado_lat", String.valueOf(llActual.latitude));
                                preferencesStore.putComun(context, "pos_estacionado_lng", String.valueOf(llActual.longitude));
                            } else {
                                int muestrasOk = 0;
                                boolean posicionOk = false;
                                boolean todoOk = true;
                                try {
                                    muestrasOk = Integer.parseInt(pos_estacionado_muestras);
                                    posicionOk = true;
                                } catch (NumberFormatException e) {
                                    posicionOk = false;
                                    todoOk = false;
                                }

                                if (!posicionOk || latM == -1 || lngM == -1) {
                                    todoOk = false;
                                }

                                // Example: sums -34.6, -58.5 with count 1 and a fix at -34.6001,
                                // -58.5002 give sums -69.2001, -117.0002 and count 2.
                                if (todoOk) {
                                    logMessage(context, "FlujoPL [ PosOK 620 ] agrego muestra estando estacionado");
                                    latM += llActual.latitude;
                                    lngM += llActual.longitude;
                                    preferencesStore.putComun(context, "pos_estacionado_muestras", String.valueOf(muestrasOk + 1));
                                    preferencesStore.putComun(context, "pos_estacionado_lat", String.valueOf(latM));
                                    preferencesStore.putComun(context, "pos_estacionado_lng", String.valueOf(lngM));
                                } else {
                                    logMessage(context, "FlujoPL [ PosOK 630 ] error en posicionEstado o todoOk");
                                }
                            }

                            // A near fix cancels a pending departure, so a single far fix between
                            // near ones doesn't end parking.
                            preferencesStore.putComun(context, "pos_ant_lat", String.valueOf(location.getLatitude()));
                            preferencesStore.putComun(context, "pos_ant_lng", String.valueOf(location.getLongitude()));
                            preferencesStore.putComun(context, "posible_arranque", "no");

                            GeofenceManager myGFM = new GeofenceManager();
                            myGFM.verificarLugares(context, new LatLng(location.getLatitude(), location.getLongitude()));

                            timeToNextAlarm = Long.valueOf(5);
                            scheduleNextAlarm(context, timeToNextAlarm);
                        } else {
                            logMessage(context, "FlujoPL [ PosOK 700 ] estacionado==no");
                            // A second consecutive near fix while moving starts parking.
                            if (posibleParada.equalsIgnoreCase("si")) {
                                logMessage(context, "FlujoPL [ PosOK 900 ] posible_parada==si (inicio estacionamiento)");
                                // The flags change before recordLocation, so the iE record carries
                                // e "si" and p "no".
                                preferencesStore.putComun(context, "posible_parada", "no");
                                preferencesStore.putComun(context, "estacionado", "si");
                                recordLocation(context, location, "iE");
                                preferencesStore.putComun(context, "pos_estacionado_lat", String.valueOf(location.getLatitude()));
                                preferencesStore.putComun(context, "pos_estacionado_lng", String.valueOf(location.getLongitude()));
                                // The sample sums start from this single fix with count 1, which
                                // the averaging at the top of the next call divides by.
                                preferencesStore.putComun(context, "pos_estacionado_muestras", String.valueOf(1));
                                preferencesStore.putComun(context, "pos_ant_lat", String.valueOf(location.getLatitude()));
                                preferencesStore.putComun(context, "pos_ant_lng", String.valueOf(location.getLongitude()));

                                GeofenceManager myGFM = new GeofenceManager();
                                myGFM.verificarLugares(context, new LatLng(location.getLatitude(), location.getLongitude()));

                                timeToNextAlarm = Long.valueOf(5);
                                scheduleNextAlarm(context, timeToNextAlarm);

                                // Once the iE record is buffered, preparePostData packs the whole
                                // buffer and postPositionHistory sends it.
                                PositionTracker pm = new PositionTracker();
                                String postData = pm.preparePostData(context);
                                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                                emobiApiHelper.postPositionHistory(context, postData);

                                GroupStore grupoStore = new GroupStore();
                                String gruposDondeUsuarioEstaActivo = grupoStore.listGroups(context);

                                Date date = new Date();
                                CharSequence fechaparaTitulo = DateFormat.format("yyyy-MM-dd HH:mm:ss", date.getTime());

                                // Each group gets a Parked_since notification and a "300" event
                                // for this fix.
                                for (Integer cuentagrupos = 0; cuentagrupos < gruposDondeUsuarioEstaActivo.split(",").length; cuentagrupos++) {
                                    String titulo = context.getString(R.string.Parked_since) + " " + fechaparaTitulo.toString();
                                    String text = context.getString(R.string.Parked_since) + " " + fechaparaTitulo.toString();

                                    emobiApiHelper.showNewMemberNotification(context, titulo, text, String.valueOf(date.getTime()), gruposDondeUsuarioEstaActivo.split(",")[cuentagrupos], UserPrefs.getInstance().getUserId(context));
                                    String token = grupoStore.generateTokens(context, gruposDondeUsuarioEstaActivo.split(",")[cuentagrupos]);
                                    emobiApiHelper.postGroupEvent(context, gruposDondeUsuarioEstaActivo.split(",")[cuentagrupos], token, "300", String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), String.valueOf(fechaparaTitulo.toString()));
                                }

                                //guardar el evento
                                preferencesStore.putComun(context, "evento_lat", String.valueOf(location.getLatitude()));
                                preferencesStore.putComun(context, "evento_lon", String.valueOf(location.getLongitude()));
                                preferencesStore.putComun(context, "evento_fecha_hora", String.valueOf(fechaparaTitulo.toString()));
                                preferencesStore.putComun(context, "evento_tipo", "300");
                            } else {
                                logMessage(context, "FlujoPL [ PosOK 800 ] posible_parada==no ");
                                // The first near fix while moving only marks a possible stop;
                                // scheduleNextAlarm turns the 0 into a 30 s recheck.
                                preferencesStore.putComun(context, "posible_parada", "si");
                                timeToNextAlarm = Long.valueOf(0);
                                scheduleNextAlarm(context, timeToNextAlarm);
                            }
                        }
                    }
                }
            }
        }

        logMessage(context, "FlujoPL [ PosOK oo ] FIN posicion ##################################");
    }

    /**
     * Walks the buffered records in key order and splits them into chunks of consecutive records
     * that share a day and a gcp. It returns a JSON object with one entry per chunk, keyed
     * day_gcp_firstKey_lastKey. Each entry holds cga (the gcp), pt and ut (first and last keys)
     * and p (the chunk as a JSON string). The result is also saved as aapostData.
     */
    public String preparePostData(Context context) {
        PreferencesStore preferencesStore = new PreferencesStore();

        Map<String, ?> todoslosdatos = new HashMap<>();
        Integer index = 0;
        String primerKey = "";
        String ultimoKey = "";
        String gcpCabecerera = "";
        String gcpLinea = "";
        JSONObject paquete = new JSONObject();
        Integer flagSalidaControl = -2;
        String diaActualkeysc = "";
        JSONObject cuerpoDelPost = new JSONObject();

        SharedPreferences prefs = context.getSharedPreferences(
                "posiciones_buffer", Context.MODE_PRIVATE);
        todoslosdatos = prefs.getAll();
        // TreeMap orders the epoch-second keys as strings, which matches time order as long as all
        // keys have the same number of digits.
        Map<String, Object> treeMap = new TreeMap<String, Object>(todoslosdatos);

        // flagSalidaControl is -2 before the first record and -1 just after a chunk closes;
        // otherwise it counts records. index stays 0, so it only serves to leave those two states.
        for (final String str : treeMap.keySet()) {

            // A record that doesn't parse gets gcp "error", which is compared like any other group
            // list, so it splits chunks the same way.
            try {
                JSONObject juno = new JSONObject(treeMap.get(str).toString());
                gcpLinea = juno.get("gcp").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                gcpLinea = "error";
            }

            Log.d("PosicionesPL", "prepararPost LINEA contador:" + flagSalidaControl + " key:" + str + " diaActual:" + dayFromMillis(str) + " data:" + treeMap.get(str) );
            Log.d("PosicionesPL", "prepararPost LINEA gcp:" + gcpLinea );

            // The first record opens the first chunk and fixes the day and gcp it is compared
            // with.
            if(flagSalidaControl == -2 ){
                flagSalidaControl = index;
                primerKey = str;
                diaActualkeysc = dayFromMillis(str);
                Log.d("PosicionesPL","prepararPost DEBUGPQ INICIO 1 contador: " + flagSalidaControl + " diaActual:" + diaActualkeysc + " primerT:" + str + " primerT:" + str + " cga:" + gcpLinea );
                gcpCabecerera = gcpLinea;
            }
            else {
                // A change of day or of gcp closes the current chunk using the keys seen up to the
                // previous record. Example: a record with gcp "3" followed on the same day by one
                // with gcp "3,12" closes the first chunk before the new record is added.
                if(!diaActualkeysc.equalsIgnoreCase(dayFromMillis(str)) || !gcpCabecerera.equalsIgnoreCase(gcpLinea)){
                    //guardar el día
                    JSONObject dia = new JSONObject();

                    Log.d("PosicionesPL","prepararPost DEBUGPQ condicion dia:" + diaActualkeysc.equalsIgnoreCase(dayFromMillis(str)));
                    Log.d("PosicionesPL","prepararPost DEBUGPQ condicion comparte:" + gcpCabecerera.equalsIgnoreCase(gcpLinea));
                    Log.d("PosicionesPL", "prepararPost DEBUGPQ CAMBIO contador: " + flagSalidaControl + " diaActual:" + diaActualkeysc + " key2idDia(str):" + dayFromMillis(str) + " primerT:" + primerKey + " ultimoT:" + ultimoKey + " cga:" + gcpCabecerera + " estaLinea:" + gcpLinea);

                    try {
                        dia.put("cga", gcpCabecerera);
                        dia.put("pt", primerKey);
                        dia.put("ut", ultimoKey);
                        // The chunk is stored as a string, with every pair of backslash characters
                        // in it removed.
                        dia.put("p", paquete.toString().replace("\\\\", ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("PosicionesPL", "prepararPost CAMBIO DIA O CGA contador: " + flagSalidaControl + " diaActual:" + diaActualkeysc + " primerT:" + primerKey + " ultimoT:" + ultimoKey + " cga:" + gcpLinea + " paquete:" + paquete);
                    Log.d("PosicionesPL", "prepararPost dia queda:" + dia);

                    try {
                        // The entry key joins the day, gcp and first and last keys of the chunk
                        // being closed.
                        cuerpoDelPost.put( diaActualkeysc + "_" + gcpCabecerera + "_" + primerKey + "_" + ultimoKey ,dia);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("PosicionesPL", "prepararPost postData queda:" + cuerpoDelPost.toString());

                    //------- borrar paquete dentro del for porque ya se agregó a la salida
                    if(paquete.length() > 0){
                        // Empties the old object key by key, making at most as many removals as it
                        // had entries.
                        Iterator<?> keys2 = paquete.keys();
                        Integer idxCuentaPaquete = 0;
                        Integer maximo = paquete.length();

                        while( keys2.hasNext() ) {
                            if(idxCuentaPaquete < maximo){
                                paquete.remove(paquete.keys().next().toString());
                                idxCuentaPaquete++;
                            }
                            else {
                                break;
                            }
                        }
                    }
                    else {
                        Log.d("PosicionesPL", " prepararPost paquete ya vacío->" + paquete.toString());
                    }
                    Log.d("PosicionesPL", "prepararPost PAQUETE borrado:" + paquete.toString());

                    // -1 tells the step after the put below to open a fresh chunk.
                    flagSalidaControl = -1;

                    diaActualkeysc = dayFromMillis(str);
                    gcpCabecerera = gcpLinea;

                }
            }

            // The record is first added to the current object; when a chunk has just closed, that
            // object is replaced right after by one holding only this record.
            try {
                paquete.put(str, treeMap.get(str));
                Log.d("PosicionesPL", "prepararPost agrego str:" + str + "-->" + dayFromMillis(str));
            } catch (JSONException e) {
                Log.d("PosicionesPL", "prepararPost FALLO str:" + str + "-->" + dayFromMillis(str) + "-->" + e.toString());
                e.printStackTrace();
            }

            Log.d("PosicionesPL", "prepararPost paquete queda-> " + paquete.toString());


            // Opening a new chunk: this record becomes its first key and sets the day and gcp that
            // later records are compared with.
            if (flagSalidaControl == -1) {
                paquete = new JSONObject();
                try {
                    paquete.put(str, treeMap.get(str));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                diaActualkeysc = dayFromMillis(str);
                flagSalidaControl = index;
                Log.d("PosicionesPL", "prepararPost INICIO X contador: " + flagSalidaControl + " diaActual:" + diaActualkeysc + " primerT:" + str );
                primerKey = str;
                gcpCabecerera = gcpLinea;
            } else {
                flagSalidaControl++;
            }
            // ultimoKey trails the loop, so at a chunk change it still names the last record of
            // the closing chunk.
            ultimoKey = str;
        }
        // The last open chunk is written after the loop. With an empty buffer the loop never runs,
        // and the result holds a single "___" entry with empty cga, pt and ut and a p of "{}".
        JSONObject dia1 = new JSONObject();
        try {
            // cga here is the last record's gcp, which equals the open chunk's gcp because any
            // change would already have closed that chunk.
            dia1.put("cga", gcpLinea);
            dia1.put("pt", primerKey);
            dia1.put("ut", ultimoKey);
            dia1.put("p", paquete.toString().replace("\\\\", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("PosicionesPL", "prepararPost Agrego dia  a postData-> " + diaActualkeysc + ": " + dia1.toString() );

        try {
            cuerpoDelPost.put(diaActualkeysc + "_" + gcpCabecerera + "_" + primerKey + "_" + ultimoKey,dia1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        preferencesStore.putComun(context, "aapostData", cuerpoDelPost.toString());
        Log.d("PosicionesPL", "prepararPost SALIDA -> " + cuerpoDelPost.toString());

        return cuerpoDelPost.toString();
    }

    /**
     * Arms one RTC_WAKEUP broadcast to OnAlarmReceiveGeneral. The PendingIntent uses the same
     * request code and intent each time, so a new call replaces the previously set alarm instead
     * of adding another.
     */
    public void scheduleNextAlarm(Context context, Long minutes) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, OnAlarmReceiveGeneral.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        Long milisegundos = 0L;

        // Zero means 30 s; otherwise minutes become milliseconds, so 5 gives 5 * 60 * 1000 =
        // 300000 ms and 2 gives 120000 ms.
        if (minutes == 0) {
            milisegundos = (long) 30 * 1000;
        } else {
            milisegundos = minutes * 60 * 1000;
        }

        logMessage(context, "FlujoPL [ PosOK T ]--------> Próx OnAlarmReceive en " + minutes + " minutos");

        // From API 19 the system may defer set(), so setExact keeps the requested time; older
        // versions fire at the set() time.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milisegundos, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milisegundos, pendingIntent);
        }
    }

    /**
     * Returns null when either string isn't a number, as with the "error" default of unset
     * preferences; analyzeRefreshVsEvent tests for that null.
     */
    public LatLng parseLatLng(String latStr, String lngStr) {
        Boolean todoOk = true;
        double latD = 0, lngD = 0;

        try {
            latD = Double.parseDouble(latStr);
        } catch (NumberFormatException e) {
            todoOk = false;
        }

        try {
            lngD = Double.parseDouble(lngStr);
        } catch (NumberFormatException e) {
            todoOk = false;
        }

        if (todoOk) {
            return new LatLng(latD, lngD);
        } else {
            return null;
        }
    }

    /**
     * Returns -1 for text that isn't a number, so a stored -1 and a parse failure look the same to
     * onLocationUpdate.
     */
    Double parseDoubleOrMinusOne(String number) {
        Double result = -1d;
        try {
            result = Double.parseDouble(number);
        } catch (NumberFormatException e) { }
        return result;
    }

    /**
     * Returns -1 when the text isn't an integer, the marker onLocationUpdate's sample-count check
     * looks for.
     */
    Integer parseIntOrMinusOne(String number) {
        Integer result = -1;
        try {
            result = Integer.parseInt(number);
        } catch (NumberFormatException e) { }
        return result;
    }
}
