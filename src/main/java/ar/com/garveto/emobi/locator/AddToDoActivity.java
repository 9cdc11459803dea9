package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.models.FcmSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;

import es.dmoral.toasty.Toasty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToDoActivity extends AppCompatActivity implements View.OnClickListener {


    private DatabaseReference databaseReference;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onClick(View view) {

        int vID = view.getId();

        if (vID == R.id.buttonGuardar) {

            final String TAG = AddToDoActivity.class.getSimpleName();
            Log.d(TAG, "buttonGuardar");


            if (this.getApplicationContext() != null) {

                SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(
                        "LOCATOR", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Sets the "usa_todo" flag in the "LOCATOR" prefs. commit writes synchronously
                // before the analytics and save steps run.
                editor.putLong("usa_todo", 1);

                editor.commit();
            }


            Bundle params = new Bundle();
            params.putString("na", "na");
            // mFirebaseAnalytics is set in onCreate, so it must stay initialised before any click
            // can arrive.
            mFirebaseAnalytics.logEvent("nuevo_todo", params);

            Amplitude.getInstance().logEvent("todo_nuevo");


            EditText propText = (EditText) findViewById(R.id.titulo);


            // A title containing "aabb" opens the intro screen instead of saving an item
            if (propText.getText().toString().contains("aabb")) {


                startActivitySafely((Activity) this, new Intent(this.getApplicationContext(), IntroActivity.class));
                Toasty.info(
                        this.getApplicationContext(),
                        "prop->" + propText.getText().toString(),
                        Toast.LENGTH_LONG, true).show();
            } else {

                // Only "a" carries user input, the title. "created" is epoch milliseconds, while
                // "updated" is the string "-1", not a number.
                Map<String, Object> mapa = new HashMap<>();
                mapa.put("userEmail", "a@b.com");
                mapa.put("userGroup", UserPrefs.getInstance().getUserGroup(getApplicationContext()));
                mapa.put("userType", UserPrefs.getInstance().getUserType(getApplicationContext()));
                mapa.put("userSubType", UserPrefs.getInstance().getUserSubType(getApplicationContext()));
                mapa.put("userName", UserPrefs.getInstance().getUsername(getApplicationContext()));
                mapa.put("userKey", "");
                mapa.put("created", new Date().getTime());
                mapa.put("updated", "-1");
                mapa.put("a", propText.getText().toString());
                mapa.put("b", "");
                mapa.put("c", "");
                mapa.put("d", "");
                mapa.put("e", "");
                mapa.put("f", "");
                mapa.put("g", "");
                mapa.put("h", "");
                mapa.put("i", "");
                mapa.put("j", "");

                databaseReference = FirebaseDatabase.getInstance().getReference();
                // The key taken from this child is used on the next statement, so the record is
                // written under that same child of the group.
                String key = databaseReference.child("groups-todo")
                        .child(UserPrefs.getInstance().getUserGroup(getApplicationContext())).push().getKey();

                databaseReference.child("groups-todo")
                        .child(UserPrefs.getInstance().getUserGroup(getApplicationContext()))
                        .child(key)
                        .setValue(mapa);

                // "size" is the character length of the map's toString, not the stored byte count.
                // On JSONException the event is still logged with empty data.
                JSONObject data3 = new JSONObject();
                try {
                    int vlenghtmensaje = mapa.toString().length();
                    data3.put("size", vlenghtmensaje);
                } catch (JSONException e) {

                }

                Amplitude.getInstance().logEvent("ATDA_FBDBW_1", data3);


                Log.d(TAG, "CONSUMOFBDB  FBDBTW ATDA_FBDBW_1");


                JSONObject data = new JSONObject();
                String mensajeNotificacion;


                // If a put throws, the JSON built so far is still sent below, possibly without
                // "mensaje".
                try {
                    data.put("subtipo", "22");
                    FcmTokenManager2 tm = new FcmTokenManager2();
                    data.put("mitoken", tm.getPref(getApplicationContext(), "tokenActual"));

                    mensajeNotificacion = UserPrefs.getInstance().getUsername(getApplicationContext()) + ": " +
                            getApplicationContext().getString(R.string.New_ToDo_list_item) + "! :"
                            + propText.getText().toString();
                    data.put("mensaje", mensajeNotificacion);



                } catch (JSONException e) {
                    e.printStackTrace();
                }

                FcmSender fcmSender = new FcmSender();
                fcmSender.send(this.getApplicationContext(), data.toString());

            }

            // Reached on both branches, so the screen also closes right after the intro screen is
            // started.
            finish();


        }

        if (vID == R.id.buttonCancelar) {


            finish();


        }

        if (vID == R.id.fab2) {

            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addtodo);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        LinearLayout background = (LinearLayout) findViewById(R.id.principal);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Button btnGuardar = (Button) this.findViewById(R.id.buttonGuardar);
        btnGuardar.setOnClickListener(this);
        Button btnCancelar = (Button) this.findViewById(R.id.buttonCancelar);
        btnCancelar.setOnClickListener(this);

    }

    /**
     * Logs the call, does nothing for a null intent, and otherwise starts the activity.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
