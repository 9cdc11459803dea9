/*
 * Handles a failed chat POST. It reports the error through AuthorizedAccounts with the listener's
 * idProceso and the codes "1" and "4", logs it to Logcat and AuthorizedAccounts, and sends an
 * analytics event holding the error text.
 */
package ar.com.garveto.emobi.locator.models;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

class SendErrorListener implements Response.ErrorListener {
    final TokenCompleteListener this$1;

    SendErrorListener(TokenCompleteListener listener) {
        this.this$1 = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        new AuthorizedAccounts().checkAuthorizedAccounts("1", this.this$1.idProceso, "4", "response.onErrorResponse:" + error.toString(), this$1.context);
        Log.d("FCMchat", "EnviarFCMs Error.Response" + error.toString());
        new AuthorizedAccounts().logEvent("FCM", "EnviarFCMs Volley ERROR:" + error);
        Bundle bundle = new Bundle();
        bundle.putString("error", error.toString());
        JSONObject data = new JSONObject();
        try {
            data.put("response", error.toString());
        } catch (JSONException e) {

        }
        // The event name is shared with error replies in SendResponseListener, so transport
        // failures and error replies count together.
        com.amplitude.api.Amplitude.getInstance().logEvent("FCMchat_EnviarFCMs_vol_err", data);
    }
}
