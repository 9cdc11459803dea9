/*
 * Feedback survey that also starts loading an interstitial ad on creation and shows it the moment
 * it loads. Picking yes or no sets feedbackType, reveals the send button and hides close. Sending
 * stores the answer, logs the message with the stored Calidad_Refresco value to Amplitude, sets
 * user properties and, for a positive answer, opens AskReviewActivity. Close, send, an ad click
 * and the ad being hidden all finish the activity, so dismissing the interstitial also ends the
 * survey. onDestroy cancels pending retries and destroys the ad.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.safedk.android.utils.Logger;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class preInsterstitialActivity extends AppCompatActivity
        implements View.OnClickListener, MaxAdListener  {

    /**
     * Starts as Neutra and changes only through btn_rta1 (Positiva) or btn_rta2 (Negativa); it
     * names the Amplitude event when sending.
     */
    String feedbackType = "Neutra";

    Button sendButton;
    EditText messageInput;

    private MaxInterstitialAd interstitialAd;
    /**
     * Count of failed loads in a row, driving the back-off delay; reset to zero once an ad loads.
     */
    private int retryCount;
    private final Handler retryHandler = new Handler();

    void loadInterstitialAd() {
        // The listener is attached before loadAd so every load callback reaches this activity.
        interstitialAd = new MaxInterstitialAd( "YOUR_AD_UNIT_ID", this );
        interstitialAd.setListener( this );

        // Load the first interstitial
        interstitialAd.loadAd();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 333 are handled, and only on API 23 and up where
        // canDrawOverlays exists; the outcome is just logged.
        if (requestCode == 333) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(android.provider.Settings.canDrawOverlays(this)){
                    Log.d("FeedbackActivity", "chp permiso OK");
                }else{
                    Log.d("FeedbackActivity", "chp permiso NO OK");
                }
            }
        }
    }


    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        // Shown as soon as it loads, with no user action; hiding or clicking it then finishes this
        // activity.
        interstitialAd.showAd();

        // Reset retry attempt
        retryCount = 0;
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int errorCode)
    {
        // Interstitial ad failed to load
        // Retry with exponentially higher delays, up to a maximum delay (in this case 64 seconds)

        retryCount++;
        // Delay is 2^min(6, retryCount) seconds: the first failure waits 2 s, the second 4 s, and
        // from the sixth on it stays at 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryCount ) ) );

        // retryHandler is bound to the main looper, where this activity is created.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd();
            }
        }, delayMillis );
    }

    /**
     * A display failure requests a fresh ad, which onAdLoaded will show in turn.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int errorCode)
    {
        // Load the next ad
        interstitialAd.loadAd();
    }


    @Override
    public void onAdDisplayed(final MaxAd ad) {

    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {
        // Clicking the ad closes the survey, so an answer not yet sent is not recorded.
        finish();
    }

    @Override
    public void onAdHidden(final MaxAd ad)
    {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Pending retries are removed first so none can call loadAd on an ad that is about to be
        // destroyed.
        retryHandler.removeCallbacksAndMessages(null);
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the request is
        // rejected.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_feedback);



        // The ad load begins before the survey controls are wired; its callbacks do not depend on
        // the survey state.
        loadInterstitialAd();

        sendButton = (Button) findViewById(R.id.btnEnviar);
        sendButton.setOnClickListener(this);

        //Seteo mensaje
        messageInput = (EditText) findViewById(R.id.editText);
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        //Seteo botones según selección de encuesta
        int id = R.id.btn_rta1;
        // btn_rta3 and btn_rta4 also route here but fall to the default case, so tapping them
        // changes nothing.
        findViewById(id).setOnClickListener(this);
        id = R.id.btn_rta2;
        findViewById(id).setOnClickListener(this);
        id = R.id.btn_rta3;
        findViewById(id).setOnClickListener(this);
        id = R.id.btn_rta4;
        findViewById(id).setOnClickListener(this);

        id = R.id.btnCerrar;
        findViewById(id).setOnClickListener(this);
        findViewById(id).setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnCerrar:
                LocatorDataStore store = new LocatorDataStore();
                Date dt = new Date();
                // Closing stores the current time in milliseconds under dioFeedback, while sending
                // stores the answer under the same key, so the value is either a number or
                // Positiva, Negativa or Neutra.
                store.escribirComun(getApplicationContext(), "dioFeedback",String.valueOf(dt.getTime()));

                finish();
                break;
            case R.id.btnEnviar:
                store = new LocatorDataStore();
                store.escribirComun(getApplicationContext(), "dioFeedback",feedbackType);
                // An empty message is still logged, as an empty string.
                String mensaje = messageInput.getText().toString();
                Log.d("FeedbackActivity", "Feedback Enviar mensaje:" + mensaje);

                JSONObject obj = new JSONObject();
                Boolean mal = Boolean.FALSE;
                try{
                    Log.d("FeedbackActivity", "Feedback Mensaje OK:" + mensaje);
                    obj.put("mensaje", mensaje);
                    obj.put("Calidad_Refresco", new LocatorDataStore().leerComun(getApplication().getBaseContext(), "Calidad_Refresco"));
                }catch(JSONException e1){
                    Log.d("FeedbackActivity", "Feedback Mensaje MAL:" + mensaje);
                    mal=Boolean.TRUE;
                }
                if(mal){
                    mensaje.replaceAll("[^a-zA-Z0-9 ]", "X");
                    try {
                        obj.put("mensaje", mensaje);
                        store = new LocatorDataStore();
                        obj.put("Calidad_Refresco", store.leerComun(getApplication().getBaseContext(), "Calidad_Refresco"));
                        Log.d("FeedbackActivity", "Feedback Mensaje bien:" + mensaje+" Calidad_Refresco-->"+store.leerComun(getApplication().getBaseContext(), "Calidad_Refresco"));
                    }catch (JSONException ex) {
                        Log.d("FeedbackActivity", "Feedback Mensaje MAL:" + mensaje);
                    }
                }


                // The event name follows the answer, such as Feedback_Positiva; sending without
                // answering logs Feedback_Neutra.
                Amplitude.getInstance().logEvent("Feedback_"+feedbackType, obj);

                Toasty.info(getApplicationContext(), getString(R.string.hecho), Toast.LENGTH_LONG, true).show();;

                // Any type other than Positiva, including the default Neutra, takes the else
                // branch and is recorded as Negativa in the user properties.
                if(feedbackType.equalsIgnoreCase("Positiva")){
                    Date date = new Date();
                    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
                    String cadenaFechaHora = DATE_FORMAT.format(date);
                    JSONObject jsonEncuesta = new JSONObject();
                    try {
                        jsonEncuesta.put("Feedback", "Positiva");
                        // Each character outside ASCII letters, digits and space becomes X, so
                        // "¡Hola!" is stored as "XHolaX"; the date is the local day in yyyy-MM-dd
                        // form.
                        jsonEncuesta.put("FeedbackTXT", mensaje.replaceAll("[^a-zA-Z0-9 ]", "X"));
                        jsonEncuesta.put("FeedbackDATE", cadenaFechaHora);
                    }catch(JSONException e3){}
                    Amplitude.getInstance().setUserProperties(jsonEncuesta);
                    Intent browserIntent0 = new Intent(preInsterstitialActivity.this.getApplication().getBaseContext(),
                            AskReviewActivity.class);
                    // AskReviewActivity is started before finish(), so it appears as this screen
                    // closes.
                    preInsterstitialActivity.startActivitySafely(preInsterstitialActivity.this, browserIntent0);
                }else{
                    Date date = new Date();
                    SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
                    String cadenaFechaHora = DATE_FORMAT.format(date);
                    JSONObject jsonEncuesta = new JSONObject();
                    try {
                        jsonEncuesta.put("Feedback", "Negativa");
                        jsonEncuesta.put("FeedbackTXT", mensaje.replaceAll("[^a-zA-Z0-9 ]", "X"));
                        jsonEncuesta.put("FeedbackDATE", cadenaFechaHora);
                    }catch(JSONException e3){}
                    Amplitude.getInstance().setUserProperties(jsonEncuesta);

                }
                finish();

                break;

            case R.id.btn_rta1:
                feedbackType = "Positiva";
                sendButton.setVisibility(View.VISIBLE);
                // After an answer is picked the close button is gone, so the survey can no longer
                // be closed through btnCerrar.
                findViewById(R.id.btnCerrar).setVisibility(View.GONE);
                Toasty.info(getApplicationContext(), getString(R.string.si), Toast.LENGTH_LONG, true).show();;
                break;
            case R.id.btn_rta2:
                feedbackType = "Negativa";
                sendButton.setVisibility(View.VISIBLE);
                findViewById(R.id.btnCerrar).setVisibility(View.GONE);
                Toasty.info(getApplicationContext(), getString(R.string.no), Toast.LENGTH_LONG, true).show();;
                break;

            default:
                break;
        }

    }

    // Starts the activity unless the intent is null
    public static void startActivitySafely(Activity activity, Intent intent) {
        // The marker line is logged even when the intent is null and nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }



}
