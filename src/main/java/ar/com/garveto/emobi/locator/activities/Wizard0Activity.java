/*
 * Shows the last saved invitation code and asks whether the user understood the message. The "now"
 * button moves on to Wizard1Activity. The confirm button fetches the root Firebase database
 * reference into dbRef and opens a recommendation dialog, whose OK button passes that reference to
 * checkPermissions inherited from BaseActivity. The dialog is held in a field so onDestroy can
 * dismiss it.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;

public class Wizard0Activity extends BaseActivity {
    private TextView messageView;

    /**
     * Root database reference, set by the confirm button just before the dialog opens and read
     * when its OK button is tapped; it stays null until that first tap.
     */
    private DatabaseReference dbRef;
    AlertDialog recommendationDialog;

    public void showRecommendationDialog(){
        // The dialog is built only while the activity is not finishing, so no window is attached
        // to a screen that is going away; otherwise only the skip event is logged.
        if (!isFinishing()) {
            Amplitude.getInstance().logEvent("W0_Muestro_DialogoRecomendacionEsperando");
            recommendationDialog = new AlertDialog.Builder(Wizard0Activity.this, R.style.AlertDialogTheme)
                    .setTitle("")
                    .setMessage( getString(R.string.RecommendationWaiting))
                    .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Amplitude.getInstance().logEvent("W0_DialogoRecomendacion_ok");
                            checkPermissions(dbRef);
                        }
                    })
                    .show();
        }else{
            Amplitude.getInstance().logEvent("W0_NO_Muestro_DialogoRecomendacionEsperando");

            Log.d("W0", "onResume()  !((Activity) CodeActivity.this).isFinishing()");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard0);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        // LOCATOR is the same preference file Wizard2Activity reads; with no saved code the view
        // shows the literal "error".
        String ultimoCodigo = sp.getString("ultimoCodigoInvitacion", "error");

        messageView = findViewById(R.id.textViewMessage);
        messageView.setText(ultimoCodigo);

        View nowButton = findViewById(R.id.buttonNow0);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W0_NO_entiende_mensaje");
                Intent browserIntent0 = new Intent(Wizard0Activity.this.getApplication().getBaseContext(),
                        Wizard1Activity.class);
                Wizard0Activity.startActivitySafely(Wizard0Activity.this, browserIntent0);
            }
        });


        View okButton = findViewById(R.id.buttonSiw0);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("W0_SI_entiende_mensaje");
                // Fetched again on each tap, replacing any earlier reference.
                dbRef  = com.google.firebase.database.FirebaseDatabase.getInstance().getReference();
                showRecommendationDialog();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("W0", "onDestroy");
        Log.d("W0", "onDestroy estoyMostrandoAppExterna ");
        // Dismissing here keeps the dialog window from outliving the activity; the null check
        // covers screens where the dialog was never shown.
        if(recommendationDialog!=null){
            recommendationDialog.dismiss();
            recommendationDialog=null;
        }
    }

    // Starts the activity unless the intent is null
    public static void startActivitySafely(Activity activity, Intent intent) {
        // The marker line is logged on every call, even when the intent is null and nothing is
        // started.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
