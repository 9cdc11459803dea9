/*
 * Backs the settings screen. It inflates the config layout, presets its switches and the alerts
 * toggle from the "LOCATOR" preferences and the ConfigStore map, and writes each change back,
 * sending some choices to Amplitude as user properties. onCreateView must run before any click,
 * because it assigns database and the views that onClick and the listeners use. The UserPrefs user
 * type decides which of the delete-group and leave-group buttons is shown, and onClick checks it
 * again before acting. Deleting a group removes the group's Firebase nodes, wipes local
 * preferences, stops the location service, signs out and restarts at WelcomeActivity; leaving
 * removes only this user's nodes and opens signoutActivity.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.LocationUpdatesService3;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import ar.com.garveto.emobi.locator.models.ConfigStore;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;
import ar.com.garveto.emobi.locator.signoutActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreateView as the click listener for the purchase-check, delete-group and
 * leave-group views; onClick tells them apart by view id.
 */
public class ConfigFragment extends Fragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView; for any user type exactly one of the two is visible: owners see
     * delete and everyone else sees leave.
     */
    Button leaveGroupButton, deleteGroupButton;
    /**
     * Each switch mirrors one boolean in the "LOCATOR" preferences, except geofenceSwitch, which
     * shows the negation of its stored key.
     */
    Switch locationSwitch, popupsSwitch, alertsSwitch, historySwitch,geofenceSwitch;
    ToggleButton alertsToggle;
    /**
     * Root reference of the Firebase Realtime Database; it is null until onCreateView sets it, and
     * the delete and leave handlers dereference it.
     */
    private DatabaseReference database;

    private final String TAG = ConfigFragment.class.getName();

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them, for
     * example after a configuration change.
     */
    public ConfigFragment() {
    }

    // Get the location mode; before KitKat only high accuracy or off is reported
    public static int getLocationMode(Context context) {
        // Starts at 0, the value of LOCATION_MODE_OFF, and stays 0 if the KitKat-and-later lookup
        // throws SettingNotFoundException.
        int locationModeCode = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationModeCode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Older releases expose only the allowed-providers string, so the mode is inferred by
            // substring: a value listing both "gps" and "network" maps to high accuracy, while
            // "gps" alone or "network" alone maps to off.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                locationModeCode = 0;
            } else {
                if (locationProviders.contains(LocationManager.GPS_PROVIDER)
                        && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationModeCode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                } else {
                    locationModeCode = Settings.Secure.LOCATION_MODE_OFF;
                }
            }
        }

        return locationModeCode;
    }

    /**
     * Sets the tbAlerts toggle from the "alerts" entry in the ConfigStore map, defaulting to
     * checked and persisting "true" when the entry is absent. onCreateView calls this before
     * attaching the toggle's change listener, so these setChecked calls do not trigger a save.
     */
    public void setupAlertsToggle(View view) {
        // Setup toggles
        alertsToggle = view.findViewById(R.id.tbAlerts);

        HashMap<String, String> myConfig = new HashMap<>();
        // The map from ConfigStore replaces the one just created and is used directly, so
        // getMyConfig must return a map here.
        myConfig = ConfigStore.getMyConfig(getContext());

        if (myConfig.containsKey("alerts")) {
            // The comparison ignores case: "TRUE" checks the toggle, while any other stored value,
            // such as "false" or "yes", unchecks it.
            if (myConfig.get("alerts").equalsIgnoreCase("true")){
                alertsToggle.setChecked(true);
            } else {
                alertsToggle.setChecked(false);
            }
        } else {
            // Si no estaba definido lo seteo el alerts en true.
            alertsToggle.setChecked(true);

            // Writing the default back means later reads find the key and skip this branch.
            myConfig.put("alerts", "true");
            ConfigStore.saveMyConfig(getContext(),myConfig);
        }

    }

    /**
     * Three independent id checks rather than else-if; since the three view ids differ, at most
     * one branch runs per click.
     */
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.verificarCompras) {
            // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
            // process for the "intentAvisos" action; the "emisor" extra carries
            // "verificarcompras".
            Intent intent1 = new Intent("intentAvisos");
            intent1.putExtra("emisor", "verificarcompras");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent1);

        }
        if (id == R.id.borrarGrupo) {
            // Borrar grupo
            if (UserPrefs.getInstance().getUserType(getActivity().getApplicationContext()).equalsIgnoreCase("owner")) {

                // Only an owner gets the confirmation dialog; for any other type the click does
                // nothing, which matches the button being hidden in onCreateView.
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                        .setTitle("Borrar grupo")
                        .setMessage("¿Esta seguro que desea borrar el grupo?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // All the work happens in the positive-button handler, and "No"
                                // just closes the dialog. The MapFragment store gets
                                // "primeraVezMapFragment" set to "error" before anything is
                                // removed.
                                SharedPreferences mMemberPrefs = getActivity().getApplication().getBaseContext().getSharedPreferences("MapFragment", 0);
                                SharedPreferences.Editor editor = mMemberPrefs.edit();
                                editor.putString("primeraVezMapFragment", "error");
                                editor.commit();

                                Log.d(TAG, "delete:groups-fbmt");

                                FcmTokenManager2 tokenManager = new FcmTokenManager2();
                                // Called before any Firebase node is removed.
                                tokenManager.keepGroupSynced( getActivity().getApplication().getBaseContext());

                                Log.d(TAG, "delete:groups-location");
                                // Removes the whole group subtree, every member's entry included.
                                // The group id is read from UserPrefs on each call, so these reads
                                // must happen before clearUserPrefs empties it further down.
                                database.child("groups-location").child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext())).removeValue();


                                Log.d(TAG, "delete:groups-locations-by-user");
                                database.child("groups-locations-by-user").child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext())).removeValue();

                                // user is read here, before FirebaseAuth.getInstance().signOut() runs
                                // later in this handler, because its d1() value is used in the
                                // paths below.
                                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                                Log.d(TAG, "delete:groups");
                                // Firebase removeValue calls run asynchronously and none of them
                                // is awaited, so the handler moves on before the server confirms
                                // each removal.
                                database.child("groups").child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext())).removeValue();

                                Log.d(TAG, "delete:ownered");
                                // user.getUid() requires a signed-in user. The owner index is
                                // keyed by uid first, then by group id.
                                database.child("ownered").child(user.getUid()).child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext())).removeValue();


                                database.child("users").child(user.getUid()).removeValue();

                                // Sets "tour" in "LOCATOR", but that store is cleared later in
                                // this handler, which is why the flag is written again through
                                // mPrefs before leaving.
                                SharedPreferences mPrefs = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor editor1 = mPrefs.edit();
                                editor1.putBoolean("tour", true);
                                editor1.commit();

                                //   --- BORRAR SHARED PREFS ---
                           final String packageName =  getActivity().getApplication().getBaseContext().getPackageName();
                           // Works on the files behind SharedPreferences directly: every file in
                           // the app's shared_prefs directory whose name contains "user_",
                           // "LOCATOR" or "GestionTokenFCM" is deleted, so "LOCATOR.xml" and
                           // "LOCATOR_PREFS.xml" both match.
                           File prefsDir = new File(getActivity().getApplicationInfo().dataDir + "/shared_prefs/");
                           File[] preferencesFiles = prefsDir.listFiles();
                           for(File f: preferencesFiles ){
                               // Filtra y borra preferencias
                               if(
                                       (f.getName().contains("user_"))
                                               || (f.getName().contains("LOCATOR"))
                                                || (f.getName().contains("GestionTokenFCM"))
                               ) {

                                   Log.d(TAG," SPF  " + "--------------------->" + f.getName());
                                   // Deleting a file does not reset SharedPreferences objects
                                   // already loaded in memory, which is why the stores in use are
                                   // also edited and cleared through the API afterwards.
                                   f.delete();
                               }
                            }

                                  // Se resetean preferencias generales
                                               SharedPreferences mMemberPrefs2 = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);
                                               // commit writes synchronously, so each value reaches
                                               // storage before the next step; the clear after
                                               // sign-out removes these values again.
                                               SharedPreferences.Editor editor2 = mMemberPrefs2.edit();
                                               editor2.putString("SituacionUsuario", "error");
                                               editor2.commit();
                                               editor2.putLong("ultimoUso", -1);
                                               editor2.commit();

                                               // Setear las preferencias
                                               SharedPreferences mMemberPrefs_LOCATOR_PREFS =  getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                               SharedPreferences.Editor editorLOCATOR_PREFS = mMemberPrefs_LOCATOR_PREFS.edit();
                                               // Three LOCATOR_PREFS timestamps are set to -1, each
                                               // committed separately; the whole store is cleared
                                               // after sign-out.
                                               editorLOCATOR_PREFS.putLong("ultimoChequeoLanzamientoLocatorService", -1);
                                               editorLOCATOR_PREFS.commit();
                                               editorLOCATOR_PREFS.putLong("ultimaActualizacionDePosicion", -1);
                                               editorLOCATOR_PREFS.commit();
                                               editorLOCATOR_PREFS.putLong("ultimaVerificacionPremium", -1);
                                               editorLOCATOR_PREFS.commit();

                                               Log.d(TAG, "stopService");
                                               // Stops LocationUpdatesService; the sharing switch
                                               // in onCreateView starts a different class,
                                               // LocationUpdatesService3.
                                               getActivity().getApplication().getBaseContext().stopService(new Intent(getActivity().getApplication().getBaseContext(), LocationUpdatesService.class));

                                            // --------------------- FIN DE DESCONECCIÓN ------------------------------------

                                            FirebaseAuth.getInstance().signOut();

                                            // Reinicio todos los SharedPreferences
                                            UserPrefs.getInstance().clearUserPrefs(getActivity().getApplication().getBaseContext());

                                            // After sign-out and clearUserPrefs, four stores are
                                            // cleared by name with synchronous commits.
                                            SharedPreferences settings = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                            settings.edit().clear().commit();

                                            SharedPreferences settings1 = getActivity().getApplication().getBaseContext().getSharedPreferences("MemberConfig", 0);
                                            settings1.edit().clear().commit();

                                            SharedPreferences settings2 = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);
                                            settings2.edit().clear().commit();

                                            SharedPreferences settings3 = getActivity().getApplication().getBaseContext().getSharedPreferences("GroupMembers", 0);
                                            settings3.edit().clear().commit();

                                            settings2 = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);

                                // mPrefs still refers to the "LOCATOR" store cleared just above,
                                // so "tour" is written again to survive the reset and is the only
                                // key left in that store.
                                SharedPreferences.Editor editor4 = mPrefs.edit();
                                editor4.putBoolean("tour", true);
                                editor4.commit();

                                Intent intent = new Intent(getActivity().getApplication().getBaseContext(), WelcomeActivity.class);
                                // CLEAR_TASK together with NEW_TASK makes WelcomeActivity the root
                                // of a fresh task and removes every activity of the old one;
                                // finish() then closes the host activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK); // Resetea la pila

                                startActivity(intent);
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }

        // ========================================================================
        // Abandonar grupo (SOLO para MEMBERS)
        // ========================================================================
        if (id == R.id.abandonarGrupo) {

            // The leave dialog is offered only to non-owners, the inverse of the delete check; an
            // owner's click does nothing.
            if (!UserPrefs.getInstance().getUserType(getActivity().getApplicationContext()).equalsIgnoreCase("owner")) {

                new AlertDialog.Builder(this.getActivity(), R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.abandonar_grupo) + "?")
                        .setMessage("")
                        .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Se elimina el usuario, posicion, historial y nodos
                                                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                                                            FcmTokenManager2 tokenManager = new FcmTokenManager2();
                                                            tokenManager.keepGroupSynced( getActivity().getApplication().getBaseContext());

                                                            Log.d(TAG, "delete:groups-fbmt");

                                                            Log.d(TAG, "delete:groups-location");
                                                            // Unlike the owner path, only this user's child
                                                            // under the group is removed, keyed by the Firebase
                                                            // uid, so the current user must be signed in.
                                                            database.child("groups-location").child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext())).child(user.getUid()).removeValue();

                                                            Log.d(TAG, "delete:groups-locations-by-user");
                                                            database.child("groups-locations-by-user").child(UserPrefs.getInstance().getUserGroup(getActivity().getApplication().getBaseContext())).child(user.getUid()).removeValue();

                                                            database.child("users").child(user.getUid()).removeValue();

                                                            // This branch clears no preferences, stops no
                                                            // service and does not sign out itself before
                                                            // handing over to signoutActivity.
                                                            startActivity(new Intent(getActivity(), signoutActivity.class));
                                                        }
                                                    })

                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }

    }

    /**
     * Builds the view and wires every control. Order matters: setupAlertsToggle presets the toggle
     * before its listener is attached, and each switch is preset with setChecked before its
     * listener is attached, so loading values never writes them back. database is set here, before
     * any dialog can use it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_config, container, false);

        // Setup the alert toggle
        setupAlertsToggle(view);

        database = FirebaseDatabase.getInstance().getReference();

        // Botón borrar grupo
        deleteGroupButton = view.findViewById(R.id.borrarGrupo);

        // The purchase-check view is wired with no visibility rule, so every user type sees it.
        View verificarCompras = view.findViewById(R.id.verificarCompras);
        verificarCompras.setOnClickListener(this);

        // Display info
        TextView txtView = view.findViewById(R.id.info);
        // The info line combines the premium flag, user type, subtype and version code. For
        // example, a premium owner of subtype "user" on version code 42 reads as the premium label
        // followed by "owner / user Ver.:42".
        SharedPreferences sharedPref = getContext().getSharedPreferences("LOCATOR", 0);
        boolean isSharedprefPremiumSet = sharedPref.getBoolean("premium", false);

        String status = "";
        if (isSharedprefPremiumSet) {
            status = getString(R.string.cuenta_premium);
        } else {
            status = getString(R.string.cuenta_gratuita);
        }

        // Stays -1 in the text if the package lookup throws NameNotFoundException.
        int versionCode = -1;
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        txtView.setText(
                status + " "
                        + UserPrefs.getInstance().getUserType(getActivity().getApplicationContext()) + " / "
                        + UserPrefs.getInstance().getUserSubType(getActivity().getApplicationContext()) + " "
                        + "Ver.:" + versionCode
        );

        // Owners see the delete button; every other type gets GONE, which also removes it from the
        // layout.
        if (UserPrefs.getInstance().getUserType(getActivity().getApplicationContext()).equalsIgnoreCase("owner")) {
            deleteGroupButton.setVisibility(View.VISIBLE);
        } else {
            deleteGroupButton.setVisibility(View.GONE);
        }
        deleteGroupButton.setOnClickListener(this);

        leaveGroupButton = view.findViewById(R.id.abandonarGrupo);

        // usuario normal
        if (UserPrefs.getInstance().getUserType(getActivity().getApplicationContext()).equalsIgnoreCase("owner")) {
            leaveGroupButton.setVisibility(View.GONE);
        } else {
            leaveGroupButton.setVisibility(View.VISIBLE);
        }

        leaveGroupButton.setOnClickListener(this);

        // Looks up the same tbAlerts view that setupAlertsToggle already used. The listener
        // reloads the ConfigStore map on each change and overwrites only "alerts", so the map's
        // other entries are kept.
        alertsToggle = view.findViewById(R.id.tbAlerts);
        alertsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                HashMap<String, String> myConfig = new HashMap<>();
                myConfig = ConfigStore.getMyConfig(getContext());
                Log.d(TAG, "MyConfiguración ANTES:" + myConfig.toString());

                if (isChecked) {
                    myConfig.put("alerts", "true");
                } else {
                    myConfig.put("alerts", "false");
                }

                ConfigStore.saveMyConfig(getContext(), myConfig);
                Log.d(TAG, "MyConfiguración DESPUES:" + myConfig.toString());
            }
        });

        // Setup historySW
        historySwitch = view.findViewById(R.id.historial);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("LOCATOR", 0);
        // Defaults to false when "almacenarhistorial" has never been stored.
        Boolean almacenarhistorial = sharedPreferences.getBoolean("almacenarhistorial", false);
        historySwitch.setChecked(almacenarhistorial);
        historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Inside the callback historySwitch.isChecked() equals the isChecked argument. The
                // choice goes to Amplitude as "historial" set to "si" or "no", and to the
                // preference.
                if ((historySwitch.isChecked())) {
                    Log.d(TAG, "historial sw ON");

                    JSONObject properties = new JSONObject();
                    // JSONObject.put throws only for a null key or a non-finite number, and
                    // neither can occur here, so the empty catch is not reached.
                    try {
                        properties.put("historial", "si");
                    } catch (JSONException e) {
                    }
                    Amplitude.getInstance().setUserProperties(properties);

                    SharedPreferences.Editor editor2 = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor2.putBoolean("almacenarhistorial", true);
                    // apply writes asynchronously, unlike the commit calls in the delete handler.
                    editor2.apply();
                } else {

                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("historial", "no");
                    } catch (JSONException e) {
                    }
                    Amplitude.getInstance().setUserProperties(properties);

                    Log.d(TAG, "historial sw OFF");
                    SharedPreferences.Editor editor1 = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor1.putBoolean("almacenarhistorial", false);
                    editor1.apply();
                }
            }
        });

        locationSwitch = view.findViewById(R.id.ubicacion);
        // to preset
        SharedPreferences sharedPref2 = getContext().getSharedPreferences("LOCATOR", 0);
        // Sharing defaults to on when "compartirUbicacion" is unset.
        Boolean isChecked = sharedPref2.getBoolean("compartirUbicacion", true);
        locationSwitch.setChecked(isChecked);

        // SET opcion ofrecer SUGERENCIAS GEOVALLA
        geofenceSwitch = view.findViewById(R.id.sw_sugerenciasGeovallas);
        // to preset
        SharedPreferences sharedPrefGeovalla = getContext().getSharedPreferences("LOCATOR", 0);
        // Stored inverted: "noOfrecerGeovallas" set to true shows the switch off, and an unset key
        // (read as false) shows it on.
        Boolean isSuGeofenceChecked =  sharedPrefGeovalla.getBoolean("noOfrecerGeovallas", false);
        geofenceSwitch.setChecked(!isSuGeofenceChecked);


        geofenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking stores noOfrecerGeovallas as true and checking stores false, keeping
                // the same inversion used when presetting.
                if (!(geofenceSwitch.isChecked())) {
                    Log.d(TAG, "ofrecer geovallas sw ON");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("noOfrecerGeovallas", true);
                    editor.apply();
                } else {
                    Log.d(TAG, "ofrecer geovallas sw OFF");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("noOfrecerGeovallas", false);
                    editor.apply();
                }
            }
        });
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference and the Amplitude property are saved before GPS is checked, so
                // sharing stays on even if the user declines the settings prompt.
                if (locationSwitch.isChecked()) {
                    // ON
                    Log.d(TAG, "compartirUbicacion sw ON");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("compartirUbicacion", true);
                    editor.apply();

                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("comparteUbicacion", "si");
                    } catch (JSONException e) {
                    }

                    Amplitude.getInstance().setUserProperties(properties);

                    LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                    // Starts the service only when the GPS provider is enabled and the mode is
                    // high accuracy; battery-saving or device-only modes go to the dialog instead.
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (getLocationMode(getContext()) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)) {
                        Log.d(TAG, "ProviderEnabled");
                        // From Android O a background app cannot use startService for this, so
                        // startForegroundService is used, and the started service must then call
                        // startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getContext().startForegroundService(new Intent(getContext(), LocationUpdatesService3.class));
                        } else {
                            Intent myIntent = new Intent(getContext(), LocationUpdatesService3.class);
                            getContext().startService(myIntent);
                        }
                    } else {
                        Log.d(TAG, "Provider NOT Enabled");

                        Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_Compartir_ubicacion");

                        // The switch is left on; "Si" opens the system location settings and "No"
                        // only logs an event.
                        new android.app.AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                                .setTitle(getString(R.string.gps_desactivado))
                                .setMessage(R.string.activelo_en)
                                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //Activo
                                        Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_SI_conf_Compartir_ubicacion");

                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //No Activo
                                        Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_NO_conf");
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    // OFF
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("comparteUbicacion", "no");
                    } catch (JSONException jje) {
                    }

                    Amplitude.getInstance().setUserProperties(properties);
                    Log.d(TAG, "compartirUbicacion sw OFF");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("compartirUbicacion", false);
                    editor.apply();

                    // database is reassigned to the root reference, then this user's entry under
                    // groups-location is removed. It is keyed by the UserPrefs user id, not the
                    // Firebase uid that the leave handler uses.
                    database = FirebaseDatabase.getInstance().getReference();

                    database
                            .child("groups-location")
                            .child(UserPrefs.getInstance().getUserGroup(getContext()))
                            .child(UserPrefs.getInstance().getUserId(getContext()))
                            .removeValue();

                }
            }
        });

        popupsSwitch = view.findViewById(R.id.sw_emergentes);
        // to preset
        Boolean popsChecked = sharedPref2.getBoolean("ventanasEmergentes", true);
        popupsSwitch.setChecked(popsChecked);

        popupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((popupsSwitch.isChecked())) {
                    Log.d(TAG, "ventanasEmergentes sw ON");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("ventanasEmergentes", true);
                    editor.apply();
                } else {
                    Log.d(TAG, "ventanasEmergentes sw OFF");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("ventanasEmergentes", false);
                    editor.apply();
                }
            }
        });

        alertsSwitch = view.findViewById(R.id.sw_alertas);
        // to preset
        Boolean alertChecked = sharedPref2.getBoolean("notificaciones", true);
        alertsSwitch.setChecked(alertChecked);

        alertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if ((alertsSwitch.isChecked())) {
                    Log.d(TAG, "notificaciones sw ON");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("notificaciones", true);
                    editor.apply();

                } else {
                    Log.d(TAG, "notificaciones sw OFF");
                    SharedPreferences.Editor editor = getContext().getSharedPreferences("LOCATOR", 0).edit();
                    editor.putBoolean("notificaciones", false);
                    editor.apply();

                }
            }
        });

        // The sharing, popup and notification switches are shown only for subtype "user" in any
        // letter case; the history and geofence switches and the alerts toggle are not affected.
        if (UserPrefs.getInstance().getUserSubType(getActivity().getApplicationContext()).equalsIgnoreCase("user")) {
            locationSwitch.setVisibility(View.VISIBLE);
            popupsSwitch.setVisibility(View.VISIBLE);
            alertsSwitch.setVisibility(View.VISIBLE);
        } else {
            locationSwitch.setVisibility(View.GONE);
            popupsSwitch.setVisibility(View.GONE);
            alertsSwitch.setVisibility(View.GONE);
        }

        return view;
    }
}
