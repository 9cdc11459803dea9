/*
 * Runs a screen for adding members to a group: its create-group button either creates a default
 * group when no active group is stored, or re-shows the existing invitation code, and many other
 * button ids lead to help, feedback, sharing, request checks and sign-out. onClick tests the id of
 * the tapped view against each known button in turn and runs the matching branch. A new group is
 * created through EmobiApiHelper, and the screen then waits for a StringPair on the EventBus,
 * which onMessageEvent handles on the main thread by passing it back to the helper and closing the
 * activity. ensureGroupCode decides whether the stored code is still recent enough to show or must
 * be requested again. The EventBus subscription lasts only between onStart and onStop, so replies
 * are handled only while the activity is started.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.CodePLActivity;
import ar.com.garveto.emobi.locator.activities.ProcessFeedbackActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.activities.Wizard1Activity;
import ar.com.garveto.emobi.locator.activities.Wizard2Activity;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and showcase listener, so every button routed here reaches the
 * single onClick dispatcher.
 */
public class AgregarMiembrosActivity extends AppCompatActivity implements View.OnClickListener, OnShowcaseEventListener {

    private static final String TAG = "AgregarMiembrosActivity";

    /**
     * Kept so onDestroy can dismiss it; null until showWaitingDialog builds one, and reset to null
     * after dismissal.
     */
    AlertDialog waitingDialog;
    private FirebaseAnalytics analytics;
    private TextView codeTextView;
    /**
     * One LoadToast is created in onCreate and shared: onClick shows it while a group is being
     * created, and onMessageEvent marks it as successful when the reply arrives.
     */
    LoadToast tutorial;
    /**
     * Starts empty and is only read by the enter-code branch, which logs it.
     */
    String enteredCode = "";
    /**
     * Counts how many times a showcase view has been hidden; only the hide seen at step 0 logs the
     * end event and removes the showcase's child views.
     */
    int showcaseStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature is requested before setContentView because window features must be
        // set before the content view is installed.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_agregarmiembros);
        // Keeps the activity open when the user taps outside its window, so only the buttons can
        // close it.
        setFinishOnTouchOutside(false);
        Toolbar mainToolbar = findViewById(R.id.toolbar);
        // The analytics instance must exist before any click or showcase callback calls
        // analytics.logEvent.
        analytics = FirebaseAnalytics.getInstance(AgregarMiembrosActivity.this);
        setSupportActionBar(mainToolbar);
        tutorial = new LoadToast(AgregarMiembrosActivity.this);
        Log.d(TAG, "ama onCreate");
        com.amplitude.api.Amplitude.getInstance().logEvent("AgregarMiembrosActivity_onCreate");

        // Only the create-group button is registered as a click target here.
        findViewById(R.id.buttonCreateGroupPL).setOnClickListener(AgregarMiembrosActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "ama HAND onResume()");

    }


    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent event) {


    }


    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d(TAG, "onShowcaseViewDidHide");
        Log.d(TAG, "paso:" + showcaseStep);
        // Logs one event for each hide, with the current step number appended to the event name
        // before the step is incremented.
        com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_AYUDA_" + showcaseStep);

        if (showcaseStep==0) {

            Bundle bundle = new Bundle();
            // Firebase event parameters are given as a Bundle; a single placeholder pair is sent
            // because the event carries no real data.
            bundle.putString("na", "na");
            analytics.logEvent("CodeActivity_AYUDA_FIN", bundle);
            showcaseView.removeAllViews();
        }
        showcaseStep++;
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }


    public void showWaitingDialog() {
        // Skips building the dialog while the activity is finishing, so no dialog window is
        // attached to an activity that is going away; that case is only logged.
        if(! this.isFinishing()) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_Muestro_DialogoRecomendacionEsperando");
            waitingDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).setTitle("")
                    .setMessage(AgregarMiembrosActivity.this.getString(R.string.RecommendationWaiting))

                    .setPositiveButton(AgregarMiembrosActivity.this.getString(R.string.I_have_a_problem_at_this_step), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_tengoProblemas");

                    // Opens the wizard on top of this activity without closing it, so Back returns
                    // here.
                    startActivity(new Intent(getApplication().getBaseContext(), Wizard2Activity.class));
                }
            })
                    .setNeutralButton(AgregarMiembrosActivity.this.getString(R.string.cerrar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_SigoEsperando_cerrar");
                            // Closing the dialog through the neutral button also finishes the
                            // whole activity.
                            finish();
                        }
                    }).show();
        }else{

            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_NO_Muestro_DialogoRecomendacionEsperando");

            Log.d(TAG, "onResume()  !((Activity) CodeActivity.this).isFinishing()");

        }
    }



    @Override
    public void onClick(View v) {



        // Each id is compared in its own if statement rather than an else-if chain; because view
        // ids differ, one tap runs only the branch for its own view.
        int id = v.getId();

        if (id == R.id.buttonCreateGroupPL) {

            GroupStore gr = new GroupStore();
            Log.d(TAG, "ama leerGrupoActivo->"+gr.getActiveGroup(getApplicationContext()));
            // GroupStore reports a missing active group with the sentinel text "error", compared
            // ignoring case, and that sentinel sends the flow to group creation.
            if (gr.getActiveGroup(getApplicationContext()).equalsIgnoreCase("error")) {
                com.amplitude.api.Amplitude.getInstance().logEvent("AgregarMiembrosActivity_SinGruposSeCrea");
                // Places the load toast above the button: its top edge minus its height minus 40
                // pixels; for example, a button at y 800 with height 120 puts the toast at 640.
                tutorial.setTranslationY(((int) findViewById(R.id.buttonCreateGroupPL).getY() - findViewById(R.id.buttonCreateGroupPL).getHeight() - 40));
                tutorial.show();

                // Creo grupo y obtengo codigo
                EmobiApiHelper ejrh = new EmobiApiHelper();
                String nombreDefaultGrupo1 = getString(R.string.My_family);

                // The activity is not finished here; it stays open until onMessageEvent receives a
                // reply whose origin marks group creation.
                ejrh.createGroup(getApplicationContext(), nombreDefaultGrupo1);

                Toasty.info(this, getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();

            } else {
                // Muestro un codigo que ya existe.
                com.amplitude.api.Amplitude.getInstance().logEvent("AgregarMiembrosActivity_ConGruposSeMuestraCodigo");

                Toasty.info(this, this.getString(R.string.un_momento_por_favor) + "..", Toast.LENGTH_LONG, true).show();


                // ensureGroupCode either opens the code screen or requests a fresh code, and in
                // both cases this activity finishes right after.
                this.ensureGroupCode();
                Log.d(TAG, "ama finish");
                finish();
            }


        }


        if (id == R.id.buttonEnterCodePL) {

            Log.d(TAG, "envio codigo:" + enteredCode);

        }


        // Opens the waiting dialog, whose buttons lead either to the second wizard or to closing
        // this screen.
        if (id == R.id.stillWaiting) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_ DialogoRecomendacionEsperando");

            showWaitingDialog();


        }


        if (id == R.id.buttonHelpIDNWTDaa2) {

            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_ HelpIDNWTD");

            startActivity(new Intent(getApplication().getBaseContext(), Wizard1Activity.class));

        }


        if (id == R.id.buttonFeedbackFunc) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_FeedbackFunctionality");

            Log.d(TAG, "button FeedbackFunctionality.........................");
            Toasty.info(this.getApplicationContext(), this.getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            Toasty.info(this.getApplicationContext(), this.getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            Toasty.info(this.getApplicationContext(), this.getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            Intent intent = new Intent(getApplication().getBaseContext(), FaqActivity.class);
            Bundle extras = new Bundle();
            String lenguage = "";
            lenguage=Locale.getDefault().getLanguage();
            String link ="https://docs.google.com/forms/d/e/1FAIpQLSdkvU2ZxPvTy281K6Q567o9U99vjy2e0H7g159zez9tPOjX0A/viewform?usp=sf_link";
            // Picks the feedback form by device language: Spanish keeps the first link, any other
            // language takes the second, and Portuguese then replaces that with the third; for
            // "pt" the first check sets the second link and the second check overrides it.
            if (lenguage.equalsIgnoreCase("es")) {
            }else {
                link ="https://docs.google.com/forms/d/e/1FAIpQLSed_mN1caFj6cy8oITCaYw-CZVGU5wf0nIYyFuQmm5iubKTgQ/viewform?usp=sf_link";
            }

            if (lenguage.equalsIgnoreCase("pt")) {
                link ="https://docs.google.com/forms/d/e/1FAIpQLSdP39RtAIaUOxIZwCNpKTcA51PnoR2KSQh4dmZTB8viW9bVJA/viewform?usp=sf_link";
            }
            // FaqActivity receives the address to show under the "url" key.
            extras.putString("url", link);

            Log.d(TAG, "mando->" + link);

            intent.putExtras(extras);

            startActivity(intent);


        }

        if (id == R.id.buttonProblemaPaso1) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_1");
            Date today = new Date();
            // The date uses the default locale and time zone, so the stored value is the local
            // calendar day the problem was reported.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String date = format.format(today);
            JSONObject maps = new JSONObject();
            try {
                maps.put("Problema_paso_1", date);
            } catch (JSONException ex) {
            }
            // Stored as a user property named after the step, so a later report of the same step
            // replaces the earlier date; if put fails, the exception is ignored and an empty
            // object is sent.
            com.amplitude.api.Amplitude.getInstance().setUserProperties(maps);
            Intent intent = new Intent(getApplication().getBaseContext(), ProcessFeedbackActivity.class);
            Bundle extras = new Bundle();



            // ProcessFeedbackActivity receives the step as the string "1" under the "paso" key.
            extras.putString("paso", "1");

            Log.d(TAG, "mando->" + "1");

            intent.putExtras(extras);
            startActivity(intent);

        }

        if (id == R.id.buttonProblemaPaso2) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_2");
            Date today = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String date = format.format(today);

            JSONObject maps = new JSONObject();
            try {
                // Same pattern as step 1, under the property name for step 2.
                maps.put("Problema_paso_2", date);
            } catch (JSONException ex) {
            }
            com.amplitude.api.Amplitude.getInstance().setUserProperties(maps);

            Intent intent = new Intent(getApplication().getBaseContext(), ProcessFeedbackActivity.class);
            Bundle extras = new Bundle();
            // The step is passed as the string "2".
            extras.putString("paso", "2");

            Log.d(TAG, "mando->" + "2");





            intent.putExtras(extras);

            startActivity(intent);

        }

        if (id == R.id.buttonProblemaPaso3) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_3");
            Date today = new Date();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String date = format.format(today);
            JSONObject maps = new JSONObject();
            try {
                // Same pattern again, under the property name for step 3.
                maps.put("Problema_paso_3", date);
            } catch (JSONException ex) {
            }
            com.amplitude.api.Amplitude.getInstance().setUserProperties(maps);

            Intent intent = new Intent(getApplication().getBaseContext(), ProcessFeedbackActivity.class);
            Bundle extras = new Bundle();


            // The step is passed as the string "3".
            extras.putString("paso", "3");

            Log.d(TAG, "mando->" + "3");

            intent.putExtras(extras);

            startActivity(intent);

        }

        if (id == R.id.irALocator) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_test");
            finish();

        }

        if (id == R.id.support) {

            Intent intention = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@helpdesk.example", null));

            // The subject includes the Amplitude device id, so a support message can be matched to
            // this install's analytics; the body is left empty.
            intention.putExtra(Intent.EXTRA_SUBJECT, "Locator contact " + com.amplitude.api.Amplitude.getInstance().getDeviceId());
            intention.putExtra(Intent.EXTRA_TEXT, "");
            // A chooser lets the user pick the mail app that handles the mailto address.
            startActivity(Intent.createChooser(intention, "Email..."));

        }
        if (id == R.id.buttonFAQ) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_FAQ");

            Log.d(TAG, "buttonFAQ.........................");
            Toasty.info(this.getApplicationContext(), this.getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            Toasty.info(this.getApplicationContext(), this.getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            Toasty.info(this.getApplicationContext(), this.getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            Intent intent = new Intent(getApplication().getBaseContext(), FaqActivity.class);
            Bundle extras = new Bundle();
            // The language code becomes a path segment of the help page address; for example, "es"
            // gives "/es/" before the article slug.
            String link ="http://help-site.example/"+ Locale.getDefault().getLanguage()+"/instale-la-aplicacion-cree-un-grupo-tengo-un-codigo-de-invitacion-que-debo-hacer/";

            extras.putString("url", link);

            Log.d(TAG, "mando->" + link);

            intent.putExtras(extras);

            startActivity(intent);


        }

        if (id == R.id.buttonCreateCode) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_crear_codigo");
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            // The share action is logged to both Firebase and Amplitude before the code screen
            // opens.
            analytics.logEvent("CodeActivity_share", bundle);
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_share");

            startActivity(new Intent(AgregarMiembrosActivity.this, CodePLActivity.class));

        }
        if (id == R.id.buttonShareWhatsapp) {


            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_ShareWhatsapp");
            // The "compartioCodigo" flag is written before the launch is tried, so it is set even
            // when the launch fails; apply saves it in the background.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("compartioCodigo", true);
            editor.apply();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that app is missing, which the catch turns into an
            // error toast.
            sendIntent.setPackage("com.whatsapp");
            sendIntent.putExtra(Intent.EXTRA_TEXT, codeTextView.getText());
            try {


                startActivity(sendIntent);
                LocatorDataStore ls = new LocatorDataStore();

                // The code step is only set to "200" when it is not already "300", so a later step
                // is never lowered by sharing again.
                if (!ls.leerPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())).equalsIgnoreCase("300")) {
                    ls.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), "200", false);

                }
            } catch (ActivityNotFoundException ex) {
                Toasty.error(getApplicationContext(), "Error", Toast.LENGTH_LONG, true).show();
            }


        }

        if (id == R.id.buttonEnterCodeActivity) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_entrar_codigo");

            startActivity(new Intent(this, EnterCodeActivity.class));
            // Finishing after the launch means Back from the code entry screen does not return
            // here.
            finish();

        }

        if (id == R.id.buttonPick) {
            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_entrar_codigo");

            finish();

        }

        if (id == R.id.buttonShare) {


            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Sends a plain-text share intent with no text attached.
            startActivity(shareIntent);

        }


        if (id == R.id.buttonLocator) {


            LocatorDataStore ds = new LocatorDataStore();
            // -1 means no earlier read is known; it is used when the stored value is the "error"
            // sentinel or is not a valid number.
            Long ultimaSolicitud = -1L;

            if (!ds.leerComun(getApplicationContext(), "ultimaLecturaRequests").equalsIgnoreCase("error")) {

                try {
                    ultimaSolicitud = Long.parseLong(ds.leerComun(getApplicationContext(), "ultimaLecturaRequests"));
                } catch (NumberFormatException ne) {
                    ultimaSolicitud = -1L;
                }
            }


            Date dateNow = new Date();
            // Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
            Long tiempoLimiteUso = 5 * 60 * 1000L;
            AutoCodeEntry ac = new AutoCodeEntry();

            // The rate limit is only checked when openLastRequest returns false.
            if (!ac.openLastRequest(getApplicationContext())) {
                // Requests may be read at most once every five minutes
                if ((dateNow.getTime() - ultimaSolicitud > tiempoLimiteUso) || (ultimaSolicitud == -1L)) {

                    Log.d(TAG, "Leo request->" + (dateNow.getTime() - ultimaSolicitud));
                    com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_GetRequestsToast");
                    ac.loadOutgoingRequests(this);

                    // The timestamp is saved after loading, so the next five-minute window starts
                    // from this read.
                    ds.escribirComun(getApplicationContext(), "ultimaLecturaRequests", String.valueOf(dateNow.getTime()));
                } else {

                    Log.d(TAG, "NO Leo request->" + ((dateNow.getTime() - ultimaSolicitud) / (1000L) / 60L) + " minutos pasaron");
                    Log.d(TAG, "NO Faltan->" + ((tiempoLimiteUso / (1000L) / 60L) - ((dateNow.getTime() - ultimaSolicitud) / (1000L) / 60L)) + " Faltan");
                    com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_GetRequestsToast_limito_uso");

                    // The remaining minutes come from whole-minute division, which truncates; for
                    // example, 2 minutes 50 seconds elapsed counts as 2, so the toast shows 5 − 2
                    // = 3.
                    Toasty.info(getApplicationContext(),
                            ((tiempoLimiteUso / (1000L) / 60L) - ((dateNow.getTime() - ultimaSolicitud) / (1000L) / 60L)) + " " + getString(R.string.minutes_left_to_use_this_function_again)
                            , Toast.LENGTH_LONG, true).show();
                }


            }

        }


        if (id == R.id.buttonSignOut) {

            com.amplitude.api.Amplitude.getInstance().logEvent("AloneActivity2_buttonSignOut");
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("NoGroupActivity_salir", bundle);


            // The location service is stopped before signing out and clearing preferences.
            stopService(new Intent(AgregarMiembrosActivity.this, LocationUpdatesService.class));


            FirebaseAuth.getInstance().signOut();


            // commit writes each store synchronously, so all four preference files are empty
            // before SplashActivity starts and reads them.
            getApplicationContext().getSharedPreferences("LOCATOR_PREFS", 0).edit().clear().commit();
            getApplicationContext().getSharedPreferences("MemberConfig", 0).edit().clear().commit();
            getApplicationContext().getSharedPreferences("LOCATOR", 0).edit().clear().commit();
            getApplicationContext().getSharedPreferences("GroupMembers", 0).edit().clear().commit();

            Intent i = new Intent(AgregarMiembrosActivity.this, SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
            // Back cannot return to a signed-in screen.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();

        }


    }

    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");


        Log.d(TAG, "onDestroy estoyMostrandoAppExterna ");

        // Dismissing here keeps the dialog's window from being left attached to a destroyed
        // activity.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }


    }


    /**
     * Decides between showing the current invitation code and asking the server for it again,
     * using the active group index from the common store to look up the group's code and its issue
     * time.
     */
    public void ensureGroupCode() {


        Boolean success = true;
        GroupStore gs = new GroupStore();
        LocatorDataStore ds = new LocatorDataStore();
        String groupIndexActiveBroadcastGroup = ds.leerComun(getApplicationContext(), "grupoActivo");

        String groupCode = gs.getCode(getApplicationContext(), groupIndexActiveBroadcastGroup);
        String groupCodeTimestamp = gs.getCodeTimestamp(getApplicationContext(), groupIndexActiveBroadcastGroup);
        Date codeTimeStamp = new Date();
        // Single-letter hour, minute and second fields also accept two-digit values when parsing,
        // so both "9:5:3" and "09:05:03" are read.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd H:m:s");

        try {

            Date utilExample = formatter.parse(groupCodeTimestamp);
            codeTimeStamp = utilExample;
        } catch (ParseException e) {
            // A timestamp that cannot be parsed is treated like an expired one: the else branch
            // below requests the code again.
            success = false;
            e.printStackTrace();
        }


        if (success) {
            Log.d(TAG, "El código para el grupo activo fue emitido el:" + groupCodeTimestamp);
            Log.d(TAG, "El código para el grupo activo fue emitido el:" + codeTimeStamp.getTime());

            Date dateNow = new Date();
            CharSequence formattedDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", dateNow.getTime());


            Log.d(TAG, "Hora actual:" + groupCodeTimestamp);
            Log.d(TAG, "Hora actual:" + dateNow.getTime());

            // Codes older than 48 hours are requested again
            if ((dateNow.getTime() - codeTimeStamp.getTime()) > (48 * 60 * 60 * 1000L)) {

                Toasty.info(this, getString(R.string.un_momento_por_favor) + ".", Toast.LENGTH_LONG, true).show();
                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                // Passes the current code along with the group index for the helper's
                // read-or-register request.
                emobiApiHelper.requestCodeReadOrRegister(getApplicationContext(), groupIndexActiveBroadcastGroup, groupCode);

            } else {
                startActivity(new Intent(getApplication().getBaseContext(), CodePLActivity.class));


            }

        } else {

            Toasty.info(this, getString(R.string.un_momento_por_favor) + ".", Toast.LENGTH_LONG, true).show();

            EmobiApiHelper emobiApiHelper = new EmobiApiHelper();

            emobiApiHelper.requestCodeReadOrRegister(getApplicationContext(), groupIndexActiveBroadcastGroup, groupCode);

        }


    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistering in onStop, so events are only handled while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before calling super.onStop, which reverses the order used in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    // This method will be called when a StringPair is posted (in the UI thread)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {

        Log.d(TAG, " respuestaPostAltaGrupoYCodigo message->" + event.first);
        Log.d(TAG, " respuestaPostAltaGrupoYCodigo origen->" + event.second);

        // Every event is marked as a success on the load toast, whatever its origin.
        this.tutorial.success();

        EmobiApiHelper ejrh = new EmobiApiHelper();


        // The reply text and its origin tag are both handed to the helper, which processes every
        // event, not only group-creation replies.
        ejrh.processGroupCreationResponse(getApplicationContext(), event.first.toString(), event.second.toString());


        // Only a reply tagged as a group-and-code creation response, compared ignoring case,
        // closes this screen; other events leave it open.
        if (event.second.equalsIgnoreCase("respuestaPostAltaGrupoYCodigo")) {

            com.amplitude.api.Amplitude.getInstance().logEvent("AgregarMiembrosActivity_RtaServerNuevoGrupo");
            finish();
        }


    }


}
