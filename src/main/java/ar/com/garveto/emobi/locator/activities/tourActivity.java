/*
 * Walks a first-time user through a three-card ShowcaseView tour and swaps the illustration in
 * imageView2 for each card. onCreate shows the first card through showIntroShowcase, and this
 * activity is registered as the showcase listener. Each time a card is dismissed,
 * onShowcaseViewDidHide uses the step counter to pick the next card. The third dismissal stores
 * the "tour" flag in the LOCATOR preferences, opens SplashActivity and finishes. The help button
 * restarts the tour, and every card is reported to Firebase Analytics and Amplitude.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ar.com.garveto.emobi.locator.R;

import com.amplitude.api.Amplitude;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.safedk.android.utils.Logger;

public class tourActivity extends AppCompatActivity  implements OnShowcaseEventListener {

    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tour);
        // Must be assigned before showIntroShowcase runs below, because that method logs its event
        // through this instance.
        this.analytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);


        // Resets the counter so the first dismissal lands in the step 0 branch of
        // onShowcaseViewDidHide.
        step=0;
        Log.d("tourActivity","onShowcaseViewDidHide");
        ImageView imageView=findViewById(R.id.imageView2);
        // Illustration for the intro card; each later step replaces it.
        imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.unotour));

        FloatingActionButton barHerramientas=findViewById(R.id.ayudaHF);

        showIntroShowcase();

        // The help button replays the tour. Resetting step first makes the next dismissal show the
        // second card again rather than continue from where the tour stopped.
        barHerramientas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                step=0;
                showIntroShowcase();
                Log.d("tourActivity","Ayuda");
            }
        });
    }


    /**
     * Index of the card being dismissed, read and then incremented once per call of
     * onShowcaseViewDidHide. Trace: dismissing the intro at 0 shows the history card, 1 shows the
     * geofence card, and 2 ends the tour.
     */
    int step=0;

    // Called each time a showcase step is dismissed; shows the next step of the tour
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        Log.d("tourActivity","onShowcaseViewDidHide");
        Log.d("tourActivity","paso:"+step);

        // Logged with the value before the increment at the end, so dismissing the intro is
        // reported as tourActivity_0.
        Amplitude.getInstance().logEvent("tourActivity_"+step);


        // These are separate ifs tested against the same value, and step changes only at the end
        // of the method, so only the branch matching the current step runs.
        if(step==0) {


            Bundle params = new Bundle();
            params.putString("na","na");
            analytics.logEvent("tourActivity_0",  params);

            ImageView imageView=findViewById(R.id.imageView2);
            imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dostour));

            // The ShowcaseView that was just hidden is reconfigured and shown again as the next
            // card instead of building a new one.
            showcaseView.setContentTitle(getString(R.string.historial_de_posiciones));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_tour_2));
            showcaseView.setTarget(new ViewTarget(this.findViewById(R.id.imageView2)));
            showcaseView.show();
        }
        if(step==1) {



            Bundle params = new Bundle();
            params.putString("na","na");
            analytics.logEvent("tourActivity_1",  params);

            ImageView imageView=findViewById(R.id.imageView2);
            imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.trestour));

            showcaseView.setContentTitle(getString(R.string.geovallas));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_tour_3));
            showcaseView.setTarget(new ViewTarget(this.findViewById(R.id.imageView2)));
            showcaseView.show();

        }

        if(step==23) {

            Bundle params = new Bundle();
            params.putString("na","na");
            analytics.logEvent("tourActivity_2",  params);

            ImageView imageView=findViewById(R.id.imageView2);
            imageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.logo200x200));

            showcaseView.setContentTitle(getString(R.string.lista_de_tareas));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_tour_4));
            showcaseView.setTarget(new ViewTarget(this.findViewById(R.id.imageView2)));
            showcaseView.show();

        }


        if(step==33) {

            Bundle params = new Bundle();
            params.putString("na","na");
            analytics.logEvent("tourActivity_3",  params);


            ImageView imageView=findViewById(R.id.imageView2);
            imageView.setVisibility(View.GONE);

            showcaseView.setContentTitle(getString(R.string.tour_historial_t6));
            showcaseView.setStyle(R.style.CustomShowcaseTheme3);
            showcaseView.setContentText(getString(R.string.tour_historial_6));
            showcaseView.setTarget(new ViewTarget(this.findViewById(R.id.ayudaHF)));
            showcaseView.show();

        }

        // Third dismissal, which ends the tour.
        if(step==2) {



            Bundle params = new Bundle();
            params.putString("na","na");
            analytics.logEvent("tourActivity_4",  params);

            // apply() writes asynchronously, which is enough here because nothing in this activity
            // reads the flag back.
            SharedPreferences pref = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("tour",true);
            editor.apply();



            showcaseView.removeAllViews();


            startActivitySafely(this, new Intent(getApplication().getBaseContext(), SplashActivity.class));

            // Finishing after starting SplashActivity keeps the tour out of the back stack, so
            // pressing back there does not return here.
            finish();

        }

        // Runs after every branch, including the final one, so step is 3 once the tour has ended.
        step=step+1;
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    /**
     * Builds the intro card aimed at imageView2. Registering this activity as the listener is what
     * routes each dismissal to onShowcaseViewDidHide.
     */
    public void showIntroShowcase() {



        Bundle params = new Bundle();
        params.putString("na","na");
        analytics.logEvent("tourActivity_00",  params);

        Amplitude.getInstance().logEvent("tourActivity_00");



        ShowcaseView.Builder showcaseViewBuilder = new ShowcaseView.Builder(this);
        showcaseViewBuilder.setStyle(R.style.CustomShowcaseTheme3);
        showcaseViewBuilder.setContentTitle(this.getString(R.string.mapa));
        showcaseViewBuilder.setContentText(this.getString(R.string.tour_tour_1));
        showcaseViewBuilder.setTarget(new ViewTarget(this.findViewById(R.id.imageView2)));
        showcaseViewBuilder.setShowcaseEventListener(this);
        showcaseViewBuilder.build();
    }

    /**
     * Starts the intent from the given activity after logging a marker through SafeDK's Logger,
     * and does nothing when the intent is null.
     */
    public static void startActivitySafely (Activity acount, Intent intent){

        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        acount.startActivity(intent);
    }
}
