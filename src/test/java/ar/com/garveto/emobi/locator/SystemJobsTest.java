/*
 * Drives the app's background jobs under Robolectric the way Android would start them: boot and
 * low-battery broadcasts, fired alarms, FCM token rotation and server polls. It then checks the
 * effects on notifications, geofences, scheduled alarms, the event log, shared preferences and the
 * backend reached through AppStart. Most tests first build a group with family() or a legacy
 * install with legacyDevice(), then send the trigger and drain the main looper with idle() so
 * queued receivers and callbacks run before any assertion. Pushes the app causes are taken per
 * token by pushes(), nextPush() and assertNoPush(), which remove them from the backend, so each
 * later check only sees new ones. Backend replies arrive off the main thread, which is why waits
 * go through AppStart.await or settle().
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.tourActivity;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.EventItem;
import ar.com.garveto.emobi.locator.models.EventStore;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.TokenIdStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** System and background jobs (J56-J61): started as their host starts them (broadcasts, alarms, FCM). */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    /**
     * Shared by every helper; the prefs store reads the "comun" values and the FCM tokens the app
     * saved for each member.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesStore prefs = new PreferencesStore();

    // ---- J56 Restore after reboot ----

    @Test
    public void bootRestoresEventsNotificationFencesAndAlarm() throws Exception {
        Family f = family();
        post(f.mate, "/api/v3/postlugarcreate", "idlugar", "casa" + f.gid, "grupo", f.gid, "lat", "-34.60", "lng", "-58.38",
                "nombre", "Casa", "radio", "150", "alertas", "si");
        AppStart.deliverPushes(); // plt 100: the place reaches this device
        // Both fine and background location are granted here, while the next test grants none and
        // expects no fence event and no alarm, so the permission is what separates the two
        // outcomes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver and whatever it posts to the main thread only run once the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();

        assertRunningNotification();
        assertTrue(fenceIds().contains("casa" + f.gid));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent is unwrapped to its saved intent so the check names the
        // receiver class that will run, not just that some alarm exists.
        assertEquals(OnAlarmReceiveGeneral.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertTrue(eventTexts().containsAll(Arrays.asList("Boot", "Boot Geofenses")));
    }

    @Test
    public void bootNeedsLocationPermissionForFencesAndAlarmAndASignedInUserAtAll() throws Exception {
        // family() leaves this user signed in but grants no location permission.
        family();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertRunningNotification();
        // With no permission the boot still writes "Boot" and shows the running notification, but
        // writes no fence event.
        assertTrue(eventTexts().contains("Boot") && !eventTexts().contains("Boot Geofenses"));
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        FirebaseAuth.getInstance().signOut();
        // Clearing first makes the second check depend only on what the signed-out boot posts, not
        // on the notification left by the first boot.
        nm.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(200975));
    }

    @Test
    public void bootRestartsLegacyServicesWithTheGroupPlaces() throws Exception {
        // signIn alone leaves no PL registration, which sends the boot down the legacy path
        // checked below.
        AppStart.signIn("Leo Sosa"); // a legacy (FB generation) install: no PL registration
        String group = "legacy" + System.nanoTime();
        UserPrefs.getInstance().setUserGroup(app, group);
        Map<String, Object> place = new HashMap<>();
        place.put("name", "Escuela");
        place.put("latitude", -34.61);
        place.put("longitude", -58.37);
        // The place is stored under groups-places/<group>/p1 in the shape the legacy screens read:
        // name, latitude and longitude.
        FirebaseDatabase.getInstance().getReference().child("groups-places").child(group).child("p1").setValue(place);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertRunningNotification();
        // The boot copies the group's places into the GroupPlaces string in LOCATOR_PREFS, so the
        // place name must appear there.
        assertTrue(app.getSharedPreferences("LOCATOR_PREFS", 0).getString("GroupPlaces", "").contains("Escuela"));
        List<String> started = new ArrayList<>();
        // getNextStartedService removes each started intent in turn until none is left, so the
        // loop drains the queue; containsAll then ignores order and any extra services.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.containsAll(Arrays.asList(LocationUpdatesService2.class.getName(), LocatorService.class.getName())));
    }

    // ---- J57 Low battery ----

    @Test
    public void lowBatteryWarnsEveryGroupOncePer15Minutes() throws Exception {
        Family f = family();
        // Set before the broadcast because the receiver reads the level from the sticky
        // ACTION_BATTERY_CHANGED intent, not from the low-battery intent.
        battery(14);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // nextPush fails unless exactly one push reached the mate's token.
        Map<String, String> m = nextPush(f.mateToken);
        assertEquals("300", m.get("plt"));
        assertEquals("210", m.get("tipo"));
        assertEquals(f.me.getUid(), m.get("rte"));
        assertEquals("14", m.get("valor2")); // the mate's device shows valor2 as the percentage
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW)); // within 15 minutes: not sent again
        assertNoPush(f.mateToken);
    }

    @Test
    public void generalAlarmWarnsOnceBelowTenPercentUntilRecharged() throws Exception {
        Family f = family();
        // At 7 % the general alarm's check is below ten percent, so the first firing must warn.
        battery(7);
        fireGeneralAlarm();
        Map<String, String> m = nextPush(f.mateToken);
        assertEquals("210", m.get("tipo"));
        assertEquals("7", m.get("valor2"));
        assertTrue(eventTexts().contains(app.getString(R.string.low_battery)));
        fireGeneralAlarm(); // latched
        assertNoPush(f.mateToken);
        // No push is taken after the firing at 60 %, so the single-push check in the last line
        // also shows that firing sent nothing.
        battery(60);
        fireGeneralAlarm(); // recharged: re-armed
        battery(5);
        fireGeneralAlarm();
        assertEquals("5", nextPush(f.mateToken).get("valor2"));
    }

    // ---- J58 Keep the FCM token in sync ----

    @Test
    public void newFcmTokenReachesServerWithTheNextFreshIdToken() throws Exception {
        FirebaseUser me = AppStart.registeredUser("Ana Diaz");
        // registration's own actualizartokenfcm reply records the current token: rotate only once it is in
        AppStart.await(() -> ShadowLog.getLogsForTag("emobi.java").stream().anyMatch(l -> l.msg.startsWith(" actualizartoken  error: ")));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), AppStart.backend().tokenOf(me.getUid()));
        // A stored version that differs from the running one makes the app report a version
        // change, which the last assertion reads as telemetry tipo 98.
        prefs.putComun(app, "version", "41"); // the version installed before this update
        // An expiration equal to the current second leaves the cached ID token with no time left,
        // so sending the new token has to wait for a fresh one.
        new TokenIdStore().setExpirationTimestamp(app, String.valueOf(System.currentTimeMillis() / 1000)); // cached an hour ago
        String fresh = newFcmToken();
        // tokenfcmservidor is written only once the server has taken the token, while tokenfcm
        // holds the local value; the test needs both.
        AppStart.await(() -> fresh.equals(prefs.getComun(app, "tokenfcmservidor")));
        assertEquals(fresh, prefs.getComun(app, "tokenfcm"));
        assertEquals(fresh, AppStart.backend().tokenOf(me.getUid()));
        assertEquals("98", AppStart.backend().telemetry(me.getUid()).get("tipo")); // rxevento: version changed
    }

    @Test
    public void generalAlarmResendsTokenOnlyAfter24HoursWithoutPoll() throws Exception {
        FirebaseUser me = AppStart.registeredUser("Ana Diaz");
        // Right after registration the ID token is fresh, so onNewToken alone does not send; the
        // first assertion shows the server still holds the old token.
        String fresh = newFcmToken(); // the ID token is still fresh: nothing sent yet
        assertTrue(!fresh.equals(AppStart.backend().tokenOf(me.getUid())));
        fireGeneralAlarm(); // no poll ever received
        AppStart.await(() -> fresh.equals(AppStart.backend().tokenOf(me.getUid())));
        newFcmToken();
        // The resend from the previous firing counts as a poll, so this firing falls inside the
        // 24-hour window and sends nothing.
        fireGeneralAlarm(); // the last one counted as a poll: not sent again within 24 h
        // Gives any request this firing might have sent time to arrive before checking that the
        // server still holds the earlier token.
        settle();
        assertEquals(fresh, AppStart.backend().tokenOf(me.getUid()));
    }

    @Test
    public void legacyTokenManagerTellsTheGroupOnLocationTicks() throws Exception {
        Legacy l = legacyDevice();
        DataSnapshot[] saved = new DataSnapshot[1];
        // Reads this install's entry under groups-fbmt once; the listener stores the snapshot, and
        // idle() delivers it.
        FirebaseDatabase.getInstance().getReference().child("groups-fbmt").child(l.group).child(l.me.getUid())
                .addListenerForSingleValueEvent(listener(saved));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(l.token, ((Map<?, ?>) saved[0].getValue()).get("tokenFCM"));
        // Two location ticks ran in legacyDevice, so there may be more than one push; only the
        // first is checked, which is why nextPush is not used.
        Map<String, String> m = pushes(l.mateToken).get(0); // one per location tick until it is marked sent
        assertEquals("2", m.get("tipo"));
        // The push's data field is itself a JSON string carrying subtipo and this install's token
        // as mitoken.
        JSONObject data = new JSONObject(m.get("data"));
        assertEquals("1", data.getString("subtipo"));
        assertEquals(l.token, data.getString("mitoken"));
    }

    // ---- J59 Server polls and telemetry ----

    @Test
    public void serverPollPlt555IsAnsweredWithTheDeviceCounters() throws Exception {
        FirebaseUser me = AppStart.registeredUser("Luz Gil");
        AppStart.backend().sondeo(me.getUid(), "eMobi", "Seguimos aqui");
        // deliverPushes returns how many pushes it handed to the app; exactly one means the poll
        // itself and nothing else.
        assertEquals(1, AppStart.deliverPushes());
        // The mensajesTextoIn key appears only once the app's reply with its counters has reached
        // the backend.
        AppStart.await(() -> AppStart.backend().telemetry(me.getUid()).containsKey("mensajesTextoIn"));
        Map<String, String> t = AppStart.backend().telemetry(me.getUid());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), t.get("sdk"));
        // No general alarm has fired in this test, so the last-alarm counter reports -1.
        assertEquals("-1", t.get("ultimo_alarm"));
        // notificationTexts joins title and text with ": ", so the poll's title and message come
        // out as one string.
        assertTrue(notificationTexts().contains("eMobi: Seguimos aqui"));
    }

    @Test
    public void legacyPollTipo444IsAnsweredOnV2() throws Exception {
        Legacy l = legacyDevice();
        AppStart.backend().sondeo(l.me.getUid(), "Hola", "Todo bien?");
        assertEquals(1, AppStart.deliverPushes());
        // The legacy device answers the same poll on the v2 path, where its telemetry carries tipo
        // 444 and its group.
        AppStart.await(() -> "444".equals(AppStart.backend().telemetry(l.me.getUid()).get("tipo")));
        assertEquals(l.group, AppStart.backend().telemetry(l.me.getUid()).get("grupo"));
        assertTrue(notificationTexts().contains("Hola: Todo bien?"));
    }

    // ---- J60 A member uninstalled the app ----

    @Test
    public void mateWhoseTokenIsRefusedIsMarkedUninstalled() throws Exception {
        Family f = family();
        // The backend will now refuse the mate's token, so the group event sent below gets back a
        // refusal, delivered as a plt 20 push.
        AppStart.backend().uninstall(f.mateToken);
        battery(14);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW)); // posteventogrupo names the mate's token; the reply push is plt 20
        // deliverPushes sits inside the condition so every check first hands pending pushes to the
        // app; its count only has to be non-negative, and the wait ends once the mate's stored
        // token reads "mal".
        AppStart.await(() -> AppStart.deliverPushes() >= 0 && "mal".equals(prefs.getTokenFCM(app, f.mate.getUid())));
        // The same state is kept per member in the user_<uid> preferences file as estadoToken.
        assertEquals("mal", app.getSharedPreferences("user_" + f.mate.getUid(), 0).getString("estadoToken", ""));
        assertTrue(notificationTexts().contains("Beto Ruiz: " + app.getString(R.string.app_uninstalled)));
        assertTrue(eventTexts().contains("Beto Ruiz"));
    }

    // ---- J61 "app is running" ----

    @Test
    public void mainScreenShowsRunningNotification() throws Exception {
        AppStart.registeredUser("Rita Paz");
        android.app.Activity a = AppStart.launch(new Intent());
        // The tour is shown only on first launch; the loop clicks "Siguiente" at most six times
        // and stops as soon as the current activity is no longer the tour.
        for (int i = 0; i < 6 && a instanceof tourActivity; i++) { // the one-time tour: "next" until it hands on
            click(a.getWindow().getDecorView(), "Siguiente");
            // follow returns the activity the click started, so the loop and the final check look
            // at the screen now showing.
            a = AppStart.follow(a);
        }
        assertTrue(a instanceof LocatorPL);
        assertRunningNotification();
    }

    // ---- helpers ----

    /** The FCM host gives this install a new token. */
    private String newFcmToken() {
        // nanoTime makes each rotated token unique, so a comparison cannot match a token from an
        // earlier call.
        String t = "fcm" + System.nanoTime() + ":rotated";
        // commit() writes the install token at once, before onNewToken runs and reads it.
        app.getSharedPreferences("com.google.firebase.iid.install", 0).edit().putString("token", t).commit();
        // A new service instance is created and given the token through onNewToken, as the FCM
        // host does on rotation.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(t);
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    /**
     * Holds what legacyDevice builds: this user, its group id, this install's token and the mate's
     * token.
     */
    private static final class Legacy {
        FirebaseUser me;
        String group, token, mateToken;
    }

    /**
     * A legacy install in a group (stored as the legacy screens store it) whose mate published its token in groups-fbmt;
     * the legacy group screen ran the token manager, then two location updates arrive.
     */
    private Legacy legacyDevice() throws Exception {
        Legacy l = new Legacy();
        l.me = AppStart.signIn("Leo Sosa");
        l.group = "legacy" + System.nanoTime();
        l.token = FirebaseInstanceId.getInstance().getToken();
        l.mateToken = "mate" + System.nanoTime() + ":legacy";
        UserPrefs.getInstance().setUserId(app, l.me.getUid());
        UserPrefs.getInstance().setUserGroup(app, l.group);
        // Stores the situation values a legacy group member has before the token manager runs.
        new AutoCodeEntry().updateSituation(app, "3", "0");
        String mateUid = "uid" + System.nanoTime();
        // The mate is written to the local member list under a fresh uid; the same uid keys its
        // groups-fbmt entry below.
        new LocatorDataStore().escribirNombre(app, mateUid, "Beto Ruiz", true); // the member list the legacy screens downloaded
        Map<String, Object> mate = new HashMap<>();
        mate.put("tokenFCM", l.mateToken);
        FirebaseDatabase.getInstance().getReference().child("groups-fbmt").child(l.group).child(mateUid).setValue(mate);
        // Runs the token manager the way the legacy group screen does; it publishes this install's
        // token and arms the group message sent on later location ticks.
        new FcmTokenManager2().onNewToken(app);
        for (int i = 0; i < 2; i++) {
            Location fix = new Location("fused");
            fix.setLatitude(-34.6);
            fix.setLongitude(-58.4);
            // Each tick reaches the receiver as an explicit intent carrying one fix in a
            // LocationResult extra, which is how fused location delivers batched updates.
            app.sendBroadcast(new Intent("com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES").setClass(app, LocationUpdatesBroadcastReceiver.class)
                    .putParcelableArrayListExtra(LocationResult.EXTRA_LOCATION_RESULT, new ArrayList<>(Arrays.asList(fix))));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The backend learns this install's token only from the group message, so the wait proves
        // at least one tick sent it.
        AppStart.await(() -> l.token.equals(AppStart.backend().tokenOf(l.me.getUid()))); // learnt from the group message
        return l;
    }

    /**
     * Keeps only the latest snapshot; onCancelled ignores the error, which leaves into[0] null for
     * the caller to trip on.
     */
    private static ValueEventListener listener(DataSnapshot[] into) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                into[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
    }

    /** The sticky battery state the system keeps. */
    private void battery(int percent) {
        // The scale is 100, so the level equals the percentage: level 14 of 100 is 14 %. Being
        // sticky, the intent is what later receivers read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The general alarm as the app schedules it (boot, permission grant, tracker), fired by the system. */
    private void fireGeneralAlarm() {
        // Scheduling first guarantees there is an alarm to fire; only the next scheduled one is
        // fired, once.
        new EmobiApiHelper().scheduleGeneralAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Map<String, String>> pushes(String token) throws InterruptedException {
        final List<Map<String, String>> got = new ArrayList<>();
        // addAll returns true only if it added something, and takePushes removes what it returns,
        // so polling goes on until at least one push has arrived and then returns all of those.
        AppStart.await(() -> got.addAll(AppStart.backend().takePushes(token)) || !got.isEmpty());
        return got;
    }

    private static Map<String, String> nextPush(String token) throws InterruptedException {
        List<Map<String, String>> got = pushes(token);
        // The list itself is the failure message, so a mismatch shows which pushes arrived.
        assertEquals(got.toString(), 1, got.size());
        return got.get(0);
    }

    /** Lets any request the app sent reach the backend and its reply come back (0.5 s). */
    private static void settle() throws InterruptedException {
        // 25 rounds of 20 ms give about half a second, and idling the looper each round lets
        // replies posted to the main thread run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertNoPush(String token) throws InterruptedException {
        settle();
        // After settling, the token's queue must be empty; taking it also clears the queue for
        // later checks.
        assertEquals(new ArrayList<>(), AppStart.backend().takePushes(token));
    }

    private List<String> eventTexts() {
        List<String> texts = new ArrayList<>();
        // The texts come in the order EventStore returns them; callers only test membership.
        for (EventItem e : new EventStore().readEvents(app)) {
            texts.add(e.getText());
        }
        return texts;
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Title and text joined with ": ", the same form the notification assertions build.
            texts.add(shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
        return texts;
    }

    /**
     * Depth-first over the view tree, clicking the first shown TextView whose text equals the
     * given text; buttons are TextViews, so a "Siguiente" button matches. It returns
     * performClick's result, so a match without a click listener does not stop the search.
     */
    private static boolean click(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && v.isShown() && text.contentEquals(((android.widget.TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (click(((android.view.ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void assertRunningNotification() {
        // 200975 is the notification id the app uses for its running notification; a null result
        // means none is posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(200975);
        assertNotNull("no running notification", n);
        // The ongoing flag means the user cannot swipe the notification away; its text must be the
        // is_running string.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.is_running), shadowOf(n).getContentText().toString());
    }

    private static List<String> fenceIds() {
        List<String> ids = new ArrayList<>();
        // Collects the request ids of the geofences registered so far, which the boot test
        // compares with the place id it created.
        for (Geofence g : GeofencingClient.getRegisteredGeofences()) {
            ids.add(g.getRequestId());
        }
        return ids;
    }

    private static final class Family {
        FirebaseUser me, mate;
        String gid, mateToken;
    }

    /**
     * This install's user (registered by the app) and a mate in one group: the mate signs up and creates the group,
     * this user joins with its code, and the app learns of it through its claims (leergruposymiembros).
     */
    private Family family() throws Exception {
        Family f = new Family();
        // The mate signs in first; registeredUser then signs this user in, so the current user is
        // this user afterwards.
        f.mate = person("Beto Ruiz");
        f.me = AppStart.registeredUser("Ana Diaz");
        // The mate's device token is made up here; pushes addressed to it stay on the backend for
        // the tests to take.
        f.mateToken = "mate" + System.nanoTime() + ":device";
        post(f.mate, "/api/v3/altausuario", "tokenfcm", f.mateToken, "username", "Beto Ruiz");
        JSONObject g = post(f.mate, "/api/v3/altagrupoycodigo", "nombre", "Familia");
        f.gid = g.getString("idg");
        // The group code from the mate's reply lets this user join; the reCAPTCHA token is
        // accepted as "ok".
        post(f.me, "/api/v3/confirmaingreso", "codigo", g.getString("c"), "tokenRecaptcha", "ok");
        // With an empty argument the app reads its claims and downloads groups and members; the
        // wait below ends once the mate's FCM token is stored locally.
        new EmobiApiHelper().obtainIdTokenClaim(app, "");
        AppStart.await(() -> f.mateToken.equals(prefs.getTokenFCM(app, f.mate.getUid())));
        AppStart.deliverPushes();
        // Drains what group creation and joining sent to the mate, so each test starts with an
        // empty queue for that token.
        AppStart.backend().takePushes(f.mateToken); // the mate's device had them
        return f;
    }

    /** A person the Firebase Auth stand-in knows, signed in through a Google credential (then another may sign in). */
    private static FirebaseUser person(String name) throws Exception {
        // nanoTime makes the subject unique, so each call creates a new account even when names
        // repeat.
        String sub = name.replace(" ", "") + System.nanoTime();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@test.example\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The token is base64url without padding or line breaks, the JWT form: an unsigned header,
        // the payload and a placeholder signature.
        String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
        Task<AuthResult> t = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null));
        // Waits until the sign-in task completes; getResult then throws if it failed.
        AppStart.await(t::isComplete);
        return t.getResult().getUser();
    }

    /** Posts to the backend as that person (the request another member's device would send). */
    private static JSONObject post(FirebaseUser as, String path, String... kv) throws Exception {
        // getIdToken(false) may return the cached ID token; getResult is read directly, so that
        // task must already be complete.
        String reply = AppStart.post(as.getIdToken(false).getResult().getToken(), path, kv);
        // A reply that is not a JSON object is wrapped under "reply", so callers always get a
        // JSONObject, though keys such as idg exist only in real object replies.
        return reply.startsWith("{") ? new JSONObject(reply) : new JSONObject().put("reply", reply);
    }
}
