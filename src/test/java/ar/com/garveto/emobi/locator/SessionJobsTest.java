/*
 * Robolectric tests of session jobs: resyncing driven by ID-token claims, signing out, leaving or
 * deleting a group on the legacy realtime-database generation, and the intro, tour and help-wizard
 * screens. Setup, teardown and most helpers come from AccountJobsTest (registered, signInWith,
 * launch, post, menu, next, follow, tapDialog, with STORE and APP for the preference store); this
 * class adds tourDone, legacyUser and rtdb. Claim tests expire the stored ID token with a zero
 * timestamp before launching, so the app has to get a fresh token and act on its claims. Legacy
 * tests seed the realtime database directly and read it back through rtdb, which blocks until the
 * single read answers.
 */
package ar.com.garveto.emobi.locator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.LeaveGroupctivity;
import ar.com.garveto.emobi.locator.activities.Locator;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import ar.com.garveto.emobi.locator.activities.Wizard2Activity;
import ar.com.garveto.emobi.locator.activities.Wizard3Activity;
import ar.com.garveto.emobi.locator.activities.Wizard4Activity;
import ar.com.garveto.emobi.locator.activities.tourActivity;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.TokenIdStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import static ar.com.garveto.emobi.locator.AccountJobsTest.APP;
import static ar.com.garveto.emobi.locator.AccountJobsTest.STORE;
import static ar.com.garveto.emobi.locator.AccountJobsTest.backendUser;
import static ar.com.garveto.emobi.locator.AccountJobsTest.build;
import static ar.com.garveto.emobi.locator.AccountJobsTest.click;
import static ar.com.garveto.emobi.locator.AccountJobsTest.field;
import static ar.com.garveto.emobi.locator.AccountJobsTest.follow;
import static ar.com.garveto.emobi.locator.AccountJobsTest.googleUser;
import static ar.com.garveto.emobi.locator.AccountJobsTest.idle;
import static ar.com.garveto.emobi.locator.AccountJobsTest.launch;
import static ar.com.garveto.emobi.locator.AccountJobsTest.menu;
import static ar.com.garveto.emobi.locator.AccountJobsTest.next;
import static ar.com.garveto.emobi.locator.AccountJobsTest.post;
import static ar.com.garveto.emobi.locator.AccountJobsTest.registered;
import static ar.com.garveto.emobi.locator.AccountJobsTest.signInWith;
import static ar.com.garveto.emobi.locator.AccountJobsTest.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J07-J10: claims-driven resync, signing out, leaving and deleting, the intro, tour and help wizards. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Before
    public void app() {
        // Runs AccountJobsTest's per-test reset through a throwaway instance, so both classes
        // start each test from the same state.
        new AccountJobsTest().app();
    }

    @After
    public void end() throws Exception {
        // Closes the screens left open so they do not carry over into the next test.
        AccountJobsTest.closeScreens();
    }

    @Test
    public void j07FreshIdTokenWhoseClaimsNameAGroupNotHereDownloadsGroupsAndMembers() throws Exception {
        // The other person is signed in first; registered then makes the device's own user
        // current.
        FirebaseUser beto = signInWith("beto" + System.nanoTime(), "Beto Vecino"); // the other phone's person
        FirebaseUser ana = registered("Ana Claims");
        tourDone();
        launch(new Intent()); // the main screen asks for Ana's personal code
        // "error" is what the store returns for a key it does not hold, so this waits until the
        // main screen has fetched and stored the personal code.
        AppStart.await(() -> !STORE.getComun(APP, "CodigoPersonal_codigo").equals("error"));
        String code = STORE.getComun(APP, "CodigoPersonal_codigo");
        // Joining takes two posts with the same code: entering it, then confirming the entry.
        post("/api/v3/ingresacodigo", beto, "codigo", code, "tokenRecaptcha", "r");
        post("/api/v3/confirmaingreso", beto, "codigo", code, "tokenRecaptcha", "r");
        // The backend's groups list is joined with commas; with the single group here this is just
        // its id, the same form the app stores under "lg".
        String group = String.join(",", (Iterable<String>) field(backendUser(ana.getUid()), "groups"));
        // Before the token expires the device holds no groups, so the later download can only come
        // from the claims.
        assertEquals("error", new GroupStore().listGroups(APP)); // none on this phone yet

        // A timestamp of zero puts the expiry in the past, so the next launch treats the token as
        // expired and fetches a new one.
        new TokenIdStore().setExpirationTimestamp(APP, "0"); // an hour later the stored ID token has run out
        launch(new Intent());
        // Both the group list and "um" must arrive, so the wait covers groups and members alike.
        AppStart.await(() -> new GroupStore().listGroups(APP).contains(group) && !STORE.getComun(APP, "um").equals("error"));
        assertEquals(group, STORE.getComun(APP, "lg"));
        assertEquals(field(backendUser(ana.getUid()), "um"), STORE.getComun(APP, "um"));
        // The joined member's name must have been downloaded as well as their id.
        assertEquals("Beto Vecino", STORE.getName(APP, beto.getUid()));
        assertTrue(new GroupStore().getMembers(APP, group).contains(beto.getUid()));
    }

    @Test
    public void j07ClaimThatTheFcmTokenIsBadMakesTheAppSendItsTokenAgain() throws Exception {
        FirebaseUser ana = registered("Ana Token");
        // The backend's token for this account is replaced first, so the app's later post is what
        // makes it match again.
        post("/api/v3/actualizartokenfcm", ana, "tokenfcm", "another-phone-token"); // the account moved to another phone
        Map<String, Object> claims = new HashMap<>(ana.getIdToken(true).getResult().getClaims());
        // A "tfcm" claim of "mal" marks this install's push token as bad.
        claims.put("tfcm", "mal"); // the server finds this install's token dead and says so in the claims
        FirebaseAuth.getInstance().setCustomUserClaims(ana.getUid(), claims);
        tourDone();

        new TokenIdStore().setExpirationTimestamp(APP, "0");
        launch(new Intent());
        // This install's own push token, which the app must send back.
        String mine = FirebaseInstanceId.getInstance().getToken();
        // field reads by reflection and may throw a checked exception, so it is rethrown unchecked
        // to fit the wait's condition.
        AppStart.await(() -> {
            try {
                return mine.equals(field(backendUser(ana.getUid()), "token"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The app also records locally which token the server now holds.
        AppStart.await(() -> mine.equals(STORE.getComun(APP, "tokenfcmservidor")));
        // Sending the token resets the claim to "ok", so a fresh token no longer triggers a
        // resend.
        assertEquals("ok", ana.getIdToken(true).getResult().getClaims().get("tfcm"));
    }

    @Test
    public void j08SignOutFromTheMainScreenClearsTheStoresAndShowsWelcome() throws Exception {
        Activity main = googleUser("Sara Salir");
        menu(main, R.id.nav_sign_out);
        // The next started intent must be the welcome screen, launched with CLEAR_TASK so nothing
        // of the signed-out session stays on the back stack.
        Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Each store reads back as empty: "error" for the common store and the token, "sinDefinir"
        // for the user id.
        assertEquals("error", STORE.getComun(APP, "db"));
        assertEquals("sinDefinir", UserPrefs.getInstance().getUserId(APP));
        assertEquals("error", new TokenIdStore().getTokenId(APP));
        // The welcome screen is built from the very intent the sign-out started, and the next
        // person registers through it, proving the cleared stores accept a new user.
        googleUser(build(WelcomeActivity.class, welcome), "Nico Nuevo"); // the next person, registered: the main screen
        assertEquals("Nico Nuevo", field(backendUser(FirebaseAuth.getInstance().getCurrentUser().getUid()), "name"));
    }

    @Test
    public void j08LegacyMemberLeavesFromConfigAndIsSignedOut() throws Exception {
        // The nanoTime suffix keeps group ids distinct across runs, since the realtime database is
        // not part of the per-test reset.
        FirebaseUser leo = legacyUser("Leo Miembro", "user", "gl" + System.nanoTime());
        String group = UserPrefs.getInstance().getUserGroup(APP);
        Activity main = launch(new Intent());
        // A legacy user (db "FB") gets the Locator main screen, not LocatorPL.
        assertEquals(Locator.class, main.getClass());
        menu(main, R.id.nav_config);
        main.findViewById(R.id.abandonarGrupo).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Leaving deletes the user's record and their own shared location.
        assertNull(rtdb("users/" + leo.getUid()));
        assertNull(rtdb("groups-location/" + group + "/" + leo.getUid()));
        // The other member seeded by legacyUser keeps their location, so only the leaver's row is
        // removed.
        assertEquals(-34.7, ((Map<?, ?>) rtdb("groups-location/" + group + "/LeoOtro")).get("lat"));
        Activity shown = follow(next());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The whole "LOCATOR_PREFS" file is emptied, and the app ends on the intro screen as for a
        // first install.
        assertTrue(APP.getSharedPreferences("LOCATOR_PREFS", 0).getAll().isEmpty());
        assertEquals(IntroActivity.class, shown.getClass());
    }

    @Test
    public void j09LeavingTheAppsDataWipesTheInstallAndTheUserRecord() throws Exception {
        FirebaseUser leo = legacyUser("Lia Sinpermiso", "user", "gp" + System.nanoTime());
        // the screen a legacy user gets when the database refuses their reads
        Activity leave = build(LeaveGroupctivity.class, new Intent());
        leave.findViewById(R.id.abandonarGrupo).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Deletion is asynchronous, so this waits for the user record to vanish before checking
        // the rest.
        AppStart.await(() -> rtdb("users/" + leo.getUid()) == null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        SharedPreferences locator = APP.getSharedPreferences("LOCATOR", 0);
        // Only one key survives in "LOCATOR", the tour flag, so the next person is not shown the
        // tour again.
        assertEquals(1, locator.getAll().size());
        assertTrue(locator.getBoolean("tour", false));
        assertEquals("sinDefinir", UserPrefs.getInstance().getUserGroup(APP));
        assertEquals(WelcomeActivity.class, follow(next()).getClass());
    }

    @Test
    public void j09OwnerDeletesTheGroupFromConfig() throws Exception {
        FirebaseUser olga = legacyUser("Olga Duena", "owner", "go" + System.nanoTime());
        String group = UserPrefs.getInstance().getUserGroup(APP);
        Activity main = launch(new Intent());
        menu(main, R.id.nav_config);
        // Owners are not offered leaving; they get the delete button instead.
        assertFalse(main.findViewById(R.id.abandonarGrupo).isShown());
        main.findViewById(R.id.borrarGrupo).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // Every path legacyUser seeded for this owner and group must be gone, including the
        // ownership marker.
        for (String path : new String[]{"groups/" + group, "groups-location/" + group, "groups-locations-by-user/" + group,
                "ownered/" + olga.getUid() + "/" + group, "users/" + olga.getUid()}) {
            assertNull(path, rtdb(path));
        }
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The tour flag survives deletion as it does leaving.
        assertTrue(APP.getSharedPreferences("LOCATOR", 0).getBoolean("tour", false));
        assertEquals(WelcomeActivity.class, next().getClass());
    }

    @Test
    public void j10IntroSlidesLeadToWelcome() throws Exception {
        Activity intro = launch(new Intent());
        assertEquals(IntroActivity.class, intro.getClass());
        // Two taps on the arrow button move past two slides; DONE then leads to the welcome
        // screen.
        click(intro, "\u2192");
        click(intro, "\u2192");
        click(intro, "DONE");
        assertEquals(WelcomeActivity.class, follow(intro).getClass());
    }

    @Test
    public void j10TourShowsThreeStepsOnceThenTheMainScreen() throws Exception {
        registered("Tina Tour");
        Activity tour = launch(new Intent());
        assertEquals(tourActivity.class, tour.getClass());
        // The flag stays false through all three steps and is written only after the third.
        for (int i = 0; i < 3; i++) {
            assertFalse(APP.getSharedPreferences("LOCATOR", 0).getBoolean("tour", false));
            tour.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            // One second lets each step's fade-out finish before the next button is pressed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the fade-out
        }
        assertTrue(APP.getSharedPreferences("LOCATOR", 0).getBoolean("tour", false));
        assertEquals(LocatorPL.class, follow(tour).getClass());
        // A second launch goes straight to the main screen, so the tour shows only once.
        assertEquals(LocatorPL.class, launch(new Intent()).getClass());
    }

    @Test
    public void j10HelpWizardFromTheAloneScreenExplainsAndSharesTheCode() throws Exception {
        legacyUser("Alba Sola", "owner", "ga" + System.nanoTime());
        // Seeds the values the wizard displays and shares: the code, the link and the invitation
        // text.
        APP.getSharedPreferences("LOCATOR", 0).edit().putString("SituacionUsuario", "1").putString("ultimoCodigo", "482913")
                .putString("deepLink", "https://dl.example/?c=482913").putString("ultimoCodigoInvitacion", "Unite: 482913").commit();
        Activity main = launch(new Intent());
        menu(main, R.id.nav_map);
        main.findViewById(R.id.refrescar_floating).performClick();
        Activity alone = next();
        alone.findViewById(R.id.buttonHelpIDNWTDaa2).performClick();
        next().findViewById(R.id.buttonNextw1).performClick();
        Activity w2 = next();
        assertEquals(Wizard2Activity.class, w2.getClass());
        assertEquals("482913", ((TextView) w2.findViewById(R.id.code)).getText().toString());
        assertEquals("https://dl.example/?c=482913", ((TextView) w2.findViewById(R.id.Link)).getText().toString());
        w2.findViewById(R.id.buttonSharew2).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share button starts a chooser that wraps the real share intent in EXTRA_INTENT; the
        // invitation text travels as that intent's EXTRA_TEXT.
        assertEquals("Unite: 482913", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        w2.findViewById(R.id.buttonDonew2).performClick();
        Activity w3 = next();
        assertEquals(Wizard3Activity.class, w3.getClass());
        w3.findViewById(R.id.buttonDonew3).performClick();
        Activity w4 = next();
        assertEquals(Wizard4Activity.class, w4.getClass());
        w4.findViewById(R.id.buttonDonew4).performClick();
        // The wizard's last step leads to the permission screen, since no location permission was
        // granted.
        assertEquals(NoPermissionsActivity.class, next().getClass()); // location is not granted yet
        // "codigoDL" reads "error" after the wizard, not the empty default.
        assertEquals("error", APP.getSharedPreferences("LOCATOR", 0).getString("codigoDL", ""));
    }

    static void tourDone() {
        // Setting the flag makes the launcher skip the tour.
        APP.getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
    }

    /** A person of the legacy generation (db FB) on this install: signed in, with a group in the realtime database. */
    static FirebaseUser legacyUser(String name, String type, String group) throws Exception {
        // The email is the name without spaces plus nanoTime, unique for every call.
        FirebaseUser user = signInWith(name.replace(" ", "") + System.nanoTime(), name);
        // db "FB" is what marks the legacy generation for the app.
        STORE.putComun(APP, "db", "FB");
        tourDone();
        UserPrefs.getInstance().setUserId(APP, user.getUid());
        UserPrefs.getInstance().setUserGroup(APP, group);
        UserPrefs.getInstance().setUserType(APP, type);
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.child("users").child(user.getUid()).child("username").setValue(name);
        db.child("users").child(user.getUid()).child("group").setValue(group);
        db.child("groups").child(group).child(user.getUid()).setValue(type);
        // A second member, "LeoOtro", with a location row of its own lets tests check that another
        // member's data survives.
        db.child("groups").child(group).child("LeoOtro").setValue("user");
        db.child("groups-location").child(group).child(user.getUid()).child("lat").setValue(-34.6);
        db.child("groups-location").child(group).child("LeoOtro").child("lat").setValue(-34.7);
        db.child("groups-locations-by-user").child(group).child(user.getUid()).child("p1").setValue("-34.6,-58.4");
        db.child("ownered").child(user.getUid()).child(group).setValue(true);
        // The writes are queued, so idling lets them reach the database before the caller reads or
        // launches.
        idle();
        return user;
    }

    /** The value at that path of the realtime database (null: none). */
    static Object rtdb(String path) {
        // One-element arrays let the anonymous listener write results that this method still
        // reads.
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On cancellation the value stays null, so a refused read looks the same as a
                // missing path.
                done[0] = true;
            }
        });
        try {
            // Blocks until either callback has fired, so the returned value is final.
            AppStart.await(() -> done[0]);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return value[0];
    }
}
