/*
 * Handles a successful borrarcompra reply: the body is checked for the word error and logged, and
 * in every case the service is stopped.
 */
package ar.com.garveto.emobi.locator.services;

import android.util.Log;

import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;

import com.android.volley.Response;

class DeleteBillResponseListener implements Response.Listener<String>
{
    final DeleteBillCompletionListener completionListener;

    DeleteBillResponseListener(DeleteBillCompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    @Override
    public void onResponse(String response)
    {
        if (response != null)
        {
            Log.d("deleteBillService", "zxcv Response" + response);
            // The word error in any letter case anywhere in the body, for example "{status:
            // ERROR}", counts as a server-side failure and is recorded through AuthorizedAccounts
            // as well as logged.
            if (response.toLowerCase().contains("error"))
            {
                (new AuthorizedAccounts()).logEvent("zxcv deletebillService", "billService response ERROR:" + response);
                Log.d("deleteBillService", "zxcv deletebillService response ERROR:" + response);

            } else
            {
                Log.d("deleteBillService", "zxcv deletebillService response OK:" + response);
            } // OK
        } // de response != null

        // This runs for null, error and OK bodies alike, so one reply ends the service.
        completionListener.service.stopSelf();
    }
}
