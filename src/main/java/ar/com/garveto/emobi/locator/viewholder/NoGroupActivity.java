/*
 * Shows the screen for a user who has not yet created or joined a group. It has two buttons that
 * open CodeActivity or EnterCodeActivity, a help tour and a rotating banner. onCreate sends the
 * user's stored profile to Amplitude as user properties. If a "codigoDL" value is saved in the
 * "LOCATOR" preferences, it then jumps straight to EnterCodeActivity and closes, and onResume
 * repeats that check. The help tour is one ShowcaseView whose content changes on each hide, driven
 * by the bannerStep field, while the banner is a Runnable on bannerHandler that reposts itself
 * until onDestroy clears the handler.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NoGroupActivity extends AppCompatActivity implements View.OnClickListener, OnShowcaseEventListener {
    // Step counter for the help tour
    int bannerStep = 0;
    private FirebaseAnalytics analytics;
    /**
     * Holds the handler created in onCreate so onDestroy can drop the self-reposting banner
     * Runnable.
     */
    private Handler bannerHandler;

    /**
     * Starts the tour from its first card. It resets bannerStep to 0 and builds an untargeted
     * ShowcaseView with the intro title and text. This activity is registered as listener, so each
     * dismissal reaches onShowcaseViewDidHide, which moves the same view on to the next card.
     */
    public void showHelpTour() {
        bannerStep = 0;
        Bundle bundle0 = new Bundle();
        bundle0.putString("na", "na");
        analytics.logEvent("NoGroupActivity_AYUDA_00", bundle0);
        Amplitude.getInstance().logEvent("NoGroupActivity_AYUDA_00");

        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
        builder.setStyle(R.style.CustomShowcaseTheme3);
        builder.setContentTitle(String.valueOf(getString(R.string.tour_NoGrup_t00)));
        builder.setContentText(String.valueOf(getString(R.string.tour_NoGrup_00)));
        builder.setShowcaseEventListener(this);
        builder.build();
    }


    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    /**
     * Advances the tour: bannerStep tells which card follows the one just hidden, and the matching
     * block restyles, retargets and shows the same ShowcaseView again. Trace: when the intro hides
     * at step 0 the create-code button is shown, at 1 the invitation-code button, at 2 the help
     * button. At 3 the view's children are removed and nothing is shown, and from 4 on no block
     * matches.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("NoGroupActivity", "onShowcaseViewDidHide");
        Log.d("NoGroupActivity", "paso:" + bannerStep);

        if (bannerStep == 0) {
            Bundle bundle0 = new Bundle();
            bundle0.putString("na", "na");
            analytics.logEvent("NoGroupActivity_AYUDA_0", bundle0);
            // Unlike the other steps, this one also logs to Amplitude, with the event name built
            // from bannerStep, which is 0 here.
            Amplitude.getInstance().logEvent("NoGroupActivity_AYUDA_" + bannerStep);
            showcaseView.setContentTitle(String.valueOf(getString(R.string.NoGroupActivity_AYUDA_t0)));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(String.valueOf(getString(R.string.NoGroupActivity_AYUDA_0)));
            showcaseView.setTarget(new ViewTarget(findViewById(R.id.buttonCreateCode)));
            showcaseView.show();
        }

        if (bannerStep == 1) {
            Bundle bundle1 = new Bundle();
            bundle1.putString("na", "na");
            analytics.logEvent("NoGroupActivity_AYUDA_1", bundle1);
            showcaseView.setContentTitle(String.valueOf(getString(R.string.NoGroupActivity_AYUDA_t1)));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(String.valueOf(getString(R.string.NoGroupActivity_AYUDA_1)));
            showcaseView.setTarget(new ViewTarget(findViewById(R.id.buttonEnterInvitationCode)));
            showcaseView.show();


        }
        if (bannerStep == 2) {
            Bundle bundle2 = new Bundle();
            bundle2.putString("na", "na");
            analytics.logEvent("NoGroupActivity_AYUDA_2", bundle2);
            showcaseView.setContentTitle(String.valueOf(getString(R.string.tour_historial_t6)));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(String.valueOf(getString(R.string.tour_historial_6)));
            showcaseView.setTarget(new ViewTarget(findViewById(R.id.ayudaHF)));
            showcaseView.show();
        }


        if (bannerStep == 3) {
            Bundle bundle3 = new Bundle();
            bundle3.putString("na", "na");
            analytics.logEvent("NoGroupActivity_AYUDA_FIN", bundle3);
            // Ends the tour by removing the view's child views instead of calling show again.
            showcaseView.removeAllViews();
        }
        // Incremented after the checks, so the step tested on each hide is the one left by the
        // previous hide; moving it before the checks would skip the first targeted card.
        bannerStep++;
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    /**
     * Shared listener for the two buttons registered in onCreate. Each click logs to Amplitude and
     * Firebase and opens its activity without finishing this one.
     */
    @Override
    public void onClick(View view) {


        int i = view.getId();
        if (i == R.id.buttonCreateCode) {
            Amplitude.getInstance().logEvent("buttonCreateCode");

            Bundle bundle0 = new Bundle();
            bundle0.putString("na", "na");
            analytics.logEvent("NoGroupActivity_crear_codigo", bundle0);
            Amplitude.getInstance().logEvent("NoGroupActivity_crear_codigo");

            Log.d("NoGroupActivity", "buttonCreateCode.........................");
            startActivitySafely(NoGroupActivity.this, new Intent(NoGroupActivity.this, CodeActivity.class));

        }

        if (i == R.id.buttonEnterInvitationCode) {
            Amplitude.getInstance().logEvent("buttonEnterInvitationCode");
            Log.d("NoGroupActivity", "buttonEnterInvitationCode");
            Bundle bundle1 = new Bundle();
            bundle1.putString("na", "na");
            analytics.logEvent("NoGroupActivity_entrar_codigo", bundle1);
            Amplitude.getInstance().logEvent("NoGroupActivity_entrar_codigo");
            startActivitySafely(NoGroupActivity.this, new Intent(NoGroupActivity.this, EnterCodeActivity.class));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Amplitude.getInstance().setUserId(UserPrefs.getInstance().getUserId(this.getApplication().getBaseContext()));
        // Built from UserPrefs values read with the application base context, with
        // SituacionUsuario fixed to "0". A JSONException is swallowed, so the properties sent next
        // then hold only the keys added before the failure.
        JSONObject userPK = new JSONObject();
        try {
            userPK.put("UserID", UserPrefs.getInstance().getUserId(this.getApplication().getBaseContext()));
            userPK.put("UserGroup", UserPrefs.getInstance().getUserGroup(this.getApplication().getBaseContext()));
            userPK.put("UserType", UserPrefs.getInstance().getUserType(this.getApplication().getBaseContext()));
            userPK.put("UserSubType", UserPrefs.getInstance().getUserSubType(this.getApplication().getBaseContext()));
            userPK.put("UserEmail", UserPrefs.getInstance().getUserEmail(this.getApplication().getBaseContext()));
            userPK.put("UserUsername", UserPrefs.getInstance().getUsername(this.getApplication().getBaseContext()));
            userPK.put("SituacionUsuario", "0");
        } catch (JSONException e) {
        }
        Amplitude.getInstance().setUserProperties(userPK);

        Amplitude.getInstance().logEvent("NoGroupActivity");
        setContentView(R.layout.activity_no_group);
        this.analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("estado", "sinDecidir");

        new AutoCodeEntry().updateSituation(getApplicationContext(), "0", "0");

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        FloatingActionButton myFab  = (FloatingActionButton) findViewById(R.id.ayudaHF);
        // The help button both starts the tour and logs the help click to both analytics services.
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Amplitude.getInstance().logEvent("buttonAYUDA_NGA");
                showHelpTour();
                Log.d("NoGroupActivity", "Ayuda");
                Bundle bundle2 = new Bundle();
                bundle2.putString("na", "na");
                analytics.logEvent("NoGroupActivity_ayuda", bundle2);
                Amplitude.getInstance().logEvent("NoGroupActivity_ayuda");
            }
        });


        findViewById(R.id.buttonCreateCode).setOnClickListener(this);
        findViewById(R.id.buttonEnterInvitationCode).setOnClickListener(this);
        Button buttonEnterInvitationCode = (Button) findViewById(R.id.buttonEnterInvitationCode);


        // "codigoDL" falls back to "error" when absent, so any stored value other than "error"
        // (compared case-insensitively) sends the user to EnterCodeActivity.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        String codDLlocal = prefs.getString("codigoDL", "error");

        if (!codDLlocal.equalsIgnoreCase("error")) {
            startActivitySafely(NoGroupActivity.this, new Intent(this, EnterCodeActivity.class));
            // finish does not return from onCreate, so the banner below is still scheduled;
            // onDestroy removes it.
            finish();
        }

        final Handler handler = new Handler();
        bannerHandler = handler;
        // The first run comes after 3000 ms. The local counter starts at 0 and is incremented
        // before use, so the first text shown is nogroup_2, then nogroup_3, then it wraps to
        // nogroup_1, each held for 7000 ms. Every branch reposts this same Runnable, so it keeps
        // running until the handler's callbacks are removed.
        handler.postDelayed(new Runnable() {
            // Banner's own counter, kept apart from the help tour's step counter
            int bannerStep = 0;

            @Override
            public void run() {
                TextView textViewBanner;
                bannerStep++;
                // Keeps the counter in 0..2: after 2 it becomes 3 and is reset to 0.
                if (bannerStep > 2) {
                    bannerStep = 0;
                }

                Log.d("NoGroupActivity", "Paso=" + bannerStep);
                textViewBanner = (TextView) findViewById(R.id.textViewBanner);
                ImageView imageViewBanner;
                imageViewBanner = (ImageView) findViewById(R.id.ImageViewBanner);


                if (bannerStep == 0) {
                    textViewBanner.setText(getString(R.string.nogroup_1));
                    imageViewBanner.setImageDrawable(getResources().getDrawable(R.drawable.nogroup0));

                    handler.postDelayed(this, 7000);

                }

                if (bannerStep == 1) {
                    textViewBanner.setText(getString(R.string.nogroup_2));
                    imageViewBanner.setImageDrawable(getResources().getDrawable(R.drawable.nogroup1));
                    handler.postDelayed(this, 7000);

                }
                if (bannerStep == 2) {
                    textViewBanner.setText(getString(R.string.nogroup_3));
                    imageViewBanner.setImageDrawable(getResources().getDrawable(R.drawable.nogroup2));
                    handler.postDelayed(this, 7000);

                }


            }
        }, 3000);

    }


    /**
     * Repeats the onCreate check so that a code stored while this screen was in the background
     * also redirects when it comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        String codDLlocal = prefs.getString("codigoDL", "error");

        if (!codDLlocal.equalsIgnoreCase("error")) {
            startActivitySafely(NoGroupActivity.this, new Intent(this, EnterCodeActivity.class));
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Removes every pending callback and message on the banner handler; onCreate assigns
        // bannerHandler on every path before this can run.
        bannerHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Logs the call, then does nothing for a null intent; otherwise starts the intent from the
     * given activity.
     */
    public static void startActivitySafely(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }



}
