/*
 * Tells the server, through its borrarcompra endpoint, that the subscription purchase was removed.
 * onCreate calls deletePurchase, which asks Firebase for a fresh ID token and hands the result to
 * DeleteBillCompletionListener. That listener posts the token, and DeleteBillResponseListener and
 * DeleteBillErrorListener stop this service when the exchange ends. onStartCommand puts the
 * service in the foreground under the same notification id as billService.
 */
package ar.com.garveto.emobi.locator.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ar.com.garveto.emobi.locator.LocationUpdatesService2;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.SplashActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Servicio que le avisa al servidor que se borró la suscripción
 */
public class deleteBillService extends Service {

    public deleteBillService() {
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
        // This pre-O notification mirrors billService's: one action opens SplashActivity and the
        // other starts LocationUpdatesService2.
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
            String NOTIFICATION_CHANNEL_ID = "ar.com.garveto.emobi.locator.deleteBillService";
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

            // billService uses the same id, so while both are in the foreground their
            // notifications replace each other.
            startForeground(321456,notification);
        }
    }

    /**
     * A new queue is created on each call and kept by the listener, which adds the request once
     * the token arrives.
     */
    public void deletePurchase(Context context, deleteBillService service) {
        RequestQueue queue = Volley.newRequestQueue(context);
        // getIdToken(true) forces a token refresh, and the listener receives both success and
        // failure.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                    .addOnCompleteListener(new DeleteBillCompletionListener(this, service, queue));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Log.d("deleteBillService","zxcv deleteBillService!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // The work starts before onStartCommand makes the service foreground; deletePurchase
        // returns before the token arrives.
        deletePurchase(getApplicationContext(),this);
    }


    @Override
    public void onDestroy() {
        // Nothing is cancelled here, so a request still in the queue can deliver its reply after
        // this.
        Log.d("deleteBillService", "onDestroy()...");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i("deleteBillService", "onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(321456, buildNotification());
        }
        // With START_NOT_STICKY, the system does not recreate the service after it is killed.
        return START_NOT_STICKY;
    }
}
