/*
 * Reports a purchased subscription to the server once a fresh Firebase ID token is obtained.
 * onCreate starts registerPurchase, which posts the subscription fields stored in the LOCATOR
 * preferences, together with the user's group, to registrarcompra. A reply without the word error
 * sets subscriptionInformada. Every reply, and every failure to get a token, stops the service.
 * onStartCommand, which follows onCreate, is what puts the service in the foreground.
 */
package ar.com.garveto.emobi.locator.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import ar.com.garveto.emobi.locator.LocationUpdatesService2;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Servicio de billing que informa al servidor
 */
public class billService extends Service {

    public billService() {
    }

    /**
     * Build a notification instance that will be used as the foreground
     * service notification.
     *
     * @return Notification for the foreground service
     */
    private Notification buildNotification() {
        final PendingIntent pendingIntent = PendingIntent.getService(
                this,
                /* requestCode */
                0,
                new Intent(this, LocationUpdatesService2.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        final Intent aIntent = new Intent(this, SplashActivity.class);
        final PendingIntent pIntent = PendingIntent.getActivity(
                this,
                /* requestCode */
                0,
                aIntent,
                /* flags */
                0);
        // This pre-O notification has two actions: one opens SplashActivity, and the other starts
        // LocationUpdatesService2 through a service PendingIntent labelled with the
        // default_web_client_id string.
        return new NotificationCompat.Builder(this)
                .addAction(R.drawable.bubble_mask, getString(R.string.accept), pIntent)
                .addAction(R.mipmap.ic_launcher, getString(R.string.default_web_client_id), pendingIntent)
                .setContentText("eMobi")
                  .setContentTitle("eMobi")
                  .setOngoing(true)
                  .setPriority(Notification.PRIORITY_HIGH)
                  .setSmallIcon(R.mipmap.ic_launcher)
                  .setTicker("eMobi")
                  .setWhen(System.currentTimeMillis())
                  .build();

    }

    private void startForegroundWithChannel() {
        // Channels exist only from API 26; older versions get buildNotification from
        // onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "ar.com.garveto.emobi.locator.billService";
            String channelName = "eMobi";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                      .setOngoing(true)
                      .setSmallIcon(R.drawable.logo16x16)
                      .setContentTitle("eMobi")
                      .setPriority(NotificationCompat.PRIORITY_HIGH)
                      .setCategory(Notification.CATEGORY_SERVICE)
                      .build();

            // 321456 is the notification id; deleteBillService uses the same id, so their
            // foreground notifications replace each other.
            startForeground(321456,notification);
        }
    }

    /**
     * context builds the queue and reads url_base, and service is the instance stopped; onCreate
     * passes the application context and this.
     */
    public void registerPurchase(Context context,billService service) {
        RequestQueue queue = Volley.newRequestQueue(context);
        // getIdToken(true) forces a fresh token from Firebase rather than a cached one; it needs a
        // signed-in user.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                       @Override
                       public void onComplete(@NonNull Task<GetTokenResult> task) {
                           if(task.isSuccessful()) {
                               String token = task.getResult().getToken();
                               // The request posts to url_base from preferences, or the built-in
                               // host, plus /usuarios/apilocator/registrarcompra.
                               StringRequest postRequest = new StringRequest(Request.Method.POST, new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.service.example") + "/usuarios/apilocator/registrarcompra",
                                         new Response.Listener<String>()
                                         {
                                             @Override
                                             public void onResponse(String response) {
                                                 if (response != null) {
                                                     Log.d("billService", "Response" + response);
                                                     // A reply containing error in any letter case counts
                                                     // as rejected: it is logged and sent to
                                                     // AuthorizedAccounts, and subscriptionInformada is
                                                     // left unchanged.
                                                     if (response.toLowerCase().contains("error")) {
                                                         (new AuthorizedAccounts()).logEvent("billService", "billService response ERROR:" + response);
                                                         Log.d("billService", "zxcv billService response ERROR:" + response);
                                                     } else {
                                                         Log.d("billService", "zxcv billService response OK:" + response);
                                                         // apply writes in the background; this flag records
                                                         // that the server has accepted the purchase report.
                                                         SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
                                                         SharedPreferences.Editor ed = prefs.edit();
                                                         ed.putBoolean("subscriptionInformada", true);
                                                         ed.apply();
                                                     } // OK
                                                 } // de response != null
                                                 // Reached for null, rejected and accepted replies,
                                                 // so one reply ends the service.
                                                 service.stopSelf();

                                             }
                                         },
                                         new Response.ErrorListener()
                                         {
                                             @Override
                                             public void onErrorResponse(VolleyError error) {
                                                 Log.d("billService","zxcv Error.Response: "+ error.toString());
                                                 if(error != null){
                                                     NetworkResponse r = error.networkResponse;
                                                     // Only an error that carries an HTTP response stops
                                                     // the service; a failure without one, such as a
                                                     // timeout, is only logged and the service keeps
                                                     // running.
                                                     if(r!= null){
                                                         Log.d("billService","zxcv Error.Response statusCode: " + String.valueOf(error.networkResponse.statusCode));
                                                         Log.d("billService","zxcv Error.Response body: " + new String(error.networkResponse.data, StandardCharsets.UTF_8));
                                                         (new AuthorizedAccounts()).logEvent("billService", "billService Response.ErrorListener():"+error);
                                                         service.stopSelf();
                                                     }
                                                 }
                                             }
                                         }
                                )
                                {
                                    @Override
                                    protected Map<String, String> getParams()
                                    {
                                        // Volley calls getParams when it builds the body, so the
                                        // values are read at send time. A missing key becomes an
                                        // empty string, and a missing purchase time becomes 0,
                                        // sent as "0".
                                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
                                        String subscriptionSKU = prefs.getString("subscriptionSKU", "");
                                        String subscriptionOrderID = prefs.getString("subscriptionOrderID", "");
                                        String subscriptionPurchaseToken = prefs.getString("subscriptionPurchaseToken", "");
                                        String subscriptionSignature = prefs.getString("subscriptionSignature", "");
                                        long subscriptionPurchaseTime = prefs.getLong("subscriptionPurchaseTime", 0L);
                                        Map<String, String>  params = new HashMap<>();
                                        params.put("token", token);
                                        params.put("subscriptionSKU",subscriptionSKU);
                                        params.put("subscriptionOrderID",subscriptionOrderID);
                                        params.put("subscriptionPurchaseToken",subscriptionPurchaseToken);
                                        params.put("subscriptionSignature",subscriptionSignature);
                                        params.put("subscriptionPurchaseTime",String.valueOf(subscriptionPurchaseTime));
                                        //Grupo
                                        params.put("group", UserPrefs.getInstance().getUserGroup(getApplicationContext().getApplicationContext()));
                                        Log.d("billService","zxcv informo compra a servidor");
                                        return params;
                                    }
                                };
                               // A single attempt with a 20000 ms timeout; with zero retries the
                               // backoff multiplier has no effect.
                               postRequest.setRetryPolicy(new DefaultRetryPolicy(
                                         20000,
                                         0,
                                         DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                               queue.add(postRequest);
                           } else {
                               // A failed token request sends nothing and ends the service.
                               service.stopSelf();
                           }
                       }
                   }

                );
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("billService","zxcv billService!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The work starts in onCreate, before onStartCommand brings the service to the foreground;
        // the token and the request complete later, so onCreate returns at once.
        registerPurchase(getApplicationContext(),this);
    }


    @Override
    public void onDestroy(){
        // The Volley queue is local to registerPurchase, so nothing is cancelled here, and a
        // request already queued can still deliver its reply.
        Log.d("billService", "onDestroy()...");


    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i("billService", "onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(321456, buildNotification());
        }
        // With START_NOT_STICKY, a killed service is not recreated, so an unreported purchase
        // waits for the next explicit start.
        return START_NOT_STICKY;
    }
}
