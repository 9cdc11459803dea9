/*
 * Keeps the app running as a foreground service whose notification offers map and chat actions,
 * and stops itself when no Firebase user is signed in. onCreate goes foreground, checks the
 * sign-in and starts a background HandlerThread. onDestroy clears that thread's Handler, quits its
 * looper and broadcasts an in-package action so a receiver can start the service again. Clients
 * bind through LocalBinder, and onUnbind returning true lets them re-bind through onRebind.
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
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.MessageActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Foreground service de eMobi; se detiene si no hay usuario logueado.
 */

public class LocationUpdatesService extends Service {

    /**
     * This tag labels the log lines and also names the handler thread.
     */
    private static final String TAG = LocationUpdatesService.class.getSimpleName();
    /**
     * The same binder instance goes to every client; it carries no methods, so binding yields only
     * a connection.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Set again each time checkLoggedIn runs.
     */
    private FirebaseAuth auth;

    /**
     * Bound to the thread started in onCreate; onDestroy expects it to be set.
     */
    private Handler handler;

    public LocationUpdatesService() {
    }

    /**
     * Build a notification instance that will be used as the foreground
     * service notification.
     *
     * @return Notification for the foreground service
     */
    private Notification buildNotification() {
        final Intent intent = new Intent(this, LocationUpdatesService.class);
        intent.putExtra("ar.com.garveto.emobi.locator.started_from_notification", true);
        final PendingIntent pendingIntent = PendingIntent.getService(this,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent mapaIntent = new Intent(this, SplashActivity.class);
        mapaIntent.putExtra("tipo", "todo");
        Intent todoIntent = new Intent(this, SplashActivity.class);
        todoIntent.putExtra("tipo", "eventos");
        Intent chatIntent = new Intent(this, SplashActivity.class);
        chatIntent.putExtra("tipo", "chat");
        Intent mapIntent = new Intent(this, SplashActivity.class);
        Intent iMsg = new Intent(this, MessageActivity.class);
        // PendingIntents are matched ignoring extras. The three SplashActivity intents with
        // request code 0 resolve to one PendingIntent, and flags 0 keep the extras of whichever
        // was created first.
        PendingIntent iTodo = PendingIntent.getActivity(this, 0, mapaIntent, 0);
        PendingIntent iEventos = PendingIntent.getActivity(this, 0, todoIntent, 0);
        PendingIntent iChat = PendingIntent.getActivity(this, 0, chatIntent, 0);
        PendingIntent iMapa = PendingIntent.getActivity(this, 3, mapIntent, 0);
        PendingIntent iMessage = PendingIntent.getActivity(this, 0, iMsg, 0);
        // This pre-O notification has two actions: the map action opens SplashActivity through
        // request code 3, and the chat action opens MessageActivity.
        return new NotificationCompat.Builder(this)
                .addAction(R.drawable.ic_toggle_star_24, getString(R.string.mapa), iMapa)
                .addAction(R.drawable.ic_toggle_star_24, getString(R.string.chat), iMessage)
                .setContentText("")
                        .setContentTitle("eMobi...")
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker("")
                        .setWhen(System.currentTimeMillis())
                        .build();

    }

    private void startForegroundWithChannel() {
        // Below API 26 nothing happens here; callers use buildNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "ar.com.garveto.emobi.locator.LocationUpdatesService";
            String channelName = "eMobi";
            // An existing channel with this id is kept as it is, so calling this on every start
            // adds no second channel.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Intent mapaIntent = new Intent(this, SplashActivity.class);
            mapaIntent.putExtra("tipo", "todo");
            Intent todoIntent = new Intent(this, SplashActivity.class);
            todoIntent.putExtra("tipo", "eventos");
            Intent chatIntent = new Intent(this, SplashActivity.class);
            chatIntent.putExtra("tipo", "chat");
            Intent mapIntent = new Intent(this, SplashActivity.class);
            Intent iMsg = new Intent(this, MessageActivity.class);
            // The same extras-ignoring match applies here, so the three with request code 0 also
            // share one PendingIntent.
            PendingIntent iTodo = PendingIntent.getActivity(this, 0, mapaIntent, 0);
            PendingIntent iEventos = PendingIntent.getActivity(this, 0, todoIntent, 0);
            PendingIntent iChat = PendingIntent.getActivity(this, 0, chatIntent, 0);
            PendingIntent iMapa = PendingIntent.getActivity(this, 3, mapIntent, 0);
            PendingIntent iMessage = PendingIntent.getActivity(this, 0, iMsg, 0);
            Notification notification =
                      new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setOngoing(true)
                                .setSmallIcon(R.drawable.logo16x16)
                                .setContentTitle("eMobi...")
                                .setOngoing(true)
                                .addAction(R.drawable.ic_toggle_star_24, getString(R.string.mapa), iMapa)
                                .addAction(R.drawable.ic_toggle_star_24, getString(R.string.chat), iMessage)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .build();
            // 12345678 is this service's notification id; a later call with the same id replaces
            // the shown notification.
            startForeground(12345678, notification);
        }
    }

    /**
     * This is public so it can be run again; it only requests a stop, and the caller continues
     * after stopSelf returns.
     */
    public void checkLoggedIn() {
        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            // stopSelf only requests the stop; onCreate carries on, and onDestroy runs afterwards.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        // The service goes foreground first, so it is promoted before the sign-in check can stop
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(12345678, buildNotification());
        }
        checkLoggedIn();
        // The thread is created even when the sign-in check asked to stop, so onDestroy finds a
        // handler and looper to shut down.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        NotificationManager mNotificationManager =
                  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Pending work is dropped before the looper quits, and quitting ends the thread started in
        // onCreate.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        // The receiver matches only on this action string, and setPackage keeps the broadcast
        // inside this app.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("YouWillNeverKillMe");
        sendBroadcast(broadcastIntent.setPackage(getPackageName())); // to ServiceDestroyReceiver, which starts this service again
        Log.d(TAG, "onDestroy()...");
    }

    @Override
    public void onRebind(final Intent intent) {
        Log.i(TAG, "in onRebind()");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.i(TAG, "onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(12345678, buildNotification());
        }
        // With START_NOT_STICKY, the system does not recreate the service on its own after its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Log.i(TAG, "Last client unbound from service");
        // Ensures onRebind() is called when a client re-binds.
        return true;
    }

    /**
     * An empty binder type; clients get no reference to the service through it.
     */
    public class LocalBinder extends Binder {
    }

}
