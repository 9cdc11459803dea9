/*
 * Runs as a short-lived foreground service that downloads photos for the members in the
 * comma-separated list stored under listaSeparadaPorComaUsuariosGrupo whose download state is
 * bajadaPendiente or error. onCreate first puts the service in the foreground. It then walks the
 * list and starts a Picasso load for each photo missing from the private image directory. It marks
 * the member as ok and stops itself. The loads finish after the service has stopped, so their
 * targets are kept in a static array. onStartCommand repeats the foreground step and returns
 * START_STICKY.
 */
package ar.com.garveto.emobi.locator.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PhotoLoader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Arrays;

/**
 * Servicio para fotos
 */
public class BajarFotoService extends Service {


    /**
     * Holds the Picasso targets so they stay strongly reachable while loads run, since Picasso
     * keeps only weak references to a Target. Static, because the service stops before the loads
     * end. Slots are indexed by the member's position in the
     * list, and the array grows when the list has more members.
     */
    static Target[] targets = new Target[50];

    public BajarFotoService() {
    }

    /**
     * Build a notification instance that will be used as the foreground
     * service notification.
     *
     * @return Notification for the foreground service
     */
    private Notification buildForegroundNotification() {
        final Intent intent = new Intent(this, BajarFotoService.class);
        intent.putExtra("ar.com.garveto.emobi.locator.started_from_notification", true);
        final PendingIntent pendingIntent = PendingIntent.getService(
                this,
                /* requestCode */
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent pIntent = PendingIntent.getActivity(
                this,
                /* requestCode */
                0,
                new Intent(this, SplashActivity.class),
                /* flags */
                0);


        // This builder takes no channel id and serves only below Android O, where channels do not
        // exist; it shows low priority and empty text.
        return new NotificationCompat.Builder(this)
                .setContentText("")
                        .setContentTitle("eMobi BFS")
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_LOW)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker("")
                        .setWhen(System.currentTimeMillis())
                        .build();
    }

    private void startForegroundWithChannel() {
        // Channels exist only from API 26, so below that this method does nothing and callers take
        // the buildForegroundNotification branch instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "ar.com.garveto.emobi.locator.bajarFotoService";
            String channelName = "eMobi BFS";
            // Creating a channel whose id already exists keeps the existing channel, so calling
            // this on every start adds no duplicates, and its importance cannot be raised later
            // from code.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification =
                      new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                                .setOngoing(true)
                                .setSmallIcon(R.drawable.logo16x16)
                                .setContentTitle("eMobi BFS")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .build();
            // 123405678 is this service's notification id; startForeground rejects an id of zero.
            startForeground(123405678, notification);
        }
    }

    /**
     * Descarga las fotos pendientes
     */
    public void downloadPendingPhotos() {
        // Member ids, states and photo addresses all come through LocatorDataStore with the
        // application's base context, the same context used for the image directory and
        // PhotoLoader.
        LocatorDataStore localDataStore = new LocatorDataStore();
        String lista = localDataStore.leerComun(getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo");
        // split with limit 0 drops trailing empty entries, so "u1,u2," gives two members. The list
        // is re-split at each use, and index i is the member's position in it.
        for (int i = 0; i < lista.split("\\,", 0).length; i++) {
            // Only members whose state is bajadaPendiente or error, compared case-insensitively,
            // are handled; any other state, such as ok, is skipped.
            if ((localDataStore.readDownloadState(getApplication().getBaseContext(), lista.split("\\,", 0)[i])).equalsIgnoreCase("bajadaPendiente")
                    || (localDataStore.readDownloadState(getApplication().getBaseContext(), lista.split("\\,", 0)[i])).equalsIgnoreCase("error")) {
                // a is the photo address handed to Picasso, and bb is the member id used as the
                // file name.
                String a = localDataStore.leerPicture(getApplication().getBaseContext(), lista.split("\\,", 0)[i]);
                String bb = lista.split("\\,", 0)[i];
                Log.d("BajarFotoService", "a-->" + a);
                Log.d("BajarFotoService", "bb-->" + bb);
                String fn_img = bb + ".jpg";
                ContextWrapper cw = new ContextWrapper(getApplication().getBaseContext());
                // getDir creates the private directory if it is absent; the file name is the
                // member id plus .jpg, so u1 maps to imageDir/u1.jpg.
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File _imageFile;
                _imageFile = new File(directory + "/" + fn_img);
                // An existing file skips the download, but the member is still marked ok below.
                if (_imageFile.exists()) {
                    Log.w("BajarFotoService", "PhotoLoader Picasso SERVICIO imagen existe:" + directory + "/" + fn_img);
                } else {
                    Log.w("BajarFotoService", "PhotoLoader Picasso SERVICIO imagen NO existe:" + directory + "/" + fn_img);
                    // This grows the array to the list size once the index passes its end. With 60
                    // members and i = 50, the array becomes 60 long, so every later index fits.
                    if (i >= targets.length) {
                        targets = Arrays.copyOf(targets, lista.split("\\,", 0).length);
                    }
                    // Storing the target in the static array keeps it reachable after stopSelf;
                    // Picasso's weak reference alone would let it be collected before the bitmap
                    // arrives.
                    targets[i] = new PhotoLoader(fn_img, null, getApplication().getBaseContext());
                    // The image is scaled to 50x50 pixels before it reaches PhotoLoader; into()
                    // only enqueues the load and returns at once.
                    RequestCreator ddd = Picasso.get().load(a).resize(50, 50);
                    ddd.into(targets[i]);
                }
                // The state becomes ok as soon as the load is started, not when it succeeds. A
                // later run picks this member again only if its state is set back to
                // bajadaPendiente or error.
                localDataStore.escribirEstadoFoto(getApplication().getBaseContext(), lista.split("\\,", 0)[i], "ok", false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // All the work happens here, not in onStartCommand: the service goes foreground, enqueues
        // the downloads in a single pass and requests its own stop within the same call.
        super.onCreate();
        Log.d("BajarFotoService", "PhotoLoader onCreate");
        Log.d("BajarFotoService", "onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(123405678, buildForegroundNotification());
        }
        downloadPendingPhotos();
        // The Picasso loads are not tied to the service, and their targets stay reachable through
        // the static array after it stops.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForeground(123405678, buildForegroundNotification());
        }
        // START_STICKY asks the system to recreate the service after its process is killed. A
        // recreation runs onCreate again and so repeats the download pass.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("BajarFotoService", "onDestroy");
        super.onDestroy();
    }
}
