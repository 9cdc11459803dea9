package ar.com.garveto.emobi.locator.models;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Completion callback for the id token task. FcmPostRequest and both response listeners read its
 * fields back through this$1.
 */
class TokenCompleteListener implements c.e.b.b.l.d_2<com.google.firebase.auth.u> {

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
    public void onComplete(@NonNull c.e.b.b.l.i_2<com.google.firebase.auth.u> task) {
        if (task.u()) {
            String idToken = task.q().f();

            Request postRequest
                    = new FcmPostRequest(this,
                    Request.Method.POST,
                    "https://www.push-backend.example/usuarios/fcmchat/sendfcms",
                    new SendResponseListener(this), new SendErrorListener(this), idToken);
            // With 0 retries Volley sends the POST once. After 20000 ms without a reply it hands a
            // TimeoutError to SendErrorListener instead of resending.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(postRequest);
            // The third argument follows the stage in this flow: "2" when the token task fails,
            // "3" once queued, "4" from the response listeners. Queuing is asynchronous, so "3" is
            // recorded before any reply.
            new AuthorizedAccounts().checkAuthorizedAccounts("1", idProceso, "3", "add(postRequest)", context);
        } else {
            new AuthorizedAccounts().checkAuthorizedAccounts("1", idProceso, "2", "getToken->task NOT Successful", context);
        }

    }
}
