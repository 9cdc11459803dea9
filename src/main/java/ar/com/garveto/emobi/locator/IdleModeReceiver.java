/*
 * Broadcast receiver that writes a debug log line for any intent it receives and reads nothing
 * from the context or the intent.
 */
package ar.com.garveto.emobi.locator;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class IdleModeReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("IdleModeReceiver","HOLA");

    }

}
