/*
 * Robolectric tests of the premium subscription flow: a registered user reaches the main screen,
 * the wallet button starts the billing screen, and the purchase planted on BillingClient's test
 * hook decides whether buying succeeds. The static helpers (app, locator, mainScreen, openApp,
 * idle, started, runStartedService, joinedGroup, gpsOn) are shared with other test classes. Each
 * test relies on freshBuses resetting process-wide singletons before it runs, and on clearPurchase
 * removing any planted subscription afterwards so it cannot leak into the next test. Activities
 * and services the app starts are only recorded, so tests pop their intents from the application's
 * queue and build them by hand.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

import java.time.Duration;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.services.billService;
import ar.com.garveto.emobi.locator.services.deleteBillService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J45-J47: buying premium, checking it, reporting the purchase to the backend. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobsTest {

    /** Each test is a new process: screens of earlier tests stay subscribed to process-wide buses, and the ad and rating libraries keep their first app. */
    @Before
    public void freshBuses() throws Exception {
        // Each pair names a class and one of its static fields; the loop resets that field by its
        // declared type, and Class.forName fails the setup if a listed library is not on the test
        // classpath.
        for (String[] f : new String[][]{{"org.greenrobot.eventbus.EventBus", "defaultInstance"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}, {"hotchemi.android.rate.AppRate", "singleton"},
                {"com.unity3d.ads.UnityAds", "initialized"}, {"com.unity3d.ads.UnityAds", "LISTENERS"},
                {"com.applovin.mediation.ads.MaxRewardedAd", "INSTANCES"}, {"com.applovin.sdk.AppLovinSdk", "instance"}}) {
            java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            // Boolean flags go back to false.
            if (field.getType() == boolean.class) {
                field.set(null, false);
            } else if (java.util.Collection.class.isAssignableFrom(field.getType())) {
                ((java.util.Collection<?>) field.get(null)).clear();
            } else if (java.util.Map.class.isAssignableFrom(field.getType())) {
                ((java.util.Map<?, ?>) field.get(null)).clear();
            } else {
                // Any other static reference is nulled, so no instance from an earlier test
                // remains.
                field.set(null, null);
            }
        }
    }

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void clearPurchase() {
        // A null purchase means no active subscription; without this, a purchase planted by one
        // test would still be visible to the next.
        BillingClient.setPurchaseForTest(BillingClient.SkuType.SUBS, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences locator() {
        // Mode 0 is Context.MODE_PRIVATE; this "LOCATOR" file holds the tour, premium and
        // subscriptionInformada flags the tests read.
        return app().getSharedPreferences("LOCATOR", 0);
    }

    /** A registered user who has seen the tour opens the app: the launcher hands on to the main screen. */
    static LocatorPL mainScreen(String name) throws Exception {
        AppStart.registeredUser(name);
        return openApp();
    }

    /** The device's location is on (GPS, high accuracy). */
    static void gpsOn() {
        // Location mode 3 is the high-accuracy mode; the shadow LocationManager also needs the GPS
        // provider marked enabled for the app to see location as on.
        android.provider.Settings.Secure.putInt(app().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, 3);
        shadowOf((android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
    }

    static LocatorPL openApp() throws Exception {
        // The tour flag is written before launching so the launcher skips the tour; the cast fails
        // if the launcher ends on any screen other than LocatorPL.
        locator().edit().putBoolean("tour", true).commit();
        return (LocatorPL) AppStart.launch(new Intent());
    }

    /** Another person's device (played by the test) posting to the backend as that person. */
    static JSONObject post(FirebaseUser as, String path, String... kv) throws Exception {
        // getIdToken(true) forces a fresh token, and getResult assumes the task has already
        // completed; the backend's reply body is parsed as a JSON object.
        return new JSONObject(AppStart.post(as.getIdToken(true).getResult().getToken(), path, kv));
    }

    /** Bea owns group "Casa" (and its place "Escuela" if asked); the user of this device joined it with her code; the app has read the group. Returns Bea. */
    static FirebaseUser joinedGroup(String name, boolean withPlace) throws Exception {
        FirebaseUser bea = AppStart.signIn("Bea Duena");
        // The nanoTime suffix gives every run a distinct push token.
        post(bea, "/api/v3/altausuario", "username", "Bea Duena", "tokenfcm", "dev" + System.nanoTime());
        JSONObject g = post(bea, "/api/v3/altagrupoycodigo", "nombre", "Casa");
        FirebaseUser me = AppStart.registeredUser(name);
        // The "c" field of the group-creation reply is the invitation code; the current user
        // redeems it.
        post(me, "/api/v3/confirmaingreso", "codigo", g.getString("c"), "tokenRecaptcha", "ok");
        new EmobiApiHelper().fetchGroupsAndMembersWithResponse(app(), "test");
        // Waits until the fetch has stored the created group (its "idg") as the active group, so
        // later steps see the joined state.
        AppStart.await(() -> new PreferencesStore().getGrupoActivo(app()).equals(g.optString("idg")));
        if (withPlace) {
            // The place id starts with the group id and the owner's uid joined by underscores;
            // grantLocationPermission matches geofences by exactly that prefix.
            post(bea, "/api/v3/postlugarcreate", "idlugar", g.getString("idg") + "_" + bea.getUid() + "_1_a1", "nombre", "Escuela",
                    "grupo", g.getString("idg"), "lat", "-34.61", "lng", "-58.39", "radio", "300.0", "alertas", "si");
        }
        // Pushes the backend queued for the place and the join are delivered only here, after the
        // place is posted.
        AppStart.deliverPushes();
        return bea;
    }

    /** Lets the clock run (the main screen's startup steps, ads, timers). */
    static void idle(int seconds) {
        // Advances the main looper's clock by that many seconds, running every task posted to be
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The activity of that class which the app started last, brought up as Android would. */
    static <T extends Activity> T started(Class<T> cls) {
        Intent i;
        // Intents are popped until one targets cls; intents for other classes are dropped on the
        // way, so a second call for the same class needs a second start.
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                // setup() takes the activity through create, start and resume, as a real launch
                // would.
                return Robolectric.buildActivity(cls, i).setup().get();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** The service of that class which the app started, run as Android would (created, then its start command). */
    static void runStartedService(Class<? extends android.app.Service> cls) {
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                // create() then startCommand with flags 0 and start id 1 runs the service's work
                // once.
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** The user opens Settings from the drawer and taps "verificar compras". */
    static void checkPurchasesInSettings(LocatorPL main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
        idle(1);
        // Settings is found by its fragment tag "fragment5"; the one-second idle before this lets
        // the fragment attach, or getView would return null.
        main.getSupportFragmentManager().findFragmentByTag("fragment5").getView().findViewById(R.id.verificarCompras).performClick();
        idle(1);
    }

    static Purchase monthly() throws Exception {
        // Fields orderId, productId and purchaseToken are the values reportPurchaseThenItsEnd
        // expects the backend to store; purchaseTime is now, so the subscription counts as
        // current.
        return new Purchase("{\"orderId\":\"GPA.3301-0042\",\"packageName\":\"" + app().getPackageName()
                + "\",\"productId\":\"sub1_monthly\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseToken\":\"tok-7f3a\",\"autoRenewing\":true}", "sig-91");
    }

    @Test
    public void buyPremium() throws Exception {
        LocatorPL main = mainScreen("Ana Compra");
        idle(3);
        main.findViewById(R.id.billetera).performClick();
        BillingActivity billing = started(BillingActivity.class);
        // First tap with no purchase planted: the flow fails.
        billing.findViewById(R.id.buttonComprar).performClick();
        idle(1);
        // Reading with default true shows the app actually wrote premium as false rather than
        // leaving it unset.
        assertFalse(locator().getBoolean("premium", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        BillingClient.setPurchaseForTest(BillingClient.SkuType.SUBS, monthly());
        // Second tap, now with a monthly subscription planted, succeeds and must hide both the ad
        // banner and the promotion view.
        billing.findViewById(R.id.buttonComprar).performClick();
        idle(1);
        assertTrue(locator().getBoolean("premium", false));
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.mipromo2).getVisibility());
    }

    @Test
    public void weeklyPremiumCheck() throws Exception {
        // Planted before launch, so the purchase is found only by the main screen's own check, not
        // by a buy.
        BillingClient.setPurchaseForTest(BillingClient.SkuType.SUBS, monthly());
        LocatorPL main = mainScreen("Beto Semanal");
        // Right after launch the check has not yet run, so premium is still false and the
        // promotion still shows.
        assertFalse(locator().getBoolean("premium", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mipromo2).getVisibility());
        // After three seconds the startup check has found the subscription.
        idle(3);
        assertTrue(locator().getBoolean("premium", false));
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.maxmax).getVisibility());
        // The check stamps its time under a different preferences file, "LOCATOR_PREFS"; the
        // default -1 fails the assertion if nothing was written.
        assertTrue(app().getSharedPreferences("LOCATOR_PREFS", 0).getLong("ultimaVerificacionPremium", -1) > 0);
    }

    @Test
    public void reportPurchaseThenItsEnd() throws Exception {
        LocatorPL main = mainScreen("Caro Reporte");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        idle(3);
        BillingClient.setPurchaseForTest(BillingClient.SkuType.SUBS, monthly());
        main.findViewById(R.id.billetera).performClick();
        started(BillingActivity.class).findViewById(R.id.buttonComprar).performClick();
        idle(1);
        // The reporting service is only recorded as started, so it is run by hand before waiting
        // for its result.
        runStartedService(billService.class);
        // The subscriptionInformada flag is written once the backend has the purchase; waiting on
        // it avoids reading the backend too early.
        AppStart.await(() -> locator().getBoolean("subscriptionInformada", false));
        Map<String, String> held = AppStart.backend().purchase(uid);
        assertEquals("sub1_monthly", held.get("subscriptionSKU"));
        assertEquals("GPA.3301-0042", held.get("subscriptionOrderID"));
        assertEquals("tok-7f3a", held.get("subscriptionPurchaseToken"));

        // Removing the planted purchase makes the subscription look ended to the next check.
        BillingClient.setPurchaseForTest(BillingClient.SkuType.SUBS, null);
        checkPurchasesInSettings(main);
        assertFalse(locator().getBoolean("premium", true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // The settings check starts deleteBillService, which must clear the backend record; the
        // wait ends only when the record is empty.
        runStartedService(deleteBillService.class);
        AppStart.await(() -> AppStart.backend().purchase(uid).isEmpty());
    }
}
