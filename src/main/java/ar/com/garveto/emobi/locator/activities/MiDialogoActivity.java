/*
 * Shows a title and message passed as extras, with three preset answer buttons that only fill the
 * text field. The send button ignores that answer: it restarts the app at SplashActivity in a new
 * task and closes this screen.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ar.com.garveto.emobi.locator.R;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MiDialogoActivity extends AppCompatActivity implements View.OnClickListener {

    EditText answerInput;
    TextView titleText, messageText;

    @Override
    public void onClick(View view) {
        // The three answer buttons only change the field's text; nothing is stored or sent from
        // this screen.
        switch (view.getId()) {
            case R.id.btn_rta1:
                answerInput.setText(getString(R.string.si));
                break;
            case R.id.btn_rta2:
                answerInput.setText(getString(R.string.no));
                break;
            case R.id.btn_rta3:
                answerInput.setText(getString(R.string.ok));
                break;
            case R.id.btnEnviar:
                Intent intent = new Intent(this, SplashActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the current task's activities, so
                // SplashActivity starts as the root of a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_midialogo);

        // The returned instance is discarded; the call only makes sure Firebase Analytics is
        // created.
        FirebaseAnalytics.getInstance(getApplicationContext());

        titleText = findViewById(R.id.tituloRecibido);
        messageText = findViewById(R.id.mensajeRecibido);
        answerInput = findViewById(R.id.editText);

        findViewById(R.id.btn_rta1).setOnClickListener(this);
        findViewById(R.id.btn_rta2).setOnClickListener(this);
        findViewById(R.id.btn_rta3).setOnClickListener(this);
        findViewById(R.id.btnEnviar).setOnClickListener(this);

        Bundle bundle = getIntent().getExtras();
        // Missing keys give null, which leaves the corresponding view empty. Without extras both
        // views keep their layout text.
        if (bundle != null) {
            String m = bundle.getString("mensaje");
            messageText.setText(m);
            String t = bundle.getString("titulo");
            titleText.setText(t);
            Log.d("MessageActivity", " t:" + t + " m:" + m);
        } else {
            Log.d("MessageActivity", "null");
        }
    }

}
