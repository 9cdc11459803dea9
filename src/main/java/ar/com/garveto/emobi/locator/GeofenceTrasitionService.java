/*
 * Receives geofence events from Play services as an IntentService and, for each triggered
 * geofence, updates a stored current group and status and decides whether the change is worth
 * reporting. onHandleIntent parses the event, stops on an error, records the time of the run, logs
 * the triggering location and passes enter, exit and dwell transitions to handleTransition.
 * handleTransition walks the geofences in list order, so a change one geofence makes to the stored
 * group is what the next geofence in the same event is compared against. A reportable change that
 * the user allows to be shared becomes a JSON event handed to FcmSender.
 */
package ar.com.garveto.emobi.locator;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.FcmSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTrasitionService extends IntentService {
    /**
     * Passed to the IntentService constructor as the worker thread name and used as the logcat tag
     * for every message here.
     */
    private static final String logTag = GeofenceTrasitionService.class.getSimpleName();
    /**
     * Set only by ensureAuthenticated; handleTransition reads the signed-in user through its own
     * FirebaseAuth.getInstance call instead.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Reassigned once per triggered geofence inside handleTransition, so it holds the user read
     * during the last geofence handled.
     */
    FirebaseUser currentUser;
    public GeofenceTrasitionService() {
        super(logTag);
    }
    /**
     * Formats an epoch-millisecond timestamp with the given SimpleDateFormat pattern, using the
     * device's default locale and time zone; handleTransition calls it with "yyyy-MM-dd HH:mm:ss"
     * to build the time part of the reported event.
     */
    public static String formatTime(long timeInMilliseconds, String format)
    {
        final String dateFormat = format;
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        // Date is number of milliseconds since 1970
        calendar.setTimeInMillis(timeInMilliseconds);
        return sdf.format(calendar.getTime());
    }

    /**
     * Runs one decision chain per triggered geofence and keeps three results per geofence: status
     * ("Entering ", "Exiting ", "DWELL " with a trailing space, or null),
     * flagEnviarNotificacionFCM (whether the change qualifies) and the stored group and status in
     * PlacesRepository; the last two drive whether an event is sent.
     */
    private void handleTransition(int geofenceTransition, List<Geofence> triggeredGeofences, GeofencingEvent location) {

            // Holds the geofence id with "ptrc_" replaced by a dot, for example "ptrc_5" becomes
            // ".5"; it is recomputed for each geofence before it is logged or sent.
            String requestId;

        AuthorizedAccounts myAccount = new AuthorizedAccounts();
        myAccount.logEvent("LocatorService", "->" + geofenceTransition);

        Log.d(logTag, "->" + geofenceTransition);
        // Collects ids across loop iterations, so the notification text for the second geofence
        // lists both the first and the second id.
        ArrayList<String> triggeredGeofenceIds = new ArrayList<>();
        for (Geofence geofence : triggeredGeofences) {
            // Stays null unless a branch below sets it; in Java string concatenation a null status
            // prints as "null" in the checkpoint logs.
            String status = null;
            Log.d(logTag, "Geofence id:" +  geofence.getRequestId());
            triggeredGeofenceIds.add(geofence.getRequestId());
            // A fresh repository object is made per geofence, and every read or write passes the
            // application context.
            PlacesRepository placesRepository = new PlacesRepository();
            // Set to true only in branches that also assign status, so whenever it is true status
            // is one of the three transition strings.
            Boolean flagEnviarNotificacionFCM = false;
            // Matches only a "ptrc_" geofence whose id equals, ignoring case, "ptrc_" plus the
            // stored group; with stored group "7", the id "ptrc_7" takes this branch and "ptrc_8"
            // falls through to the else, where its "ptrc_" part sends it to the checkpoint 4 log
            // only.
            if (geofence.getRequestId().contains("ptrc_") && geofence.getRequestId().equalsIgnoreCase("ptrc_" + placesRepository.getGeofenceGroup(getApplicationContext()))) {

                // Each numbered checkpoint writes the same text to the event log and to logcat:
                // the checkpoint number, the local status, the geofence id and the stored group
                // and status as read at that moment, so checkpoints after a setter show the
                // updated values.
                myAccount.logEvent("dgeo", "->2 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                Log.d(logTag, "dgeo->2 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                // For a matched "ptrc_" geofence only an exit acts: it resets both stored values
                // to "none" and qualifies for reporting without checking location accuracy; enter
                // and dwell are only logged.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    flagEnviarNotificacionFCM = true;
                    placesRepository.setGeofenceGroup(getApplicationContext(), "none");
                    placesRepository.setSavedGeofenceGroup(getApplicationContext(), "none");
                    status ="Exiting ";
                    myAccount.logEvent("dgeo", "->17 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    Log.d(logTag, "dgeo->17 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));

                }else{
                    myAccount.logEvent("dgeo", "->18 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    Log.d(logTag, "dgeo->18 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                }
            }else{
                myAccount.logEvent("dgeo", "->1 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                Log.d(logTag, "dgeo->1 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                // Ids without the "ptrc_" prefix go through three independent checks (enter, exit,
                // dwell); an event has one transition type, so at most one of the three acts and
                // the other two only log.
                if (!geofence.getRequestId().contains("ptrc_")) {                           // regionPermitida
                    myAccount.logEvent("dgeo", "->3 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    Log.d(logTag, "dgeo->3 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    ////////////////ENTERING/////////////////////////////////////////////////////////////////////////
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        myAccount.logEvent("dgeo", "->6 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        Log.d(logTag, "dgeo->6 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        // An enter for the geofence already stored as current sets status but does
                        // not qualify, so repeated enter events for the same geofence are reported
                        // once.
                        if (!placesRepository.getGeofenceGroup(getApplicationContext()).equalsIgnoreCase(geofence.getRequestId())) {
                            myAccount.logEvent("dgeo", "->7 s:Entering  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            Log.d(logTag, "dgeo->7 s:Entering  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            flagEnviarNotificacionFCM = true;
                            // The stored group becomes this id, so a later enter for the same id
                            // takes the else branch below.
                            placesRepository.setGeofenceGroup(getApplicationContext(), geofence.getRequestId());
                            status = "Entering ";
                            placesRepository.setSavedGeofenceGroup(getApplicationContext(), "Entering ");
                        }else{
                            status = "Entering ";
                            myAccount.logEvent("dgeo", "->8 s:Entering  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            Log.d(logTag, "dgeo->8 s:Entering  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        }

                    }else{
                        myAccount.logEvent("dgeo", "->5 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        Log.d(logTag, "dgeo->5 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    }

                        ////////////////EXITING/////////////////////////////////////////////////////////////////////
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        myAccount.logEvent("dgeo", "->10 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        Log.d(logTag, "dgeo->10 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));

                        // Location.getAccuracy is a radius in meters; an exit at accuracy 35
                        // clears the stored group and qualifies, while an exit at accuracy 150
                        // only sets status and leaves the stored group unchanged.
                        if (location.getTriggeringLocation().getAccuracy() < 100) {
                            myAccount.logEvent("dgeo", "->11 s:Exiting  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            Log.d(logTag, "dgeo->11 s:Exiting  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            flagEnviarNotificacionFCM = true;
                            placesRepository.setGeofenceGroup(getApplicationContext(), "none");
                            placesRepository.setSavedGeofenceGroup(getApplicationContext(), "none");
                            status = "Exiting ";
                        }else{
                            myAccount.logEvent("dgeo", "->12 s:Exiting  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            Log.d(logTag, "dgeo->12 s:Exiting  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            status = "Exiting ";
                        }
                    }else{
                        myAccount.logEvent("dgeo", "->9 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        Log.d(logTag, "dgeo->9 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    }


                    ////////////////DWELL/////////////////////////////////////////////////////////////////////
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                        myAccount.logEvent("dgeo", "->14 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        Log.d(logTag, "dgeo->14 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));

                        // A dwell is suppressed only when this geofence is already the stored
                        // group and the stored status equals "DWELL " ignoring case; a dwell in a
                        // geofence first seen through an enter has a different stored status, so
                        // it qualifies once and then records "DWELL ".
                        if (placesRepository.getGeofenceGroup(getApplicationContext()).equalsIgnoreCase(geofence.getRequestId()) && placesRepository.getGeofenceStatus(getApplicationContext()).equalsIgnoreCase("DWELL ")) {
                            myAccount.logEvent("dgeo", "->16 s:DWELL  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            Log.d(logTag, "dgeo->16 s:DWELL  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        }else{
                            myAccount.logEvent("dgeo", "->15 s:DWELL  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            Log.d(logTag, "dgeo->15 s:DWELL  g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                            flagEnviarNotificacionFCM = true;
                            placesRepository.setGeofenceGroup(getApplicationContext(), geofence.getRequestId());
                            placesRepository.setSavedGeofenceGroup(getApplicationContext(), "DWELL ");
                        }
                        // Set after the inner check, so a dwell always ends with status "DWELL "
                        // whether or not it qualified.
                        status = "DWELL ";
                    }else{
                        myAccount.logEvent("dgeo", "->13 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                        Log.d(logTag, "dgeo->13 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    }

                }else{
                    myAccount.logEvent("dgeo", "->4 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                    Log.d(logTag, "dgeo->4 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
                }

            }
            // Final checkpoint, written for every geofence after whichever branch ran.
            myAccount.logEvent("dgeo", "->19 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));
            Log.d(logTag, "dgeo->19 s:" + status + " g:" + geofence.getRequestId() + " c:" + placesRepository.getGeofenceGroup(getApplicationContext()) + " cs:" + placesRepository.getGeofenceStatus(getApplicationContext()));

            // One timestamp is taken per geofence and reused for the formatted event time and the
            // log line.
            Long tsLong = new Date().getTime();
            currentUser = FirebaseAuth.getInstance().getCurrentUser();
            requestId = geofence.getRequestId().replace("ptrc_", ".");
            // Reads the "LOCATOR" preferences file, a different file from the "LOCATOR_PREFS" one
            // written in onHandleIntent; a missing compartirUbicacion key counts as true, so
            // sharing is on until it is stored as false.
            SharedPreferences prefs = getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            Boolean compartirUbicacion = prefs.getBoolean("compartirUbicacion", true);

            // The same condition is tested again further down for sending; this first block only
            // writes event-log entries.
            if (flagEnviarNotificacionFCM && compartirUbicacion) {
                Log.i(logTag, "compartirUbicacion SI");

                    // Given the flag rule above, status is always one of these three values
                    // whenever this line runs, so the test passes whenever the outer condition
                    // does.
                    if (status.equalsIgnoreCase("Entering ") || status.equalsIgnoreCase("DWELL ") || status.equalsIgnoreCase("Exiting ")) {
                        // With no signed-in user nothing is logged in this block, but the send
                        // further down does not check the user.
                        if (currentUser == null){
                        }else {
                            currentUser.getUid();
                            UserPrefs.getInstance().refresh(getBaseContext().getApplicationContext());
                            currentUser.getDisplayName();
                            // Writes status plus the dotted request id, for example "Entering .5",
                            // to three event-log channels.
                            myAccount.logEvent("dgeo", status + requestId);
                            myAccount.logEvent("dgeoEV", status + requestId);
                            myAccount.logEvent("LocatorService", status + requestId);
                            Log.d(logTag, tsLong + ">" + status + requestId);
                            FirebaseDatabase database = FirebaseDatabase.getInstance();
                            database.getReference();
                            UserPrefs.getInstance().refresh(getBaseContext().getApplicationContext());

                        }

                }
            }else{
                if (flagEnviarNotificacionFCM) {
                    Log.i(logTag, "compartirUbicacion NO");
                }
                    // Runs whenever the event is not both qualifying and shared, including
                    // geofences that never qualified, so the "dgeoEV" channel gets a "RECHA!:"
                    // entry for those too, with "null" in place of an unset status.
                    myAccount.logEvent("dgeoEV", "RECHA!:" + status + requestId);
            }
            //SI CALIFICO Y TENGO COMPARTIR UBICACION, AVISO EL EVENTO POR FCM
            if (flagEnviarNotificacionFCM && compartirUbicacion) {
                Log.i(logTag, "compartirUbicacion SI");
                // Status already ends in a space, so for ids "ptrc_5" and "12" the message is
                // "Entering ptrc_5, 12".
                sendNotification(
                        status +
                                TextUtils.join(", ", triggeredGeofenceIds)
                );
                // Encodes the transition as a code string: 10 for enter, 20 for dwell and 30 for
                // exit; "99" remains only if status matches none of the three.
                String tipodeLugar ="99";
                JSONObject jsonEvento = new JSONObject();
                try {
                    if (status.equalsIgnoreCase("Entering ") ) tipodeLugar = "10";
                    if (status.equalsIgnoreCase("DWELL ") ) tipodeLugar = "20";
                    if (status.equalsIgnoreCase("Exiting ") ) tipodeLugar = "30";
                    jsonEvento.put("subtipo", "31");
                    jsonEvento.put("mitoken",  new FcmTokenManager2().getPref(getBaseContext().getApplicationContext(), "tokenActual"));
                    jsonEvento.put("username", UserPrefs.getInstance().getUsername(getBaseContext().getApplicationContext()));
                    // The eventplace value is four comma-joined fields: the formatted time, the
                    // transition code, the dotted request id and the accuracy in meters; an enter
                    // on "ptrc_5" at accuracy 35.0 ends with ",10,.5,35.0".
                    jsonEvento.put("eventplace", formatTime(tsLong, "yyyy-MM-dd HH:mm:ss") + "," + tipodeLugar + "," + requestId + "," + location.getTriggeringLocation().getAccuracy());
                    Log.d(logTag, "Notificacion->" + formatTime(tsLong, "yyyy-MM-dd HH:mm:ss") + "," + tipodeLugar + "," + requestId + "," + location.getTriggeringLocation().getAccuracy());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                FcmSender fcmSender = new FcmSender();
                // Sends one event per qualifying geofence, so an event that triggers two
                // qualifying geofences produces two sends.
                fcmSender.send( this.getApplication().getBaseContext(), jsonEvento.toString() );
                }else{
                if (flagEnviarNotificacionFCM) {
                    Log.i(logTag, "compartirUbicacion NO ");
                }
            }

        }
    }


    /**
     * Only logs the message; the notification text built in handleTransition goes no further than
     * logcat.
     */
    private void sendNotification( String msg ) {
        Log.i(logTag, "sendNotification: " + msg );

    }

    /**
     * Stores the FirebaseAuth instance in the field and asks the service to stop when no user is
     * signed in.
     */
    public void ensureAuthenticated() {
        firebaseAuth = FirebaseAuth.getInstance();

        if(firebaseAuth.getCurrentUser() == null) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // Called at the start of every intent, before the geofencing event is parsed.
        ensureAuthenticated();
    /*--------------------------------------------------------------------------------------------**
     * Monitoreo de lugares predefinidos
    #**-------------------------------------------------------------------------------------------*/
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error is logged with a readable message and dropped before the run time
        // is saved and before any geofence is handled.
        if (geofencingEvent.hasError()) {
            String errorMessage = getErrorMessage(geofencingEvent.getErrorCode());
            Log.e(logTag, errorMessage);
            AuthorizedAccounts myAccount = new AuthorizedAccounts();
            myAccount.logEvent("LocatorService", "ERROR:" + errorMessage);
            return;
        }
        Context ctx = getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // Records the time of the last run that produced a valid event, in epoch milliseconds;
        // commit writes synchronously, which is acceptable here because onHandleIntent runs on the
        // worker thread.
        spe.putLong("ultimoChequeoLanzamientoLocatorService", new Date().getTime());
        spe.commit();
        // Logs latitude, longitude and accuracy of the location that triggered the event, then a
        // map query built from the same coordinates.
        Log.d(logTag, "TriggeringLocation Latitude : " + geofencingEvent.getTriggeringLocation().getLatitude() + " , Longitude : " + geofencingEvent.getTriggeringLocation().getLongitude() + "  ACU:" + geofencingEvent.getTriggeringLocation().getAccuracy());
        Log.d(logTag, "http://maps.google.com/maps?q=" + geofencingEvent.getTriggeringLocation().getLatitude() + "," + geofencingEvent.getTriggeringLocation().getLongitude());

        AuthorizedAccounts myAccount = new AuthorizedAccounts();
        // The event log receives the coordinates as an HTML anchor whose visible text is "TLOC"
        // followed by the accuracy.
        myAccount.logEvent("LocatorService", "<a href='http://maps.google.com/maps?q=" + geofencingEvent.getTriggeringLocation().getLatitude() + ","+ geofencingEvent.getTriggeringLocation().getLongitude() + "'>" +
                "TLOC  " + geofencingEvent.getTriggeringLocation().getAccuracy() +
                "</a>");


        // A row of asterisks separates each incoming event in the "dgeo" log from the checkpoints
        // of the previous one.
        myAccount.logEvent("dgeo", "*********************************");
        myAccount.logEvent("dgeo", "<a href='http://maps.google.com/maps?q=" + geofencingEvent.getTriggeringLocation().getLatitude() + ","+ geofencingEvent.getTriggeringLocation().getLongitude() + "'>" +
                "TLOC  " + geofencingEvent.getTriggeringLocation().getAccuracy() +
                "</a>");
        // Only enter, exit and dwell reach handleTransition; any other transition value ends the
        // intent after the logging above.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        /*-----------------------------------------------------------------------------------------**
         *  Se definen las condiciones para recibir informacion del cambio de estado (ENTER, EXIT, DWELL)
         *  ENTER
         *  EXIT
         *  DWELL
         * #*----------------------------------------------------------------------------------------*/
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                ||
            geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
        ) {

            // Log the reported transition type.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                Log.d(logTag, "Enter");
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.d(logTag, "Exit");
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                Log.d(logTag, "DWELL");
            }
           // Get the geofences that were triggered. A single event can trigger
           // multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            // Handle the transition.
            handleTransition(
                    geofenceTransition,
                    triggeringGeofences,
                    geofencingEvent );

        }
    }

        /**
         * Turns the three geofence status codes this service names into short messages; any other
         * code, including ones added to the library later, maps to "Unknown error."
         */
        private static String getErrorMessage ( int errorCode){
            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    return "GeoFence not available";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    return "Too many GeoFences";
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return "Too many pending intents";
                default:
                    return "Unknown error.";
            }
        }

}
