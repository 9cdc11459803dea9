/*
 * Robolectric tests that run the app as Ana's phone against the backend given by
 * AppStart.backend(), while Bob's side is played by posting forms to that backend and taking the
 * pushes it queues for his FCM token. The family() setup resets two process-wide buses, registers
 * Bob and then Ana, and joins Ana to a group Bob owns, so each test starts with one shared group
 * whose id is held in the group field. Tests launch LocatorPL or call the model classes directly,
 * hand queued pushes to Ana's phone with AppStart.deliverPushes, and check markers, shared
 * preferences, notifications, the wallet and the pushes Bob received. Timed waits are advanced
 * with idleFor on the main looper, and asynchronous results are polled with AppStart.await.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.BillingActivity;
import ar.com.garveto.emobi.locator.activities.EditMemberPLActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.MessagesActivity;
import ar.com.garveto.emobi.locator.fragments.EventsFragment2;
import ar.com.garveto.emobi.locator.fragments.MapFragment2;
import ar.com.garveto.emobi.locator.fragments.PositionHistoryFragment;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.EventStore;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.PositionTracker;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J25-J32: the map and the members' positions, tracking and position history, member events
 * and the events feed. Ana is this install; Bob is another phone in her group (its FCM token is
 * bobToken): his side posts to the backend stand-in as he would and reads what it pushes to him.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * One PreferencesStore serves all reads of per-member state and common keys such as pin,
     * estacionado and refrescoEnCurso.
     */
    private final PreferencesStore prefs = new PreferencesStore();
    private Application app;
    private FirebaseUser ana, bob;
    private String bobToken, group;
    /**
     * Pushes already taken from the backend for Bob but not yet matched by bobWaitsFor; keeping
     * them here lets a later wait find a push that arrived alongside an earlier one.
     */
    private final List<Map<String, String>> bobGot = new ArrayList<>();

    /**
     * Runs before each test; the order matters, because Bob must be registered with his token
     * before Ana joins his group, and the group must exist before any screen is launched.
     */
    @Before
    public void family() throws Exception {
        // screens of earlier tests stay subscribed to these process-wide buses: each test starts with fresh ones
        for (String[] f : new String[][]{{"org.greenrobot.eventbus.EventBus", "defaultInstance"},
                {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"}}) {
            // Setting the static singleton field to null makes the next getDefault or getInstance
            // call build a new bus.
            java.lang.reflect.Field bus = Class.forName(f[0]).getDeclaredField(f[1]);
            bus.setAccessible(true);
            bus.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Called before any post, since post builds its URL from this backend's baseUrl.
        AppStart.backend();
        bob = person("Bob Roe");
        // A nanoTime suffix keeps the token unique from one test to the next.
        bobToken = "bob" + System.nanoTime();
        post(bob, "altausuario", "username", "Bob Roe", "tokenfcm", bobToken);
        ana = AppStart.registeredUser("Ana");
        group = joinBobsGroup("Familia");
        // Both location permissions are granted up front; one test later denies the fine
        // permission to reach the no-permission branch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Written before any launch so that every screen started in the tests reads this flag
        // already set.
        app.getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
    }

    // ---- J25 / J26: the map ----

    @Test
    public void membersShowOnTheMapAndInTheList() throws Exception {
        // The fragment tagged fragment0 is the map, whose public markers list the assertions read.
        LocatorPL main = (LocatorPL) AppStart.launch(new Intent());
        MapFragment2 map = (MapFragment2) main.getSupportFragmentManager().findFragmentByTag("fragment0");
        // Consumes Bob's copy of the opening refresh request and answers it; the answer then
        // reaches Ana only through deliverPushes.
        bobAnswers("-34.6037", "-58.3816");
        AppStart.deliverPushes();
        // The marker is found by its tag, which holds Bob's uid, not by its title.
        Marker m = marker(map.markers, bob.getUid());
        assertEquals(-34.6037, m.getPosition().latitude, 1e-6);
        assertEquals("Bob Roe", m.getTitle());
        // getMapAsync hands over the map in a callback, so the one-element array captures it and
        // the looper is idled before it is read.
        GoogleMap[] shown = new GoogleMap[1];
        ((MapView) map.getView().findViewById(R.id.map)).getMapAsync(g -> shown[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        shown[0].moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0))); // the user pans away
        // Only the name has to start with Bob, so the row showing Bob Roe matches.
        View row = row(main, "Bob");
        row.findViewById(R.id.name).performClick(); // center on Bob
        shadowOf(Looper.getMainLooper()).idle();
        // The camera target must come back to Bob's longitude of -58.3816 after the pan to 0,0,
        // which shows the tap moved the camera.
        assertEquals(-58.3816, shown[0].getCameraPosition().target.longitude, 1e-6);
        row.findViewById(R.id.item_pin).performClick();
        // The pin tap stores Bob's uid under the common key pin.
        assertEquals(bob.getUid(), prefs.getComun(app, "pin"));
        row.findViewById(R.id.item_configurar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled first so the tap's startActivity is recorded before it is read.
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditMemberPLActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(bob.getUid(), edit.getStringExtra("usuario"));
        row.findViewById(R.id.item_condicion).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void memberWhoDoesNotShareIsListedWithoutAMarker() throws Exception {
        LocatorPL main = (LocatorPL) AppStart.launch(new Intent());
        // A position of 999, 999 sent with sit 1 is what a member who does not share answers.
        bobAnswers("999", "999", "1");
        AppStart.deliverPushes();
        MapFragment2 map = (MapFragment2) main.getSupportFragmentManager().findFragmentByTag("fragment0");
        // No marker is drawn, while the list row still shows the does_not_share_location text.
        assertTrue(map.markers.isEmpty());
        assertTrue(AppStart.visibleTexts(main).contains(app.getString(R.string.does_not_share_location)));
    }

    @Test
    public void refreshAsksTheGroupDrawsTheAnswersAndShowsTheInterstitial() throws Exception {
        LocatorPL main = (LocatorPL) AppStart.launch(new Intent());
        // Bob takes the refresh that opens with the screen and never answers it; 17 seconds of
        // looper time then let that refresh's wait end, so the button's own request is the next
        // one Bob sees.
        bobWaitsFor("60"); // the opening refresh: Bob leaves it unanswered
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        main.findViewById(R.id.refrescar_floating).performClick();
        bobAnswers("-34.61", "-58.40");
        AppStart.deliverPushes();
        MapFragment2 map = (MapFragment2) main.getSupportFragmentManager().findFragmentByTag("fragment0");
        assertEquals(-58.40, marker(map.markers, bob.getUid()).getPosition().longitude, 1e-6);
        // Bob's answered state is stored per member as 200.
        assertEquals("200", prefs.getEstado(app, bob.getUid()));
        // Before the wait ends the balance is still 0, so the reward comes only afterwards.
        assertEquals(0, new Wallet().getBalance(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        // The later 17 seconds end the tapped refresh, leaving refrescoEnCurso at error, a balance
        // of 9, and the button enabled again.
        assertEquals("error", prefs.getComun(app, "refrescoEnCurso"));
        assertEquals(9, new Wallet().getBalance(app)); // the interstitial was shown and paid its reward
        assertTrue(main.findViewById(R.id.refrescar_floating).isEnabled());
    }

    @Test
    public void endOfTheWaitRecoversAnswersThatMissedThePhoneAndACoinSkipsTheAd() throws Exception {
        // Five coins are loaded before launch so the coin path can be counted: 5 stay after the
        // opening refresh and 4 after the tapped one.
        new Wallet().add(app, 5);
        LocatorPL main = (LocatorPL) AppStart.launch(new Intent());
        bobAnswers("-34.63", "-58.39");
        // takePushes drains the queue for Ana's token, so the only way Bob's position can reach
        // the phone is the recovery at the end of the wait.
        AppStart.backend().takePushes(FirebaseInstanceId.getInstance().getToken()); // Bob's answer never reaches Ana's phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        // Polls because the recovered answer lands after the simulated wait rather than on the
        // same step.
        AppStart.await(() -> "200".equals(prefs.getEstado(app, bob.getUid())));
        MapFragment2 map = (MapFragment2) main.getSupportFragmentManager().findFragmentByTag("fragment0");
        assertEquals(-34.63, marker(map.markers, bob.getUid()).getPosition().latitude, 1e-6);
        assertEquals(5, new Wallet().getBalance(app)); // the opening refresh shows no ad
        main.findViewById(R.id.refrescar_floating).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
        assertEquals(4, new Wallet().getBalance(app)); // the tapped refresh paid a coin instead of an interstitial
        // The reward interstitial flag must not be si after a refresh that was paid for with a
        // coin.
        assertFalse("si".equals(prefs.getComun(app, "AutorizoRewardInterstitial")));
    }

    // ---- J27: answer a position request ----

    @Test
    public void positionRequestIsAnsweredWithAFreshFix() throws Exception {
        // Bob requests positions for the group with idp 777 and names Ana's FCM token in tcsv; an
        // empty tokenfcmmal in the reply means the backend accepted that token.
        JSONObject r = post(bob, "refrescogrupo", "grupo", group, "idp", "777", "tcsv", FirebaseInstanceId.getInstance().getToken());
        assertEquals("", r.getString("tokenfcmmal"));
        // Exactly one push is delivered, and it makes the app start LocationUpdatesService3PL.
        assertEquals(1, AppStart.deliverPushes());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdatesService3PL.class.getName(), start.getComponent().getClassName());
        // Robolectric only records a started service, so the test builds it and runs
        // onStartCommand itself before feeding it a fix.
        Robolectric.buildService(LocationUpdatesService3PL.class, start).create().startCommand(0, 1);
        fix(-34.55, -58.45, System.currentTimeMillis());
        // Bob's plt 80 push carries the answer: sit 0, the fix's latitude as the text -34.55, the
        // idp from the request and Ana's uid as rte.
        Map<String, String> answer = bobWaitsFor("80");
        assertEquals("0", answer.get("sit"));
        assertEquals("-34.55", answer.get("lat"));
        assertEquals("777", answer.get("idp"));
        assertEquals(ana.getUid(), answer.get("rte"));
        // A plt 70 push to Bob follows the answer.
        assertNotNull(bobWaitsFor("70"));
    }

    @Test
    public void positionRequestWithoutSharingOrPermissionAnswersSituation() throws Exception {
        // With sharing switched off for this group the request is answered with sit 1 and no
        // location service is started.
        new GroupStore().setSharesLocation(app, group, "no", false);
        post(bob, "refrescogrupo", "grupo", group, "idp", "1", "tcsv", "");
        AppStart.deliverPushes();
        assertEquals("1", bobWaitsFor("80").get("sit"));
        assertNull(shadowOf(app).getNextStartedService());
        new GroupStore().setSharesLocation(app, group, "si", false);
        // Sharing is back on but fine location is denied, so the answer is sit 2 with the 999
        // latitude in place of a fix.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        post(bob, "refrescogrupo", "grupo", group, "idp", "2", "tcsv", "");
        AppStart.deliverPushes();
        Map<String, String> answer = bobWaitsFor("80");
        assertEquals("2", answer.get("sit"));
        assertEquals("999", answer.get("lat"));
    }

    // ---- J28 / J29: tracking, parking and driving, history upload ----

    @Test
    public void trackingDetectsParkingThenDriving() throws Exception {
        // A second group lets the test check that the parked event goes out to each group the user
        // is in.
        String work = joinBobsGroup("Trabajo"); // Ana is in two groups
        // Schedules the general alarm that each tick fires.
        new EmobiApiHelper().scheduleGeneralAlarm(app);
        // The fixes start ten minutes in the past and step by one minute, so the third stored fix
        // is at now minus 420 seconds.
        long t = System.currentTimeMillis() - 600_000;
        for (int i = 0; i < 3; i++) {
            tick(-34.5900, -58.4000, t += 60_000); // standing still: first fix, possible stop, parked
        }
        // Bob's first plt 300 push with tipo 300 carries the parked latitude as valor1.
        Map<String, String> parked = bobWaitsFor("300");
        assertEquals("-34.59", parked.get("valor1"));
        // The two group pushes can arrive in either order, so the second must name whichever group
        // the first did not.
        assertEquals(work.equals(parked.get("grupo")) ? group : work, bobWaitsFor("300").get("grupo")); // told in each group
        // The eventos preferences hold one entry per group, two in all.
        assertEquals(2, app.getSharedPreferences("eventos", 0).getAll().size()); // and one local event per group
        assertEquals("si", prefs.getComun(app, "estacionado"));
        // After parking, the next general alarm must fall between 290 and 300 seconds from now;
        // the lower bound leaves room for time passed while the test ran.
        long next = nextAlarm() - System.currentTimeMillis();
        assertTrue("next check in 5 min: " + next, next > 290_000 && next <= 300_000);
        // An empty posiciones_buffer shows the buffered fixes were uploaded.
        AppStart.await(() -> app.getSharedPreferences("posiciones_buffer", 0).getAll().isEmpty());
        // The day key of the last stored fix selects Ana's history in this group, which must hold
        // exactly one position.
        JSONObject day = post(bob, "posthistorialbajar", "grupo", group, "useridh", ana.getUid(), "iddia", dayOf(t));
        assertEquals(1, day.getJSONArray("posiciones").length());

        tick(-34.5800, -58.4000, t += 60_000); // 1.1 km away: possible start
        // This fix is at t plus one minute without moving t forward, and it should lead to a tipo
        // 310 push with -34.57 and estacionado set back to no.
        tick(-34.5700, -58.4000, t + 60_000); // still moving: driving
        Map<String, String> moving = bobWaitsFor("310");
        assertEquals("-34.57", moving.get("valor1"));
        assertEquals("no", prefs.getComun(app, "estacionado"));
    }

    @Test
    public void historyUploadEmptiesTheBufferOnlyWhenTheServerSaysOk() throws Exception {
        // This test calls the tracker and the API helper directly, with no screen launched.
        PositionTracker tracker = new PositionTracker();
        // t is in seconds for the buffer keys; dayOf needs milliseconds, hence t * 1000 below.
        long t = System.currentTimeMillis() / 1000;
        // Buffered under its second as key; the value is a single-quoted JSON text whose gcp is
        // the group id, the form preparePostData reads back.
        tracker.storePosition(app, "" + t, "{'k':'" + t + "','t':'M','e':'no','l':'-34.6','o':'-58.4','c':'5','gcp':'" + group + "'}");
        new EmobiApiHelper().postPositionHistory(app, tracker.preparePostData(app));
        AppStart.await(() -> app.getSharedPreferences("posiciones_buffer", 0).getAll().isEmpty());
        assertEquals(1, post(bob, "posthistorialbajar", "grupo", group, "useridh", ana.getUid(), "iddia", dayOf(t * 1000))
                .getJSONArray("posiciones").length());
        // A second entry, one second later, which the failing upload below must leave in the
        // buffer.
        tracker.storePosition(app, "" + (t + 1), "{'k':'" + (t + 1) + "','gcp':'" + group + "'}");
        // a token the server cannot verify: it answers "error TID"
        app.getSharedPreferences("GestionTokenId", 0).edit().putString("tokenId", "stale").commit();
        new EmobiApiHelper().postPositionHistory(app, tracker.preparePostData(app));
        // The error reply shows only as a log line under tag emobi.java, so the test polls the log
        // before checking the buffer.
        AppStart.await(() -> ShadowLog.getLogsForTag("emobi.java").stream().anyMatch(l -> l.msg.endsWith("Historialposiciones respuestaerror TID")));
        // The single entry left is the one buffered at t plus one.
        assertEquals(1, app.getSharedPreferences("posiciones_buffer", 0).getAll().size());
    }

    // ---- J30: position history ----

    @Test
    public void historyOfAMemberIsDownloadedAndDrawnAndTheLimitAsksForPremium() throws Exception {
        // Three positions are posted as Bob's history for today, one second apart.
        long t = System.currentTimeMillis() / 1000;
        JSONObject p = new JSONObject();
        // "-34.6" + i gives latitudes -34.60, -34.61 and -34.62, and each position is keyed by its
        // second.
        for (int i = 0; i < 3; i++) {
            p.put("" + (t + i), new JSONObject().put("k", "" + (t + i)).put("t", "M").put("e", "no").put("l", "-34.6" + i)
                    .put("o", "-58.4").put("c", "8").put("gcp", group).toString());
        }
        // The history key joins day, group and the first and last second, for example the day, the
        // group id, t and t + 2, with cga, pt and ut repeating the group and both seconds.
        post(bob, "posthistorialposiciones", "posiciones", new JSONObject().put(dayOf(t * 1000) + "_" + group + "_" + t + "_" + (t + 2), new JSONObject().put("cga", group)
                .put("pt", "" + t).put("ut", "" + (t + 2)).put("p", p.toString())).toString());
        LocatorPL main = (LocatorPL) AppStart.launch(new Intent());
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
        // Opening the history screen is asynchronous, so the fragment, its view and the spinner's
        // adapter are each awaited in turn.
        AppStart.await(() -> main.getSupportFragmentManager().findFragmentByTag("fragment3") != null);
        PositionHistoryFragment history = (PositionHistoryFragment) main.getSupportFragmentManager().findFragmentByTag("fragment3");
        AppStart.await(() -> history.getView().findViewById(R.id.usuario) != null);
        Spinner who = history.getView().findViewById(R.id.usuario);
        AppStart.await(() -> who.getAdapter() != null);
        // Bob's entry is chosen by its display name, since its position in the spinner is not
        // fixed.
        for (int i = 0; i < who.getAdapter().getCount(); i++) {
            if ("Bob Roe".equals(who.getAdapter().getItem(i))) who.setSelection(i);
        }
        history.getView().findViewById(R.id.button_refresh).performClick();
        GoogleMap[] shown = new GoogleMap[1];
        ((MapView) history.getView().findViewById(R.id.map)).getMapAsync(m -> shown[0] = m);
        // Three markers, one for each posted position, show the download was drawn.
        AppStart.await(() -> shown[0] != null && shown[0].getMarkers().size() == 3);
        // The last-read cache key joins group, member uid and the yyyyMMdd day.
        String cacheKey = "posiciones_ultimalectura_" + group + "_" + bob.getUid() + "_" + dayOf(t * 1000);
        String read = prefs.getComun(app, cacheKey);
        // The first marker object is kept so the second refresh can be shown to redraw through a
        // change of object identity.
        Object firstDrawn = history.markers.get(0);
        history.getView().findViewById(R.id.button_refresh).performClick(); // within 5 minutes: drawn from the cache
        AppStart.await(() -> history.markers.get(0) != firstDrawn);
        assertEquals(3, history.markers.size());
        assertEquals(3, shown[0].getMarkers().size());
        // An unchanged cache value shows the second refresh, within five minutes, did not read
        // from the server again.
        assertEquals(read, prefs.getComun(app, cacheKey));
        // Cleared so the next started activity can only come from the taps on button_menos.
        shadowOf(app).clearNextStartedActivities();
        // After three taps back, the billing screen has been started while the date field shows
        // the day two days before now.
        for (int i = 0; i < 3; i++) history.getView().findViewById(R.id.button_menos).performClick();
        assertEquals(BillingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String day = ((TextView) history.getView().findViewById(R.id.fecha)).getText().toString();
        // The date field uses yyyy-MM-dd, unlike the yyyyMMdd day keys.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() - 2 * 86400_000L)), day);
    }

    // ---- J31 / J32: member events and the feed ----

    @Test
    public void memberEventsAreStoredAndNotified() throws Exception {
        // Both events are posted by Bob to the group; nothing reaches Ana until deliverPushes.
        post(bob, "posteventogrupo", "grupo", group, "tipo", "300", "valor1", "-34.62", "valor2", "-58.37", "valor3", "2024-05-01 10:00:00");
        // For tipo 210 valor2 is the battery level, shown in the notification as low_battery
        // followed by " 7 % ".
        post(bob, "posteventogrupo", "grupo", group, "tipo", "210", "valor1", group, "valor2", "7", "valor3", "");
        assertEquals(2, AppStart.deliverPushes());
        assertEquals("300", prefs.getEventoTipo(app, bob.getUid()));
        assertEquals("-34.62", prefs.getLat(app, bob.getUid()));
        // A tipo 300 event from Bob is notified as his name followed by the ended_a_trip text.
        assertTrue(notificationTexts().contains("Bob Roe " + app.getString(R.string.ended_a_trip)));
        assertTrue(notificationTexts().contains(app.getString(R.string.low_battery) + " 7 % "));
        // Each of the two events is stored in the local EventStore.
        assertEquals(2, new EventStore().readEvents(app).size());
        // A later tipo 310 event replaces Bob's stored event type and latitude.
        post(bob, "posteventogrupo", "grupo", group, "tipo", "310", "valor1", "-34.70", "valor2", "-58.37", "valor3", "2024-05-01 10:30:00");
        AppStart.deliverPushes();
        assertEquals("310", prefs.getEventoTipo(app, bob.getUid()));
        assertEquals("-34.70", prefs.getLat(app, bob.getUid()));
    }

    @Test
    public void placeEventsNotifyOnlyWhenThePlaceAlertIsOn() throws Exception {
        // The place casa1 is named Casa locally with alerts off, so the tipo 110 event for it is
        // dropped: no event is stored.
        GeofenceManager places = new GeofenceManager();
        places.setNombre(app, "casa1", "Casa", true);
        places.setAlertasHabilitadas(app, "casa1", "no", true);
        post(bob, "posteventogrupo", "grupo", group, "tipo", "110", "valor1", "casa1", "valor2", "", "valor3", "");
        AppStart.deliverPushes();
        assertEquals(0, new EventStore().readEvents(app).size());
        places.setAlertasHabilitadas(app, "casa1", "si", true);
        // With alerts on, a tipo 130 event for casa1 is notified as Bob's name, salio_de and the
        // place name, and is stored.
        post(bob, "posteventogrupo", "grupo", group, "tipo", "130", "valor1", "casa1", "valor2", "", "valor3", "");
        AppStart.deliverPushes();
        assertTrue(notificationTexts().contains("Bob Roe " + app.getString(R.string.salio_de) + " Casa"));
        assertEquals(1, new EventStore().readEvents(app).size());
    }

    @Test
    public void eventsFeedOpensFromTheNotificationAndShowsNewEvents() throws Exception {
        post(bob, "posteventogrupo", "grupo", group, "tipo", "300", "valor1", "-34.62", "valor2", "-58.37", "valor3", "2024-05-01 10:00:00");
        AppStart.deliverPushes();
        // The first posted notification is the one for the tipo 300 event.
        Notification n = shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The shadow of the content PendingIntent gives back the Intent it wraps, which then
        // launches the activity as a tap would.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        LocatorPL main = (LocatorPL) AppStart.launch(tap);
        // Launched from that intent the activity shows the events feed, tagged fragment1.
        AppStart.await(() -> main.getSupportFragmentManager().findFragmentByTag("fragment1") != null);
        EventsFragment2 feed = (EventsFragment2) main.getSupportFragmentManager().findFragmentByTag("fragment1");
        ListView list = feed.getView().findViewById(R.id.eventsLV);
        assertEquals(1, list.getAdapter().getCount());
        post(bob, "posteventogrupo", "grupo", group, "tipo", "210", "valor1", group, "valor2", "8", "valor3", "");
        AppStart.deliverPushes();
        // A new event pushed while the feed is open must appear without reopening it, so the
        // adapter count is polled until it reaches 2.
        AppStart.await(() -> list.getAdapter().getCount() == 2);
        assertTrue(AppStart.visibleTexts(main).toString(), AppStart.visibleTexts(main).contains(app.getString(R.string.low_battery)));
    }

    // ---- helpers: Bob's phone, the location host, the alarm host ----

    /** Bob makes a group and Ana joins it by its code; her app then reads its groups and members. */
    private String joinBobsGroup(String name) throws Exception {
        // The reply carries the join code in c and the group id in idg.
        JSONObject g = post(bob, "altagrupoycodigo", "nombre", name);
        // Ana sends the code and then confirms it, both as her own phone.
        post(ana, "ingresacodigo", "codigo", g.getString("c"), "tokenRecaptcha", "r");
        post(ana, "confirmaingreso", "codigo", g.getString("c"), "tokenRecaptcha", "r");
        // Makes Ana's app read its groups and members; the fetch is awaited until Bob is listed in
        // the new group.
        new EmobiApiHelper().fetchGroupsAndMembersWithResponse(app, ana.getUid());
        String idg = g.getString("idg");
        AppStart.await(() -> new GroupStore().getMembers(app, idg).contains(bob.getUid()));
        // Drains the pushes queued for Ana during the join so each test starts with none pending
        // for her phone.
        AppStart.backend().takePushes(FirebaseInstanceId.getInstance().getToken());
        return idg;
    }

    /** Signs a person in with the Google credential stand-in (without starting the app) and out again. */
    private static FirebaseUser person(String name) throws Exception {
        // The nanoTime suffix gives each run a distinct subject and email.
        String sub = name.replace(" ", "") + System.nanoTime();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@test.example\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The credential is an unsigned-style token: an empty header, the payload and the literal
        // signature s, each part base64url without padding.
        String jwt = Base64.encodeToString("{}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".s";
        Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null));
        AppStart.await(task::isComplete);
        // Signed out so the app does not start as this person; the returned user is still used
        // later to fetch ID tokens for post.
        FirebaseAuth.getInstance().signOut();
        return task.getResult().getUser();
    }

    /** Posts a form to the backend stand-in as that person's phone would. */
    private static JSONObject post(FirebaseUser as, String path, String... kv) throws Exception {
        // Every form starts with that person's ID token; the remaining arguments come in key,
        // value pairs, so an odd count fails on kv[i + 1].
        StringBuilder body = new StringBuilder("token=" + as.getIdToken(false).getResult().getToken());
        for (int i = 0; i < kv.length; i += 2) {
            // Only values are URL-encoded; keys are written as given.
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // Paths sit under /api/v3/ on the backend's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + "/api/v3/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            for (int n; (n = in.read()) >= 0; ) b.write(n);
        }
        String s = b.toString("UTF-8");
        // Replies that are not a JSON object are wrapped under body so every caller gets a
        // JSONObject.
        return s.startsWith("{") ? new JSONObject(s) : new JSONObject().put("body", s);
    }

    /** Bob's phone answers the position request pushed to it (plt 60): ack, then its fix. */
    private void bobAnswers(String lat, String lon, String... sit) throws Exception {
        // The plt 60 request gives the group, idp and rte that the ack and the answer must echo.
        Map<String, String> m = bobWaitsFor("60");
        post(bob, "ackrefrescogrupo", "grupo", m.get("grupo"), "idp", m.get("idp"), "t", m.get("rte"));
        // sit defaults to 0 when none is passed; only the first extra value is used.
        post(bob, "respuestarefrescogrupo", "grupo", m.get("grupo"), "idp", m.get("idp"), "rte", m.get("rte"),
                "lat", lat, "lon", lon, "acu", "10", "bat", "80", "sit", sit.length > 0 ? sit[0] : "0");
    }

    /** The first push to Bob's phone with that plt (300/310 pushes: that tipo), waiting for it. */
    private Map<String, String> bobWaitsFor(String code) throws Exception {
        // A one-element array lets the polling lambda hand back the match.
        Map<String, String>[] found = new Map[1];
        AppStart.await(() -> {
            // Each poll adds the newly taken pushes to bobGot, so pushes that do not match stay
            // there for later calls.
            bobGot.addAll(AppStart.backend().takePushes(bobToken));
            for (Map<String, String> m : bobGot) {
                // For plt 300 the match is on tipo, so a code of 310 finds a plt 300 push with
                // tipo 310; otherwise the code is compared with plt.
                if (code.equals("300".equals(m.get("plt")) ? m.get("tipo") : m.get("plt"))) {
                    found[0] = m;
                    // Removing inside the for-each is followed at once by return, so the loop
                    // never continues over the changed list.
                    bobGot.remove(m);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void fix(double lat, double lng, long time) {
        // Each fix comes from the GPS provider with 8 m accuracy and the given time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        l.setTime(time);
        shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).simulateLocation(l);
        // Idling lets the listeners registered by the running service receive the simulated
        // location.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host: fires the pending OnAlarmReceiveGeneral alarm, runs the service it starts and gives it a fix. */
    private void tick(double lat, double lng, long time) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(app.ALARM_SERVICE));
        // Fires whichever alarm is due next, which here is the one scheduled by the general alarm
        // setup or by the previous tick.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The fired alarm must have started LocationUpdatesServiceGeneralPL; any other service
        // fails the assertion.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdatesServiceGeneralPL.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(LocationUpdatesServiceGeneralPL.class, start).create().startCommand(0, 1);
        fix(lat, lng, time);
    }

    private long nextAlarm() {
        // Trigger time of the next scheduled alarm in epoch milliseconds.
        return shadowOf((AlarmManager) app.getSystemService(app.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
    }

    private static String dayOf(long ms) {
        // Formats in the default time zone as yyyyMMdd, the day part of the history keys.
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date(ms));
    }

    private static Marker marker(List<Marker> markers, String uid) {
        for (Marker m : markers) {
            // Markers carry the member's uid as their tag.
            if (uid.equals(m.getTag())) return m;
        }
        // Throwing AssertionError makes a missing marker fail the test with the uid in the
        // message.
        throw new AssertionError("no marker for " + uid);
    }

    /** The map list's row whose name starts with the given text. */
    private static View row(LocatorPL main, String name) throws Exception {
        // The map screen's member list uses the eventsLV id; rows are awaited because the list
        // fills asynchronously.
        ListView list = main.findViewById(R.id.eventsLV);
        AppStart.await(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t.getText().toString().startsWith(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(app.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing title or text into the text null, so the list holds
            // two entries for each notification.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }
}
