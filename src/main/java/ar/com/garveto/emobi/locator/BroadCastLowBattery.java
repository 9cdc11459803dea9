package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FcmSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadCastLowBattery extends BroadcastReceiver {

    /**
     * Reads the sticky battery broadcast by registering a null receiver. The result is level/scale
     * as a truncated percentage, for example level 37 of scale 50 gives 74.
     */
    public static int getBatteryLevel(Context mContext) {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.getApplicationContext().registerReceiver(null, ifilter);
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        float batteryPct = level / (float) scale;
        int percentage = (int) (batteryPct * 100);
        return percentage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only ACTION_BATTERY_LOW is handled; the action is compared ignoring case.
        if (Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(intent.getAction())) {
            Log.e("LOWBATTERY", "GOT LOW BATTERY WARNING");

            SharedPreferences sharedPref = context.getSharedPreferences(
                    "LOCATOR", Context.MODE_PRIVATE);


            // -1 means no warning was stored yet. Warnings are throttled to one per 15 minutes,
            // which is 900000 ms.
            Long milisegundosRecepcionUltimoBatteryLow = sharedPref.getLong("ultimoBateryLow", -1);
            Date horaActual = new Date();

            if (horaActual.getTime() - milisegundosRecepcionUltimoBatteryLow > 15 * 60 * 1000 ||
                    milisegundosRecepcionUltimoBatteryLow == -1) {


                // The timestamp is saved before anything is sent, so a failed send still counts
                // toward the throttle.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putLong("ultimoBateryLow", horaActual.getTime());
                editor.commit();

                GroupStore gs = new GroupStore();

                String blist = gs.listGroups(context);

                // The group list is comma-separated names, or the string "error". When groups
                // exist, each gets a "210" packet with the current level, and the method returns.
                // The push message and the "178" packet are sent only on "error".
                if (!blist.equalsIgnoreCase("error")) {

                    EmobiApiHelper httpHelper = new EmobiApiHelper();
                    // The list is split again on each pass and for each use. Every split gives the
                    // same array, so index j lines up across them.
                    for (Integer j = 0; j < blist.split(",").length; j++) {

                        String key = gs.generateTokens(context, blist.split(",")[j]);

                        httpHelper.postGroupEvent(
                                context, blist.split(",")[j], key, "210", blist.split(",")[j],
                                String.valueOf(getBatteryLevel(context)), "");

                    }
                    return;
                }


                JSONObject data = new JSONObject();
                String mensajeNotificacion;

                try {

                    data.put("subtipo", "22");
                    FcmTokenManager2 tm = new FcmTokenManager2();
                    data.put("mitoken", tm.getPref(context, "tokenActual"));
                    mensajeNotificacion = UserPrefs.getInstance().getUsername(context) + ": " + context.getString(R.string.low_battery) + " !";
                    data.put("mensaje", mensajeNotificacion);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                Amplitude.getInstance().logEvent("BATTERY_LOW");

                FcmSender fcmSender = new FcmSender();
                fcmSender.send(context, data.toString());

                horaActual = new Date();

                EmobiApiHelper httpHelper = new EmobiApiHelper();
                httpHelper.sendContact(context, "0", "178");


            }

        }
    }
}
