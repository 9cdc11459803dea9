/*
 * Works in three stages tied by shared state. onCreate reads the stored reply, settles the code to
 * confirm and fills the three labels. onClick chooses the confirmation path and shows a spinner.
 * The server's answer comes back as a StringPair event to onMessageEvent, which only receives it
 * between onStart and onStop. Comun "estadocodigopl" decides whether usesVc holds. Cancel and
 * every confirmation reply reset it to "error", so any later confirm uses the reCAPTCHA path.
 */
package ar.com.garveto.emobi.locator.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.amplitude.api.Amplitude;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Second step of joining a group by code. EmobiApiHelper stores the accepted "ingresacodigo" reply
 * as comun "respuestaCodigoIngresado" and opens this screen, which shows the group it names
 * ("n"), its administrator and its member count, and on confirm posts "confirmaingreso" (a code
 * typed in SinGruposActivity, with a new reCAPTCHA token) or "confirmaingresovc" (a deep-link code
 * with its "vc", while "estadocodigopl" is "faltaconfirmar"). Cancel closes it.
 */
public class ConfirmacionPLActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "ConfirmacionPLActivity";
    /**
     * The "error" default matches the missing-value result that onCreate tests
     * extractObjectFromJson against.
     */
    String code = "error";
    /**
     * The spinner shown on confirm; it ends as success or error in onMessageEvent or on a
     * reCAPTCHA failure.
     */
    LoadToast loadToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmacionpl);
        // Touching outside the window does not close the screen, so it ends only through the
        // buttons or a reply.
        setFinishOnTouchOutside(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Amplitude.getInstance().logEvent("ConfirmacionPLActivity_onCreate");
        loadToast = new LoadToast(this);

        EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
        LocatorDataStore locatorDataStore = new LocatorDataStore();
        String respuesta = locatorDataStore.leerComun(getApplicationContext(), "respuestaCodigoIngresado");
        Log.d(TAG, "FlujoPL respuestaCodigoIngresado->" + respuesta);
        JSONObject json = null;
        try {
            // If the stored reply is not JSON, json stays null and every field below is read from
            // null.
            json = new JSONObject(respuesta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        code = emobiApiHelper.extractObjectFromJson(json, "c");
        // A reply without the code falls back to the code that was sent: typed in
        // SinGruposActivity, or from the deep link.
        if (code.equalsIgnoreCase("error") || code.equalsIgnoreCase("ERROR")) {
            // The fallback follows the same flow test as the confirm button, so the vc flow reads
            // the deep-link "codigopl" and the typed flow reads "codigoIngresado".
            code = usesVc() ? locatorDataStore.leerComun(getApplicationContext(), "codigopl")
                    : locatorDataStore.leerComun(getApplicationContext(), "codigoIngresado");
        }

        ((TextView) findViewById(R.id.textViewGrupo)).setText(getString(R.string.confirmar_ingreso_grupo) + ": " + emobiApiHelper.extractObjectFromJson(json, "n"));
        ((TextView) findViewById(R.id.textViewAdministrador)).setText(getString(R.string.confirmar_ingreso_administrador) + ": " + emobiApiHelper.extractObjectFromJson(json, "administrador"));
        ((TextView) findViewById(R.id.textViewMiembros)).setText(getString(R.string.confirmar_ingreso_miembros) + ": " + emobiApiHelper.extractObjectFromJson(json, "miembros"));

        // Both buttons share onClick, which tells them apart by view id.
        findViewById(R.id.buttonConfirmar).setOnClickListener(this);
        findViewById(R.id.buttonCancelar).setOnClickListener(this);
    }

    /** The deep-link flow (LocatorPL posted "ingresacodigoyvc") confirms with its vc. */
    boolean usesVc() {
        PreferencesStore prefs = new PreferencesStore();
        // Both must hold: the state set for the deep-link flow, and a stored vc other than
        // "error".
        return prefs.getComun(getApplicationContext(), "estadocodigopl").equalsIgnoreCase("faltaconfirmar")
                && !prefs.getComun(getApplicationContext(), "vc").equalsIgnoreCase("error");
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonCancelar) {
            Amplitude.getInstance().logEvent("ConfirmacionPLActivity_cancelar");
            // Resetting the state makes usesVc false for any later opening.
            new PreferencesStore().putComun(getApplicationContext(), "estadocodigopl", "error");
            finish();
            return;
        }
        if (view.getId() == R.id.buttonConfirmar) {
            Amplitude.getInstance().logEvent("ConfirmacionPLActivity_confirmar");
            loadToast.setText(getString(R.string.un_momento_por_favor));
            loadToast.show();
            // The vc flow posts straight away with the stored vc and never shows reCAPTCHA.
            if (usesVc()) {
                new EmobiApiHelper().confirmEntryWithVc(getApplicationContext(), code, new PreferencesStore().getComun(getApplicationContext(), "vc"));
                return;
            }
            String key = "YOUR_RECAPTCHA_SITE_KEY";
            // Shows the reCAPTCHA challenge for the site key. On success the token goes with the
            // code to "confirmaingreso", whose reply arrives as a StringPair event.
            SafetyNet.getClient(this).verifyWithRecaptcha(key)
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.RecaptchaTokenResponse tokenResult) {
                            String tokenReCaptcha = tokenResult.getTokenResult();
                            if (!tokenReCaptcha.isEmpty()) {
                                new EmobiApiHelper().confirmEntry(getApplicationContext(), code, tokenReCaptcha);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // The screen stays open after a failed challenge, so the user can
                            // press confirm again.
                            loadToast.error();
                            if (e instanceof ApiException) {
                                Log.d(TAG, "Error1: " + CommonStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode()));
                            } else {
                                Log.d(TAG, "Error2: " + e.getMessage());
                            }
                        }
                    });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so a reply that arrives while the screen is stopped never
        // reaches it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Error 0: the user is in the group; its groups and members are read again (which makes it the
     * active group when there was none) and the screen closes. 1/2 already joined, 3 wrong or
     * expired code close it with a message; 4 (reCAPTCHA) leaves it open to try again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
        // Other StringPair events on the bus, such as replies to other requests, are ignored.
        if (!event.second.equalsIgnoreCase("confirmaingreso") && !event.second.equalsIgnoreCase("confirmaingresovc")) {
            return;
        }
        Log.d(TAG, "FlujoPL " + event.second + " respuesta->" + event.first);
        String error = "error";
        try {
            // A reply that is not JSON or lacks "error" leaves "error" in place and falls to the
            // wrong-code branch. For example, {"error":3} gives "3", which is neither 0, 1, 2 nor
            // 4, so the wrong-code message shows and the screen closes.
            error = new JSONObject(event.first).get("error").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs before the branches, so every reply, including error 4 that leaves the screen
        // open, ends the vc flow.
        new PreferencesStore().putComun(getApplicationContext(), "estadocodigopl", "error");
        if (error.equalsIgnoreCase("0")) {
            loadToast.success();
            Amplitude.getInstance().logEvent("ConfirmacionPLActivity_ingresoOk");
            Toasty.success(getApplicationContext(), getString(R.string.ingreso_confirmado), Toast.LENGTH_LONG, true).show();
            // The "confirmaingreso" tag goes with the re-read of groups and members.
            new EmobiApiHelper().fetchGroupsAndMembersWithResponse(getApplicationContext(), "confirmaingreso");
            finish();
            return;
        }
        loadToast.error();
        if (error.equalsIgnoreCase("1") || error.equalsIgnoreCase("2")) {
            Toasty.info(getApplicationContext(), getString(R.string.You_have_already_joined_this_group_before), Toast.LENGTH_LONG, true).show();
        } else if (error.equalsIgnoreCase("4")) {
            Toasty.info(getApplicationContext(), "Recaptcha " + getString(R.string.error_de_conexion), Toast.LENGTH_LONG, true).show();
            // Returning here skips finish, so the user can confirm again.
            return;
        } else {
            Toasty.info(getApplicationContext(), getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
        }
        // Errors 1, 2 and any unrecognised value close the screen after their message.
        finish();
    }
}
