/*
 * Receives the Firebase id token requested by FcmGroupSender and, on success, queues the chat POST
 * on the RequestQueue it was given. FcmPostRequest, SendResponseListener and SendErrorListener all
 * get this object and read its final fields when they run: the send's idProceso, context, token
 * list and payload.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

class TokenCompleteListener implements com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult> {

    final String idProceso;
    final Context context;
    final String tokens;
    final String data;
    final RequestQueue requestQueue;


    TokenCompleteListener(FcmGroupSender sender, String idProceso, Context context, String tokens, String data, RequestQueue requestQueue) {
        this.idProceso = idProceso;
        this.context = context;
        this.tokens = tokens;
        this.data = data;
        this.requestQueue = requestQueue;
    }

    @Override
    public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.GetTokenResult> task) {
        // Progress goes to AuthorizedAccounts with idProceso: "3" right after the request is
        // queued, and "2" when the token task failed, in which case nothing is sent.
        if (task.isSuccessful()) {
            String idToken = task.getResult().getToken();

            Request postRequest
                    = new FcmPostRequest(this,
                    Request.Method.POST,
                    new PreferencesStore().getComunOrDefault(context, "url_base", "https://www.push-backend.example") + "/usuarios/fcmchat/sendfcms",
                    new SendResponseListener(this), new SendErrorListener(this), idToken);
            // The 20000 ms timeout with no retries means one slow or failed attempt goes straight
            // to SendErrorListener.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(postRequest);
            new AuthorizedAccounts().checkAuthorizedAccounts("1", idProceso, "3", "add(postRequest)", context);
        } else {
            new AuthorizedAccounts().checkAuthorizedAccounts("1", idProceso, "2", "getToken->task NOT Successful", context);
        }

    }
}
