/*
 * Collects a feedback answer and an optional free-text comment, reports them to Amplitude, and
 * records in LocatorDataStore that feedback was handled. The answer buttons set feedbackAnswer,
 * show the send button and hide the close button, so sending normally follows a choice. The send
 * path reads that field, logs an event named after it, sets user properties and finishes. A
 * positive answer also opens AskReviewActivity. Closing without sending writes a timestamp under
 * the same dioFeedback key instead of an answer.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;

import com.safedk.android.utils.Logger;

import com.amplitude.api.Amplitude;
import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    Button    sendButton;
    EditText  messageInput;
    /**
     * Starts as "Neutra" and is changed only by btn_rta1 ("Positiva") and btn_rta2 ("Negativa").
     * Its value becomes both the dioFeedback entry and the suffix of the Amplitude event name.
     */
    String feedbackAnswer= "Neutra";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 333 are examined. Settings.canDrawOverlays exists from API
        // 23, and its outcome is only logged.
        if (requestCode == 333) {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    Log.d("FeedbackActivity", "chp permiso OK");
                } else {
                    Log.d("FeedbackActivity", "chp permiso NO OK");
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);

        sendButton = (Button) findViewById(R.id.btnEnviar);
        sendButton.setOnClickListener(this);

        messageInput = (EditText) findViewById(R.id.editText);

        messageInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {



            }
        });

        findViewById(R.id.btn_rta1).setOnClickListener(this);
        findViewById(R.id.btn_rta2).setOnClickListener(this);
        findViewById(R.id.btn_rta3).setOnClickListener(this);
        findViewById(R.id.btn_rta4).setOnClickListener(this);
        findViewById(R.id.btnCerrar).setOnClickListener(this);
        // The close button starts visible, and picking an answer hides it, so the close and send
        // buttons are never offered together after a choice.
        findViewById(R.id.btnCerrar).setVisibility(View.VISIBLE);

    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnEnviar:
                LocatorDataStore localDataStore0 = new LocatorDataStore();
                // The answer word is stored under dioFeedback here, while btnCerrar stores an
                // epoch-millisecond string under the same key, so anything reading it can meet
                // either form.
                localDataStore0.escribirComun(getApplicationContext(), "dioFeedback", feedbackAnswer);
                String mensaje = messageInput.getText().toString();
                Log.d("FeedbackActivity", "Feedback Enviar mensaje:" + mensaje);
                JSONObject answerAndComment = new JSONObject();
                Boolean cooked = false;

                // The event payload carries the raw comment and the stored Calidad_Refresco value.
                // If put throws, the flag below triggers a second attempt at building the same
                // payload.
                try {
                    Log.d("FeedbackActivity", "Feedback Mensaje OK:" + mensaje);
                    answerAndComment.put("mensaje", mensaje);
                    LocatorDataStore localDataStore2 = new LocatorDataStore();
                    String calidadRefresco = localDataStore2.leerComun(getApplication().getBaseContext(), "Calidad_Refresco");
                    answerAndComment.put("Calidad_Refresco", calidadRefresco);

                } catch (JSONException e) {
                    Log.d("FeedbackActivity", "Feedback Mensaje MAL:" + mensaje);
                    cooked = true;
                }

                if (cooked) {

                    mensaje.replaceAll("[^a-zA-Z0-9 ]", "X");

                    try {
                        answerAndComment.put("mensaje", mensaje);
                        LocatorDataStore localDataStore3 = new LocatorDataStore();
                        String calidadRefresco = localDataStore3.leerComun(getApplication().getBaseContext(), "Calidad_Refresco");
                        answerAndComment.put("Calidad_Refresco", calidadRefresco);
                        Log.d("FeedbackActivity", "Feedback Mensaje bien:" + mensaje + " Calidad_Refresco-->"
                                + localDataStore3.leerComun(getApplication().getBaseContext(), "Calidad_Refresco"));

                    } catch (JSONException ex) {
                        Log.d("FeedbackActivity", "Feedback Mensaje MAL:" + mensaje);
                    }
                }

                // The event name is built from the answer, e.g. "Feedback_Positiva". If no answer
                // was picked, it is "Feedback_Neutra".
                Amplitude.getInstance().logEvent("Feedback_" + feedbackAnswer, answerAndComment);


                Toasty.info(getApplicationContext(), getString(R.string.hecho), 1, true).show();
                // Any answer other than "Positiva", including the default "Neutra", takes the else
                // branch and is recorded as "Negativa" in the user properties.
                if (  feedbackAnswer.equalsIgnoreCase("Positiva")) {

                    Date currentTime2 = new Date();
                     // Only the calendar day is kept, formatted in the device's default time zone.
                     String formattedDate2= new SimpleDateFormat("yyyy-MM-dd").format(currentTime2);
                    JSONObject auditoria = new JSONObject();
                    try {
                        auditoria.put("Feedback", "Positiva");
                        // Every character other than an ASCII letter, digit or space becomes X, so
                        // "¡Muy bien!" is stored as "XMuy bienX".
                        auditoria.put("FeedbackTXT", mensaje.replaceAll("[^a-zA-Z0-9 ]", "X"));
                        auditoria.put("FeedbackDATE", formattedDate2);
                    } catch (JSONException ex) {

                    }
                    Amplitude.getInstance().setUserProperties(auditoria);

                    Intent intent = new Intent(getApplication().getBaseContext(), AskReviewActivity.class);
                    // Started before the finish() below, so the review screen takes this screen's
                    // place.
                    startActivityFromActivity(this, intent);

                }
                else {
                    Date currentTime2 = new Date();
                     String formattedDate2= new SimpleDateFormat("yyyy-MM-dd").format(currentTime2);
                    JSONObject auditoria = new JSONObject();
                    try {
                        auditoria.put("Feedback", "Negativa");
                        auditoria.put("FeedbackTXT", mensaje.replaceAll("[^a-zA-Z0-9 ]", "X"));
                        auditoria.put("FeedbackDATE", formattedDate2);
                    } catch (JSONException ex) {

                    }
                    Amplitude.getInstance().setUserProperties(auditoria);

                }

                finish();
                break;

            case R.id.btn_rta1:

                feedbackAnswer = "Positiva";
                sendButton.setVisibility(View.VISIBLE);
                findViewById(R.id.btnCerrar).setVisibility(View.GONE);
                Toasty.info(getApplicationContext(), getString(R.string.si), 1, true).show();

                break;
            case R.id.btn_rta2:

                feedbackAnswer = "Negativa";
                sendButton.setVisibility(View.VISIBLE);
                findViewById(R.id.btnCerrar).setVisibility(View.GONE);
                Toasty.info(getApplicationContext(), getString(R.string.no), 1, true).show();


                break;
            case R.id.btn_rta3:

                break;
            case R.id.btn_rta4:

                break;
            case R.id.btnCerrar:
                LocatorDataStore localDataStore = new LocatorDataStore();
                Date currentTime = new Date();
                // Current time as epoch milliseconds in decimal text.
                localDataStore.escribirComun(getApplicationContext(), "dioFeedback", String.valueOf(currentTime.getTime()));
                finish();
                break;
        }
    }


    /**
     * Logs a SafeDK line, then starts the intent from the given activity. A null intent is ignored
     * instead of being passed to startActivity.
     */
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
