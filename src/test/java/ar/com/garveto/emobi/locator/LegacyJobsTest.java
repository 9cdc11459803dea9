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
import com.google.firebase.iid.FirebaseInstanceId;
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

@RunWith(RobolectricTestRunner.class)
public class LegacyJobsTest {

    /** Another person with a Firebase account (signed in once elsewhere); the session is left signed out. */
    static FirebaseUser person(String name) throws Exception {
        String sub = name.replace(" ", "") + System.nanoTime();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@test.example\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".s";
        Task<AuthResult> t = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null));
        FirebaseUser u = t.getResult().getUser();
        FirebaseAuth.getInstance().signOut();
        return u;
    }

    /** A person whose old account carries db=FB signs in with Google; with no group, CodeActivity makes them owner; Continue opens the main screen. */
    static Activity legacyOwner(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        FirebaseUser u = AppStart.signIn(name);
        FirebaseAuth.getInstance().setCustomUserClaims(u.getUid(), Collections.<String, Object>singletonMap("db", "FB"));
        shadowOf(app).clearNextStartedActivities();
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        await(google::isFinishing);
        Activity code = AppStart.follow(google);
        await(() -> ((TextView) code.findViewById(R.id.textViewCodigo)).getText().length() == 6);
        code.findViewById(R.id.buttonContinue).performClick();
        return AppStart.follow(code);
    }

    /** As AppStart.await, with room for a loaded machine (30 s). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device: picture provider, the prefs folder a device has, location granted. */
    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        grantLocation(app);
        return app;
    }

    static void grantLocation(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The first run asks for location: the person taps the button, allows it in the system dialog, taps again. */
    static Activity allowLocation(Activity noPermissions) throws Exception {
        noPermissions.findViewById(R.id.buttonPL).performClick();
        grantLocation(RuntimeEnvironment.getApplication());
        ((android.app.Activity) noPermissions).onRequestPermissionsResult(400, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        noPermissions.findViewById(R.id.buttonPL).performClick();
        return AppStart.follow(noPermissions);
    }

    /** Plays the system: creates and starts the service of that class that the app asked for. */
    static <T extends android.app.Service> T runService(Class<T> cls) {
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
        idleFor(100);
    }

    /** The first view of that class under root. */
    static <T extends android.view.View> T find(android.view.View root, Class<T> cls) {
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
        return ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Plays the system: creates and starts the service the app asked for last. */
    static android.app.Service runStartedService() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (i != null) {
            try {
                Class<? extends android.app.Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(android.app.Service.class);
                return Robolectric.buildService(c, i).create().startCommand(0, 1).get();
            } catch (ClassCastException | ClassNotFoundException e) {
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
        }
        return null;
    }

    /** A fix from the GPS receiver. */
    static void gpsFix(double lat, double lng) {
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng); l.setAccuracy(8f); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What an old legacy group holds in the RTDB: the owner's records and each member (uid, name, token, subtype). */
    static void oldGroup(FirebaseUser owner, String ownerToken, String... members) {
        com.google.firebase.database.DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        String o = owner.getUid();
        Map<String, Object> rec = new HashMap<>();
        rec.put("email", owner.getEmail()); rec.put("group", o); rec.put("type", "owner"); rec.put("subtype", "user"); rec.put("username", owner.getDisplayName());
        db.child("users").child(o).setValue(rec);
        db.child("groups").child(o).child(o).setValue(rec);
        db.child("ownered").child(o).child(o).setValue(Collections.singletonMap("group", o));
        if (ownerToken != null) db.child("groups-fbmt").child(o).child(o).setValue(Collections.singletonMap("tokenFCM", ownerToken));
        for (int i = 0; i < members.length; i += 4) {
            Map<String, Object> m = new HashMap<>();
            m.put("email", members[i] + "@test.example"); m.put("group", o); m.put("type", "user"); m.put("subtype", members[i + 3]);
            m.put("username", members[i + 1]); m.put("picture", AppStart.backend().baseUrl() + "/logouser.png");
            db.child("users").child(members[i]).setValue(m);
            db.child("groups").child(o).child(members[i]).setValue(m);
            db.child("groups-fbmt").child(o).child(members[i]).setValue(Collections.singletonMap("tokenFCM", members[i + 2]));
        }
    }

    /** The signed-in person's old account (db=FB) signs in with Google; the login flow runs to the screen that stays. */
    static Activity legacyLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().setCustomUserClaims(FirebaseAuth.getInstance().getCurrentUser().getUid(), Collections.<String, Object>singletonMap("db", "FB"));
        shadowOf(app).clearNextStartedActivities();
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        await(google::isFinishing);
        return AppStart.follow(google);
    }

    /** Runs the main looper with the clock moving on (handlers posted with a delay). */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void fcm(Map<String, String> data) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(new HashMap<>(data)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object rtdb(String path) {
        final Object[] v = {null, false};
        Query q = null;
        com.google.firebase.database.DatabaseReference r = FirebaseDatabase.getInstance().getReference();
        for (String p : path.split("/")) r = r.child(p);
        r.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); v[1] = true; }
            public void onCancelled(DatabaseError e) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return v[0];
    }
    interface Query { }

    /** The notification with that title. */
    static Notification notification(String title) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    static Map<String, String> msg(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** J62: a join request (FCM tipo 1) reaches the owner, the notification opens RequestDetailActivity, the owner accepts as user. */
    @Test
    public void ownerAcceptsJoinRequest() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        FirebaseUser juan = person("Juan Gomez");
        legacyOwner("Olga Perez");
        Application app = RuntimeEnvironment.getApplication();
        String olga = FirebaseAuth.getInstance().getCurrentUser().getUid();
        fcm(msg("tipo", "1", "owner", olga, "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(),
                "tokenFCM", "tokJuan:1", "email_verified", "true"));
        Notification n = notification(app.getString(R.string.pending_request_to_join_group));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RequestDetailActivity.class.getName(), tap.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(RequestDetailActivity.class, tap).setup().get();
        assertEquals("Juan Gomez", ((TextView) detail.findViewById(R.id.Name)).getText().toString());
        detail.findViewById(R.id.accept_as_user).performClick();
        List<Map<String, String>> toJuan = new java.util.ArrayList<>();
        await(() -> toJuan.addAll(AppStart.backend().takePushes("tokJuan:1")) && toJuan.size() >= 2 || toJuan.size() >= 2);
        assertEquals("100", toJuan.get(0).get("tipo"));
        assertTrue(toJuan.get(0).get("data").contains("\"subtipo\":\"100\""));
        assertTrue(toJuan.get(1).get("data").contains("\"subtipo\":\"200\""));
        assertEquals(olga, toJuan.get(0).get("user_id"));
        Map<?, ?> member = (Map<?, ?>) rtdb("groups/" + olga + "/" + juan.getUid());
        assertEquals("user", member.get("type"));
        assertEquals("user", member.get("subtype"));
        assertTrue(rtdb("groups-subtype-users/" + olga + "/" + juan.getUid()) != null);
        assertEquals("SI", app.getSharedPreferences("LOCATOR", 0).getString("aceptoUsuario", ""));
        assertEquals("2", app.getSharedPreferences("LOCATOR", 0).getString("SituacionUsuario", ""));
    }

    /** Posts a form to the backend stand-in as another person's device would. */
    static String post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(AppStart.backend().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    static String idToken(FirebaseUser u) {
        return u.getIdToken(true).getResult().getToken();
    }

    /** J63: an alone legacy owner opens an invite link and signs in; the code goes to ingresocodigoautomatico and the code's owner gets the join request. */
    @Test
    public void joinByInviteCodeAutomatically() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        FirebaseUser olga = person("Olga Perez");
        String code = new org.json.JSONObject(post("/api/v3/codigopersonalgenerar", "token", idToken(olga))).getString("c");
        post("/usuarios/apilocator/sendfcm", "token", idToken(olga), "tokenFCM", "", "data", "{\"subtipo\":\"1\",\"mitoken\":\"tokOlga:1\"}");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        FirebaseUser juan = AppStart.signIn("Juan Gomez");
        String j = juan.getUid();
        FirebaseAuth.getInstance().setCustomUserClaims(j, Collections.<String, Object>singletonMap("db", "FB"));
        Map<String, Object> rec = new HashMap<>();
        rec.put("email", juan.getEmail()); rec.put("group", j); rec.put("type", "owner"); rec.put("subtype", "user"); rec.put("username", "Juan Gomez");
        FirebaseDatabase.getInstance().getReference().child("users").child(j).setValue(rec);
        FirebaseDatabase.getInstance().getReference().child("groups").child(j).child(j).setValue(rec);
        FirebaseDatabase.getInstance().getReference().child("ownered").child(j).child(j).setValue(Collections.singletonMap("group", j));
        AppStart.launch(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(AppStart.backend().baseUrl() + "/dl?c=" + code)));
        shadowOf(app).clearNextStartedActivities();
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        await(google::isFinishing);
        Activity enter = AppStart.follow(google);
        assertEquals(EnterCodeActivity.class, enter.getClass());
        await(() -> "4".equals(app.getSharedPreferences("LOCATOR", 0).getString("SituacionUsuario", "")));
        List<Map<String, String>> toOlga = AppStart.backend().takePushes("tokOlga:1");
        assertEquals("1", toOlga.get(0).get("tipo"));
        assertEquals(olga.getUid(), toOlga.get(0).get("owner"));
        assertEquals(j, toOlga.get(0).get("user_id"));
        Intent reopened = shadowOf(app).getNextStartedActivity();
        Activity pending = Robolectric.buildActivity(EnterCodeActivity.class, reopened).setup().get();
        assertTrue(pending.findViewById(R.id.textViewEstado).isShown());
    }

    /** A member's position reply (subtipo 222) with the fields LocationUpdatesService3 puts in it. */
    static String positionReply(String idRefresco, String name, double lat, double lng) throws Exception {
        return new org.json.JSONObject().put("subtipo", "222").put("idRefresco", idRefresco).put("origen", "x").put("mitoken", "tokJuan:2")
                .put("aux", "0;0;0;0000").put("energia", "80").put("whiteListed", "si").put("marca", "acme").put("modelo", "a1")
                .put("ultimoUso", "1").put("condicion", "0").put("geo", "error").put("geoe", "error").put("lat", lat).put("lng", lng)
                .put("acu", 12.0).put("vel", 0.0).put("time", System.currentTimeMillis()).put("username", name)
                .put("mensaje", name + " actualizo").toString();
    }

    /** J64: the owner opens the map; it asks the group for positions (subtipo 3 via sendfcmsv2); the member's reply 222 puts a marker. */
    @Test
    public void ownerRequestsPositions() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = device();
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:2", "user");
        Activity locator = legacyLogin();
        System.out.println("SHOWN " + locator + " " + app.getSharedPreferences("LOCATOR", 0).getAll());
        idleFor(31000);
        locator.findViewById(R.id.refrescar_floating).performClick();
        List<Map<String, String>> toJuan = new java.util.ArrayList<>();
        await(() -> toJuan.addAll(AppStart.backend().takePushes("tokJuan:2")) || !toJuan.isEmpty());
        assertEquals("2", toJuan.get(0).get("tipo"));
        org.json.JSONObject ask = new org.json.JSONObject(toJuan.get(0).get("data"));
        assertEquals("3", ask.getString("subtipo"));
        fcm(msg("tipo", "2", "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(), "data", positionReply(ask.getString("idproceso"), "Juan Gomez", -34.6037, -58.3816)));
        idleFor(500);
        ar.com.garveto.emobi.locator.fragments.MapFragment map = (ar.com.garveto.emobi.locator.fragments.MapFragment)
                ((androidx.fragment.app.FragmentActivity) locator).getSupportFragmentManager().findFragmentById(R.id.content_main);
        boolean placed = false;
        for (com.google.android.gms.maps.model.Marker m : map.markers) {
            placed |= Math.abs(m.getPosition().latitude + 34.6037) < 1e-6 && Math.abs(m.getPosition().longitude + 58.3816) < 1e-6;
        }
        assertTrue(placed);
    }

    /** J65: a member's phone gets a position request (tipo 2 / subtipo 3): it answers 333 at once and 222 with a fresh fix. */
    @Test
    public void memberAnswersPositionRequest() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        FirebaseUser olga = person("Olga Perez");
        FirebaseUser juan = AppStart.signIn("Juan Gomez");
        oldGroup(olga, "tokOlga:5", juan.getUid(), "Juan Gomez", "x", "user");
        Activity shown = legacyLogin();
        allowLocation(shown);
        shadowOf(app).clearStartedServices();
        fcm(msg("tipo", "2", "user_id", olga.getUid(), "name", "Olga Perez", "email", olga.getEmail(),
                "data", "{\"subtipo\":\"3\",\"mitoken\":\"tokOlga:5\",\"idproceso\":\"1700000000123\"}"));
        runStartedService();
        gpsFix(-31.4201, -64.1888);
        List<Map<String, String>> toOlga = new java.util.ArrayList<>();
        await(() -> toOlga.addAll(AppStart.backend().takePushes("tokOlga:5")) && toOlga.size() >= 2 || toOlga.size() >= 2);
        org.json.JSONObject ack = new org.json.JSONObject(toOlga.get(0).get("data"));
        org.json.JSONObject pos = new org.json.JSONObject(toOlga.get(1).get("data"));
        assertEquals("333", ack.getString("subtipo"));
        assertEquals("222", pos.getString("subtipo"));
        assertEquals("1700000000123", pos.getString("idRefresco"));
        assertEquals(-31.4201, pos.getDouble("lat"), 1e-9);
        assertEquals(-64.1888, pos.getDouble("lng"), 1e-9);
        assertEquals(juan.getUid(), toOlga.get(1).get("user_id"));
    }

    /** J66: LocationUpdatesService2 feeds fixes to LocationUpdatesBroadcastReceiver (position, history, parking alarm); HistoryFragment shows them. */
    @Test
    public void trackingParkingAndHistory() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:6", "user");
        app.getSharedPreferences("LOCATOR", 0).edit().putBoolean("almacenarhistorial", true).commit();
        Activity locator = allowLocation(legacyLogin());
        idleFor(7000);
        runService(LocationUpdatesService2.class);
        gpsFix(-34.6037, -58.3816);
        idleFor(7 * 60000); // the receiver reads the wall clock (new Date()), so some real time passes too
        Thread.sleep(100);
        gpsFix(-34.6100, -58.3900);
        idleFor(7 * 60000);
        Thread.sleep(100);
        gpsFix(-34.6200, -58.4000);
        String o = olga.getUid();
        assertEquals("-34.62", new ar.com.garveto.emobi.locator.models.LocatorDataStore().leerLat(app, o));
        assertEquals(3, ((Map<?, ?>) rtdb("groups-locations-by-user/" + o + "/" + o)).size());
        android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(OnAlarmReceive.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        android.content.SharedPreferences prefs = app.getSharedPreferences("LOCATOR_PREFS", 0);
        // the phone then stays still: the last fix is 10 minutes old when the alarm goes off
        prefs.edit().putLong("ultimaActualizacionDePosicion", System.currentTimeMillis() - 10 * 60 * 1000).commit();
        alarm.operation.send();
        idleFor(100);
        assertTrue(prefs.getLong("estacionadoDesde", -1) > 0);
        assertEquals("estacionado", new ar.com.garveto.emobi.locator.models.LocatorDataStore().leerCondicion(app, o));
        drawer(locator, R.id.nav_history);
        ar.com.garveto.emobi.locator.fragments.HistoryFragment h = (ar.com.garveto.emobi.locator.fragments.HistoryFragment) shownFragment(locator);
        android.widget.Spinner who = h.getView().findViewById(R.id.usuario);
        for (int i = 1; i < who.getCount(); i++) if ("Olga Perez".equals(who.getItemAtPosition(i))) who.setSelection(i);
        h.getView().findViewById(R.id.button_refresh).performClick();
        idleFor(100);
        assertEquals(3, h.markers.size());
    }

    /** J67: the owner adds a place at her position on the map; LocatorService registers its fences; entering it sends subtipo 31; a member's event shows a notification. */
    @Test
    public void placeAndGeofenceEvent() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, null, juan.getUid(), "Juan Gomez", "tokJuan:7", "user");
        Activity locator = allowLocation(legacyLogin());
        idleFor(200);
        runService(LocationUpdatesService3.class);
        gpsFix(-32.9468, -60.6393);
        locator.findViewById(R.id.button_nuevaGeovalla2).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("Club");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        Map<?, ?> place = (Map<?, ?>) ((Map<?, ?>) rtdb("groups-places/" + olga.getUid())).values().iterator().next();
        assertEquals("Club", place.get("n"));
        assertEquals("-32.9468", String.valueOf(place.get("lat")));
        idleFor(9000);
        runService(LocatorService.class);
        idleFor(100);
        android.location.Location at = new android.location.Location("fused");
        at.setLatitude(-32.9468); at.setLongitude(-60.6393); at.setAccuracy(15f);
        assertTrue(com.google.android.gms.location.GeofencingClient.deliverTransition(app, "Club", com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER, at));
        runService(GeofenceTrasitionService.class);
        List<Map<String, String>> toJuan = new java.util.ArrayList<>();
        await(() -> { toJuan.addAll(AppStart.backend().takePushes("tokJuan:7")); return toJuan.stream().anyMatch(m -> m.get("data").contains("\"31\"")); });
        org.json.JSONObject event = new org.json.JSONObject(toJuan.get(toJuan.size() - 1).get("data"));
        assertTrue(event.getString("eventplace").contains(",10,Club,"));
        // the same event from Juan's phone reaches this one: a notification "Juan Gomez <date>" / "<entered> Club"
        event.put("username", "Juan Gomez").put("mitoken", "tokJuan:7");
        fcm(msg("tipo", "2", "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(), "data", event.toString()));
        Notification n = notification("Juan Gomez " + event.getString("eventplace").split(",")[0]);
        assertEquals(app.getString(R.string.entro_en) + " Club", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }
}
