/*
 * Serves as the screen shown to a user who is not yet in a group, turning button clicks into
 * navigation, sharing, request loading, sign-out and a one-card help tutorial. A single onClick
 * dispatches on the clicked view's id, and most branches log an Amplitude event before acting.
 * Every screen change goes through startActivitySafely, which drops null intents. The help card
 * and onShowcaseViewDidHide share showcaseStep: showHelpDialog resets it to 0, and the first hide
 * afterwards logs the finish event and removes the card's views. The outgoing-requests button is
 * throttled to once every five minutes by a timestamp stored through LocatorDataStore.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.activities.CodePLActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;

import com.amplitude.api.Amplitude;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.safedk.android.utils.Logger;

import java.util.Date;

public class AloneActivity extends BaseActivity implements View.OnClickListener, OnShowcaseEventListener {
    private FirebaseAnalytics analyticsTracker;
    /**
     * Counts how many times a showcase card has been hidden since the last showHelpDialog call;
     * only the value 0 triggers cleanup.
     */
    int showcaseStep = 0;
    /**
     * Set in onCreate and set again before each checkPermissions call.
     */
    private DatabaseReference databaseRef;
/**
 * Its text is the message body sent by the package-restricted share branch.
 */
private TextView codeText;

    /**
     * Builds one ShowcaseView card with no target view, titled and worded from string resources.
     * It registers this activity as the listener, so closing the card reaches
     * onShowcaseViewDidHide. Resetting the counter first makes each new card count its hides from
     * 0.
     */
    public void showHelpDialog() {
        showcaseStep = 0;
        Bundle bundle = new Bundle();
        // Firebase receives a bundle with one fixed entry alongside the event name.
        bundle.putString("na", "na");
        analyticsTracker.logEvent("AloneActivity_AYUDA_00", bundle);
        Amplitude.getInstance().logEvent("AloneActivity_AYUDA_00");
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
        builder.setStyle(R.style.CustomShowcaseTheme3);
        builder.setContentTitle(getString(R.string.envie_el_codigo) + ": ");
        builder.setContentText(getString(R.string.usted_debe_enviar_este_codigo));
        builder.setShowcaseEventListener(this);
        builder.build().setButtonText(getString(R.string.share_install));
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only these first two checks are chained with else. The later ifs are independent, but
        // resource ids are distinct, so a click still runs just the branch matching its id.
        if (i == R.id.irALocator) {
            databaseRef = FirebaseDatabase.getInstance().getReference();
            // A fresh root reference is fetched at each click before it is handed to the inherited
            // permission check.
            checkPermissions(databaseRef);
        } else {
            if (i == R.id.support) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@helpdesk.example", null));
                // The Amplitude device id in the subject lets a support message be matched to this
                // install's analytics.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "eMobi contact " + Amplitude.getInstance().getDeviceId());
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // The chooser lets the user pick any mail app that handles the mailto: address.
                startActivitySafely(this, Intent.createChooser(emailIntent, "Email..."));

            }
        }
        if (v.getId() == R.id.buttonFAQ) {
            Amplitude.getInstance().logEvent("AloneActivity_FAQ");
            Log.d("AloneActivity", "buttonFAQ.........................");
            es.dmoral.toasty.Toasty.info(getApplicationContext(),
                    getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            es.dmoral.toasty.Toasty.info(getApplicationContext(),
                    getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            es.dmoral.toasty.Toasty.info(getApplicationContext(),
                    getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
            startActivitySafely(this, new Intent(this, FaqActivity.class));
        }
        if (v.getId() == R.id.buttonCreateCode) {
            Amplitude.getInstance().logEvent("AloneActivity_crear_codigo");
            Log.d("AloneActivity", "buttonCreateCode.........................");
            startActivitySafely(this, new Intent(this, CodePLActivity.class));
        }
        if (v.getId() == R.id.buttonShareWhatsapp) {
            Amplitude.getInstance().logEvent("AloneActivity_ShareWhatsapp");
            // The shared flag is written before the share is attempted, so it stays true even if
            // no app can handle the intent.
            SharedPreferences myPrefs = this.getApplicationContext().getSharedPreferences("LOCATOR", v.getContext().MODE_PRIVATE);
            SharedPreferences.Editor editor = myPrefs.edit();
            editor.putBoolean("compartioCodigo", true);
            editor.apply();
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that app is absent. startActivitySafely does not
            // catch this, so the catch below does.
            share.setPackage("com.whatsapp");
            share.putExtra(Intent.EXTRA_TEXT, codeText.getText());

            try {
                startActivitySafely(this, share);
                LocatorDataStore locatorDataStore = new LocatorDataStore();
                String codeStep = locatorDataStore.leerPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()));
                // A stored step of "300" is never lowered to "200". Any other value, including a
                // missing one, is overwritten with "200". The write is skipped when the launch
                // throws.
                if (!codeStep.equalsIgnoreCase("300")) {
                    locatorDataStore.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), "200", false);
                }
            } catch (ActivityNotFoundException ex) {
                es.dmoral.toasty.Toasty.error(getApplicationContext(),
                        "Error", Toast.LENGTH_LONG, true).show();
            }
        }
        if (v.getId() == R.id.buttonEnterCodeActivity) {
            Amplitude.getInstance().logEvent("AloneActivity_entrar_codigo");
            startActivitySafely(this, new Intent(this, EnterCodeActivity.class));
            // Finishing here means Back from the code-entry screen does not return to this one.
            this.finish();
        }
        if (v.getId() == R.id.buttonPick) {
            Amplitude.getInstance().logEvent("AloneActivity_entrar_codigo");
            this.finish();
        }
        if (v.getId() == R.id.buttonShare) {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            startActivitySafely(this, share);
        }
        if (v.getId() == R.id.buttonLocator) {
            Long ultimaLecturaRequests, ahora, limite, diferencia;
            LocatorDataStore locatorDataStore = new LocatorDataStore();
            String leido = locatorDataStore.leerComun(getApplicationContext(), "ultimaLecturaRequests");
            // Both a stored "error" marker and an unparseable value become -1, which the check
            // below treats as never read, so the load runs.
            if (leido.equalsIgnoreCase("error")) {
                ultimaLecturaRequests = Long.valueOf(-1L);
            } else {
                try {
                    ultimaLecturaRequests = Long.parseLong(locatorDataStore.leerComun(getApplicationContext(), "ultimaLecturaRequests"));
                } catch (NumberFormatException e) {
                    ultimaLecturaRequests = Long.valueOf(-1L);
                }
            }
            Date dDate = new Date();
            ahora = dDate.getTime();
            // Requests may only be read again after five minutes
            limite = 300000L;
           diferencia = ahora - ultimaLecturaRequests;
            // Elapsed and remaining minutes use integer division. Example: with 150000 ms elapsed,
            // 150000/1000/60 = 2 minutes passed, and the toast shows 5 − 2 = 3 minutes left.
            // Exactly 300000 ms still counts as too soon because the test is <=.
            if (diferencia <= limite && ultimaLecturaRequests != -1L) {
                Log.d("AloneActivity", "NO Leo request->" + (ahora - ultimaLecturaRequests) / 1000 / 60 + " minutos pasaron");
                Log.d("AloneActivity", "NO Faltan->" + (limite / 1000 / 60 - ((ahora - ultimaLecturaRequests) / 1000 / 60)) + " Faltan");
                Amplitude.getInstance().logEvent("AloneActivity_GetRequestsToast_limito_uso");
                es.dmoral.toasty.Toasty.info(getApplicationContext(),
                        ((limite / 1000 / 60 - ((ahora - ultimaLecturaRequests) / 1000 / 60)) + " " + getString(R.string.minutes_left_to_use_this_function_again)), Toast.LENGTH_LONG, true).show();
            } else {
                Log.d("AloneActivity", "Leo request->" + (ahora - ultimaLecturaRequests));
                   Amplitude.getInstance().logEvent("AloneActivity_GetRequestsToast");
                AutoCodeEntry autoCode = new AutoCodeEntry();
                autoCode.loadOutgoingRequests(this);
                // The timestamp is stored only after a load is started, so a blocked click never
                // restarts the five-minute window.
                locatorDataStore.escribirComun(getApplicationContext(), "ultimaLecturaRequests", String.valueOf(ahora));
            }
        }
        if (v.getId() == R.id.buttonSignOut) {
            Amplitude.getInstance().logEvent("AloneActivity_buttonSignOut");
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analyticsTracker.logEvent("NoGroupActivity_salir", bundle);
            Amplitude.getInstance().logEvent("NoGroupActivity_salir");
            // The location service is stopped before Firebase sign-out.
            stopService(new Intent(this, LocationUpdatesService.class));
            FirebaseAuth.getInstance().signOut();
            SharedPreferences settings = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
            // commit() writes synchronously, so all four preference files are empty before the
            // splash screen starts and reads them.
            settings.edit().clear().commit();
            SharedPreferences settings2 = getApplicationContext().getSharedPreferences("MemberConfig", Context.MODE_PRIVATE);
            settings2.edit().clear().commit();
            SharedPreferences settings3 = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
            settings3.edit().clear().commit();
            SharedPreferences settings4 = getApplicationContext().getSharedPreferences("GroupMembers", Context.MODE_PRIVATE);
            settings4.edit().clear().commit();
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return
            // to signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivitySafely(this, intent);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alone);
        Toolbar toolbar = findViewById(R.id.toolbar);
        analyticsTracker = FirebaseAnalytics.getInstance(this);
        setSupportActionBar(toolbar);

        // This view is looked up twice: once to attach the listener and once to relabel it.
        findViewById(R.id.buttonEmailHelp).setOnClickListener(this);

        Button btnEmalHelp = (Button) findViewById(R.id.buttonEmailHelp);
        btnEmalHelp.setText("On line Whatsapp Chat " + getString(R.string.help));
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
        // Both buttons are disabled right after their listeners are attached, so their clicks do
        // nothing until something enables them again.
        findViewById(R.id.buttonShareWhatsapp).setEnabled(false);
        findViewById(R.id.buttonShareInstall).setEnabled(false);

        findViewById(R.id.buttonLocator).setOnClickListener(this);
        findViewById(R.id.buttonCreateCode).setOnClickListener(this);
        findViewById(R.id.buttonEnterCodeActivity).setOnClickListener(this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Shows a snackbar whose action has a null listener, so tapping it only dismisses it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        databaseRef = FirebaseDatabase.getInstance().getReference();
        FloatingActionButton fabAyuda = (FloatingActionButton) findViewById(R.id.ayudaHF);
        fabAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the card resets showcaseStep before the analytics events below are
                // logged.
                showHelpDialog();
                Log.d("AloneActivity", "Ayuda");
                Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analyticsTracker.logEvent("AloneActivity_ayuda", bundle);
                Amplitude.getInstance().logEvent("CodeActivity_ayuda");
            }
        });
        Log.d("AloneActivity", "No existe grupo, se crea");
        // Outgoing requests are loaded on every creation without reading or writing the
        // ultimaLecturaRequests timestamp. The five-minute limit therefore applies only to the
        // buttonLocator click.
        AutoCodeEntry autoCode = new AutoCodeEntry();
        autoCode.loadOutgoingRequests(this);


    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AloneActivity", "HAND onResume()");
    }

    /**
     * Static so any Activity can use it. A null intent is silently ignored, but a non-null intent
     * that no app can handle still throws from startActivity. Callers that target a specific
     * package must catch that themselves.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        // Logs a fixed descriptor string before every launch attempt, including null ones.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }  //Interfaces para el ShowCase View

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("AloneActivity", "onShowcaseViewDidHide");
        Log.d("AloneActivity", "paso:" + showcaseStep);
        // The event name carries the step value as it stood before this hide is counted.
        Amplitude.getInstance().logEvent("CodeActivity_AYUDA_" + showcaseStep);
        // Only the first hide after showHelpDialog removes the card's views. Later hides just log
        // and keep counting.
        if (showcaseStep == 0) {
            Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analyticsTracker.logEvent("CodeActivity_AYUDA_FIN", bundle);
            showcaseView.removeAllViews();
        }
        showcaseStep++;
    }

    /**
     * Left empty; of the four listener callbacks, only onShowcaseViewDidHide acts on showcase
     * events.
     */
    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

}
