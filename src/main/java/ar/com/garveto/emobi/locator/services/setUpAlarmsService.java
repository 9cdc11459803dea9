/*
 * A started Android service that, when created, promotes itself to the foreground with an ongoing
 * notification, logs, and then asks to stop. On Android O and later it first registers a
 * notification channel and builds the notification against it. On older versions it uses a
 * notification built without a channel. onStartCommand only logs and returns START_NOT_STICKY.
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

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.SplashActivity;

public class setUpAlarmsService extends Service {

    /**
     * Tag built from the simple class name, so every log line from this service carries the
     * service's own name.
     */
    private static final String logTag = setUpAlarmsService.class.getSimpleName();

    // the service is not restarted by the system if it gets killed
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand");
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }



    @Override
    public void onCreate() {
        // Notification channels exist only from Android O, so the API level picks which way the
        // foreground notification is built.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            // Same id as the channel path, so both branches post the foreground notification under
            // one id.
            startForeground(1234056748, buildNotification() );
        }
        Log.i(logTag, "setup Alarms!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Stop is requested right after going foreground, so the service's work is limited to this
        // setup and logging during creation.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy()...");
    }

    private Notification buildNotification() {

        final Intent notificationIntent = new Intent(this, setUpAlarmsService.class);
        notificationIntent.putExtra("ar.com.garveto.emobi.locator.started_from_notification", true);
        PendingIntent.getService(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent notIntent = new Intent(this, SplashActivity.class);
        PendingIntent.getActivity(this, 0, notIntent, 0);


        // Built without a channel id, which pre-O devices accept; setOngoing keeps the user from
        // swiping it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentText("")
                .setContentTitle("eMobi AS")
                .setOngoing(true) // permanent notification
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("")
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }


    private void startForegroundWithChannel() {
        // Repeated version guard keeps the O-only channel classes from being reached on older
        // devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String mChannelID = "ar.com.garveto.emobi.locator.setUpAlarmsService";
            CharSequence name = "eMobi";

            // IMPORTANCE_NONE lets the service run in the foreground while this channel's
            // notifications are hidden from the user.
            NotificationChannel mChannel = new NotificationChannel(mChannelID, name, NotificationManager.IMPORTANCE_NONE);

            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager mNotificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.createNotificationChannel(mChannel);

            // The channel id must match the one just registered, or Android O and later will not
            // post this notification.
            Notification not = new NotificationCompat.Builder(this, mChannelID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.logo16x16)
                    .setContentTitle("eMobi")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(1234056748, not);
        }
    }
}
