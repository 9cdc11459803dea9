/*
 * Shows a small feedback screen where the user can agree to a store review, decline, or send a
 * free-text message. Each of these three choices logs an Amplitude event and closes the screen,
 * and a sent message is also recorded locally under "dioFeedback".
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;

import com.safedk.android.utils.Logger;

import com.amplitude.api.Amplitude;
import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;

public class AskReviewActivity extends AppCompatActivity implements View.OnClickListener {
    EditText editText;
    /**
     * Rating label saved and logged with the message; nothing in this class changes it, so sent
     * feedback goes out as "Neutra".
     */
    String reviewRating = "Neutra";
    Button sendButton;

    /**
     * Writes a fixed log line, then starts the intent from the activity, ignoring a null intent.
     */
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Close finishes directly and Send stores and logs the message. btn_rta1 and btn_rta2 go
     * through the switch; any other id reaches the default case and returns without closing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.btnCerrar) {
            if (id != R.id.btnEnviar) {
                switch (id) {
                    case R.id.btn_rta1:
                        Toasty.success(getApplicationContext(), getString(R.string.Thank_you), 1, true).show();
                        Amplitude.getInstance().logEvent("AskReviewActivity_SI");
                        // Tries the store app's market URI first; if no activity handles it, the
                        // ActivityNotFoundException falls back to the Play Store web page for the
                        // same package.
                        String packageName = getPackageName();
                        try {
                            startActivityFromActivity(this, new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException unused) {
                            startActivityFromActivity(this, new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                        finish();
                        return;
                    case R.id.btn_rta2:
                        Amplitude.getInstance().logEvent("AskReviewActivity_NO");
                        finish();
                        return;
                    default:
                        return;
                }
            } else {
                // Records the rating under "dioFeedback" before the message is built and logged.
                new LocatorDataStore().escribirComun(getApplicationContext(), "dioFeedback", this.reviewRating);
                String obj = this.editText.getText().toString();
                JSONObject jSONObject = new JSONObject();
                Boolean bool = Boolean.FALSE;
                // The text goes into the event properties under "mensaje"; a failed put is logged
                // and tried once more.
                try {
                    jSONObject.put("mensaje", obj);
                } catch (JSONException unused2) {
                    Log.d("AskReviewActivity", "Feedback Mensaje MAL:" + obj);
                    bool = Boolean.TRUE;
                }
                if (bool.booleanValue()) {
                    obj.replaceAll("[^a-zA-Z0-9 ]", "X");
                    try {
                        jSONObject.put("mensaje", obj);
                    } catch (JSONException unused3) {
                        Log.d("AskReviewActivity", "Feedback Mensaje MAL:" + obj);
                    }
                }
                com.amplitude.api.AmplitudeClient instance2 = Amplitude.getInstance();
                StringBuilder sb = new StringBuilder();
                sb.append("Feedback_");
                sb.append(this.reviewRating);
                // The event name is "Feedback_" plus the rating, e.g. "Feedback_Neutra", with the
                // message object as its properties.
                instance2.logEvent(sb.toString(), jSONObject);
                Toasty.success(getApplicationContext(), getString(R.string.hecho), 1, true).show();
                finish();
                return;
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        supportRequestWindowFeature(1);
        setContentView((int) R.layout.activity_askreview);
        Button button = (Button) findViewById(R.id.btnEnviar);
        this.sendButton = button;
        button.setOnClickListener(this);
        EditText editText2 = (EditText) findViewById(R.id.editText);
        this.editText = editText2;
        // Tapping the text field changes the send button's visibility.
        editText2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AskReviewActivity.this.sendButton.setVisibility(0);
            }
        });
        findViewById(R.id.btn_rta1).setOnClickListener(this);
        findViewById(R.id.btn_rta2).setOnClickListener(this);
        findViewById(R.id.btn_rta3).setOnClickListener(this);
        findViewById(R.id.btn_rta4).setOnClickListener(this);
        findViewById(R.id.btnCerrar).setOnClickListener(this);
        findViewById(R.id.btnCerrar).setVisibility(View.VISIBLE);
    }
}
