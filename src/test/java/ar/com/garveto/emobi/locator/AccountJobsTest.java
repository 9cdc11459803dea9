/*
 * Robolectric checks of the account flows, each driven by tapping through real screens: Google,
 * Facebook and e-mail sign-in, first-login registration, retrying a failed registration, profile
 * edits, and resuming on launch. The helpers build each screen with an ActivityController and
 * record it in OPENED. They follow the activity starts the app queues, wait for asynchronous work
 * through AppStart.await, and read the backend's records by reflection. post acts as a second
 * device calling the backend. APP, STORE and OPENED are static and shared by every helper; app()
 * must run before each test, and end() closes the screens afterwards.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.EditUserPLActivity;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J01-J06 (account): signing in with Google, Facebook or e-mail, first-login registration, profile edits, resuming. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Set again before every test in app(), because Robolectric gives each test a fresh
     * application; it is static so the static helpers can reach it.
     */
    static Context APP;
    /**
     * Reads and writes the app's stored values ("db", "url_base", codes, names, avatars) that the
     * checks inspect.
     */
    static final PreferencesStore STORE = new PreferencesStore();

    @Test
    public void j01GoogleSignInRegistersTheNewPersonAndOpensTheMainScreen() throws Exception {
        // The returned Intent is the one the app sent to the account picker, so it shows which
        // server client id the app asked for.
        Intent picker = googleAccountScreen(welcome());
        assertEquals(APP.getString(R.string.default_web_client_id), picker.getStringExtra("signIn.serverClientId"));

        // A first login must pass through the registration screen before the main screen.
        assertEquals(EditUserPLActivity.class, nextClass());
        Activity main = untilStarted(LocatorPL.class);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(SignInHubActivity.LOCAL_EMAIL, user.getEmail());
        assertEquals(user.getUid(), UserPrefs.getInstance().getUserId(APP));
        assertEquals("PL", STORE.getComun(APP, "db"));
        // After registration, the stored FCM token and the one kept under "tokenfcmservidor" must
        // be equal.
        assertEquals(STORE.getComun(APP, "tokenfcm"), STORE.getComun(APP, "tokenfcmservidor"));
        // The backend's own record of the user, whose fields are read by name.
        Object me = backendUser(user.getUid());
        assertEquals(true, field(me, "signedUp"));
        assertEquals(SignInHubActivity.LOCAL_DISPLAY_NAME, field(me, "name"));
        assertEquals(SignInHubActivity.LOCAL_EMAIL, field(me, "email"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), field(me, "token"));
        assertTrue(AppStart.visibleTexts(main).contains("Su código personal:"));
        // the same account again, after a sign-out: the same person, no registration screen
        menu(main, R.id.nav_sign_out);
        // After the sign-out, the next queued activity is the welcome screen, which next() builds.
        googleAccountScreen(next());
        assertEquals(LocatorPL.class, nextClass());
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Signs in through Google's own account picker (the stand-in's account on this phone); the picker's Intent. */
    static Intent googleAccountScreen(Activity welcome) throws Exception {
        welcome.findViewById(R.id.siGoogle).performClick();
        Activity google = next();
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        Activity screen = build(SignInHubActivity.class, picker);
        shadowOf(google).receiveResult(picker, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return picker;
    }

    @Test
    public void j02FacebookSignInGoesThroughFirebaseToRegistration() throws Exception {
        Activity welcome = welcome();
        welcome.findViewById(R.id.siFacebook).performClick();
        Activity facebook = next();
        facebook.findViewById(R.id.button_facebook_login).performClick();
        Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
        List<String> asked = login.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
        assertEquals(Arrays.asList("email", "public_profile"), asked);
        // nanoTime makes the user id different on every run, so the backend always sees a new
        // person.
        String sub = "f" + System.nanoTime();
        // The result the Facebook login activity would return: the same permissions, a JWT as
        // token, the user id, and an expiry one hour ahead (3,600,000 ms).
        Intent answer = new Intent().putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(asked))
                .putExtra(FacebookActivity.EXTRA_TOKEN, jwt(sub, "Fede Face", sub + "@fb.example"))
                .putExtra(FacebookActivity.EXTRA_USER_ID, sub)
                .putExtra(FacebookActivity.EXTRA_EXPIRES, System.currentTimeMillis() + 3600000L);
        shadowOf(facebook).receiveResult(login, Activity.RESULT_OK, answer);

        assertEquals(EditUserPLActivity.class, nextClass());
        untilStarted(LocatorPL.class);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("facebook.com", user.getProviderData().get(1).getProviderId());
        assertTrue(((TextView) facebook.findViewById(R.id.status)).getText().toString().contains("Fede Face"));
        assertEquals("PL", STORE.getComun(APP, "db"));
        assertEquals("Fede Face", field(backendUser(user.getUid()), "name"));
    }

    @Test
    public void j02ReturningFacebookPersonKeepsTheAccountAndIsLoggedInAgain() throws Exception {
        // A second person is signed in and then signed out, so that post() can later act for them
        // as another device.
        FirebaseUser beto = signInWith("beto" + System.nanoTime(), "Beto Grupo"); // the other phone's person
        FirebaseAuth.getInstance().signOut();
        facebookLoginScreen(welcome());
        Activity main = untilStarted(LocatorPL.class);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Waits until the app has stored its personal code; until then the value reads "error".
        AppStart.await(() -> !STORE.getComun(APP, "CodigoPersonal_codigo").equals("error"));
        String code = STORE.getComun(APP, "CodigoPersonal_codigo");
        // The other person enters this person's code and then confirms it, which puts both in one
        // group.
        post("/api/v3/ingresacodigo", beto, "codigo", code, "tokenRecaptcha", "r");
        post("/api/v3/confirmaingreso", beto, "codigo", code, "tokenRecaptcha", "r"); // now in a group with Beto
        menu(main, R.id.nav_sign_out);
        // The screens are ended as the system would after the sign-out, so the next queued start
        // is the welcome screen.
        closeScreens(); // the sign-out clears the task
        Activity welcome = next();
        facebookLoginScreen(welcome);
        assertEquals(LocatorPL.class, nextClass()); // logged in with the db claim, no registration screen
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(uid, UserPrefs.getInstance().getUserId(APP));
        assertEquals("PL", STORE.getComun(APP, "db"));
        // The other person's name is stored locally only if the group was downloaded during the
        // new login.
        assertEquals("Beto Grupo", STORE.getName(APP, beto.getUid())); // the group was downloaded
    }

    /** Signs in through Facebook's own login screen (the stand-in's local person). */
    static void facebookLoginScreen(Activity welcome) throws Exception {
        welcome.findViewById(R.id.siFacebook).performClick();
        Activity facebook = next();
        facebook.findViewById(R.id.button_facebook_login).performClick();
        Intent login = shadowOf(facebook).getNextStartedActivityForResult().intent;
        // Starts queued earlier are dropped, so the ones that follow the login result are the
        // app's own.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // what follows is the app's hand-on
        Activity screen = build(FacebookActivity.class, login);
        shadowOf(facebook).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void j03EmailSignUpNeedsTheVerifiedAddressBeforeSignIn() throws Exception {
        Activity welcome = welcome();
        welcome.findViewById(R.id.siMail).performClick();
        // Choosing e-mail first shows a warning dialog; its negative button is the one that
        // continues to the e-mail screen.
        assertTrue(dialogTexts().contains(APP.getString(R.string.Email_is_not_recommended)));
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        Activity signIn = next();
        String email = "eva" + System.nanoTime() + "@mail.example";
        signUp(signIn, email, "secreto1", "secreto1");
        assertTrue(dialogTexts().contains(APP.getString(R.string.debe_validar_email)));
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isEmailVerified());
        // Without a verified address the sign-up stops: "db" keeps "error" and no screen is
        // started.
        assertEquals("error", STORE.getComun(APP, "db"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        String link = FirebaseAuth.getInstance().generateEmailVerificationLink(email); // the link in the mail
        // indexOf + 8 skips the eight characters of "oobCode=", so everything after it in the link
        // is taken as the action code; that code is applied as if the mail's link had been opened.
        FirebaseAuth.getInstance().applyActionCode(link.substring(link.indexOf("oobCode=") + 8));
        // Switches the form to sign-in mode before the password is typed again.
        signIn.findViewById(R.id.button_sign_in2).performClick();
        ((EditText) signIn.findViewById(R.id.field_password)).setText("secreto1");
        signIn.findViewById(R.id.button_sign_in).performClick();
        assertEquals(EditUserPLActivity.class, nextClass());
        untilStarted(LocatorPL.class);
        assertEquals("PL", STORE.getComun(APP, "db"));
        assertEquals(true, field(backendUser(FirebaseAuth.getInstance().getCurrentUser().getUid()), "signedUp"));
    }

    @Test
    public void j03SignUpRulesMismatchedPasswordsAndAnAddressAlreadyInUse() throws Exception {
        Activity welcome = welcome();
        welcome.findViewById(R.id.siMail).performClick();
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        Activity signIn = next();
        String email = "ema" + System.nanoTime() + "@mail.example";
        signUp(signIn, email, "secreto1", "secreto2");
        // Mismatched passwords only set an error on the second field; no Firebase user is created.
        assertEquals(APP.getString(R.string.passwords_do_not), ((EditText) signIn.findViewById(R.id.field_password2)).getError());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Matching passwords create the account; the sign-out then lets the same address be tried
        // again.
        signUp(signIn, email, "secreto1", "secreto1");
        FirebaseAuth.getInstance().signOut();
        idle();
        signUp(signIn, email, "otraClave", "otraClave");
        // A second sign-up with the same address must show the already-used message and leave
        // nobody signed in.
        assertTrue(dialogTexts().contains(APP.getString(R.string.email_ya_usado)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void j04RegistrationThatFailsOffersSaveAgainAndSucceedsOnRetry() throws Exception {
        signInWith("nora" + System.nanoTime(), "Nora Net");
        // Nothing listens on port 1 of the loopback address, so the registration request fails at
        // once.
        STORE.putComun(APP, "url_base", "http://127.0.0.1:1"); // no server answers there
        new EmobiApiHelper().registerUser(APP, new HashMap<String, Object>(), FirebaseAuth.getInstance().getCurrentUser());
        Activity edit = build(EditUserPLActivity.class, new Intent());
        View save = edit.findViewById(R.id.buttonSavePL);
        // The save button becomes visible only once the failed registration is offered again.
        AppStart.await(() -> save.getVisibility() == View.VISIBLE);
        assertEquals("AltaPendiente", STORE.getComun(APP, "db"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The real backend address is restored before the retry, so the second save can succeed.
        STORE.putComun(APP, "url_base", AppStart.backend().baseUrl());
        save.performClick();
        untilStarted(LocatorPL.class);
        assertEquals("PL", STORE.getComun(APP, "db"));
        assertEquals("Nora Net", field(backendUser(FirebaseAuth.getInstance().getCurrentUser().getUid()), "name"));
    }

    @Test
    public void j04RegistrationLeftForAnotherAppOffersSaveOnReturn() throws Exception {
        signInWith("lia" + System.nanoTime(), "Lia Lejos");
        // Port 0 lets the system pick a free port; the socket accepts the connection but never
        // answers, so the request stays pending. try-with-resources closes the socket at the end.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // takes the request and never answers
            STORE.putComun(APP, "url_base", "http://127.0.0.1:" + silent.getLocalPort());
            new EmobiApiHelper().registerUser(APP, new HashMap<String, Object>(), FirebaseAuth.getInstance().getCurrentUser());
            ActivityController<EditUserPLActivity> edit = Robolectric.buildActivity(EditUserPLActivity.class, new Intent());
            // Added by hand because this controller is built here, not through build(), and
            // closeScreens must still end it.
            OPENED.add(edit);
            View save = edit.setup().get().findViewById(R.id.buttonSavePL);
            // Runs the screen through pause, stop, restart and resume, as switching to another app
            // and back would.
            edit.pause().stop().restart().resume(); // the person looks at another app and comes back
            // Advances the main looper by ten seconds of simulated time, so any delayed task is
            // run before the check.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            assertEquals(View.VISIBLE, save.getVisibility());
        }
    }

    @Test
    public void j05EditNameAndAvatarFromSettingsIsSavedAndPostedAgain() throws Exception {
        Activity main = googleUser("Ana Prima");
        menu(main, R.id.nav_config);
        main.findViewById(R.id.cuenta).performClick();
        Activity account = next();
        account.findViewById(R.id.buttonEditName).performClick();
        dialogInput("Ana María");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ana María", ((TextView) account.findViewById(R.id.textViewName)).getText().toString());
        account.findViewById(R.id.buttonEditAvatar).performClick();
        Activity avatar = next();
        avatar.findViewById(R.id.mas).performClick();
        // Two taps on "mas" before saving; afterwards the stored avatar for this uid must read
        // "200".
        avatar.findViewById(R.id.mas).performClick();
        avatar.findViewById(R.id.buttonSavePL).performClick();
        assertTrue(avatar.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("200", STORE.getAvatar(APP, uid));

        // Saving the account screen posts the profile again; the main screen opens afterwards.
        account.findViewById(R.id.buttonSavePL).performClick();
        untilStarted(LocatorPL.class);
        Object me = backendUser(uid);
        assertEquals("Ana María", field(me, "name"));
        assertEquals("200", field(me, "avatar"));
    }

    @Test
    public void j05NameShorterThanTwoCharactersIsRefused() throws Exception {
        registered("Beto Corto");
        Activity account = build(EditUserPLActivity.class, new Intent());
        account.findViewById(R.id.buttonEditName).performClick();
        // One character is refused: the stored name keeps its old value and a toast explains why.
        dialogInput("B");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Beto Corto", UserPrefs.getInstance().getUsername(APP));
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast(APP.getString(R.string.debe_ingresar_un_nombre)));
    }

    @Test
    public void j06ResumingTheSignedInPersonOpensTheMainScreen() throws Exception {
        FirebaseUser user = registered("Rita Resume");
        // The "tour" flag is set before launching, unlike welcome(), which has to skip the intro;
        // here the launch must end on the main screen.
        APP.getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
        Activity shown = launch(new Intent());
        assertEquals(LocatorPL.class, shown.getClass());
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("PL", STORE.getComun(APP, "db"));
    }

    @Test
    public void j06AnotherPersonSignedInOnThisInstallIsSignedOut() throws Exception {
        registered("Rosa Primera");
        APP.getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
        // A different person now holds the Firebase session, not the one registered on this
        // install.
        signInWith("otro" + System.nanoTime(), "Otro");
        Activity shown = launch(new Intent());
        assertEquals(WelcomeActivity.class, shown.getClass());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out also resets the stored values: "db" reads "error" and the user id reads
        // "sinDefinir".
        assertEquals("error", STORE.getComun(APP, "db"));
        assertEquals("sinDefinir", UserPrefs.getInstance().getUserId(APP));
    }

    // ---- the host side and the screens ----

    /** A fresh install: the intro, skipped, hands on to the welcome screen. */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    @Before
    public void app() {
        APP = RuntimeEnvironment.getApplication();
        // Creates and attaches Picasso's provider, which the system would otherwise do at app
        // start. The remote-config property set next is per JVM, so it is pointed at this
        // sandbox's backend every time.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // the setting is one per JVM, the backend one per sandbox: point it at this sandbox's backend
        System.setProperty("firebase.remoteconfig.url_base", AppStart.backend().baseUrl());
    }

    @After
    public void end() throws Exception {
        closeScreens();
    }

    /** Ends the test's screens as the system would, so that nothing of them (bus subscribers, auth listeners) outlives it. */
    static void closeScreens() throws Exception {
        // Runs the main looper repeatedly for about 300 ms of wall time, sleeping 20 ms between
        // passes, so that work posted from background threads is handled before the screens close.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        // Newest screens are closed first, the reverse of the order they were opened.
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            try {
                // close() drives the remaining lifecycle steps through to destroy.
                OPENED.get(i).close();
            } catch (RuntimeException e) {
                // a screen that the app already ended
            }
        }
        OPENED.clear();
    }

    static Activity build(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        OPENED.add(c);
        // setup() runs create, start, post-create, resume and visible; the focus change then makes
        // the screen behave as the one in front.
        return c.setup().windowFocusChanged(true).get(); // the screen in front has the focus
    }

    /** Starts the manifest's launcher with that intent and follows it to the screen that stays (as AppStart.launch). */
    static Activity launch(Intent start) throws Exception {
        // Makes sure the backend exists before the app starts talking to it.
        AppStart.backend();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(APP.getPackageName());
        // The first activity that matches the launcher intent for this package.
        String cls = APP.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        // setClassName makes the start intent explicit for that launcher class before the screen
        // is built and followed.
        return follow(build(Class.forName(cls).asSubclass(Activity.class), start.setClassName(APP, cls)));
    }

    static Activity follow(Activity activity) throws Exception {
        // Follows at most eight hand-ons. Example: the intro finishes after SKIP and queues the
        // welcome screen, which is built; the welcome screen is not finishing, so it is returned.
        for (int i = 0; i < 8; i++) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Stops at the current screen when nothing was queued or when the screen that queued a
            // start stays open.
            if (next == null || !activity.isFinishing()) {
                return activity;
            }
            activity = build(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        return activity;
    }

    /** A person signed in and registered the way the first login does it (as AppStart.registeredUser). */
    static FirebaseUser registered(String name) throws Exception {
        // Spaces are removed and nanoTime appended, so a name "A B" gives a unique sub such as
        // "AB" followed by digits.
        FirebaseUser user = signInWith(name.replace(" ", "") + System.nanoTime(), name);
        new EmobiApiHelper().registerUser(APP, new HashMap<String, Object>(), user);
        // The registration screen is built as a first login would open it; the wait below ends
        // when "db" reads "PL".
        build(EditUserPLActivity.class, new Intent());
        AppStart.await(() -> STORE.getComun(APP, "db").equals("PL"));
        idle();
        // Drops the starts queued by registration, so later next() or launch() calls do not pick
        // them up.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return user;
    }

    static Activity welcome() throws Exception {
        Activity intro = launch(new Intent());
        // The intro's SKIP button hands on to the welcome screen.
        click(intro, "SKIP");
        Activity welcome = follow(intro);
        assertEquals(WelcomeActivity.class, welcome.getClass());
        return welcome;
    }

    /** A new person signs in with Google through the welcome screen and is registered: the main screen. */
    static Activity googleUser(String name) throws Exception {
        return googleUser(welcome(), name);
    }

    static Activity googleUser(Activity welcome, String name) throws Exception {
        welcome.findViewById(R.id.siGoogle).performClick();
        Activity google = next();
        Intent picker = shadowOf(google).getNextStartedActivityForResult().intent;
        String sub = "g" + System.nanoTime();
        Intent chosen = new Intent();
        // The account the picker would return, carrying a JWT as its ID token; it is written into
        // the result Intent.
        new GoogleSignInAccount(sub, jwt(sub, name, sub + "@gmail.example"), sub + "@gmail.example", name).writeTo(chosen);
        shadowOf(google).receiveResult(picker, Activity.RESULT_OK, chosen);
        return untilStarted(LocatorPL.class);
    }

    /** Signs this person in on the install (the Firebase session), as a provider credential would. */
    static FirebaseUser signInWith(String sub, String name) throws Exception {
        // When url_base reads "error", the app is launched once before signing in.
        if (STORE.getComun(APP, "url_base").equals("error")) {
            launch(new Intent());
        }
        // A Google credential built only from the JWT ID token, with no access token.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt(sub, name, sub + "@test.example"), null));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    static void signUp(Activity signIn, String email, String password, String again) {
        // Switches the screen into sign-up mode before the three fields are filled.
        signIn.findViewById(R.id.button_sign_up2).performClick();
        ((EditText) signIn.findViewById(R.id.field_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.field_password)).setText(password);
        ((EditText) signIn.findViewById(R.id.field_password2)).setText(again);
        signIn.findViewById(R.id.button_sign_up).performClick();
        idle();
    }

    /** Taps a drawer entry of the main screen. */
    static void menu(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Runs what the item's handler queued on the main looper.
        idle();
    }

    /** An ID token as a provider hands it on: a JWT naming the person. */
    static String jwt(String sub, String name, String email) {
        // URL-safe alphabet with no line breaks and no padding, as JWT segments use.
        int f = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // Values are inserted without JSON escaping, so sub, name and email must not contain
        // quotes or backslashes.
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        // The header declares alg "none" and the signature part is the literal "sig".
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), f) + "." + Base64.encodeToString(payload.getBytes(), f) + ".sig";
    }

    static void idle() {
        // Runs every task that is due on the main looper now; delayed tasks are left queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that was asked for last. */
    static Activity next() throws Exception {
        idle();
        // Takes the start off the queue; if nothing was started, i is null and the next line
        // throws.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return build(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
    }

    /** Waits for an activity to be asked for and starts it; returns its class. */
    static Class<?> nextClass() throws Exception {
        // peek only looks, so the start is still queued when next() takes it.
        AppStart.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next().getClass();
    }

    /** Starts the activities asked for until one of that class is, and returns it. */
    static Activity untilStarted(Class<? extends Activity> cls) throws Exception {
        // Checks at most five starts; each one that is not of the wanted class is still built and
        // added to OPENED.
        for (int i = 0; i < 5; i++) {
            AppStart.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Activity a = next();
            if (cls.isInstance(a)) {
                return a;
            }
        }
        throw new AssertionError(cls + " was not started");
    }

    static void click(Activity a, String text) {
        idle();
        find(a.getWindow().getDecorView(), text).performClick();
        idle();
    }

    static Button find(View v, String text) {
        // Only a shown Button with exactly this text matches; the search is depth-first and
        // returns the first hit, or null, and click then throws.
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) {
            return (Button) v;
        }
        // The instanceof test in the condition makes the loop skip views that are not groups.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = find(((ViewGroup) v).getChildAt(i), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    static void tapDialog(int which) {
        idle();
        // The latest dialog may be a platform AlertDialog or an AppCompat one; both expose
        // getButton with the same constants.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        idle();
    }

    static void dialogInput(String text) {
        idle();
        // Types into the first EditText found depth-first in the dialog.
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
    }

    static EditText edit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** The texts of the dialog on screen. */
    static List<String> dialogTexts() {
        idle();
        List<String> texts = new ArrayList<>();
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    static void texts(View v, List<String> out) {
        // Buttons and EditTexts are TextViews too, so button labels and typed text are also
        // collected.
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The backend stand-in's record of a user (its fields are read by name). */
    static Object backendUser(String uid) throws Exception {
        // Reads the backend's private "state" and its "users" map keyed by uid; the result is null
        // when the backend has no record for that uid.
        return ((Map<?, ?>) field(field(AppStart.backend(), "state"), "users")).get(uid);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Another device posting to the backend with its own ID token. */
    static String post(String path, FirebaseUser as, String... kv) throws Exception {
        // Forces a fresh ID token; getResult expects the token task to have finished already.
        StringBuilder body = new StringBuilder("token=" + as.getIdToken(true).getResult().getToken());
        // Takes the arguments as key-value pairs and ignores an odd last one. ("codigo", c,
        // "tokenRecaptcha", "r") gives token=…&codigo=c&tokenRecaptcha=r.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // Only the values are URL-encoded; keys are added as given.
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + path).openConnection();
        // Turning on output makes HttpURLConnection send the request as a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getInputStream throws an IOException when the backend answers with an error status, so a
        // failed post fails the calling test.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
