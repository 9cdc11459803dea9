/*
 * Shows an account-and-settings screen inside the LocatorPL wizard and routes every button on it
 * through one click handler. onCreateView inflates the layout, shows the account type and version,
 * wires the buttons to onClick, and binds three switches to "si"/"no" strings kept in
 * PreferencesStore. The OK button saves a default place setup and asks the host activity to go to
 * step "2". Other buttons open account editing, broadcast a purchase check, or, after a
 * confirmation dialog, either wipe local data and sign out (owner) or only resync the group
 * (non-owner). The emergent-chat switch also asks for the draw-over-other-apps permission when it
 * is turned on.
 */
package ar.com.garveto.emobi.locator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.EditUserPLActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;

/**
 * Acts as its own click listener, so every view wired in onCreateView reports to the single
 * onClick below.
 */
public class WizardLugarFragment extends Fragment  implements View.OnClickListener{
    Button okButton;
    private final String logTag = WizardLugarFragment.class.getName();

    /**
     * Shows a yes/no dialog only while the activity is not finishing, so no window is opened on an
     * activity being torn down; otherwise it only logs. The si and no listeners run when the
     * matching button is pressed.
     */
    public void showConfirmDialog(Activity activity, AlertDialog alertDialog_,  String msg, String msgCuerpo, DialogInterface.OnClickListener si, final DialogInterface.OnClickListener no){

        if(!activity.isFinishing()) {
            alertDialog_=
                    new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                            .setTitle(msg)
                            .setMessage(msgCuerpo)
                            .setPositiveButton(getString(R.string.si), si)
                            .setNegativeButton(getString(R.string.no), no)
                            .show();
        }else{
            Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente !((Activity) CodeActivity.this).isFinishing()");
        }
    }
    /**
     * Does nothing below API 23. On API 23 and up it prompts only when Settings.canDrawOverlays is
     * false; if the permission is already granted, it only logs.
     */
    public void requestOverlayPermission(final Context context, Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {

            Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp INICIO ");
            if (!Settings.canDrawOverlays(context)) {
                showConfirmDialog(activity,
                        alertDialog,
                        "",
                        getString(R.string.In_order_to_show_pop_up_chat_windows),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {//permite
                                Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp SI");
                                // The "package:" URI opens the overlay settings page for this
                                // app's own package. Request code 333 tags the result that comes
                                // back to this fragment.
                                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                        Uri.parse("package:" + context.getPackageName()));
                                startActivityForResult(intent, 333);
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int id) {//no permite
                                Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp NO");


                            }
                        }
                );
            } else {
                Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente chp INICIO 3");
            }
        }
    }

    /**
     * Sets the switch from the stored string, then saves each later toggle. getComun must not
     * return null here, or equalsIgnoreCase throws.
     */
    public void initSwitchByKey(final Context context, Switch switchButton, final String key){

        PreferencesStore pr=  new PreferencesStore();
        String lee = pr.getComun(context, key);
        Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKey" +
                " KEY:"+ key+
                " LEO e INI:"+ lee + " (error=si)");
        // A stored "error" counts as on, the same as "si" in any letter case. Any other value,
        // e.g. "no" or "", leaves the switch off.
        if (lee.equalsIgnoreCase("error") || lee.equalsIgnoreCase("si")) {

            Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKey" +
                    " KEY:" + key+
                    " seteo en TRUE");
            switchButton.setChecked(true);
        } else {
            Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKey" +
                    " KEY:" + key+
                    " seteo en TRUE");
            switchButton.setChecked(false);

        }
        // Attach a listener to check for changes in state
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The current value is read again only for the log. The new value depends only on
                // isChecked: checking writes "si" and unchecking writes "no", so a stored "error"
                // is replaced on the first toggle.
                PreferencesStore pr = new PreferencesStore();
                String lee = pr.getComun(context, key);
                Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKey" +
                        " KEY:"+ key+
                        " ANTES:"+lee);

                if (isChecked) {
                    pr.putComun(context, key, "si");
                    Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKey" +
                            " KEY:"+ key+
                            " DESPUES:"+ "si");
                } else {
                    pr.putComun(context, key, "no");
                    Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKey" +
                            " KEY:"+ key+
                            " DESPUES:"+"no");
                }

            }
        });

    }
    /**
     * Same read, decide and write cycle as initSwitchByKey, except that turning the switch on also
     * starts the overlay-permission request.
     */
    public void initEmergentSwitch(final Context context, Switch switchButton, final String key){

        PreferencesStore pr=  new PreferencesStore();
        String lee = pr.getComun(context, key);
        Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente" +
                " KEY:"+ key+
                " LEO e INI:"+ lee + " (error=si)");
        if (lee.equalsIgnoreCase("error") || lee.equalsIgnoreCase("si")) {

            switchButton.setChecked(true);
        } else {


            switchButton.setChecked(false);

        }
        // Attach a listener to check for changes in state
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesStore pr = new PreferencesStore();
                String lee = pr.getComun(context, key);
                Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente" +
                        " KEY:"+ key+
                        " ANTES:"+lee);

                if (isChecked) {
                    // The request only opens a dialog and returns at once, so "si" is stored on
                    // the next line whatever the user later answers. getActivity() is passed as it
                    // is at click time.
                    requestOverlayPermission(context, getActivity());



                    pr.putComun(context, key, "si");
                    Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente" +
                            " KEY:"+ key+
                            " DESPUES:"+ "si");
                } else {
                    pr.putComun(context, key, "no");
                    Log.d(logTag, "inicializarYActualizarEstadoSwitchPorKeyEmergente" +
                            " KEY:"+ key+
                            " DESPUES:"+"no");
                }

            }
        });
    }
    /**
     * Filled in onCreateView and bound to the three preference keys there.
     */
    Switch alertSwitch;
    Switch emergentSwitch;
    Switch locationSwitch;
    /**
     * Passed to showConfirmDialog as its alertDialog_ argument.
     */
    AlertDialog alertDialog;

    @Override
    public void onClick(View v) {
        // Each branch compares against a different view id, so at most one of the independent ifs
        // runs per click.
        final int id = v.getId();
        if(id== R.id.button1) {
            Log.d(logTag, "wizardLugaresFragment boton ok");
            com.amplitude.api.Amplitude.getInstance().logEvent("WizardLugarActivity_2LocatorPL_Lugares");
            PreferencesStore pr = new PreferencesStore();
            Log.d(logTag, "wizardLugaresFragmentPL CHURILUX facil");
            // Saves place mode "facil" and the localized "casa" name as the place to add before
            // the step change, so the next step can read them. The cast requires the host activity
            // to be a LocatorPL.
            pr.putComun(getContext(), "Lugar_modo", "facil");
            pr.putComun(getContext(), "Lugar_agregar", getString(R.string.casa));
            ((LocatorPL) getActivity()).goToStep("2");
        }
        if(id== R.id.cuenta) {
            startActivity(new Intent(getContext(), EditUserPLActivity.class));

        }
        if(id == R.id.verificarCompras) {
            // Sent through LocalBroadcastManager, so only receivers registered in this app's
            // process for "intentAvisos" get it. They can tell the sender by the "emisor" extra.
            Intent intent = new Intent("intentAvisos");
            intent.putExtra("emisor", "verificarcompras");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext().getApplicationContext()).sendBroadcast(intent);

        }
        if(id == R.id.borrarGrupo){
            UserPrefs userPrefs = UserPrefs.getInstance();
            // Only a user whose type is "owner" gets the delete dialog; for anyone else this
            // button does nothing.
            if(userPrefs.getUserType(getActivity().getApplicationContext().getApplicationContext()).equalsIgnoreCase("owner")){

                new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                        .setTitle("Borrar grupo")
                        .setMessage("¿Esta seguro que desea borrar el grupo?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Marks the map's first-run flag as "error" in the "MapFragment"
                                // file. commit() writes synchronously before the reset goes on.
                                SharedPreferences.Editor editor2= getActivity().getApplication().getBaseContext().getSharedPreferences ("MapFragment", Context.MODE_PRIVATE).edit();
                                editor2.putString("primeraVezMapFragment", "error");
                                editor2.commit();

                                Log.d(logTag, "delete:groups-fbmt");
                                FcmTokenManager2 fcmTokenManager = new FcmTokenManager2();
                                // The group sync call runs while the local preference files still
                                // exist, before anything below deletes them.
                                fcmTokenManager.keepGroupSynced(getActivity().getApplication().getBaseContext());
                                SharedPreferences pre= getActivity().getApplication().getBaseContext().getSharedPreferences ("LOCATOR", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor= pre.edit();
                                editor.putBoolean("tour", true);
                                editor.commit();
                                //borro los preferences del usuario
                                String packagename=getActivity().getApplication().getBaseContext().getPackageName();
                                // Deletes XML files directly from the app's shared_prefs directory
                                // when the name contains "user_", "LOCATOR" or "GestionTokenFCM".
                                // That also matches LOCATOR_PREFS. listFiles() returns null if the
                                // directory is missing, and the loop would then throw.
                                File packageDirectory= new File(getActivity().getApplicationInfo().dataDir + "/shared_prefs/");
                                for(File file : packageDirectory.listFiles()){
                                    if(file.getName().contains("user_")||file.getName().contains("LOCATOR")||file.getName().contains("GestionTokenFCM")) {
                                        Log.d(logTag, " SPF  --------------------->"+file.getName());
                                        file.delete();
                                    }
                                }

                                // Deleting files does not reset SharedPreferences objects already
                                // loaded in memory. These editors work on those cached instances,
                                // and each commit() writes a file again.
                                SharedPreferences.Editor einicios = getActivity().getApplication().getBaseContext().getSharedPreferences ("LOCATOR", Context.MODE_PRIVATE).edit();
                                einicios.putString("SituacionUsuario", "error");
                                einicios.commit();
                                einicios.putLong("ultimoUso", -1);
                                einicios.commit();
                                // Last-run, last-position and last-premium-check times are set to
                                // -1 in LOCATOR_PREFS before that file is cleared further down.
                                SharedPreferences.Editor ew= getActivity().getApplication().getBaseContext().getSharedPreferences ("LOCATOR_PREFS", Context.MODE_PRIVATE).edit();
                                ew.putLong("ultimoChequeoLanzamientoLocatorService", -1);
                                ew.commit();
                                ew.putLong("ultimaActualizacionDePosicion", -1);
                                ew.commit();

                                ew.putLong("ultimaVerificacionPremium", -1);
                                ew.commit();



                                Log.d(logTag, "stopService");
                                // Stops the location service so no more position updates run for
                                // the account being signed out.
                                getActivity().getApplication().getBaseContext().stopService(new Intent(getActivity().getApplication().getBaseContext(), LocationUpdatesService.class));


                                // Firebase sign-out happens before UserPrefs and the named
                                // preference files are cleared, so local and remote sessions end
                                // together.
                                FirebaseAuth.getInstance().signOut();
                                UserPrefs userPrefs = UserPrefs.getInstance();
                                userPrefs.clearUserPrefs(getActivity().getApplication().getBaseContext());

                                // clear() plus commit() empties each of LOCATOR_PREFS,
                                // MemberConfig, LOCATOR and GroupMembers. Only keys written after
                                // this point survive.
                                SharedPreferences.Editor e= getActivity().getApplication().getBaseContext().getSharedPreferences ("LOCATOR_PREFS", Context.MODE_PRIVATE).edit();
                                e.clear();
                                e.commit();

                                SharedPreferences.Editor e2= getActivity().getApplication().getBaseContext().getSharedPreferences ("MemberConfig", Context.MODE_PRIVATE).edit();
                                e2.clear();
                                e2.commit();
                                SharedPreferences.Editor e3 = getActivity().getApplication().getBaseContext().getSharedPreferences ("LOCATOR", Context.MODE_PRIVATE).edit();
                                e3.clear();
                                e3.commit();
                                SharedPreferences.Editor e4 = getActivity().getApplication().getBaseContext().getSharedPreferences ("GroupMembers", Context.MODE_PRIVATE).edit();
                                e4.clear();
                                e4.commit();
                                SharedPreferences ggg = getActivity().getApplication().getBaseContext().getSharedPreferences ("LOCATOR", Context.MODE_PRIVATE);
                                // pre points at the same "LOCATOR" file that was just cleared, so
                                // "tour" is written as true again after the clear. It ends up as
                                // the one key set there after the reset.
                                SharedPreferences.Editor editorggg= pre.edit();
                                editorggg.putBoolean("tour", true);
                                editorggg.commit();
                                Context context = getActivity().getApplication().getBaseContext();
                                Intent intent = new Intent(context, WelcomeActivity.class);
                                // NEW_TASK together with CLEAR_TASK starts WelcomeActivity as the
                                // root of a fresh task and drops the whole back stack. finish()
                                // then also ends the current host.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                               startActivity(intent);
                                getActivity().finish();
                            }

                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                }).show();
            }
        }
        if(id== R.id.abandonarGrupo){
            UserPrefs userPrefs = UserPrefs.getInstance();
            // The leave dialog opens only for users who are not "owner"; for owners this button
            // does nothing.
            if(!userPrefs.getUserType(getActivity().getApplicationContext().getApplicationContext()).equalsIgnoreCase("owner")){
                new AlertDialog.Builder(  getActivity(), R.style.AlertDialogTheme  )
                        .setTitle(getString(R.string.abandonar_grupo) +"?")
                        .setMessage("")
                        .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                FirebaseAuth.getInstance().getCurrentUser();
                                // Confirming only triggers the group sync; unlike deleting, it
                                // removes no local data and does not sign out.
                                FcmTokenManager2 fcmTokenManager = new FcmTokenManager2();
                                fcmTokenManager.keepGroupSynced(getActivity().getApplication().getBaseContext());

                                Log.d(logTag, "delete:groups-fbmt");
                            }

                        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing

                    }
                }).show();
            }
        }
    }
    public void setupViews(View v){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.fragment_wizardlugarpl, container, false);
        setupViews(v);
        Button borrar = v.findViewById(R.id.borrarGrupo);
        borrar.setOnClickListener(this);
        okButton = v.findViewById(R.id.button1);

        okButton.setOnClickListener(this);
        v.findViewById(R.id.verificarCompras).setOnClickListener(this);

        TextView info = (TextView) v.findViewById(R.id.info);

        // The account label comes from the "premium" flag in LOCATOR, which counts as false when
        // absent. For example, false with version code 12 and a stored "ultima_version" of "11"
        // shows the free-account text followed by " V:12 lv:11".
        SharedPreferences sharedPref = getContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Boolean premium = sharedPref.getBoolean("premium", false);
        String t = "";
        if (premium) {
            t = getString(R.string.cuenta_premium);
        } else { t = getString(R.string.cuenta_gratuita);}

        // Stays -1 if the package lookup throws NameNotFoundException, so the label then shows
        // "V:-1".
        int versionCode = -1;
        try {
            versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException ex){
            ex.printStackTrace();
        }
        PreferencesStore pres = new PreferencesStore ();
        info.setText(t+" V:"+versionCode+" lv:"+pres.getComun(getContext(), "ultima_version"));

        pres.getComun(getContext(), "configChatEmergente");
        v.findViewById(R.id.cuenta).setOnClickListener(this);

        alertSwitch = (Switch) v.findViewById(R.id.sw_alertas);
        // "configNotificacionesHabilitadasGeneral" and "configCompartirUbicacionGeneral" use the
        // plain binding. "configChatEmergente" uses the emergent binding, which also requests
        // overlay permission.
        initSwitchByKey(getContext(), alertSwitch, "configNotificacionesHabilitadasGeneral");

        emergentSwitch = (Switch) v.findViewById(R.id.sw_emergentes);
        initEmergentSwitch(getContext(), emergentSwitch, "configChatEmergente");

        locationSwitch = (Switch) v.findViewById(R.id.ubicacion);
        initSwitchByKey(getContext(), locationSwitch, "configCompartirUbicacionGeneral");


        return v;
    }
}
