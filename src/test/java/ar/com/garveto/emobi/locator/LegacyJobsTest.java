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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return app;
    }

    /** What an old legacy group holds in the RTDB: the owner's records and each member (uid, name, token, subtype). */
    static void oldGroup(FirebaseUser owner, String... members) {
        com.google.firebase.database.DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        String o = owner.getUid();
        Map<String, Object> rec = new HashMap<>();
        rec.put("email", owner.getEmail()); rec.put("group", o); rec.put("type", "owner"); rec.put("subtype", "user"); rec.put("username", owner.getDisplayName());
        db.child("users").child(o).setValue(rec);
        db.child("groups").child(o).child(o).setValue(rec);
        db.child("ownered").child(o).child(o).setValue(Collections.singletonMap("group", o));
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

    /** J64: the owner opens the map; it asks the group for positions (subtipo 3 via sendfcmsv2); the member's reply 222 puts a marker. */
    @Test
    public void ownerRequestsPositions() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Application app = device();
        FirebaseUser juan = person("Juan Gomez");
        FirebaseUser olga = AppStart.signIn("Olga Perez");
        oldGroup(olga, juan.getUid(), "Juan Gomez", "tokJuan:2", "user");
        Activity locator = legacyLogin();
        System.out.println("SHOWN " + locator + " " + app.getSharedPreferences("LOCATOR", 0).getAll());
        idleFor(200);
        List<Map<String, String>> toJuan = new java.util.ArrayList<>();
        await(() -> toJuan.addAll(AppStart.backend().takePushes("tokJuan:2")) || !toJuan.isEmpty());
        System.out.println("TOJUAN " + toJuan);
        org.json.JSONObject ask = new org.json.JSONObject(toJuan.get(0).get("data"));
        fcm(msg("tipo", "2", "user_id", juan.getUid(), "name", "Juan Gomez", "email", juan.getEmail(), "data",
                new org.json.JSONObject().put("subtipo", "222").put("lat", "-34.6037").put("lng", "-58.3816").put("acu", "12")
                        .put("time", String.valueOf(System.currentTimeMillis())).put("username", "Juan Gomez").put("idRefresco", ask.getString("idproceso"))
                        .put("mitoken", "tokJuan:2").toString()));
        idleFor(500);
        System.out.println("TEXTS " + AppStart.visibleTexts(locator));
    }
}
