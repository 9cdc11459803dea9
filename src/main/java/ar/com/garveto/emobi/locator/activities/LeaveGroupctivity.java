/*
 * Lets the user leave their group. After a confirmation dialog, it deletes local preference files,
 * empties the app's preference stores, signs out of Firebase Auth, removes the user's node under
 * users in Firebase Realtime Database, and restarts at SplashActivity. Cancelling either the
 * screen or the dialog leaves all data in place. The steps run in one dialog handler in a fixed
 * order. The Firebase user is read first, so its uid is still available for the database removal
 * after sign-out.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;

import java.io.File;

public class LeaveGroupctivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Assigned only inside the confirmation handler, right before it is used.
     */
    private DatabaseReference databaseRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_groupctivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Only shows a Snackbar with literal text and touches no data.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        findViewById(R.id.cancelar).setOnClickListener(this);
        findViewById(R.id.abandonarGrupo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closes the screen without changing any stored data.
        if (id == R.id.cancelar) {
            finish();
        }
        if (id == R.id.abandonarGrupo) {

            // Nothing is deleted until the user picks the positive button of this dialog.
            new AlertDialog.Builder(this,R.style.AlertDialogTheme).setTitle(getString(R.string.abandonar_grupo)+"?")
                    .setMessage("")
                    .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            {
                                // Read before signOut below, because after sign-out getCurrentUser
                                // no longer returns this user, yet its uid is still needed for the
                                // database removal.
                                FirebaseUser fireBaseUser = FirebaseAuth.getInstance().getCurrentUser();
                                databaseRef = FirebaseDatabase.getInstance().getReference();

                                if (databaseRef instanceof DatabaseReference) {

                                    String usergroup = UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext());
                                    if (!usergroup.equalsIgnoreCase("nogroup"))
                                    {


                                    }
                                }
                                // Deletes every preference file whose name contains user_, LOCATOR
                                // or GestionTokenFCM, so LOCATOR_PREFS.xml also matches, while a
                                // name like grupo_x.xml stays. Deleting the files does not empty
                                // copies that SharedPreferences already holds in memory for this
                                // process; the clear() calls further down cover those.
                                File folder = new File(getApplicationInfo().dataDir + "/shared_prefs/");
                                File[] files = folder.listFiles();

                                for (File file : files) {
                                    if ((file.getName().contains("user_")) ||
                                            (file.getName().contains("LOCATOR")) ||
                                            (file.getName().contains("GestionTokenFCM"))) {
                                        Log.d("LeaveGroupctivity", " SPF  --------------------->" + file.getName());
                                        file.delete();
                                    }
                                }

                                SharedPreferences PREFS = getApplicationContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor edit_PREFS = PREFS.edit();
                                // The later clear() calls on LOCATOR and LOCATOR_PREFS remove
                                // these keys again. After this handler, both stores hold nothing
                                // except the tour flag.
                                edit_PREFS.putString("SituacionUsuario", "error");
                                edit_PREFS.apply();


                                SharedPreferences PREFS1 = getApplicationContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor edit_PREFS1 = PREFS1.edit();
                                edit_PREFS1.putLong("ultimoUso", -1);
                                edit_PREFS1.commit();

                                SharedPreferences PREFS11 = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                SharedPreferences.Editor edit_PREFS11 = PREFS11.edit();
                                edit_PREFS11.putLong("ultimoChequeoLanzamientoLocatorService", -1);
                                edit_PREFS11.commit();


                                SharedPreferences prefs0 = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                SharedPreferences.Editor prefsEditor0 = prefs0.edit();
                                long noPosition = -1;
                                prefsEditor0.putLong("ultimaActualizacionDePosicion", noPosition);
                                prefsEditor0.commit();

                                SharedPreferences prefs1 = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                SharedPreferences.Editor prefsEditor1 = prefs1.edit();
                                long noPremiumCheck = -1;
                                prefsEditor1.putLong("ultimaVerificacionPremium", noPremiumCheck);
                                prefsEditor1.commit();


                                Log.d("LeaveGroupctivity", "stopService");
                                // Signs out and clears UserPrefs before the named stores are
                                // emptied. The users node is removed afterwards, using the uid
                                // captured earlier.
                                FirebaseAuth.getInstance().signOut();
                                UserPrefs.getInstance().clearUserPrefs(getApplication().getBaseContext());


                                SharedPreferences settings5 = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", 0);
                                SharedPreferences.Editor sPE5 = settings5.edit();
                                // clear() empties the whole LOCATOR_PREFS store, including the -1
                                // values just written to it.
                                sPE5.clear().apply();

                                SharedPreferences settings11 = getApplicationContext().getSharedPreferences("MemberConfig", 0);
                                SharedPreferences.Editor sPE11 = settings11.edit();
                                sPE11.clear().apply();


                                SharedPreferences settings12 = getApplicationContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor sPE12 = settings12.edit();
                                sPE12.clear().apply();

                                SharedPreferences settings13 = getApplicationContext().getSharedPreferences("GroupMembers", 0);
                                SharedPreferences.Editor sPE13 = settings13.edit();
                                sPE13.clear().apply();

                                SharedPreferences settings14 = getApplicationContext().getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor sPE14 = settings14.edit();
                                // Written after the LOCATOR clear, so tour=true is the one key
                                // left in that store.
                                sPE14.putBoolean("tour", true);
                                sPE14.apply();

                                // Uses the uid read before signOut. The removal is started without
                                // waiting for its result, and the activity finishes right after.
                                databaseRef.child("users").child(fireBaseUser.getUid()).removeValue();


                                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                                // SplashActivity is started and this activity is finished, so
                                // this screen does not stay on the back stack.
                                startActivityFromActivity(LeaveGroupctivity.this, intent);
                                LeaveGroupctivity.this.finish();



                            }

                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        // Declining only closes the dialog, since AlertDialog dismisses itself on
                        // a button click.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();}
    }
    /**
     * Logs a SafeDK line, then starts the intent from the given activity. A null intent is
     * ignored.
     */
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }}
