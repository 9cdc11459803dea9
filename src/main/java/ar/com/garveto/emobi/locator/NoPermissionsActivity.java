/*
 * Screen shown to ask for fine location permission. Its button and the permission callback both go
 * through requestLocationAndStart. That method either asks for the permission or, once granted,
 * starts LocationUpdatesService3 and the Locator activity. Each outcome of the permission dialog
 * is sent to both Firebase Analytics and Amplitude. A denied or empty result shows an alert whose
 * two buttons both retry, so the user stays here until access is granted.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import ar.com.garveto.emobi.locator.activities.Locator;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

public class NoPermissionsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate; the FAB handler, the permission callback and the dialog buttons all depend
     * on it being set.
     */
    private FirebaseAnalytics analytics;

    @Override
    public void onClick(View v) {

        // Clicks on buttonPL, registered in onCreate, reach this method.
        requestLocationAndStart();

    }

    /**
     * Requests fine location when it is missing on API 23 and up. Otherwise it records the grant,
     * starts LocationUpdatesService3 and the Locator activity, then finishes. "tienePermisos" in the
     * "LOCATOR" preferences is written on both paths, so readers of that flag see the latest
     * check.
     */
    private void requestLocationAndStart() {

        // el resultado de esta consulta no se usa
        ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Log.d("NoPermissionsActivity", "TIENE PERMISOS WRITE EXTERNAL O NO ES TESTER");

        // LOLLIPOP_MR1 is API 22. On API 22 or lower the else branch always runs, whatever
        // checkSelfPermission returns.
        if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            Log.d("NoPermissionsActivity", "NO TIENE PERMISOS GPS");


            SharedPreferences misdatospermisos = this.getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencespermisos = misdatospermisos.edit();
            preferencespermisos.putBoolean("tienePermisos", false);
            preferencespermisos.apply();
            // Request code 400 is not checked in onRequestPermissionsResult, so any result
            // reaching that method is treated as the answer to this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 400);

        } else {

            Log.d("NoPermissionsActivity", "TIENE PERMISOS GPS");

            SharedPreferences misdatospermisos = this.getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencespermisos = misdatospermisos.edit();
            preferencespermisos.putBoolean("tienePermisos", true);
            preferencespermisos.apply();

            Log.d("NoPermissionsActivity", "SDK <M NO APLICA OPTIMIZACION DE BATERIA");

            Log.d("NoPermissionsActivity", "Creo servicio LocationUpdatesService3 fuerzo actualización de posición");

            // From API 26, a service started from here must use startForegroundService. That
            // service is then required by the platform to call startForeground soon after it
            // starts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(new Intent(getApplicationContext(), LocationUpdatesService3.class));
            } else {
                Intent dialogIntent = new Intent(getApplicationContext(), LocationUpdatesService3.class);

                getApplicationContext().startService(dialogIntent);
            }


            Intent lanzarapp = new Intent(getApplication().getBaseContext(), Locator.class);
            startActivity(lanzarapp);
            // Finishing removes this screen from the back stack, so Back from Locator does not
            // return here.
            finish();


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_permissions);
        // Must run before any click or permission callback, because those log through this field.
        analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundleFAB = new Bundle();
                // The placeholder pair "na" gives the Firebase event a non-empty parameter bundle.
                bundleFAB.putString("na", "na");
                analytics.logEvent("NoPermissionsActivity_FAB", bundleFAB);
                Amplitude.getInstance().logEvent("NoPermissionsActivity_FAB");

                // Unlike requestLocationAndStart, this opens Locator without checking permission
                // or finishing this screen.
                Intent lanzarapp = new Intent(NoPermissionsActivity.this, Locator.class);
                startActivity(lanzarapp);

            }
        });

        findViewById(R.id.buttonPL).setOnClickListener(this);


        TextView texto = (TextView) findViewById(R.id.textViewActiveGroup);
        // Each "##" in the string resource becomes a line break. As a regex, "##" matches
        // literally.
        texto.setText(getString(R.string.This_app_only_works_correctly_if).replaceAll("##", System.getProperty("line.separator")));


        AuthorizedAccounts account = new AuthorizedAccounts();
        account.logEvent("NoPermissionsActivity", "onCreate");


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults, which Android delivers when the request is interrupted, is
        // handled by the outer else and shows the same alert as a denial.
        if (grantResults.length > 0) {

            Log.d("NoPermissionsActivity", "onRequestPermissionsResult:" + requestCode + " perm:" + permissions.toString() + " gr:" + grantResults.toString() + "->" + grantResults[0]);

            // Only the first result is checked, which matches the single permission requested.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("NoPermissionsActivity", "GRACIAS");
                Bundle bundleF = new Bundle();
                bundleF.putString("na", "na");
                analytics.logEvent("Dio_permisos_FLocation", bundleF);
                Amplitude.getInstance().logEvent("Dio_permisos_FLocation");


            }

            // A grant skips this if and falls into the else below. The granted path therefore also
            // calls requestLocationAndStart, which now finds the permission and starts the service
            // and Locator.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d("NoPermissionsActivity", "no dio permisos muestro diálogo");

                Bundle bundleF = new Bundle();
                bundleF.putString("na", "na");
                analytics.logEvent("Alerta_No_Dio_permisos_FLocation", bundleF);
                Amplitude.getInstance().logEvent("Alerta_No_Dio_permisos_FLocation");

                new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle("Debe dar permisos para que la aplicación funcione")
                        .setMessage("Se pide permiso de ubicación para reportar y registrar su ubicación")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putString("na", "na");
                                analytics.logEvent("Alerta_No_Dio_permisos_FLoca_SI", bundle);
                                Amplitude.getInstance().logEvent("Alerta_No_Dio_permisos_FLoca_SI");
                                // "Si" asks for the permission again.
                                requestLocationAndStart();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundleF = new Bundle();
                                bundleF.putString("na", "na");
                                analytics.logEvent("Alerta_No_Dio_permisos_FLoca_NO", bundleF);
                                Amplitude.getInstance().logEvent("Alerta_No_Dio_permisos_FLoca_NO");
                                // "No" also retries, so both choices lead back to the permission
                                // check.
                                requestLocationAndStart();
                            }
                        })
                        .show();
            } else {
                // Reached after a grant; with the permission present, requestLocationAndStart
                // takes its start branch.
                requestLocationAndStart();
            }

        } else {

            Log.d("NoPermissionsActivity", "no dio permisos muestro diálogo");


            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("Alerta_No_Dio_permisos_FLocation", bundle);
            Amplitude.getInstance().logEvent("Alerta_No_Dio_permisos_FLocation");

            // Same alert as a denial: either button calls requestLocationAndStart again.
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle("Debe dar permisos para que la aplicación funcione")
                    .setMessage("Se pide permiso de ubicación para reportar y registrar su ubicación")
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundleF = new Bundle();
                            bundleF.putString("na", "na");
                            analytics.logEvent("Alerta_No_Dio_permisos_FLoca_SI", bundleF);
                            Amplitude.getInstance().logEvent("Alerta_No_Dio_permisos_FLoca_SI");
                            requestLocationAndStart();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Bundle bundleF = new Bundle();
                            bundleF.putString("na", "na");
                            analytics.logEvent("Alerta_No_Dio_permisos_FLoca_NO", bundleF);
                            Amplitude.getInstance().logEvent("Alerta_No_Dio_permisos_FLoca_NO");
                            requestLocationAndStart();
                        }
                    })
                    .show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only logs; the permission is not checked again on resume.
        Log.d("NoPermissionsActivity", "zzzxxx onResume()");

    }


}
