/*
 * Receives the result of the Firebase ID-token request made by deleteBillService. On success it
 * posts that token to the server's borrarcompra endpoint through the service's Volley queue. The
 * response and error listeners it creates hold a reference back to it so they can stop the same
 * service. A failed token request stops the service at once.
 */
package ar.com.garveto.emobi.locator.services;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;

import ar.com.garveto.emobi.locator.models.PreferencesStore;

import java.util.HashMap;
import java.util.Map;

class DeleteBillCompletionListener implements OnCompleteListener<GetTokenResult>
{
    /**
     * This service supplies the context for reading url_base and is the one stopped when the
     * exchange ends.
     */
    final deleteBillService service;
    /**
     * deletePurchase creates this queue; the request runs only once it is added here.
     */
    final RequestQueue queue;

    DeleteBillCompletionListener(deleteBillService main, deleteBillService service, RequestQueue queue)
    {
        this.service = service;
        this.queue = queue;
    }

    @Override
    public void onComplete(@NonNull Task<GetTokenResult> task)
    {
        if (task.isSuccessful())
        {
            String token = task.getResult().getToken();
            // url_base comes from the stored preferences, falling back to the built-in host, with
            // the endpoint path appended.
            StringRequest postRequest
                      = new StringRequest(
                      Request.Method.POST,
                      new PreferencesStore().getComunOrDefault(service, "url_base", "https://api.service.example") + "/usuarios/apilocator/borrarcompra",
                      new DeleteBillResponseListener(this),
                      new DeleteBillErrorListener(this)
            )
            {
                @Override
                protected Map<String, String> getParams()
                {

                    // Volley calls this when it builds the form body, so the token is the only
                    // field sent.
                    Map<String, String> params = new HashMap<>();
                    params.put("token", token);
                    Log.d("deleteBillService", "zxcv informo compra a borrar al servidor");
                    return params;
                }
            };
            // A 20000 ms timeout with zero retries means the request is tried once, so the backoff
            // multiplier has no effect.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                      20000,
                      0,
                      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(postRequest);
        }
        else
        {
            // Without a token no request is made, so the service is stopped here.
            service.stopSelf();
        }
    }
}
