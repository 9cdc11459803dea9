/*
 * Robolectric tests of the settings switches on the current and legacy main screens, the
 * location-permission screens and the GPS-off dialog. The class reuses PremiumJobsTest's static
 * helpers and its singleton reset, reads the app's shared settings through
 * PreferencesStore.getComun, and reads registered geofences through
 * GeofencingClient.getRegisteredGeofences. Current-generation tests build their state with
 * joinedGroup and openApp; legacy tests go through legacyOwner, which signs in with a db "FB"
 * claim and walks the sign-in and code screens. Dialogs are answered with confirm, and
 * realtime-database values are read back by this file's rtdb, which idles for one second instead
 * of waiting on a flag.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import ar.com.garveto.emobi.locator.activities.Locator;
import ar.com.garveto.emobi.locator.fragments.ConfigFragment;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.viewholder.PidePermisoActivity;

import static ar.com.garveto.emobi.locator.PremiumJobsTest.app;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.gpsOn;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.idle;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.joinedGroup;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.locator;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.mainScreen;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.openApp;
import static ar.com.garveto.emobi.locator.PremiumJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J53-J55: settings (current and legacy screens), location permission, the GPS-off dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPermJobsTest {

    @Before
    public void freshBuses() throws Exception {
        // The same reset as PremiumJobsTest, through a throwaway instance.
        new PremiumJobsTest().freshBuses();
    }

    static String comun(String key) {
        return new PreferencesStore().getComun(app(), key);
    }

    static boolean fenceRegistered(String idPrefix) {
        // Matches by prefix because a place's geofence id begins with the group id and owner uid,
        // followed by a per-place suffix.
        for (Geofence f : GeofencingClient.getRegisteredGeofences()) {
            if (f.getRequestId().startsWith(idPrefix)) return true;
        }
        return false;
    }

    /** The user confirms the latest dialog with its positive button. */
    static void confirm() {
        // The latest dialog may be either a framework or an AppCompat AlertDialog; the two share
        // no type exposing getButton, so it is cast to whichever it is.
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle(1);
    }

    @Test
    public void settingsSwitches() throws Exception {
        joinedGroup("Lola Ajustes", false);
        // Granting both location permissions keeps the permission screen from starting over the
        // main screen.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        gpsOn();
        LocatorPL main = openApp();
        idle(1);
        // first time in a group without places: the places wizard, with the same switches
        View wizard = main.getSupportFragmentManager().findFragmentByTag("fragment6").getView();
        ((Switch) wizard.findViewById(R.id.ubicacion)).setChecked(false);
        assertEquals("no", comun("configCompartirUbicacionGeneral"));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
        idle(1);
        View settings = main.getSupportFragmentManager().findFragmentByTag("fragment5").getView();
        // A free account's info text begins with the cuenta_gratuita string.
        assertTrue(((TextView) settings.findViewById(R.id.info)).getText().toString().startsWith(app().getString(R.string.cuenta_gratuita)));
        // Opening Settings shows a dialog, which must be dismissed before the switches are used.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        Switch sharing = settings.findViewById(R.id.ubicacion);
        // The Settings switch loads the "no" written from the wizard, so the two screens share one
        // setting.
        assertFalse(sharing.isChecked());
        sharing.setChecked(true);
        ((Switch) settings.findViewById(R.id.sw_alertas)).setChecked(false);
        Switch popups = settings.findViewById(R.id.sw_emergentes);
        popups.setChecked(false);
        // Each switch writes "si" or "no" at once, without a save step.
        assertEquals("si", comun("configCompartirUbicacionGeneral"));
        assertEquals("no", comun("configNotificacionesHabilitadasGeneral"));
        assertEquals("no", comun("configChatEmergente"));

        // Turning popups back on also asks to confirm a dialog, which opens the system screen for
        // the overlay permission of this package.
        popups.setChecked(true);
        assertEquals("si", comun("configChatEmergente"));
        confirm();
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app().getPackageName(), overlay.getDataString());
    }

    @Test
    public void grantLocationPermission() throws Exception {
        FirebaseUser bea = joinedGroup("Mora Permiso", true);
        gpsOn();
        LocatorPL main = openApp();
        String placePrefix = new PreferencesStore().getGrupoActivo(app()) + "_" + bea.getUid();
        // No fence exists before permission is granted, even though the place was delivered.
        assertFalse(fenceRegistered(placePrefix));
        PidePermisoActivity ask = started(PidePermisoActivity.class);
        ask.findViewById(R.id.buttonPL).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        // The permission screen asks with request code 400.
        assertEquals(400, request.requestCode);
        // the system's dialog: the user allows both
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one per requested permission; the shadow
        // grant comes first so the app's own permission checks also pass.
        ask.onRequestPermissionsResult(400, request.requestedPermissions, new int[]{0, 0});
        idle(1);
        assertTrue(ask.isFinishing());
        AlarmManager alarms = (AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
        // Granting schedules an alarm and registers the place's geofence, while the main screen
        // stays open.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(fenceRegistered(placePrefix));
        assertFalse(main.isFinishing());
    }

    @Test
    public void refusedPermissionIsNotAskedAgain() throws Exception {
        joinedGroup("Nico Niega", false);
        openApp();
        PidePermisoActivity ask = started(PidePermisoActivity.class);
        ask.findViewById(R.id.buttonPL).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
        // Each -1 is PackageManager.PERMISSION_DENIED.
        ask.onRequestPermissionsResult(400, request.requestedPermissions, new int[]{-1, -1});
        // The refusal is stored as "no" under preguntarPermisosGPS, so the app does not ask again.
        assertEquals("no", comun("preguntarPermisosGPS"));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void gpsOffDialogOpensLocationSettings() throws Exception {
        // Location was never turned on here, so launching shows the GPS-off dialog.
        LocatorPL main = mainScreen("Olga Gps");
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.gps_desactivado), shadowOf(gps).getTitle().toString());
        confirm();
        // Confirming it opens the system location settings for a result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /** A person whose old account carries db=FB signs in with Google; with no group, CodeActivity makes them owner; Continue opens the legacy main screen. */
    static Activity legacyOwner(String name) throws Exception {
        Application app = app();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // Creates the shared_prefs folder in the app's data directory before any screen writes
        // preferences.
        new File(app.getDataDir(), "shared_prefs").mkdirs();
        FirebaseUser u = AppStart.signIn(name);
        // The db "FB" claim makes the account a legacy one.
        FirebaseAuth.getInstance().setCustomUserClaims(u.getUid(), Collections.<String, Object>singletonMap("db", "FB"));
        // Clears earlier starts so AppStart.follow sees only what the sign-in screen starts.
        shadowOf(app).clearNextStartedActivities();
        Activity google = Robolectric.buildActivity(GoogleSignInActivity.class).setup().get();
        AppStart.await(google::isFinishing);
        Activity code = AppStart.follow(google);
        // Waits until the six-character code is shown, meaning the group has been set up for this
        // new owner.
        AppStart.await(() -> ((TextView) code.findViewById(R.id.textViewCodigo)).getText().length() == 6);
        code.findViewById(R.id.buttonContinue).performClick();
        // Ends on whatever Continue starts: the legacy main screen when location is granted, as in
        // legacySettings, or NoPermissionsActivity otherwise, as in
        // legacyPermissionScreenRecordsTheGrant.
        return AppStart.follow(code);
    }

    static Object rtdb(DatabaseReference at) {
        // "unread" stays if no callback fires within the idle, which tells an unanswered read
        // apart from a path that holds null.
        Object[] value = {"unread"};
        at.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        idle(1);
        return value[0];
    }

    @Test
    public void legacySettings() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Locator main = (Locator) legacyOwner("Pablo Viejo");
        gpsOn();
        idle(3);
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DatabaseReference shared = FirebaseDatabase.getInstance().getReference().child("groups-location")
                .child(ar.com.garveto.emobi.locator.models.UserPrefs.getInstance().getUserGroup(app())).child(me);
        shared.setValue(Collections.singletonMap("lat", "-34.6"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_config, 0);
        idle(1);
        View config = null;
        // Settings is found by type, not by tag, on the legacy screen; if no ConfigFragment is
        // present, config stays null and the next line fails.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfigFragment) config = f.getView();
        }
        ((Switch) config.findViewById(R.id.historial)).setChecked(true);
        ((Switch) config.findViewById(R.id.sw_sugerenciasGeovallas)).setChecked(false);
        ((Switch) config.findViewById(R.id.sw_emergentes)).setChecked(false);
        ((Switch) config.findViewById(R.id.sw_alertas)).setChecked(false);
        SharedPreferences l = locator();
        // Each legacy switch writes its own boolean into "LOCATOR"; the defaults are chosen
        // opposite to the expected values so an unwritten key fails.
        assertTrue(l.getBoolean("almacenarhistorial", false));
        assertTrue(l.getBoolean("noOfrecerGeovallas", false));
        assertFalse(l.getBoolean("ventanasEmergentes", true));
        assertFalse(l.getBoolean("notificaciones", true));

        Switch sharing = config.findViewById(R.id.ubicacion);
        // Sharing starts on for a legacy owner.
        assertTrue(sharing.isChecked());
        sharing.setChecked(false);
        assertFalse(l.getBoolean("compartirUbicacion", true));
        // Turning sharing off deletes the user's row under groups-location, so the read returns
        // null rather than "unread" or the seeded value.
        assertEquals(null, rtdb(shared));
        // Clears earlier service starts so the next check sees only the one caused by turning
        // sharing back on.
        shadowOf(app()).clearStartedServices();
        sharing.setChecked(true);
        assertTrue(l.getBoolean("compartirUbicacion", false));
        // Re-enabling sharing starts LocationUpdatesService3.
        assertEquals(LocationUpdatesService3.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void legacyPermissionScreenRecordsTheGrant() throws Exception {
        NoPermissionsActivity ask = (NoPermissionsActivity) legacyOwner("Quique Sinpermiso");
        ask.findViewById(R.id.buttonPL).performClick();
        // Before any grant, tapping the button writes tienePermisos as false; the default true
        // proves it was written.
        assertFalse(locator().getBoolean("tienePermisos", true));
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        shadowOf(app()).clearStartedServices();
        // A single 0 is PERMISSION_GRANTED for the one permission asked, after the shadow grant
        // makes later checks pass.
        ask.onRequestPermissionsResult(400, asked, new int[]{0});
        assertTrue(locator().getBoolean("tienePermisos", false));
        // The grant is recorded, the location service is started and the permission screen
        // finishes.
        assertEquals(LocationUpdatesService3.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(ask.isFinishing());
        // Asserts that the legacy main screen was started after the grant.
        started(Locator.class);
    }
}
