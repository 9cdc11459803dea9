/*
 * Handles the broadcast that reports which app the user picked from a share chooser, read from
 * Intent.EXTRA_CHOSEN_COMPONENT. It logs that app's package and class to Amplitude twice: once as
 * the event "CA_envio_codigo_app" and once as user properties stamped with today's date. It then
 * stores the date and class name through LocatorDataStore.
 */
package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amplitude.api.Amplitude;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra must be present, because the next line calls getPackageName on it with no null
        // check and would throw.
        ComponentName clickedComponent = (ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        Log.d("CodeActivity","clickedComponent->"+clickedComponent.getPackageName());

        JSONObject analyticConfig=new JSONObject();
        try {
            analyticConfig.put("PackageName",clickedComponent.getPackageName());
            analyticConfig.put("ClassName",clickedComponent.getClassName());
        } catch (JSONException e) {

        }
        Amplitude.getInstance().logEvent("CA_envio_codigo_app", analyticConfig);

        if(clickedComponent.getClassName().toString().equalsIgnoreCase("com.whatsapp.ContactPicker")){

        }

        Date hoy=new Date();
        // Uses the pattern "yyyy-MM-dd" with the default locale, so several sends on one day store
        // the same date string.
        SimpleDateFormat formatohoy = new SimpleDateFormat("yyyy-MM-dd");
        String fechastringreg=formatohoy.format(hoy);

        JSONObject analyticEnvioCodigo=new JSONObject();
        // If a put fails, the exception is ignored and the properties are still sent with whatever
        // keys were already added.
        try {
            analyticEnvioCodigo.put("Envio_codigo_app_package",clickedComponent.getPackageName());
            analyticEnvioCodigo.put("Envio_codigo_app_classname",clickedComponent.getClassName());
            analyticEnvioCodigo.put("Envio_codigo_app_fecha",fechastringreg);
        } catch (JSONException e) {

        }

        Amplitude.getInstance().setUserProperties(analyticEnvioCodigo);

        LocatorDataStore ds=new LocatorDataStore();
        ds.escribirComun(context,"enviocodigofecha",String.valueOf(fechastringreg));
        ds.escribirComun(context,"enviocodigoapp",clickedComponent.getClassName());

    }
}
