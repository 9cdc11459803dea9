/*
 * Signs the user out as soon as the activity is created: it stops LocationUpdatesService, signs
 * out of FirebaseAuth, empties four SharedPreferences files, then restarts the app at
 * SplashActivity in a fresh task and finishes itself.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.safedk.android.utils.Logger;

public class signoutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.d("signoutActivity","stopService");
        // stop the location updates service
        stopService(new Intent(this, LocationUpdatesService.class));


        FirebaseAuth.getInstance().signOut();

        // Each file is cleared with commit(), which writes synchronously, so the stored data is
        // gone before SplashActivity is launched.
        getApplicationContext().getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE).edit().clear().commit();
        getApplicationContext().getSharedPreferences("MemberConfig", MODE_PRIVATE).edit().clear().commit();
        getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit().clear().commit();
        getApplicationContext().getSharedPreferences("GroupMembers", MODE_PRIVATE).edit().clear().commit();

        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so Back
        // cannot return to screens from the signed-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityLogged(this, intent);
        finish();

        // finish() only schedules the end of the activity, so this setup still runs after it.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    // Logs the call through SafeDK, then starts the activity unless the intent is null
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
