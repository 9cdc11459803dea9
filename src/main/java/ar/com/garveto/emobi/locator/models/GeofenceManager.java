/*
 * Keeps each place in its own SharedPreferences file named "lugar_" plus its id, with string keys
 * such as latitud, longitud, radio, grupo and estado, and finds places by listing the app's
 * shared_prefs directory and filtering file names. Missing keys read back as "error" and
 * unparseable numbers become -1. addGeofences registers one geofence per valid place under a
 * broadcast PendingIntent for GeofenceBroadcastReceiver; removeGeofences unregisters it and then
 * re-adds from the current files. verificarLugares checks a location against each place circle and
 * uses the stored estado so group events 120 and 130 post once per entry and exit.
 */
package ar.com.garveto.emobi.locator.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import ar.com.garveto.emobi.locator.GeofenceBroadcastReceiver;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Has no fields: all state lives in the SharedPreferences files reached through the Context
 * argument, so any two instances behave the same, which is why isAlertLimitExceeded can use a
 * fresh one.
 */
public class GeofenceManager {

    /**
     * Reads every place id from getLugaresCsv, whatever its group, and returns null when that
     * finds no place file. Otherwise the list can still be empty, because a place whose latitud,
     * longitud or radio fails to parse is left out. Each geofence uses the place id as request id,
     * watches enter, exit and dwell, never expires, and reports dwell after 180000 ms, that is
     * three minutes.
     */
    private ArrayList<Geofence> buildGeofenceList(Context context) {
        Log.d("LugaresPL", " GeofenceBR  GeofenceConstruyeList INICIO");
        ArrayList<Geofence> mGeofenceList = new ArrayList<>();
        //obtengo los lugares que guardé en mi celu
        String csvLugaresTodos = getLugaresCsv(context);
        if (!csvLugaresTodos.equalsIgnoreCase("error")) {
            Log.d("LugaresPL", " GeofenceBR  GeofenceConstruyeList csvLugaresTodos->" + csvLugaresTodos);
            for (int i = 0; i < csvLugaresTodos.split(",").length; i++) {
                String idLugar = csvLugaresTodos.split(",")[i];

                //me quedo con los datos del lugar
                String latitud = getLatitud(context, idLugar);
                String longitud = getLongitud(context, idLugar);
                String radio = getRadio(context, idLugar);
                double latitudDouble = parseDoubleOrDefault(latitud);
                double longitudDouble = parseDoubleOrDefault(longitud);
                float radioFloat = parseFloatOrDefault(radio);

                Log.d("LugaresPL", " GeofenceBR  GeofenceConstruyeList nombre:" + getNombre(context, idLugar));
                Log.d("LugaresPL", " GeofenceBR  GeofenceConstruyeList idLugar:" + idLugar);

                if (latitudDouble != -1 && longitudDouble != -1 && radioFloat != -1) {

                    //creo un geofence para ese lugar
                    Geofence geofence = new Geofence.Builder()
                            .setRequestId(idLugar)

                            // Set the circular region of this geofence.
                            .setCircularRegion(
                                    latitudDouble,
                                    longitudDouble,
                                    radioFloat
                            )

                            // The geofence never expires.
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)

                            // Set the transition types of interest. Alerts are only generated for these
                            // transitions: entry, exit and dwell.
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)

                            // Set the delay in milliseconds before a dwell transition is reported.
                            .setLoiteringDelay(180000)

                            // Create the geofence.
                            .build();

                    mGeofenceList.add(geofence);
                }
            }
        } else {
            Log.d("LugaresPL", " GeofenceBR  GeofenceConstruyeList csvLugaresTodos->" + csvLugaresTodos + " DEVUELVO NULL ");
            // Null rather than an empty list signals that no place file exists at all;
            // addGeofences and addGeofencesSilently test for null before size.
            mGeofenceList = null;
        }
        // Return the Geofence list.
        return mGeofenceList;
    }

    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences.
     */
    private PendingIntent getGeofencePendingIntent(Context c, PendingIntent pendingIntent) {
        // Reuses the caller's PendingIntent when one is given. Otherwise it asks for a broadcast
        // with request code 0 aimed explicitly at GeofenceBroadcastReceiver. Android matches
        // PendingIntents by request code and intent component, so every call here resolves to the
        // same one, and FLAG_UPDATE_CURRENT returns it instead of creating another; this lets
        // removal find what an earlier add registered. Assigning the parameter does not reach the
        // caller, so a caller passing null never holds the created intent.
        if (pendingIntent != null)
            return pendingIntent;
        pendingIntent = PendingIntent.getBroadcast(c, 0, new Intent(c, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest buildGeofencingRequest(Context c, ArrayList<Geofence> mGeofenceList) {
        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // Instruct the geofencing service to trigger a notification immediately
        // if the device is already inside a geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);

        // Add the geofences to be monitored by geofencing service.
        // Note that a single GeofencingRequest instance can be used to register multiple Geofences.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Reads the "premium" flag from the "LOCATOR" preferences; a flag never written counts as
     * false, so users default to the limited tier checked in isAlertLimitExceeded.
     */
    private Boolean isPremium(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOCATOR",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("premium", false);
    }

    /**
     * Writes one string key into the place's own file, "lugar_" plus id, and commits
     * synchronously, so a directory scan right after the call already sees a new file. Writing any
     * key for an unseen id is what creates the place. The id "error", which lookups return on
     * failure, is refused so no lugar_error file appears; the scans would skip such a name anyway
     * since it contains "error".
     */
    private void putLugarValue(Context context, String idLugar, String key, String value, Boolean addIfnecesary) {
        if (!idLugar.equalsIgnoreCase("error")) {
            SharedPreferences.Editor editor = context.getSharedPreferences("lugar_" + idLugar, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.commit();
            Log.d("LugaresPL", "  escribo lugar->" + idLugar + " key:" + key + " valor:" + value + " agregarNuevoSiEsNecesario:" + addIfnecesary);
        }
    }

    /**
     * Opens the place's file by name; an unknown id or a key never written yields "error", the
     * sentinel every caller in this class tests for instead of null.
     */
    private String getLugarValue(Context context, String idLugar, String key) {
        SharedPreferences prefs = context.getSharedPreferences("lugar_" + idLugar, Context.MODE_PRIVATE);
        return prefs.getString(key, "error");
    }

    /**
     * The getters below each read one key of a place; coordinates and radius are stored as text
     * and only parsed by the code that uses them.
     */
    public String getGrupo(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "grupo");
    }

    public String getLatitud(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "latitud");
    }

    public String getLongitud(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "longitud");
    }

    public String getNombre(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "nombre");
    }

    public String getRadio(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "radio");
    }

    /**
     * Returns a comma-separated list of the ids of places whose grupo equals GroupStore's active
     * group, compared ignoring case, or "error" when none match or the directory cannot be listed.
     * For files lugar_a.xml with grupo g1 and lugar_b.xml with grupo g2, and active group g1, the
     * result is "a".
     */
    public String getLugaresIdsDeGrupo(Context context) {
        // SharedPreferences keeps each named store as an XML file in dataDir/shared_prefs, so
        // listing this directory enumerates every preferences file the app has, not only places;
        // listFiles returns null if the directory is missing or unreadable.
        File directory = new File(context.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] files = directory.listFiles();
        Integer i = 0;
        String csvLugarIds = "";
        String grupoId = "";
        if (files != null) {
            grupoId = new GroupStore().getActiveGroup(context);

            if (files.length > 0) {
                for (File file : files) {
                    // A file counts as a place only if its name contains "lugar_" and ".xml" and
                    // none of the other prefixes or the user's group name. The same filter is
                    // repeated in countGeofences, getLugaresCsv and verificarLugares, so all four
                    // need to change together.
                    if (file.getName().contains("lugar_") &&
                            !file.getName().contains("grupo_") &&
                            !file.getName().contains("user") &&
                            !file.getName().contains("verificar") &&
                            !file.getName().contains("rechazar") &&
                            file.getName().contains(".xml") &&
                            !file.getName().contains("admob_agent") &&
                            !file.getName().contains("request") &&
                            !file.getName().contains("request") &&
                            !file.getName().contains("error") &&
                            !file.getName().contains("rechazar") &&
                            !file.getName().contains(UserPrefs.getInstance().getUserGroup(context))) {

                            Log.d("LugaresPL", " SPF  --------------------->" + file.getName());
                            // Recovers the id putLugarValue wrote into the file name by dropping
                            // the prefix and extension: lugar_Xy12.xml gives Xy12.
                            String idLugar = file.getName().replace("lugar_", "").replace(".xml", "");
                            Log.d("LugaresPL", " lugar  --------------------->" + idLugar);

                            if (getGrupo(context, idLugar).equalsIgnoreCase(grupoId)) {
                                // i counts matches and decides whether a comma is needed: matches
                                // a, b and c build "a", then "a,b", then "a,b,c".
                                if (i == 0) {
                                    csvLugarIds = idLugar;
                                } else {
                                    csvLugarIds = csvLugarIds + "," + idLugar;
                                }
                                i++;
                            }
                        }
                    }
                }
            }
        //si no hay ningun lugar del grupo, devuelvo "error"
        return (i != 0 ? csvLugarIds : "error");
    }

    /**
     * Returns -1 when the text is not a number, so "error" from a missing key becomes -1 and
     * "12.5" becomes 12.5; callers treat -1 as invalid. Only NumberFormatException is caught, so a
     * null argument would still throw.
     */
    Double parseDoubleOrDefault(String s) {
        double defaultValue = -1;
        try {
            defaultValue = Double.parseDouble(s);
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * Float counterpart used for the geofence radius, which Geofence.Builder takes as a float in
     * meters; "150" gives 150.0f and "error" gives -1.
     */
    float parseFloatOrDefault(String s) {
        float defaultValue = -1;
        try {
            defaultValue = Float.parseFloat(s);
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }

    /**
     * Counts place files using the same name filter but no group check, so places of every group
     * are included; returns 0 when the directory is missing, unreadable or empty.
     */
    public Integer countGeofences(Context context) {
        File directory = new File(context.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] files = directory.listFiles();
        Integer i = 0;
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().contains("lugar_") &&
                        !file.getName().contains("grupo_") &&
                        !file.getName().contains("user") &&
                        !file.getName().contains("verificar") &&
                        !file.getName().contains("rechazar") &&
                        file.getName().contains(".xml") &&
                        !file.getName().contains("admob_agent") &&
                        !file.getName().contains("request") &&
                        !file.getName().contains("request") &&
                        !file.getName().contains("error") &&
                        !file.getName().contains("rechazar") &&
                        !file.getName().contains(UserPrefs.getInstance().getUserGroup(context))) {

                    Log.d("LugaresPL", " SPF  --------------------->" + file.getName());
                    String idLugar = file.getName().replace("lugar_", "").replace(".xml", "");
                    Log.d("LugaresPL", " lugar  --------------------->" + idLugar);
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Returns the ids of all place files, across groups, joined with commas in listing order, or
     * "error" when there are none; buildGeofenceList relies on this, so geofences are registered
     * for every stored place, not just the active group's.
     */
    public String getLugaresCsv(Context context) {
        File directory = new File(context.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] files = directory.listFiles();
        Integer i = 0;
        String csvLugarIds = "";
        new GroupStore().getActiveGroup(context);
        if (files != null)
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().contains("lugar_") &&
                        !file.getName().contains("grupo_") &&
                        !file.getName().contains("user") &&
                        !file.getName().contains("verificar") &&
                        !file.getName().contains("rechazar") &&
                        file.getName().contains(".xml") &&
                        !file.getName().contains("admob_agent") &&
                        !file.getName().contains("request") &&
                        !file.getName().contains("request") &&
                        !file.getName().contains("error") &&
                        !file.getName().contains("rechazar") &&
                        !file.getName().contains(UserPrefs.getInstance().getUserGroup(context))) {

                    Log.d("LugaresPL", "GeofenceBR lee Arch SPF  --------------------->" + file.getName());
                    String idLugar = file.getName().replace("lugar_", "").replace(".xml", "");
                    Log.d("LugaresPL", "GeofenceBR lee Arch lugar  --------------------->" + idLugar);

                    if (i == 0) {
                        csvLugarIds = idLugar;
                    } else {
                        csvLugarIds = csvLugarIds + "," + idLugar;
                    }
                    i++;
                }
            }
        }
        //si no hay ningun lugar, devuelvo "error"
        return (i != 0 ? csvLugarIds : "error");
    }

    /**
     * Registers the geofences under the PendingIntent with four listeners bound to the Activity;
     * the Tasks API drops activity-bound listeners when the activity stops, so outcomes after that
     * go unlogged. The annotation only silences the lint check: the app must already hold fine
     * location permission or the geofencing call fails with a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void addGeofences(Context context, Activity activity, PendingIntent pendingIntent) {
        Log.d("LugaresPL", " GeofenceBR  GeofencesAlta INICIO");
        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(context);
        ArrayList<Geofence> mGeofenceList = buildGeofenceList(context);
        // Null means no place file and empty means no place with parsable coordinates and radius;
        // both only log and register nothing.
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            mGeofencingClient.addGeofences(buildGeofencingRequest(context, mGeofenceList), getGeofencePendingIntent(context, pendingIntent))
                    .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Handle completion of the operation
                            Log.d("LugaresPL", " GeofenceBR  GeofencesAlta OnCompleteListener");
                        }
                    })
                    .addOnCanceledListener(activity, new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            // Handle cancellation of the operation
                            Log.d("LugaresPL", " GeofenceBR  GeofencesAlta onCanceled");
                        }
                    })
                    .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Geofences added
                            Log.d("LugaresPL", " GeofenceBR  GeofencesAlta Geofences added");
                        }
                    })
                    .addOnFailureListener(activity, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Failed to add geofences
                            Log.d("LugaresPL", " GeofenceBR  GeofencesAlta Failed to add geofences");
                        }
                    });
        } else {
            Log.d("LugaresPL", " GeofenceBR  altaGeofenses NO HAY GEOFENCES PARA DAR DE ALTA");
        }
    }

    /**
     * Same registration without an Activity, so it can run where only a Context is available; the
     * single success listener does nothing and no failure listener is attached.
     */
    @SuppressLint("MissingPermission")
    public void addGeofencesSilently(Context context, PendingIntent pendingIntent) {
        Log.d("LugaresPL", " GeofenceBR  GeofencesAlta INICIO");
        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(context);
        ArrayList<Geofence> mGeofenceList = buildGeofenceList(context);
        if (mGeofenceList != null && mGeofenceList.size() > 0) {
            mGeofencingClient.addGeofences(buildGeofencingRequest(context, mGeofenceList), getGeofencePendingIntent(context, pendingIntent))
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Geofences added
                        }
                    });
        } else {
            Log.d("LugaresPL", " GeofenceBR  altaGeofenses NO HAY GEOFENCES PARA DAR DE ALTA");
        }
    }

    /**
     * Unregisters every geofence tied to the PendingIntent, then, on success only, calls
     * addGeofences to register the set rebuilt from the current place files, so changing places
     * followed by this call refreshes monitoring. If removal fails nothing is re-added and the
     * previous set stays registered.
     */
    public void removeGeofences(Context context, Activity activity, PendingIntent pendingIntent) {
        Log.d("LugaresPL", " GeofenceBR  GeofencesBaja INICIO");
        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(context);
        mGeofencingClient.removeGeofences(getGeofencePendingIntent(context, pendingIntent))
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Geofences removed, add them again
                        Log.d("LugaresPL", " GeofenceBR  GeofencesBaja Geofences removed");
                        // Passes the original pendingIntent argument, which may be null, not the
                        // one obtained for removal; addGeofences then resolves the same broadcast
                        // through getGeofencePendingIntent.
                        addGeofences(context, activity, pendingIntent);

                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failed to remove geofences
                        Log.d("LugaresPL", " GeofenceBR  GeofencesBaja Failed to remove geofences");
                    }
                });
    }

    /**
     * Removal followed by addGeofencesSilently on success, with no Activity and no failure
     * listener, so a failed removal leaves the old geofences in place without any log.
     */
    public void removeGeofencesSilently(Context context, PendingIntent pendingIntent) {
        Log.d("LugaresPL", " GeofenceBR  GeofencesBaja INICIO");
        GeofencingClient mGeofencingClient = LocationServices.getGeofencingClient(context);
        mGeofencingClient.removeGeofences(getGeofencePendingIntent(context, pendingIntent))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Geofences removed, add them again
                        addGeofencesSilently(context, pendingIntent);
                    }
                });
    }

    /**
     * Returns "0" when the great-circle distance in meters from the user to the centre exceeds the
     * radius and "20" otherwise, so a point exactly on the edge counts as inside: radius 100 with
     * distance 100.0 gives "20", distance 100.4 gives "0". These strings are the same codes stored
     * as estado.
     */
    public String calcularEstadoReal(Context context, LatLng ubicUser, LatLng centroCirculo, Double radio){
        Double distanciaEntreCentros = SphericalUtil.computeDistanceBetween(ubicUser,centroCirculo);

        Log.d("LugaresPL", "GeofenceBR VerificarCalcularEstadoRealLugar radioLugar->" + radio);
        Log.d("LugaresPL", "GeofenceBR VerificarEjecutar VerificarCalcularEstadoRealLugar distanciaEntreCentros->" + distanciaEntreCentros);

        if (distanciaEntreCentros > radio) {
            return "0";
        } else {
            return "20";
        }
    }

    /**
     * Runs the entry and exit check for every place file, of any group, against one location. For
     * each place with parsable coordinates and radius it compares the stored estado with the state
     * from calcularEstadoReal and posts a group event through EmobiApiHelper only when the place
     * switches between outside and inside: 120 on entering, 130 on leaving. Estado "10" is not
     * written by this class but is handled as a state that can exit; places with unparsable data
     * are skipped without touching their estado.
     */
    public void verificarLugares(Context context, LatLng ubicactualNueva){
        Log.d("LugaresPL", "GeofenceBR VerificarEjecutar INICIO");
        File directory = new File(context.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] files = directory.listFiles();
        // One GroupStore serves the whole scan; it generates the token for each event's group.
        GroupStore groupStore = new GroupStore();
        groupStore.getActiveGroup(context);
        if (files != null)
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getName().contains("lugar_") &&
                            !file.getName().contains("grupo_") &&
                            !file.getName().contains("user") &&
                            !file.getName().contains("verificar") &&
                            !file.getName().contains("rechazar") &&
                            file.getName().contains(".xml") &&
                            !file.getName().contains("admob_agent") &&
                            !file.getName().contains("request") &&
                            !file.getName().contains("request") &&
                            !file.getName().contains("error") &&
                            !file.getName().contains("rechazar") &&
                            !file.getName().contains(UserPrefs.getInstance().getUserGroup(context))) {

                    String idLugar = file.getName().replace("lugar_", "").replace(".xml", "");

                    String latitud = getLatitud(context, idLugar);
                    String longitud = getLongitud(context, idLugar);
                    String radioNuevo = getRadio(context, idLugar);
                    double latitudDouble = parseDoubleOrDefault(latitud);
                    double longitudDouble = parseDoubleOrDefault(longitud);
                    double radioDouble = parseDoubleOrDefault(radioNuevo);
                    String nombreLugar = getNombre(context, idLugar);
                    // The branches below handle "0", "10", "20" and "error" (never saved); other
                    // values match none. The value is read once here and not refreshed, so a write
                    // in one branch cannot trigger another branch in the same pass.
                    String estadoLugar = getEstado(context, idLugar);

                    Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  nombre:"+nombreLugar);
                    Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  idLugar:" + idLugar);

                    if (latitudDouble != -1 && longitudDouble != -1 && radioDouble != -1) {

                        LatLng centroCirculo =new LatLng(latitudDouble, longitudDouble);
                        // radioDouble is the same stored radius that buildGeofenceList parses as
                        // float, so this check and the registered geofence use one circle.
                        String estadoReal = calcularEstadoReal(context, ubicactualNueva,centroCirculo, radioDouble);

                        Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  estadoReal:" + estadoReal);
                        Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  estadoActual:" + estadoLugar);
                        //uso los estados para no volver a mandar vez por estar el mismo estado ya enviado
                        //al entrar al circulo, posteo 120 al estar dentro de este registro un valor 20
                        if (estadoLugar.equalsIgnoreCase("0") || estadoLugar.equalsIgnoreCase("error")) {//si está fuera o sin estado guardado
                            // From outside or unknown, a place that is still outside has "0"
                            // saved, which turns an unknown state into a known one without posting
                            // anything.
                            if (estadoReal.equalsIgnoreCase("0")) {//el estado real es Fuera, guardo el estado
                                Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  nuevo estado:0");
                                setEstado(context, idLugar, "0", false);
                            }
                            // Entering saves "20" before posting, so later checks while the device
                            // stays inside fall into the do-nothing branch and do not post 120
                            // again.
                            if (estadoReal.equalsIgnoreCase("20")) {//si está adentro  posteo un evento de entrada
                                Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  nuevo estado:20");
                                setEstado(context, idLugar, "20", false);

                                // The event goes to the place's own group, not necessarily the
                                // active group, with a token GroupStore generates for that group.
                                String nG = getGrupo(context, idLugar);
                                String token = groupStore.generateTokens(context, nG);
                                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                                emobiApiHelper.postGroupEvent(context, nG, token,
                                        "120", idLugar, "v", "");
                            }
                        }
                        //al salir del circulo, posteo 130 y al estar fuera este registro el valor 0
                        if (estadoLugar.equalsIgnoreCase("10")) {//si está transitando
                            // From "10", leaving posts 130 and saves "0"; a "10" place that is
                            // still inside keeps "10" and posts nothing.
                            if (estadoReal.equalsIgnoreCase("0")) {//y está fuera posteo un evento de salida
                                Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  nuevo estado:0");
                                String nG = getGrupo(context, idLugar);
                                String token = groupStore.generateTokens(context, nG);
                                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                                emobiApiHelper.postGroupEvent(context, nG, token,
                                        "130", idLugar, "v", "");
                                setEstado(context, idLugar, "0", false);
                            }
                        }
                        // From inside, leaving posts 130 before saving "0", so the next check
                        // starts from outside and can post 120 on the following entry.
                        if (estadoLugar.equalsIgnoreCase("20")) {//si  está adentro
                            if (estadoReal.equalsIgnoreCase("0")) {//si está  fuera posteo un evento de salida
                                Log.d("LugaresPL", "GeofenceBR VerificarEjecutar  nuevo estado:0");
                                String nG = getGrupo(context, idLugar);
                                String token = groupStore.generateTokens(context, nG);
                                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                                emobiApiHelper.postGroupEvent(context, nG, token,
                                        "130", idLugar, "v", "");
                                setEstado(context, idLugar, "0", false);
                            }
                            if (estadoReal.equalsIgnoreCase("20")) {//y  está adentro no hago nada
                                //si está adentro no hago nada
                            }
                        }
                    }
                }
                }
            }
    }

    /**
     * Premium users never hit the limit. Otherwise counts places of the active group whose
     * alertasHabilitadas is "si", ignoring case, and reports the limit as reached at two or more:
     * with three places marked si, no, si the count is 2 and the result true; with one si it is
     * false. A group with no places returns false.
     */
    public Boolean isAlertLimitExceeded(Context context){
        Log.d("LugaresPL", " comprobarLimiteAlertasSuperado INICIO");
        if (isPremium(context)){
            return false;
        }else {
            String lugaresCsv = getLugaresIdsDeGrupo(context);
            Integer contador = 0;
            GeofenceManager geofenceManager = new GeofenceManager();
            if (lugaresCsv.equalsIgnoreCase("error")) {
                Log.d("LugaresPL", " comprobarLimiteAlertasSuperado NO HAY GEOVALLAS-> DEVUELVO false==OK");
                return false;//nunca va a superar el limite. Solo cuando tiene geovallas
            } else {
                Log.d("LugaresPL", " comprobarLimiteAlertasSuperado lista->" + lugaresCsv);
                for (int i = 0; i < lugaresCsv.split(",").length; i++) {
                    String lugar = lugaresCsv.split(",")[i];
                    String habilitado = geofenceManager.getAlertasHabilitadas(context, lugar);
                    Log.d("LugaresPL", " comprobarLimiteAlertasSuperado lugar->" + lugar + " hab->" + habilitado);
                    if (habilitado.equalsIgnoreCase("si")) {
                        contador++;
                    }
                    Log.d("LugaresPL", " comprobarLimiteAlertasSuperado contador->" + contador);
                }
                if (contador >= 2) {
                    Log.d("LugaresPL", " comprobarLimiteAlertasSuperado DEVUELVO true==LIMITE SUPERADO");
                    return true;
                } else {
                    Log.d("LugaresPL", " comprobarLimiteAlertasSuperado DEVUELVO false==OK");
                    return false;
                }
            }
        }
    }

    /**
     * The setters below each store one string key through putLugarValue, passing the last argument
     * along; any id except "error" gets its file created on first write.
     */
    public void setAlertasHabilitadas(Context context, String idLugar, String alertasHabilitadas, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "alertasHabilitadas", alertasHabilitadas, agregarLugarSiEsNecesario);
    }

    public void setAlertasSuscriptos(Context context, String idLugar, String alertasSuscriptos, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "alertasSuscriptos", alertasSuscriptos, agregarLugarSiEsNecesario);
    }

    /**
     * Stores the state codes verificarLugares reads: "0" outside, "20" inside.
     */
    public void setEstado(Context context, String idLugar, String estado, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "estado", estado, agregarLugarSiEsNecesario);
    }

    public void setGrupo(Context context, String idLugar, String grupo, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "grupo", grupo, agregarLugarSiEsNecesario);
    }

    public void setLatitud(Context context, String idLugar, String latitud, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "latitud", latitud, agregarLugarSiEsNecesario);
    }

    public void setLongitud(Context context, String idLugar, String longitud, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "longitud", longitud, agregarLugarSiEsNecesario);
    }

    public void setNombre(Context context, String idLugar, String nombre, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "nombre", nombre, agregarLugarSiEsNecesario);
    }

    public void setRadio(Context context, String idLugar, String radio, Boolean agregarLugarSiEsNecesario ){
        putLugarValue(context, idLugar, "radio", radio, agregarLugarSiEsNecesario);
    }

    /**
     * Builds a string of count characters, each drawn with Math.random from the 61-character
     * alphabet below. 61 * Math.random() lies in [0, 61), so the cast gives indexes 0 to 60 and
     * every character can appear. A count of 0 gives an empty string, and a negative count makes
     * the StringBuilder constructor throw NegativeArraySizeException.
     */
    public String generateRandomString(int count) {
        String idCaracteres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz";
        StringBuilder idString = new StringBuilder(count);
        for (int i=0;i<count;i++){
            int rnnum = (int) (61 * Math.random());
            idString.append(idCaracteres.charAt(rnnum));
        }
        return  idString.toString();
    }

    /**
     * Any stored text is returned as is; isAlertLimitExceeded only counts "si", and a place never
     * set reads "error".
     */
    public String getAlertasHabilitadas(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "alertasHabilitadas");
    }

    /**
     * Returns the state code saved by setEstado, or "error" for a place never checked, which
     * verificarLugares treats like outside.
     */
    public String getEstado(Context context, String idLugar) {
        return getLugarValue(context, idLugar, "estado");
    }
}
