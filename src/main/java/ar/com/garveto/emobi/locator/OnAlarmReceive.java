/*
 * Alarm receiver that checks for lack of movement. It reads the last position update time from
 * "LOCATOR_PREFS". If that time is more than nine minutes old, it cancels the alarm and clears
 * both the stored parked flag and the parked condition. It then backdates "estacionadoDesde" by
 * the threshold and restarts LocationUpdatesService3.
 */
package ar.com.garveto.emobi.locator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import java.util.Date;

public class OnAlarmReceive extends BroadcastReceiver {


    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    @Override
    public void onReceive(Context context, Intent intent) {


        Log.i("onAlarmReceive", "onAlarmReceive!!!!!!!");

        //////////BLOQUE PARA CREAR VERIFICADOR DE ESTACIONAMIENTO por tiempo sin movimiento

        SharedPreferences misdatos = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        // -1 means no position update has been saved yet.
        Long ultimaZonaActualizada_ = misdatos.getLong("ultimaActualizacionDePosicion", -1);

        Date hoy = new Date();

        // 9 × 60 × 1000 = 540000 ms.
        final Long estacionadoTiempoMilis = 540000L;//540000 = 9 minutos

        // The -1 guard is needed because now minus -1 would always exceed the threshold. Example:
        // last update 600000 ms ago gives 600000 > 540000, so this branch runs.
        if (((hoy.getTime() - ultimaZonaActualizada_) > estacionadoTiempoMilis) && (ultimaZonaActualizada_ != -1)) {

            Log.d("ESTACIONAADO", "100");

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent alarmIntenten2 = new Intent(context, OnAlarmReceive.class);
            // The PendingIntent wraps the intent this receiver was given. cancel removes any alarm
            // registered with a matching PendingIntent.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmManager.cancel(alarmIntent);

            SharedPreferences.Editor editorestado_ = misdatos.edit();
            editorestado_.putBoolean("alarmManagerEstacionado", false);
            editorestado_.apply();

            LocatorDataStore b = new LocatorDataStore();
            // Writes the "estacionado" condition as false for the current user id.
            b.escribirCondicion(context, UserPrefs.getInstance().getUserId(context), "estacionado", false);

            // Records the start of the still period as now minus the threshold. Example: now =
            // 1000000 stores 460000.
            editorestado_.putLong("estacionadoDesde", (hoy.getTime()) - estacionadoTiempoMilis);
            // The editor is reused after apply; commit writes this extra value synchronously.
            editorestado_.commit();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                context.startForegroundService(new Intent(context, LocationUpdatesService3.class));

            } else {

                context.startService(new Intent(context, LocationUpdatesService3.class));


            }

        } else {

            Log.d("ESTACIONAADO", "100-NO");
        }
        ////////FIN DE BLOQUE PARA CREAR VERIFICADOR DE ESTACIONAMIENTO

    }


}
