package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.EditUserPLActivity;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Android would, under Robolectric. The backend stand-in listens on a
 * free loopback port and the url_base setting points at it; the manifest's LAUNCHER activity
 * starts and each activity it hands on to follows, and the screen that stays is printed and saved
 * as target/start.png. Run: mvn -B -ntp test -Dtest=AppStart
 * Its helpers are the host side that the job tests share: the backend, the launcher, the FCM host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static BackendServer backend;

    /** Starts the backend stand-in once per sandbox and points the app's url_base setting at it. */
    public static BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start();
        }
        // set on every call: each Robolectric sandbox has its own backend, the property is the JVM's
        System.setProperty("firebase.remoteconfig.url_base", backend.baseUrl());
        // a device creates the manifest's PicassoProvider as the app starts; Robolectric only on first use
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        return backend;
    }

    /** Starts the manifest's LAUNCHER activity with the given intent data, then follows it to the screen that stays. */
    public static Activity launch(Intent start) throws Exception {
        backend();
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        Class<?> cls = Class.forName(launchers.get(0).activityInfo.name);
        start.setClassName(app, cls.getName());
        return follow(Robolectric.buildActivity(cls.asSubclass(Activity.class), start).setup().get());
    }

    /** Follows the activities that the given one starts, while it finishes, to the one that stays. */
    public static Activity follow(Activity activity) throws Exception {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null || !activity.isFinishing()) {
                return activity;
            }
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        return activity;
    }

    /** The FCM host: delivers to MyFirebaseMessagingService what the backend pushed to this install's token. */
    public static int deliverPushes() {
        String token = FirebaseInstanceId.getInstance().getToken();
        int n = 0;
        for (Map<String, String> data : backend().takePushes(token)) {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            service.onMessageReceived(new RemoteMessage(data));
            n++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return n;
    }

    /** Runs the main looper (Volley replies, EventBus, stand-in callbacks) until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app, then signs a new person in through the Google credential that the sign-in stand-in hands on (a JWT with sub, email, name). */
    public static FirebaseUser signIn(String name) throws Exception {
        launch(new Intent());
        String sub = name.replace(" ", "") + System.nanoTime();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@test.example\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
        final Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null));
        await(task::isComplete);
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** A signed-in person registered with the backend the way the app does it on the first login (no db claim): EditUserPLActivity posts altausuario. */
    public static FirebaseUser registeredUser(String name) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        FirebaseUser user = signIn(name);
        new EmobiApiHelper().registerUser(app, new HashMap<String, Object>(), user);
        Robolectric.buildActivity(EditUserPLActivity.class).setup();
        await(() -> new PreferencesStore().getComun(app, "db").equals("PL"));
        shadowOf(app).clearNextStartedActivities();
        return user;
    }

    /** Another person's phone (played by a test) posting a form to the backend with that person's id token; returns the reply. */
    public static String post(String idToken, String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("token=" + idToken);
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts a person sees on the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity shown = launch(new Intent());
        deliverPushes();
        View root = shown.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 320), Math.max(root.getHeight(), 480), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SHOWN: " + shown.getClass().getName());
        System.out.println("TEXTS: " + visibleTexts(shown));
        System.out.println("SCREENSHOT: target/start.png");
    }
}
