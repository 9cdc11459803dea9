/*
 * Runs a hub screen whose buttons record analytics events and then open another activity, share or
 * mail content, rate-limit a request lookup, or sign the user out. onCreate routes the clicks of
 * its buttons to the single onClick switch. It also registers a local broadcast receiver and
 * checks once for a pending request. onDestroy undoes the receiver and dismisses any open dialog.
 * State shared across methods is the help step counter, the waiting dialog, and the "LOCATOR"
 * preference file. showHelp must reset the help counter before the showcase's hide callback reads
 * and increments it.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.CodePLActivity;
import ar.com.garveto.emobi.locator.activities.ProcessFeedbackActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.activities.Wizard1Activity;
import ar.com.garveto.emobi.locator.activities.Wizard2Activity;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.amplitude.api.Amplitude;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener and its own showcase listener, so button clicks arrive in
 * onClick and showcase callbacks arrive in the onShowcase methods below.
 */
public class AloneActivity2 extends AppCompatActivity
        implements View.OnClickListener,
        OnShowcaseEventListener
{
    /**
     * Supplies the message body for the messaging-app share case in onClick.
     */
    private TextView codeText;
    /**
     * Keeps the last dialog built by showWaitingDialog so onDestroy can dismiss it; dismissing it
     * there stops the window of a destroyed activity from being leaked.
     */
    AlertDialog dialog;

    /**
     * HELP BEGIN-------------------------------------------------------------------------
     */
    int helpStep = 0;
    /**
     * Held in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver messageReceiver;

    /**
     * Each call starts the tour from step zero, so the hide callback always treats the first
     * dismissal as the end of the help.
     */
    public void showHelp() {
        helpStep = 0;
        //-- help start
        Bundle params = new Bundle();
        params.putString("na", "na");
        analytics.logEvent("AloneActivity_AYUDA_00", params);
        Amplitude.getInstance().logEvent("AloneActivity2_AYUDA_00");
        // The builder registers this activity as listener before build, so the hide event reaches
        // onShowcaseViewDidHide.
        ShowcaseView.Builder showcaseViewBuilder = new ShowcaseView.Builder(this);
        // Resource ids for styling the buttons
        showcaseViewBuilder.setStyle(R.style.CustomShowcaseTheme3);
        showcaseViewBuilder.setContentTitle(getString(R.string.envie_el_codigo)+": ");
        showcaseViewBuilder.setContentText(getString(R.string.usted_debe_enviar_este_codigo));
        showcaseViewBuilder.setShowcaseEventListener(this);
        ShowcaseView newShowcaseView = showcaseViewBuilder.build();
        // The button text is set on the built view, not through the builder.
        newShowcaseView.setButtonText(getString(R.string.share_install));
    }


    /** HELP END -------------------------------------------------------------------------
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // supportRequestWindowFeature must run before setContentView; the window features are
        // fixed once content is set.
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alone2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        analytics = FirebaseAnalytics.getInstance(this);
        setSupportActionBar(toolbar);

        //--------BOTON LINEA WHASTAPPS BEGIN--------

        findViewById(R.id.buttonEmailHelp).setOnClickListener(this);
        // Refers to the same button that just got its click listener; only its label is changed
        // here.
        Button online = (Button) findViewById(R.id.buttonEmailHelp);
        online.setText("On line Whatsapp Chat "+getString(R.string.help));
        //--------BOTON LINEA WHASTAPPS END--------
        findViewById(R.id.irALocator).setOnClickListener(this);
        findViewById(R.id.support).setOnClickListener(this);
        findViewById(R.id.buttonShareSMS).setOnClickListener(this);
        findViewById(R.id.buttonShare).setOnClickListener(this);
        findViewById(R.id.buttonSignOut).setOnClickListener(this);
        findViewById(R.id.buttonSMSEmail).setOnClickListener(this);
        findViewById(R.id.buttonFAQ).setOnClickListener(this);
        findViewById(R.id.buttonPick).setOnClickListener(this);
        findViewById(R.id.buttonShareWhatsapp).setOnClickListener(this);
        findViewById(R.id.buttonShareInstall).setOnClickListener(this);
        findViewById(R.id.buttonFeedbackFunc).setOnClickListener(this);
        findViewById(R.id.buttonHelpIDNWTDaa2).setOnClickListener(this);
        findViewById(R.id.stillWaiting).setOnClickListener(this);
        // These two buttons start disabled, so Android delivers no clicks for them to onClick
        // until something enables them.
        findViewById(R.id.buttonShareWhatsapp).setEnabled(false);
        findViewById(R.id.buttonShareInstall).setEnabled(false);
        findViewById(R.id.buttonLocator).setOnClickListener(this);
        findViewById(R.id.buttonCreateCode).setOnClickListener(this);
        findViewById(R.id.buttonEnterCodeActivity).setOnClickListener(this);
        findViewById(R.id.buttonProblemaPaso1).setOnClickListener(this);
        findViewById(R.id.buttonProblemaPaso2).setOnClickListener(this);
        findViewById(R.id.buttonProblemaPaso3).setOnClickListener(this);


        // Checks for a pending request as soon as the screen opens, using the application's base
        // context. The boolean result is ignored here, unlike in the buttonLocator case.
        AutoCodeEntry o = new AutoCodeEntry();
        //todo-> Si tenia requests pendientes, las abro.
        o.openLastRequest(getApplication().getBaseContext());

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        // Reacts only to broadcasts whose "emisor" extra equals "HayRequestPendiente", ignoring
        // case. On such a broadcast it repeats the pending-request check with the receiver's
        // context.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String emisor = intent.getStringExtra("emisor");
                if(emisor.equalsIgnoreCase("HayRequestPendiente")){
                    //-------yo creo un delegado para operar----------
                    AutoCodeEntry o = new AutoCodeEntry();
                    //todo-> Si tenia requests pendientes, las abro.
                    o.openLastRequest(context);

                }
            }
        };
        // Registered with the local broadcast manager under the "intentAvisos" action, so only
        // broadcasts sent inside this app with that action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("intentAvisos"));


        FirebaseDatabase.getInstance().getReference();


        // The view is a FloatingActionButton, which extends ImageView, so the cast and the
        // assignment both hold.
        ImageView boonPanico = (FloatingActionButton) findViewById(R.id.ayudaHF);
        boonPanico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tour is started before the click is logged, so the help opens even if
                // logging is slow.
                showHelp();

                Log.d("AloneActivity", "Ayuda");
                //-- help start
                Bundle params = new Bundle();
                params.putString("na", "na"

                );
                analytics.logEvent("AloneActivity_ayuda", params);
                Amplitude.getInstance().logEvent("AloneActivity2_ayuda");
            }
        });
        // Keys that are missing come back as the string "error", the same sentinel the
        // buttonLocator case tests for.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
        String ultimoCodigo = prefs.getString("ultimoCodigo", "error");
        String deepLink = prefs.getString("deepLink", "error");

        Amplitude.getInstance().logEvent("AloneActivity2_OnCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AloneActivity", "onDestroy");
        Log.d("AloneActivity", "onDestroy estoyMostrandoAppExterna ");
        // Pairs with the registration in onCreate; without it the local broadcast manager would
        // keep a reference to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        // The field is cleared after dismissing, so a repeated destroy path does not dismiss the
        // dialog twice.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AloneActivity", "HAND onResume()");
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView sv) {
        Log.d("AloneActivity", "onShowcaseViewDidHide");
        Log.d("AloneActivity", "paso:" + helpStep);
        Amplitude.getInstance().logEvent("AloneActivity2_AYUDA_" + helpStep);
        if (helpStep == 0) {
            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("CodeActivity_AYUDA_FIN", params);

            // The help has a single step: remove the showcase once it is hidden
            sv.removeAllViews();

        }
        // Incremented after the check, so only the first hide after showHelp reaches the removal
        // branch.
        helpStep++;
    }

    /**
     * Only builds the dialog when the activity is not finishing, because showing a dialog tied to
     * a finishing activity can fail or leak its window.
     */
    public void showWaitingDialog() {
        if (!this.isFinishing()) {
            Amplitude.getInstance().logEvent("AloneActivity2_Muestro_DialogoRecomendacionEsperando");
            // The new dialog replaces any earlier one in the field, so onDestroy dismisses only
            // the most recent dialog.
            dialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme).
                    setTitle("").
                    setMessage(getString(R.string.RecommendationWaiting)).
                    setPositiveButton(getString(R.string.I_have_a_problem_at_this_step),new DialogInterface.OnClickListener() {
                        // Opens the second wizard on top of this screen, which stays on the back
                        // stack.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Amplitude.getInstance().logEvent("AloneActivity2_tengoProblemas");
                            Intent i = new Intent(getApplication().getBaseContext(), Wizard2Activity.class);
                            startActivity(i);

                        }
                    }).
                    setNeutralButton(getString(R.string.cerrar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Amplitude.getInstance().logEvent("AloneActivity2_SigoEsperando_cerrar");
                            // Closing the dialog through this button also finishes the activity,
                            // not just the dialog.
                            finish();

                        }
                    }).
                    show();
        }else{
            Amplitude.getInstance().logEvent("AloneActivity2_NO_Muestro_DialogoRecomendacionEsperando");
            Log.d("AloneActivity",  "onResume()  !((Activity) CodeActivity.this).isFinishing()");
        }
    }

    /**
     * This is the method in which we handle a click on a button.
     *
     * @param v the view we clicked
     */
    @Override
    public void onClick(View v) {
        // All case labels are resource ids compared against the id of the clicked view. A
        // registered button with no case here does nothing when clicked.
        switch (v.getId()) {

            case R.id.stillWaiting:
                Amplitude.getInstance().logEvent("AloneActivity2_ DialogoRecomendacionEsperando");
                // The dialog keeps its own analytics events for whether it was shown or skipped.
                showWaitingDialog();
                break;

            case R.id.buttonHelpIDNWTDaa2:
                Amplitude.getInstance().logEvent("AloneActivity2_ HelpIDNWTD");
                Intent nwt = new Intent(getApplication().getBaseContext(), Wizard1Activity.class);
                startActivity(nwt);
                break;

            case R.id.buttonFeedbackFunc:
                Amplitude.getInstance().logEvent("AloneActivity2_FeedbackFunctionality");
                Log.d("AloneActivity", "button FeedbackFunctionality.........................");
                // The three identical toasts are queued one after another, so the same message
                // stays on screen for three long toast durations.
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Intent feedbackFunc = new Intent(getApplication().getBaseContext(), FaqActivity.class);
                Bundle b = new Bundle();
                // Starts with the default form address; the two checks below replace it by device
                // language. For example, a device whose language is "pt" fails the "es" check and
                // passes the "pt" check, so the Portuguese form is sent.
                String url = "https://forms.example/feedback-en";
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("es")) {
                    url = "https://forms.example/feedback-es";
                }
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("pt")) {
                    url = "https://forms.example/feedback-pt";
                }

                b.putString("url", url);
                Log.d("AloneActivity", "mando->" + url);
                feedbackFunc.putExtras(b);
                startActivity(feedbackFunc);
                break;

            case R.id.buttonProblemaPaso1:
                Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_1");
                Date dateJson = new Date();
                // The date uses the default locale and time zone and has no time part, so the
                // property records only the day the problem was reported.
                SimpleDateFormat dfJson = new SimpleDateFormat("yyyy-MM-dd");
                String fecha = dfJson.format(dateJson);
                JSONObject jsonObjectspara = new JSONObject();
                // Any JSONException is swallowed; in that case the user properties call receives
                // an object without the key.
                try {
                    jsonObjectspara.put("Problema_paso_1", fecha);
                } catch (JSONException e) {
                    //--no importa
                }
                // Stores the day under a key specific to the step, so steps 1 to 3 each keep their
                // own last-reported date.
                Amplitude.getInstance().setUserProperties(jsonObjectspara);

                Intent pasoFeedback = new Intent(getApplication().getBaseContext(), ProcessFeedbackActivity.class);
                Bundle b1 = new Bundle();
                // ProcessFeedbackActivity receives the step as a string extra named "paso", not as
                // an int.
                String paso = "1";
                b1.putString("paso", paso);
                Log.d("AloneActivity", "mando->" + paso);
                pasoFeedback.putExtras(b1);
                startActivity(pasoFeedback);
                break;

            case R.id.buttonProblemaPaso2:
                Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_2");
                 // These variables were declared in the step 1 case. All cases share one switch
                 // scope, so they are visible here, but they must be assigned again before use
                 // because a value from another case is never definitely assigned.
                 dateJson = new Date();
                 dfJson = new SimpleDateFormat("yyyy-MM-dd");
                 fecha = dfJson.format(dateJson);
                // Each step builds its own JSON object, so one step's property never carries
                // another step's key.
                JSONObject jsonObjectspara2 = new JSONObject();
                try {
                    jsonObjectspara2.put("Problema_paso_2", fecha);
                } catch (JSONException e) {
                    //--no importa
                }
                Amplitude.getInstance().setUserProperties(jsonObjectspara2);

                pasoFeedback = new Intent(getApplication().getBaseContext(), ProcessFeedbackActivity.class);
                b1 = new Bundle();
                paso = "2";
                b1.putString("paso", paso);
                Log.d("AloneActivity", "mando->" + paso);
                pasoFeedback.putExtras(b1);
                startActivity(pasoFeedback);
                break;

            case R.id.buttonProblemaPaso3:
                Amplitude.getInstance().logEvent("AloneActivity2_problema_paso_3");
                 dateJson = new Date();
                dfJson = new SimpleDateFormat("yyyy-MM-dd");
                 fecha = dfJson.format(dateJson);
                JSONObject jsonObjectspara3 = new JSONObject();
                try {
                    jsonObjectspara3.put("Problema_paso_3", fecha);
                } catch (JSONException e) {
                    //--no importa
                }
                Amplitude.getInstance().setUserProperties(jsonObjectspara3);

                // Reuses the intent and bundle variables from the step 1 case, assigning fresh
                // instances.
                pasoFeedback = new Intent(getApplication().getBaseContext(), ProcessFeedbackActivity.class);
                b1 = new Bundle();
                paso = "3";
                b1.putString("paso", paso);
                Log.d("AloneActivity", "mando->" + paso);
                pasoFeedback.putExtras(b1);
                startActivity(pasoFeedback);
                break;

            case R.id.irALocator:
                Amplitude.getInstance().logEvent("AloneActivity2_test");


                // Only closes this screen, returning to the activity beneath it on the back stack.
                finish();
                break;
            case R.id.support:
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent soporteTecnico = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@helpdesk.example", null));
                // The subject carries the analytics device id, so a support message can be matched
                // to this install's events.
                soporteTecnico.putExtra(Intent.EXTRA_SUBJECT, "App contact "+Amplitude.getInstance().getDeviceId());

                soporteTecnico.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(soporteTecnico, "Email..."));
                break;
            case R.id.buttonFAQ:
                Amplitude.getInstance().logEvent("AloneActivity2_FAQ");
                Log.d("AloneActivity", "buttonFAQ.........................");
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Intent iFaq = new Intent(getApplication().getBaseContext(), FaqActivity.class);
                Bundle b4 = new Bundle();
                // The device language code goes straight into the path; for example, a device in
                // Spanish gets the segment "/es/".
                String url4 = "http://help-site.example/"+ Locale.getDefault().getLanguage()+"/instale-la-aplicacion-cree-un-grupo-tengo-un-codigo-de-invitacion-que-debo-hacer/";
                b4.putString("url", url4);
                Log.d("AloneActivity", "mando->" + url4);
                iFaq.putExtras(b4);
                startActivity(iFaq);

                break;

            case R.id.buttonCreateCode:
                Amplitude.getInstance().logEvent("AloneActivity2_crear_codigo");
                Bundle params5 = new Bundle();
                params5.putString("na", "na"
                );
                // One tap logs a Firebase event and two analytics events before the activity is
                // started. This screen stays open beneath CodePLActivity.
                analytics.logEvent("CodeActivity_share", params5);
                Amplitude.getInstance().logEvent("AloneActivity2_share");

                Intent entrarCodigoI = new Intent(this, CodePLActivity.class);
                startActivity(entrarCodigoI);

                break;
            //---CHAIN BEGIN
            case R.id.buttonShareWhatsapp:
                Amplitude.getInstance().logEvent("AloneActivity2_ShareWhatsapp");
                // The shared flag is written before the send is attempted, so it is set even when
                // the target app is missing and the error toast appears.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("compartioCodigo", true);
                editor.apply();
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Fixing the package skips the chooser. If that app is not installed,
                // startActivity throws ActivityNotFoundException, which the catch below handles.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.putExtra(Intent.EXTRA_TEXT, codeText.getText());
                try {
                    startActivity(sendIntent);
                    // These lines run only if startActivity returned without throwing, so the
                    // stored step changes only after the send screen actually opened.
                    LocatorDataStore ds = new LocatorDataStore();
                    String status;
                    status = ds.leerPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()));
                    // Mark the code as shared unless its step is already "300"
                    if (! status.equalsIgnoreCase("300")) {
                        ds.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), "200",false);
                    }

                } catch (android.content.ActivityNotFoundException ex) {
                    Toasty.error(getApplicationContext(), "Error", Toast.LENGTH_LONG, true).show();
                }
                break;
            //---CHAIN END

            case R.id.buttonEnterCodeActivity:
                Amplitude.getInstance().logEvent("AloneActivity2_entrar_codigo");
                // Finishing after the start removes this screen from the back stack, so going back
                // from the code entry screen does not return here.
                Intent enterCodeActivityI = new Intent(this, EnterCodeActivity.class);
                startActivity(enterCodeActivityI);
                finish();
                break;
            case R.id.buttonPick:
                // Logs the same event name as the enter-code case, then just closes this screen.
                Amplitude.getInstance().logEvent("AloneActivity2_entrar_codigo");
                finish();
                break;
            case R.id.buttonShare:
                // Sends a plain-text share intent with no text extra; the chooser is not forced,
                // so the system picks how to resolve it.
                Intent sendIntent2 = new Intent();
                sendIntent2.setAction(Intent.ACTION_SEND);
                sendIntent2.setType("text/plain");
                startActivity(sendIntent2);
                break;
            case R.id.buttonSignOut:
                Amplitude.getInstance().logEvent("AloneActivity2_buttonSignOut");
                params5 = new Bundle();
                params5.putString("na", "na"
                );
                analytics.logEvent("NoGroupActivity_salir", params5);
                // The location service is stopped before signing out, so no more updates run for
                // the outgoing user.
                Intent locatorServiceIntent = new Intent(this, LocationUpdatesService.class);
                stopService(locatorServiceIntent);
                FirebaseAuth.getInstance().signOut();
                // Each preference file is cleared with commit, which writes synchronously, so the
                // data is gone before SplashActivity starts.
                this.getApplicationContext().getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE).edit().clear().commit();
                this.getApplicationContext().getSharedPreferences("MemberConfig", MODE_PRIVATE).edit().clear().commit();
                this.getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit().clear().commit();
                this.getApplicationContext().getSharedPreferences("GroupMembers", MODE_PRIVATE).edit().clear().commit();

                Intent intent = new Intent(this, SplashActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task, so back from the
                // splash screen cannot reach any screen of the signed-out session.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                finish();

                break;
            case R.id.buttonLocator:

                LocatorDataStore ds = new LocatorDataStore();
                Date now = new Date();
                // Defaults to -1 when the stored value is the "error" sentinel or cannot be parsed
                // as a long; -1 means no earlier read was recorded.
                Long ultimaLecturaRequests = -1L;
                if( ds.leerComun(getApplicationContext(), "ultimaLecturaRequests").equalsIgnoreCase("error")) {
                    ultimaLecturaRequests = -1L;
                }
                else
                {
                    try {  ultimaLecturaRequests = Long.parseLong(ds.leerComun(getApplicationContext(), "ultimaLecturaRequests")); }
                    catch ( NumberFormatException nf){  ultimaLecturaRequests = -1L; }
                }
                // The limit is in milliseconds: 5 × 60 × 1000 = 300000, which is five minutes.
                Long minutosMaximosEntreBusquedas = 300000L;  //--5*60*1000 | minutos | segundos | milisegundos
                AutoCodeEntry o = new AutoCodeEntry();
                // The throttled load runs only when openLastRequest returns false; when it returns
                // true, the click does nothing more.
                if( !o.openLastRequest(getApplicationContext()) )
                {
                    // Either condition triggers a load. Elapsed time uses epoch milliseconds; for
                    // example, a last read 400000 ms ago gives 400000 > 300000, so the requests
                    // are loaded again.
                    if ((now.getTime() - ultimaLecturaRequests) > minutosMaximosEntreBusquedas || ultimaLecturaRequests == -1L) {
                        Log.d("AloneActivity", "Leo request->" + (now.getTime() - ultimaLecturaRequests));
                        Amplitude.getInstance().logEvent("AloneActivity2_GetRequestsToast");
                        o.loadOutgoingRequests(this);
                        // The time is stored only after a load, so throttled clicks do not push
                        // the next allowed load further away.
                        ds.escribirComun(getApplicationContext(), "ultimaLecturaRequests", String.valueOf(now.getTime()));
                    } else {
                        Log.d("AloneActivity", "NO Leo request->" + (now.getTime() - ultimaLecturaRequests) / 1000 / 60 + " minutos pasaron");
                        Log.d("AloneActivity", "NO Faltan->" + ((minutosMaximosEntreBusquedas / 1000 / 60) - (now.getTime() - ultimaLecturaRequests) / 1000 / 60) + " Faltan");
                        Amplitude.getInstance().logEvent("AloneActivity2_GetRequestsToast_limito_uso");
                        // Remaining minutes = 5 − elapsed/1000/60 with integer division. For
                        // example, 150000 ms elapsed gives 150 s, truncated to 2 minutes, so the
                        // toast says 3 minutes are left.
                        Toasty.info(getApplicationContext(), ((minutosMaximosEntreBusquedas / 1000 / 60) - (now.getTime() - ultimaLecturaRequests) / 1000 / 60) + " " + getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();

                    }
                }
                break;

        }
    }

    /**
     * Left empty because the listener interface requires it; touches blocked by the showcase need
     * no handling here.
     */
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent me) {
    }

    /**
     * Left empty; all hide handling happens in onShowcaseViewDidHide, after the hide completes.
     */
    @Override
    public void onShowcaseViewHide(ShowcaseView sv) {
    }

    /**
     * Left empty; showing the showcase needs no extra step, since showHelp already logs the start.
     */
    @Override
    public void onShowcaseViewShow(ShowcaseView sv) {
    }
}
