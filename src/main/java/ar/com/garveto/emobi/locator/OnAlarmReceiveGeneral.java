/*
 * Periodic alarm receiver with three checks. If more than a day has passed since the last stamped
 * time, it refreshes the FCM token and sends it to the server. On low battery it notifies every
 * stored group once per low-battery episode. It then starts LocationUpdatesServiceGeneralPL if
 * location permission is held and sharing is not turned off. State is shared through
 * PreferencesStore keys.
 */
package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.amplitude.api.Amplitude;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.PositionTracker;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

public class OnAlarmReceiveGeneral extends BroadcastReceiver {


    /**
     * Reads the sticky ACTION_BATTERY_CHANGED intent; passing a null receiver only returns it and
     * registers nothing. Example: level 45 and scale 100 give 45. With no intent, both values are
     * -1, so the result is 100.
     */
    public static int batteryLevel(Context c) {
        Intent batteryIntent = c.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        return (int) (((float) level / (float) scale) * 100.0f);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("OnAlarmReceiveGeneral", "OnAlarmReceiveGeneral INICIO");

        PreferencesStore ps = new PreferencesStore();

        Date ahora = new Date();
        Long currentTimeLong = ahora.getTime();
        Long ultimoRecibido = ps.getComunLong(context, "ultimoSondeoRecibido");

        // 86400000 ms is 24 hours. The token is re-sent and the stamp moved to now, so this runs
        // at most once per day of alarms.
        if ((currentTimeLong - ultimoRecibido) > 86400000) {

            Amplitude.getInstance().logEvent("OnAlarmReceiveGeneral_ultimoSondeoRecibidoVencido");

            ps.putComun(context, "tokenfcm", FirebaseInstanceId.getInstance().getToken());
            new EmobiApiHelper().sendFcmTokenUpdate(context, "ultimoSondeoRecibidoVencido");
            ps.putComunLong(context, "ultimoSondeoRecibido", currentTimeLong);
        }


        int porcentaje = batteryLevel(context);


        Log.d("OnAlarmReceiveGeneral", "OnAlarmReceiveGeneral bateria->" + porcentaje + " %");

        // At 10 % or above, the else branch resets the alert marker.
        if (porcentaje < 10) {
            Log.d("OnAlarmReceiveGeneral", "OnAlarmReceiveGeneral bateria<10");


            // "error" means no alert is outstanding. Example: at 9 % an alert is sent and "9" is
            // stored. At 8 % nothing is sent. Back at 12 % the marker resets to "error", so the
            // next drop below 10 alerts again.
            if (ps.getComun(context, "enAlertaBateria").equalsIgnoreCase("error")) {
                Log.d("OnAlarmReceiveGeneral", "OnAlarmReceiveGeneral bateria<10 enAlertaBateria==error");
                ps.putComun(context, "enAlertaBateria", String.valueOf(porcentaje));

                GroupStore gs = new GroupStore();
                String grupolista = gs.listGroups(context);
                EmobiApiHelper emobi = new EmobiApiHelper();

                // An empty group list still splits into one empty element, so the loop runs once
                // with an empty group id.
                for (Integer i = 0; i < grupolista.split(",").length; i++) {

                    // For each group, shows a local low-battery notification and posts event code
                    // "210" with the battery percentage to the group's tokens.
                    emobi.showNewMemberNotification(context, context.getString(R.string.low_battery), porcentaje + " % ", String.valueOf(ahora.getTime()), grupolista.split(",")[i], UserPrefs.getInstance().getUserId(context));
                    String tokens = gs.generateTokens(context, grupolista.split(",")[i]);
                    emobi.postGroupEvent(context, grupolista.split(",")[i], tokens, "210", grupolista.split(",")[i], String.valueOf(porcentaje), "");

                }

            } else {
                Log.d("OnAlarmReceiveGeneral", "OnAlarmReceiveGeneral bateria<10 enAlertaBateria!=error");
            }
        } else {
            Log.d("OnAlarmReceiveGeneral", "OnAlarmReceiveGeneral bateria>10 enAlertaBateria!=error");
            ps.putComun(context, "enAlertaBateria", "error");
        }
        // Stamped on every run, whether or not any branch above did anything.
        ps.putComun(context, "ultimo_onalarmreceivegeneral", String.valueOf(ahora.getTime()));

        PositionTracker tracker = new PositionTracker();
        tracker.logMessage(context, "FlujoPL [ PosOK -1 ] OnAlarmReceiveGeneral ##################################");


        EmobiApiHelper helper = new EmobiApiHelper();


        // Sharing is treated as on unless "configCompartirUbicacionGeneral" is exactly "no",
        // ignoring case.
        if (helper.checkLocationPermission(context) && (!ps.getComun(context, "configCompartirUbicacionGeneral").equalsIgnoreCase("no"))) {


            Log.d("OnAlarmReceiveGeneral", "MonitoreoLoc lanzo LocationUpdatesServiceGeneralPL");
            Intent unintencitooo = new Intent(context, LocationUpdatesServiceGeneralPL.class);
            // API 26 and up must use startForegroundService for a service started from a
            // background receiver.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                context.startForegroundService(unintencitooo);

            } else {

                context.startService(unintencitooo);


            }

        } else {
            Log.d("OnAlarmReceiveGeneral", "FlujoPL [ PosSit XXX ] [ PosOK -1 ] OnAlarmReceiveGeneral no tengo permisos GPS");
        }
    }


}
