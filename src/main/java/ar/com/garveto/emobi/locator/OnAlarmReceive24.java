/*
 * Logs that the alarm fired, and logs a second "NO" line when the string resource test is not "si"
 * in any case; nothing else is done.
 */
package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnAlarmReceive24 extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            Log.d("OnAlarmReceive24","OnAlarmReceive24 INICIO");

        if(!context.getString(R.string.test).equalsIgnoreCase("si")) {
            Log.d("OnAlarmReceive24","OnAlarmReceive24 NO");
        }
    }


}
