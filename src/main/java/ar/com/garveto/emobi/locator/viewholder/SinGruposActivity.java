/*
 * Lets a user join a group by typing or scanning a six-character code, and closes itself once a
 * group becomes active. onCreate wires six one-character fields through setupCodeField into a
 * chain that moves focus forward on input and backward on clearing, and every edit calls
 * verifyCode, which rebuilds code and enables the enter button only when all six fields hold one
 * character. Pressing that button gets a reCAPTCHA token and passes code and token to
 * EmobiApiHelper.enterCode. Replies arrive as StringPair events on EventBus, handled by
 * onMessageEvent between onStart and onStop. Meanwhile startActiveGroupMonitor polls the stored
 * active group every second and posts an event once one is found.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;

import com.amplitude.api.Amplitude;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SinGruposActivity extends AppCompatActivity implements View.OnClickListener, OnShowcaseEventListener {

    /**
     * Loading indicator created in onCreate; the enter-code flow shows it, and success() or
     * error() ends it depending on the reply or the reCAPTCHA result.
     */
    LoadToast groupManager;
    /**
     * The six characters in typing order (editTextCode6 first), rebuilt by verifyCode on every
     * edit and read by the reCAPTCHA success callback when it runs, so it holds whatever the
     * fields contain at that moment, not at the click.
     */
    String code = "";
    /**
     * Dismissed and cleared in onDestroy when set.
     */
    AlertDialog dialog;
    /**
     * Starts true; onNewIntent sets it false for the join operation, which makes
     * startActiveGroupMonitor schedule nothing.
     */
    Boolean singleGroupMode = true;
    /**
     * Handler and Runnable of the most recent startActiveGroupMonitor call; onStop and
     * onMessageEvent cancel through this pair.
     */
    Handler handler;
    Runnable monitorTask;
    private FirebaseAnalytics analytics;
    /**
     * Counts how many times a showcase has hidden; only the hide seen while it is 0 logs the end
     * event and clears the showcase.
     */
    int helpStep = 0;


    // Configura un campo del codigo: al escribir pasa al siguiente, al borrar vuelve al anterior
    protected void setupCodeField(EditText prevEditText, EditText editText, EditText nextEditText) {

        // Touch listener only logs text length and selection on press and release.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        Log.d("SinGruposActivity", "onfocus  ontouchdown  length:" + editText.getText().length());
                        Log.d("SinGruposActivity", "onfocus  ontouchdown  start:" + editText.getSelectionStart());
                        Log.d("SinGruposActivity", "onfocus  ontouchdown  end:" + editText.getSelectionEnd());
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d("SinGruposActivity", "onfocus  ontouchup  length:" + editText.getText().length());
                        Log.d("SinGruposActivity", "onfocus  ontouchup  start:" + editText.getSelectionStart());
                        Log.d("SinGruposActivity", "onfocus  ontouchup  end:" + editText.getSelectionEnd());
                        break;
                }
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor as usual.
                return false;
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b) {
                    // Context.getDrawable(int) needs API 21, so on older versions the field keeps
                    // its background whatever its focus.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        editText.setBackground(getDrawable(R.drawable.buttonshapeceleste));
                        Log.d("SinGruposActivity", "onfocus  length:" + editText.getText().length());
                        Log.d("SinGruposActivity", "onfocus  start:" + editText.getSelectionStart());
                        Log.d("SinGruposActivity", "onfocus  end:" + editText.getSelectionEnd());
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        editText.setBackground(getDrawable(R.drawable.buttonshapenormalgris));
                    }
                }

            }

        });

        // Keeps each field at one character: the newest typed character replaces the old one, then
        // focus moves on and the code is rechecked.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("SinGruposActivity", "onfocus  btc length:" + editText.getText().length() + "->" + charSequence.toString());
                Log.d("SinGruposActivity", "onfocus  btc start:" + editText.getSelectionStart() + "->" + charSequence.toString());
                Log.d("SinGruposActivity", "onfocus  btc end:" + editText.getSelectionEnd() + "->" + charSequence.toString());
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("SinGruposActivity", "onfocus  otc length:" + editText.getText().length() + "->" + charSequence.toString());
                Log.d("SinGruposActivity", "onfocus  otc start:" + editText.getSelectionStart() + "->" + charSequence.toString());
                Log.d("SinGruposActivity", "onfocus  otc end:" + editText.getSelectionEnd() + "->" + charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

                Log.d("SinGruposActivity", "onfocus  atc 1length:" + editText.getText().length() + "->" + editable.toString());
                Log.d("SinGruposActivity", "onfocus  atc 1start:" + editText.getSelectionStart() + "->" + editable.toString());
                Log.d("SinGruposActivity", "onfocus  atc 1end:" + editText.getSelectionEnd() + "->" + editable.toString());

                Log.d("SinGruposActivity", "onfocus  atc cursor en i:" + editText.getSelectionStart());
                Log.d("SinGruposActivity", "onfocus  atc cursor en f:" + editText.getSelectionEnd());

                // Caret after a second character means it was typed after the existing one.
                // Example: field holds 4, user types 7 at the end, text is 47 with caret 2,
                // delete(0,1) leaves 7.
                if (editText.getSelectionEnd() == 2) {
                    if (editText.getSelectionStart() == 2) {
                        if (editable.length() > 1) {
                            editable.delete(0, 1);
                            Selection.setSelection(editable, editable.length());
                        }
                    }
                }

                // Caret at 1 with two characters means the new one went before the old one.
                // Example: field holds 4, user types 7 at the start, text is 74 with caret 1,
                // delete(1,2) leaves 7.
                if (editText.getSelectionEnd() == 1) {
                    if (editText.getSelectionStart() == 1) {
                        if (editable.length() > 1) {
                            editable.delete(1, 2);
                            Selection.setSelection(editable, editable.length());
                        }
                    }
                }

                Log.d("SinGruposActivity", "onfocus  atc 2length:" + editText.getText().length() + "->" + editable.toString());
                Log.d("SinGruposActivity", "onfocus  atc 2start:" + editText.getSelectionStart() + "->" + editable.toString());
                Log.d("SinGruposActivity", "onfocus  atc 2end:" + editText.getSelectionEnd() + "->" + editable.toString());

                // An emptied field sends focus back and any other text sends it forward; the first
                // field is its own previous and the last its own next, so focus stays put at
                // either end.
                if (editable.toString().equalsIgnoreCase("")) {
                    prevEditText.requestFocus();
                } else {
                    nextEditText.requestFocus();
                }


                // Rechecked after every change, including deletions, so the enter button turns off
                // as soon as any field is cleared.
                verifyCode();
            }
        });
    }

    /**
     * Reads all six fields fresh each time rather than tracking them, so the result depends only
     * on what the fields show now.
     */
    protected void verifyCode() {

        EditText editText1 = findViewById(R.id.editTextCode1);
        EditText editText2 = findViewById(R.id.editTextCode2);
        EditText editText3 = findViewById(R.id.editTextCode3);
        EditText editText4 = findViewById(R.id.editTextCode4);
        EditText editText5 = findViewById(R.id.editTextCode5);
        EditText editText6 = findViewById(R.id.editTextCode6);

        String strings[];

        strings = new String[]{editText1.getText().toString(),
                editText2.getText().toString(),
                editText3.getText().toString(),
                editText4.getText().toString(),
                editText5.getText().toString(),
                editText6.getText().toString()};

        Boolean everyFilled = true;
        Integer i;

        // A field counts as filled only with exactly one character; empty or longer text disables
        // the button.
        for (i = 0; i < 6; i++) {

            Log.d("SinGruposActivity", "verifico  i:" + i + "->" + strings[i] + " len->" + strings[i].length());
            if (strings[i].length() != 1) {
                everyFilled = false;
            }
        }

        // Fields are joined from 6 down to 1, matching the typing order set up in onCreate.
        // Example: fields 6 to 1 holding A, B, C, 1, 2, 3 give ABC123.
        code = strings[5] + strings[4] + strings[3] + strings[2] + strings[1] + strings[0];

        if (everyFilled) {
            findViewById(R.id.buttonEnterCodePL).setEnabled(true);
        } else {
            findViewById(R.id.buttonEnterCodePL).setEnabled(false);
        }

        Log.d("SinGruposActivity", "verifico  codigo:" + code);
    }

    @Override
    public void onClick(View view) {

        int buttonId = view.getId();

        Log.d("SinGruposActivity", "onClick->" + buttonId);
        Log.d("SinGruposActivity", "R.id.buttonEditGroupPL->" + R.id.buttonEditGroupPL);
        Log.d("SinGruposActivity", "R.id.buttonEnterCodePL->" + R.id.buttonEnterCodePL);

        // Goes to the add-members screen and closes this one, so returning from there does not
        // land here.
        if (buttonId == R.id.buttonEditGroupPL) {

            Log.d("SinGruposActivity", "envio buttonEditGroupPL");
            Amplitude.getInstance().logEvent("SinGruposActivity_IrAgregarMiembros");
            Intent intent = new Intent(getApplication().getBaseContext(), AgregarMiembrosActivity.class);
            startActivity(intent);
            finish();
            finish();
        }

        // The scan screen stays on top of this one; its result is picked up in onResume.
        if (buttonId == R.id.buttonScanQR) {
            startActivity(new Intent(this, ScanQRActivity.class));
        }

        // The request is sent only after a reCAPTCHA token arrives; the stored state
        // estadocodigopl is set to error before the attempt begins.
        if (buttonId == R.id.buttonEnterCodePL) {

            LocatorDataStore locatorDataStore = new LocatorDataStore();
            locatorDataStore.escribirComun(getApplicationContext(), "estadocodigopl", "error");

            groupManager.show();

            Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

            SafetyNetClient reCaptchaClient = SafetyNet.getClient(this);

            String key = "YOUR_RECAPTCHA_SITE_KEY";
            // Listeners added to this Task run on the main thread, so the toasts and groupManager
            // calls inside them touch the UI directly.
            Task<SafetyNetApi.RecaptchaTokenResponse> task = reCaptchaClient.verifyWithRecaptcha(key);

            task.addOnSuccessListener(new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse tokenResult) {
                    String tokenReCaptcha = tokenResult.getTokenResult();

                    // An empty token sends nothing and marks the loading toast as failed.
                    if (!tokenReCaptcha.isEmpty()) {
                        Log.d("SinGruposActivity", "TokenReCaptcha: " + tokenReCaptcha);
                        Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                        Log.d("SinGruposActivity", "ingresarCodigo ingreso codigo:" + SinGruposActivity.this.code);

                        LocatorDataStore locatorDataStore = new LocatorDataStore();
                        // The submitted code is stored under codigoIngresado before enterCode is
                        // called with the application context and the token.
                        locatorDataStore.escribirComun(getApplicationContext(), "codigoIngresado", SinGruposActivity.this.code);

                        EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                        emobiApiHelper.enterCode(getApplicationContext(), SinGruposActivity.this.code, tokenReCaptcha);
                    } else {
                        groupManager.error();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                // Hay un error.
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failures are logged and the loading toast is marked as failed. The button
                    // stays enabled, so the user can press it again.
                    groupManager.error();
                    if (e instanceof ApiException) {
                        // Sólo se muestra un log.
                        ApiException apiException = (ApiException) e;
                        // ApiException status codes are turned into their readable
                        // CommonStatusCodes names for the log; other exceptions log their message.
                        Log.d("SinGruposActivity", "Error1: " + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()));
                    } else {
                        Log.d("SinGruposActivity", "Error2: " + e.getMessage());
                    }
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds any content, so this order
        // is required.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_singrupos);

        //Para que no se cierre al tocar fuera
        this.setFinishOnTouchOutside(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Amplitude.getInstance().logEvent("SinGruposActivity_onCreate");

        analytics = FirebaseAnalytics.getInstance(this);

        setSupportActionBar(toolbar);

        // Routes the launch intent through onNewIntent so singleGroupMode is set from its extras
        // before the monitor below checks it.
        onNewIntent(getIntent());

        startActiveGroupMonitor();

        // Created here, before any button listener is attached, because onClick and onMessageEvent
        // use it.
        groupManager = new LoadToast(this);

        EditText e6 = findViewById(R.id.editTextCode6);
        EditText e5 = findViewById(R.id.editTextCode5);

        // Each call links a field to the field before and after it in typing order, from
        // editTextCode6 down to editTextCode1; the first field uses itself as the previous one.
        EditText prev0 = findViewById(R.id.editTextCode6);
        EditText current0 = findViewById(R.id.editTextCode6);
        EditText next0 = findViewById(R.id.editTextCode5);
        setupCodeField(prev0, current0, next0);

        EditText prev1 = findViewById(R.id.editTextCode6);
        EditText current1 = findViewById(R.id.editTextCode5);
        EditText next1 = findViewById(R.id.editTextCode4);
        setupCodeField(prev1, current1, next1);

        EditText prev2 = findViewById(R.id.editTextCode5);
        EditText current2 = findViewById(R.id.editTextCode4);
        EditText next2 = findViewById(R.id.editTextCode3);
        setupCodeField(prev2, current2, next2);


        EditText prev3 = findViewById(R.id.editTextCode4);
        EditText current3 = findViewById(R.id.editTextCode3);
        EditText next3 = findViewById(R.id.editTextCode2);
        setupCodeField(prev3, current3, next3);


        EditText prev4 = findViewById(R.id.editTextCode3);
        EditText current4 = findViewById(R.id.editTextCode2);
        EditText next4 = findViewById(R.id.editTextCode1);
        setupCodeField(prev4, current4, next4);

        EditText prev5 = findViewById(R.id.editTextCode2);
        EditText current5 = findViewById(R.id.editTextCode1);
        // The last field uses itself as the next one, so a completed code keeps focus there.
        EditText next5 = findViewById(R.id.editTextCode1);
        setupCodeField(prev5, current5, next5);

        findViewById(R.id.buttonEnterCodePL).setOnClickListener(this);
        findViewById(R.id.buttonEditGroupPL).setOnClickListener(this);
        findViewById(R.id.buttonScanQR).setOnClickListener(this);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d("SinGruposActivity", "onDestroy");

        Log.d("SinGruposActivity", "onDestroy estoyMostrandoAppExterna ");


        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

    }

    /**
     * Runs on the main thread; each event is matched by its second value. Events arrive only while
     * registered, between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
        Log.d("SinGruposActivity", "onMessageEvent origen->" + event.second + " message->" + event.first);

        // Stops the one-second polling before closing, since the active group has already been
        // found.
        if (event.second.equalsIgnoreCase("grupoActivoNoEsError")) {

            if (handler != null) {
                handler.removeCallbacks(monitorTask);
            }

            finish();
        }

        // Both the code reply and an active-group change end the loading indicator with success
        // and close the screen.
        if (event.second.equalsIgnoreCase("ingresarCodigo")) {
            groupManager.success();
            finish();
        }

        if (event.second.equalsIgnoreCase("cambioGrupoActivo")) {
            groupManager.success();
            finish();
        }

        // Closes without touching the loading indicator.
        if (event.second.equalsIgnoreCase("respuestaPostAltaGrupoYCodigo")) {
            finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();

        if (extras != null) {
            if ((extras.containsKey("operacion"))) {
                String operacion = extras.getString("operacion");
                Log.d("SinGruposActivity", "operacion:" + operacion);

                if (operacion.equalsIgnoreCase("join")) {
                    Amplitude.getInstance().logEvent("SinGruposActivity_operacion_join");

                    LinearLayout crearGrupo;
                    crearGrupo = findViewById(R.id.crearGrupo);
                    crearGrupo.setVisibility(View.GONE);

                    LinearLayout wizardGrupo;
                    wizardGrupo = findViewById(R.id.wizardgrupo);
                    wizardGrupo.setVisibility(View.GONE);

                    TextView textViewActiveGroup;
                    textViewActiveGroup = findViewById(R.id.textViewActiveGroup);
                    textViewActiveGroup.setVisibility(View.GONE);

                    singleGroupMode = false;

                } else {
                    singleGroupMode = true;
                    Amplitude.getInstance().logEvent("SinGruposActivity_operacion_sinGrupos");
                }

            } else {
                Log.d("SinGruposActivity", "SIN operacion");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("SinGruposActivity", "HAND onResume()");

        // Polling restarts each time the screen comes back, since onStop cancels it.
        startActiveGroupMonitor();

        // A scanned invite is used once: its code goes into the fields in typing order and is sent
        // as if typed.
        LocatorDataStore locatorDataStore = new LocatorDataStore();
        String codigoCompleto = locatorDataStore.leerComun(getApplicationContext(), "SeLeyoQR");
        // The value error means no scanned code is waiting.
        if (!codigoCompleto.equalsIgnoreCase("error")) {
            // Overwritten with error right away so the same scan is not submitted again on a later
            // onResume.
            locatorDataStore.escribirComun(getApplicationContext(), "SeLeyoQR", "error");
            // Takes the text after the first equals sign; it must hold at least six characters for
            // the substrings below. Example: a stored value x=ABC123 fills fields 6 to 1 with A,
            // B, C, 1, 2, 3.
            String codigoScaneado = codigoCompleto.split("=")[1];
            int[] fields = {R.id.editTextCode6, R.id.editTextCode5, R.id.editTextCode4, R.id.editTextCode3, R.id.editTextCode2, R.id.editTextCode1};
            for (int i = 0; i < 6; i++) {
                ((EditText) findViewById(fields[i])).setText(codigoScaneado.substring(i, i + 1));
            }
            // Submits through the same onClick path as a manual press, using the code rebuilt by
            // the field watchers.
            findViewById(R.id.buttonEnterCodePL).performClick();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("SinGruposActivity", "onStart");
        // Paired with unregister in onStop, so events are received only while the screen is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("SinGruposActivity", "onStop");


        // Cancels the pending active-group check so nothing polls while the screen is stopped.
        if (handler != null) {
            handler.removeCallbacks(monitorTask);
        }


        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("SinGruposActivity", "onShowcaseViewDidHide");
        Log.d("SinGruposActivity", "paso:" + helpStep);

        Amplitude.getInstance().logEvent("SinGruposActivity_AYUDA_" + helpStep);

        if (helpStep == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("CodeActivity_AYUDA_FIN", bundle);
            showcaseView.removeAllViews();
        }

        helpStep++;
    }

    // Revisa cada segundo si ya hay un grupo activo y avisa cuando lo encuentra
    void startActiveGroupMonitor() {

        Log.d("SinGruposActivity", "parche2703a OK  modoSingrupos:" + singleGroupMode);

        // With polling turned off for the join operation, nothing is scheduled and the existing
        // handler fields stay as they were.
        if (singleGroupMode) {

            // A new Handler and Runnable are created on each call, and the fields then refer to
            // the latest pair. onStop and onMessageEvent remove only that pair, so any pending
            // check from an earlier call is removed first.
            if (handler != null) {
                handler.removeCallbacks(monitorTask);
            }
            handler = new Handler();
            monitorTask = new Runnable() {
                @Override
                public void run() {

                    PreferencesStore preferencesStore = new PreferencesStore();
                    String GrupoActivo = preferencesStore.getGrupoActivo(getApplicationContext());

                    // The stored value error means no active group yet, so the task reposts itself
                    // and checks again one second later.
                    if (GrupoActivo.equalsIgnoreCase("error")) {

                        handler.postDelayed(this, 1000);
                        Log.d("SinGruposActivity", "parche2703a OK  GrupoActivo:" + GrupoActivo);

                    } else {

                        // The found group is attached to the Amplitude event; a JSONException from
                        // put is ignored and the event is logged with whatever the object holds.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("grupoActivo", GrupoActivo);
                        } catch (JSONException ignored) {

                        }
                        Amplitude.getInstance().logEvent("SinGruposActivity_monitor_detecto_grupoActivo", jsonObject);
                        Log.d("SinGruposActivity", "parche2703a NO grupoActivo:" + GrupoActivo);
                        // Clears any other pending copy of this task; with no repost above,
                        // polling ends here.
                        handler.removeCallbacks(this);

                        // Posts a StringPair tagged grupoActivoNoEsError on the default EventBus;
                        // onMessageEvent closes the screen when an event's second value matches
                        // that tag.
                        EventBus.getDefault().post(new StringPair("grupoActivoNoEsError", ""));
                    }

                }
            };
            handler.postDelayed(monitorTask, 1000);
        }
    }

    /**
     * The showcase listener interface requires these three callbacks; this screen does nothing in
     * them.
     */
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {}

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {}

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {}

}
