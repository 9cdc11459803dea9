/*
 * End-to-end Robolectric tests for groups kept in the Realtime Database, meaning accounts that
 * carry the custom claim db=FB. They cover join requests, invite codes, position requests and
 * replies, tracking with parking and history, places with geofence events, the group chat, the
 * to-do list, member roles, the events feed and the restart of the location service. Static
 * helpers do the setup: they make accounts (person), seed the database (oldGroup) and run the
 * login (legacyLogin). Other helpers play the system (device, runService, gpsFix, fcm) or read
 * back results (rtdb, notification, awaitPush). AppStart supplies sign-in, launch and the HTTP
 * backend, whose pushes are collected per device token. Most tests call person before
 * AppStart.signIn, because person leaves the session signed out.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ar.com.garveto.emobi.locator.viewholder.EnterCodeActivity;
import ar.com.garveto.emobi.locator.viewholder.RequestDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own accounts and tokens, so the database paths and push queues of one test
 * do not overlap those of another.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyJobsTest {

    /** Another person with a Firebase account (signed in once elsewhere); the session is left signed out. */
    static FirebaseUser person(String name) throws Exception {
        // Appending nanoTime makes every call a distinct account even for a repeated name; for
        // example, a name with a space becomes that name without the space, followed by digits.
        String sub = name.replace(" ", "") + System.nanoTime();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@test.example\",\"name\":\"" + name + "\"}";
        // These are the flags used for JWT segments: URL-safe alphabet, no line breaks and no
        // trailing padding.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The token is three dot-joined segments: the header, the payload with sub, email and
        // name, and a one-character signature. The result is read without waiting, so the sign-in
        // task has to be complete by the time it returns.
        String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".s";
        Task<AuthResult> t = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null));
        FirebaseUser u = t.getResult().getUser();
        // Signing out here leaves the session to the caller, so the signed-in person must be
        // signed in after all person calls.
        FirebaseAuth.getInstance().signOut();
        return u;
    }

    /** A new person whose account carries db=FB signs in; with no group, CodeActivity makes them owner; Continue opens the main screen. */
    static Activity legacyOwner(String name) throws Exception {
        // Grants location first, signs the owner in, and runs the login; with no group, the screen
        // that stays shows a new code.
        device(true);
        AppStart.signIn(name);
        Activity code = legacyLogin();
        // The code text fills in later, so this waits until it holds six characters before tapping
        // Continue.
        await(() -> ((TextView) code.findViewById(R.id.textViewCodigo)).getText().length() == 6);
        code.findViewById(R.id.buttonContinue).performClick();
        return AppStart.follow(code);
    }

    /** As AppStart.await, with room for a loaded machine (30 s). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, then polls every 20 ms of real time until a 30 000 ms
        // deadline, idling the main looper between checks so posted callbacks can change the
        // condition. It throws AssertionError once the deadline passes.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs whatever the last satisfying step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device: picture provider, the prefs folder a device has, location granted or not yet. */
    static Application device(boolean located) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the image loader's content provider so screens that load pictures find it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Creates the shared_prefs folder under the data directory; mkdirs leaves an existing
        // folder alone.
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        if (located) grantLocation(app);
        return app;
    }

    static void grantLocation(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The first run asks for location: the person taps the button, allows it in the system dialog, taps again. */
    static Activity allowLocation(Activity noPermissions) throws Exception {
        // The first tap makes the app ask for permission. The grant is then made, and the result
        // for request code 400 is delivered as the system dialog would, before the second tap
        // proceeds.
        noPermissions.findViewById(R.id.buttonPL).performClick();
        grantLocation(RuntimeEnvironment.getApplication());
        ((android.app.Activity) noPermissions).onRequestPermissionsResult(400, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        noPermissions.findViewById(R.id.buttonPL).performClick();
        return AppStart.follow(noPermissions);
    }

    /** Plays the system: creates and starts the service of that class that the app asked for. */
    static <T extends android.app.Service> T runService(Class<T> cls) {
        // Consumes started service intents in order and drops those of other classes; the first
        // one naming cls is created and started with flags 0 and start id 1. If there is none, it
        // throws.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildService(cls, i).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError("not started: " + cls.getName());
    }

    /** The person taps a drawer item of the main screen. */
    static void drawer(Activity locator, int item) {
        ((com.google.android.material.navigation.NavigationView) locator.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Moves the clock 100 ms so that handlers the drawer posts with a delay also run.
        idleFor(100);
    }

    /** The first view of that class under root. */
    static <T extends android.view.View> T find(android.view.View root, Class<T> cls) {
        // Depth-first and pre-order, with root itself counted; returns null when no view of that
        // class is found.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    static androidx.fragment.app.Fragment shownFragment(Activity a) {
        // The fragment currently in the content_main container; the activity must be a
        // FragmentActivity or the cast throws.
        return ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** A fix from the GPS receiver. */
    static void gpsFix(double lat, double lng) {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // Accuracy of 8 m, with wall-clock time and elapsed realtime both set to now, so the fix
        // looks fresh to code that checks either clock.
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8f); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What an old legacy group holds in the RTDB: the owner's records and each member (uid, name, token, subtype). */
    static void oldGroup(FirebaseUser owner, String ownerToken, String... members) {
        // Writes the owner under users, groups/<owner>/<owner> and ownered, with group set to the
        // owner's own uid and type owner.
        com.google.firebase.database.DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        String o = owner.getUid();
        Map<String, Object> rec = new HashMap<>();
        rec.put("email", owner.getEmail()); rec.put("group", o); rec.put("type", "owner"); rec.put("subtype", "user"); rec.put("username", owner.getDisplayName());
        db.child("users").child(o).setValue(rec);
        db.child("groups").child(o).child(o).setValue(rec);
        db.child("ownered").child(o).child(o).setValue(Collections.singletonMap("group", o));
        // A null token writes no groups-fbmt entry for the owner, so pushes addressed to the owner
        // have no token to go to.
        if (ownerToken != null) db.child("groups-fbmt").child(o).child(o).setValue(Collections.singletonMap("tokenFCM", ownerToken));
        // Members come in groups of four: uid, name, token and subtype. For example, (uid, name,
        // token, "user") is one member. The array length must be a multiple of four, or members[i
        // + 3] goes out of range.
        for (int i = 0; i < members.length; i += 4) {
            Map<String, Object> m = new HashMap<>();
            m.put("email", members[i] + "@test.example"); m.put("group", o); m.put("type", "user"); m.put("subtype", members[i + 3]);
            // The member picture points at an image served by the test backend.
            m.put("username", members[i + 1]); m.put("picture", AppStart.backend().baseUrl() + "/logouser.png");
            db.child("users").child(members[i]).setValue(m);
            db.child("groups").child(o).child(members[i]).setValue(m);
            db.child("groups-fbmt").child(o).child(members[i]).setValue(Collections.singletonMap("tokenFCM", members[i + 2]));
        }
    }

    /** The signed-in person's old account (db=FB) signs in with Google; the login flow runs to the screen that stays. */
    static Activity legacyLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the claim on the current user before GoogleSignInActivity runs, so someone must
        // already be signed in. Started activities are cleared so that follow only sees what this
        // login launches.
        FirebaseAuth.getInstance().setCustomUserClaims(FirebaseAuth.getInstance().getCurrentUser().getUid(), Collections.<String, Object>singletonMap("db", "FB"));
        shadowOf(app).clearNextStartedActivities();
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        // Waits for the sign-in screen to finish, then follows the activities it started to the
        // one that stays.
        await(google::isFinishing);
        return AppStart.follow(google);
    }

    /** Runs the main looper with the clock moving on (handlers posted with a delay). */
    static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running each task that comes due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void fcm(Map<String, String> data) {
        // A fresh service receives each message; the data is copied into a new HashMap before the
        // RemoteMessage is built, and the idle runs what the handler posts.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(new HashMap<>(data)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object rtdb(String path) {
        // v[0] holds the read value and stays null for an absent path, on cancel, or if no
        // callback arrives during the idle.
        final Object[] v = {null, false};
        com.google.firebase.database.DatabaseReference r = FirebaseDatabase.getInstance().getReference();
        // Splits on "/", so "groups/g/u" walks three child steps from the root.
        for (String p : path.split("/")) r = r.child(p);
        r.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); v[1] = true; }
            public void onCancelled(DatabaseError e) { }
        });
        // Idling the main looper is what delivers the single-value callback before v[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return v[0];
    }

    /** The notification with that title. */
    static Notification notification(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // The title goes through String.valueOf, so a notification without a title compares as
            // "null"; the first notification with a matching title is returned.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    static Map<String, String> msg(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Arguments are key-value pairs; an odd count makes kv[i + 1] go out of range.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Waits for the backend to push to that device token a message whose data has that subtipo; returns it (others stay for later calls). */
    static Map<String, String> awaitPush(String token, String subtipo) throws Exception {
        // Each token's list in PUSHED persists across calls, and every poll appends all pushes
        // taken from the backend. A match is a data string containing "subtipo":"<subtipo>"; the
        // first match is removed and the rest stay. For example, a wait for 100 may take the 200
        // push as well, which the next call for 200 then finds at once.
        List<Map<String, String>> got = PUSHED.computeIfAbsent(token, t -> new java.util.ArrayList<>());
        java.util.function.Predicate<Map<String, String>> wanted = m -> String.valueOf(m.get("data")).contains("\"subtipo\":\"" + subtipo + "\"");
        await(() -> { got.addAll(AppStart.backend().takePushes(token)); return got.stream().anyMatch(wanted); });
        Map<String, String> m = got.stream().filter(wanted).findFirst().get();
        got.remove(m);
        return m;
    }

    /**
     * Pushes already taken from the backend but not yet matched, keyed by device token; nothing
     * shown here clears it, and each test uses its own tokens.
     */
    static final Map<String, List<Map<String, String>>> PUSHED = new HashMap<>();

    /** J62: a join request (FCM tipo 1) reaches the owner, the notification opens RequestDetailActivity, the owner accepts as user. */
    @Test
    public void ownerAcceptsJoinRequest() throws Exception {
        FirebaseUser juan = person("Juan Gomez");
        legacyOwner("Olga Perez");
        Application app = RuntimeEnvironment.getApplication();
        // The owner is the session user after legacyOwner, so her uid is read from the current
        // user.
        String olga = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Juan's phone enters the code her screen showed
        post("/usuarios/apilocator/ingresocodigoautomatico", "token", idToken(juan), "tokenFCM", "tokJuan:1",
                "code", app.getSharedPreferences("LOCATOR", 0).getString("ultimoCodigo", ""));
        // Entering the code must produce exactly one delivered push, the join request to the
        // owner.
        assertEquals(1, AppStart.deliverPushes());
        Notification n = notification(app.getString(R.string.pending_request_to_join_group));
        assertEquals("Juan Gomez: " + app.getString(R.string.wants_to_join_your_group), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent inside the notification's content PendingIntent shows which screen a
        // tap opens.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RequestDetailActivity.class.getName(), tap.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(RequestDetailActivity.class, tap).setup().get();
        assertEquals("Juan Gomez", ((TextView) detail.findViewById(R.id.Name)).getText().toString());
        detail.findViewById(R.id.accept_as_user).performClick();
        // Accepting sends the member a welcome with subtipo 100, tipo 100 and user_id set to the
        // owner, followed by a 200.
        Map<String, String> welcome = awaitPush("tokJuan:1", "100");
        assertEquals("100", welcome.get("tipo"));
        assertEquals(olga, welcome.get("user_id"));
        awaitPush("tokJuan:1", "200");
        String group = ar.com.garveto.emobi.locator.models.UserPrefs.getInstance().getUserGroup(app);
        // The member record lands under the owner's group, the group the app has stored in
        // UserPrefs.
        Map<?, ?> member = (Map<?, ?>) rtdb("groups/" + group + "/" + juan.getUid());
        assertEquals("user", member.get("type"));
        assertEquals("user", member.get("subtype"));
        assertTrue(rtdb("groups-subtype-users/" + group + "/" + juan.getUid()) != null);
        assertEquals("SI", app.getSharedPreferences("LOCATOR", 0).getString("aceptoUsuario", ""));
        assertEquals("2", app.getSharedPreferences("LOCATOR", 0).getString("SituacionUsuario", ""));
    }

    /** Posts a form to the backend stand-in as another person's device would. */
    static String post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // Values are URL-encoded and keys are not; pairs are joined with "&", so ("token","a
            // b") gives "token=a+b".
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppStart.backend().baseUrl() + path).openConnection();
        // Turning on output makes HttpURLConnection send a POST, and reading the input stream
        // returns the response body as UTF-8.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static String idToken(FirebaseUser u) {
        // forceRefresh is true, and the result is read without waiting.
        return u.getIdToken(true).getResult().getToken();
    }

    /** J63: an alone legacy owner opens an invite link and signs in; the code goes to ingresocodigoautomatico and the code's owner gets the join request. */
    @Test
    public void joinByInviteCodeAutomatically() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Olga's phone: her personal code, and her token known to the server from an earlier relay
        FirebaseUser olga = person("Olga Perez");
        // The backend makes a personal code for the inviting account and returns it in field "c".
        String code = new org.json.JSONObject(post("/api/v3/codigopersonalgenerar", "token", idToken(olga))).getString("c");
        // This relay makes the backend record the inviter's device token, taken from mitoken, so
        // the join request can reach it.
        post("/usuarios/apilocator/sendfcm", "token", idToken(olga), "tokenFCM", "", "data", "{\"subtipo\":\"1\",\"mitoken\":\"tokOlga:1\"}");
        device(true);
        FirebaseUser juan = AppStart.signIn("Juan Gomez");
        String j = juan.getUid();
        // The joiner already owns a group with nobody else in it and no owner token.
        oldGroup(juan, null); // his own group, with nobody else in it
        // Opening the invite link before login lets the login flow pick up the code and go to
        // EnterCodeActivity.
        AppStart.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(AppStart.backend().baseUrl() + "/dl?c=" + code)));
        Activity enter = legacyLogin();
        assertEquals(EnterCodeActivity.class, enter.getClass());
        // State "4" of SituacionUsuario marks the point where the code has been sent and the
        // request is pending.
        await(() -> "4".equals(app.getSharedPreferences("LOCATOR", 0).getString("SituacionUsuario", "")));
        List<Map<String, String>> toOlga = AppStart.backend().takePushes("tokOlga:1");
        // The first push to the inviter is tipo 1, naming her as owner and the joiner as user_id.
        assertEquals("1", toOlga.get(0).get("tipo"));
        assertEquals(olga.getUid(), toOlga.get(0).get("owner"));
        assertEquals(j, toOlga.get(0).get("user_id"));
        // The app starts EnterCodeActivity again; built from that intent, it shows the pending
        // status text.
        Intent reopened = shadowOf(app).getNextStartedActivity();
        Activity pending = Robolectric.buildActivity(EnterCodeActivity.class, reopened).setup().get();
        assertTrue(pending.findViewById(R.id.textViewEstado).isShown());
    }

    /** A member's position reply (subtipo 222) with the fields LocationUpdatesService3 puts in it. */
    static String positionReply(String idRefresco, String name, double lat, double lng) throws Exception {
        // The test passes the request's idproceso as idRefresco; lat and lng are JSON numbers,
        // while most other fields are fixed strings.
        return new org.json.JSONObject().put("subtipo", "222").put("idRefresco", idRefresco).put("origen", "x").put("mitoken", "tokJuan:2")
                .put("aux", "0;0;0;0000").put("energia", "80").put("whiteListed", "si").put("marca", "acme").put("modelo", "a1")
                .put("ultimoUso", "1").put("condicion", "0").put("geo", "error").put("geoe", "error").put("lat", lat).put("lng", lng)
                .put("acu", 12.0).put("vel", 0.0).put("time", System.currentTimeMillis()).put("username", name)
                .put("mensaje", name + " actualizo").toString();
    }

    /** J64: the owner opens the map; it asks the group for positions (subtipo 3 via sendfcmsv2); the member's reply 222 puts a marker. */
    @Test
    public void ownerRequestsPositions() throws Exception {
        Application app = device(true);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:2", "user");
        Activity locator = legacyLogin();
        // the round sent on opening the map finds no member token yet (the login stores them right after);
        // 30 s later the refresh button is enabled again and she taps it
        idleFor(31000);
        // The tap sends a fresh round of position requests to the member tokens stored at login.
        locator.findViewById(R.id.refrescar_floating).performClick();
        Map<String, String> request = awaitPush("tokJuan:2", "3");
        // The request is tipo 2 and carries subtipo 3 inside its data JSON.
        assertEquals("2", request.get("tipo"));
        org.json.JSONObject ask = new org.json.JSONObject(request.get("data"));
        // The member's reply arrives as an FCM tipo 2 message whose data is the 222 reply.
        fcm(msg("tipo", "2", "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(), "data", positionReply(ask.getString("idproceso"), "Juan Gomez", -34.6037, -58.3816)));
        idleFor(500);
        ar.com.garveto.emobi.locator.fragments.MapFragment map = (ar.com.garveto.emobi.locator.fragments.MapFragment) shownFragment(locator);
        boolean placed = false;
        for (com.google.android.gms.maps.model.Marker m : map.markers) {
            // A marker counts as placed when both coordinates are within 1e-6 of the reply's;
            // adding 34.6037 to a latitude of -34.6037 gives about zero.
            placed |= Math.abs(m.getPosition().latitude + 34.6037) < 1e-6 && Math.abs(m.getPosition().longitude + 58.3816) < 1e-6;
        }
        assertTrue(placed);
    }

    /** J65: a member's phone gets a position request (tipo 2 / subtipo 3): it answers 333 at once and 222 with a fresh fix. */
    @Test
    public void memberAnswersPositionRequest() throws Exception {
        // Location starts ungranted so that allowLocation can walk through the first-run
        // permission screen.
        Application app = device(false);
        FirebaseUser olga = person("Olga Perez");
        FirebaseUser juan = AppStart.signIn("Juan Gomez");
        oldGroup(olga, "tokOlga:5", juan.getUid(), "Juan Gomez", "x", "user");
        Activity shown = legacyLogin();
        allowLocation(shown);
        // Clears earlier services so runService only finds the one this message starts.
        shadowOf(app).clearStartedServices();
        fcm(msg("tipo", "2", "user_id", olga.getUid(), "name", "Olga Perez", "email", olga.getEmail(),
                "data", "{\"subtipo\":\"3\",\"mitoken\":\"tokOlga:5\",\"idproceso\":\"1700000000123\"}"));
        runService(LocationUpdatesService3.class);
        gpsFix(-31.4201, -64.1888);
        // The quick 333 reply comes first; if both arrive in one poll, the 222 stays in PUSHED for
        // the next call.
        awaitPush("tokOlga:5", "333");
        Map<String, String> reply = awaitPush("tokOlga:5", "222");
        org.json.JSONObject pos = new org.json.JSONObject(reply.get("data"));
        assertEquals("1700000000123", pos.getString("idRefresco"));
        assertEquals(-31.4201, pos.getDouble("lat"), 1e-9);
        assertEquals(-64.1888, pos.getDouble("lng"), 1e-9);
        assertEquals(juan.getUid(), reply.get("user_id"));
    }

    /** J66: LocationUpdatesService2 feeds fixes to LocationUpdatesBroadcastReceiver (position, history, parking alarm); HistoryFragment shows them. */
    @Test
    public void trackingParkingAndHistory() throws Exception {
        Application app = device(false);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:6", "user");
        // History storage is switched on before login, so the fixes below are also written to the
        // history.
        app.getSharedPreferences("LOCATOR", 0).edit().putBoolean("almacenarhistorial", true).commit();
        Activity locator = allowLocation(legacyLogin());
        idleFor(7000);
        // The 7 s idle before this lets the delayed start of the tracking service happen.
        runService(LocationUpdatesService2.class);
        gpsFix(-34.6037, -58.3816);
        idleFor(7 * 60000); // the receiver reads the wall clock (new Date()), so some real time passes too
        // The real sleep lets the wall clock move as well, so consecutive fixes do not share a
        // timestamp.
        Thread.sleep(100);
        gpsFix(-34.6100, -58.3900);
        idleFor(7 * 60000);
        Thread.sleep(100);
        gpsFix(-34.6200, -58.4000);
        String o = olga.getUid();
        // The latest stored latitude comes from the third fix, and the history node holds one
        // entry per fix, three in all.
        assertEquals("-34.62", new ar.com.garveto.emobi.locator.models.LocatorDataStore().leerLat(app, o));
        assertEquals(3, ((Map<?, ?>) rtdb("groups-locations-by-user/" + o + "/" + o)).size());
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Tracking schedules an alarm that targets OnAlarmReceive.
        assertEquals(OnAlarmReceive.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        android.content.SharedPreferences prefs = app.getSharedPreferences("LOCATOR_PREFS", 0);
        // the phone then stays still: the last fix is 10 minutes old when the alarm goes off
        prefs.edit().putLong("ultimaActualizacionDePosicion", System.currentTimeMillis() - 10 * 60 * 1000).commit();
        // The alarm fires with the last update ten minutes old, so the receiver records a parked
        // time and the condition "estacionado".
        alarm.operation.send();
        idleFor(100);
        assertTrue(prefs.getLong("estacionadoDesde", -1) > 0);
        assertEquals("estacionado", new ar.com.garveto.emobi.locator.models.LocatorDataStore().leerCondicion(app, o));
        drawer(locator, R.id.nav_history);
        ar.com.garveto.emobi.locator.fragments.HistoryFragment h = (ar.com.garveto.emobi.locator.fragments.HistoryFragment) shownFragment(locator);
        android.widget.Spinner who = h.getView().findViewById(R.id.usuario);
        // Starts at index 1 and selects the entry whose text is the owner's name.
        for (int i = 1; i < who.getCount(); i++) if ("Olga Perez".equals(who.getItemAtPosition(i))) who.setSelection(i);
        h.getView().findViewById(R.id.button_refresh).performClick();
        idleFor(100);
        // The refreshed history shows one marker per stored fix.
        assertEquals(3, h.markers.size());
    }

    /** J67: the owner adds a place at her position on the map; LocatorService registers its fences; entering it sends subtipo 31; a member's event shows a notification. */
    @Test
    public void placeAndGeofenceEvent() throws Exception {
        Application app = device(false);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:7", "user");
        Activity locator = allowLocation(legacyLogin());
        idleFor(200);
        runService(LocationUpdatesService3.class);
        gpsFix(-32.9468, -60.6393);
        locator.findViewById(R.id.button_nuevaGeovalla2).performClick();
        // The new-place button opens an AlertDialog; its first EditText gets the place name before
        // the positive button confirms it.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("Club");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // The new place is the only child of groups-places/<owner>; "n" holds its name and "lat"
        // holds the position of the last fix.
        Map<?, ?> place = (Map<?, ?>) ((Map<?, ?>) rtdb("groups-places/" + olga.getUid())).values().iterator().next();
        assertEquals("Club", place.get("n"));
        assertEquals("-32.9468", String.valueOf(place.get("lat")));
        idleFor(9000);
        // After the 9 s idle, LocatorService is started to register the fences.
        runService(LocatorService.class);
        idleFor(100);
        android.location.Location at = new android.location.Location("fused");
        at.setLatitude(-32.9468); at.setLongitude(-60.6393); at.setAccuracy(15f);
        // The test asserts that an ENTER transition was delivered for the fence named Club at the
        // place's position.
        assertTrue(com.google.android.gms.location.GeofencingClient.deliverTransition(app, "Club", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER, at));
        runService(GeofenceTrasitionService.class);
        org.json.JSONObject event = new org.json.JSONObject(awaitPush("tokJuan:7", "31").get("data"));
        // Entering is coded as ",10,Club," inside eventplace, and dwelling as ",20,Club,".
        assertTrue(event.getString("eventplace").contains(",10,Club,"));
        // staying there: the first DWELL is told, the same DWELL again is not
        assertTrue(com.google.android.gms.location.GeofencingClient.deliverTransition(app, "Club", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL, at));
        runService(GeofenceTrasitionService.class);
        assertTrue(new org.json.JSONObject(awaitPush("tokJuan:7", "31").get("data")).getString("eventplace").contains(",20,Club,"));
        assertTrue(com.google.android.gms.location.GeofencingClient.deliverTransition(app, "Club", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL, at));
        runService(GeofenceTrasitionService.class);
        // Waits 1.5 s of real time while idling, so that a repeated dwell push would have time to
        // arrive before the check.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppStart.backend().takePushes("tokJuan:7").stream().noneMatch(m -> String.valueOf(m.get("data")).contains(",20,Club,")));
        // the same event from Juan's phone reaches this one: a notification "Juan Gomez <date>" / "<entered> Club"
        event.put("username", "Juan Gomez").put("mitoken", "tokJuan:7");
        fcm(msg("tipo", "2", "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(), "data", event.toString()));
        // The notification title is the member's name followed by the first comma-separated field
        // of eventplace.
        Notification n = notification("Juan Gomez " + event.getString("eventplace").split(",")[0]);
        assertEquals(app.getString(R.string.entro_en) + " Club", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** J68: the owner writes in the group chat (SQLite + subtipo 99 via sendfcms); a member's answer, while she is elsewhere, pops up, notifies and is stored. */
    @Test
    public void groupChat() throws Exception {
        Application app = device(true);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:8", "user");
        Activity locator = legacyLogin();
        idleFor(200);
        drawer(locator, R.id.nav_chat);
        ((android.widget.EditText) locator.findViewById(R.id.mensajeChat)).setText("Hola Juan");
        locator.findViewById(R.id.button_enviar).performClick();
        // Sending from the chat pushes subtipo 99, with the text in field "m".
        assertEquals("Hola Juan", new org.json.JSONObject(awaitPush("tokJuan:8", "99").get("data")).getString("m"));
        // Switching to the map means the reply arrives while the chat is not shown.
        drawer(locator, R.id.nav_map);
        fcm(msg("tipo", "2", "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(), "data",
                new org.json.JSONObject().put("subtipo", "99").put("mitoken", "tokJuan:8").put("username", "Juan Gomez").put("m", "Ya salgo")
                        .put("c", String.valueOf(System.currentTimeMillis())).toString()));
        // The incoming message opens MessageActivity with the text in extra "mensaje", and it also
        // notifies.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(ar.com.garveto.emobi.locator.activities.MessageActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("Ya salgo", popup.getStringExtra("mensaje"));
        assertEquals("Ya salgo", String.valueOf(notification(app.getString(R.string.mensaje_de) + " Juan Gomez").extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The chat database is named per signed-in uid; ordered by timestamp, it holds the sent
        // line first and the reply last.
        android.database.Cursor rows = android.database.sqlite.SQLiteDatabase.openDatabase(app.getDatabasePath("DBChat_" + olga.getUid()).getPath(), null, 0)
                .rawQuery("SELECT remitente, mensaje FROM Mensajes ORDER BY timestamp", null);
        assertEquals(2, rows.getCount());
        rows.moveToLast();
        assertEquals(juan.getUid(), rows.getString(0));
        assertEquals("Ya salgo", rows.getString(1));
        drawer(locator, R.id.nav_chat);
        // Reopening the chat lists both stored messages.
        assertEquals(2, ((android.widget.ListView) locator.findViewById(R.id.eventsLV)).getAdapter().getCount());
    }

    /** J69: a to-do item is added (AddToDoActivity: groups-todo + subtipo 22 notice), ticked and deleted from its row. */
    @Test
    public void todoList() throws Exception {
        Application app = device(true);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:9", "user");
        Activity locator = legacyLogin();
        idleFor(200);
        drawer(locator, R.id.nav_todo);
        locator.findViewById(R.id.addtodo).performClick();
        // AddToDoActivity is built from the intent that the add button started.
        Activity add = Robolectric.buildActivity(AddToDoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((android.widget.EditText) add.findViewById(R.id.titulo)).setText("Comprar pan");
        add.findViewById(R.id.buttonGuardar).performClick();
        assertTrue(add.isFinishing());
        String todos = "groups-todo/" + olga.getUid();
        Map<?, ?> items = (Map<?, ?>) rtdb(todos);
        String key = (String) items.keySet().iterator().next();
        assertEquals("Comprar pan", ((Map<?, ?>) items.get(key)).get("a"));
        List<Map<String, String>> toJuan = new java.util.ArrayList<>();
        // The match is on the title rather than a subtipo, so pushes are gathered here instead of
        // through awaitPush.
        await(() -> { toJuan.addAll(AppStart.backend().takePushes("tokJuan:9")); return toJuan.stream().anyMatch(m -> m.get("data").contains("Comprar pan")); });
        android.widget.ListView list = locator.findViewById(R.id.eventsLV);
        idleFor(100);
        // Row views are built from the adapter directly, at position 0.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Comprar pan", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Ticking the state icon writes "1" to the item's "e".
        row.findViewById(R.id.imageViewEstado).performClick();
        idleFor(100);
        assertEquals("1", rtdb(todos + "/" + key + "/e"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_info).performClick();
        idleFor(100);
        assertEquals(null, rtdb(todos));
        assertEquals(0, ((android.widget.ListView) locator.findViewById(R.id.eventsLV)).getAdapter().getCount());
    }

    /** J70: the owner opens a member from the members list, renames him, makes him a child, then deletes him. */
    @Test
    public void membersAndRoles() throws Exception {
        device(true);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:10", "user");
        // The picture is set before login, so the check below shows that login's record update
        // keeps it.
        FirebaseDatabase.getInstance().getReference().child("users").child(olga.getUid()).child("picture").setValue("olga.png");
        Activity locator = legacyLogin();
        idleFor(200);
        assertEquals("olga.png", rtdb("users/" + olga.getUid() + "/picture")); // the sign-in's record update keeps it
        drawer(locator, R.id.nav_members);
        android.widget.ListView list = locator.findViewById(R.id.eventsLV);
        android.view.View member = null;
        // The first pass runs as a member and the second as the owner; the child button is enabled
        // only on the owner pass, and member keeps the view from that last pass.
        for (String signedInType : new String[]{"user", "owner"}) { // first as a member who is not the owner
            ar.com.garveto.emobi.locator.models.UserPrefs.getInstance().setUserType(locator, signedInType);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                android.view.View row = list.getAdapter().getView(i, null, list);
                // Opens the member's detail by tapping the info view of each row whose name
                // contains the member's name.
                if (((TextView) row.findViewById(R.id.name)).getText().toString().contains("Juan")) row.findViewById(R.id.item_info).performClick();
            }
            idleFor(100);
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) locator).getSupportFragmentManager().getFragments()) {
                if (f instanceof ar.com.garveto.emobi.locator.fragments.MemberFragment) member = f.getView();
            }
            assertEquals(signedInType.equals("owner"), member.findViewById(R.id.configurarComoChild).isEnabled());
        }
        String path = "groups/" + olga.getUid() + "/" + juan.getUid();
        ((android.widget.EditText) member.findViewById(R.id.field_name)).setText("Juancito");
        member.findViewById(R.id.change_name).performClick();
        idleFor(100);
        assertEquals("Juancito", rtdb(path + "/username"));
        member.findViewById(R.id.configurarComoChild).performClick();
        idleFor(100);
        assertEquals("child", rtdb(path + "/subtype"));
        assertTrue(rtdb("groups-subtype-childs/" + olga.getUid() + "/" + juan.getUid()) != null);
        member.findViewById(R.id.borrarMiembro).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // Deleting removes the member record and his entry in the child index.
        assertEquals(null, rtdb(path));
        assertEquals(null, rtdb("groups-subtype-childs/" + olga.getUid() + "/" + juan.getUid()));
    }

    /** J71: tapping an "eventos" notification opens the app on EventsFragment, which lists the group's events (groups-events). */
    @Test
    public void eventsFeed() throws Exception {
        Application app = device(true);
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:11", "user");
        com.google.firebase.database.DatabaseReference events = FirebaseDatabase.getInstance().getReference().child("groups-events").child(olga.getUid());
        long now = System.currentTimeMillis();
        // The two events, a minute apart, have types 10 and 30, and they show as "entered" and
        // "left" lines.
        events.push().setValue(event(juan.getUid(), now - 60000, olga.getUid(), "10", "Juan Gomez", "Club"));
        events.push().setValue(event(juan.getUid(), now, olga.getUid(), "30", "Juan Gomez", "Club"));
        legacyLogin();
        app.getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
        // An extra tipo "eventos" makes the launch open the events list instead of the map.
        Activity locator = AppStart.launch(new Intent().putExtra("tipo", "eventos"));
        idleFor(100);
        android.widget.ListView list = locator.findViewById(R.id.eventsLV);
        assertEquals(2, list.getAdapter().getCount());
        List<String> lines = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) lines.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.version_number)).getText().toString());
        assertTrue(lines.contains(app.getString(R.string.entro_en) + " Club"));
        assertTrue(lines.contains(app.getString(R.string.salio_de) + " Club"));
    }

    /**
     * Builds one groups-events record; the test writes it with push, so each record gets its own
     * key.
     */
    static Map<String, Object> event(String userid, long date, String group, String type, String username, String text) {
        Map<String, Object> e = new HashMap<>();
        e.put("userid", userid); e.put("date", date); e.put("group", group); e.put("type", type); e.put("username", username); e.put("text", text);
        return e;
    }

    /** J72: when the system ends LocationUpdatesService, ServiceDestroyReceiver starts it again, but only while someone is signed in. */
    @Test
    public void keepAlive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.signIn("Olga Perez");
        org.robolectric.android.controller.ServiceController<ar.com.garveto.emobi.locator.services.LocationUpdatesService> running =
                Robolectric.buildService(ar.com.garveto.emobi.locator.services.LocationUpdatesService.class).create().startCommand(0, 1);
        // Clears earlier services so the next one found is the restart started by destroy.
        shadowOf(app).clearStartedServices();
        // Destroying the running service while someone is signed in must start it again.
        running.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(ar.com.garveto.emobi.locator.services.LocationUpdatesService.class.getName(), restarted.getComponent().getClassName());
        FirebaseAuth.getInstance().signOut();
        // After sign-out, creating and destroying the service must start nothing.
        Robolectric.buildService(ar.com.garveto.emobi.locator.services.LocationUpdatesService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
