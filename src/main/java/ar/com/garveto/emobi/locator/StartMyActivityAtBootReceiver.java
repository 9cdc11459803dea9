/*
 * Restores the app's background work after BOOT_COMPLETED, with the path chosen by the "db" common
 * preference. For any value other than "PL" it needs a signed-in Firebase user; it then shows an
 * ongoing notification and, when location permission allows, syncs places and starts two location
 * services. For "PL" it notifies each group through sendMessages and shows the same notification.
 * When a stored "lg" group exists and location permission holds, it also removes geofences,
 * schedules an alarm and notifies the groups again. refreshLoginState must run before loggedIn is
 * read.
 */
package ar.com.garveto.emobi.locator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Date;

public class StartMyActivityAtBootReceiver extends BroadcastReceiver {
    private FirebaseAuth firebaseAuth;
    /**
     * Starts false and changes only through refreshLoginState.
     */
    private Boolean loggedIn = Boolean.FALSE;
    PendingIntent geofencePendingIntent;
    /**
     * Reads the current Firebase user synchronously; any non-null user counts as logged in.
     */
    public void refreshLoginState()
    {
    firebaseAuth = FirebaseAuth.getInstance();
    //check if user is signed in or not
        loggedIn = firebaseAuth.getCurrentUser()!=null?Boolean.TRUE:Boolean.FALSE;
    }

    /**
     * listGroups yields a comma-separated id list or "error". For each id, one
     * showNewMemberNotification call passes latLng, a blank, the current epoch milliseconds as
     * text, the group id and the user id, so "g1,g2" makes two calls.
     */
    void sendMessages(Context context, String latLng ) {
        GroupStore groupStore = new GroupStore();

        String myActiveGroup = groupStore.listGroups(context) ;
        if (!myActiveGroup.equalsIgnoreCase("error") ) {
            EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
            Long timestamp = new Date().getTime();
            String location = String.valueOf(timestamp);

            String senderName = UserPrefs.getInstance().getUserId(context);
            // one notification per group of the comma-separated list
            Integer i=0;
            while (i < myActiveGroup.split(",").length) {
                emobiApiHelper.showNewMemberNotification(context, latLng, " ", location, myActiveGroup.split(",")[i], senderName );
                i++;
            }
        }


    }


    /**
     * Posts an ongoing notification that is not auto-cancelled, using a fixed id so repeated calls
     * replace it instead of stacking. Tapping it opens SplashActivity with extra "tipo" set to
     * "chat".
     */
    public void showRunningNotification(Context context)
    {

        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("tipo", "chat");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0,  intent,PendingIntent.FLAG_UPDATE_CURRENT);


        // Second PendingIntent with a back stack; on API 26 and up it replaces the direct one on
        // the builder.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String TIP_CHANNEL_ID = "channel-02";
        final int NOTIFICATION_ID = 200975;
        // Notification channels are required from API 26; creating one with an existing id again
        // doesn't duplicate it, so calling this on every boot is fine.
        if(Build.VERSION.SDK_INT >= 26){
            Log.d("StartMyActivityAtBoot", "noti8 Es A8 " );
            CharSequence name = "Channel";
            // Minimum importance, together with lights and vibration turned off, keeps the ongoing
            // notice silent.
            int importance = NotificationManager.IMPORTANCE_MIN;

            NotificationChannel channel = new NotificationChannel(TIP_CHANNEL_ID, name, importance);

            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);

            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, TIP_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("eMobi Family Locator")
                    .setContentText(context.getString(R.string.is_running))
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingNotificationIntent)
                    ;
            Long timestamp = new Date().getTime();
            notifyBuilder.setContentIntent(pendingIntent);
            mNotificationManager.notify(NOTIFICATION_ID, notifyBuilder.build());
            Log.d("StartMyActivityAtBoot", "noti8 sendNotification( NOTIFICO!!!" );
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The builder without a channel id is used below API 26, where channels don't exist.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("eMobi Family Locator")
                            .setContentText(context.getString(R.string.is_running))
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(pendingNotificationIntent)
                            ;
            Long timestamp = new Date().getTime();
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            Log.d("StartMyActivityAtBoot", "noti8 sendNotification( NOTIFICO!!!" );
        }


    }

    public void handleBootAction(Context context, Intent intent){
        new AuthorizedAccounts().logEvent("boot", "ACTION_BOOT_COMPLETED");
        PreferencesStore prefs2 = new PreferencesStore();
        // Any value other than "PL", ignoring case, takes this first branch.
        String appType = prefs2.getComun(context, "db");
        if (!appType.equalsIgnoreCase("PL"))
        {
            refreshLoginState();
            if (loggedIn) {
                // The action is checked again because this public method can be called with other
                // intents.
                if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {


                        Amplitude.getInstance().logEvent("StartMyActivityAtBootReceiver_creo_servicios_FB");
                        showRunningNotification(context);
                        // Runtime permission applies only above API 22; without it, sync and
                        // services are skipped, but the notification is already shown.
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Log.d("StartMyActivityAtBoot", "NO TIENE PERMISOS");
                        }else {
                            PlacesRepository placesRepostery = new PlacesRepository();
                            placesRepostery.syncPlacesAndRestartService(context);
                            // From API 26 background starts must use startForegroundService, and
                            // each service must then call startForeground promptly or the system
                            // stops it.
                            if (Build.VERSION.SDK_INT >= 26) {
                                context.startForegroundService(new Intent(context, LocationUpdatesService2.class));
                                context.startForegroundService(new Intent(context, LocatorService.class));

                            } else {
                                Log.d("boot", "TIENE PERMISOS Creo servicio");
                                context.startService(new Intent(context, LocationUpdatesService2.class));
                                context.startService(new Intent(context, LocatorService.class));
                            }
                        }
                    }



            } else
            {
                Log.d("StartMyActivityAtBoot", "NO USER->NO Creo servicio");

            }
        } else
        {
            refreshLoginState();


            if (loggedIn ) {
                Amplitude.getInstance().logEvent("StartMyActivityAtBootReceiver_creo_servicios_PL");
                // Runs before any permission check, so groups are notified even when the geofence
                // steps below are skipped.
                sendMessages(context,"Boot");
                showRunningNotification(context);
                PreferencesStore prefs = new PreferencesStore();
                String mainGroup = prefs.getComun(context, "lg");
                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                // "lg" must be neither empty nor "error" for geofences to be reset.
                if (!mainGroup.equalsIgnoreCase("")&& !mainGroup.equalsIgnoreCase("error") ) {
                    if (emobiApiHelper.checkLocationPermission(((Context) context)))
                    {
                        GeofenceManager manager = new GeofenceManager();
                        manager.removeGeofencesSilently( context, geofencePendingIntent);
                        // After geofences are removed, the alarm is rescheduled and the groups are
                        // notified a second time with a different tag.
                        emobiApiHelper.scheduleGeneralAlarm(context);
                        sendMessages(context,"Boot Geofenses");
                    }
                }
                }
            }

        }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts are ignored.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            handleBootAction(context,intent);
        }
    }
}
