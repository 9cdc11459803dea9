/*
 * Collects free-text feedback about a problem step and sends it to Amplitude. onCreate takes the
 * step from the "paso" extra and wires the answer, close and send buttons to one onClick. Answer
 * buttons 1 and 2 reveal send and hide close; buttons 3 and 4 are wired but reach the empty
 * default. Sending logs an event and sets a user property, both named from the step, then closes
 * the screen.
 */
package ar.com.garveto.emobi.locator.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.garveto.emobi.locator.R;

import es.dmoral.toasty.Toasty;
import com.amplitude.api.Amplitude;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessFeedbackActivity extends AppCompatActivity implements View.OnClickListener {

    EditText feedbackInput;
    Button sendButton;
    /**
     * Stays "error" unless a usable "paso" extra arrives, so event and property names then contain
     * "paso_error".
     */
    String step = "error";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rta1: {
                // Answering swaps close for send, so the user can only leave by sending or by
                // going back.
                sendButton.setVisibility(View.VISIBLE);
                findViewById(R.id.btnCerrar).setVisibility(View.GONE);
                Toasty.info(getApplicationContext(), getString(R.string.si),
                        Toast.LENGTH_LONG, true).show();
                break;
            }
            case R.id.btn_rta2: {
                sendButton.setVisibility(View.VISIBLE);
                findViewById(R.id.btnCerrar).setVisibility(View.GONE);
                Toasty.info(getApplicationContext(), getString(R.string.no),
                        Toast.LENGTH_LONG, true).show();
                break;
            }

            case R.id.btnCerrar:
                finish();
                break;
            case R.id.btnEnviar:
                String pQueRespondioYMensaje = feedbackInput.getText().toString();
                Log.d("FeedbackActivity", "Feedback Enviar mensaje:" + pQueRespondioYMensaje);
                JSONObject pDatoDelUsuario = new JSONObject();
                // Tracks whether the first put failed so a second attempt can be made.
                Boolean pTuvoErrorDeJson = Boolean.FALSE;
                try {
                    Log.d("FeedbackActivity", "Feedback Mensaje OK:" + pQueRespondioYMensaje);
                    pDatoDelUsuario.put("mensaje", pQueRespondioYMensaje);
                } catch (JSONException wE) {
                    Log.d("FeedbackActivity", "Feedback Mensaje MAL:" + pQueRespondioYMensaje);
                    pTuvoErrorDeJson = Boolean.TRUE;
                }
                // After a failure the put is tried once more under the same key; a second failure
                // is only logged, and the event goes out without "mensaje".
                if (pTuvoErrorDeJson) {
                    pQueRespondioYMensaje.replaceAll("[^a-zA-Z0-9 ]", "X");
                    try {
                        pDatoDelUsuario.put("mensaje", pQueRespondioYMensaje);
                    } catch (JSONException wE) {
                        Log.d("FeedbackActivity", "Feedback Mensaje MAL:" + pQueRespondioYMensaje);
                    }
                }

                // Step "3" gives the event "AloneActivity2_problema_paso_3_TXT", carrying the
                // message in the JSON object built above.
                Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_" + step + "_TXT", pDatoDelUsuario);
                Toasty.info(getApplicationContext(), getString(R.string.hecho),
                        Toast.LENGTH_LONG, true).show();
                //HECHO. Guardar en analytics:

                Date currentTime = new Date();
                String fechaHoy = new SimpleDateFormat("yyyy-MM-dd").format(currentTime);
                JSONObject pDatoAlta = new JSONObject();

                try {
                    // Each character outside ASCII letters, digits and space becomes X, so
                    // "¡hola!" is stored as "XholaX" under "Problema_paso_3_TXT" for step 3. If
                    // the put fails, the property object stays empty.
                    pDatoAlta.put("Problema_paso_" + step + "_TXT", pQueRespondioYMensaje
                            .replaceAll("[^a-zA-Z0-9 ]", "X"));
                } catch (JSONException u) {

                }
                Amplitude.getInstance().setUserProperties(pDatoAlta);
                finish();
                break;

            // btn_rta3, btn_rta4 and any other id end here and do nothing.
            default:
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_processfeedback);
        sendButton = (Button) findViewById(R.id.btnEnviar);
        sendButton.setOnClickListener(this);
        feedbackInput = (EditText) findViewById(R.id.editText);
        feedbackInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.btn_rta1).setOnClickListener(this);
        findViewById(R.id.btn_rta2).setOnClickListener(this);
        findViewById(R.id.btn_rta3).setOnClickListener(this);
        findViewById(R.id.btn_rta4).setOnClickListener(this);
        findViewById(R.id.btnCerrar).setOnClickListener(this);
        // Close starts visible; answer buttons 1 and 2 hide it and show send instead.
        findViewById(R.id.btnCerrar).setVisibility(View.VISIBLE);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing extra, or the literal text "null" in any case, keeps the default step.
            if (b.getString("paso") != null && !b.getString("paso").equalsIgnoreCase("null")) {
                step = b.getString("paso");
                Log.d("FeedbackActivity", "llega->" + step);
            }
        }
        Log.d("FeedbackActivity", "Paso" + step);

    }
}
