/*
 * Handles the server's reply to the chat POST. A null reply, a reply containing "error", and any
 * other reply each report through AuthorizedAccounts with the listener's idProceso and "4", and
 * each logs its own analytics event. Only the error case also writes an AuthorizedAccounts log
 * entry.
 */
package ar.com.garveto.emobi.locator.models;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

class SendResponseListener implements Response.Listener<String> {
    final TokenCompleteListener this$1;

    SendResponseListener(TokenCompleteListener listener) {
        this.this$1 = listener;
    }

    @Override
    public void onResponse(String response) {
        // A null reply is reported with the fixed text "response==null"; there is no retry.
        if (response == null) {
            new AuthorizedAccounts().checkAuthorizedAccounts("1", this.this$1.idProceso, "4", "response==null", this$1.context);
            Bundle bundle = new Bundle();
            bundle.putString("error", "error en respuesta");
            com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMs_vol_null");
        } else {
            Log.d("FCMchat", "EnviarFCMs Response" + response);
            if (response != null) {
                // toLowerCase makes the match ignore case, unlike the map sender's check, and the
                // text may appear anywhere: a reply such as {"msg":"no error"} counts as a
                // failure.
                if (response.toLowerCase().contains("error")) {
                    new AuthorizedAccounts().checkAuthorizedAccounts("1", this.this$1.idProceso, "4", "response.error:" + response, this$1.context);
                    new AuthorizedAccounts().logEvent("FCM", "EnviarFCMs FCM ERROR:" + response);
                    Log.d("FCMchat", "EnviarFCMs FCM ERROR:" + response);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("error", "error en respuesta");
                    JSONObject data = new JSONObject();
                    try {
                        data.put("response", response);
                    } catch (JSONException e) {

                    }
                    com.amplitude.api.Amplitude.getInstance().logEvent("FCMchat_EnviarFCMs_vol_err", data);
                } else {
                    // FCM OK
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("na", "na");

                    com.amplitude.api.Amplitude.getInstance().logEvent("FCMchat_EnviarFCMs_OK");

                    Log.d("FCMchat", "EnviarFCMs FCM envio OK");

                    // The full reply is passed on, prefixed with "response.OK:", so the success
                    // report carries the server's text.
                    new AuthorizedAccounts().checkAuthorizedAccounts("1", this.this$1.idProceso, "4", "response.OK:" + response, this$1.context);
                }

                Log.d("FCMchat", "EnviarFCMs FCM Response:" + response);
            }
        }

    }
}
