/*
 * Exercises the place and geofence features end to end on an emulated phone: the Places screen is
 * driven through real taps and dialogs, the second member's actions are posted to the backend
 * under her own ID token, and transitions come in through the geofencing client or the tracking
 * service. Each test reaches the state it needs through the shared helpers below in one order: a
 * signed-in admin with a group, then optionally a second member who joins, then places added from
 * the screen. Checks read local place records through GeofenceManager, registered fences through
 * GeofencingClient, and pushes queued for the second member's token.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ar.com.garveto.emobi.locator.fragments.PlacesFragment2;
import ar.com.garveto.emobi.locator.models.EventStore;
import ar.com.garveto.emobi.locator.models.GeofenceManager;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.KeyValueRecord;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.viewholder.NewGroupPLActivity;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J33-J39: places and geofences, from the Places screen, the geofencing host and FCM. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {
    /**
     * All places added from the screen take this point, because setUp stores it as the last known
     * GPS location.
     */
    static final double LAT = -34.6037, LNG = -58.3816;

    /**
     * One application and one manager are shared by every test method in an instance, so every
     * store read goes through the same context.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final GeofenceManager gm = new GeofenceManager();
    /**
     * Activities and fragments that were looked up; tearDown walks this list to unregister them
     * from the event bus.
     */
    final List<Object> shown = new ArrayList<>();
    /**
     * The second group member, created in setUp, and the FCM token her phone registers with when
     * she joins.
     */
    FirebaseUser bea;
    String beaToken;

    @Before
    public void setUp() throws Exception {
        // Called first so the backend and pushes exist before any sign-in or post.
        AppStart.backend();
        // Picasso's provider is set up by hand so that screens that load images find it.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Bea is another member on her own phone: made before Ana signs in on this one.
        String sub = "bea" + System.nanoTime();
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + sub + "@test.example\",\"name\":\"Bea Paz\"}";
        // A JWT segment is URL-safe Base64 with no padding and no line breaks, so the payload is
        // encoded with exactly these flags.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String jwt = "e30." + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
        // getResult is read at once, so this sign-in task must already be complete when it
        // returns.
        bea = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null)).getResult().getUser();
        // Signing out leaves the phone free for the admin, who signs in later in adminWithGroup;
        // the user object is kept for the second member's posts.
        FirebaseAuth.getInstance().signOut();
        // The sub is time-based, so each run gets a fresh token and account that no earlier test
        // has used.
        beaToken = "bea-phone:" + sub;
        // Fine, coarse and background location are granted up front so that place creation and
        // geofencing do not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location here = at(LAT, LNG);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        // Only objects that actually subscribed are unregistered, so subscribers from one test do
        // not receive events posted in the next.
        for (Object o : shown) {
            if (EventBus.getDefault().isRegistered(o)) {
                EventBus.getDefault().unregister(o);
            }
        }
    }

    // ---- the jobs ----

    @Test
    public void j33_addPlaceRegistersItsGeofence() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        // The place's latitude must match LAT, and the radius must be the 150 m chosen, as the
        // assertions below check.
        String id = addPlace(places, "Oficina", R.id.button_150m);

        assertEquals("Oficina", gm.getNombre(app, id));
        assertEquals(String.valueOf(LAT), gm.getLatitud(app, id));
        assertEquals("150.0", gm.getRadio(app, id));
        // A newly created first place starts with alerts on, stored as the string si.
        assertEquals("si", gm.getAlertasHabilitadas(app, id));
        Geofence fence = fence(id);
        assertEquals(150f, fence.getRadius(), 0.01);
        assertEquals(LAT, fence.getLatitude(), 1e-6);
        // The new place must also appear as a row on the screen, not only in storage.
        assertTrue(AppStart.visibleTexts(places.getActivity()).contains("Oficina"));
    }

    @Test
    public void j34_editPlaceRenamesAndReRegisters() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        String id = addPlace(places, "Oficina", R.id.button_150m);

        clickRow(places, 0, R.id.name); // opens the place for editing
        tap(places, R.id.button_500m);
        name(places, "Estudio");
        tap(places, R.id.button_save);
        // The rename is saved asynchronously, so the test waits for the new name before checking
        // radius and fence.
        AppStart.await(() -> gm.getNombre(app, id).equals("Estudio"));

        assertEquals("500.0", gm.getRadio(app, id));
        assertEquals(500f, fence(id).getRadius(), 0.01);
        // The group still lists only this single id, so the edit replaced the place instead of
        // adding a second one.
        assertEquals(id, gm.getLugaresIdsDeGrupo(app));
    }

    @Test
    public void j35_deletePlaceRemovesItAndItsFence() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        String id = addPlace(places, "Oficina", R.id.button_150m);

        clickRow(places, 0, R.id.name);
        tap(places, R.id.button_delete);
        // When the group has no places left, the manager returns error instead of an empty list.
        AppStart.await(() -> gm.getLugaresIdsDeGrupo(app).equals("error"));

        assertFalse(registeredIds().contains(id));
    }

    @Test
    public void j36_turnAlertOffAndOn() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        String id = addPlace(places, "Oficina", R.id.button_150m);

        // Tapping the row's info button toggles alerts: first off, then on again at the second
        // tap.
        clickRow(places, 0, R.id.item_info);
        AppStart.await(() -> gm.getAlertasHabilitadas(app, id).equals("no"));
        assertEquals("", app.getSharedPreferences("lugar_" + id, 0).getString("alertasSuscriptos", null));

        clickRow(places, 0, R.id.item_info);
        AppStart.await(() -> gm.getAlertasHabilitadas(app, id).equals("si"));
        // Turning alerts back on stores the signed-in user's uid as the subscriber entry.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), app.getSharedPreferences("lugar_" + id, 0).getString("alertasSuscriptos", null));
    }

    @Test
    public void j37_guidedFirstPlaceShownOnce() throws Exception {
        Activity main = adminWithGroup();
        // With two members now in the group, the main screen already open shows the place wizard,
        // tagged fragment6.
        beaJoins(); // the group now has two members: the open main screen brings up the place wizard
        Fragment wizard = fragment(main, "fragment6");
        assertNotNull(wizard);
        wizard.getView().findViewById(R.id.button1).performClick();
        // Three seconds of main-looper time let the wizard's delayed switch to the Places page
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // to the Places page in its easy mode
        PlacesFragment2 places = (PlacesFragment2) fragment(main, "fragment2");
        assertTrue(places.isVisible());
        // In this easy mode the place is saved without a name being typed, so it takes the default
        // name read below.
        String id = save(places);

        assertEquals(app.getString(R.string.casa), gm.getNombre(app, id));
        assertEquals(View.VISIBLE, places.getView().findViewById(R.id.agregarmas).getVisibility());
        // A second launch must not bring the wizard back, whether its fragment is absent or
        // present but hidden.
        Activity again = AppStart.launch(new Intent());
        assertTrue(fragment(again, "fragment6") == null || !fragment(again, "fragment6").isVisible());
    }

    @Test
    public void j38_crossingAFenceTellsTheGroup() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        beaJoins();
        String id = addPlace(places, "Oficina", R.id.button_150m);
        // Pushes queued by the join and the place creation are drained first, so only pushes from
        // the crossing remain.
        AppStart.backend().takePushes(beaToken);

        assertTrue(GeofencingClient.deliverTransition(app, id, Geofence.GEOFENCE_TRANSITION_ENTER, at(LAT, LNG)));
        final List<Map<String, String>> pushes = new ArrayList<>();
        // addAll returns true only when something was added, so the wait ends once at least one
        // push for the second member has arrived.
        AppStart.await(() -> pushes.addAll(AppStart.backend().takePushes(beaToken)) && pushes.size() > 0);

        // After an ENTER transition the place's local state becomes 10, and the push carries tipo
        // 110 with the place id as valor1.
        assertEquals("10", gm.getEstado(app, id));
        assertEquals("300", pushes.get(0).get("plt"));
        assertEquals("110", pushes.get(0).get("tipo"));
        assertEquals(id, pushes.get(0).get("valor1"));
        // The crossing is also written to the local event list under the place's name.
        assertTrue(new EventStore().readEvents(app).get(0).getText().contains("Oficina"));
    }

    @Test
    public void j39_serverPlaceChangesAreApplied() throws Exception {
        adminWithGroup();
        beaJoins();
        String g = group();
        // The admin first makes the second member an admin too, so the server accepts her place
        // posts.
        post(FirebaseAuth.getInstance().getCurrentUser(), "/api/v3/cambiarestadoadministrador", "idgrupo", g, "adminuid", bea.getUid(), "adminestado", "1");
        AppStart.deliverPushes();
        // Place ids take the form group, creator uid, 1 and a suffix, joined by underscores; with
        // group g1 and uid u this gives g1_u_1_abcdef.
        String id = g + "_" + bea.getUid() + "_1_abcdef";
        post(bea, "/api/v3/postlugarcreate", "idlugar", id, "nombre", "Escuela", "grupo", g, "lat", "-34.61", "lng", "-58.39", "radio", "300.0", "alertas", "si");
        AppStart.deliverPushes();
        assertEquals("Escuela", gm.getNombre(app, id));
        // Although the post sets alerts to si, this phone is expected to store the new place with
        // alerts off.
        assertEquals("no", gm.getAlertasHabilitadas(app, id));
        assertEquals(300f, fence(id).getRadius(), 0.01);
        boolean told = false;
        // The create push must also post a notification whose title names the new place.
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            told |= String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).contains("Escuela");
        }
        assertTrue(told);

        post(bea, "/api/v3/postlugarupdate", "idlugar", id, "nombre", "Colegio", "grupo", g, "lat", "-34.61", "lng", "-58.39", "radio", "1000.0", "alertas", "si");
        AppStart.deliverPushes();
        assertEquals("Colegio", gm.getNombre(app, id));
        assertEquals(1000f, fence(id).getRadius(), 0.01);

        post(bea, "/api/v3/postlugardelete", "idlugar", id);
        AppStart.deliverPushes();
        // Deleting the only place leaves the group's list reading error and removes its fence.
        assertEquals("error", gm.getLugaresIdsDeGrupo(app));
        assertFalse(registeredIds().contains(id));
    }

    // ---- the rules and error paths they rest on ----

    @Test
    public void placeChangesFromAMemberWhoIsNoLongerAdminAreRefused() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        beaJoins();
        String id = addPlace(places, "Oficina", R.id.button_150m);
        String g = group();
        // The admin promotes the second member, who then removes the admin's own admin role; both
        // changes reach this phone with the pushes.
        post(FirebaseAuth.getInstance().getCurrentUser(), "/api/v3/cambiarestadoadministrador", "idgrupo", g, "adminuid", bea.getUid(), "adminestado", "1");
        post(bea, "/api/v3/cambiarestadoadministrador", "idgrupo", g, "adminuid", FirebaseAuth.getInstance().getCurrentUser().getUid(), "adminestado", "0");
        AppStart.deliverPushes();
        String refused = app.getString(R.string.is_not_admin);

        tap(places, R.id.button_add_geofence); // create: 13
        name(places, "Club");
        tap(places, R.id.button_save);
        // The add button becomes enabled again once the refused create has finished, which is when
        // the toast can be checked.
        AppStart.await(() -> places.getView().findViewById(R.id.button_add_geofence).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(refused));
        // The toast shadow is reset between steps, so each wait sees only the toast of the step
        // that follows.
        ShadowToast.reset();
        clickRow(places, 0, R.id.name); // update: 13
        name(places, "Estudio");
        tap(places, R.id.button_save);
        AppStart.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(refused));
        ShadowToast.reset();
        clickRow(places, 0, R.id.name); // delete: 13
        tap(places, R.id.button_delete);
        AppStart.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(refused));

        // After all three refusals the original place stays exactly as it was: same id list, name
        // and 150 m fence.
        assertEquals(id, gm.getLugaresIdsDeGrupo(app));
        assertEquals("Oficina", gm.getNombre(app, id));
        assertEquals(150f, fence(id).getRadius(), 0.01);
    }

    @Test
    public void withoutPremiumOnlyTwoPlacesKeepAlertsOn() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        String home = addPlace(places, "Casa", R.id.button_150m);
        // Two places keep alerts on; the third, created beyond that limit, starts with alerts off.
        addPlace(places, "Oficina", R.id.button_300m);
        String club = addPlace(places, "Club", R.id.button_1km);
        assertEquals("no", gm.getAlertasHabilitadas(app, club)); // created past the limit: alerts off

        int clubRow = row(places, club);
        clickRow(places, clubRow, R.id.item_info);
        // Trying to turn the third place on leaves it Deactivated and shows a toast about premium.
        assertEquals(app.getString(R.string.Deactivated), text(places, clubRow));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("premium"));
        assertEquals("no", gm.getAlertasHabilitadas(app, club));

        // Turning one place off frees a slot, so the same tap on the third place then switches its
        // alerts on.
        clickRow(places, row(places, home), R.id.item_info); // one off, then the third may go on
        AppStart.await(() -> gm.getAlertasHabilitadas(app, home).equals("no"));
        clickRow(places, row(places, club), R.id.item_info);
        AppStart.await(() -> gm.getAlertasHabilitadas(app, club).equals("si"));
    }

    @Test
    public void transitionsReportEachCrossingOnceAndOnlyWhileSharing() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        beaJoins();
        String id = addPlace(places, "Oficina", R.id.button_150m);
        AppStart.backend().takePushes(beaToken);
        // Adding 0.02 degrees of latitude moves about 2.2 km north, far outside the 150 m fence.
        Location inside = at(LAT, LNG), outside = at(LAT + 0.02, LNG);

        assertEquals("110", cross(id, Geofence.GEOFENCE_TRANSITION_ENTER, inside));
        // A second ENTER while already inside sends no push, so each crossing is reported once.
        assertEquals(null, cross(id, Geofence.GEOFENCE_TRANSITION_ENTER, inside)); // already in
        // DWELL sends tipo 120 and moves the state to 20; EXIT sends 130 and resets it to 0.
        assertEquals("120", cross(id, Geofence.GEOFENCE_TRANSITION_DWELL, inside));
        assertEquals("20", gm.getEstado(app, id));
        assertEquals("130", cross(id, Geofence.GEOFENCE_TRANSITION_EXIT, outside));
        assertEquals("0", gm.getEstado(app, id));

        // With location sharing turned off, a new ENTER still sets the state to 10 but sends
        // nothing to the group.
        new PreferencesStore().putComun(app, "configCompartirUbicacionGeneral", "no");
        assertEquals(null, cross(id, Geofence.GEOFENCE_TRANSITION_ENTER, inside));
        assertEquals("10", gm.getEstado(app, id));
    }

    @Test
    public void trackingFixesRunTheSoftwarePlaceCheck() throws Exception {
        PlacesFragment2 places = openPlaces(adminWithGroup());
        beaJoins();
        String id = addPlace(places, "Oficina", R.id.button_150m);
        AppStart.backend().takePushes(beaToken);

        // The service needs a previous fix to compare against, so this first one only sets the
        // reference.
        fix(LAT + 0.02, LNG); // the first fix is only the reference
        fix(LAT, LNG); // moved into the place
        Map<String, String> in = lastPush();
        assertEquals("120", in.get("tipo"));
        // A place entered through a tracking fix is reported with tipo 120 and valor2 v.
        assertEquals("v", in.get("valor2"));
        assertEquals("20", gm.getEstado(app, id));
        fix(LAT + 0.02, LNG);
        assertEquals("130", lastPush().get("tipo"));
        assertEquals("0", gm.getEstado(app, id));
    }

    // ---- helpers: the screens a person taps through, and Bea's phone ----

    /** Ana signs in, registers, creates her group from the New group screen, and the launcher brings her to the main screen. */
    private Activity adminWithGroup() throws Exception {
        // The admin is registered and signed in before the New group screen is built, since that
        // screen creates the group for the current user.
        AppStart.registeredUser("Ana Diaz");
        NewGroupPLActivity ng = Robolectric.buildActivity(NewGroupPLActivity.class).setup().get();
        ((EditText) ng.findViewById(R.id.editTextInput)).setText("Familia");
        ng.findViewById(R.id.buttonSave).performClick();
        // Group creation finishes asynchronously; the active group reads error until it is stored.
        AppStart.await(() -> !group().equals("error"));
        // Activities started by the New group screen are cleared so they do not mix with those
        // started by the launch below.
        shadowOf(app).clearNextStartedActivities();
        // The tour flag is committed synchronously, so the launch that follows sees it already
        // set.
        app.getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
        Activity main = AppStart.launch(new Intent());
        shown.add(main);
        return main;
    }

    private PlacesFragment2 openPlaces(Activity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_places, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (PlacesFragment2) fragment(main, "fragment2");
    }

    private Fragment fragment(Activity a, String tag) {
        // Returns null when no fragment has the tag; only fragments that are found, and their
        // activity, are kept for tearDown.
        Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null) {
            shown.add(f);
            shown.add(a);
        }
        return f;
    }

    /** Add place, pick a radius, name it in the name dialog, Save; returns the new place's id once the server confirmed it. */
    private String addPlace(PlacesFragment2 places, String name, int radiusButton) throws Exception {
        tap(places, R.id.button_add_geofence);
        tap(places, radiusButton);
        name(places, name);
        return save(places);
    }

    private String save(PlacesFragment2 places) throws Exception {
        // The ids present before saving are copied, so the new id can be recognised as the one not
        // in this set.
        final Set<String> before = new HashSet<>(ids());
        tap(places, R.id.button_save);
        final String[] id = {null};
        AppStart.await(() -> {
            for (String i : ids()) {
                // An id counts only once its name can be read, meaning the place is fully stored
                // and not just listed.
                if (!before.contains(i) && !gm.getNombre(app, i).equals("error")) {
                    id[0] = i;
                }
            }
            return id[0] != null;
        });
        return id[0];
    }

    private void name(PlacesFragment2 places, String name) {
        tap(places, R.id.button_editName);
        // The name button opens a dialog; the latest dialog is taken to be that one.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        d.findViewById(R.id.btnSaveName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(PlacesFragment2 places, int id) {
        // Idling after each click runs the posted UI work, so the next step sees the updated
        // screen.
        places.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(PlacesFragment2 places, int row, int id) {
        ListView list = places.getView().findViewById(R.id.eventsLV);
        // A ListView creates its row views only when laid out, so it is measured and laid out at
        // 1000 by 1000 pixels first; getChildAt then indexes rows within that visible area.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(row).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The geofencing host reports a transition; returns the event type Bea's phone was told of (null: none). */
    private String cross(String id, int transition, Location where) throws Exception {
        // Delivery itself must succeed, so a place with no registered fence fails here and not in
        // the polling below.
        assertTrue(GeofencingClient.deliverTransition(app, id, transition, where));
        List<Map<String, String>> pushes = new ArrayList<>();
        // Polls every 50 ms for up to 3 seconds, about 60 rounds, stopping at the first push; when
        // none arrives the method returns null.
        for (long end = System.currentTimeMillis() + 3000; pushes.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            pushes.addAll(AppStart.backend().takePushes(beaToken));
        }
        // Only the last push's tipo is returned, so a crossing that queues several pushes is
        // judged by the last one.
        return pushes.isEmpty() ? null : pushes.get(pushes.size() - 1).get("tipo");
    }

    /** The periodic tracking service gets one location fix (as its alarm starts it). */
    private void fix(double lat, double lng) {
        // The service is created and started with flags 0 and start id 1, as an alarm would start
        // it, so it registers for location updates before the fix arrives.
        Robolectric.buildService(LocationUpdatesServiceGeneralPL.class, new Intent()).create().startCommand(0, 1);
        // The simulated location reaches the registered listeners; idling then runs their
        // callbacks and any pushes they send.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(lat, lng));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Map<String, String> lastPush() throws Exception {
        final List<Map<String, String>> pushes = new ArrayList<>();
        // The wait ends only when addAll added at least one push, so the list is never empty when
        // the last entry is read.
        AppStart.await(() -> pushes.addAll(AppStart.backend().takePushes(beaToken)));
        return pushes.get(pushes.size() - 1);
    }

    private static int row(PlacesFragment2 places, String id) {
        ListView list = places.getView().findViewById(R.id.eventsLV);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by the record key, which is the place id, so the result does not
            // depend on where the list sorts the place.
            if (((KeyValueRecord) list.getItemAtPosition(i)).getKey().equals(id)) {
                return i;
            }
        }
        // A missing row fails the test at once instead of returning an index that could point at
        // another place.
        throw new AssertionError("no row for " + id);
    }

    private static String text(PlacesFragment2 places, int row) {
        ListView list = places.getView().findViewById(R.id.eventsLV);
        // the row as the adapter binds it now (the list may not be laid out again yet)
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.type)).getText().toString();
    }

    private List<String> ids() {
        // The csv reads error when there are no places; for example a,b gives the list [a, b],
        // while error gives an empty list.
        String csv = gm.getLugaresCsv(app);
        List<String> out = new ArrayList<>();
        if (!csv.equals("error")) {
            for (String s : csv.split(",")) {
                out.add(s);
            }
        }
        return out;
    }

    private String group() {
        // Reads error while the admin has no active group, which adminWithGroup waits on.
        return new PreferencesStore().getComun(app, "grupoActivo");
    }

    private static Set<String> registeredIds() {
        Set<String> ids = new HashSet<>();
        // Collects the request ids of every fence currently registered, so a deleted place can be
        // checked for absence.
        for (Geofence f : GeofencingClient.getRegisteredGeofences()) {
            ids.add(f.getRequestId());
        }
        return ids;
    }

    private static Geofence fence(String id) {
        for (Geofence f : GeofencingClient.getRegisteredGeofences()) {
            if (f.getRequestId().equals(id)) {
                return f;
            }
        }
        // Fails when no fence with the id is registered, so radius checks cannot pass on a missing
        // fence.
        throw new AssertionError("no geofence registered for " + id);
    }

    private static Location at(double lat, double lng) {
        // Each fix gets a 10 m accuracy and the current time as well as its position.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Bea joins Ana's group with its code from her own phone; Ana's phone gets the news by FCM. */
    private void beaJoins() throws Exception {
        // The join code is read from the group store for the active group.
        String code = new GroupStore().getCode(app, group());
        // The second member registers with her FCM token first, so pushes for the group can be
        // queued for her.
        post(bea, "/api/v3/altausuario", "tokenfcm", beaToken, "username", "Bea Paz", "avatar", "0");
        // Entering and then confirming the code makes her a member; both carry a fixed reCAPTCHA
        // token.
        post(bea, "/api/v3/ingresacodigo", "codigo", code, "tokenRecaptcha", "ok");
        post(bea, "/api/v3/confirmaingreso", "codigo", code, "tokenRecaptcha", "ok");
        // The pushes these posts produced are delivered to this phone, so the new member appears
        // here before the method returns.
        AppStart.deliverPushes();
    }

    /** A form post to the backend stand-in from someone's phone (their Firebase ID token). */
    private static String post(FirebaseUser who, String path, String... kv) throws Exception {
        // getIdToken(false) uses the user's cached token without forcing a refresh.
        String reply = AppStart.post(who.getIdToken(false).getResult().getToken(), path, kv);
        // A reply passes when it is ok, or JSON whose error field is absent or 0; for example
        // {"error":"3"} fails with the path and reply in the message, and a reply that is neither
        // ok nor JSON makes JSONObject throw.
        assertTrue(path + " -> " + reply, reply.equals("ok") || "0".equals(new JSONObject(reply).optString("error", "0")));
        return reply;
    }
}
