/*
 * Both send paths end at the server, not at FCM directly. The one-argument send hands off to
 * FcmGroupSender. The token send needs a signed-in Firebase user, fetches a refreshed id token,
 * and only in that callback builds a form POST on the shared Volley queue. Outcomes are only
 * logged and reported to Amplitude; nothing is returned or retried, so callers cannot learn
 * whether a message went out.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amplitude.api.Amplitude;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sends FCM data through the server. With only the data it goes to every device of the group
 * (FcmGroupSender); with a device token it goes to that one device, posted like
 * MyFirebaseMessagingService.sendFcmToServer: a fresh id token, then "token", "tokenFCM", "data"
 * and "l" to <url_base>/usuarios/apilocator/sendfcm.
 */
public class FcmSender {

    /**
     * Created lazily by getRequestQueue and kept for the life of the process; the synchronized
     * getter keeps two first callers from building two queues.
     */
    private static RequestQueue sRequestQueue;

    /** One queue, built on first use and shared by the FCM senders, AutoCodeEntry, RequestDetailActivity and EmobiApiHelper.postWithRetry. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (sRequestQueue == null) {
            // Built on the application context so the static queue does not hold on to whichever
            // activity asked first.
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    public void send(Context context, String data) {
        new FcmGroupSender().sendToGroup(context, data);
    }

    public void send(final Context context, final String tokenFCM, final String data) {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user there is no id token to authorize the request, so the message
        // is dropped with only a log line.
        if (currentUser == null) {
            Log.d("FcmSender", "send sin usuario, no envio");
            return;
        }
        final RequestQueue requestQueue = getRequestQueue(context);
        final String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/usuarios/apilocator/sendfcm";
        // Passing true forces a token refresh, so every send waits for a token round trip before
        // the POST is queued.
        currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (!task.isSuccessful()) {
                    Amplitude.getInstance().logEvent("FcmSender_getToken_fallo");
                    return;
                }
                final String idToken = task.getResult().getToken();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server answers with text; a null reply, or one containing "error" in
                        // any letter case, counts as a failure even when the HTTP status was a
                        // success.
                        if (response == null || response.toLowerCase().contains("error")) {
                            Log.d("FcmSender", "send error:" + response);
                            Amplitude.getInstance().logEvent("FcmSender_EnviarFCM_vol_err");
                        } else {
                            Log.d("FcmSender", "send OK:" + response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("FcmSender", "send Error.Response " + error.toString());
                        Amplitude.getInstance().logEvent("FcmSender_EnviarFCM_vol_err");
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("token", idToken);
                        params.put("tokenFCM", tokenFCM);
                        params.put("data", data);
                        // Language code of the device locale, for example "es" for a Spanish
                        // locale.
                        params.put("l", Locale.getDefault().getLanguage());
                        return params;
                    }
                };
                // A 20000 ms timeout with 0 retries: a request that times out is abandoned after
                // one attempt.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);
            }
        });
    }
}
