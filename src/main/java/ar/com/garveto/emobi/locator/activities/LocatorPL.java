/*
 * Runs the app's main screen as one activity. It hosts tagged page fragments in content_main, a
 * navigation drawer, floating chat and feedback buttons, a solo-user panel showing the personal
 * invitation code, a coin balance and ad or promo areas. onCreate picks the layout from the stored
 * premium flag, wires listeners, registers for EventBus messages and the local "intentAvisos"
 * broadcast, then starts the remote config fetch and a timed startup sequence that brings up
 * billing, AdMob, Unity Ads and AppLovin MAX. State is shared through SharedPreferences and
 * PreferencesStore keys such as "lg", "premium", "pantallaActual", "barraActual" and the one-shot
 * "Autorizo..." flags, so lifecycle callbacks, ad callbacks and EventBus handlers coordinate by
 * reading and clearing them. Ad callbacks from all three networks end in two grant methods, which
 * credit the Wallet at most once per authorization.
 */
package ar.com.garveto.emobi.locator.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.MyBroadcastReceiver;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.fragments.EventsFragment2;
import ar.com.garveto.emobi.locator.fragments.MapFragment2;
import ar.com.garveto.emobi.locator.fragments.PlacesFragment2;
import ar.com.garveto.emobi.locator.fragments.PositionHistoryFragment;
import ar.com.garveto.emobi.locator.fragments.SettingsFragment;
import ar.com.garveto.emobi.locator.fragments.WizardLugarFragment;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.Wallet;
import ar.com.garveto.emobi.locator.viewholder.FaqActivity;
import ar.com.garveto.emobi.locator.viewholder.PidePermisoActivity;
import ar.com.garveto.emobi.locator.viewholder.SinGruposActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the listener for Unity Ads, AdMob rewarded video, drawer items, fragment
 * callbacks, billing updates, button clicks and the MAX banner and interstitial. One set of
 * MaxAdViewAdListener methods serves both the MAX banner and the MAX interstitial, so those
 * methods tell the two apart by comparing the ad unit id string.
 */
public class LocatorPL extends AppCompatActivity
        implements IUnityAdsListener, RewardedVideoAdListener ,View.OnHoverListener,
        NavigationView.OnNavigationItemSelectedListener,
        MapFragment2.OnFragmentInteractionListener,
        PlacesFragment2.OnFragmentInteractionListener,
        PositionHistoryFragment.HistoryListener,
        PurchasesUpdatedListener, View.OnClickListener, MaxAdViewAdListener {
    /**
     * Passed unchanged to GeofenceManager.addGeofences and removeGeofences in onStart and on the
     * geofence EventBus messages; this class only forwards it.
     */
    PendingIntent geofenceIntent;
    /**
     * Created in loadMaxRewarded once the AppLovin SDK reports initialization, so it is null
     * before startup step 2 has completed.
     */
    MaxRewardedAd maxRewardedAd;
    /**
     * Number of consecutive MAX rewarded load failures; it sets the retry delay in onAdLoadFailed
     * and is reset to 0 on a successful load.
     */
    int retryAttemptRewarded;
    /**
     * MAX interstitial, the last network tried by showInterstitialIfPossible; null until the
     * AppLovin SDK has initialized.
     */
    private MaxInterstitialAd interstitialAd;
    /**
     * Consecutive MAX interstitial load failures, used for the retry delay in the activity-level
     * onAdLoadFailed and reset in onAdLoaded.
     */
    private int retryAttemptInterstitial;
    /**
     * Rebuilt on every setupBillingClient call, which runs from the weekly check and from a
     * "verificarcompras" broadcast.
     */
    private BillingClient billingClient;
    private BillingClientStateListener billingStateListener;
    NavigationView navigationView;
    /**
     * Registered in onResume for the "registrationComplete" local broadcast and unregistered in
     * both onPause and onStop.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * Firebase Analytics instance, assigned in onCreate after the intentAvisos receiver is set up
     * and used by nearly every navigation and GPS handler.
     */
    private FirebaseAnalytics analytics;
    /**
     * Layout R.id.mipromo2; it opens BillingActivity when tapped and is hidden whenever the
     * premium flag is true.
     */
    LinearLayout promoLayout;
    LinearLayout promo3Layout;
    /**
     * Solo-user panel shown while the user has no group ("lg" empty or "error") and a personal
     * code exists; the chat and feedback buttons are hidden while it is visible.
     */
    LinearLayout usuarioSoloLayout;
    TextView codigoPersonalText;
    LinearLayout billeteraLayout;
    /**
     * AdMob interstitial, the first network tried by showInterstitialIfPossible; null until
     * startup step 1 runs initAdmobAds.
     */
    private InterstitialAd admobInterstitial;
    private RewardedVideoAd admobRewardedVideo;
    ImageView addCoinImage;
    /**
     * Polling handler for waitForGroupHandler. A new poll cancels the previous one through this
     * field, and onDestroy clears it.
     */
    Handler handler;
    private BroadcastReceiver intentAvisosReceiver;
    /**
     * Progress toast driven from onMessageEvent: "mostrarLoadToast" shows it, "exitoLoadToast" or
     * a group-code reply ends it with success, and "errorLoadToast" or a parse failure ends it
     * with an error.
     */
    net.steamcrafted.loadtoast.LoadToast groupManager;
    /**
     * Exists only in the non-premium layout, so it stays null for premium users; every use below
     * checks for null.
     */
    FloatingActionButton feedbackFab;
    FloatingActionButton chatFab;
    MaxAdView maxBannerView;
    private FirebaseRemoteConfig remoteConfig;
    TextView saldoText;
    Button shareButton;
    /**
     * The activity itself, captured at construction and used wherever a Context is needed,
     * including inside anonymous listeners.
     */
    Context context=this;
    /**
     * Cache expiration in seconds handed to remoteConfig.fetch; 3600 means a cached config younger
     * than one hour is reused instead of fetched.
     */
    private int fetchIntervalSeconds = 3600;
    private String unityGameId = "YOUR_UNITY_GAME_ID";
    /**
     * Passed as the test-mode argument to UnityAds.initialize.
     */
    private Boolean unityTestMode = false;
    /**
     * Unity placement used as the interstitial. onUnityAdsFinish matches it to decide that the
     * full-screen reward applies.
     */
    private String unityVideoPlacement="video";
    /**
     * Unity placement used as the rewarded video; readiness of this placement alone decides
     * whether the coin-add icon spins.
     */
    private String unityRewardedPlacement="rewardedVideo";

    /**
     * Sets up the AdMob interstitial and the rewarded-video singleton and starts loading both;
     * called once from startup step 1. Rewards go through grantInterstitialReward, which pays only
     * while its authorization flag is "si".
     */
    void initAdmobAds() {
        admobInterstitial = new InterstitialAd(this);
        admobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        admobInterstitial.loadAd(new AdRequest.Builder().build());
        admobInterstitial.setAdListener(new AdListener() {

            @Override
            public void onAdOpened() {
                Log.d("Locator","zzzxxx onAdOpened() Interstitial");
                // Both onAdOpened and onAdClosed call the grant. The grant clears its flag before
                // paying, so one showing credits the wallet once, e.g. 9 coins at open and nothing
                // at close.
                grantInterstitialReward("ADMOB");
                // Writes background=false while the ad covers the activity; onPause and onStop set
                // the same flag to true.
                SharedPreferences prefs1 = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor1 = prefs1.edit();
                editor1.putBoolean("background", false);
                editor1.apply();
                com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onAdOpened");
            }

            @Override
            public void onAdClosed() {
                Log.d("Locator","zzzxxx onAdClosed()");
                com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onAdClosed");
                grantInterstitialReward("ADMOB");
                // Starts loading the next interstitial as soon as this one closes, so a later
                // showInterstitialIfPossible can find it loaded.
                admobInterstitial.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Locator","mostrarInterstitialSiSePuede onAdFailedToLoad errorCode:"+ errorCode);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("Locator","zzzxxx onAdLeftApplication()");
                com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onAdLeftApplication");
            }
        });
        // The rewarded-video object is a shared instance, and its callbacks arrive at this
        // activity's RewardedVideoAdListener methods.
        admobRewardedVideo = MobileAds.getRewardedVideoAdInstance(this);
        admobRewardedVideo.setRewardedVideoAdListener(this);
        loadAdmobRewardedVideo();
    }
    /**
     * Loads the AdMob rewarded video; called at init, after each close, and when a show request
     * finds nothing loaded.
     */
    private void loadAdmobRewardedVideo() {
        admobRewardedVideo.loadAd("YOUR_ADMOB_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }
    /**
     * Adds this activity as listener before initialize so readiness and finish events reach
     * onUnityAdsReady and onUnityAdsFinish; called in startup step 2.
     */
    public void initUnityAds(){
        Log.d("Locator", "UnityAdsOK INICIO" );
        UnityAds.addListener(this);
        UnityAds.initialize(this, unityGameId, unityTestMode);
    }

    /**
     * Copies six remote config values into common preferences, where the rest of the app reads
     * them through PreferencesStore. The two reward amounts are parsed later by the grant methods,
     * which fall back to 9 or 10 when a value is not a number.
     */
    private void updateContentWithFetchedValues2() {
        Log.d("Locator","RemoteConfig updateContentWithFetchedValues()" );
        PreferencesStore prefsCommon=new PreferencesStore();

        prefsCommon.putComun(getApplicationContext(), "ultima_version", remoteConfig.getString("ultima_version"));
        Log.d("Locator","RemoteConfig ultima_version->"+remoteConfig.getString("ultima_version") );

        prefsCommon.putComun(getApplicationContext(), "RewardWatchAVideo", remoteConfig.getString("RewardWatchAVideo"));
        Log.d("Locator","RemoteConfig RewardWatchAVideo->"+remoteConfig.getString("RewardWatchAVideo") );

        prefsCommon.putComun(getApplicationContext(), "RewardPantallaCompleta", remoteConfig.getString("RewardPantallaCompleta"));
        Log.d("Locator","RemoteConfig RewardPantallaCompleta->"+remoteConfig.getString("RewardPantallaCompleta") );

        prefsCommon.putComun(getApplicationContext(), "chat_imagenes", remoteConfig.getString("chat_imagenes"));
        Log.d("Locator","RemoteConfig chat_imagenes->"+remoteConfig.getString("chat_imagenes") );

        prefsCommon.putComun(getApplicationContext(), "chat_mensajes_de_voz", remoteConfig.getString("chat_mensajes_de_voz"));
        Log.d("Locator","RemoteConfig chat_mensajes_de_voz->"+remoteConfig.getString("chat_mensajes_de_voz") );

        prefsCommon.putComun(getApplicationContext(), "url_base", remoteConfig.getString("url_base"));
        Log.d("Locator","RemoteConfig url_base->"+remoteConfig.getString("url_base") );
    }


    /**
     * Sets the toolbar from the active group id in LocatorDataStore and its name from GroupStore;
     * both stores return "error" when nothing is stored.
     */
    private void updateToolbarTitle(){
        LocatorDataStore ldStore=new LocatorDataStore();
        String idGrupoActivo=ldStore.leerComun(getApplicationContext(), "grupoActivo");
        GroupStore groupStore=new GroupStore();

        String nombreGrupoActivo= groupStore.getGroupName(getApplicationContext(),idGrupoActivo);
        Log.d("Locator", "Grupo --> id:"+idGrupoActivo+" nombre:"+ nombreGrupoActivo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // If either the id or the name is "error", the generic title is used with no subtitle;
        // otherwise the group name becomes the title and the generic title moves to the subtitle.
        if (nombreGrupoActivo.equalsIgnoreCase("error") || idGrupoActivo.equalsIgnoreCase("error")) {
            toolbar.setTitle("locator.example");
            toolbar.setSubtitle("");
        } else {
            toolbar.setTitle(nombreGrupoActivo);
            toolbar.setSubtitle("locator.example");

        }
    }

    /**
     * Configures Remote Config with a one-hour minimum fetch interval and XML defaults, then
     * starts a fetch. The defaults are what getString returns until a fetch has been activated.
     */
    private void initRemoteConfig2(){
        Log.d("Locator","RemoteConfig initRemoteConfig()" );
        remoteConfig= FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings.Builder firebaseRemoteConfigSettingsBuilder= new FirebaseRemoteConfigSettings.Builder();
        firebaseRemoteConfigSettingsBuilder.setMinimumFetchIntervalInSeconds(3600L);

        FirebaseRemoteConfigSettings firebaseRemoteConfigSettings=firebaseRemoteConfigSettingsBuilder.build();

        remoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Passes null because the fetch method ignores its View argument.
        FirebaseRemoteConfigFetchAndActivate(null);
    }
    /**
     * Decides what the main screen shows for the user's group state, using the stored
     * "estadocodigopl" and the group list "lg". A pending verification code is sent once. With no
     * group, it throttles a group fetch and shows or generates the personal code. With a group, it
     * checks the background location permission, schedules the alarm and, on first use, opens the
     * places wizard. Both views may be null; the method then only updates stored state.
     */
    public void updatePersonalCodeView(Context context, LinearLayout usuariosolo, TextView codigopersonal){
        PreferencesStore prefs=new PreferencesStore();
        EmobiApiHelper emobiapi=new EmobiApiHelper();
        GroupStore groupStore=new GroupStore();

        String listaGruposCSV=groupStore.listGroups(context);
        String lg=prefs.getComun(context,"lg");
        String estadocodigopl=prefs.getComun(context,"estadocodigopl");

        // "pendiente" means a code and its verification value arrived and have not been sent yet.
        if (estadocodigopl.equalsIgnoreCase("pendiente")) {
            EventBus.getDefault().post(new StringPair("mostrarLoadToast", ""));
            Log.d("Locator", "FlujoPL [LPL]  estadocodigopl==pendiente");
            // Se recibio un vc; cambio el estado para no procesar repetido
            String vc = prefs.getComun(context, "vc");
            String codigoEmobi = prefs.getComun(context, "codigopl");
            // The state moves to "faltaconfirmar" before the API call, so a later onResume or
            // onCreate call does not send the same code again.
            prefs.putComun(context, "estadocodigopl", "faltaconfirmar");

            Log.d("Locator", "FlujoPL [LPL]  estadocodigopl=faltaconfirmar");
            com.amplitude.api.Amplitude.getInstance().logEvent("emobi_veDeGruposYDL_ingresarCodigoyvc");
            emobiapi.enterCodeWithVerification(context, codigoEmobi, vc);
        } else {
            // The group fetch runs only when isTimerElapsed returns true for its timer key and
            // 5000 ms, so calls close together do not each start a request.
            if ((lg.equalsIgnoreCase("") || lg.equalsIgnoreCase("error"))) {
                if (emobiapi.isTimerElapsed(context, "TIMER_leergruposymiembros", 5000L)) {
                    emobiapi.fetchGroupsAndMembers(context, "usuarioSolo");
                }
            }
            // An empty or "error" group list is treated as a user without groups.
            if (lg.equalsIgnoreCase("") || lg.equalsIgnoreCase("error")) {

                Log.d("Locator", "FlujoPL [LPL100] lg=='' o lg==error CodigoPersonal");

                String codigopersonal_codigo = prefs.getComun(context, "CodigoPersonal_codigo");
                String codigopersonal_dl = prefs.getComun(context, "CodigoPersonal_dl");
                // "error" means no personal code is stored. The request is throttled by a 10000 ms
                // timer, and its JSON reply comes back as the "codigopersonalgenerar" EventBus
                // message, where the code is stored and shown.
                if (codigopersonal_codigo.equalsIgnoreCase("error")) {
                    Log.d("Locator", "CodigoPersonal POST  codigopersonalgenerar(context)");
                    if (emobiapi.isTimerElapsed(context, "TIMER_codigopersonalgenerar", 10000L)) {
                        emobiapi.generatePersonalCode(context);
                    }
                } else {
                    Log.d("Locator", "CodigoPersonal EXISTE:" + codigopersonal_codigo);
                    Log.d("Locator", "CodigoPersonal DL:" + codigopersonal_dl);
                    // Callers pass findViewById results that can be null, so the code is shown
                    // only when both views exist.
                    if (codigopersonal != null) {
                        if (usuariosolo != null) {
                            codigopersonal.setText(codigopersonal_codigo);
                            usuariosolo.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                if (usuariosolo != null) {
                    usuariosolo.setVisibility(View.GONE);
                }
                // Without background location permission the permission screen is started.
                // FLAG_ACTIVITY_NEW_TASK is set because callers pass a non-activity context.
                if (!emobiapi.checkBackgroundLocationPermission(context)){
                    com.amplitude.api.Amplitude.getInstance().logEvent("emobi_veDeGruposYDL_2_PidePermisoActivity");
                    Intent intent = new Intent(context, PidePermisoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                } else {
                    emobiapi.scheduleGeneralAlarm(context);

                    // The places wizard is offered only when the groups are reported as ok, the
                    // show counter is still 0 and no geofence exists.
                    if (groupStore.getGroupsOk(context).equalsIgnoreCase("si")) {
                        if (prefs.getComunInt(context, "cantidad_de_veces_mostrado_wizard_lugares") == 0) {
                            GeofenceManager geofenceManager = new GeofenceManager();
                            if(geofenceManager.countGeofences(context)==0) {
                                Log.d("WizardLugarActivity", "Muestro WLA");
                                // The counter is set to 1 before the wizard opens, so it is shown
                                // at most once. The else branch leaves the counter at 0, so the
                                // promo or review path runs on every call while geofences exist.
                                prefs.putComunInt(context, "cantidad_de_veces_mostrado_wizard_lugares", 1);
                                // Every other page is hidden so that only the wizard (page 6) is
                                // visible; hideFragment ignores pages never created.
                                hideFragment("0");
                                hideFragment("1");
                                hideFragment("2");
                                hideFragment("3");
                                hideFragment("4");
                                hideFragment("5");
                                showFragment("6", new WizardLugarFragment());
                            }else{
                                showPromoOrReviewPrompt();
                                Log.d("WizardLugarActivity", "NO Muestro WLA mostrado:"+prefs.getComunInt(context, "cantidad_de_veces_mostrado_wizard_lugares"));
                            }
                        }
                    }
                }

                // Splitting an empty list on "," still yields one element, so the logged length is
                // 1 both for no groups and for one group.
                Log.d("Locator", "FlujoPL [LPL200]  listaGruposCSV-->" + listaGruposCSV + "<-- length" + listaGruposCSV.split(",").length);
                Log.d("Locator", "FlujoPL [LPL200]  lg-->" + lg + "<--");
            }
        }
    }

    /**
     * Returns the system location mode. On KitKat and later it reads
     * Settings.Secure.LOCATION_MODE, where 3 is LOCATION_MODE_HIGH_ACCURACY. Earlier versions
     * return 3 only when both the GPS and network providers are allowed, and otherwise
     * LOCATION_MODE_OFF. onStart compares the result with 3.
     */
    public static int getLocationMode(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing, the initial LOCATION_MODE_OFF is returned.
                e.printStackTrace();
            }
        } else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    return 3;
                }
            }
        }
        return locationMode;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally does not save the instance state.
    }

    /**
     * Returns a lowercase two-letter country code, from the SIM first and otherwise from the
     * registered network unless the phone type is CDMA. Any exception or a value that is not two
     * letters gives "error". onCreate uses it only to log whether the code is "us".
     */
    public static String getSimCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Use user's sim's ISO country code
            String country = tm.getSimCountryIso();
            if (country != null && country.length() == 2) {
                // Locale.US keeps lowercasing independent of the device language.
                return country.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                // Get the country code of the registered carrier network
                country = tm.getNetworkCountryIso();
                if (country != null && country.length() == 2) {
                    return country.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        return "error";
    }

    /**
     * Pays the full-screen-ad reward only while "AutorizoRewardInterstitial" is "si";
     * showInterstitialIfPossible sets that flag. The flag is cleared first, so repeated callbacks
     * for one ad pay once. The amount comes from the stored "RewardPantallaCompleta": "15" gives
     * 15 coins, while "" or "abc" falls back to 9. The event is logged with the network name
     * prefixed.
     */
    void grantInterstitialReward(String donde)
    {
        PreferencesStore prefsCommon=new PreferencesStore();
        if(prefsCommon.getComun(getApplicationContext(),"AutorizoRewardInterstitial").equalsIgnoreCase("si")){
            prefsCommon.putComun(getApplicationContext(), "AutorizoRewardInterstitial", "error");
            String rewardPantallaCompleta= prefsCommon.getComun(getApplicationContext(),"RewardPantallaCompleta");
            int entero=9;
            try{
                entero=Integer.parseInt(rewardPantallaCompleta);
            }catch (NumberFormatException x){
                entero=9;
            }
            Log.d("Locator", "DisplayInterstitialAd refrescart UnityAdsOK adxxzz  RewardPantallaCompleta fuente:"+donde+" premio:"+entero);
            Wallet wallet =new Wallet();
            wallet.add(getApplicationContext(), entero);
            JSONObject datos = new JSONObject();
            try {
                // The current balance is attached so analytics records the balance after the
                // credit.
                datos.put("saldo", wallet.getBalance(context));
            } catch (JSONException ex) {
            }
            com.amplitude.api.Amplitude.getInstance().logEvent(donde +"_onUserRewardedPantallaCompleta", datos);
        }
    }
    /**
     * Pays the rewarded-video reward only while "AutorizoRewardRewarded" is "si", clearing it
     * before paying so one video credits once. The amount is the stored "RewardWatchAVideo" parsed
     * as an int, defaulting to 10, e.g. "25" gives 25 and an unparsable value gives 10.
     */
    void grantRewardedVideoReward(String donde)
    {
        PreferencesStore prefsCommon=new PreferencesStore();
        if(prefsCommon.getComun(getApplicationContext(),"AutorizoRewardRewarded").equalsIgnoreCase("si")){
            prefsCommon.putComun(getApplicationContext(), "AutorizoRewardRewarded", "error");
            String rewardWatchAVideo= prefsCommon.getComun(getApplicationContext(),"RewardWatchAVideo");
            int entero=10;
            try{
                entero=Integer.parseInt(rewardWatchAVideo);
            }catch (NumberFormatException x){
                entero=10;
            }
            Log.d("Locator", "mostrarRewardedSiSePuede refrescart UnityAdsOK  RewardReward fuente:"+donde+" premio:"+entero);
            Wallet wallet =new Wallet();
            wallet.add(getApplicationContext(), entero);
            JSONObject datos = new JSONObject();
            try {
                datos.put("saldo", wallet.getBalance(context));
            } catch (JSONException ex) {
            }
            com.amplitude.api.Amplitude.getInstance().logEvent(donde +"_onUserRewarded", datos);
        }
    }

    /**
     * Builds a plain-text invitation from the stored personal code and its link and opens the
     * system share chooser. The text has two numbered steps, one with the link and one with the
     * short code. Any exception is only logged.
     */
    public void shareInvitation() {
        com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL_shareCodigoPersonal");
        PreferencesStore prefs=new PreferencesStore();
        String codigoemobi_corto =prefs.getComun(context,"CodigoPersonal_codigo") ;
        String codigo_dl_api = prefs.getComun(context,"CodigoPersonal_dl");
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            String subject=getString(R.string.invitacion_1);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            String txt= "";
            txt += "1) "+getString(R.string.invitacion_2)+" "+getString(R.string.invitacion_c)+"\n";
            txt +=codigo_dl_api+ " \n";
            txt +="2) "+getString(R.string.invitacion_3)+" " + codigoemobi_corto + " \n";
            txt +=getString(R.string.invitacion_4);
            Log.d("Locator", "ALMACENO INVITACION-" + ">"+txt);
            intent.putExtra(Intent.EXTRA_TEXT, txt);
            com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL_shareCodigoPersonal_muestroPL");
            // The chooser overload that takes an IntentSender exists from API 22, which is what ">
            // 21" selects; it lets MyBroadcastReceiver learn which share target was chosen.
            if (Build.VERSION.SDK_INT > 21) {
                // The PendingIntent is delivered to MyBroadcastReceiver when a share target is chosen.
                Log.d("Locator", "Build.VERSION.SDK_INT>21");
                // Request code 223344 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
                // share instead of creating a new one each time.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                        223344,
                        new Intent(getApplicationContext(), MyBroadcastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                startActivity(
                        Intent.createChooser(intent,
                                getString(R.string.invitacion_5),
                                pendingIntent.getIntentSender()));
            } else {
                Log.d("Locator", "Build.VERSION.SDK_INT<=21");
                Intent sendIntent = Intent.createChooser(intent, getString(R.string.invitacion_5));
                startActivity(sendIntent);
            }
        } catch (Exception e) {
            Log.d("Locator", "fallo shareInstall() estoyMostrandoAppExterna error");
        }
    }

    /**
     * Reports only whether the Unity interstitial placement is ready; the other networks are not
     * consulted.
     */
    public Boolean isAdReady()  {
        if(UnityAds.isReady(unityVideoPlacement)){
            Log.d("Locator", "UnityAdsOK Refrescart UnityAdsInterstitialListo SI" );
            return true;
        }else{
            Log.d("Locator", "UnityAdsOK Refrescart UnityAdsInterstitialListo NO" );
            return false;

        }
    }

    /**
     * Shows the Unity interstitial only when ready, otherwise it just logs. Any payment happens
     * later in onUnityAdsFinish.
     */
    public void showUnityInterstitial() {

        Log.d("Locator", "UnityAdsOK DisplayInterstitialAd INICIO" );
        if(UnityAds.isReady(unityVideoPlacement)){
            Log.d("Locator", "UnityAdsOK DisplayInterstitialAd SHOW" );
            UnityAds.show(this, unityVideoPlacement);
        }else{
            Log.d("Locator", "UnityAdsOK DisplayInterstitialAd NOT READY SHOW" );
        }

    }
    /**
     * Same as the interstitial variant but for the rewarded placement; the "ur" EventBus message
     * reaches it.
     */
    public void showUnityRewarded() {
        if(UnityAds.isReady(unityRewardedPlacement)){
            Log.d("Locator", "UnityAdsOK DisplayRewarded SHOW ok" );
            UnityAds.show(this, unityRewardedPlacement);
        }else{
            Log.d("Locator", "UnityAdsOK DisplayRewarded NOT READY SHOW" );
        }
    }
    /**
     * Readiness of any Unity placement refreshes the coin icon, which spins only when the rewarded
     * placement is ready.
     */
    @Override
    public void onUnityAdsReady(String playerId) {
        Log.d("Locator", "UnityAdsOK onUnityAdsReady :"+playerId);
        refreshAddCoinAndSaldo();
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        Log.d("Locator", "UnityAdsOK onUnityAdsError->"+error.toString()+"-->"+message);
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        Log.d("Locator", "UnityAdsOK onUnityAdsStart-->"+placementId);
    }

    /**
     * Picks the reward from the placement id alone; the grant methods then decide, through their
     * authorization flags, whether anything is paid.
     */
    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        Log.d("Locator", "UnityAdsOK onUnityAdsFinish-->"+placementId+" finishState->"+finishState.toString());
        if (placementId.equalsIgnoreCase(unityVideoPlacement)) {
            grantInterstitialReward("UnityAds");
        }
        if (placementId.equalsIgnoreCase(unityRewardedPlacement)) {
            grantRewardedVideoReward("UnityAds");

        }
    }
    /**
     * Shows and spins the coin-add icon only while the Unity rewarded placement is ready, and
     * rewrites the balance text from the Wallet. Called from onStart, onResume, Unity readiness
     * and the MAX rewarded callbacks.
     */
    void refreshAddCoinAndSaldo(){
        addCoinImage=(ImageView)findViewById(R.id.imageViewAdd);
        if(UnityAds.isReady(unityRewardedPlacement)){
            Log.d("Locator", "UnityAdsOK actualizarAddCoin IS READY" );
            addCoinImage.setVisibility(View.VISIBLE);
            Animation rotation;
            rotation= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
            addCoinImage.startAnimation(rotation);
        }else{
            Log.d("Locator", "UnityAdsOK DisplayRewarded NOT READY" );
            addCoinImage.setVisibility(View.GONE);
        }
        saldoText=(TextView)findViewById(R.id.saldo);
        if (saldoText != null) {
            Wallet wallet =new Wallet();
            saldoText.setText(String.valueOf(wallet.getBalance(getApplication().getBaseContext())));
        }
    }


    /**
     * Fetches Remote Config with the one-hour cache expiration. Listeners are bound to the
     * activity, so the Tasks API drops them when it stops. The View argument is not read.
     */
    public void FirebaseRemoteConfigFetchAndActivate(View view) {
        remoteConfig.fetch(fetchIntervalSeconds)
            .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("Locator", "RemoteConfig fetchAndActivate() task.isSuccessful");
                        // Values take effect only after activate completes, so the copy into
                        // preferences runs in the activate callback.
                        remoteConfig.activate().addOnCompleteListener(LocatorPL.this, new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> activateTask) {
                                updateContentWithFetchedValues2();
                            }
                        });
                    } else {
                        Log.d("Locator", "RemoteConfig fetchAndActivate() task.NOTSuccessful");
                        // A failed fetch still copies values, which are then the last activated
                        // ones or the XML defaults, so the preference keys are always filled.
                        updateContentWithFetchedValues2();
                    }
                }

            }).addOnFailureListener(this, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.d("Locator", "RemoteConfig fetchAndActivate() onFailure");
                                }
                            }
        ).addOnSuccessListener(this, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("Locator", "RemoteConfig fetchAndActivate() onSuccess");
            }
        });
    }

    /**
     * Only writes a log line; called when startup finds the user is not premium.
     */
    public void logAdsStart(){
        Log.d("Locator", "ADSx INICIO" );
    }

    // Called when the wizard fragment leaves screen 6 and returns to the main screen.
    public void goToStep(String message) {

        Log.d("Locator", "wizardLugaresFragment message:" + message);

        if (message.equalsIgnoreCase("2")) {

            Log.d("Locator", "ejecutarbarraEjecutar  barraDesdeFragment");

            final Handler handlerx = new Handler();
            int delayx = 1000; //milliseconds

            hideFragment("1");
            hideFragment("2");
            hideFragment("3");
            hideFragment("4");
            hideFragment("5");
            hideFragment("6");
            // Uses the show-only variant, which expects the map fragment to be tagged already.
            showExistingFragment("0", new MapFragment2());

            handlerx.postDelayed(new Runnable() {
                public void run() {
                    selectBottomBar("2");
                    handlerx.removeCallbacks(this);
                }
            }, delayx);

        }
    }

    /**
     * Shows a persistent snackbar listing the premium benefits, whose action logs the visit and
     * opens BillingActivity. showBillingAdIfDue falls back to it whenever a full BillingActivity
     * visit is not due.
     */
    public void showPremiumPromoDialog(){
        de.mateware.snacky.Snacky.Builder builder=de.mateware.snacky.Snacky.builder();
        builder.setBackgroundColor( Color.parseColor("#ffffff"));
        builder.setTextSize(11f);
        builder.setTextColor(Color.parseColor("#000000"));
        builder.setTextTypefaceStyle(1);
        builder.setText(getString( R.string.suscribase_a_premium)+"\n\n"+getString(R.string.eliminar_publicidad)+"\n"+getString(R.string.geovallas_ilimitadas)+"\n"+getString(R.string.historial_2_semanas));
        builder.setMaxLines(5);
        builder.centerText();
        builder.setActionText(getString(R.string.ver));

        builder.setActionTextColor(Color.parseColor("#ed0909"));
        builder.setActionTextSize(11f);
        builder.setActionTextTypefaceStyle(1);
        builder.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("na", "na");
                analytics.logEvent("pantalla_Billing", params);
                com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_Billing");
                startActivity(new Intent(LocatorPL.this, BillingActivity.class));
            }
        });
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setActivity(this);
        builder.setDuration(0);
        builder.build().show();
    }

    /**
     * AdMob rewarded-video callbacks, whose listener is set in initAdmobAds. Only the loaded event
     * is logged without further action.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdLoaded");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("Locator", "zzzxxx onAdOpened() Video");
        // Keeps background=false while the video covers the activity.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("background", false);
        editor.apply();
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdOpened");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoStarted");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdClosed");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewardedVideoAdClosed");
        // Reloads after close so the next request can find a video loaded.
        loadAdmobRewardedVideo();
    }

    /**
     * Adds 5 to the "puntos" counter in LOCATOR prefs (e.g. 12 becomes 17) using commit, which
     * writes synchronously. It then asks the Wallet grant to pay, which happens only if its flag
     * is "si". The two counters are separate.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewarded");
        Log.d("intentAvisos", "intentAvisos Locator_AD_onRewarded");
        SharedPreferences prefs = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Integer estoyEnPuntos = prefs.getInt("puntos", 0);
        estoyEnPuntos = estoyEnPuntos + 5;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("puntos", estoyEnPuntos);
        editor.commit();
        grantRewardedVideoReward("ADMOB");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d("intentAvisos", " mostrarRewardedSiSePuede intentAvisos Locator_AD_onRewardedVideoAdFailedToLoad" + i);
    }

    @Override
    public void onRewardedVideoCompleted() {
        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_onRewardedVideoCompleted");
    }

    /**
     * Opens group chat. With more than two members in the active group it opens the dialog list.
     * Otherwise it opens a direct room whose name is built from the sorted member list. The room
     * is handed over through the "salaActiva" preference.
     */
    void openChat(){
        Log.d("Locator", " ChatMostrar LocatorPL FlujoPL ejecutarbarra BARRAE DialogsActivity");
        GroupStore groupStore = new GroupStore();
        String ga=groupStore.getActiveGroup(context);
        Integer miembros=groupStore.countMembers(context,ga );
        if(miembros>2){
            Log.d("Locator", " ChatMostrar +2miembros:"+miembros);
            Intent intent = new Intent(context, DialogsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }else {
            Log.d("Locator", " ChatMostrar 2<=miembros:"+miembros);
            // Read all members and sort them to build the room name
            ArrayList<String> listaMiembros = new ArrayList<>();
            PreferencesStore prefsCommon = new PreferencesStore();

            String idgrupo = prefsCommon.getGrupoActivo(context);

            String miembrosG = new GroupStore().getMembers(context, idgrupo);

            // Splitting an empty member string gives one empty entry, so the room name becomes
            // "sala__<group>__".
            for (int i = 0; i < miembrosG.split(",").length; i++) {
                listaMiembros.add(miembrosG.split(",")[i]);
            }
            // The sort ignores case, e.g. "Zoe,ana" sorts to ana then Zoe.
            Collections.sort(listaMiembros, new Comparator<String>() {
                @Override
                public int compare(String name1, String name2) {
                    return name1.compareToIgnoreCase(name2);
                }
            });

            String listaMiembroOrdenadaSalaMiembro = "";

            for (Integer i = 0; i < listaMiembros.size(); i++) {
                Log.d("elegirM", " ChatMostrar  ORDENADO miembros->" + i + "->" + listaMiembros.get(i));
                if (i == 0) {
                    listaMiembroOrdenadaSalaMiembro = listaMiembros.get(i);
                } else {
                    listaMiembroOrdenadaSalaMiembro = listaMiembroOrdenadaSalaMiembro + "_" + listaMiembros.get(i);
                }

            }
            // Example: group g1 with members ana and Zoe gives "sala__g1__ana_Zoe".
            String salaDeLosUnicos2 = "sala__" + idgrupo + "__" + listaMiembroOrdenadaSalaMiembro;
            Log.d("Locator", " ChatMostrar LocatorPL FlujoPL salaDeLosUnicos2-->" + salaDeLosUnicos2);


            prefsCommon.putComun(context, "salaActiva", salaDeLosUnicos2);
            Intent intent = new Intent(context, MessagesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Shows page N through the fragment tagged "fragment"+N. The first call adds the passed
     * instance. Later calls show the existing one and discard the new instance. So each page keeps
     * one instance, and state is retained while the page is hidden. Callers must hide the other
     * pages themselves.
     */
    public void showFragment(String pageNumber, Fragment fragment) {


        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            Fragment fragment1 = manager.findFragmentByTag("fragment" + pageNumber);
            if (fragment1 == null) {
                // fragment not added yet, create it.
                Log.d("Locator", "ejecutarbarraEjecutar  MapFragment porfi ADD " + pageNumber);
                FragmentTransaction ft = manager.beginTransaction();
                if (ft != null) {
                    // Adding uses commitAllowingStateLoss, so it does not throw if state has
                    // already been saved; showing an existing page uses plain commit.
                    ft.add(R.id.content_main, fragment, "fragment" + pageNumber).commitAllowingStateLoss();
                }
            } else {
                Log.d("Locator", "ejecutarbarraEjecutar  MapFragment porfi SHOW " + pageNumber);

                if (manager != null) {
                    FragmentTransaction ft = manager.beginTransaction();
                    if (ft != null) {
                        FragmentManager fm = getSupportFragmentManager();
                        ft.show(fm.findFragmentByTag("fragment" + pageNumber)).commit();
                    }
                }
            }
        }
    }

    /**
     * Shows the fragment already tagged for this page and ignores the fragment argument; the tag
     * must exist.
     */
    public void showExistingFragment(String pageNumber, Fragment fragment) {
        Log.d("Locator", "ejecutarbarraEjecutar  MapFragment porfi SHOW " + pageNumber);

        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            FragmentTransaction ft = manager.beginTransaction();
            if (ft != null) {
                FragmentManager fm = manager;
                ft.show(fm.findFragmentByTag("fragment" + pageNumber)).commit();
            }
        }
    }

    /**
     * Hides page N if its fragment was ever added; a page never created is only logged, so callers
     * can hide every page without checking.
     */
    public void hideFragment(String pageNumber) {

        FragmentManager manager = getSupportFragmentManager();
        if (manager != null) {
            Fragment fragment1 = manager.findFragmentByTag("fragment" + pageNumber);
            if (fragment1 == null) {
                Log.d("Locator", "ejecutarbarraEjecutar  MapFragment porfi HIDE NULL fragment" + pageNumber);
            } else {
                Log.d("Locator", "ejecutarbarraEjecutar  MapFragment porfi HIDE fragment" + pageNumber);

                if (manager != null) {
                    FragmentTransaction ft = manager.beginTransaction();
                    if (ft != null) {
                        FragmentManager fm = manager;
                        ft.hide(fm.findFragmentByTag("fragment" + pageNumber)).commit();

                    }
                }

            }
        }
    }

    /**
     * Prepares and shows or hides the in-app promo image and returns whether the caller may count
     * it as shown. It returns false when any of the three views is missing. When the user is
     * premium, nothing is shown but true is returned, so showPromoOrReviewPrompt records the time
     * and waits another day.
     */
    Boolean showPromoGif(Boolean mostrar){
        Log.d("Locator", " misads PromoGif INICIO");
        Boolean todook=true;
        Button buttonPromoGifCerrar =(Button)findViewById(R.id.buttonPromoGifCerrar);
        ImageView imageViewPromoGif=(ImageView)findViewById(R.id.imageViewPromoGif);
        LinearLayout PromoGif=(LinearLayout) findViewById(R.id.PromoGif);
        if (buttonPromoGifCerrar==null){
            todook=false;
        }
        if (imageViewPromoGif==null){
            todook=false;
        }
        if (PromoGif==null){
            todook=false;
        }

        SharedPreferences getPremium = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Boolean premium = getPremium.getBoolean("premium", false);
        if(premium){
            todook=false;
        }

        if(todook){
            Log.d("Locator", " misads PromoGif todook muestro");
            // The close button calls this method with false, which hides the promo.
            buttonPromoGifCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPromoGif(false);
                }
            });
            // The image and its container open the same store page, through the store app first
            // and the web page if no activity handles the market URI.
            imageViewPromoGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.emobi.game.word.hangman")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=app.emobi.game.word.hangman")));
                    }
                }
            });
            PromoGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=app.emobi.game.word.hangman")));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=app.emobi.game.word.hangman")));
                    }
                }
            });
            // The image asset follows the device language: Spanish or English.
            Boolean esIdiomaCastellano = Locale.getDefault().getLanguage().equalsIgnoreCase("es");
            if (esIdiomaCastellano){
                Glide.with(context)
                        .load(R.drawable.mrec300x250es)
                        .into(imageViewPromoGif);
            }else{
                Glide.with(context)
                        .load(R.drawable.mrec300x250en)
                        .into(imageViewPromoGif);
            }

            // Brought to front so the promo draws above the page fragments.
            imageViewPromoGif.bringToFront();
            PromoGif.bringToFront();
            if (mostrar){
                PromoGif.setVisibility(View.VISIBLE);

            }else {
                PromoGif.setVisibility(View.GONE);

            }
        }else{
            Log.d("Locator", " misads PromoGif todook mal no muestro");
        }
        if(premium){
            todook=true;
        }
        return todook;
    }
    /**
     * Shows the promo at most once per day, tracked by "ultimaAdg" in LOCATOR_PREFS with -1
     * meaning never. In the remaining time it hands over to the rating library. Example: a promo
     * 23 hours ago is not yet more than one day old, so the rating path runs.
     */
    public void showPromoOrReviewPrompt() {

        Log.d("Locator","misads ENTRO a misadsGif()");
        SharedPreferences prefsLOCATOR_PREFS = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        Long ultimaAdg = prefsLOCATOR_PREFS.getLong("ultimaAdg", -1);
        Date fechaHoy=new Date();
        if ((fechaHoy.getTime() - ultimaAdg)> TimeUnit.DAYS.toMillis(1) || ultimaAdg==-1){
            Boolean todook = showPromoGif(true);
            // The time is saved only when showPromoGif returns true, so missing views make the
            // promo retry on the next call.
            if (todook){
                Log.d("Locator","misads misadsGif-> MUESTRO GIF");
                com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_PROMO_GIF");
                SharedPreferences.Editor editor = prefsLOCATOR_PREFS.edit();
                editor.putLong("ultimaAdg",fechaHoy.getTime());
                editor.commit();
            }else{
                Log.d("Locator","misads misadsGif-> NO MUESTRO GIF todook=false");
            }
        } else{

            // Rating prompt
            hotchemi.android.rate.AppRate appRate = hotchemi.android.rate.AppRate.with(this);
            // Rating conditions: at least 2 days since install, at least 3 launches, and a 2-day
            // wait after "later"; monitor records this launch before the check.
            appRate.setInstallDays(2);
            appRate.setLaunchTimes(3);
            appRate.setRemindInterval(2);
            appRate.setShowLaterButton(true);
            appRate.setDebug(false);
            appRate.setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                @Override
                public void onClickButton(int which) {
                    Log.d("misads Kalificacion", Integer.toString(which));
                    // The codes match DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
                    // BUTTON_NEUTRAL, logged as rate now, no and later.
                    if(which==-1){
                        com.amplitude.api.Amplitude.getInstance().logEvent("AskReviewActivity_AppRate_ValorarAhora");
                    }
                    if(which==-2){
                        com.amplitude.api.Amplitude.getInstance().logEvent("AskReviewActivity_AppRate_No");
                    }
                    if(which==-3){
                        com.amplitude.api.Amplitude.getInstance().logEvent("AskReviewActivity_AppRate_Postergar");
                    }
                }
            });
            appRate.monitor();
            hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(this);
            Log.d("Locator","misads misadsGif-> NO MUESTRO NADA  T desde ultima ms:"+(fechaHoy.getTime() - ultimaAdg));

        }
    }
    /**
     * Chooses between a full BillingActivity visit and the premium snackbar using "ultimaAd" in
     * LOCATOR_PREFS. The very first call only stores the time. Later calls open BillingActivity if
     * more than 10 minutes have passed, and otherwise show the snackbar.
     */
    public void showBillingAdIfDue(String donde) {
        Log.d("Locator", "misads ENTRO a misads()");
        SharedPreferences prefsLOCATOR_PREFS = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        Long ultimaAd = prefsLOCATOR_PREFS.getLong("ultimaAd", -1);
        Date fechaHoy=new Date();


        // For "billingActivity" the stored time is replaced by now plus 11 minutes, so now minus
        // it is minus 11 minutes. That is never over 10 and never -1, so this caller always gets
        // the snackbar.
        if(donde.equalsIgnoreCase("billingActivity")){
            ultimaAd= (fechaHoy.getTime()+TimeUnit.MINUTES.toMillis(10))+TimeUnit.MINUTES.toMillis(1);
        }
        if ((fechaHoy.getTime() - ultimaAd)>TimeUnit.MINUTES.toMillis(10) || ultimaAd==-1){
            if(ultimaAd==-1){
                Log.d("Locator","misads -> ultimaAd == -1");

            }else{

                Log.d("Locator","misads -> BillingActivity");
                com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_BillingActivity_PROMO_PREMIUM");
                startActivity(new Intent(getApplication().getBaseContext(), BillingActivity.class));
            }
            // The time is stored both for the first call and after opening BillingActivity, so the
            // 10-minute wait counts from then.
            SharedPreferences.Editor editor = prefsLOCATOR_PREFS.edit();
            editor.putLong("ultimaAd",fechaHoy.getTime());
            editor.commit();

        } else{
            Log.d("Locator","misads -> choco");
            showPremiumPromoDialog();
        }

    }

    /**
     * Shows one full-screen ad, trying AdMob, then Unity, then MAX, and shows the premium snackbar
     * when none is available. The flag set first authorizes one interstitial reward for whichever
     * network shows. If nothing shows, the flag stays "si", and onStop reads that flag.
     */
    void showInterstitialIfPossible() {
        Log.d("Locator", "mostrarInterstitialSiSePuede INICIO");
        new PreferencesStore().putComun(getApplicationContext(), "AutorizoRewardInterstitial", "si");
        Boolean todook=false;
        if (admobInterstitial != null) {
            if (admobInterstitial.isLoaded()) {
                Log.d("Locator", "mostrarInterstitialSiSePuede ADMOB MUESTRO");
                com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_2_ADMOB");
                admobInterstitial.show();
                admobInterstitial.loadAd(new AdRequest.Builder().build());
            }
            else {
                Log.d("Locator", "mostrarInterstitialSiSePuede ADMOB NOT LOADED");
                // A load is requested when AdMob is not ready, so a later call may find it loaded.
                admobInterstitial.loadAd(new AdRequest.Builder().build());
                todook=true;
            }
        } else {
            Log.d("Locator", "mostrarInterstitialSiSePuede ADMOB NULL");
            todook=true;
        }

        if (todook){

            if (UnityAds.isReady(unityVideoPlacement)) {
                Log.d("Locator", "mostrarInterstitialSiSePuede UNITY MUESTRO");
                com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_2_UnityAds");
                UnityAds.show(this, unityVideoPlacement);
                todook=false;

            }else {
                Log.d("Locator", "mostrarInterstitialSiSePuede UNITY NOT READY");
                todook=true;
            }

        }
        if (todook){
            if (interstitialAd != null) {
                if (interstitialAd.isReady()) {
                    Log.d("Locator", "mostrarInterstitialSiSePuede APPLOVIN MUESTRO");
                    interstitialAd.showAd();
                    todook=false;
                } else {
                    Log.d("Locator", "mostrarInterstitialSiSePuede APPLOVIN NOT LOADED");
                    Log.d("Locator", "mostrarInterstitialSiSePuede MUESTRO BILLINGACTIVITY");
                    showBillingAdIfDue("billingActivity");
                }
            } else {
                showBillingAdIfDue("billingActivity");
            }
        }
    }
    /**
     * Shows a rewarded video from AdMob if one is loaded, otherwise from Unity. If neither is
     * ready, it clears "AutorizoRewardRewarded" so no later callback pays, and tells the user
     * there is no video.
     */
    void showRewardedIfPossible(){

        Boolean todook=false;
        if (admobRewardedVideo == null) {
            Log.d("Locator", "mostrarRewardedSiSePuede REWARDED ADMOB NULL");
            todook=true;
        } else {
            if (admobRewardedVideo.isLoaded()) {
                Log.d("Locator", "mostrarRewardedSiSePuede REWARDED ADMOB SHOW");
                com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_RewardShow");
                admobRewardedVideo.show();
                todook=false;
            } else {
                Log.d("Locator", "mostrarRewardedSiSePuede REWARDED ADMOB NOT READY");
                todook=true;
                // A new AdMob load is requested before falling through to Unity.
                loadAdmobRewardedVideo();
                com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_NotLoaded");
            }
        }


        if (todook){
            if (UnityAds.isReady(unityRewardedPlacement)) {
                Log.d("Locator", "mostrarRewardedSiSePuede REWARDED UNITY SHOW");
                UnityAds.show(this, unityRewardedPlacement);

            }else {
                Log.d("Locator", "mostrarRewardedSiSePuede UNITY NOT READY");
                new PreferencesStore().putComun(getApplicationContext(), "AutorizoRewardRewarded", "error");
                Log.d("Locator", "UnityAdsOK DisplayRewarded NOT READY SHOW");
                es.dmoral.toasty.Toasty.info(context, getString(R.string.No_video_to_show), 1,true).show();
            }

        }
    }

    /**
     * Posts the ongoing "running" notification with id 200975. Repeated calls replace it instead
     * of stacking. Tapping it opens SplashActivity with extra tipo=chat.
     */
    public void showRunningNotification(){
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("tipo","chat");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build a back stack so the notification opens the activity on top of it
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel is required. "channel-02" is created with minimum importance
        // and no lights or vibration; creating an existing channel id again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Locator", "noti8 Es A8 ");
            int importance = NotificationManager.IMPORTANCE_MIN;

            NotificationChannel mChannel = new NotificationChannel(  "channel-02", "Channel", importance);

            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);


            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel-02")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Family Locator")
                    .setContentText(getString(R.string.is_running))
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent);

            Date now = new Date();
            builder.setContentIntent(resultPendingIntent);
            notificationManager.notify( 200975,builder.build());
            Log.d("Locator", "noti8 sendNotification( NOTIFICO!!!");
        }else{


            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this )
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Family Locator")
                    .setContentText(getString(R.string.is_running))
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setContentIntent(pendingIntent );

            Date now = new Date();
            notificationManager.notify( 200975,builder.build());
            Log.d("Locator", "noti8 sendNotification( NOTIFICO!!!");
        }

    }
    /**
     * Posts a runnable that reschedules itself and advances a step counter on each run. Timeline:
     * 2000 ms step 1 (weekly premium check, AdMob); 4000 ms step 2 (Unity, AppLovin, banner
     * visibility); 4250, 4500 and 4750 ms steps 3 to 5, which only log; 5000 ms step 6 stops.
     */
    public void startStartupSequence()
    {
        Log.d("Locator","lanzarHandler()->LocationUpdatesService" );
        showRunningNotification();
        Log.d("Locator", "contador:onCreate 10 FIN ");
        int startupDelay = 2000;
        final Handler startupHandler = new Handler();
        Log.d("Locator", "contador:Runnable 1");
        startupHandler.postDelayed(new Runnable() {
            // The counter lives in the runnable, so each startStartupSequence call gets its own
            // sequence starting at 0.
            volatile int step = 0;

            @Override
            public void run() {
                Log.d("Locator", "contador:" + step);
                step++;
                Log.d("Locator", "contador:Runnable X contador:" + step);
                switch (step) {
                    case 1:
                        Log.d("Locator", "contador:uno" + step);
                        checkWeeklyPremiumVerification();
                        initAdmobAds();
                        startupHandler.postDelayed(this, 2000);

                        break;
                    case 2:
                        Log.d("Locator", "contador:dos" + step);
                        initUnityAds();
                        // AppLovin is set up for the MAX mediation provider before initialization;
                        // the banner, interstitial and rewarded ads are loaded only in the
                        // initialization callback, once the SDK can serve them.
                        AppLovinSdk.getInstance(getApplicationContext()).setMediationProvider( "max" );
                        AppLovinSdk.getInstance(getApplicationContext()).getSettings().setVerboseLogging( false );
                        AppLovinSdk.initializeSdk(getApplicationContext(),
                                new AppLovinSdk.SdkInitializationListener() {
                                    @Override
                                    public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                                        // AppLovin SDK is initialized, start loading ads
                                        Log.d("Locator","MaxAd onSdkInitialized" );
                                        loadMaxBanner();
                                        loadMaxInterstitial();
                                        loadMaxRewarded();

                                    }
                                });
                        SharedPreferences getPremium = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                        Boolean premium = getPremium.getBoolean("premium", false);
                        ViewGroup mAdView = findViewById(R.id.adView);
                        RelativeLayout madBanner =(MaxAdView) findViewById(R.id.maxmax);

                        promoLayout=(LinearLayout)findViewById(R.id.mipromo2);

                        // Premium users get all banner and promo areas hidden here; the same
                        // premium check runs again in onResume and in the intentAvisos receiver.
                        if(premium){
                            mAdView.setVisibility(View.GONE);
                            madBanner.setVisibility(View.GONE);
                            promoLayout.setVisibility(View.GONE);
                        }else{
                            promoLayout.setVisibility(View.VISIBLE);
                            mAdView.setVisibility(View.VISIBLE);
                            madBanner.setVisibility(View.VISIBLE);
                            logAdsStart();
                        }

                        startupHandler.postDelayed(this, 250);
                        break;

                    case 3:
                        Log.d("Locator", "contador:tres"+step);
                        startupHandler.postDelayed(this, 250);
                        break;

                    case 4:
                        Log.d("Locator", "contador:cuatro"+step);
                        startupHandler.postDelayed(this, 250);
                        break;
                    case 5:
                        Log.d("Locator", "contador:cinco"+step);
                        startupHandler.postDelayed(this, 250);
                        break;
                    case 6:
                        Log.d("Locator", "contador:seis"+step);
                        startupHandler.removeCallbacks(this);
                        break;
                }
            }
        }, startupDelay);

    }

    /**
     * Loads the MAX adaptive banner in R.id.maxmax with this activity as listener, so its events
     * share the activity-level MAX callbacks with the interstitial.
     */
    void loadMaxBanner() {
        Log.d("Locator", "MaxAd loadAd");
        maxBannerView = (MaxAdView) findViewById(R.id.maxmax);
        maxBannerView.setExtraParameter("adaptive_banner", "true");
        maxBannerView.setListener(this);
        maxBannerView.loadAd();
    }

    /**
     * Creates and loads the MAX interstitial; its events arrive at the activity-level MAX
     * callbacks, keyed by ad unit id.
     */
    void loadMaxInterstitial() {
        interstitialAd = new MaxInterstitialAd("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID", this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    /**
     * Sets up the MAX rewarded ad with its own listener. Most callbacks refresh the coin icon, and
     * the ad is reloaded when it is displayed or hidden, so one is prepared for the next request.
     */
    void loadMaxRewarded() {
        maxRewardedAd = MaxRewardedAd.getInstance("YOUR_MAX_REWARDED_AD_UNIT_ID", this);
        maxRewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdClicked(MaxAd ad) {
                Log.d("Locator", "MaxRewardedAd*** onAdClicked");
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, int errorCode) {
                Log.d("Locator", "MaxRewardedAd*** onAdDisplayFailed");
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.d("Locator", "MaxRewardedAd*** onAdDisplayed");
                refreshAddCoinAndSaldo();
                maxRewardedAd.loadAd();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Log.d("Locator", "MaxRewardedAd*** onAdHidden");
                refreshAddCoinAndSaldo();
                maxRewardedAd.loadAd();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, int errorCode) {
                Log.d("Locator", "MaxRewardedAd*** onAdLoadFailed retryAttemptRewarded:" + retryAttemptRewarded);
                refreshAddCoinAndSaldo();
                retryAttemptRewarded++;
                // Exponential backoff, capped at 64 seconds
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, retryAttemptRewarded)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        maxRewardedAd.loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                Log.d("Locator", "MaxRewardedAd*** onAdLoaded");
                // A successful load resets the delay to start again at 2 s.
                retryAttemptRewarded = 0;
                refreshAddCoinAndSaldo();
            }

            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                Log.d("Locator", "MaxRewardedAd*** onRewardedVideoCompleted");
            }

            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                Log.d("Locator", "MaxRewardedAd*** onRewardedVideoStarted");
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                // Pays through the rewarded-video flag, then requests a MAX interstitial load.
                grantRewardedVideoReward("MaxAd");
                interstitialAd.loadAd();
                Log.d("Locator", "MaxRewardedAd*** onUserRewarded-->" + reward.getLabel() + "-->" + reward.getAmount());
            }
        });
        maxRewardedAd.loadAd();
    }

    /**
     * Polls the stored group list "lg" every second until it is no longer empty or "error". Then
     * it hides the solo panel, shows the chat and feedback buttons, and shows a welcome
     * notification. Started after a personal code arrives. Any earlier poll is cancelled first, so
     * only one runs.
     */
    void waitForGroupHandler() {
        final EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        int delay = 1000;
        handler.postDelayed(new Runnable() {
            public void run() {
                PreferencesStore prefsPersonal = new PreferencesStore();
                String ga = prefsPersonal.getComun(LocatorPL.this, "lg");
                if (ga.equalsIgnoreCase("") || ga.equalsIgnoreCase("error")) {
                    Log.d("Locator", "CodigoPersonal handlerusuariosolo SIN GRUPO");
                    // The same runnable is re-posted on the shared handler, so onDestroy's
                    // removeCallbacksAndMessages stops the polling.
                    handler.postDelayed(this, 1000);
                } else {
                    Log.d("Locator", "CodigoPersonal handlerusuariosolo CON GRUPO");
                    // The panel switch and welcome notification happen only if the panel view has
                    // been looked up.
                    if (usuarioSoloLayout != null) {
                        usuarioSoloLayout.setVisibility(View.GONE);

                        if (chatFab != null) {
                            chatFab.show();
                        }
                        if (feedbackFab != null) {
                            feedbackFab.show();
                        }
                        emobiApiHelper.showSplashNotificationIfEnabled(getApplicationContext(), getString(R.string.welcome_to_my_group), getString(R.string.welcome_to_my_group), "handlerusuariosolo");
                    }
                    handler.removeCallbacks(this);
                }
                // Runs on every tick, so the panel and buttons follow the stored state while
                // waiting.
                updateUsuarioSoloVisibility();
            }
        }, delay);
    }

    /**
     * Makes the solo panel and floating buttons match the stored group state, and returns true
     * when the user has no group. The menu handlers use that true to show the "no group" toast
     * instead of opening group screens. Without a group, the panel is shown only if a personal
     * code exists.
     */
    Boolean updateUsuarioSoloVisibility() {
        Boolean result=true;

        PreferencesStore prefsPersonal = new PreferencesStore();
        String ga = prefsPersonal.getComun(context, "lg");
        if (ga.equalsIgnoreCase("") || ga.equalsIgnoreCase("error")) {
            String codigopersonal_codigo=prefsPersonal.getComun(context, "CodigoPersonal_codigo");
            if (codigopersonal_codigo.equalsIgnoreCase("error")){
                Log.d("Locator", "CodigoPersonal setUsuariosoloMostrar no");
            }else {

                if (usuarioSoloLayout!=null){
                    Log.d("Locator", "CodigoPersonal setUsuariosoloMostrar si");
                    usuarioSoloLayout.setVisibility(View.VISIBLE);
                    if (chatFab != null) {
                        chatFab.hide();
                    }
                    if (feedbackFab != null) {
                        feedbackFab.hide();
                    }
                }else{
                    Log.d("Locator", "CodigoPersonal setUsuariosoloMostrar si null");
                }
            }
        } else {
            result=false;
            if (usuarioSoloLayout != null) {
                usuarioSoloLayout.setVisibility(View.GONE);
                if (feedbackFab != null) {
                    feedbackFab.show();
                }
                if (chatFab != null) {
                    chatFab.show();
                }
            }
        }
        return result;
    }

    /**
     * Brings the screen up to date with stored state every time it returns to the foreground:
     * buttons, balance, title, personal code, premium views and the background flag. It also
     * consumes the auto-refresh flag and handles a geofence-suggestion intent.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Locator", " LocatorPL MaxRewardedAd*** porfi zzzxxx refrescart onResume()");
        PreferencesStore prefsPreferences = new PreferencesStore();
        String lg = prefsPreferences.getComun(this, "lg");
        if (!lg.equalsIgnoreCase("") && !lg.equalsIgnoreCase("error")) {
            if (chatFab != null) {
                chatFab.show();
            }
            if (feedbackFab != null) {
                feedbackFab.show();
            }
        } else {
            if (chatFab != null) {
                chatFab.hide();
            }
            if (feedbackFab != null) {
                feedbackFab.hide();
            }
        }
        Wallet wallet=new Wallet();

        // "error" means no balance change is pending; otherwise the new balance is shown and the
        // change marker cleared.
        if(wallet.getLastChange(getApplication().getBaseContext()).equalsIgnoreCase("error")){

        }else {
            saldoText = (TextView) findViewById(R.id.saldo);

            saldoText.setText(String.valueOf(wallet.getBalance(getApplication().getBaseContext())));
            wallet.clearLastChange(getApplication().getBaseContext());
        }
        refreshAddCoinAndSaldo();
        updateToolbarTitle();

        // Runs the group and personal-code state logic on every resume, so code confirmation,
        // permission checks and the wizard are re-evaluated.
        updatePersonalCodeView(getApplication().getBaseContext(), (LinearLayout) findViewById(R.id.usuariosolo), (TextView) findViewById(R.id.codigopersonal));

        SharedPreferences getPremium = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Boolean premium = getPremium.getBoolean("premium", false);

        AdView mAdView = findViewById(R.id.adView);
        usuarioSoloLayout=(LinearLayout)findViewById(R.id.usuariosolo);
        promoLayout=(LinearLayout)findViewById(R.id.mipromo2);
        billeteraLayout=(LinearLayout)findViewById(R.id.billetera);

        if(premium){
            Log.d("Locator", "zzzxxx onResume() es premium");
            mAdView.setVisibility(View.GONE);
            promoLayout.setVisibility(View.GONE);
            billeteraLayout.setVisibility(View.GONE);
        }else{
            Log.d("Locator", "zzzxxx onResume() NO es premium");
            promoLayout.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.VISIBLE);
            billeteraLayout.setVisibility(View.VISIBLE);
        }


        SharedPreferences prefs = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the foreground state is stored before anything reads it.
        editor.putBoolean("background", false);
        editor.commit();

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        // A one-shot flag set in onCreate and in onStop when the user left the app other than for
        // an ad. It is cleared here before the refresh event is posted, so one return triggers one
        // refresh. On first start, onCreate sets it and the first onResume consumes it.
        if(prefsPreferences.getComun(getApplicationContext(),"AutorizoRefrescoAutomatico").equalsIgnoreCase("si")) {
            prefsPreferences.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
            Log.d("Locator", " refrescart llamo a  RefrescoAccionRefrescar() desde onResume por Usuario que vuelve a app AUTOMATICO");
            EventBus.getDefault().post(new StringPair( "RefrescoPorVueltaAApp", ""));
        }

        Bundle extras = getIntent().getExtras();

        // Intents carrying "ordenBarra" were already routed to a page by onCreate.
        if (extras != null && extras.getString("ordenBarra") != null) {
            // Opened from a notification
        } else {

            // Only the "user" subtype handles the geofence-suggestion coordinates.
            if (UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()).equalsIgnoreCase("user")) {
                if (extras != null && extras.getString("lat") != null && extras.getString("lng") != null) {
                    String latitud = extras.getString("lat");

                    String longitud = extras.getString("lng");
                    Log.d("Locator", "zzzxxx lat:" + latitud);
                    Log.d("Locator", "zzzxxx lng:" + longitud);

                    SharedPreferences prefsx = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                    String latP = prefsx.getString("latP", "error");
                    String lngP = prefsx.getString("lngP", "error");



                    // onResume runs again with the same intent, so the last coordinates are stored
                    // in latP and lngP. Identical ones are ignored, which keeps the places page
                    // from reopening on every resume.
                    if (latP.equalsIgnoreCase(latitud) && lngP.equalsIgnoreCase(longitud)) {
                        Log.d("Locator", "zzzxxx NO LLAMO A FRAGMENT POR LAT LNG REPETIDA");
                    } else {
                        Log.d("Locator", "zzzxxx SI LLAMO A FRAGMENT");

                        SharedPreferences prefs5 = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor5 = prefs5.edit();
                        editor5.putString("lngP", longitud);
                        editor5.apply();

                        editor5.putString("latP", latitud);
                        editor5.apply();

                        Bundle params = new Bundle();
                        params.putString("na", "na");
                        analytics.logEvent("click_noti_sugerencia_geovalla", params);

                        com.amplitude.api.Amplitude.getInstance().logEvent("click_noti_sugerencia_geovalla");
                        params.putString("na", "na");
                        analytics.logEvent("pantalla_places", params);

                        com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_places");
                        analytics.setCurrentScreen(this, "places", null);

                        PlacesFragment2 fragment = new PlacesFragment2();

                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putString("lat", latitud);
                        bundle.putString("lng", longitud);
                        fragment.setArguments(bundle);
                        // replace removes the fragments in content_main, including the tagged
                        // pages. A later showFragment therefore finds no tag and adds a new
                        // instance.
                        transaction.replace(R.id.content_main, fragment);
                        transaction.commit();
                    }
                } else {
                    Log.d("Locator", "zzzxxx extras es null en algun caso");
                }
            } else {
                Log.d("Locator", "zzzxxx usuario no es subtype USER");
            }
        }
    }

    /**
     * Hides the settings overflow item on every menu preparation; settings are reached from the
     * drawer instead.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_settings);
        Log.d("Locator", "Overflow Menu  onPrepareOptionsMenu");
        item.setVisible(false);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d("Locator", "Overflow Menu  onOptionsItemSelected id:" + id);

        // updateUsuarioSoloVisibility also refreshes the panel; its true result means no group, so
        // only a toast is shown.
        if (id == R.id.action_cambiar_grupo) {

            Boolean term;
            term=updateUsuarioSoloVisibility();
            if (term) {
                es.dmoral.toasty.Toasty.info(context, context.getString(R.string.no_group), 1,true).show();
            } else {

                com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL->GruposPLActivity");
                startActivity(new Intent(getApplication().getBaseContext(), GruposPLActivity.class));
            }
        }

        // Same no-group check as above; with a group, openAddMember decides whether the code is
        // fresh enough to show.
        if (id == R.id.action_agregar_usuario) {
            Log.d("Locator", "FlujoPL oprime boton  buttonAddNewMember");
            Boolean term;
            com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL->CodePLActivity");
            term=updateUsuarioSoloVisibility();
            if (term) {
                es.dmoral.toasty.Toasty.info(context, context.getString(R.string.no_group), 1,true).show();
            } else {

                openAddMember();
            }
        }
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes an open drawer and otherwise does the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        Bundle params = new Bundle();
        params.putString("na", "na");
        analytics.logEvent("Locator_onBackPressed", params);

        com.amplitude.api.Amplitude.getInstance().logEvent("Locator_onBackPressed");

        DrawerLayout drawer = (DrawerLayout)findViewById( R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Handles the buttons registered in onCreate, by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Hides the solo panel only until the next visibility update; nothing is stored.
        if (id == R.id.buttoncerrarsolo) {
            if (usuarioSoloLayout != null) {
                Log.d("Locator", "CodigoPersonal cerrar");
                usuarioSoloLayout.setVisibility(View.GONE);
                if (chatFab != null) {
                    chatFab.show();
                }
                if (feedbackFab != null) {
                    feedbackFab.show();
                }
            } else {
                Log.d("Locator", "CodigoPersonal cerrar null");
            }
        }
        if (id == R.id.buttonayudawsp) {
            com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL_HelpWhatsapp");
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://api.whatsapp.com/send?phone=+15550000000&text=Hi%20Hola%20id%20"
                            + UserPrefs.getInstance().getUserId(getApplicationContext()))));
        }
        // Sends the user to join a group and clears the auto-refresh flag, so coming back from
        // that screen does not trigger the resume refresh.
        if (id == R.id.buttonVerVideoCancelx) {
            Intent intent = new Intent(this, SinGruposActivity.class);
            intent.putExtra("operacion", "join");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intent);
            new PreferencesStore().putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
        }
        if (id == R.id.buttonShareCodigoPersonal) {
            shareInvitation();
        }
        if (id == R.id.buttonVerVideoCancel) {
            com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL_buttonVerVideoCancel");
            promo3Layout = (LinearLayout) findViewById(R.id.mipromo3);
            promo3Layout.setVisibility(View.GONE);
        }
        // The rewarded offer closes before the ad is requested.
        if (id == R.id.buttonVerVideo) {
            com.amplitude.api.Amplitude.getInstance().logEvent("LocatorPL_buttonVerVideo");
            promo3Layout = (LinearLayout) findViewById(R.id.mipromo3);
            promo3Layout.setVisibility(View.GONE);
            Log.d("Locator", "UnityAdsOK llamo mostrarRewardedSiSePuede() dde buttonVerVideo");
            showRewardedIfPossible();
        }
    }

    /**
     * Opens the group-code screen when the active group's stored code is valid. Its issue time is
     * parsed and compared with the two-day limit. An old or unparsable time asks the server for
     * the code instead. The reply arrives as "respuestaCodigoLeerOAlta" in onMessageEvent, which
     * stores it and opens the code screen. Example: a code issued 50 hours ago is over 48 hours,
     * so it is fetched again.
     */
    public void openAddMember() {
        boolean valido = true;
        String ga = "";
        String gi = "";
        ga = new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");

        GroupStore groupStore = new GroupStore();

        gi = groupStore.getGroupName(getApplicationContext(), ga);
        String fechaEmisionGuardadaEnVigente = groupStore.getCodeTimestamp(getApplicationContext(), ga);


        // The single-letter hour, minute and second fields also accept two-digit values, e.g.
        // "9:5:3" and "09:05:03" both parse.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd H:m:s");


        Date fechaVigencia = null;

        try {
            fechaVigencia = df.parse(fechaEmisionGuardadaEnVigente);
        } catch (ParseException e1) {
            e1.printStackTrace();
            // An unparsable or missing time takes the same path as an expired code.
            valido = false;

        }

        if (valido) {


            Log.d("Locator", "El c\u00f3digo para el grupo activo fue emitido el:" + fechaEmisionGuardadaEnVigente);
            Log.d("Locator", "El c\u00f3digo para el grupo activo fue emitido el:" + fechaVigencia.getTime());

            Date now = new Date();
            android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", now.getTime());

            long fechaHoy = now.getTime();
            Log.d("Locator", "Hora actual:" + fechaEmisionGuardadaEnVigente);
            Log.d("Locator", "Hora actual:" + now.getTime());

            // The group code expires after two days
            if (fechaHoy - fechaVigencia.getTime() > TimeUnit.DAYS.toMillis(2)) {
                es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor)+".", 1,true).show();
                EmobiApiHelper emobiapi = new EmobiApiHelper();
                emobiapi.requestCodeReadOrRegister(getApplicationContext(), ga, gi);
            } else {
                startActivity(new Intent(getApplication().getBaseContext(), CodePLActivity.class ));
            }
        } else {
            es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor)+".", 1,true).show();
            EmobiApiHelper emobiapi = new EmobiApiHelper();
            emobiapi.requestCodeReadOrRegister(getApplicationContext(), ga, gi);
        }
    }
    /**
     * Checks the subscription at most once a week, tracked by "ultimaVerificacionPremium" in
     * LOCATOR_PREFS with -1 meaning never. 7 days is 604800000 ms: a check 8 days ago runs billing
     * again, one 3 days ago does nothing.
     */
    public void checkWeeklyPremiumVerification() {

        Log.d("Locator", "contador:tres");

        SharedPreferences prefsLOCATOR_PREFS = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        Long ultimaVerificacionPremium = prefsLOCATOR_PREFS.getLong("ultimaVerificacionPremium", -1);
        Date fechaHoy = new Date();
        Long difUltimaVerificacion = fechaHoy.getTime() - ultimaVerificacionPremium;
        if (difUltimaVerificacion > TimeUnit.DAYS.toMillis(7) || ultimaVerificacionPremium == -1) {


            // The time is stored before billing starts, so a failed billing setup is not retried
            // until the next week.
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE).edit();
            editor.putLong("ultimaVerificacionPremium", fechaHoy.getTime());
            editor.commit();
            Log.d("boot", "zxcv lanzarHandler Lanzo facturacion2() cuenta:" + difUltimaVerificacion + " vs ->604800000");
            setupBillingClient();
        } else {
            Log.d("boot", "lanzarHandler NO Lanzo facturacion2() cuenta:" + difUltimaVerificacion + " vs ->604800000");
        }

    }




    /**
     * Connects a billing client and, once setup reports OK, queries subscriptions to set the
     * stored premium flag. Any purchase turns premium on and hides ad areas. An empty list turns
     * it off, shows ad areas and, if a subscription had been reported, runs deleteBillService
     * once. A null list changes nothing.
     */
    @SuppressLint("WrongConstant")
    public void setupBillingClient() {


        billingStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. Query subscriptions.
                    Log.d("Locator", "zxcv P1a BillingClient.BillingResponse.OK");
                    Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

                    List<Purchase> compras = purchasesResult.getPurchasesList();

                    if (compras != null) {
                        Log.d("Locator", "zxcv P2b purchasesResult.getPurchasesList() NO ES NULL cantidad:" + compras.size());
                        if (compras.size() > 0) {

                            // Each purchase is logged to analytics with the user's identity and
                            // the purchase fields.
                            for (Purchase purchase : compras) {

                                Log.d("Locator", "1-Compra realizada:" + purchase.toString());
                                JSONObject jo = new JSONObject();


                                try {

                                    jo.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                                    jo.put("email", UserPrefs.getInstance().getUserEmail(getApplicationContext()));
                                    jo.put("userid", UserPrefs.getInstance().getUserId(getApplicationContext()));
                                    jo.put("group", UserPrefs.getInstance().getUserGroup(getApplicationContext()));
                                    jo.put("type", UserPrefs.getInstance().getUserType(getApplicationContext()));


                                    jo.put("OrderId", purchase.getOrderId());
                                    jo.put("PurchaseTime", purchase.getPurchaseTime());
                                    jo.put("PurchaseToken", purchase.getPurchaseToken());
                                    jo.put("Sku", purchase.getSku());
                                    jo.put("isAutoRenewing", purchase.isAutoRenewing());
                                } catch (
                                        JSONException ex) {
                                }

                                com.amplitude.api.Amplitude.getInstance().logEvent("Locator_aplico_compra", jo);

                            }
                            Log.d("Locator", "zxcv P3a compras.size()>0");
                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("premium", true);
                            editor.apply();
                            JSONObject jo = new JSONObject();

                            try {
                                jo.put("premium", "si");
                            } catch (
                                    JSONException ex) {
                            }


                            com.amplitude.api.Amplitude.getInstance().setUserProperties(jo);
                            ViewGroup mAdView = findViewById(R.id.adView);
                            RelativeLayout madBanner =(MaxAdView) findViewById(R.id.maxmax);

                            promoLayout=(LinearLayout)findViewById(R.id.mipromo2);

                            mAdView.setVisibility(View.GONE);
                            promoLayout.setVisibility(View.GONE);
                            madBanner.setVisibility(View.GONE);

                            es.dmoral.toasty.Toasty.info(getApplicationContext(), getString(R.string.gracias_por_su_compra), 1,true).show();

                            es.dmoral.toasty.Toasty.info(getApplicationContext(), getString(R.string.cuenta_premium), 1,true).show();

                            Log.d("Locator", "zxcv Compras realizadas:" + purchasesResult.getPurchasesList().toString());
                        } else {


                            SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("premium", false);
                            // "subscriptionInformada" is cleared before the service starts, so the
                            // service runs only once per lapse.
                            if (prefs.getBoolean("subscriptionInformada", false)) {
                                editor.putBoolean("subscriptionInformada", false);
                                startService(new Intent(getApplicationContext(), ar.com.garveto.emobi.locator.services.deleteBillService.class));
                            }
                            editor.apply();

                            JSONObject jo = new JSONObject();

                            try {
                                jo.put("premium", "no");
                            } catch (
                                    JSONException ex) {
                            }


                            com.amplitude.api.Amplitude.getInstance().setUserProperties(jo);
                            ViewGroup mAdView = findViewById(R.id.adView);
                            RelativeLayout madBanner =(MaxAdView) findViewById(R.id.maxmax);
                            promoLayout=(LinearLayout)findViewById(R.id.mipromo2);
                            mAdView.setVisibility(View.VISIBLE);
                            promoLayout.setVisibility(View.VISIBLE);
                            madBanner.setVisibility(View.VISIBLE);
                            es.dmoral.toasty.Toasty.info(getApplicationContext(), getString(R.string.cuenta_gratuita), 1,true).show();
                            Log.d("Locator", "zxcv Compras realizadas:" + purchasesResult.getPurchasesList().toString());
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

        BillingClient.Builder builder = BillingClient.newBuilder(getApplicationContext());
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(billingStateListener);

        billingClient.queryPurchases("sub1_monthly");
    }

    /**
     * Purchase updates are only logged here; the premium flag changes only in setupBillingClient.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d("Locator", "0-responseCode:" + responseCode);


        if (responseCode == BillingClient.BillingResponse.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.d("Locator", "1-Compra realizada:" + purchase.toString());
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            // The user cancelled the purchase flow.
            Log.d("Locator", "2-Compra realizada:");
        } else {
            // Any other error code.
            Log.d("Locator", "3-Compra realizada:");
        }
    }

    /**
     * The activity-level MAX callbacks below receive events from both the banner and the
     * interstitial.
     */
    @Override
    public void onAdClicked(MaxAd ad) {
        Log.d("Locator", "MaxAd misads onAdClicked");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Log.d("Locator", "MaxAd misads onAdCollapsed");
    }

    /**
     * A failed display starts a new load for the interstitial only; banner display failures are
     * just logged.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, int errorCode) {
        Log.d("Locator", "MaxAd misads onAdDisplayFailed errorCode->" + errorCode);
        if (ad.getAdUnitId().equalsIgnoreCase("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID")) {
            interstitialAd.loadAd();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Log.d("Locator", "MaxAd misads onAdDisplayed");
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Log.d("Locator", "MaxAd misads onAdExpanded");
    }

    /**
     * When the MAX interstitial is dismissed, the grant pays if authorized and the next one is
     * loaded.
     */
    @Override
    public void onAdHidden(MaxAd ad) {
        if (ad.getAdUnitId().equalsIgnoreCase("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID")) {
            Log.d("Locator", "MaxAd misads onAdHidden Interstitial");
            grantInterstitialReward("MaxAd");
            interstitialAd.loadAd();
            getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("premium", false);
        } else {
            Log.d("Locator", "MaxAd misads onAdHidden Reward");
        }
    }

    /**
     * Only interstitial load failures are retried, using the delay shown in loadMaxRewarded; the
     * banner is left to the MAX SDK.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        Log.d("Locator", "MaxAd misads onAdLoadFailed errorCode->" + errorCode);
        if (adUnitId.equalsIgnoreCase("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID")) {
            retryAttemptInterstitial++;
            // Exponential backoff, capped at 64 seconds
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, retryAttemptInterstitial)));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.loadAd();
                }
            }, delayMillis);
        }
    }

    /**
     * A successful interstitial load resets its retry count, so the next failure waits 2 s again.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        Log.d("Locator", "MaxAd  onAdLoaded");
        if (ad.getAdUnitId().equalsIgnoreCase("YOUR_MAX_INTERSTITIAL_AD_UNIT_ID")) {
            retryAttemptInterstitial = 0;
        }
    }

    /**
     * Builds the main screen. It resets the screen-tracking keys, registers for events, starts
     * remote config and the FCM token update, and picks the layout by premium state. It then wires
     * every listener, routes to the first page and starts the startup sequence. The layout is set
     * partway through, so view lookups come after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("Locator", "onCreate refrescart piripipi");

        Log.d("Locator", "FlujoPL [LPL0]" );
        PreferencesStore prefsCommon = new PreferencesStore();
        // Resetting "pantallaActual" to "error" makes the first switchToPage always select its
        // page, even if the previous run left the same page stored.
        prefsCommon.putComun(getApplicationContext(), "MessagesActivityPOPActiva", "error");
        prefsCommon.putComun(getApplicationContext(), "MessagesActivityActiva", "error");
        prefsCommon.putComun(getApplicationContext(), "pantallaActual", "error");

        // Registered early so the EventBus replies to the requests made just below reach
        // onMessageEvent; onDestroy unregisters it.
        EventBus.getDefault().register(this);


        initRemoteConfig2();
        EmobiApiHelper api=new EmobiApiHelper();
        api.updateFcmToken(context, "LocatorPL");
        groupManager=new net.steamcrafted.loadtoast.LoadToast(this);

        // This call comes before setContentView and passes the two view lookups;
        // updatePersonalCodeView checks them for null.
        updatePersonalCodeView(getApplication().getBaseContext(), (LinearLayout) findViewById(R.id.usuariosolo), (TextView) findViewById(R.id.codigopersonal));


        // Receives the local "intentAvisos" broadcast. Each delivery re-applies the premium
        // visibility of the ad areas and then acts on the "emisor" extra: a billing re-check, a
        // rewarded video for "snooze", or the ad logic after a refresh button.
        intentAvisosReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences getPremium = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                Boolean premium3 = getPremium.getBoolean("premium", false);

                ViewGroup mAdView = findViewById(R.id.adView);
                RelativeLayout madBanner =(MaxAdView) findViewById(R.id.maxmax);
                madBanner.bringToFront();
                promoLayout=(LinearLayout)findViewById(R.id.mipromo2);
                if(premium3){
                    Log.d("Locator", "zzzxxx onResume() es premium");
                    mAdView.setVisibility(View.GONE);
                    madBanner.setVisibility(View.GONE);
                    promoLayout.setVisibility(View.GONE);
                    billeteraLayout.setVisibility(View.GONE);
                }else{
                    Log.d("Locator", "zzzxxx onResume() NO es premium");
                    promoLayout.setVisibility(View.VISIBLE);
                    mAdView.setVisibility(View.VISIBLE);
                    madBanner.setVisibility(View.VISIBLE);
                    billeteraLayout.setVisibility(View.VISIBLE);
                }

                if(intent.getStringExtra("emisor").equalsIgnoreCase("verificarcompras")){
                    setupBillingClient();
                }

                if(intent.getStringExtra("emisor").equalsIgnoreCase("snooze")){


                    Log.d("intentAvisos", "intentAvisos snooze");
                    if (admobRewardedVideo == null) {
                        es.dmoral.toasty.Toasty.info(context,":( "+getString(R.string.No_video_to_show), 1,true).show();
                    }else {
                        if (admobRewardedVideo.isLoaded()) {
                            com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_RewardShow");
                            admobRewardedVideo.show();
                        } else {
                            es.dmoral.toasty.Toasty.info(context, getString(R.string.No_video_to_show), 1,true).show();
                            com.amplitude.api.Amplitude.getInstance().logEvent("Locator_AD_NotLoaded");
                        }
                    }
                }
                // A refresh from the map or history page counts toward "mostradas" and may show an
                // ad, but never for premium users.
                if(intent.getStringExtra("emisor").equalsIgnoreCase("MapFragment_Boton_Refrescar")|| intent.getStringExtra("emisor").equalsIgnoreCase("historyFragment_Boton_Refrescar")){
                    Log.d("Locator", "adxx intentAvisos MapFragment_Boton_  emisor-->"+ intent.getStringExtra("emisor"));
                    SharedPreferences getPremium2 = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                    Boolean premium2 = getPremium2.getBoolean("premium", false);

                    if(premium2){
                        Log.d("intentAvisos", "intentAvisos premium2");

                    }else {

                        SharedPreferences prefs8 = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                        Integer mostradas8 = prefs8.getInt("mostradas", 0);
                        Log.d("Locator", "adxx mostradas="+mostradas8);
                        // The refresh counter is incremented with commit and sent to analytics as
                        // a user property.
                        mostradas8=mostradas8+1;
                        Log.d("Locator", "adxx ++mostradas="+mostradas8);

                        SharedPreferences.Editor editor8 = prefs8.edit();
                        editor8.putInt("mostradas", mostradas8);
                        editor8.commit();

                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("mostradas", mostradas8);
                        } catch (
                                JSONException ex) {
                        }
                        com.amplitude.api.Amplitude.getInstance().setUserProperties(jo);


                        Boolean todookmostrar=true;

                        Wallet wallet = new Wallet();
                        Log.d("Locator", "adxxzz saldo:" + wallet.getBalance(context));
                        // A positive balance replaces the ad. Example: with 3 coins and
                        // "habilitoMostrarAD" "ok", one coin is spent, leaving 2; the flag becomes
                        // "no" and no ad is shown.
                        if (wallet.getBalance(context) > 0) {
                            PreferencesStore prefsMostrar = new PreferencesStore();
                            if (prefsMostrar.getComun(getApplication().getBaseContext(), "habilitoMostrarAD").equalsIgnoreCase("ok")) {
                                // Pay with a coin instead of showing an ad
                                wallet.subtract(context,1);
                                todookmostrar=false;
                                prefsMostrar.putComun(getApplication().getBaseContext(),  "habilitoMostrarAD","no");

                            }
                        }
                        if(todookmostrar) {
                            // TIPOADS is fixed at 2, so the path below runs the interstitial.
                            Integer TIPOADS = 2;

                            LocatorDataStore ldStore = new LocatorDataStore();
                            if (TIPOADS == 1) {
                                String habilitoMostrarAD = ldStore.leerComun(getApplication().getBaseContext(), "habilitoMostrarAD");
                                if (habilitoMostrarAD.equalsIgnoreCase("ok")) {
                                    Log.d("Locator", "misads -> Tipo1 mostradas:" + mostradas8);
                                    com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_1");
                                    Log.d("Locator", "adxx MUESTRO mInterstitialAd");
                                    ldStore.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                    showInterstitialIfPossible();
                                } else {
                                    Log.d("Locator", "adxx MUESTRO mRewardedVideoAd NO HABILITADO");
                                }
                            }
                            if (TIPOADS == 2) {
                                String habilitoMostrarAD = ldStore.leerComun(getApplication().getBaseContext(), "habilitoMostrarAD");
                                // The ad shows only while "habilitoMostrarAD" is "ok", and the
                                // flag is set to "no" before showing, so one authorization gives
                                // one ad.
                                if (habilitoMostrarAD.equalsIgnoreCase("ok")) {
                                    Log.d("Locator", "misads -> Tipo2 mostradas:" + mostradas8);
                                    Log.d("Locator", "mostrarInterstitialSiSePuede adxx MUESTRO mInterstitialAd");
                                    JSONObject jo2 = new JSONObject();
                                    try {
                                        jo2.put("saldo", wallet.getBalance(context));
                                    } catch (
                                            JSONException ex) {
                                    }
                                    com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_2", jo2);
                                    ldStore.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                    showInterstitialIfPossible();
                                } else {
                                    Log.d("Locator", "adxx MUESTRO mInterstitialAd NO HABILITADO");
                                }


                            }
                            if (TIPOADS == 0) {
                                String habilitoMostrarAD = ldStore.leerComun(getApplication().getBaseContext(), "habilitoMostrarAD");
                                if (habilitoMostrarAD.equalsIgnoreCase("ok")) {
                                    Log.d("Locator", "misads -> Tipo0 mostradas:" + mostradas8);
                                    String DioFeedback = ldStore.leerComun(getApplication().getBaseContext(), "dioFeedback");
                                    Boolean mostrar = false;
                                    if (DioFeedback.equalsIgnoreCase("error")) {
                                        Log.d("Locator", "misads -> Tipo0 -> NUNCA SE MOSTRO FEEDBACK->MOSTRAR mostradas:" + mostradas8);
                                        mostrar = true;
                                    }
                                    if (DioFeedback.equalsIgnoreCase("Positiva") || DioFeedback.equalsIgnoreCase("Negativa")) {
                                        Log.d("Locator", "misads -> Tipo0 -> SI SE MOSTRO FEEDBACK Y CALIFICO -> NO MOSTRAR mostradas:" + mostradas8);
                                        mostrar = false;
                                    }
                                    if (!(DioFeedback.equalsIgnoreCase("Positiva") || DioFeedback.equalsIgnoreCase("Negativa") || DioFeedback.equalsIgnoreCase("error"))) {
                                        // dioFeedback holds the time the feedback was last shown
                                        Long ultimaFeedback = Long.valueOf(DioFeedback);
                                        Date fechaHoy8 = new Date();
                                        if (fechaHoy8.getTime() - ultimaFeedback > TimeUnit.MINUTES.toMillis(10)) {
                                            Log.d("Locator", "misads -> Tipo0 -> SI SE MOSTRO FEEDBACK Y NO CALIFICO -> >10min MOSTRAR mostradas:" + mostradas8);
                                            mostrar = true;
                                        } else {
                                            Log.d("Locator", "misads -> Tipo0 -> SI SE MOSTRO FEEDBACK Y NO CALIFICO -> <10min NO MOSTRAR mostradas:" + mostradas8);
                                            mostrar = false;
                                        }
                                    }
                                    if (mostradas8 > 5 && mostrar) {
                                        if (mostradas8 % 2 == 0) {
                                            Log.d("Locator", "misads -> Tipo0 -> MUESTRO FEEDBACK mostradas:" + mostradas8);
                                            com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_0F");
                                            Log.d("Locator", "adxx MUESTRO Feedback");
                                            ldStore.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                            Log.d("Locator", "misads -> Tipo0 PAR FeedbackActivity mostradas:" + mostradas8);
                                            Intent i1 = new Intent(getApplication().getBaseContext(), FeedbackActivity.class);
                                            startActivity(i1);
                                        } else {
                                            ldStore.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                            com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_0B");
                                            Log.d("Locator", "adxx MUESTRO Billing");
                                            Log.d("Locator", "misads -> Tipo0 IMPAR LLAMO misads() mostradas:" + mostradas8);
                                            showBillingAdIfDue("");
                                        }

                                    } else {
                                        ldStore.escribirComun(getApplication().getBaseContext(), "habilitoMostrarAD", "no");
                                        Log.d("Locator", "adxx MUESTRO Billing");
                                        com.amplitude.api.Amplitude.getInstance().logEvent("AD_MUESTRO_TIPO_NADA");
                                        Log.d("Locator", "misads -> Tipo0 SF o M<5 CF mostradas:" + mostradas8);
                                        showBillingAdIfDue("");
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

        // Registered in onCreate and unregistered only in onDestroy, so broadcasts arrive while
        // the activity is stopped too.
        LocalBroadcastManager.getInstance(this).registerReceiver( intentAvisosReceiver,
                new IntentFilter("intentAvisos" ) );

        SharedPreferences prefsx = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorx = prefsx.edit();
        editorx.putBoolean("background", false);
        editorx.commit();

        analytics = FirebaseAnalytics.getInstance(this);

        SharedPreferences getPremium = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Boolean premium = getPremium.getBoolean("premium", false);

        // Premium users get a layout without the feedback button, so feedbackFab stays null for
        // them.
        if(premium){

            setContentView(R.layout.activity_premium_pl);

        }else {

            setContentView(R.layout.activity_main_pl);

            feedbackFab=(FloatingActionButton)findViewById(R.id.feedback);
            feedbackFab.bringToFront();
            feedbackFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_Boton_Feedback");
                    Intent i1 = new Intent(context, FeedbackActivity.class);
                    startActivity(i1);
                }
            });
        }

        chatFab=(FloatingActionButton)findViewById(R.id.chat);
        chatFab.bringToFront();

        chatFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.amplitude.api.Amplitude.getInstance().logEvent("MapFragment_Boton_Chat");
                Log.d("Locator", " NBputx ");
                openChat();
            }
        });

        saldoText=(TextView)findViewById(R.id.saldo);
        updateToolbarTitle();
        Date fechaHoy = new Date();
        SharedPreferences.Editor editor2 = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit();
        // Stores this launch time under "ultimaAperturaAplicacion".
        editor2.putLong( "ultimaAperturaAplicacion",fechaHoy.getTime());
        editor2.commit();



        Bundle extras = getIntent().getExtras();
        com.amplitude.api.Amplitude.getInstance().setUserId(UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));

        // "-1" is the default when no situation has been stored.
        String situacionusuario=getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE ).getString("SituacionUsuario","-1");

        GroupStore groupStore = new GroupStore();
        JSONObject jo = new JSONObject();
        // Sends user identity, situation and group state to Amplitude as user properties; a JSON
        // error leaves the properties set before it.
        try {

            jo.put("UserID", UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));

            jo.put("UserGroup", UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()));
            jo.put("UserType", UserPrefs.getInstance().getUserType(getApplication().getBaseContext()));
            jo.put("UserSubType", UserPrefs.getInstance().getUserSubType(getApplication().getBaseContext()));
            jo.put("UserEmail", UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()));
            jo.put("UserUsername", UserPrefs.getInstance().getUsername(getApplication().getBaseContext()));

            jo.put("SituacionUsuario", situacionusuario);
            jo.put("gruposok", groupStore.getGroupsOk(getApplication().getBaseContext()));
            jo.put("csvgrupos", groupStore.listGroups(getApplication().getBaseContext()));
        } catch (
                JSONException ex) {
        }
        com.amplitude.api.Amplitude.getInstance().setUserProperties(jo);



        promoLayout=(LinearLayout)findViewById(R.id.mipromo2);



        // Tapping the promo area opens BillingActivity.
        promoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(getApplication().getBaseContext(), BillingActivity.class));
            }
        });
        billeteraLayout=(LinearLayout)findViewById(R.id.billetera);


        billeteraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_Billing");
                startActivity(new Intent(LocatorPL.this, BillingActivity.class));
            }
        });
        addCoinImage=(ImageView)findViewById(R.id.imageViewAdd);
        addCoinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("na", "na");
                analytics.logEvent("pantalla_Billing", params);
                com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_Billing");
                startActivity(new Intent(LocatorPL.this, TiendaPLActivity.class));

            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("locator.example");
        toolbar.setSubtitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer toggle links the toolbar's menu button to the drawer; syncState sets its
        // icon.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        if (extras != null && extras.getString("ordenBarra") != null) {

            // Opened from a notification: a position update shows the map, the others the events feed
            switchToPage(extras.getString("ordenBarra").equalsIgnoreCase("rxposicion") ? "0" : "1");
        } else {

            // The map is selected 50 ms later. The post runs only after onCreate returns, once the
            // fragment manager can accept the page.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_map");
                    switchToPage("0");
                }
            }, 50);


        }
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);


        TextView tv = (TextView) headerView.findViewById(R.id.username);

        tv.setText(UserPrefs.getInstance().getUsername(getApplication().getBaseContext()));
        TextView tve = (TextView) headerView.findViewById(R.id.email);

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if ( tve != null && firebaseUser != null) {
            tve.setText(firebaseUser.getEmail());
        }

        // Starts the delayed startup sequence, which initializes billing and ads over about five
        // seconds.
        startStartupSequence();

        findViewById(R.id.buttonVerVideo).setOnClickListener(this);
        shareButton=(Button)findViewById(R.id.buttonShareCodigoPersonal);
        shareButton.setOnClickListener(this);
        findViewById(R.id.buttonVerVideoCancel).setOnClickListener(this);
        findViewById(R.id.buttonVerVideoCancelx).setOnClickListener(this);
        findViewById(R.id.buttonayudawsp).setOnClickListener(this);
        findViewById(R.id.buttoncerrarsolo).setOnClickListener(this);
        // The solo panel starts visible with the floating buttons hidden; onResume and the group
        // logic then correct this from stored state.
        usuarioSoloLayout=(LinearLayout)findViewById(R.id.usuariosolo);
        usuarioSoloLayout.setVisibility(View.VISIBLE);
        if (chatFab != null) {
            chatFab.hide();
        }
        if (feedbackFab != null) {
            feedbackFab.hide();
        }
        usuarioSoloLayout.bringToFront();

        // The country code is computed only for logging.
        Boolean r=getSimCountryCode(getApplicationContext()).equalsIgnoreCase("us");
        if (r){
            Log.d("Locator", "SIUS countryus >" + getSimCountryCode(getApplicationContext())+"<");
        }else{
            Log.d("Locator", "NOUS countryus >"+getSimCountryCode(getApplicationContext())+"<");
        }

        // Allows the first onResume after this launch to post the app-return refresh.
        prefsCommon.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "si");

        // Without an active group the chat tooltip is skipped.
        if(prefsCommon.getGrupoActivo(getApplicationContext()).equalsIgnoreCase("error")){
            Log.d("Locator", " mostrartooltipchat SIN GRUPOS");
        }else {
            if (chatFab != null) {
                Log.d("Locator", " mostrartooltipchat ok");
                chatFab.show();
                // The tooltip appears only while the sent audio, image and text message counters
                // are all 0, that is, before the user's first chat message.
                if(prefsCommon.getComunInt(getApplicationContext(), "mensajesAudioOut").intValue()==0
                        && prefsCommon.getComunInt(getApplicationContext(), "mensajesImagenesOut").intValue()==0
                        && prefsCommon.getComunInt(getApplicationContext(), "mensajesTextoOut").intValue()==0){

                    // No chat message sent yet: show a tooltip on the chat button
                    final com.github.florent37.viewtooltip.ViewTooltip showcaseView=com.github.florent37.viewtooltip.ViewTooltip.on(chatFab);
                    // The tooltip hides itself after 10000 ms or when tapped.
                    showcaseView.autoHide(true, 10000L);
                    showcaseView.clickToHide(true);
                    showcaseView.align(com.github.florent37.viewtooltip.ViewTooltip.ALIGN.CENTER);
                    showcaseView.position(com.github.florent37.viewtooltip.ViewTooltip.Position.TOP);
                    showcaseView.text(getString(R.string.Send_your_first_chat_message));
                    showcaseView.textColor(Color.BLACK);
                    showcaseView.color(Color.YELLOW);
                    showcaseView.corner(10);
                    showcaseView.arrowWidth(15);
                    showcaseView.arrowHeight(15);
                    showcaseView.distanceWithView(0);

                    showcaseView.onDisplay(new com.github.florent37.viewtooltip.ViewTooltip.ListenerDisplay() {
                        @Override
                        public void onDisplay(View view) {

                        }
                    });
                    showcaseView.onHide(new com.github.florent37.viewtooltip.ViewTooltip.ListenerHide() {
                        @Override
                        public void onHide(View view) {
                        }
                    });
                    showcaseView.show();

                }

            } else {
                Log.d("Locator", " mostrartooltipchat floating null");
            }
        }

        Log.d("Locator", " ARx Oncreate llamo a checkearAR");


    }

    /**
     * Returns false so hover events are not consumed.
     */
    @Override
    public boolean onHover(View v, MotionEvent event) {
        Log.d("Locator", "onHover");
        return false;
    }

     /**
      * Re-registers geofences on each start and warns when location is not at full accuracy, then
      * refreshes the coin icon and balance.
      */
     @Override
    protected void onStart() {
        super.onStart();
        GeofenceManager geofenceManager = new GeofenceManager();
        geofenceManager.addGeofences(getApplicationContext(),this, geofenceIntent);
        SharedPreferences prefsx = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorx = prefsx.edit();
        editorx.putBoolean("background", false);
        editorx.commit();
        Log.d("Locator", " LocatorPL refrescart porfi onStart");
        Log.d("Locator", "contador:onStart 1" );
        Log.d("Locator", "ProviderEnabled-->"+getLocationMode(getApplicationContext()) );
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Full accuracy needs the GPS provider enabled and location mode 3 (high accuracy);
        // otherwise the dialog may appear.
        if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER) && (getLocationMode(getApplicationContext()) == 3)) {
            Log.d("Locator", "ProviderEnabled" );
            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("GPS_PROVIDER_enabled", params);
        } else {
            Log.d("Locator", "Provider NOT Enabled" );
            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("GPS_PROVIDER_not_enabled", params);
            com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled");

            // Users who turned off location sharing are not asked; the default true asks everyone
            // else.
            Boolean compartirUbicacion = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("compartirUbicacion", true);
            if (compartirUbicacion) {

                AlertDialog dialog = new AlertDialog.Builder(this,R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.gps_desactivado))
                        .setMessage(R.string.activelo_en)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Open the location settings screen
                                Bundle params = new Bundle();
                                params.putString("na", "na");
                                analytics.logEvent("GPS_PROVIDER_not_enabled_SI_conf", params);
                                com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_SI_conf");
                                // Opens the system location settings; the returned result is not
                                // handled here.
                                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle params = new Bundle();
                                params.putString("na", "na");
                                analytics.logEvent("GPS_PROVIDER_not_enabled_NO_conf", params);
                                com.amplitude.api.Amplitude.getInstance().logEvent("GPS_PROVIDER_not_enabled_NO_conf");
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }
        }
        Log.d("TAG", "ADIxy onStart");

        Log.d("Locator", "contador:onStart 2" );

        Log.d("Locator", "contador:onStart FIN" );
        refreshAddCoinAndSaldo();
    }

    /**
     * Marks the app as backgrounded and decides whether the next return should trigger a refresh.
     */
    @Override
    protected void onStop() {

        super.onStop();
        Log.d("Locator", " LocatorPL porfi zzzxxx BARRAE onStop() refrescart");
        SharedPreferences prefs = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("background", true);
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        PreferencesStore prefsx=new PreferencesStore();
        String AutorizoRewardRewarded=prefsx.getComun(getApplicationContext(),"AutorizoRewardRewarded");
        String AutorizoRewardInterstitial=prefsx.getComun(getApplicationContext(),"AutorizoRewardInterstitial");

        // A reward flag still set to "si" means the activity stopped because an ad took the
        // screen, so the auto-refresh is left off.
        if(AutorizoRewardRewarded.equalsIgnoreCase("si") || AutorizoRewardInterstitial.equalsIgnoreCase("si") ){
            // No activo automatico porque viene de ver una publi
        }else{
            // Si activo automatico porque el usuario salio de la app
            prefsx.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "si");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("Locator", " LocatorPL refrescart porfi onRestart");
    }

    /**
     * Sets the same background flag as onStop, with commit so the write finishes before the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Locator", " LocatorPL porfi zzzxxx onPause() refrescart");
        SharedPreferences prefs = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("background", true);
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
    }




    /**
     * Releases what onCreate and the startup sequence registered: EventBus, the Unity listener,
     * the intentAvisos receiver and the group polling. It also marks the app as backgrounded.
     */
    @Override
    protected void onDestroy() {
        Log.d("Locator", "zzzxxx onDestroy()");
        EventBus.getDefault().unregister(this);
        UnityAds.removeListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentAvisosReceiver);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        SharedPreferences prefs = getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("background", true);
        editor.commit();
        super.onDestroy();

    }

    /**
     * Receives EventBus StringPair messages on the main thread. The second field names the event
     * and the first carries its payload, often JSON. Every if below is checked independently.
     * After them, every message also passes through the API helper's handlers for group
     * operations, member removal and post-processing.
     */
    @Subscribe( threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair message) {
        Log.d("Locator", "LocatorPL FlujoPL MaxRewardedAd*** onMessageEvent message->" + message.first);
        Log.d("Locator", "LocatorPL FlujoPL MaxRewardedAd*** onMessageEvent origen->" + message.second);
        EmobiApiHelper emobiapi = new EmobiApiHelper();

        // "hangman" messages show the promo image.
        if (message.second.equalsIgnoreCase("hangman")) {
            showPromoGif(true);

        }
        // After a local member change, the group and personal-code state is re-evaluated.
        if (message.second.equalsIgnoreCase("operacionConMiembroRealizadaLocalmente")) {
            updatePersonalCodeView(getApplication().getBaseContext(), (LinearLayout) findViewById(R.id.usuariosolo), (TextView) findViewById(R.id.codigopersonal));

        }

        // The reply to generatePersonalCode. Each of c, dl and creacion is read in its own try, so
        // a missing key skips only that value. Storing the code also starts the one-second poll
        // that waits for the user to join a group.
        if (message.second.equalsIgnoreCase("codigopersonalgenerar")) {
            Log.d("Locator", "CodigoPersonal RESPUESTA POST  codigopersonalgenerar(context):" + message.first);
            PreferencesStore prefs=new PreferencesStore();
            Context context=getApplication().getBaseContext();


            try {
                JSONObject json = new JSONObject(message.first.toString());
                try {
                    String codigo = (String) json.get("c");
                    prefs.putComun(context,"CodigoPersonal_codigo",codigo);
                    codigoPersonalText= (TextView) findViewById(R.id.codigopersonal);
                    codigoPersonalText.setText(codigo);
                    waitForGroupHandler();
                    Log.d("Locator", " MessageEvent-> codigo: " + codigo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String dl = (String) json.get("dl");
                    prefs.putComun(context,"CodigoPersonal_dl",dl);
                    Log.d("Locator", " MessageEvent-> dl: " + dl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Log.d("Locator", " ingresarCodigo creado: " + json.get("creacion"));
                    prefs.putComun(context,"CodigoPersonal_creado", json.get("creacion").toString());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Show the rewarded ad menu
        if(message.second.equalsIgnoreCase("mostrarMenuRewarded")){
            // Shows the rewarded-video offer (R.id.mipromo3), whose buttons are handled in
            // onClick.
            promo3Layout=(LinearLayout)findViewById(R.id.mipromo3);
            promo3Layout.setVisibility(View.VISIBLE);

        }


        if(message.second.equalsIgnoreCase("mostrarRewarded")){

            Log.d("Locator", "UnityAdsOK llamo mostrarRewardedSiSePuede() dde Eventbus mostrarRewarded");
            showRewardedIfPossible();
        }
        // Both balance-change messages only redraw the balance from the Wallet; the payload is
        // only logged.
        if (message.second.equalsIgnoreCase("CambioSaldoSubio")) {
            Log.d("Locator", "refrescart UnityAdsOK Eventbus CambioSaldoSubio+" + message.first);
            saldoText=(TextView)findViewById(R.id.saldo);
            saldoText.setText(String.valueOf(new Wallet().getBalance(context)));
        }
        if (message.second.equalsIgnoreCase("CambioSaldoBajo")) {
            Log.d("Locator", "refrescart UnityAdsOK Eventbus CambioSaldoBAJO+" + message.first);
            saldoText=(TextView)findViewById(R.id.saldo);
            saldoText.setText(String.valueOf(new Wallet().getBalance(context)));
        }

        // "ui" and "ur" trigger the Unity interstitial and rewarded shows respectively, with a
        // wait toast.
        if(message.second.equalsIgnoreCase("ui")){
            showUnityInterstitial();
            Log.d("Locator", "LocatorPL FlujoPL UnityAdsOK Interstitial onMessageEvent origen->" + message.second);
            es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor) + "... bbb", 1,true).show();
        }
        if(message.second.equalsIgnoreCase("ur")){
            showUnityRewarded();
            Log.d("Locator", "LocatorPL FlujoPL UnityAdsOK Rewarded onMessageEvent origen->" + message.second);
            es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor) + "... bbb", 1,true).show();
        }
        // Offers the overlay permission needed for pop-up chat windows; the settings screen is
        // opened with request code 333.
        if (message.second.equalsIgnoreCase("chocobarPermisoMostrarSobreOtrasApps") ) {

            View.OnClickListener listener= new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    startActivityForResult(intent, 333);

                }
            };
            new EmobiApiHelper().showOverlayPermissionBar(getApplicationContext(),this, getString(R.string.In_order_to_show_pop_up_chat_windows),listener);
        }

        // The reply to requestCodeReadOrRegister from openAddMember. A body that is not JSON ends
        // the progress toast with an error and returns before the generic handlers. Missing keys
        // default to "error", or to "" for the creation time. The values are stored for the group,
        // and the code screen opens while this activity finishes.
        if (message.second.equalsIgnoreCase("respuestaCodigoLeerOAlta")) {
            Log.d("Locator", "FlujoPL MessageEvent-> respuestaCodigoLeerOAlta");
            es.dmoral.toasty.Toasty.info(this, getString(R.string.un_momento_por_favor) + "...", 1,true).show();

            JSONObject json = null;
            try {
                json = new JSONObject(message.first.toString());
                Log.d("Locator", "FlujoPL MessageEvent-> json: " + json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                groupManager.error();
                return;
            }
            String codigo = "error";
            try {
                codigo = (String) json.get("c");
                Log.d("Locator", "FlujoPL MessageEvent-> codigo: " + codigo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String dl = "error";
            try {
                dl = (String) json.get("dl");
                Log.d("Locator", "FlujoPL MessageEvent-> dl: " + dl);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String name = "error";
            try {
                name = (String) json.get("n");
                Log.d("Locator", "FlujoPL MessageEvent-> nombre: " + name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String idgrupo = "error";
            try {
                idgrupo = (String) json.get("idg");
                Log.d("Locator", "FlujoPL MessageEvent-> id grupo: " + idgrupo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String creado = "";
            try {
                Log.d("Locator", "FlujoPL ingresarCodigo creado: " + json.get("creacion"));
                creado=json.get("creacion").toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }


            GroupStore groupStore = new GroupStore();
            Context context = getApplicationContext();
            // These writes store the creation time that openAddMember later compares with its
            // two-day limit.
            groupStore.setCode(context, String.valueOf(idgrupo), codigo, true);
            groupStore.setCodeTimestamp(context, idgrupo, creado, true);
            groupStore.setDl(context, idgrupo, dl, true);
            groupStore.setName(context, idgrupo, name, true);
            groupStore.setCode(context, idgrupo, codigo, true);
            groupManager.success();

            startActivity(new Intent(getApplication().getBaseContext(), CodePLActivity.class));
            // finish does not end this method: the generic handlers below still run for this
            // message.
            finish();
        }

        if (message.second.equalsIgnoreCase("refrescarTodo")) {
            updateToolbarTitle();
        }
        if(message.second.equalsIgnoreCase("mostrarLoadToast")){
            groupManager.setText(message.first);
            groupManager.show();
        }
        if(message.second.equalsIgnoreCase("exitoLoadToast")){
            groupManager.success();
        }
        if(message.second.equalsIgnoreCase("errorLoadToast")){
            groupManager.error();
        }

        // "ordenBarraLocatorPL" switches to the page named in the payload; plain "ordenBarra" is
        // only logged.
        if (message.second.equalsIgnoreCase("ordenBarraLocatorPL")) {
            Log.d("Locator", "LocatorPL FlujoPL ordenBarraLocatorPL BARRAE ->" + message.first);
            switchToPage(message.first);
        }
        if (message.second.equalsIgnoreCase("ordenBarra")) {
            Log.d("Locator", "LocatorPL FlujoPL ordenBarra BARRAE ->" + message.first);
        }
        // Adding a place registers geofences again; a change or deletion removes them.
        if (message.second.equalsIgnoreCase("GeofencesAlta")) {
            GeofenceManager geofenceManager = new GeofenceManager();
            geofenceManager.addGeofences(getApplicationContext(),this, geofenceIntent);
        }
        if (message.second.equalsIgnoreCase("GeofencesModificacion") || message.second.equalsIgnoreCase("lugarDelete")) {
            GeofenceManager geofenceManager = new GeofenceManager();
            geofenceManager.removeGeofences(getApplicationContext(),this, geofenceIntent);
        }
        if (message.second.equalsIgnoreCase("PosThitorialBajar")) {

            Log.d("Locator", "LocatorPL FlujoPL RECIBO eventbus PosThitorialBajar llamo a RecibiRPosThitorialBajar message->"+message.first);
            // Passes the payload to the position-history download, along with the event name.
            emobiapi.downloadPositionHistory(getApplicationContext(), message.first, message.second);

        }
        // Re-titles the toolbar for the newly active group; "error" means no group is left, so the
        // no-groups screen opens.
        if (message.second.equalsIgnoreCase("cambioGrupoActivo")) {

            String ga = new PreferencesStore().getComun(getApplicationContext(), "grupoActivo");

            Log.d("Locator", "cambioGrupoActivo INICIO ga->" + ga);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (ga.equalsIgnoreCase("error")) {
                toolbar.setTitle("");
                toolbar.setSubtitle("locator.example");
                Intent i = new Intent(getBaseContext(), SinGruposActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(i);

            }else{

                GroupStore groupStore = new GroupStore();

                String nombreDeGrupo=groupStore.getGroupName(getApplicationContext(), ga);
                Log.d("Locator", "Grupo --> id:"+ga+" nombre:"+ nombreDeGrupo);
                toolbar.setTitle(nombreDeGrupo);

                toolbar.setSubtitle("locator.example");

            }

        }
        if (message.second.equalsIgnoreCase("ingresarCodigo") || message.second.equalsIgnoreCase("ingresarCodigoyvc")) {
            groupManager.success();

        }
        emobiapi.handleEvent(getBaseContext(), message.first.toString(),message.second.toString());
        String resultado=emobiapi.processGroupOperation(getApplicationContext(),message.first.toString(), message.second.toString());

        // processGroupOperation returns "na" when the message is not a group operation. Otherwise
        // "ok" shows success and error0 to error3 show their messages, e.g. "error2" tells the
        // user they are not an admin.
        if (!resultado.equalsIgnoreCase("na")){
            if( resultado.equalsIgnoreCase("ok")){

                es.dmoral.toasty.Toasty.success(context, context.getString(R.string.hecho), 1, true).show();
            }
            if( resultado.equalsIgnoreCase("error1")){

                es.dmoral.toasty.Toasty.info(context, "error TID", 1,true).show();
            }
            if( resultado.equalsIgnoreCase("error2")){

                es.dmoral.toasty.Toasty.error(context, UserPrefs.getInstance().getUsername(context) + " " + context.getString(R.string.is_not_admin), 1,true).show();
            }
            if( resultado.equalsIgnoreCase("error3")){

                es.dmoral.toasty.Toasty.info(context, context.getString(R.string.You_must_name_an_admin), 1,true).show();
            }
            if( resultado.equalsIgnoreCase("error0")){

                es.dmoral.toasty.Toasty.info(context, "error Json", 1,true).show();

            }
        }
        // Member removal uses the same result codes, without error0 and error3.
        String resultado2=emobiapi.removeMember(getApplicationContext(),message.first.toString(), message.second.toString());

            if (!resultado2.equalsIgnoreCase("na")) {
                if (resultado2.equalsIgnoreCase("ok")) {

                    es.dmoral.toasty.Toasty.success(context, context.getString(R.string.hecho), 1, true).show();
                }
                if (resultado2.equalsIgnoreCase("error1")) {

                    es.dmoral.toasty.Toasty.info(context, "error TID", 1,true).show();
                }
                if (resultado2.equalsIgnoreCase("error2")) {

                    es.dmoral.toasty.Toasty.error(context, UserPrefs.getInstance().getUsername(context) + " " + context.getString(R.string.is_not_admin), 1,true).show();
                }
            }
        emobiapi.handlePostEvent(getApplicationContext(),message.first.toString(), message.second.toString());
    }

    /**
     * Routes drawer choices, logging each screen to Firebase and Amplitude. Map, places, history
     * and settings switch pages. Chat, invite, groups, billing, help, contact and beta open
     * screens or intents. Sign-out resets and restarts at the welcome screen. The drawer is then
     * closed and the item reported as handled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        String situacion = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE ).getString("SituacionUsuario","-1");
        AdView mAdView = findViewById(R.id.adView);


        int id = item.getItemId();

        SharedPreferences getPremium = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Boolean esPremium = getPremium.getBoolean("premium", false);

        // Records "chat" or "otra" as the current screen in LOCATOR prefs before the chosen action
        // runs.
        if(id == R.id.nav_chat){
            Log.d("Locator", "ADSx PANTALLA CHAT");

                SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pantallaActual", "chat");
                editor.apply();

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_chat", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_chat");
            analytics.setCurrentScreen(this, "chat", null);
            openChat();
        }else{

                Log.d("Locator", "ADSx PANTALLA OTRA");
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pantallaActual", "otra");
                editor.apply();

        }


        if (id == R.id.nav_contacto) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_contacto", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_contacto");
            PreferencesStore preferencesStore = new PreferencesStore();
            // The app version is cached under "version". The first time, the package versionCode
            // is read and stored, and it goes into the contact mail subject with the device and
            // group ids.
            String ga = preferencesStore.getComun(context, "version");
            if (ga.equalsIgnoreCase("error")) {
                int versionCode = 0;
                try {
                    versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    ga = String.valueOf(versionCode);
                    preferencesStore.putComun(context, "version", ga);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            String to = "support@locator-site.example";

            Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
            email.putExtra(Intent.EXTRA_SUBJECT, "Locator contact " + com.amplitude.api.Amplitude.getInstance().getDeviceId() + "  " + UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext())+" v:"+ga);
            email.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(email, "Email..."));
        } else if (id == R.id.nav_betatester) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_beta", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_beta");
            com.amplitude.api.Amplitude.getInstance().logEvent("LOCATOR_BETA_TESTER");
            final String appPackageName =getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/apps/testing/" + appPackageName)));
        } else if (id == R.id.nav_help) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_todo", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_todo");

            // Test accounts do not open the FAQ
            if (
            UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester1@mail.example") ||
                    UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester2@mail.example") ||
                    UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester3@mail.example") ||
                    UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester4@mail.example") ||
                    UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester5@mail.example") ||
                    UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester6@mail.example") ||
                    UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).equalsIgnoreCase("tester7@mail.example")

                    ) {
            }else {

                com.amplitude.api.Amplitude.getInstance().logEvent("CodeActivity_FAQ");


                Log.d("Locator", "buttonFAQ.........................");
                es.dmoral.toasty.Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), 1, true).show();

                es.dmoral.toasty.Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), 1, true).show();

                es.dmoral.toasty.Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor), 1, true).show();

                Intent i = new Intent(this, FaqActivity.class);

                Bundle webUrlArgs = new Bundle();

                // The FAQ address includes the device language, so the help page is localized.
                String unurl="http://www.locator-site.example/"+ Locale.getDefault().getLanguage()+"/support/";
                webUrlArgs.putString("url", unurl);
                Log.d("Locator", "mando->" + unurl);
                i.putExtras(webUrlArgs);
                startActivity(i);
            }
        }


        else if (id == R.id.nav_cep || id == R.id.nav_cgi || id == R.id.nav_chi ) {


            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_Billing", params);
            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_Billing");
            // All three premium-feature items lead to the same billing screen.
            startActivity(new Intent(this, BillingActivity.class));
        }else if (id==R.id.nav_map) {


            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_map", params);
            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_map");
            analytics.setCurrentScreen(this, "map", null);
            switchToPage("0");

        } else if (id == R.id.nav_invite) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_invite", params);
            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_invite");
            analytics.setCurrentScreen(this, "invite", null);

            openAddMember();

        }  else if (id == R.id.nav_grupopl) {


            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_GruposPLActivity", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_GruposPLActivity");
            analytics.setCurrentScreen(this, "GruposPLActivity", null);
            startActivity(new Intent(getApplication().getBaseContext(), GruposPLActivity.class));

        }else if (id == R.id.nav_history) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_historial", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_historial");
            analytics.setCurrentScreen(this, "history", null);
            switchToPage("3");

        } else if (id == R.id.nav_places) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_places", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_places");
            analytics.setCurrentScreen(this, "places", null);

            switchToPage("2");


        }
        else if (id == R.id.nav_members) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_members", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_members");
            analytics.setCurrentScreen(this, "members", null);
            Log.d("Locator", "--------------------->MEMBERS");
        } else if (id == R.id.nav_todo) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_todo", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_todo");
            analytics.setCurrentScreen(this, "todo", null);
            Log.d("Locator", "--------------------->TODO");
        }




        if (id == R.id.nav_sign_out) {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_salir", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_salir");
            analytics.setCurrentScreen(this, "sing out", null);

        // Clears the user's session and state, then starts the welcome screen in a fresh task, so
        // back cannot return here.
        new AutoCodeEntry().signOutAndReset(getApplicationContext(), this);
        final Intent intent4 = new Intent(LocatorPL.this, WelcomeActivity.class);
        intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent4);
        finish();
        } else if (id == R.id.nav_config)     {

            Bundle params = new Bundle();
            params.putString("na", "na");
            analytics.logEvent("pantalla_config", params);

            com.amplitude.api.Amplitude.getInstance().logEvent("pantalla_config");
            analytics.setCurrentScreen(this, "config", null);
            Log.d("Locator", "--------------------->CONFIG");
            // Settings is requested as "10", which selectBottomBar maps to page 5.
            switchToPage("10");
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    /**
     * Selects a page only if it differs from the stored "pantallaActual", then stores it. Example:
     * while on "2", choosing places again does nothing. A stored "error", which onCreate sets,
     * always selects.
     */
    public void switchToPage(String order) {
            PreferencesStore prefsCommon = new PreferencesStore();
            String estoyEn = prefsCommon.getComun(getApplicationContext(), "pantallaActual");
            if (estoyEn.equalsIgnoreCase("error")) {
                selectBottomBar(order);

                prefsCommon.putComun(getApplicationContext(), "pantallaActual", order);

            }else {
                if (!estoyEn.equalsIgnoreCase(order)) {
                    selectBottomBar(order);
                    prefsCommon.putComun(getApplicationContext(), "pantallaActual", order);
                }
            }
            return;
    }

    /**
     * Shows the page for a bar code: "0" map, "1" events, "2" places, "3" history and "10"
     * settings as page 5; "4" opens chat instead of a page. The code is stored as "barraActual",
     * and every code except chat and settings is also stored as "seleccionBarra".
     */
    public void selectBottomBar(String message) {
        PreferencesStore prefsBarra = new PreferencesStore();
        String barraAnterior = prefsBarra.getComun(getApplicationContext(), "barraActual");


        Log.d("Locator","usuariosolomostraragain message:"+message);
        Log.d("Locator","usuariosolomostraragain barraAnterior:"+barraAnterior);
        // Returning to the map from another bar re-evaluates the solo panel, since it may have
        // been closed by hand.
        if(message.equalsIgnoreCase("0")){
            if(!barraAnterior.equalsIgnoreCase("error") && !barraAnterior.equalsIgnoreCase("0")){

            updateUsuarioSoloVisibility();

            }
        }


        prefsBarra.putComun(getApplicationContext(), "barraActual", message);

        if (message.equalsIgnoreCase("0")) {

            com.amplitude.api.Amplitude.getInstance().logEvent("Barra_MapFragmentPL");
            Log.d("Locator", "ejecutarbarraEjecutar LocatorPL FlujoPL ejecutarbarra BARRAE MapFragmentPL");

            hideFragment("1");
            hideFragment("2");
            hideFragment("3");
            hideFragment("4");
            hideFragment("5");
            hideFragment("6");
            showFragment("0", new MapFragment2());

        }



        if (message.equalsIgnoreCase("1")) {
            Log.d("Locator", "ejecutarbarraEjecutar LocatorPL FlujoPL ejecutarbarra BARRAE MapFragmentPL");
            com.amplitude.api.Amplitude.getInstance().logEvent("Barra_EventsFragmentPL");
            hideFragment("0");
            hideFragment("3");
            hideFragment("4");
            hideFragment("5");
            hideFragment("2");
            showFragment("1", new EventsFragment2());
        }

        if (message.equalsIgnoreCase("2")) {

            com.amplitude.api.Amplitude.getInstance().logEvent("Barra_PlacesFragmentPL");
            Log.d("Locator", "ejecutarbarraEjecutar LocatorPL REMOVE FlujoPL ejecutarbarra BARRAE MapFragmentPL");
            hideFragment("0");
            hideFragment("1");
            hideFragment("3");
            hideFragment("4");
            hideFragment("5");


        showFragment("2", new PlacesFragment2());

        PreferencesStore prefsCommon=new PreferencesStore();
        String Lugar_modo=prefsCommon.getComun(getApplicationContext(),"Lugar_modo");
        // In "facil" places mode the page is stored as current and, 600 ms later, the places
        // fragment is put into edit mode, giving a newly added fragment time to attach. A missing
        // fragment is only logged.
        if (Lugar_modo.equalsIgnoreCase("facil")) {
            prefsCommon.putComun(getApplicationContext(), "pantallaActual", "2");
            final Handler handlerx = new Handler();
            int delayx = 600; //milliseconds
            handlerx.postDelayed(new Runnable() {
                public void run() {
                    Log.d("Locator", "ejecutarbarraEjecutar INICIO EJECUTO FUNCION fragment2 PlacesFragmentPL");
                    FragmentManager manager = getSupportFragmentManager();
                    if (manager != null) {
                        PlacesFragment2 fragment2 = (PlacesFragment2) manager.findFragmentByTag("fragment" + "2");
                        if (fragment2 != null) {
                            Log.d("Locator", "ejecutarbarraEjecutar  fragment2 NO NULL");

                            Log.d("Locator", "ejecutarbarraEjecutar  EJECUTO FUNCION fragment2 PlacesFragmentPL");
                            fragment2.enterEditModeDelayed();

                        } else {
                            Log.d("Locator", "ejecutarbarraEjecutar  fragment2 NULL");
                        }
                    }
                    handlerx.removeCallbacks(this);
                }}, delayx);
        }

        }
        if (message.equalsIgnoreCase("3")) {
            com.amplitude.api.Amplitude.getInstance().logEvent("Barra_historyFragmentPL");

            Log.d("Locator", "LocatorPL FlujoPL ejecutarbarra BARRAE MapFragmentPL");

            hideFragment("0");
            hideFragment("1");
            hideFragment("2");
            hideFragment("4");
            hideFragment("5");
            showFragment("3", new PositionHistoryFragment());

        }

        if (message.equalsIgnoreCase("10")) {

            Log.d("Locator", "LocatorPL FlujoPL ejecutarbarra BARRAE MapFragmentPL");

            hideFragment("0");
            hideFragment("1");
            hideFragment("2");
            hideFragment("3");
            hideFragment("4");

            showFragment("5", new SettingsFragment());
        }


        // Chat has no page, so it opens the chat screen without changing the visible fragment.
        if (message.equalsIgnoreCase("4")) {
            com.amplitude.api.Amplitude.getInstance().logEvent("Barra_Chat");
            Log.d("Locator", "LocatorPL FlujoPL ejecutarbarra BARRAE chat");
            openChat();
        }else if(message.equalsIgnoreCase("10")){
            // The settings screen is not remembered as the selected bar
        }else{
            prefsBarra.putComun(context, "seleccionBarra", message);
        }
    }

    /**
     * Inflates the toolbar menu; onPrepareOptionsMenu then hides its settings item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * setIntent makes onResume's getIntent see the new extras, such as suggestion coordinates,
     * instead of the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);
        Log.d("Locator", "zzzxxx onNewIntent");
    }
}
