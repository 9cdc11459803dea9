/*
 * Shows a received title and message from the intent extras and lets the user reply, either by
 * typing or by tapping one of four preset answers. sendMessage stores the reply in a per-user
 * SQLite chat database and sends a local "intentChat" broadcast so chat screens can refresh. It
 * then logs the send to Firebase Analytics and Amplitude, pushes a JSON payload to the whole group
 * through FcmGroupSender, and closes the screen. onCreate also stores "usa_chat" = 1 in the
 * "LOCATOR" preferences.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.MessageDatabaseHelper;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.FcmGroupSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity implements View.OnClickListener {

    EditText messageInput;
    TextView titleText, messageText;
    private FirebaseAnalytics analytics_;


    /**
     * With empty input nothing is stored or sent, and the screen stays open.
     */
    private void sendMessage() {
        String message = messageInput.getText().toString();

        if (message.length() > 0) {
            Log.d("MessageActivity", "Mensaje OK:" + message);

            // Epoch milliseconds. The number goes into the database row, and its string form goes
            // into the payload as "c", so both carry the same instant.
            Long tsLong = (new Date()).getTime();
            String ts = String.valueOf(tsLong);

            //abrir base de datos local del chat
            MessageDatabaseHelper dbHelper = new MessageDatabaseHelper(this, "DBChat_" + UserPrefs.getInstance().getUserId(this), null, 1);
            // The database name is "DBChat_" followed by the user id, so each user id gets its own
            // chat file; version 1 is passed to the helper.
            SQLiteDatabase chatDatabase = dbHelper.getWritableDatabase();

            // insertar mensaje en la BD del usuario
            if (chatDatabase != null) {
                // Only timestamp, sender and text are bound as parameters, so quotes in the
                // message need no escaping. Destination and columns a through j are stored as
                // empty strings.
                String sentencia = "INSERT INTO Mensajes (timestamp,remitente,destino,mensaje,a,b,c,d,e,f,g,h,i,j) " +
                        "VALUES (?,?,'',?" + ",'','','','','','','','','','')";
                chatDatabase.execSQL(sentencia, new Object[]{tsLong, UserPrefs.getInstance().getUserId(this), message});
                chatDatabase.close();

                // A local broadcast stays inside this app's process; receivers tell this case
                // apart by "emisor" = "nuevoMensaje".
                Intent intent = new Intent("intentChat");
                intent.putExtra("emisor", "nuevoMensaje");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics_.logEvent("nuevo_mensaje_MessajeActivity", bundle);
            com.amplitude.api.Amplitude.getInstance().logEvent("nuevo_mensaje_MessajeActivity");

            //Enviar notificacion
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("subtipo", "99");
                // The sender's current token is read from FcmTokenManager2 under the key
                // "tokenActual".
                jsonObject.put("mitoken", new FcmTokenManager2().getPref(getApplicationContext(), "tokenActual"));
                jsonObject.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                jsonObject.put("m", message);
                jsonObject.put("c", ts);
            } catch (JSONException e) {
                // If a put fails, the error is only printed, and the partly filled object is still
                // sent below.
                e.printStackTrace();
            }

            // Envio a todo el grupo
            FcmGroupSender fcmGroupSender = new FcmGroupSender();
            fcmGroupSender.sendToGroup(getApplicationContext(), jsonObject.toString());

            // Closes only after a non-empty message has gone through every step above.
            finish();
        }
    }


    @Override
    public void onClick(View view) {
        // Each preset button overwrites any typed text before sending, so only the preset answer
        // is sent.
        switch (view.getId()) {
            case R.id.btn_rta1:
                messageInput.setText(getString(R.string.si));
                sendMessage();
                break;
            case R.id.btn_rta2:
                messageInput.setText(getString(R.string.no));
                sendMessage();
                break;
            case R.id.btn_rta3:
                messageInput.setText(getString(R.string.ok));
                sendMessage();
                break;
            case R.id.btn_rta4:
                messageInput.setText(getString(R.string.hola));
                sendMessage();
                break;
            case R.id.btnCerrar:
                // Closes without storing or sending anything.
                finish();
                break;

            case R.id.btnEnviar:
                sendMessage();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("MessageActivity", "onCreate");

        Log.d("MessageActivity", "usuarios:-->" + UserPrefs.getInstance().getUserType(getApplication().getBaseContext()));
        // Must come before setContentView for the feature request to take effect.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_message);

        analytics_ = FirebaseAnalytics.getInstance(getApplicationContext());

        titleText = findViewById(R.id.tituloRecibido);
        messageText = findViewById(R.id.mensajeRecibido);
        messageInput = findViewById(R.id.editText);

        findViewById(R.id.btn_rta1).setOnClickListener(this);
        findViewById(R.id.btn_rta2).setOnClickListener(this);
        findViewById(R.id.btn_rta3).setOnClickListener(this);
        findViewById(R.id.btn_rta4).setOnClickListener(this);
        findViewById(R.id.btnEnviar).setOnClickListener(this);
        findViewById(R.id.btnCerrar).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // When extras exist but a key is missing, getString returns null and that view shows no
        // text.
        if (bundle != null) {
            String m = bundle.getString("mensaje");
            messageText.setText(m);
            String t = bundle.getString("titulo");
            titleText.setText(t);

            Log.d("MessageActivity", " t:" + t + " m:" + m);
        } else {
            // Without extras, only the title gets a default; the message view keeps whatever the
            // layout defines.
            titleText = findViewById(R.id.tituloRecibido);
            titleText.setText(getString(R.string.nuevo_mensaje));
            Log.d("MessageActivity", "null");
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("usa_chat", 1);
        // commit writes synchronously on the main thread, so the flag is saved before onCreate
        // returns.
        editor.commit();
    }

}
