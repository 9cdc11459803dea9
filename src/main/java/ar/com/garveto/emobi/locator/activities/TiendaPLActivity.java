/*
 * Store screen that maps five buttons to actions: open premium purchase, show or request an invite
 * code for the active group, trigger a rewarded video, create a group, or manage groups. The
 * reward, create-group and group-management buttons and the up arrow each write "error" under
 * "AutorizoRefrescoAutomatico" in preferences and then finish this screen. The invite-code path
 * reads the active group id, then its name and code timestamp from GroupStore, and picks between
 * CodePLActivity and a new request through EmobiApiHelper. The activity is an EventBus subscriber
 * only between onStart and onStop.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.viewholder.NewGroupPLActivity;

import com.amplitude.api.Amplitude;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TiendaPLActivity extends AppCompatActivity implements View.OnClickListener {

    private void setupToolbar() {
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, the method returns before the title, listener and up arrow
        // are set, so the default action bar is left untouched.
        if (toolbar1 == null) {
            Log.d("TiendaPLActivity", "toolbar null");
            return;
        } else {
            Log.d("TiendaPLActivity", "toolbar NOT null");
        }
        String grupoActivo = (new LocatorDataStore()).leerComun(getApplicationContext(), "grupoActivo"); // last active group

        toolbar1.setTitle(getResources().getString(R.string.Store));
        toolbar1.setSubtitle("eMobi.app");

        toolbar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TiendaPLActivity", "toolbar Clicked id:" + v.getId());
            }
        });

        setSupportActionBar(toolbar1);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar is called after setSupportActionBar, so it returns the toolbar just
        // installed.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onClick(View v) {
        // Each button registered in onCreate has a case here; a click on any other view falls
        // through the switch and does nothing.
        switch (v.getId()) {
            case R.id.buttonPremium: {
                Amplitude.getInstance().logEvent("TIENDA_BillingActivity_PROMO_PREMIUM");
                TiendaPLActivity.this.startActivity(new Intent(getApplication().getBaseContext(), BillingActivity.class));
                break;
            }
            case R.id.buttonAddNewMember: {
                Log.d("TiendaPLActivity", "FlujoPL oprime boton  buttonAddNewMember");
                Boolean localPass = true;
                // The active group id read here keys both the name and the timestamp lookups
                // below, and it is passed on if a new code is requested.
                String grupoActivoID = (new LocatorDataStore()).leerComun(getApplicationContext(), "grupoActivo"); // last active group
                GroupStore gs = new GroupStore();
                final String groupName = gs.getGroupName(getApplicationContext(), grupoActivoID);
                String creationTimestampString = gs.getCodeTimestamp(getApplicationContext(), grupoActivoID);
                // A single-letter H, m and s also accept two-digit values, so "2024-01-05 9:7:3"
                // and "2024-01-05 09:07:03" both parse.
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd H:m:s");
                Date date = null;
                try {
                    date = sdf2.parse(creationTimestampString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparseable timestamp is treated like an expired one: the else branch
                    // below requests a new code.
                    localPass = false;
                }
                if (localPass) {
                    Log.d("TiendaPLActivity", "El código para el grupo activo fue emitido el:" + creationTimestampString);
                    Log.d("TiendaPLActivity", "El código para el grupo activo fue emitido el:" + date.getTime());
                    Date now = new Date();
                    String pattern = "yyyy-MM-dd HH:mm:ss";
                    android.text.format.DateFormat.format(pattern, now.getTime());
                    now.getTime();
                    Log.d("TiendaPLActivity", "Hora actual:" + creationTimestampString);
                    Log.d("TiendaPLActivity", "Hora actual:" + now.getTime());

                    // code older than two days: request a new one
                    if (now.getTime() - date.getTime() > 172800000L) {
                        // 172800000 ms is 2 × 24 × 3600 × 1000. A code stamped at 10:00 and
                        // checked at 11:00 two days later is 49 hours old, so a new code is
                        // requested. At 47 hours, CodePLActivity opens instead.
                        new EmobiApiHelper().requestCodeReadOrRegister(getApplicationContext(), grupoActivoID, groupName);
                     } else {
                        TiendaPLActivity.this.startActivity(new Intent(getApplication().getBaseContext(), CodePLActivity.class));
                    }
                } else {
                    new EmobiApiHelper().requestCodeReadOrRegister(getApplicationContext(), grupoActivoID, groupName);
                }
                break;
            }
            case R.id.buttonReward: {
                Amplitude.getInstance().logEvent("TiendaPLActivity_buttonReward");
                Log.d("TiendaPLActivity", "MaxRewardedAd*** buttonReward");
                // This goes to every EventBus subscriber on the default bus, including this
                // activity's own empty handler while it is registered. The preference writes that
                // follow run right after the post.
                EventBus.getDefault().post(new StringPair("mostrarRewarded", ""));
                PreferencesStore prefs = new PreferencesStore();
                prefs.putComun(getApplicationContext(), "AutorizoRewardRewarded", "si");
                prefs.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");

                TiendaPLActivity.this.finish();
                break;
            }
            case R.id.buttonCreateGroupPL: {
                // The new screen is started before finish, so it replaces this one on the back
                // stack.
                TiendaPLActivity.this.startActivity(new Intent(getApplication().getBaseContext(), NewGroupPLActivity.class));
                PreferencesStore prefs = new PreferencesStore();
                prefs.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
                TiendaPLActivity.this.finish();
                break;
            }
            case R.id.buttonGroupManagementPL: {
                TiendaPLActivity.this.startActivity(new Intent(getApplication().getBaseContext(), AdminGrupoPLActivity.class));
                PreferencesStore prefs = new PreferencesStore();
                prefs.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
                TiendaPLActivity.this.finish();
                break;
            }
        }
    }

    /**
     * Receives StringPair events on the main thread while registered; the body takes no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiendaplmain);
        setupToolbar();

        findViewById(R.id.buttonAddNewMember).setOnClickListener(this);
        findViewById(R.id.buttonPremium).setOnClickListener(this);
        findViewById(R.id.buttonGroupManagementPL).setOnClickListener(this);
        findViewById(R.id.buttonReward).setOnClickListener(this);
        findViewById(R.id.buttonCreateGroupPL).setOnClickListener(this);


        // The stored "RewardWatchAVideo" text is shown exactly as read, with no formatting.
        String count = (new PreferencesStore()).getComun(this, "RewardWatchAVideo");
        TextView txt = (TextView) this.findViewById(R.id.textViewRewardWatchAVideo);
        txt.setText(count);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("TiendaPLActivity", "lifecycle  " + "refrescart onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("TiendaPLActivity", "zzzxxx " + "onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("TiendaPLActivity", "zzzxxx " + "onStart()");
        // Registering in onStart and unregistering in onStop keeps the pair balanced, since
        // EventBus rejects a second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("TiendaPLActivity", "zzzxxx " + " refrescart  onStop");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        PreferencesStore prefs = new PreferencesStore();
        // The up arrow sets the same preference as the leaving buttons and finishes this activity
        // itself rather than navigating to a parent.
        prefs.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
        TiendaPLActivity.this.finish();
        return false;
    }
}
