/*
 * Handles geofence transition broadcasts, keeping a per-place state through GeofenceManager and
 * reporting transitions to the place's group. For each triggering geofence, its request id is the
 * place id used to look up the name, group and state. ENTER moves the state to "10" only from "0"
 * or "error", DWELL moves it to "20" unless it is already "20", and EXIT always resets it to "0".
 * When a state change happens, an event is posted with code 110, 120 or 130 and a local
 * notification is shown, provided that getSharesLocation returns "error" and
 * configCompartirUbicacionGeneral is not "no". verificarLugares then runs with the triggering
 * location.
 */
package ar.com.garveto.emobi.locator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;
import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            Log.d("GeofenceBroadcastRe", " GeofenceBR  GeofenceBroadcastReceiver INICIO");

        // An event for which hasError() is true returns before any place state changes and before the
        // last location is saved.
        if (geofencingEvent.hasError()) {
            Log.e("GeofenceBroadcastRe", " GeofenceBR  geofencingEvent.hasError");
            return;
        }

        // Get the transition type.
        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        // One GeofenceManager serves every triggering geofence in this broadcast and the final
        // verificarLugares call.
        GeofenceManager converner = new GeofenceManager();
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
                || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();


                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();


            // A single event can name several geofences; each is processed independently with its
            // own place id, group and state.
            for (int x = 0; x < triggeringGeofences.size(); x++) {
                String lugarId = triggeringGeofences.get(x).getRequestId();
                Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition getRequestId():" + lugarId);
                String nombreLugar = converner.getNombre(context, lugarId);
                String grupoId = converner.getGrupo(context, lugarId);
                PreferencesStore preferenciasStore = new PreferencesStore();
                GroupStore grupoStore = new GroupStore();

                // Computed for every geofence, even when no event is sent, and passed as the token
                // argument of postGroupEvent.
                String fromGCMToken = grupoStore.generateTokens(context, grupoId);
                Log.d("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition nombre:" + nombreLugar);



                // The three transition checks are separate ifs, but at most one matches because
                // geofenceTransition holds a single value.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {

                    // ENTER only counts from "0" or "error". For example, a place already at "10"
                    // or "20" gets a repeated ENTER logged and discarded.
                    if ((converner.getEstado(context, lugarId).equalsIgnoreCase("0"))
                            || (converner.getEstado(context, lugarId).equalsIgnoreCase("error"))) {
                        // The state is written before the send check, so a second ENTER at "10" is
                        // skipped even when the first one sent nothing.
                        converner.setEstado(context, lugarId, "10", false);

                        Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition ENTER (inicio estado 10)");

                        String estadoGrupo = grupoStore.getSharesLocation(context, grupoId);
                        // Both conditions must hold: the group value equals "error", and the
                        // general sharing preference is anything other than "no",
                        // case-insensitively.
                        if (estadoGrupo.equalsIgnoreCase("error") && (!preferenciasStore.getComun(context, "configCompartirUbicacionGeneral")
                                .equalsIgnoreCase("no"))) {
                            Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition ENTER DISPARO!!!!");
                            // Transition codes sent to the server: 110 enter, 120 dwell, 130 exit


                            emobiApiHelper.postGroupEvent(context, grupoId,
                                    fromGCMToken, "110", lugarId, "b", "");
                            String nombreRegion = converner.getNombre(context, lugarId);
                            // The notification text is the user's stored name, then the entro_en
                            // string, then the place name, with the current time in milliseconds
                            // as the timestamp string.
                            emobiApiHelper.showNewMemberNotification(context, preferenciasStore.getName(context, UserPrefs.getInstance().getUserId(context)) +
                                            " " + context.getString(R.string.entro_en) + " " + nombreRegion,
                                    "",
                                    String.valueOf((new Date()).getTime()),
                                    grupoId,
                                    UserPrefs.getInstance().getUserId(context));
                        } else {
                            Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition ENTER NO DISPARO!!!!");
                        }
                    }
                    else{
                        Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition ENTER (descarto inicio estado 10) estado actual:"+converner.getEstado(context, lugarId) );
                    }
                }
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                    // Any state other than "20" qualifies, so a dwell after "10" or "0" moves to
                    // "20". A repeated DWELL at "20" is discarded.
                    if (!converner.getEstado(context, lugarId).equalsIgnoreCase("20")) {
                        converner.setEstado(context, lugarId, "20", false);

                        Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition DWELL");

                        String estadoGrupo = grupoStore.getSharesLocation(context, grupoId);
                        if (estadoGrupo.equalsIgnoreCase("error") && (!preferenciasStore.getComun(context, "configCompartirUbicacionGeneral")
                                .equalsIgnoreCase("no"))) {
                            Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition DWELL DISPARO!!!!");
                            emobiApiHelper.postGroupEvent(context, grupoId,
                                    fromGCMToken, "120", lugarId, "b", "");
                            String nombreRegion = converner.getNombre(context, lugarId);
                            emobiApiHelper.showNewMemberNotification(context, preferenciasStore.getName(context, UserPrefs.getInstance().getUserId(context)) +
                                            " " + context.getString(R.string.se_estaciono_en) + " " + nombreRegion,
                                    "",
                                    String.valueOf((new Date()).getTime()),
                                    grupoId,
                                    UserPrefs.getInstance().getUserId(context));
                        } else {
                            Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition DWELL NO DISPARO!!!!");
                        }
                    }
                    else{
                        Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition DWELL (descarto inicio estado 20) estado actual:"+converner.getEstado(context, lugarId) );
                    }
                }


                // EXIT has no duplicate check: every exit resets the state to "0", so the next
                // ENTER for this place qualifies again, and every exit can post code 130.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    converner.setEstado(context, lugarId, "0", false);
                    Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition EXIT");
                    String estadoGrupo = grupoStore.getSharesLocation(context, grupoId);
                    if (estadoGrupo.equalsIgnoreCase("error") && (!preferenciasStore.getComun(context, "configCompartirUbicacionGeneral")
                            .equalsIgnoreCase("no"))) {
                        Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition EXIT DISPARO!!!!");
                        emobiApiHelper.postGroupEvent(context, grupoId,
                                fromGCMToken, "130", lugarId, "b", "");
                        String nombreRegion = converner.getNombre(context, lugarId);
                        emobiApiHelper.showNewMemberNotification(context, preferenciasStore.getName(context, UserPrefs.getInstance().getUserId(context)) +
                                        " " + context.getString(R.string.salio_de) + " " + nombreRegion,
                                "",
                                String.valueOf((new Date()).getTime()),
                                grupoId, UserPrefs.getInstance().getUserId(context));
                    } else {
                        Log.e("GeofenceBroadcastRe", " GeofenceBR  geofenceTransition EXIT NO DISPARO!!!!");
                    }
                }


            }
        }
        else {
            // Log the error.
            Log.e("GeofenceBroadcastRe", " GeofenceBR  geofence_transition_invalid_type");
        }
        // Runs for every event that passed the hasError() check, including transition types not handled
        // above, using the coordinates from getTriggeringLocation().
        converner.verificarLugares(context, new LatLng(geofencingEvent.getTriggeringLocation().getLatitude(), geofencingEvent.getTriggeringLocation().getLongitude()));
    }


}
