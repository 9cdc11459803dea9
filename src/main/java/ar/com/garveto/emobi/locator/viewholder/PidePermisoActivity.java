/*
 * Asks the user to grant foreground and background location access and closes itself once location
 * permission is held. The button calls requestBackgroundPermission, which either shows the system
 * prompt with request code 400 or, on API 29 after an opt-out, opens the app's settings page.
 * onRequestPermissionsResult stores "preguntarPermisosGPS" = "no" when a later result is denied.
 * When permission is granted it schedules the general alarm, posts two StringPair events and
 * finishes. onResume also closes the screen when permission is found, and an EventBus subscriber,
 * active between onStart and onStop, closes it on a matching event.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.PreferencesStore;

import com.amplitude.api.Amplitude;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PidePermisoActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Chooses how to ask by SDK level. Above 29 it always shows the prompt for fine and background
     * location. At 29 or below it reads "preguntarPermisosGPS": unless that equals "no"
     * (case-insensitive), the prompt is shown. When it is "no", levels below 29 are prompted again
     * and only level 29 is sent to the app details settings screen. Example: on API 29 with "no"
     * stored after a denial, the tap opens settings instead of a prompt.
     */
    private void requestBackgroundPermission() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion > 29) { //29 es el código de Android 10
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    400);


        } else {
            String collectGPS = new PreferencesStore().getComun(getApplicationContext(), "preguntarPermisosGPS");
            if (!collectGPS.equalsIgnoreCase("no")) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        400);
            } else {
                if (currentapiVersion < 29) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[]{
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            400);
                } else {
                    Intent startSettingsPermission = new Intent();
                    startSettingsPermission.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    startSettingsPermission.setData(uri);
                    startActivitySafely(PidePermisoActivity.this, startSettingsPermission);


                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        int i = view.getId();
        if (i == R.id.buttonPL) { //Aceptar permisos
            Amplitude.getInstance().logEvent("PidePermisoActivity_Acepta");
            EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
            Boolean tienePermisoUbicacion = emobiApiHelper.checkLocationPermission(getApplicationContext());
            if (!tienePermisoUbicacion) {
                Log.d("PidePermisoActivity", "FlujoPL checkearPermisoGPS CLICK ACEPTAR->no tiene-> PIDO PERMISOS GPS");
                requestBackgroundPermission();
            } else  {
                if (!emobiApiHelper.checkBackgroundLocationPermission(getApplicationContext())) {
                    Log.d("PidePermisoActivity", "FlujoPL checkearPermisoGPS CLICK ACEPTAR->no tiene-> PIDO PERMISOS BACKGROUND");
                    requestBackgroundPermission();
                } else {
                    //tiene todos los permisos
                    Log.d("PidePermisoActivity", "FlujoPL checkearPermisoGPS CLICK ACEPTAR->tiene ambos permisos");
                    Amplitude.getInstance().logEvent("PidePermisoActivity_Tiene_Permisos_cierro");
                    finish();
                }
            }


        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate and before setContentView, where window features have to be
        // requested.
        this.supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_pidepermiso);
        Amplitude.getInstance().logEvent("PidePermisoActivity_onCreate");

        // The activity finishes if the user touches outside its window.
        setFinishOnTouchOutside(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setSupportActionBar(toolbar);
        findViewById(R.id.buttonPL).setOnClickListener(this);

        TextView textViewContent = (TextView) findViewById(R.id.textViewActiveGroup);
        TextView textViewContent3 = (TextView) findViewById(R.id.textViewActiveGroup3);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // The extra instructions are shown only above API 29, the same levels where
        // requestBackgroundPermission always prompts; otherwise that text view is hidden.
        if (currentapiVersion > 29) {
            textViewContent3.setText(getString(R.string.LocationPermissionInstructions10p).replaceAll("##", System.getProperty("line.separator")));
        } else {
            textViewContent3.setVisibility(View.GONE);
        }

        // The string resources mark line breaks with "##", which are replaced here by the platform
        // line separator.
        textViewContent.setText(getString(R.string.This_app_only_works_correctly_if).replaceAll("##", System.getProperty("line.separator")));

    }

    /**
     * Runs on the main thread for each StringPair posted while registered. It closes the screen
     * only when second is "onRequestPermissionsResult" and first is "ubicacion", both compared
     * case-insensitively.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair pair) {
        String reason = pair.second;
        if (reason.equalsIgnoreCase("onRequestPermissionsResult") && (pair.first.equalsIgnoreCase("ubicacion"))) { //Si se recuperaron permisos
            Amplitude.getInstance().logEvent("PidePermisoActivity_Permiso_concedido_cierro_EB");
            finish();
        }

    }

    /**
     * Handles the answer to the prompt; the request code is only logged, and an empty result array
     * only logs. Indexes 1 and 2 are compared with -1, the denied value, while index 0 is only
     * logged. Example: results {0, -1} for fine and background set noPreguntar, store "no" and
     * finish. Results {0, 0} go on to the permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length > 0) {

            Log.d("PidePermisoActivity", "checkearPermisoGPS onRequestPermissionsResult : " + requestCode + "grantResults[0]->" + grantResults[0]);
            Boolean noPreguntar = false;
            if (grantResults.length > 1) {
                Log.d("PidePermisoActivity", "checkearPermisoGPS onRequestPermissionsResult : " + requestCode + "grantResults[1]->" + grantResults[1]);
                if (grantResults[1] == -1) {
                    noPreguntar = true;
                }
            }
            if (grantResults.length > 2) {
                Log.d("PidePermisoActivity", "checkearPermisoGPS onRequestPermissionsResult : " + requestCode + "grantResults[2]->" + grantResults[2]);
                if (grantResults[2] == -1) {
                    noPreguntar = true;
                }
            }

            if (noPreguntar) {
                Amplitude.getInstance().logEvent("PidePermisoActivity_No_Preguntar_cierro");
                Log.d("PidePermisoActivity", "checkearPermisoGPS cierro pidepermisos noPreguntar==true");
                PreferencesStore preferencesStore = new PreferencesStore();
                // Read back by requestBackgroundPermission on API 29 and below to choose between
                // prompting again and opening settings.
                preferencesStore.putComun(getApplicationContext(), "preguntarPermisosGPS", "no");
                finish();
            } else {
                Log.d("PidePermisoActivity", "checkearPermisoGPS cierro pidepermisos noPreguntar==false");

                EmobiApiHelper emobiApiHelper= new EmobiApiHelper();
                // Re-checks through EmobiApiHelper rather than the result array; if that still
                // reports no permission, the screen stays open.
                if (emobiApiHelper.checkLocationPermission(getApplicationContext())) {
                    Log.d("PidePermisoActivity", "checkearPermisoGPS cierro pidepermisos noPreguntar==false PERMISOS OK");
                    Context context = getApplicationContext();
                    if (context != null) {
                        emobiApiHelper.scheduleGeneralAlarm(context);
                    }
                    // Other subscribers learn of the grant through these two events on the default
                    // EventBus.
                    EventBus.getDefault().post(new StringPair("GeofencesAlta", "ubicacion"));
                    EventBus.getDefault().post(new StringPair("onRequestPermissionsResult", "ubicacion"));
                    Amplitude.getInstance().logEvent("PidePermisoActivity_Permiso_concedido_cierro");
                    finish();
                } else {
                    Log.d("PidePermisoActivity", "checkearPermisoGPS cierro pidepermisos noPreguntar==false PERMISOS MAL");
                }
            }

            // Runs after both branches, because finish does not return from this method.
            EmobiApiHelper emobiApiHelper= new EmobiApiHelper();

            Log.d("PidePermisoActivity", " LocatorPL MaxRewardedAd*** porfi zzzxxx refrescart onResume()");
            emobiApiHelper.checkLocationPermission(getApplicationContext());

        } else {
            Log.d("PidePermisoActivity", " onRequestPermissionsResult no dio permisos muestro diálogo");
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        EmobiApiHelper emobiApiHelper= new EmobiApiHelper();

        Log.d("PidePermisoActivity", "HAND onResume()");
        Boolean tienePermisoUbicacion = emobiApiHelper.checkLocationPermission(getApplicationContext());

        // Closes the screen whenever location permission is held on return to the front, which
        // also covers coming back from the settings screen.
        if (tienePermisoUbicacion) {
            Log.d("PidePermisoActivity", "HAND onResume() TIENE PERMISOS GPS cierro actividad");
            finish();
        } else {
            Log.d("PidePermisoActivity", "HAND onResume() NO TIENE PERMISOS GPS  sigo actividad");
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("PidePermisoActivity", "HAND onStart()");
        // Paired with the unregister in onStop, so events reach onMessageEvent only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        Log.d("PidePermisoActivity", "HAND onStop()");

    }

    /**
     * Same helper as in NoGroupActivity: it logs, ignores a null intent, and otherwise starts the
     * intent.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }

}
