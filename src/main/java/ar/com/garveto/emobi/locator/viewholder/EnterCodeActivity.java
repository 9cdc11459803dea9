package ar.com.garveto.emobi.locator.viewholder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;

import com.amplitude.api.Amplitude;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import es.dmoral.toasty.Toasty;

/**
 * Code entry of the legacy (FB) flow. The user types the 6-character code of the group to join,
 * or a deep-link code stored as LOCATOR "codigoDL" is filled in and sent once (AutoCodeEntry keeps
 * the last code it sent as "codigoDLguardado"). AutoCodeEntry posts it and reopens this screen
 * with the outcome; SituacionUsuario "4" means the join request is waiting for the owner.
 */
public class EnterCodeActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "EnterCodeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entercode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Amplitude.getInstance().logEvent("EnterCodeActivity_onCreate");
        findViewById(R.id.buttonEnterCode).setOnClickListener(this);
        showState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showState();
    }

    /** Shows the pending request, and fills in (and sends once) a deep-link code. */
    void showState() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        findViewById(R.id.textViewEstado).setVisibility(
                prefs.getString("SituacionUsuario", "error").equalsIgnoreCase("4") ? View.VISIBLE : View.GONE);
        String codigoDL = prefs.getString("codigoDL", "error");
        if (!codigoDL.equalsIgnoreCase("error")) {
            ((EditText) findViewById(R.id.editTextCode)).setText(codigoDL);
            if (!codigoDL.equalsIgnoreCase(prefs.getString("codigoDLguardado", "error"))) {
                Amplitude.getInstance().logEvent("EnterCodeActivity_codigoDL");
                submitCode(codigoDL);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonEnterCode) {
            String code = ((EditText) findViewById(R.id.editTextCode)).getText().toString().trim().toUpperCase();
            if (code.length() != 6) {
                Toasty.error(this, getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                return;
            }
            Amplitude.getInstance().logEvent("EnterCodeActivity_ingresarCodigo");
            submitCode(code);
        }
    }

    void submitCode(String code) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Log.d(TAG, "sin usuario, no envio el codigo");
            Toasty.error(this, getString(R.string.error_de_conexion), Toast.LENGTH_LONG, true).show();
            return;
        }
        Log.d(TAG, "ingreso codigo:" + code);
        Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
        new AutoCodeEntry().checkAutoCode(getApplicationContext(), user, code,
                new FcmTokenManager2().getPref(getApplicationContext(), "tokenActual"));
    }
}
