/*
 * Form POST for the chat send. It holds the TokenCompleteListener that built it and the Firebase
 * id token, and its body takes tokens and data from that listener.
 */
package ar.com.garveto.emobi.locator.models;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class FcmPostRequest extends StringRequest {
    final TokenCompleteListener this$1;


    final String val$token;

    FcmPostRequest(TokenCompleteListener listener, int method, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String token) {
        super(method, url, responseListener, errorListener);
        this.this$1 = listener;

        this.val$token = token;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        // Volley calls getParams when building the body. The keys match the map sender's post:
        // token, tokenFCM, data, and l, the device language code such as "es".
        params.put("token", this.val$token);

        params.put("tokenFCM", this.this$1.tokens);
        params.put("data", this.this$1.data);

        String locale = Locale.getDefault().getLanguage();
        params.put("l", locale);
        Log.d("FCMchat", "tokenFCM:" + this.this$1.tokens);
        Log.d("FCMchat", "data:" + this.this$1.data);
        return params;
    }
}
