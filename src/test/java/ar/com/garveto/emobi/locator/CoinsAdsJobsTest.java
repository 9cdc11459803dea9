/*
 * Robolectric tests that drive the locator app's main screen through a free user's coin, ad, promo
 * and rating-prompt flows. Every test reuses PremiumJobsTest's static helpers to join a group,
 * open the app and idle the main looper, and the @Before step runs that class's freshBuses on a
 * new instance, so both classes share one reset routine. refreshHistory is the shared action: the
 * tests expect opening the history page, picking a member and tapping refresh to change the coin
 * balance or show an ad. They then compare the balance from Wallet with the text of the saldo
 * view.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.TiendaPLActivity;
import ar.com.garveto.emobi.locator.models.Wallet;

import static ar.com.garveto.emobi.locator.PremiumJobsTest.app;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.gpsOn;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.idle;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.joinedGroup;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.openApp;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J48-J49, J51: coins from rewarded videos, spent to skip an ad; ads and promos for free users; the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class CoinsAdsJobsTest {

    @Before
    public void freshBuses() throws Exception {
        // A throwaway PremiumJobsTest is created only to run its reset, so this class needs no
        // copy of that setup.
        new PremiumJobsTest().freshBuses();
    }

    /** The user opens the history page from the drawer, picks the first member and taps refresh (taking that many ms). */
    static void refreshHistory(LocatorPL main, long ms) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        // Half the given time passes before the history fragment is read, so that its view exists.
        // The other half follows the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 2));
        // The history page is found by the fragment tag "fragment3". If the drawer action did not
        // add it, findFragmentByTag gives null and getView throws here.
        View history = main.getSupportFragmentManager().findFragmentByTag("fragment3").getView();
        Spinner member = history.findViewById(R.id.usuario);
        // The test waits for at least two entries because the selection uses index 1, not index 0.
        AppStart.await(() -> member.getCount() > 1);
        member.setSelection(1);
        history.findViewById(R.id.button_refresh).performClick();
        // With the default 4000 ms, 2000 ms are idled before the tap and 2000 ms after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 2));
    }

    /**
     * This is the default duration used by most tests. The 4000 ms are split evenly around the
     * refresh tap.
     */
    static void refreshHistory(LocatorPL main) throws Exception {
        refreshHistory(main, 4000);
    }

    /**
     * Brings a user who joined with the flag false, and who holds location permission, to the main
     * screen, then runs idle(5). Most tests below start this way.
     */
    static LocatorPL groupMainScreen(String name) throws Exception {
        joinedGroup(name, false);
        // Both fine and background location are granted before openApp, so the screen starts with
        // the permissions already held.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocatorPL main = openApp();
        idle(5);
        return main;
    }

    @Test
    public void earnCoinsWithVideoThenSpendOne() throws Exception {
        LocatorPL main = groupMainScreen("Dani Monedas");
        View add = main.findViewById(R.id.imageViewAdd);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        TiendaPLActivity store = started(TiendaPLActivity.class);
        // The store offers 10 coins per rewarded video. This matches the balance checked after the
        // reward button is pressed.
        assertEquals("10", ((TextView) store.findViewById(R.id.textViewRewardWatchAVideo)).getText().toString());
        store.findViewById(R.id.buttonReward).performClick();
        idle(1);
        // The wallet and the saldo label must agree at 10 after one video.
        assertEquals(10, new Wallet().getBalance(app()));
        assertEquals("10", ((TextView) main.findViewById(R.id.saldo)).getText().toString());
        // One history refresh takes the balance from 10 to 9, and the label follows.
        refreshHistory(main);
        assertEquals(9, new Wallet().getBalance(app()));
        assertEquals("9", ((TextView) main.findViewById(R.id.saldo)).getText().toString());
    }

    @Test
    public void freeUserSeesAdsAndAnInterstitialAfterRefresh() throws Exception {
        LocatorPL main = groupMainScreen("Eli Anuncios");
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        // Both ad containers, adView and maxmax, are shown for a user without premium.
        assertEquals(View.VISIBLE, main.findViewById(R.id.maxmax).getVisibility());
        // The balance is 0 here and 9 after the refresh, so it rises although the reward button is
        // never pressed.
        assertEquals(0, new Wallet().getBalance(app()));
        refreshHistory(main);
        assertEquals(9, new Wallet().getBalance(app()));
    }

    @Test
    public void premiumPromoWhenNoAdIsReady() throws Exception {
        joinedGroup("Hada Apurada", false);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocatorPL main = openApp();
        // 600 ms splits into 300 ms before the tap and 300 ms after it, far less than the 4000 ms
        // default.
        refreshHistory(main, 600); // before the ad networks are set up
        // No coins are credited when no ad could be shown.
        assertEquals(0, new Wallet().getBalance(app()));
        // The promo arrives as a snackbar. Its action view is looked up by the Material library's
        // id, once it exists.
        AppStart.await(() -> main.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        View action = main.findViewById(com.google.android.material.R.id.snackbar_action);
        assertTrue(((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString()
                .startsWith(app().getString(R.string.suscribase_a_premium)));
        // Tapping the snackbar action is expected to start BillingActivity.
        action.performClick();
        started(ar.com.garveto.emobi.locator.activities.BillingActivity.class);
    }

    @Test
    public void premiumUserRefreshesWithoutAdsOrCoins() throws Exception {
        LocatorPL main = groupMainScreen("Gabi Premium");
        // Premium is a boolean in the "LOCATOR" preferences. commit writes it synchronously,
        // before the refresh reads it.
        main.getSharedPreferences("LOCATOR", 0).edit().putBoolean("premium", true).commit();
        refreshHistory(main);
        // The balance stays 0, so a premium refresh neither credits nor spends coins.
        assertEquals(0, new Wallet().getBalance(app()));
    }

    @Test
    public void dailyPromoThenRatingPrompt() throws Exception {
        // Unlike the other tests, joinedGroup gets true here and GPS is turned on before the app
        // opens.
        joinedGroup("Fede Promo", true);
        gpsOn();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocatorPL main = openApp();
        View promo = main.findViewById(R.id.PromoGif);
        assertEquals(View.VISIBLE, promo.getVisibility());
        // Showing the promo stores a positive time under "ultimaAdg" in "LOCATOR_PREFS". The
        // default of -1 would fail this check.
        assertTrue(app().getSharedPreferences("LOCATOR_PREFS", 0).getLong("ultimaAdg", -1) > 0);
        main.findViewById(R.id.buttonPromoGifCerrar).performClick();
        assertEquals(View.GONE, promo.getVisibility());

        // three days after install, the same day's later opens: no second promo, the rating prompt after the third launch
        app().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)).commit();
        // No dialog has been shown yet, so the rating prompt did not appear on the first launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // On the second launch the promo stays hidden, because it was already shown earlier the
        // same day.
        assertEquals(View.GONE, openApp().findViewById(R.id.PromoGif).getVisibility());
        // On the third launch, with the install date moved three days back, the latest AlertDialog
        // must be the rating prompt.
        LocatorPL third = openApp();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // Pending start records are cleared, so the next one read is the intent fired by the
        // dialog's positive button.
        shadowOf(app()).clearNextStartedActivities();
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is an ACTION_VIEW whose data string contains this app's package name.
        assertTrue(store.getDataString().contains(app().getPackageName()));
    }
}
