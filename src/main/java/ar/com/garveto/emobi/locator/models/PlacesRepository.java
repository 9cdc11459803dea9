/*
 * Keeps a group's places in Firebase Realtime Database under "groups-places/<group>" and mirrors
 * them as one JSON object string, keyed by place id, under "GroupPlaces" in LOCATOR_PREFS.
 * createPlace, updatePlace and removeGroupPlace send the remote write without waiting, then patch
 * the local JSON. refreshPlacesIfStale and the two sync methods read the whole group node once and
 * replace the local copy through saveGroupPlaces; the sync methods also restart or flag
 * LocatorService. The group is read from UserPrefs at each call. Geofence group and status strings
 * are stored beside the places and passed on to LocatorDataStore.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import ar.com.garveto.emobi.locator.LocatorService;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlacesRepository {
    /**
     * Reset to the database root at the start of every method that uses it, so it carries nothing
     * from one call to the next.
     */
    private DatabaseReference placesRef;


    public void removeGroupPlace(final Context context, String placeId) {
        placesRef = FirebaseDatabase.getInstance().getReference();
        // The remote delete is fired without waiting, and the local copy is edited next whatever
        // its outcome.
        placesRef.child("groups-places").child(UserPrefs.getInstance().getUserGroup(context)).child(placeId).removeValue();
        SharedPreferences shouldResetPrefs = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String places = shouldResetPrefs.getString("GroupPlaces", "");
        try {
            // An unset or non-object GroupPlaces value makes parsing throw; the exception is only
            // printed, so the local copy keeps the place until the next full fetch.
            JSONObject g_placesJsonObject = new JSONObject(places);
            // Removing an id that is not present leaves the object unchanged.
            g_placesJsonObject.remove(placeId);
            Log.d("Places.java", "BORRARDO places:" + g_placesJsonObject.toString());


            SharedPreferences.Editor editPrefs = shouldResetPrefs.edit();
            editPrefs.putString("GroupPlaces", g_placesJsonObject.toString());

            editPrefs.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the value setGeofenceGroup saved under "cgf", or an empty string if none was saved.
     */
    public String getGeofenceGroup(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String cgf = sharedPref.getString("cgf", "");
        return cgf;
    }

    /**
     * Empty string until setSavedGeofenceGroup has run.
     */
    public String getGeofenceStatus(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String estado = sharedPref.getString("CurrentGeofenseStatus", "");
        return estado;
    }

    public void refreshPlacesIfStale(final Context context) {
        // The user situation lives in the LOCATOR file, unlike the LOCATOR_PREFS file used by the
        // rest of this class; an unset value reads as "-1" and skips the whole refresh.
        final SharedPreferences shouldresetPrefs = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        String situacionUsuario = shouldresetPrefs.getString("SituacionUsuario", "-1");
        //Solo si esta en situacion 2 o 3 realizo chequeo y actualizacion
        if (situacionUsuario.equalsIgnoreCase("2") || situacionUsuario.equalsIgnoreCase("3"))
        {
            Boolean debeHacerGetPlaces = false;

            final SharedPreferences shouldResetPrefs = context.getSharedPreferences(
                    "LOCATOR_PREFS", Context.MODE_PRIVATE);
            // Milliseconds since the epoch of the last requested fetch, or -1 if none was ever
            // requested.
            Long ultimaVezGetPlaces = shouldResetPrefs.getLong(
                    "ultimaVezGetPlaces", -1);

            Date hoy = new Date();

            if (ultimaVezGetPlaces == -1) {
                /**
                 * Si el sharedPreference no se seteo nunca se hace GetPlaces y guardo
                 * */
                Log.d("Places.java", "ultimaVezGetPlaces:-1 (no había valor previo->GetPlaces)");

                debeHacerGetPlaces = true;

                SharedPreferences.Editor editPrefs = shouldResetPrefs.edit();
                // The time is saved when the fetch is requested, not when data arrives, so a
                // cancelled read still holds off the next attempt for 12 hours.
                editPrefs.putLong("ultimaVezGetPlaces", hoy.getTime());
                editPrefs.commit();


            } else if (hoy.getTime() - ultimaVezGetPlaces > 43200000) {
                /**
                 * En caso contrario si la diferencia entre hoy y
                 * ultimaVezGetPlaces es mayor a 12 horas (43200000 ms)
                 * se hace GetPlaces y guardo
                 * */
                Log.d("Places.java", "getTime()-ultimaVezGetPlaces=" + (hoy.getTime() - ultimaVezGetPlaces) + " > 900000 ->GetPlaces");

                // Example: a last fetch stored at 1,000,000 ms and now at 44,300,000 ms give a gap
                // of 43,300,000, above the 43,200,000 ms of 12 hours, so the fetch runs; a gap of
                // exactly 12 hours does not, as the test is strict.
                debeHacerGetPlaces = true;

                SharedPreferences.Editor editPrefs = shouldResetPrefs.edit();
                editPrefs.putLong("ultimaVezGetPlaces", hoy.getTime());
                editPrefs.commit();


            } else {
                /**
                 * caso default no se hace GetPlaces
                 * */
                Log.d("Places.java", "getTime()-ultimaVezGetPlaces=" + (hoy.getTime() - ultimaVezGetPlaces) + " < 900000 ->NO NO GetPlaces");

            }


            if (debeHacerGetPlaces) {
                placesRef = FirebaseDatabase.getInstance().getReference();

                // The single-value listener fires once and asynchronously, so this method returns
                // before GroupPlaces changes; with no group stored the node read is "sinDefinir".
                placesRef.child("groups-places").child(UserPrefs.getInstance().getUserGroup(context)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.d("Places.java", "writeNewUser 2");
                        Log.w("Places.java", "getUser:onCancelled", error.toException());
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        JSONObject log_hash_map = new JSONObject();
                        try {
                            // The analytics event carries the length of the snapshot's text form
                            // as a rough size of the data read.
                            log_hash_map.put("size", dataSnapshot.toString().length());
                        } catch (JSONException e) {
                        }
                        com.amplitude.api.Amplitude.getInstance().logEvent("P_FBDB_1",log_hash_map);
                        Log.d("Places.java", "CONSUMOFBDB  FBDBTR P_FBDB_1");


                        Log.d("Places.java", "Places count:" + dataSnapshot.getChildrenCount());

                        Log.d("Places.java", "Places dataSnapshot.toString():" + dataSnapshot.toString());
                        Gson g_places = new Gson();
                        // Gson writes the node's map as a JSON object keyed by place id; a missing
                        // node has a null value, which Gson writes as the text "null".
                        String g_placesJsonString = g_places.toJson(dataSnapshot.getValue());
                        Log.d("Places.java", "SERIALIZADOOOOOO--->>>" + g_placesJsonString);
                        // The "null" text or an empty string is replaced by "{}", so an empty
                        // group is stored as an object that the later JSONObject parsing in
                        // createPlace, updatePlace and removeGroupPlace accepts.
                        if (!g_placesJsonString.equalsIgnoreCase(null) && g_placesJsonString != null && !g_placesJsonString.equals(null) && g_placesJsonString.length() != 0 &&
                                !g_placesJsonString.equalsIgnoreCase("null")) {

                            Log.d("Places.java", "TODO BIEN NO Convierto null en {}");

                        } else {
                            Log.d("Places.java", "Convierto null en {}");
                            g_placesJsonString = "{}";

                        }


                        // Overwrites the whole local copy, dropping any local edit the fetched
                        // data does not include.
                        saveGroupPlaces(context, g_placesJsonString);
                    }
                });
            }
        }

    }


    /**
     * Pide actualizar el json que posee la configuracion de todos los lugares que guarda el grupo a cargo del dispositivo.
     * En Android O o superior reinicia la marca ultimoChequeoLanzamientoLocatorService; en versiones anteriores re-arranca el servicio.
     **/
    public void syncPlacesAndRestartService(final Context context) {

        // Unlike refreshPlacesIfStale, this fetch runs regardless of user situation and elapsed
        // time, and leaves ultimaVezGetPlaces untouched.
        placesRef = FirebaseDatabase.getInstance().getReference();

        placesRef.child("groups-places")

                .child(UserPrefs.getInstance().getUserGroup(context))

                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.d("Places.java", "writeNewUser 2");
                        Log.w("Places.java", "getUser:onCancelled", error.toException());
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        Log.d("Places.java", "Places count:" + dataSnapshot.getChildrenCount());

                        Log.d("Places.java", "Places dataSnapshot.toString():" + dataSnapshot.toString());
                        JSONObject log_hash_map = new JSONObject();
                        try {
                            log_hash_map.put("size", dataSnapshot.toString().length());
                        } catch (JSONException e) {

                        }
                        // Same size event as the stale-check fetch, under its own name P_FBDB_3.
                        com.amplitude.api.Amplitude.getInstance().logEvent("P_FBDB_3",log_hash_map);
                        Log.d("Places.java", "CONSUMOFBDB  FBDBTR P_FBDB_3");

                        Gson g_places = new Gson();
                        String g_placesJsonString = g_places.toJson(dataSnapshot.getValue());

                        Log.d("Places.java", "SERIALIZADOOOOOO--->>>" + g_placesJsonString);
                        // Same rule as in refreshPlacesIfStale: a missing group node is stored as
                        // "{}".
                        if (!g_placesJsonString.equalsIgnoreCase(null) &&
                                g_placesJsonString != null && !g_placesJsonString.equals(null) && g_placesJsonString.length() != 0 &&
                                !g_placesJsonString.equalsIgnoreCase("null")) {


                            Log.d("Places.java", "TODO BIEN NO Convierto null en {}");

                        } else {
                            Log.d("Places.java", "Convierto null en {}");
                            g_placesJsonString = "{}";

                        }
                        // Saving comes first, and commit writes synchronously, so the places are
                        // on disk before the service is flagged or restarted below.
                        saveGroupPlaces(context, g_placesJsonString);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            SharedPreferences resetUltimoChequeoLanzamientoLocatorServicePrefs = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editPrefs = resetUltimoChequeoLanzamientoLocatorServicePrefs.edit();

                            editPrefs.putLong("ultimoChequeoLanzamientoLocatorService", -1);

                            editPrefs.commit();

                        } else {
                            // Stopping before starting makes the service be created again rather
                            // than only receive another start command.
                            Intent i = new Intent(context, LocatorService.class);
                            context.stopService(i);
                            context.startService(i);
                        }


                    }
                });

    }


    /**
     * Pide actualizar el json que posee la configuracion de todos los lugares que guarda el grupo a cargo del dispositivo
     * y ademas re-arranca el servicio.
     **/
    public void syncPlacesAndStartService(final Context context) {

        // Same one-shot fetch as syncPlacesAndRestartService, logged as P_FBDB_2, but on success
        // it stops and starts LocatorService on every Android version.
        placesRef = FirebaseDatabase.getInstance().getReference();


        placesRef.child("groups-places")

                .child(UserPrefs.getInstance().getUserGroup(context))

                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError error) {
                        Log.d("Places.java", "writeNewUser 2");
                        Log.w("Places.java", "getUser:onCancelled", error.toException());
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        Log.d("Places.java", "Places count:" + dataSnapshot.getChildrenCount());

                        Log.d("Places.java", "Places dataSnapshot.toString():" + dataSnapshot.toString());
                        JSONObject log_hash_map = new JSONObject();
                        try {
                            log_hash_map.put("size", dataSnapshot.toString().length());
                        } catch (JSONException e) {
                        }
                        com.amplitude.api.Amplitude.getInstance().logEvent("P_FBDB_2",log_hash_map);
                        Log.d("Places.java", "CONSUMOFBDB  FBDBTR P_FBDB_2");

                        Gson g_places = new Gson();
                        String g_placesJsonString = g_places.toJson(dataSnapshot.getValue());

                        Log.d("Places.java", "SERIALIZADOOOOOO--->>>" + g_placesJsonString);
                        // Same null-to-"{}" rule as the other two fetches.
                        if (!g_placesJsonString.equalsIgnoreCase(null) && g_placesJsonString != null && !g_placesJsonString.equals(null) && g_placesJsonString.length() != 0 &&
                                !g_placesJsonString.equalsIgnoreCase("null")) {


                            Log.d("Places.java", "TODO BIEN NO Convierto null en {}");

                        } else {
                            Log.d("Places.java", "Convierto null en {}");
                            g_placesJsonString = "{}";

                        }
                        saveGroupPlaces(context, g_placesJsonString);
                        // From Android O a background app has to use startForegroundService, and
                        // the service must then call startForeground within a few seconds; older
                        // versions use plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent i = new Intent(context, LocatorService.class);
                            context.stopService(i);
                            context.startForegroundService(i);
                        } else {
                            Intent i = new Intent(context, LocatorService.class);
                            context.stopService(i);
                            context.startService(i);
                        }


                    }
                });


    }


    /**
     * Returns the cached places JSON as stored: an empty string if nothing was ever saved, "{}"
     * after fetching an empty group.
     */
    public String getGroupPlaces(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String g_placesJsonString = sharedPref.getString("GroupPlaces", "");

        return g_placesJsonString;

    }


    public void setGeofenceGroup(Context context, String geofenceGroup) {

        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("cgf", geofenceGroup);

        editor.commit();
        // The value is committed locally first, then passed to LocatorDataStore together with the
        // user id from UserPrefs.
        LocatorDataStore locatorDataStore = new LocatorDataStore();
        locatorDataStore.escribirGeovallaActual(context, UserPrefs.getInstance().getUserId(context),
                geofenceGroup, false);

    }

    /**
     * Stores the geofence status under "CurrentGeofenseStatus", the key getGeofenceStatus reads.
     */
    public void setSavedGeofenceGroup(Context context, String geofenceGroup) {

        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("CurrentGeofenseStatus", geofenceGroup);
        editor.commit();

        // As in setGeofenceGroup, the local commit comes first and the value then goes to
        // LocatorDataStore with the current user id.
        LocatorDataStore locatorDataStore = new LocatorDataStore();
        locatorDataStore.escribirGeovallaActualEstado(context, UserPrefs.getInstance().getUserId(context),
                geofenceGroup, false);

    }

    public String createPlace(Context context, Map<String, Object> placeData) {
        placesRef = FirebaseDatabase.getInstance().getReference();
        // push() makes a new unique key on the device without a network round trip, so the key is
        // known and can be returned at once, even offline.
        String newPlaceKey = placesRef.child("groups-places")
                .child(UserPrefs.getInstance().getUserGroup(context))
                .push().getKey();
        Log.d("Places.java", "NUEVA KEY:" + newPlaceKey);
        // setValue writes the whole map as the new place; the write is not awaited, so the local
        // copy is patched before the database confirms it.
        placesRef.child("groups-places")
                .child(UserPrefs.getInstance().getUserGroup(context))

                .child(newPlaceKey)
                .setValue(placeData);

        com.amplitude.api.Amplitude.getInstance().logEvent("P_FBDBW_1");
        Log.d("Places.java", "CONSUMOFBDB  FBDBTW P_FBDBW_1");

        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String g_placesJsonString = sharedPref.getString("GroupPlaces", "");
        try {
            // If GroupPlaces is unset or not a JSON object, parsing throws and only a stack trace
            // is printed, so the new place is missing locally until the next fetch, yet its key is
            // still returned.
            JSONObject g_placesJsonObject = new JSONObject(g_placesJsonString);

            g_placesJsonObject.put(newPlaceKey, new JSONObject(placeData));

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("GroupPlaces", g_placesJsonObject.toString());
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return newPlaceKey;
    }

    /**
     * Stores the string as given, without checking that it is JSON; commit returns only after the
     * write reaches disk.
     */
    public void saveGroupPlaces(Context context, String places) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("GroupPlaces", places);
        editor.commit();
    }

    public void updatePlace(Context context, Map<String, Object> placeData, String placeId) {
        placesRef = FirebaseDatabase.getInstance().getReference();
        // setValue replaces the whole remote node at placeId, so fields missing from placeData are
        // deleted there, not kept.
        placesRef.child("groups-places")
                .child(UserPrefs.getInstance().getUserGroup(context))

                .child(placeId)
                .setValue(placeData);

        com.amplitude.api.Amplitude.getInstance().logEvent("P_FBDBW_2");
        Log.d("Places.java", "CONSUMOFBDB  FBDBTW P_FBDBW_2");

        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String g_placesJsonString = sharedPref.getString("GroupPlaces", "");



        try {
            // Parsing fails on an unset or non-object value as in createPlace, and the local copy
            // then stays as it was.
            JSONObject g_placesJsonObject = new JSONObject(g_placesJsonString);

            g_placesJsonObject.remove(placeId);

            // The local entry is likewise replaced wholesale; an id not yet cached is simply
            // added.
            g_placesJsonObject.put(placeId, new JSONObject(placeData));

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("GroupPlaces", g_placesJsonObject.toString());
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
