/*
 * Builds the settings screen: an info line with the account type, version code and stored
 * "ultima_version", plus three switches whose state is kept as "si"/"no" strings through
 * PreferencesStore. Turning on the popup switch also asks for the draw-over-apps permission, and
 * the same check runs on every view creation. Button clicks go through onClick, which dispatches
 * on the view id. The delete-group path, for owners only, resets and deletes SharedPreferences
 * data, stops LocationUpdatesService, signs out of Firebase Auth and restarts at WelcomeActivity
 * in a fresh task.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.EditUserPLActivity;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Bound in onCreateView; each switch's checked state mirrors one PreferencesStore key.
     */
    Switch alertSwitch,popupSwitch,locationSwitch;
    private final String tag = SettingsFragment.class.getName();
    AlertDialog dialog;

    /**
     * Shows a yes/no dialog only while the activity is not finishing, because showing a window for
     * a finishing activity can throw. The button labels come from the si/no string resources, and
     * the caller supplies both handlers.
     */
    public void showDialog(Activity activity, AlertDialog dialog, String title, String msg, DialogInterface.OnClickListener si,DialogInterface.OnClickListener no) {

        if (!activity.isFinishing()) {
            //show dialog
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(title).setMessage(msg).setPositiveButton(getString(R.string.si), si).setNegativeButton(getString(R.string.no), no).show();
        } else {
            Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente !((Activity) CodeActivity.this).isFinishing()");
        }
    }

    /**
     * Does something only on API 23 and up, where drawing overlays needs a runtime grant. If the
     * grant is missing, a dialog offers to open the system overlay settings; on older versions
     * nothing happens.
     */
    public void requestOverlayPermission(Context context, Activity activity) {

        //PERMISO PARA SHOW OVERLAY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp INICIO ");

            if (!Settings.canDrawOverlays(context)) {
                showDialog(activity, dialog,
                        "",
                        getString(R.string.In_order_to_show_pop_up_chat_windows),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp SI");

                                // The "package:" URI opens the overlay settings screen for this
                                // app only; the result comes back with request code 333.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                                startActivityForResult(intent, 333);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp NO");
                            }
                        });
            } else {
                Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp INICIO 3");
            }
        }
    }

    /**
     * Checks the switch when the stored value is "error" or "si", ignoring case, and clears it for
     * any other value. The listener is attached only after setChecked, so the initial state does
     * not trigger a write.
     */
    public void initSwitchByKey(final Context ctx, Switch swt, final String keyPref) {
        PreferencesStore ps = new PreferencesStore();
        String initStore = ps.getComun(ctx, keyPref);

        // Logs the key and the value read; the "(error=si)" note matches the rule below, where
        // "error" counts as on.
        Log.d(tag, "inicializarYActualizarEstadoSwitchPorKey KEY:" + keyPref + " LEO e INI:" + initStore + " (error=si)");
        if (initStore.equalsIgnoreCase("error")
                ||
                initStore.equalsIgnoreCase("si")
        ) {

            Log.d(tag, "inicializarYActualizarEstadoSwitchPorKey KEY:" + keyPref + " seteo en TRUE");
            swt.setChecked(true);

        } else {
            // Unchecked branch for any value other than "error" or "si".
            Log.d(tag, "inicializarYActualizarEstadoSwitchPorKey KEY:" + keyPref + " seteo en TRUE");
            swt.setChecked(false);
        }

        // Each user toggle writes "si" or "no" for the key, so once a switch has been toggled, the
        // stored value is never "error".
        swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferencesStore ps = new PreferencesStore();

                // The value before the write is read only for the log line.
                String beforeStore = ps.getComun(ctx, keyPref);
                Log.d(tag, "inicializarYActualizarEstadoSwitchPorKey KEY:" + keyPref + " ANTES:" + beforeStore);

                if (b) {
                    ps.putComun(ctx, keyPref, "si");
                    Log.d(tag, "inicializarYActualizarEstadoSwitchPorKey KEY:" + keyPref + " DESPUES:si");
                } else {
                    ps.putComun(ctx, keyPref, "no");

                    Log.d(tag, "inicializarYActualizarEstadoSwitchPorKey KEY:" + keyPref + " DESPUES:no");

                }

            }
        });

    }
    /**
     * Same read and write rules as initSwitchByKey, except that turning the switch on also starts
     * the overlay permission request.
     */
    public void initPopupSwitch(final Context ctx, Switch swt, final String keyPref) {
        PreferencesStore ps = new PreferencesStore();
        String initStore = ps.getComun(ctx, keyPref);

        Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente KEY:" + keyPref + " LEO e INI:" + initStore + " (error=si)");
        if (initStore.equalsIgnoreCase("error")
                ||
                initStore.equalsIgnoreCase("si")
        ) {

            swt.setChecked(true);

        } else {
            swt.setChecked(false);
        }

        swt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PreferencesStore ps = new PreferencesStore();

                String beforeStore = ps.getComun(ctx, keyPref);
                Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente KEY:" + keyPref + " ANTES:" + beforeStore);

                if (b) {
                    // The permission request only shows a dialog, so "si" is stored right away
                    // whether or not the permission is later granted. getActivity must be
                    // non-null, so the fragment has to be attached.
                    requestOverlayPermission(ctx,getActivity());
                    ps.putComun(ctx, keyPref, "si");
                    Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente KEY:" + keyPref + " DESPUES:si");
                } else {
                    ps.putComun(ctx, keyPref, "no");

                    Log.d(tag, "inicializarYActualizarEstadoSwitchPorKeyEmergente KEY:" + keyPref + " DESPUES:no");
                }
            }
        });
    }

    public void setupViews(View view) {

    }

    /**
     * Each branch tests a different id and a view has one id, so at most one branch runs per
     * click.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.cuenta) {
            startActivity(new Intent(getContext(), EditUserPLActivity.class));
        }
        if (id == R.id.verificarCompras) {
            // Sends an "intentAvisos" broadcast with emisor=verificarcompras through
            // LocalBroadcastManager, so only receivers registered with that manager in this
            // process get it.
            Intent intent = new Intent("intentAvisos");
            intent.putExtra("emisor", "verificarcompras");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext().getApplicationContext()).sendBroadcast(intent);
        }
        if (id == R.id.borrarGrupo) {
            // Group deletion is offered only when the stored user type equals "owner", ignoring
            // case; for any other type the click does nothing.
            if (UserPrefs.getInstance().getUserType(getActivity().getApplicationContext().getApplicationContext()).equalsIgnoreCase("owner")) {

                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                        .setTitle("Borrar grupo")
                        .setMessage("¿Esta seguro que desea borrar el grupo?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // The "MapFragment" file does not match the names deleted below,
                                // so this "primeraVezMapFragment"="error" entry survives the
                                // reset.
                                SharedPreferences loci = getActivity().getApplication().getBaseContext().getSharedPreferences("MapFragment", 0);
                                SharedPreferences.Editor mapActivityInitiated = loci.edit();
                                mapActivityInitiated.putString("primeraVezMapFragment", "error");
                                mapActivityInitiated.commit();
                                Log.d(tag, "delete:groups-fbmt");

                                // keepGroupSynced runs while the user is still signed in; sign-out
                                // happens further down.
                                FcmTokenManager2 fcmTokenManager2 = new FcmTokenManager2();
                                fcmTokenManager2.keepGroupSynced(getActivity().getApplication().getBaseContext());
                                SharedPreferences locom = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor tourPref = locom.edit();
                                tourPref.putBoolean("tour", true);
                                tourPref.commit();

                                // Deletes every shared_prefs XML file whose name contains "user_",
                                // "LOCATOR" or "GestionTokenFCM"; "LOCATOR" also matches
                                // "LOCATOR_PREFS". SharedPreferences objects already loaded in
                                // this process are not reset by deleting the files, so the steps
                                // below also write and clear through the API.
                                File shared_prefs_dir = new File(getActivity().getApplication().getBaseContext().getApplicationInfo().dataDir + "/shared_prefs/");
                                for (File f : shared_prefs_dir.listFiles()) {
                                    if (f.getName().contains("user_") ||
                                            f.getName().contains("LOCATOR") ||
                                            f.getName().contains("GestionTokenFCM")
                                    ) {
                                        Log.d(tag, " SPF  --------------------->" + f.getName());
                                        f.delete();
                                    }
                                }
                                // "SituacionUsuario" is set to "error" and "ultimoUso" to -1L,
                                // each put followed by its own synchronous commit.
                                loci = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor ed2 = loci.edit();
                                ed2.putString("SituacionUsuario", "error");
                                ed2.commit();
                                ed2.putLong("ultimoUso", -1L);
                                ed2.commit();

                                // The three LOCATOR_PREFS timestamps are set to -1L before the
                                // whole file is cleared further down.
                                loci = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                SharedPreferences.Editor ed4 = loci.edit();
                                ed4.putLong("ultimoChequeoLanzamientoLocatorService", -1L);
                                ed4.commit();

                                ed4.putLong("ultimaActualizacionDePosicion", -1L);
                                ed4.commit();
                                ed4.putLong("ultimaVerificacionPremium", -1L);
                                ed4.commit();

                                Log.d(tag, "stopService");
                                // Stops the location service before sign-out and before the user
                                // data is cleared.
                                getActivity().getApplication().getBaseContext().stopService(new Intent(getActivity().getApplication().getBaseContext(), LocationUpdatesService.class));
                                FirebaseAuth auth = FirebaseAuth.getInstance();
                                auth.signOut();
                                // After clearUserPrefs, each of the four named preference files is
                                // emptied with a synchronous commit.
                                UserPrefs.getInstance().clearUserPrefs(getActivity().getApplication().getBaseContext());
                                getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR_PREFS", 0).edit().clear().commit();
                                getActivity().getApplication().getBaseContext().getSharedPreferences("MemberConfig", 0).edit().clear().commit();
                                getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0).edit().clear().commit();
                                getActivity().getApplication().getBaseContext().getSharedPreferences("GroupMembers", 0).edit().clear().commit();
                                // The "tour" flag is written again because clearing "LOCATOR" just
                                // removed the copy written earlier, so the file ends with
                                // tour=true.
                                locom = getActivity().getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);

                                SharedPreferences.Editor tourPref2 = locom.edit();
                                tourPref2.putBoolean("tour", true);
                                tourPref2.commit();

                                Intent mStartActivity = new Intent(getActivity().getApplication().getBaseContext(), WelcomeActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes the task's existing
                                // activities, so WelcomeActivity starts alone, and finish() then
                                // closes the current activity.
                                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(mStartActivity);

                                getActivity().finish();
                            }
                        })

                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
        if (id == R.id.abandonarGrupo) {
            // Leaving is offered only to users whose type is not "owner"; confirming calls
            // keepGroupSynced and logs.
            if (!UserPrefs.getInstance().getUserType(getActivity().getApplicationContext().getApplicationContext()).equalsIgnoreCase("owner")) {
                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.abandonar_grupo) + "?")
                        .setMessage("")
                        .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                    FirebaseAuth auth = FirebaseAuth.getInstance();
                                        auth.getCurrentUser();
                                    FcmTokenManager2 fcmTokenManager2 = new FcmTokenManager2();
                                    fcmTokenManager2.keepGroupSynced(getActivity().getApplication().getBaseContext());
                                        Log.d(tag, "delete:groups-fbmt");
                            }
                        })

                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }

        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SettingsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_configpl, container, false);
        setupViews(view);

        Button btnBorrar = view.findViewById(R.id.borrarGrupo);
        btnBorrar.setOnClickListener(this);
        View btnCompras = view.findViewById(R.id.verificarCompras);
        btnCompras.setOnClickListener(this);

        TextView appBarTitle = view.findViewById(R.id.info);
        // The premium flag is read from "LOCATOR" and defaults to false, which selects the
        // cuenta_gratuita text.
        boolean premium = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("premium", false);
        String premiumstatus = premium == true ? getString(R.string.cuenta_premium) : getString(R.string.cuenta_gratuita);

        // Stays -1 if the package lookup fails, so the info line then shows "V:-1".
        int vCode = -1;
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            vCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PreferencesStore ps = new PreferencesStore();

        // Example: premium false, version code 42 and a stored "ultima_version" of "40" give the
        // cuenta_gratuita text followed by " V:42 lv:40".
        appBarTitle.setText(premiumstatus + " V:" +
                vCode
                + " lv:" +
                ps.getComun(getContext(),"ultima_version")
        );


        String vComunCep = ps.getComun(getContext(),"configChatEmergente");


        // Runs at every view creation whatever the popup switch's state, so a missing overlay
        // grant brings up the dialog each time the screen is built.
        requestOverlayPermission(getContext(),getActivity());

        View btnCuenta = view.findViewById(R.id.cuenta);
        btnCuenta.setOnClickListener(this);
        alertSwitch =  view.findViewById(R.id.sw_alertas);
        // The alert and location switches share the plain binding; only the popup switch uses the
        // permission-aware variant.
        initSwitchByKey(getContext(),alertSwitch,"configNotificacionesHabilitadasGeneral");
        popupSwitch = (Switch) view.findViewById(R.id.sw_emergentes);
        initPopupSwitch(getContext(),popupSwitch,"configChatEmergente");
        locationSwitch = (Switch) view.findViewById(R.id.ubicacion);
        initSwitchByKey(getContext(),locationSwitch,"configCompartirUbicacionGeneral");



        return view;
    }

}
