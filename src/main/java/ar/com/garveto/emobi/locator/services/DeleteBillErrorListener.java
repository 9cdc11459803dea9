/*
 * Handles a failed borrarcompra request. It logs the status and body, records an event through
 * AuthorizedAccounts and stops the service reached through the completion listener.
 */
package ar.com.garveto.emobi.locator.services;

import android.util.Log;

import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

class DeleteBillErrorListener implements Response.ErrorListener
{
    /**
     * Gives access to the service that must be stopped.
     */
    final DeleteBillCompletionListener completionListener;

    DeleteBillErrorListener(DeleteBillCompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        Log.d("deleteBillService", "zxcv Error.Response: " + error.toString());
        if (error != null)
        {
            NetworkResponse r = error.networkResponse;
            // Only an error that carries an HTTP response, such as a 4xx or 5xx status, stops the
            // service; an error without one, such as a timeout, is only logged.
            if (r != null)
            {
                Log.d("deleteBillService", "zxcv Error.Response statusCode: " + String.valueOf(error.networkResponse.statusCode));
                // The body bytes are decoded as UTF-8 for the log.
                Log.d("deleteBillService", "zxcv Error.Response body: " + new String(error.networkResponse.data, StandardCharsets.UTF_8));
                (new AuthorizedAccounts()).logEvent("deletebillService", "billService Response.ErrorListener():" + error);
                completionListener.service.stopSelf();
            }
        }
    }
}
