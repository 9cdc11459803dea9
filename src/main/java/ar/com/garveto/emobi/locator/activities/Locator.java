/*
 * Hosts the app's main screen: it picks a layout from the stored user subtype, swaps fragments
 * into content_main from drawer taps, notification flags or suggestion extras, and runs banner,
 * interstitial and rewarded ads unless the "premium" flag is set. onCreate wires everything and
 * ends with scheduleBackgroundTasks, a self-reposting Handler sequence that checks permissions,
 * rechecks subscriptions weekly through Play Billing, starts two location services and only then
 * calls initAds. State is shared through SharedPreferences "LOCATOR" (premium, background,
 * pantallaActual, notificacion, puntos, mostradas) and "LOCATOR_PREFS" (timestamps), not through
 * fields. Fragments and services talk back through the local broadcast "intentAvisos", whose
 * "emisor" extra picks ad display, a billing recheck or opening a pending request.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;
import de.mateware.snacky.Snacky;
import es.dmoral.toasty.Toasty;
import ar.com.garveto.emobi.locator.LocationUpdatesService2;
import ar.com.garveto.emobi.locator.LocatorService;
import ar.com.garveto.emobi.locator.NoPermissionsActivity;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.fragments.AboutFragment;
import ar.com.garveto.emobi.locator.fragments.ChatFragment;
import ar.com.garveto.emobi.locator.fragments.ConfigFragment;
import ar.com.garveto.emobi.locator.fragments.EventsFragment;
import ar.com.garveto.emobi.locator.fragments.HistoryFragment;
import ar.com.garveto.emobi.locator.fragments.MapFragment;
import ar.com.garveto.emobi.locator.fragments.MembersFragment;
import ar.com.garveto.emobi.locator.fragments.PlacesFragment2;
import ar.com.garveto.emobi.locator.fragments.TodoFragment;
import ar.com.garveto.emobi.locator.viewholder.FaqActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.safedk.android.internal.special.SpecialsBridge;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Locator  extends AppCompatActivity
        implements RewardedVideoAdListener,
        View.OnHoverListener,
        NavigationView.OnNavigationItemSelectedListener, MapFragment.MapHost,
        PlacesFragment2.OnFragmentInteractionListener,
        HistoryFragment.OnHistoryInteractionListener,
        PurchasesUpdatedListener {
    /**
     * Registered for "intentAvisos" in onCreate and unregistered in onDestroy, so it keeps
     * receiving while the activity is paused or stopped.
     */
    private BroadcastReceiver alertReceiver;
    /**
     * Registered for "registrationComplete" in onResume and unregistered in both onPause and
     * onStop.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * Assigned in onCreate before any method that logs through it can run; every logEvent call in
     * this class depends on that order.
     */
    private FirebaseAnalytics analytics;
    /**
     * Looked up again in initAds and onNavigationItemSelected; the banner listener in initAds
     * reloads and may destroy this same view.
     */
    AdView bannerAd;
    AdRequest adRequest;
    /**
     * The premium promo strip; most callbacks re-fetch it with findViewById before changing its
     * visibility, so it tracks the current layout.
     */
    LinearLayout promoLayout;
    /**
     * Points to the activity itself and is used both for preferences and for startService in the
     * startup sequence.
     */
    Context context = this;
    /**
     * Stays null until startup step 5 calls initAds for a non-premium user, which is why the
     * broadcast receiver null-checks it.
     */
    private InterstitialAd interstitialAd;
    NavigationView navigationView;
    /**
     * Same lifecycle as interstitialAd: null until initAds runs, so the "snooze" branch treats
     * null as "no video to show".
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Replaced by a new client on every startBillingConnection call; the previous client is not
     * reused.
     */
    private BillingClient billingClient;
    private BillingClientStateListener billingStateListener;

    /**
     * Returns 3 when location is in high-accuracy mode and 0 in most other cases; onStart treats
     * only 3 as fully enabled. On API 19+ it reads the secure "location_mode" setting, falling
     * back to 0 if the setting is missing. Below 19 it inspects the allowed-providers list:
     * "gps,network" gives 3, "gps" alone or "network" alone gives 0, and an empty or null list
     * reaches the final return with 0.
     */
    public static int getLocationMode(Context context) {
        int locationMode = 0;
        String locationProviders;
        if(Build.VERSION.SDK_INT >= 19) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
            if(!TextUtils.isEmpty(locationProviders)) {
                // Either provider being absent lands here and the method returns 0; the inner
                // branches have no effect on the result.
                if(!locationProviders.contains("gps") || !locationProviders.contains("network")) {
                    if(locationProviders.contains("gps")) {
                        ;
                    } else {
                        locationProviders.contains("network");
                    }
                    return 0;
                }
                return 3;
            }
        }
        return locationMode;
    }

    /**
     * Requests a fresh rewarded video into the existing instance; callers must have run initAds
     * first, because rewardedVideoAd is null before then.
     */
    private void loadRewardedVideoAd() {
        this.rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    /**
     * Called only from startup step 5 when the user is not premium. Initializes the ads SDK, loads
     * the banner, and attaches a listener that logs each lifecycle event, redirects to
     * BillingActivity when the banner overlay closes, and toggles the promo strip. It then creates
     * the interstitial and rewarded instances that the "intentAvisos" receiver later shows.
     */
    public void initAds() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        bannerAd = (AdView) findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Code to be executed when the user returns
                // to the app from the overlaying ad.
                Log.d("Locator", "ADSx onAdClosed");
                // When the user comes back from a banner overlay, the app opens BillingActivity
                // and then asks for a new banner with the same request.
                final Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analytics.logEvent("onAdClosed", bundle);
                Intent intent = new Intent(getApplication().getBaseContext(), BillingActivity.class);
                startActivity(intent);
                bannerAd.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Every error except no-fill triggers an immediate reload; a no-fill leaves the
                // slot empty, and the lines below fill it with the promo.
                Log.d("Locator", "ADSx onAdFailedToLoad:" + errorCode);


                Log.d("Locator", "ADSx onAdLoaded() " + "h:" + bannerAd.getHeight() + " w:" + bannerAd.getWidth());
                Log.d("Locator", "ADSx onAdLoaded()  " + "mpromo2 h:" + promoLayout.getHeight() + " w:" + promoLayout.getWidth());

                final Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analytics.logEvent("onAdFailedToLoad", bundle);
                if (errorCode != AdRequest.ERROR_CODE_NO_FILL){
                    bannerAd.loadAd(adRequest);
                }

                Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);
                //Si hay un error en la carga del ad podría quedar el espacio de Ad/Promo vacío.
                //Para estos casos se muestra el espacio correspondiente a la promo de Premium.
                //De esta manera evitamos mostrar espacios vacíos.
                promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
                // A premium user never needs the promo, so the slot stays collapsed even when the
                // ad failed.
                if (premium) {
                    promoLayout.setVisibility(View.GONE);
                } else {
                    promoLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdLeftApplication() {

                Log.d("Locator", "ADSx onAdLeftApplication");
                final Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analytics.logEvent("onAdLeftApplication", bundle);

            }

            @Override
            public void onAdLoaded() {
                // Holds "chat" or "otra", written by onNavigationItemSelected and
                // handleNotificationTap, or "error" if neither has run yet; only "chat" hides and
                // destroys the banner.
                String pantalla = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("pantallaActual", "error");

                if (pantalla.equalsIgnoreCase("chat")) {
                    Log.d("Locator", "ADSx onAdLoaded()1   DESTRUYO AD pantalla:"+pantalla);
                    //En pantalla Chat no debe existir Ad. Para excluir la aparición del mismo vamos a descargarlo.
                    bannerAd.setVisibility(View.GONE);
                    bannerAd.destroy();
                }else{
                    Log.d("Locator", "ADSx onAdLoaded()1   NO DESTRUYO AD pantalla:"+pantalla);

                }
                Log.d("Locator", "ADSx onAdLoaded() " + "h:" + bannerAd.getHeight() + " w:" + bannerAd.getWidth()+ "pantalla:"+pantalla);
                Log.d("Locator", "ADSx onAdLoaded()  " + "mpromo2 h:" + promoLayout.getHeight() + " w:" + promoLayout.getWidth()+"pantalla:"+pantalla);

                final Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analytics.logEvent("onAdLoaded", bundle);
                // Both branches hide the promo, so once a banner loads it takes the promo's place
                // whatever the premium flag says.
                Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);
                promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
                if (premium) {
                    promoLayout.setVisibility(View.GONE);
                } else {
                    promoLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d("Locator", "ADSx  onAdOpened");
                final Bundle bundle = new Bundle();
                bundle.putString("na", "na");
                analytics.logEvent("onAdOpened", bundle);
                Amplitude.getInstance().logEvent("onAdOpened");

            }
        });

        //Instanciamos Ad de interstitial
        this.interstitialAd = new InterstitialAd(this);
        // set the ad unit ID
        this.interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        // Load ads into Interstitial Ads
        this.interstitialAd.loadAd(new AdRequest.Builder().build());
        // The interstitial reloads itself after each close, so the receiver usually finds a loaded
        // one on the next refresh press.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("Locator", "zzzxxx onAdClosed()");
                Amplitude.getInstance().logEvent("Locator_AD_onAdClosed");
                // Load the next interstitial.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(final int error) {

            }

            @Override
            public void onAdLeftApplication() {
                Log.d("Locator", "zzzxxx onAdLeftApplication()");
                Amplitude.getInstance().logEvent("Locator_AD_onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
                Log.d("Locator", "zzzxxx onAdOpened() Interstitial");

                // Clears the "background" flag that onPause and onStop set to true, so steps 3 and
                // 4 of the startup sequence still treat the app as foreground while the overlay is
                // shown.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                editor.putBoolean("background", false);
                editor.apply();
                Amplitude.getInstance().logEvent("Locator_AD_onAdOpened");
            }
        });

        // This activity is the rewarded listener, so onRewarded and the other onRewardedVideo*
        // methods below receive its callbacks.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

    }

    /**
     * Shows an in-app snackbar that lists the premium benefits, with a red action that opens
     * BillingActivity. It is reached from showBillingPromo when the last BillingActivity promo was
     * less than ten minutes ago.
     */
    public void showPremiumDialog() {
        Snacky.Builder builder = Snacky.builder();

        builder.setBackgroundColor(Color.parseColor("#ffffff"));
        builder.setTextSize(11);
        builder.setTextColor(Color.parseColor("#000000"));
        builder.setTextTypefaceStyle(Typeface.BOLD);
        builder.setText(
                getString(R.string.suscribase_a_premium) +"\n\n"+
                        getString(R.string.eliminar_publicidad)+ "\n" +
                        getString(R.string.geovallas_ilimitadas)+ "\n" +
                        getString(R.string.historial_2_semanas));
        // The text is a title, a blank line and three benefit lines, which is five lines, so this
        // cap is exactly what it needs.
        builder.setMaxLines(5);
        builder.centerText();


        builder.setActionText(getString(R.string.ver));
        builder.setActionTextColor(Color.parseColor("#ed0909"));
        builder.setActionTextSize(11);
        builder.setActionTextTypefaceStyle(Typeface.BOLD);

        // Logs the same "pantalla_Billing" event as the drawer's billing items before opening
        // BillingActivity.
        builder.setActionClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                final Bundle bundle = new Bundle();
                bundle.putString("na", "na");

                analytics.logEvent("pantalla_Billing", bundle);
                Amplitude.getInstance().logEvent("pantalla_Billing");

                startActivity(new Intent(Locator.this, BillingActivity.class));
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setActivity(this);
        builder.setDuration(0);

        com.google.android.material.snackbar.Snackbar dialog = builder.build();
        dialog.show();
    }


    /**
     * Used by onCreate for the "child" subtype: logs the subtype and screen events, then puts
     * AboutFragment into content_main.
     */
    public void showAboutFragment(){
        final Bundle bundle = new Bundle();
        bundle.putString("na", "na");
        analytics.logEvent("es_subtype_child", bundle);
        Amplitude.getInstance().logEvent("es_subtype_child");
        Amplitude.getInstance().logEvent("pantalla_about");

        AboutFragment aboutFragment = new AboutFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, aboutFragment);
        fragmentTransaction.commit();
    }

    /**
     * Used by onCreate for the "maid" subtype, which starts on the to-do screen instead of the
     * map.
     */
    public void showTodoFragment(){
        final Bundle bundle = new Bundle();
        bundle.putString("na", "na");
        analytics.logEvent("es_subtype_maid", bundle);

        Amplitude.getInstance().logEvent("es_subtype_maid");

        Amplitude.getInstance().logEvent("pantalla_todo");
        TodoFragment todoFragment = new TodoFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_main, todoFragment);

        fragmentTransaction.commit();
    }

    public void handleNotificationTap(){
        Boolean esUser;
        if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("user")) {
            esUser = true;
        }else{
            esUser = false;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("na", "na");
        analytics.logEvent("es_subtype_user", bundle);
        Amplitude.getInstance().logEvent("es_subtype_user");
        SharedPreferences prefs = getApplication().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        final String notificacion = prefs.getString("notificacion","no");

        Log.d("Locator", " tocaNotificacion llega notificacion:"+notificacion);

        if (!notificacion.equalsIgnoreCase("no")) {
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
            // Written before the branches; the chat branch below overwrites it with "chat" so that
            // the banner's onAdLoaded hides the ad there.
            editor.putString("pantallaActual", "otra");
            editor.apply();
            Log.d("Locator", " tocaNotificacion Extras:"+notificacion);
            if (notificacion.equalsIgnoreCase("eventos")) {

                Log.d("Locator", " tocaNotificacion Extras:"+notificacion);

                analytics.logEvent("notificacion_eventos", bundle);
                Amplitude.getInstance().logEvent("notificacion_eventos");
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putString("notificacion", "no");
                editor2.apply();
                analytics.setCurrentScreen(this, "events", null);
                EventsFragment eventsFragment = new EventsFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_main, eventsFragment);
                fragmentTransaction.commit();
            }

            // Separate ifs rather than else-if, but the values are mutually exclusive, so at most
            // one fragment transaction runs.
            if (notificacion.equalsIgnoreCase("todo")) {
                analytics.logEvent("notificacion_todo", bundle);
                Amplitude.getInstance().logEvent("notificacion_todo");
                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putString("notificacion", "no");
                editor2.apply();
                analytics.setCurrentScreen(this, "todo", null);
                TodoFragment todoFragment = new TodoFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_main, todoFragment);
                fragmentTransaction.commit();
            }

            if (notificacion.equalsIgnoreCase("chat")) {
                Log.d("Locator", " tocaNotificacion chat:"+notificacion);
                SharedPreferences.Editor editor3 = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                editor3.putString("pantallaActual", "chat");
                editor3.apply();

                Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
                int heightToolbar=myToolbar.getHeight();

                analytics.logEvent("notificacion_mensaje", bundle);
                Amplitude.getInstance().logEvent("notificacion_mensaje");
                SharedPreferences.Editor editor4 = prefs.edit();
                editor4.putString("notificacion", "no");
                editor4.apply();
                analytics.setCurrentScreen(this, "chat", null);
                ChatFragment chatFragment = new ChatFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_main, chatFragment);
                fragmentTransaction.commit();
            }

        }else{
            Log.d("Locator", " tocaNotificacion  ELSE ");
            final Handler handlerNotification = new Handler();
            // The map is added after a 50 ms delay with commitAllowingStateLoss, which does not
            // throw if the activity's state has been saved by the time the runnable runs.
            handlerNotification.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Amplitude.getInstance().logEvent("pantalla_map");
                    MapFragment mapFragment = new MapFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.content_main, mapFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }, 50);
        }
    }

    /**
     * For a user whose SituacionUsuario is "1", it throttles the search for pending requests to
     * once every five minutes (300000 ms), using the "ultimaLecturaRequests" timestamp kept by
     * LocatorDataStore. When the timestamp is stale, missing ("error") or unparsable (-1), it
     * first tries openLastRequest. Only if that returns false does it load pending requests and
     * stamp the time. Inside the window it only calls openLastRequest: for example, a stamp 200000
     * ms old keeps it within the window.
     */
    public void checkOwnerRequests(){

        String con = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("SituacionUsuario", "error");
        if (con.equalsIgnoreCase("1")) {
            //controlamos si hace menos de 5min que se buscó esta info
            LocatorDataStore datos = new LocatorDataStore();
            Long ultimaLectura;
            String gtemp = datos.leerComun(getApplicationContext(), "ultimaLecturaRequests");
            if (!gtemp.equalsIgnoreCase("error")) {
                try {
                    ultimaLectura = Long.parseLong(datos.leerComun(getApplicationContext(), "ultimaLecturaRequests"));
                } catch (NumberFormatException e) {
                    ultimaLectura = -1L;
                }
            } else {
                ultimaLectura = -1L;
            }
            Date date = new Date();
            Long duracionMinimaMs = 300000L;
            AutoCodeEntry ace = new AutoCodeEntry();
            if ((date.getTime() - ultimaLectura > duracionMinimaMs) || (ultimaLectura == -1)) {
                if (!ace.openLastRequest(getApplicationContext())) {
                    //Buscar request pendientes
                    ace.loadPendingRequests(this);
                    // The stamp is written only after a full load, so while openLastRequest keeps
                    // returning true the five-minute window is never started.
                    datos.escribirComun(getApplicationContext(), "ultimaLecturaRequests", String.valueOf(date.getTime()));
                }
            } else {
                ace.openLastRequest(getApplicationContext());
            }
        }

        Log.d("Locator", "usuarios:" + "Es owner");
        Log.d("promo", "es owner");
        getBaseContext().getSharedPreferences("LOCATOR",Context.MODE_PRIVATE).getString("SituacionUsuario", "-1").equalsIgnoreCase("2");
        Log.d("Locator", "contador:onCreate 5");
    }

    /**
     * Runs startBillingConnection at most once every seven days (604800000 ms), keyed by
     * "ultimaVerificacionPremium" in LOCATOR_PREFS, with -1 meaning never checked. The timestamp
     * is committed before the connection starts, so a failed or disconnected setup still waits
     * another full week. Example: a check 3 days ago gives about 259200000 ms, which is below the
     * limit, so nothing runs.
     */
    public void checkPremiumWeekly(){
        Log.d("Locator", "contador:tres");
        Long ultimaLectura;


        SharedPreferences prefs = context.getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE);
        ultimaLectura = prefs.getLong("ultimaVerificacionPremium", -1);
        Date date = new Date();
        Long diferencia = date.getTime() - ultimaLectura;
        if ((diferencia > 604800000) || (ultimaLectura == -1)) {

            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE).edit();
            editor.putLong("ultimaVerificacionPremium", date.getTime());
            // Commit this change
            editor.commit();

            Log.d("boot", "zxcv lanzarHandler Lanzo facturacion2() cuenta:" + diferencia + " vs ->" + 604800000);

            startBillingConnection();
        } else {
            Log.d("boot", "lanzarHandler NO Lanzo facturacion2() cuenta:" + diferencia + " vs ->" + 604800000);
        }
    }


    /**
     * Connects a new BillingClient and, once setup reports OK, queries subscriptions to set the
     * "premium" flag. A non-empty list sets premium true, hides ads and the promo, and shows
     * thank-you toasts. An empty list sets premium false and shows both views. A null list or a
     * non-OK setup leaves everything unchanged. It is called from checkPremiumWeekly and from the
     * receiver's "verificarcompras" emisor.
     */
    public void startBillingConnection(){
        this.billingStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int i) {
                if (i == BillingClient.BillingResponse.OK) {
                    Log.d("Locator", "zxcv P1a BillingClient.BillingResponse.OK");
                    Purchase.PurchasesResult response = Locator.this.billingClient.queryPurchases("subs");
                    List<Purchase> mPurchases = response.getPurchasesList();

                    if (mPurchases != null) {
                        Log.d("Locator", "zxcv P2b purchasesResult.getPurchasesList() NO ES NULL cantidad:"+mPurchases.size());
                        if (mPurchases.size()>0) {
                            for (Purchase r : mPurchases) {
                                Log.d("Locator", "1-Compra realizada:"+ r.toString());
                                // Each purchase is logged to Amplitude with user and order fields;
                                // a JSONException is swallowed, so the event may go out with only
                                // the fields added before it.
                                JSONObject properties = new JSONObject();
                                try {
                                    properties.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                                    properties.put("email", UserPrefs.getInstance().getUserEmail(getApplicationContext()));
                                    properties.put("userid", UserPrefs.getInstance().getUserId(getApplicationContext()));
                                    properties.put("group",UserPrefs.getInstance().getUserGroup(getApplicationContext()));
                                    properties.put("type", UserPrefs.getInstance().getUserType(getApplicationContext()));

                                    properties.put("OrderId", r.getOrderId());
                                    properties.put("PurchaseTime", r.getPurchaseTime());
                                    properties.put("PurchaseToken", r.getPurchaseToken());
                                    properties.put("Sku", r.getSku());
                                    properties.put("isAutoRenewing", r.isAutoRenewing());
                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().logEvent("Locator_aplico_compra", properties);
                            }
                            Log.d("Locator", "zxcv P3a compras.size()>0");
                            // The flag is read by onCreate's layout choice, onResume, the
                            // broadcast receiver, startup step 5 and the banner listener, so it
                            // drives both the layout and ad visibility.
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                            editor.putBoolean("premium", true);
                            editor.apply();

                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("premium", "si");
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().setUserProperties(properties);

                            // Visibility is also changed here so the change shows at once instead
                            // of waiting for the next onResume or broadcast.
                            AdView adv = (AdView) findViewById(R.id.adView);
                            promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
                            adv.setVisibility(View.GONE);
                            promoLayout.setVisibility(View.GONE);

                            Toasty.info(getApplicationContext(), getString(R.string.gracias_por_su_compra), Toast.LENGTH_LONG, true).show();
                            Toasty.info(getApplicationContext(), getString(R.string.cuenta_premium), Toast.LENGTH_LONG, true).show();
                            Log.d("Locator", "zxcv Compras realizadas:"+response.getPurchasesList().toString());

                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                            editor.putBoolean("premium", false);
                            editor.apply();

                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("premium", "no");
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().setUserProperties(properties);

                            AdView adv = (AdView) findViewById(R.id.adView);
                            promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
                            adv.setVisibility(View.VISIBLE);
                            promoLayout.setVisibility(View.VISIBLE);

                            Toasty.info(getApplicationContext(), getString(R.string.cuenta_gratuita), Toast.LENGTH_LONG, true).show();
                            Log.d("Locator", "zxcv Compras realizadas:"+response.getPurchasesList().toString());

                        }
                    }
                } else {
                    Log.d("Locator", "zxcv P1b BillingClient.BillingResponse  no OK");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Locator", "onBillingServiceDisconnected()");
            }
        };

        BillingClient.Builder builder2 = BillingClient.newBuilder(getApplicationContext());
        // Purchase updates from this client go to onPurchasesUpdated, which only logs them;
        // premium state changes only in the setup listener above.
        builder2.setListener(this);
        billingClient = builder2.build();
        billingClient.startConnection(this.billingStateListener);
        billingClient.queryPurchases("sub1_monthly");
    }

    /**
     * Posts the ongoing notification and then runs one Runnable that reposts itself, advancing one
     * step per run. Timing from the call: step 1 at 4000 ms, step 2 at 6000, step 3 at 6250, step
     * 4 at 8250, step 5 at 10250 and step 6 at 12250 ms, after which it stops. Returning from step
     * 1 without reposting ends the whole sequence early.
     */
    public void scheduleBackgroundTasks(){

        Log.d("Locator", "lanzarHandler()->LocationUpdatesService");
        showForegroundNotification();
        Log.d("Locator", "contador:onCreate 10 FIN ");
        final Handler handler = new Handler();
        Log.d("Locator", "contador:Runnable 1");
        // Runs a sequence of startup steps, one per execution
        handler.postDelayed(new Runnable() {
            // Lives on the single Runnable instance, so it survives across repostings and numbers
            // the steps 1 to 6.
            private volatile int counter = 0;

            @Override
            public void run() {

                Log.d("Locator", "contador:" + counter);

                counter = counter + 1;//incrementamos nuestro Counter
                Log.d("Locator", "contador:Runnable X contador:" + counter);

                switch (counter)

                {
                    case 1:
                        Log.d("Locator", "contador:uno" +counter);

                        // Accounts on the fixed list get a persistent "tester" flag; nothing here
                        // ever resets it to false.
                        Boolean tester = false;

                        if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester1@mail.example")) {
                            tester = true;
                        }

                        if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester2@mail.example")) {
                            tester = true;
                        }

                        if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester3@mail.example")) {
                            tester = true;
                        }

                        if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester2@mail.example")) {
                            tester = true;
                        }

                        if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester4@mail.example")) {
                            tester = true;
                        }

                        if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester5@mail.example")) {
                            tester = true;
                        }

                        if (tester) {
                            SharedPreferences.Editor editor2 = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                            editor2.putBoolean("tester", true);
                            editor2.apply();
                        }

                        // Storage permission is enforced only for tester accounts; everyone else
                        // is checked only for fine location below.
                        int permissionStatus = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);


                        // API 23 and above grant permissions at runtime. Without them, the
                        // sequence is cancelled and NoPermissionsActivity opens, so the premium
                        // check, services and ads in later steps do not run on this launch.
                        if (tester && permissionStatus != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > 22 ) {
                            Log.d("Locator", "NO TIENE PERMISOS escritura a disco y es tester");
                            handler.removeCallbacks(this);
                            Intent intent = new Intent(Locator.this, NoPermissionsActivity.class);
                            startActivity(intent);
                            return;
                        } else {
                            Log.d("Locator", "TIENE PERMISOS");
                            permissionStatus = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permissionStatus != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > 22 ) {
                                Log.d("Locator", "NO TIENE PERMISOS");
                                handler.removeCallbacks(this);
                                Intent intent = new Intent(Locator.this, NoPermissionsActivity.class);
                                startActivity(intent);
                                return;
                            } else {
                                Log.d("Locator", "TIENE PERMISOS");
                            }
                        }

                        // The weekly check is reached only once permissions have passed.
                        checkPremiumWeekly();
                        //seguir lanzando handler
                        handler.postDelayed(this, 2000);
                        break;

                    case 2:
                        Log.d("Locator", "contador:dos" +counter);
                        // A pause step with a shorter delay before services start.
                        handler.postDelayed(this, 250);
                        break;

                    case 3:
                        Log.d("Locator", "contador:tres" +counter);

                        // Services start only while "background" is false, which onCreate, onStart
                        // and onResume set and onPause, onStop and onDestroy clear.
                        Boolean background =  getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("background", false);

                        if (!background) {
                            SharedPreferences prefs = context.getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE);
                            // the stored timestamp is read but not applied, so the service is always started
                            prefs.getLong("ultimaActualizacionDePosicion", -1);
                            Long ultimaLectura = -1L;
                            Date date = new Date();
                            Long diferencia = date.getTime() - ultimaLectura;
                            if ((diferencia <= 43200000L) && (ultimaLectura != -1)) {
                                Log.d("boot", "lanzarHandler LocationUpdatesService2 NO creo servicio por tener actulización de ubicación reciente");
                            } else {
                                prefs.getLong("ultimaActualizacionDePosicion", -1);
                                ultimaLectura = -1L;
                                diferencia = date.getTime() - ultimaLectura;
                                if ((diferencia <= 43200000L) && (ultimaLectura != -1)) {
                                    Log.d("boot", "lanzarHandler LocationUpdatesService2 NO creo servicio por lanzamiento reciente");
                                } else {
                                    // Starts LocationUpdatesService2 and commits the launch time
                                    // to "ultimoLanzamientoLocationUpdatesService2" in
                                    // LOCATOR_PREFS.
                                    Intent intent = new Intent(context,
                                            LocationUpdatesService2.class);
                                    context.startService(intent);
                                    SharedPreferences.Editor editor2 = prefs.edit();
                                    editor2.putLong("ultimoLanzamientoLocationUpdatesService2", date.getTime());
                                    editor2.commit();
                                }
                            }
                        }

                        handler.postDelayed(this, 2000);
                        break;

                    case 4:
                        Log.d("Locator", "contador:cuatro" +counter);
                        Boolean back1 =  getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("background", false);
                        // Starts LocatorService under the same foreground condition as step 3.
                        if (!back1) {
                            Intent intent = new Intent(context,
                                    LocatorService.class);
                            context.startService(intent);
                        }
                        handler.postDelayed(this, 2000);
                        break;

                    case 5:
                        Log.d("Locator", "contador:cinco" +counter);
                        // Ads are set up here and nowhere earlier, so rewarded and interstitial
                        // ads stay null for about ten seconds after onCreate, and for premium
                        // users they never load.
                        Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);
                        AdView adv = (AdView) findViewById(R.id.adView);
                        promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
                        if (premium) {

                            adv.setVisibility(View.GONE);
                            promoLayout.setVisibility(View.GONE);

                        } else {
                            promoLayout.setVisibility(View.VISIBLE);
                            adv.setVisibility(View.VISIBLE);
                            initAds();
                        }

                        handler.postDelayed(this, 2000);//Se llamara de nuevo en 2000ms
                        break;

                    case 6:
                        Log.d("Locator", "contador:seis" +counter);

                        Boolean tester2 = false;

                        tester2 =  getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("tester",false);


                        Log.d("Locator", "OnAlarmReceive24 contador 6");

                        // Ends the sequence; since this step does not repost either, the default
                        // branch is not reached in practice.
                        handler.removeCallbacks(this);
                        break;

                    default:
                        break;
                }
            }
        }, 4000);
    }

    /**
     * Chooses between the in-app premium snackbar and the full BillingActivity, using "ultimaAd"
     * in LOCATOR_PREFS as the time of the last BillingActivity promo. Within ten minutes (600000
     * ms) of that stamp it shows the snackbar and leaves the stamp alone. Otherwise it opens
     * BillingActivity and restamps, except on the very first call (-1), which only stamps.
     * Example: stamp at T, call at T+5 min shows the snackbar; call at T+11 min opens
     * BillingActivity and moves the stamp to T+11 min.
     */
    public void showBillingPromo() {
        Log.d("Locator", "misads ENTRO a misads()");
        SharedPreferences prefs = context.getSharedPreferences("LOCATOR_PREFS", MODE_PRIVATE);
        Long ultimaAd = prefs.getLong("ultimaAd", -1);
        Date date = new Date();
        Long diferencia = date.getTime() - ultimaAd;
        if ((diferencia <=  600000L ) && (ultimaAd != -1)) {
            Log.d("Locator", "misads -> choco");
            Amplitude.getInstance().logEvent("AD_MUESTRO_POPUP_PROMO_PREMIUM");
            showPremiumDialog();
        }else {
            if (ultimaAd==-1){
                Log.d("Locator", "misads -> ultimaAd == -1");
            }else{
                Log.d("Locator", "misads -> BillingActivity");
                Amplitude.getInstance().logEvent("AD_MUESTRO_BillingActivity_PROMO_PREMIUM");
                startActivity(new Intent(getApplication().getBaseContext(), BillingActivity.class));
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ultimaAd", date.getTime());
            editor.commit();
        }
    }

    /**
     * Posts an ongoing notification under id 200975, so repeated calls replace it rather than
     * adding more. Tapping it opens SplashActivity with "tipo"="chat" and CLEAR_TOP. Request code
     * 0 with FLAG_UPDATE_CURRENT means later calls update the same PendingIntent's extras.
     */
    public void showForegroundNotification() {
        Intent ol_intent = new Intent(this, SplashActivity.class);
        ol_intent.putExtra("tipo", "chat");
        ol_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingNotIntent = PendingIntent.getActivity(this, 0, ol_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(ol_intent);

        PendingIntent pIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // API 26+ requires a channel; it is created with minimum importance and no lights or
        // vibration, so the notification stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Locator", "noti8 Es A8 ");


            String channelId = "channel-02";
            String channelName = "Channel";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_MIN);
            // Configure the notification channel.
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("eMobi Family Locator")
                    .setContentText(getString(R.string.is_running))
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingNotIntent);

            Date date = new Date();
            // This overrides the direct PendingIntent set above, so on API 26+ the tap goes
            // through the TaskStackBuilder intent instead.
            mBuilder.setContentIntent(pIntent);
            notificationManager.notify(200975, mBuilder.build());
            Log.d("Locator", "noti8 sendNotification( NOTIFICO!!!");

        } else {

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("eMobi Family Locator")
                    .setContentText(getString(R.string.is_running))
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingNotIntent);

            Date date = new Date();
            notificationManager.notify(200975, mBuilder.build());
            Log.d("Locator", "noti8 sendNotification( NOTIFICO!!!");

        }
    }

    /**
     * Records whether the chosen screen is chat in pantallaActual, which the banner's onAdLoaded
     * reads, then acts on the item. Fragment items replace content_main; contact, beta, help,
     * billing and invite items start other activities or dialogs. Sign-out is checked in its own
     * if-chain after the main one. The drawer is closed and true is returned for every item, so
     * the tapped item is shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        final String con = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("SituacionUsuario", "-1");

        if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("Owner") && con.equalsIgnoreCase("1")) {
            String acepto = getApplication().getBaseContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("aceptoUsuario", "error");
            acepto.equalsIgnoreCase("error");
        }

        // Re-fetches the banner view so later ad callbacks work on the view in the current layout.
        bannerAd = (AdView) findViewById(R.id.adView);
        final int id = item.getItemId();

        Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);

        // Chat is handled in this first block, so it never reaches the else-if chain below.
        if (id == R.id.nav_chat ) {
            Log.d("Locator", "ADSx PANTALLA CHAT");
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
            editor.putString("pantallaActual", "chat");
            editor.apply();
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");

            analytics.logEvent("pantalla_chat", bundle);
            Amplitude.getInstance().logEvent("pantalla_chat");

            analytics.setCurrentScreen(this, "chat", null);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            int heightToolbar=myToolbar.getHeight();

            ChatFragment chatFragment = new ChatFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, chatFragment);

            fragmentTransaction.commit();
        } else {
            Log.d("Locator", "ADSx PANTALLA OTRA");
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
            editor.putString("pantallaActual", "otra");
            editor.apply();
        }

        // Opens an email chooser whose subject carries the Amplitude device id and the user's
        // group, so support can match the message to an install.
        if (id == R.id.nav_contacto) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_contacto", bundle);
            Amplitude.getInstance().logEvent("pantalla_contacto");

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "support@helpdesk.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "eMobi contact " + Amplitude.getInstance().getDeviceId() + "  " + UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, "Email..."));
        } else if (id == R.id.nav_betatester) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_beta", bundle);
            Amplitude.getInstance().logEvent("pantalla_beta");

            Amplitude.getInstance().logEvent("LOCATOR_BETA_TESTER");
            final String appPackageName = this.getPackageName();
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/apps/testing/" + appPackageName)));
        } else if (id == R.id.nav_help) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_todo", bundle);
            Amplitude.getInstance().logEvent("pantalla_todo");

            // The listed accounts trigger sendContact with "0" and "99" instead of opening the
            // FAQ.
            if (UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester6@mail.example")
                    || UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester1@mail.example")
                    || UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester7@mail.example")
                    || UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester8@mail.example")) {
                EmobiApiHelper apiHelper = new EmobiApiHelper();
                apiHelper.sendContact(getApplication().getBaseContext(), "0", "99");
            } else {
                Amplitude.getInstance().logEvent("CodeActivity_FAQ");
                Log.d("Locator", "buttonFAQ.........................");
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                Intent intent = new Intent(this, FaqActivity.class);
                Bundle bundle2 = new Bundle();
                String language = Locale.getDefault().getLanguage();
                // The device language code (for example "es") is placed in the path, so the FAQ
                // page follows the system locale.
                String url = "http://www.app.example/" + language + "/support/";
                bundle2.putString("url", url);
                Log.d("Locator", "mando->" + url);
                intent.putExtras(bundle2);
                this.startActivity(intent);
            }

        } else if (id == R.id.nav_cep || id == R.id.nav_cgi || id == R.id.nav_chi) {


            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_Billing", bundle);
            Amplitude.getInstance().logEvent("pantalla_Billing");

            startActivity(new Intent(this, BillingActivity.class));

        } else if (id == R.id.nav_map) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_map", bundle);
            Amplitude.getInstance().logEvent("pantalla_map");

            analytics.setCurrentScreen(this, "map", null);

            MapFragment mapFragment = new MapFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, mapFragment);
            fragmentTransaction.commit();
        } else if (id == R.id.nav_invite) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_invite", bundle);
            Amplitude.getInstance().logEvent("pantalla_invite");
            analytics.setCurrentScreen(this, "invite", null);
            Log.d("Locator", "USER.type->" + UserPrefs.getInstance().getUserType(getApplication().getBaseContext()));
            // Only owners can open the invite-code screen; any other type gets an explanatory
            // dialog with a single accept button.
            if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("owner")) {
                final Bundle bundle2 = new Bundle();
                bundle2.putString("na", "na");
                analytics.logEvent("pantalla_invite_es_owner", bundle2);
                Amplitude.getInstance().logEvent("pantalla_invite_es_owner");

                Intent intent = new Intent(this, CodePLActivity.class);
                startActivity(intent);
            } else {
                final Bundle bundle2 = new Bundle();
                bundle2.putString("na", "na");
                analytics.logEvent("pantalla_invite_es_user", bundle2);
                Amplitude.getInstance().logEvent("pantalla_invite_es_user");

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setMessage("Debe ser dueño del grupo para generar códigos de invitación")
                        .setTitle("Invitar al grupo");
                builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        } else if (id == R.id.nav_history) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_historial", bundle);
            Amplitude.getInstance().logEvent("pantalla_historial");
            analytics.setCurrentScreen(this, "history", null);


            HistoryFragment historyFragment = new HistoryFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, historyFragment);
            fragmentTransaction.commit();
        } else if (id == R.id.nav_places) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_places", bundle);
            Amplitude.getInstance().logEvent("pantalla_places");
            analytics.setCurrentScreen(this, "places", null);
            PlacesFragment2 placesFragment = new PlacesFragment2();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, placesFragment);
            fragmentTransaction.commit();
        } else if (id == R.id.nav_members) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");

            analytics.logEvent("pantalla_members", bundle);
            Amplitude.getInstance().logEvent("pantalla_members");


            analytics.setCurrentScreen(this, "members", null);
            Log.d("Locator", "--------------------->MEMBERS");
            MembersFragment membersFragment = new MembersFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, membersFragment);
            fragmentTransaction.commit();
        } else if (id == R.id.nav_todo) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");

            analytics.logEvent("pantalla_todo", bundle);
            Amplitude.getInstance().logEvent("pantalla_todo");


            analytics.setCurrentScreen(this, "todo", null);
            Log.d("Locator", "--------------------->TODO");
            TodoFragment todoFragment = new TodoFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, todoFragment);
            fragmentTransaction.commit();
        }
        // Resets state through AutoCodeEntry and opens WelcomeActivity with CLEAR_TASK and
        // NEW_TASK, so back cannot return to this activity; finish also ends this instance.
        if (id == R.id.nav_sign_out) {

            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("pantalla_salir", bundle);
            Amplitude.getInstance().logEvent("pantalla_salir");
            analytics.setCurrentScreen(this, "sing out", null);
            AutoCodeEntry ace = new AutoCodeEntry();
            ace.signOutAndReset(getApplicationContext(), this);
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        //config
        else if (id == R.id.nav_config) {
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");

            analytics.logEvent("pantalla_config", bundle);
            Amplitude.getInstance().logEvent("pantalla_config");


            analytics.setCurrentScreen(this, "config", null);
            Log.d("Locator", "--------------------->CONFIG");
            ConfigFragment configFragment = new ConfigFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_main, configFragment);
            fragmentTransaction.commit();

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Only logs purchase results; the premium flag is set elsewhere, by the subscription query in
     * startBillingConnection.
     */
    @Override
    public void onPurchasesUpdated(final int responseCode, @Nullable final List<Purchase> purchases) {

        Log.d("Locator", "0-responseCode:" + responseCode);
        if (responseCode == BillingClient.BillingResponse.OK && purchases !=null) {
            for (Purchase r : purchases) {
                Log.d("Locator", "1-Compra realizada:" + r.toString());
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED){
            Log.d("Locator", "2-Compra realizada:" );

        } else {
            Log.d("Locator", "3-Compra realizada:" );

        }
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it fall through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        final Bundle bundle = new Bundle();
        bundle.putString("na", "na");
        analytics.logEvent("Locator_onBackPressed", bundle);
        Amplitude.getInstance().logEvent("Locator_onBackPressed");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The order matters: the receiver is registered and analytics assigned before anything logs,
     * and setContentView must run before every findViewById below. scheduleBackgroundTasks runs
     * last, because its steps look up views from the chosen layout. The initial fragment depends
     * on the subtype: "user" gets places or the notification target, "maid" gets to-do, "child"
     * gets about, and any other subtype gets none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Locator", "onCreate piripipi");

        if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("Owner")) {
            AutoCodeEntry ace = new AutoCodeEntry();
            ace.openLastRequest(getApplication().getBaseContext());
        }

        LocatorDataStore datos = new LocatorDataStore();
        final String con = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("SituacionUsuario", "-1");

        if ((!con.equalsIgnoreCase("1"))) {

            // Users whose SituacionUsuario is not "1" have code step "400" written for their user
            // id.
            datos.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), "400", false);

        } else {

            if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("Owner") && con.equalsIgnoreCase("1")) {
                String acepto = getApplication().getBaseContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getString("aceptoUsuario", "error");
                acepto.equalsIgnoreCase("error");
            }
        }

        // Handles "intentAvisos" broadcasts. Each one first re-syncs ad and promo visibility with
        // the premium flag, then acts on "emisor": "HayRequestPendiente" opens the last request,
        // "verificarcompras" reruns the billing check, "snooze" shows a rewarded video, and the
        // map or history refresh buttons run the ad rotation.
        alertReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);
                AdView adv = (AdView) findViewById(R.id.adView);
                promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
                if (premium) {
                    Log.d("Locator", "zzzxxx onResume() es premium");
                    adv.setVisibility(View.GONE);
                    promoLayout.setVisibility(View.GONE);
                } else {
                    Log.d("Locator", "zzzxxx onResume() NO es premium");
                    promoLayout.setVisibility(View.VISIBLE);
                    adv.setVisibility(View.VISIBLE);
                }
                String emisor = intent.getStringExtra("emisor");
                if (emisor.equalsIgnoreCase("HayRequestPendiente")) {
                    AutoCodeEntry ace = new AutoCodeEntry();
                    ace.openLastRequest(context);
                }
                if (emisor.equalsIgnoreCase("verificarcompras")) {
                    Locator.this.startBillingConnection();
                }
                // Shows the rewarded video on request. The null case means initAds has not run
                // yet, either because the startup sequence has not reached step 5 or because the
                // user is premium.
                if (emisor.equalsIgnoreCase("snooze")) {
                    Log.d("intentAvisos", "intentAvisos snooze");
                    if (Locator.this.rewardedVideoAd == null) {
                        Toasty.info(context, ":( " + getString(R.string.No_video_to_show), Toast.LENGTH_LONG, true).show();
                    } else if (Locator.this.rewardedVideoAd.isLoaded()) {
                        Amplitude.getInstance().logEvent("Locator_AD_RewardShow");
                        SpecialsBridge.rewardedVideoAdShow(rewardedVideoAd);
                    } else {
                        Toasty.info(context, getString(R.string.No_video_to_show), Toast.LENGTH_LONG, true).show();
                        Amplitude.getInstance().logEvent("Locator_AD_NotLoaded");
                    }

                }

                // For a non-premium user, each refresh press increments "mostradas" and reports it
                // to Amplitude. A stored point is spent instead of showing anything. With no
                // points left, it picks a rewarded video first, then an interstitial, then a
                // feedback or billing screen. Every showing path requires "habilitoMostrarAD" to
                // be "ok" and sets it to "no", so one enable leads to at most one promo.
                if ((emisor.equalsIgnoreCase("MapFragment_Boton_Refrescar")) || (emisor.equalsIgnoreCase("historyFragment_Boton_Refrescar"))) {
                    Log.d("Locator", "adxx intentAvisos MapFragment_Boton_  emisor-->" + emisor);



                    if (getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false)) {
                        Log.d("intentAvisos", "intentAvisos premium2");
                    } else {
                        SharedPreferences prefs = context.getSharedPreferences("LOCATOR", MODE_PRIVATE);
                        Integer mostradas = prefs.getInt("mostradas", 0);
                        Log.d("Locator", "adxx mostradas=" + mostradas);
                        Integer puntos = context.getSharedPreferences("LOCATOR", MODE_PRIVATE).getInt("puntos", 0);

                        Boolean mostrar = true;
                        // Counted on every non-premium press, including presses paid for with
                        // points, so the odd/even choice below depends on all presses.
                        mostradas = mostradas + 1;
                        Log.d("Locator", "adxx ++mostradas=" + mostradas);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("mostradas", mostradas);
                        editor.commit();


                        JSONObject properties = new JSONObject();
                        try {
                            properties.put("mostradas", mostradas);
                        } catch (JSONException e) {
                        }
                        Amplitude.getInstance().setUserProperties(properties);


                        SharedPreferences prefss = context.getSharedPreferences("LOCATOR", MODE_PRIVATE);
                        Integer puntoss = prefss.getInt("puntos", 0);
                        //Aqui descontar puntos
                        if (puntoss > 0) {
                            mostrar = false;
                            puntoss = puntoss - 1;
                            SharedPreferences.Editor editor2 = prefss.edit();
                            editor2.putInt("puntos", puntoss);
                            editor2.commit();
                            Toasty.info(context, puntoss + " Pts", Toast.LENGTH_LONG, true).show();
                        }


                        if (mostrar) {
                            //no tiene puntos, mostramos la ad

                            // 1 = video, 2 = interstitial, 0 = ninguno cargado
                            Integer tipoAd = 0;
                            // tipoAd is 1 for a loaded video, or 2 for a loaded interstitial when
                            // no video is ready; an ad that is not loaded is requested now so it
                            // can be ready for a later press.
                            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                                tipoAd = 1;
                            }
                            if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
                                loadRewardedVideoAd();
                            }


                            if (Locator.this.interstitialAd != null && tipoAd == 0) {
                                if (interstitialAd.isLoaded()) {
                                    tipoAd = 2;
                                }
                            }


                            if (Locator.this.interstitialAd != null && (!interstitialAd.isLoaded())) {
                                Locator.this.interstitialAd.loadAd(new AdRequest.Builder().build());
                            }


                            //Prioridad video
                            LocatorDataStore datos = new LocatorDataStore();
                            if (tipoAd == 1) {

                                if (datos.leerComun(getApplication().getBaseContext(), "habilitoMostrarAD").equalsIgnoreCase("ok")) {
                                    Log.d("Locator", "misads -> Tipo1 mostradas:" + mostradas);
                                    Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_1");

                                    Log.d("Locator", "adxx MUESTRO mRewardedVideoAd");

                                    // The toast announces the 5 points that onRewarded grants when
                                    // the video completes.
                                    Toasty.info(context, getString(R.string.See_a_short_video_and1) + " 5 " + getString(R.string.See_a_short_video_and2), Toast.LENGTH_LONG, true).show();
                                    datos.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                    SpecialsBridge.rewardedVideoAdShow(rewardedVideoAd);

                                } else {
                                    Log.d("Locator", "adxx MUESTRO mRewardedVideoAd NO HABILITADO");
                                }

                            }
                            if (tipoAd == 2) {

                                if (datos.leerComun(getApplication().getBaseContext(), "habilitoMostrarAD").equalsIgnoreCase("ok")) {
                                    Log.d("Locator", "misads -> Tipo2 mostradas:" + mostradas);

                                    Log.d("Locator", "adxx MUESTRO mInterstitialAd");
                                    Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_2");
                                    datos.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                    SpecialsBridge.interstitialAdShow(interstitialAd);

                                } else {
                                    Log.d("Locator", "adxx MUESTRO mInterstitialAd NO HABILITADO");
                                }
                            }


                            if (tipoAd == 0) {
                                if (datos.leerComun(getApplication().getBaseContext(), "habilitoMostrarAD").equalsIgnoreCase("ok")) {

                                    Log.d("Locator", "misads -> Tipo0 mostradas:" + mostradas);
                                    // "error" = nunca se mostró, "Positiva"/"Negativa" = calificó, otro valor = momento en que se mostró
                                    String dioFeedback = datos.leerComun(getApplication().getBaseContext(), "dioFeedback");

                                    Boolean todoPoderoso = false;
                                    if (dioFeedback.equalsIgnoreCase("error")) {
                                        Log.d("Locator", "misads -> Tipo0 -> NUNCA SE MOSTRO FEEDBACK->MOSTRAR mostradas:" + mostradas);
                                        todoPoderoso = true;
                                    }
                                    if ( dioFeedback.equalsIgnoreCase("Positiva") || dioFeedback.equalsIgnoreCase("Negativa")){
                                        Log.d("Locator", "misads -> Tipo0 -> SI SE MOSTRO FEEDBACK Y CALIFICO -> NO MOSTRAR mostradas:" + mostradas);
                                        todoPoderoso = false;
                                    }
                                    // Any value other than "error", "Positiva" or "Negativa" is
                                    // read as the time in milliseconds at which feedback was last
                                    // offered; it becomes eligible again after ten minutes (600000
                                    // ms).
                                    if (   (!dioFeedback.equalsIgnoreCase("Positiva")  && (!dioFeedback.equalsIgnoreCase("Negativa") )) && (!dioFeedback.equalsIgnoreCase("error"))) {
                                        Date date = new Date();
                                        Long ultimaLectura = Long.valueOf(dioFeedback);


                                        Long diferencia = date.getTime() - ultimaLectura;
                                        if (diferencia > 600000 ){
                                            Log.d("Locator", "misads -> Tipo0 -> SI SE MOSTRO FEEDBACK Y NO CALIFICO -> >10min MOSTRAR mostradas:" + mostradas);
                                            todoPoderoso = true;
                                        } else {
                                            Log.d("Locator", "misads -> Tipo0 -> SI SE MOSTRO FEEDBACK Y NO CALIFICO -> <10min NO MOSTRAR mostradas:" + mostradas);
                                            todoPoderoso = false;
                                        }
                                    }

                                    // Once more than five presses have been counted and feedback
                                    // is eligible, even counts open FeedbackActivity and odd
                                    // counts go to showBillingPromo. Example: 6 opens feedback, 7
                                    // the billing promo, and 4 falls to the else branch and the
                                    // billing promo.
                                    if ((mostradas > 5) && (todoPoderoso)){

                                        Integer par = mostradas % 2;
                                        if (par == 0) {
                                            Log.d("Locator", "misads -> Tipo0 -> MUESTRO FEEDBACK mostradas:" + mostradas);
                                            Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_0F");
                                            Log.d("Locator", "adxx MUESTRO Feedback");
                                            datos.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");

                                            Log.d("Locator", "misads -> Tipo0 PAR FeedbackActivity mostradas:" + mostradas);
                                            startActivity(new Intent(getApplication().getBaseContext(), FeedbackActivity.class));

                                        } else {
                                            datos.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");

                                            Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_0B");
                                            Log.d("Locator", "adxx MUESTRO Billing");
                                            Log.d("Locator", "misads -> Tipo0 IMPAR LLAMO misads() mostradas:" + mostradas);
                                            showBillingPromo();
                                        }
                                    } else {
                                        datos.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");

                                        Log.d("Locator", "adxx MUESTRO Billing");
                                        Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_NADA");
                                        Log.d("Locator", "misads -> Tipo0 SF o M<5 CF mostradas:" + mostradas);
                                        showBillingPromo();
                                    }

                                } else {
                                    Log.d("Locator", "adxx MUESTRO Billing NO HABILITADO");
                                }
                            }

                        }
                    }
                }
            }
        };


        // Local broadcasts stay within this app's process; fragments and services send on this
        // action with an "emisor" extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertReceiver, new IntentFilter("intentAvisos"));



        // Marks the app as foreground for the startup sequence's service steps before they are
        // scheduled.
        SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        editor.putBoolean("background", false);
        editor.commit();

        analytics = FirebaseAnalytics.getInstance(this);

        // A premium "user" gets a separate premium layout; "maid" and "child" get their own, and
        // any other subtype falls back to the child layout.
        if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("user")) {

            Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);
            if (premium) {
                setContentView(R.layout.activity_premium);
            } else {
                setContentView(R.layout.activity_main);
            }
        } else {
            if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("maid")) {
                setContentView(R.layout.activity_main_maid);
            } else {
                if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("child")) {
                    setContentView(R.layout.activity_main_child);
                } else {
                    setContentView(R.layout.activity_main_child);
                    Log.d("Locator", "onCreate a NoGroupActivity.class por no tener tipo de usuario");
                }
            }
        }

        Date date = new Date();
        Long ahora = date.getTime();

        // Records the time of this launch as "ultimaAperturaAplicacion" in the LOCATOR
        // preferences.
        SharedPreferences.Editor edi2 = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        edi2.putLong("ultimaAperturaAplicacion", ahora);
        edi2.commit();


        Bundle extras = getIntent().getExtras();


        Amplitude.getInstance().setUserId(UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));

        String situa = getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("SituacionUsuario", "-1");

        JSONObject properties = new JSONObject();
        try {
            properties.put("UserID", UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));
            properties.put("UserGroup", UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()));
            properties.put("UserType", UserPrefs.getInstance().getUserType(getApplication().getBaseContext()));
            properties.put("UserSubType", UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()));

            properties.put("UserEmail", UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()));
            properties.put("UserUsername", UserPrefs.getInstance().getUsername(getApplication().getBaseContext()));

            properties.put("SituacionUsuario", situa);

        } catch (JSONException e) {

        }
        // Identifies the Amplitude user and attaches profile fields; a JSONException leaves only
        // the fields put before it.
        Amplitude.getInstance().setUserProperties(properties);



        if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("owner")) {
            checkOwnerRequests();
        }

        promoLayout = (LinearLayout) findViewById(R.id.mipromo2);


        // Tapping the promo strip opens BillingActivity.
        promoLayout.setOnClickListener(
                (View v) -> startActivity(new Intent(getApplication().getBaseContext(), BillingActivity.class)));


        PlacesRepository repo = new PlacesRepository();
        repo.refreshPlacesIfStale(getBaseContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's hamburger button; syncState sets the icon to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);


        if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("user")) {

            // Location-suggestion extras open PlacesFragment2 with lat and lng, unless the pair
            // matches the stored "latP"/"lngP". Storing the pair means that onResume, which
            // repeats this check on the same intent right after onCreate, does not replace the
            // fragment a second time.
            if ((extras != null) && (extras.getString("lat") != null) && (extras.getString("lng") != null)) {

                String lat = extras.getString("lat");
                String lng = extras.getString("lng");
                Log.d("Locator", "zzzxxx lat:" + lat);
                Log.d("Locator", "zzzxxx lng:" + lng);

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
                String latitudPrevia = prefs.getString("latP", "error");
                String longitudPrevia = prefs.getString("lngP", "error");

                if ((latitudPrevia.equalsIgnoreCase(lat)) && (longitudPrevia.equalsIgnoreCase(lng))) {
                    Log.d("Locator", "zzzxxx NO LLAMO A FRAGMENT POR LAT LNG REPETIDA");

                } else {
                    Log.d("Locator", "zzzxxx SI LLAMO A FRAGMENT");
                    SharedPreferences.Editor editor2 = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                    editor2.putString("lngP", lng);
                    editor2.apply();
                    editor2.putString("latP", lat);
                    editor2.apply();
                    final Bundle bundle = new Bundle();
                    bundle.putString("na", "na");
                    analytics.logEvent("click_noti_sugerencia_geovalla", bundle);
                    Amplitude.getInstance().logEvent("click_noti_sugerencia_geovalla");

                    final Bundle bundle3= new Bundle();
                    bundle3.putString("na", "na");
                    analytics.logEvent("pantalla_places", bundle3);
                    Amplitude.getInstance().logEvent("pantalla_places");
                    analytics.setCurrentScreen(this, "places", null);

                    Fragment fragment = new PlacesFragment2();

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("lat", lat);
                    bundle2.putString("lng", lng);
                    fragment.setArguments(bundle2);
                    fragmentTransaction.replace(R.id.content_main, fragment);
                    fragmentTransaction.commit();

                }

            } else {
                // Without suggestion extras, a "user" opens whatever a tapped notification asked
                // for, or the map.
                handleNotificationTap();
            }
        }

        if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("maid")) {
            showTodoFragment();
        }

        if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("child")) {
            showAboutFragment();
        }


        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView username = (TextView) headerView.findViewById(R.id.username);
        username.setText(UserPrefs.getInstance().getUsername(getApplication().getBaseContext()));

        TextView userEmail = (TextView) headerView.findViewById(R.id.email);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // The header shows the email only when the header has an email view and a Firebase user is
        // signed in; otherwise the layout's default text stays.
        if (userEmail != null && user != null) {
            String email = user.getEmail();

            userEmail.setText(email);
        }

        scheduleBackgroundTasks();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Marks the app as background and unregisters the receiver that onCreate registered;
     * registration and removal are kept strictly paired.
     */
    @Override
    protected void onDestroy() {

        Log.d("Locator", "zzzxxx onDestroy()");


        SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        editor.putBoolean("background", true);
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        // Returning false leaves the hover event unconsumed, so normal handling continues.
        Log.d("Locator", "onHover");
        return false;
    }

    /**
     * Called when the activity is started with new intents while it is already showing, usually due
     * to task management (e.g. notifications, shortcuts or widgets).
     * <p>
     * Sets the new intent for the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume's getIntent read the new extras, such as a
        // fresh lat/lng suggestion, when the activity is reused.
        setIntent(intent);
        Log.d("Locator", "zzzxxx onNewIntent");
    }

    /**
     * The settings item is hidden by onPrepareOptionsMenu; if it is selected, the event is
     * consumed with no action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id_cd = item.getItemId();
        Log.d("Locator", "Overflow Menu  onOptionsItemSelected id:"+id_cd);
        //noinspection SimplifiableIfStatement
        if (id_cd == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {

        Log.d("Locator", "zzzxxx onPause()");
        // Marks the app as background so that later startup steps skip starting services while the
        // activity is not visible.
        SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        editor.putBoolean("background", true);
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_settings);
        Log.d("Locator", "Overflow Menu  onPrepareOptionsMenu");
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Reapplies owner request handling and the premium-based ad and promo visibility, and marks
     * the app as foreground. It also handles new lat/lng extras with the same dedupe as onCreate.
     * Unlike onCreate, missing extras here do not fall back to handleNotificationTap.
     */
    @Override
    protected void onResume() {

        super.onResume();
        Log.d("Locator", "zzzxxx onResume()");
        if (UserPrefs.getInstance().getUserType(getApplication().getBaseContext()).equalsIgnoreCase("Owner")) {
            AutoCodeEntry ace = new AutoCodeEntry();
            ace.openLastRequest(getApplication().getBaseContext());
        }

        Boolean premium = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("premium", false);
        AdView adv = (AdView) findViewById(R.id.adView);
        promoLayout = (LinearLayout) findViewById(R.id.mipromo2);
        if (premium) {
            Log.d("Locator", "zzzxxx onResume() es premium");
            adv.setVisibility(View.GONE);
            promoLayout.setVisibility(View.GONE);
        } else {
            Log.d("Locator", "zzzxxx onResume() NO es premium");
            promoLayout.setVisibility(View.VISIBLE);
            adv.setVisibility(View.VISIBLE);
        }


        SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        editor.putBoolean("background", false);
        editor.commit();

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));


        Bundle extras = getIntent().getExtras();

        if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("user")) {

            if ((extras != null) && (extras.getString("lat") != null) && (extras.getString("lng") != null)) {

                String lat = extras.getString("lat");
                String lng = extras.getString("lng");
                Log.d("Locator", "zzzxxx lat:" + lat);
                Log.d("Locator", "zzzxxx lng:" + lng);

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE);
                String latitudPrevia = prefs.getString("latP", "error");
                String longitudPrevia = prefs.getString("lngP", "error");

                if ((latitudPrevia.equalsIgnoreCase(lat)) && (longitudPrevia.equalsIgnoreCase(lng))) {
                    Log.d("Locator", "zzzxxx NO LLAMO A FRAGMENT POR LAT LNG REPETIDA");

                } else {
                    Log.d("Locator", "zzzxxx SI LLAMO A FRAGMENT");
                    SharedPreferences.Editor editor2 = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
                    editor2.putString("lngP", lng);
                    editor2.apply();
                    editor2.putString("latP", lat);
                    editor2.apply();
                    final Bundle bundle = new Bundle();
                    bundle.putString("na", "na");

                    analytics.logEvent("click_noti_sugerencia_geovalla", bundle);
                    Amplitude.getInstance().logEvent("click_noti_sugerencia_geovalla");


                    final Bundle bundle3= new Bundle();
                    bundle3.putString("na", "na");
                    analytics.logEvent("pantalla_places", bundle3);
                    Amplitude.getInstance().logEvent("pantalla_places");
                    analytics.setCurrentScreen(this, "places", null);
                    Fragment fragment = new PlacesFragment2();

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("lat", lat);
                    bundle2.putString("lng", lng);
                    fragment.setArguments(bundle2);
                    fragmentTransaction.replace(R.id.content_main, fragment);
                    fragmentTransaction.commit();

                }

            } else {
                Log.d("Locator", "zzzxxx extras es null en algun caso");
            }
        } else {
            Log.d("Locator", "zzzxxx usuario no es subtype USER");
        }

    }

    /**
     * Adds 5 to "puntos", and each point skips one ad on a later refresh press. The toast shows
     * the new total, not the increment: starting from 2, it reads "+7 Pts!".
     */
    @Override
    public void onRewarded(RewardItem reward) {
        // Reward the user.
        Amplitude.getInstance().logEvent("Locator_AD_onRewarded");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewarded");
        SharedPreferences prefs = context.getSharedPreferences("LOCATOR", MODE_PRIVATE);
        Integer puntos = prefs.getInt("puntos", 0);
        puntos = puntos + 5;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("puntos", puntos);
        editor.commit();
        Toasty.success(context, "+"+puntos+" Pts!", Toast.LENGTH_LONG, true).show();
    }

    @Override
    public void onRewardedVideoAdClosed() {

        Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdClosed");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdClosed");
        // Requests the next video right away so the receiver can show one on a later press.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdFailedToLoad");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdLeftApplication");
    }


    @Override
    public void onRewardedVideoAdLoaded() {
        Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdLoaded");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {

        Log.d("Locator", "zzzxxx onAdOpened() Video");

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        // As with the interstitial, this keeps the "background" flag false while the video overlay
        // is shown.
        editor.putBoolean("background", false);
        editor.apply();
        Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdOpened");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdOpened");

    }

    @Override
    public void onRewardedVideoCompleted() {
        Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoCompleted");
    }

    @Override
    public void onRewardedVideoStarted() {
        Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoStarted");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoStarted");
    }

    /**
     * Marks the app as foreground and checks that location is fully on. Both conditions are
     * needed: the GPS provider must be enabled and getLocationMode must return 3. Otherwise,
     * unless the user turned off "compartirUbicacion" (default true), a dialog offers the system
     * location settings.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        editor.putBoolean("background", false);
        editor.commit();
        Log.d("Locator", "onStart");
        Log.d("Locator", "contador:onStart 1");

// Location
        LocationManager locationManager = (LocationManager) this.getSystemService( Context.LOCATION_SERVICE );
        Log.d("Locator", "ProviderEnabled-->"+getLocationMode(getApplicationContext()));
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && (getLocationMode(getApplicationContext()) == 3)) {
            //We'll use this to let us know if it's working in the Log
            Log.d("Locator", "ProviderEnabled");
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("GPS_PROVIDER_enabled", bundle);
        } else { // If its not, alert the user to enable it

            Log.d("Locator", "Provider NOT Enabled");
            final Bundle bundle = new Bundle();
            bundle.putString("na", "na");
            analytics.logEvent("GPS_PROVIDER_not_enabled", bundle);
            Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled");

            Boolean compartirUbicacion = Boolean.valueOf(getSharedPreferences("LOCATOR", MODE_PRIVATE).getBoolean("compartirUbicacion", true));
            if ((compartirUbicacion)) {
                new android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.gps_desactivado))
                        .setMessage(R.string.activelo_en)
                        .setPositiveButton(R .string.si, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Bundle bundle = new Bundle();
                                bundle.putString("na", "na");
                                analytics.logEvent("GPS_PROVIDER_not_enabled_SI_conf", bundle);
                                Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_SI_conf");
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Opens the system location settings with request code 0.
                                startActivityForResult(intent, 0);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putString("na", "na");
                                analytics.logEvent("GPS_PROVIDER_not_enabled_NO_conf", bundle);
                                Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_NO_conf");
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
        Log.d("TAG", "ADIxy onStart");
        Log.d("Locator", "contador:onStart 2");
        Log.d("Locator", "contador:onStart FIN");

    }

    @Override
    protected void onStop() {

        Log.d("Locator", "zzzxxx onStop()");
        // Same background marking as onPause; the registration receiver is unregistered here as
        // well as in onPause.
        SharedPreferences.Editor editor = getSharedPreferences("LOCATOR", MODE_PRIVATE).edit();
        editor.putBoolean("background", true);
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);


        super.onStop();
    }
}
