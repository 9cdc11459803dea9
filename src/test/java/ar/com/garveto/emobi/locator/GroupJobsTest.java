/*
 * End-to-end Robolectric tests for group handling. Each test signs a user in, launches the app and
 * taps through its screens, while other people are simulated by signing them in and posting
 * directly to the test backend with their ID tokens. Results are checked in three places: the
 * app's local stores (PreferencesStore's comun values and GroupStore), the backend's own view
 * through leergruposymiembros, and Android side effects such as started intents, toasts and
 * notifications. Server changes reach the app only when AppStart.deliverPushes runs, so tests post
 * first, then deliver, then wait. open and opened consume the started-activity queue until the
 * wanted class appears, so screens must be opened in the order the app started them.
 */
package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import ar.com.garveto.emobi.locator.activities.AdminGrupoPLActivity;
import ar.com.garveto.emobi.locator.activities.CodePLActivity;
import ar.com.garveto.emobi.locator.activities.ConfirmacionPLActivity;
import ar.com.garveto.emobi.locator.activities.EditGroupPLActivity;
import ar.com.garveto.emobi.locator.activities.EditMemberPLActivity;
import ar.com.garveto.emobi.locator.activities.GruposPLActivity;
import ar.com.garveto.emobi.locator.activities.MembersPLActivity;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FirebaseTokenEntry;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.Record;
import ar.com.garveto.emobi.locator.viewholder.AgregarMiembrosActivity;
import ar.com.garveto.emobi.locator.viewholder.EnterTextPLActivity;
import ar.com.garveto.emobi.locator.viewholder.NewGroupPLActivity;
import ar.com.garveto.emobi.locator.viewholder.ScanQRActivity;
import ar.com.garveto.emobi.locator.viewholder.SinGruposActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J11-J24: groups (create, invite, join, switch, rename, admins, remove, leave, share, members, pushes). */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    // ---- J11 ----
    @Test
    public void j11CreateGroupFromTheNoGroupScreen() throws Exception {
        // The user starts with no group, and the no-group screen is built directly rather than
        // reached by navigation.
        home("Ana Diaz");
        Activity sinGrupos = Robolectric.buildActivity(SinGruposActivity.class).setup().get();
        sinGrupos.findViewById(R.id.buttonEditGroupPL).performClick();
        Activity agregar = open(AgregarMiembrosActivity.class);
        agregar.findViewById(R.id.buttonCreateGroupPL).performClick();
        // The test treats "error" as the value of grupoActivo before creation and waits until it
        // changes.
        AppStart.await(() -> !comun("grupoActivo").equals("error"));
        String g = comun("grupoActivo");
        // Creation is expected to end on CodePLActivity, which shows the invite code.
        Activity code = open(CodePLActivity.class);

        JSONObject mine = serverGroup(token(), g);
        // A group created from this screen takes the localized My_family name on the server and
        // locally.
        assertEquals(app().getString(R.string.My_family), mine.getString("nombre"));
        // lg is expected to hold the same id as the active group right after creation.
        assertEquals(g, comun("lg"));
        assertEquals(mine.getString("nombre"), new GroupStore().getGroupName(app(), g));
        assertEquals(me(), new GroupStore().getMembers(app(), g));
        assertEquals(me(), new GroupStore().getAdmins(app(), g));
        String codigo = new GroupStore().getCode(app(), g);
        // Invite codes are exactly six decimal digits, and the screen shows the stored one.
        assertTrue(codigo.matches("\\d{6}"));
        assertEquals(codigo, ((TextView) code.findViewById(R.id.Code)).getText().toString());
        assertTrue(agregar.isFinishing());
    }

    // ---- J12 ----
    @Test
    public void j12InviteRenewsAnOldCodeAndRecordsTheChosenApp() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        // Backdating the code's timestamp means the invite action must renew it. The check below
        // asserts that the stored timestamp no longer starts with 2020.
        new GroupStore().setCodeTimestamp(app(), g, "2020-01-01 10:00:00", true); // issued long ago
        shadowOf(main).clickMenuItem(R.id.action_agregar_usuario);
        // The invite action finishes the main screen before CodePLActivity is opened here.
        AppStart.await(() -> main.isFinishing());
        Activity code = open(CodePLActivity.class);
        String codigo = ((TextView) code.findViewById(R.id.Code)).getText().toString();
        assertTrue(codigo.matches("\\d{6}"));
        assertTrue(!new GroupStore().getCodeTimestamp(app(), g).startsWith("2020")); // the server's fresh timestamp

        code.findViewById(R.id.buttonCodePLShare).performClick();
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // The share button starts a chooser whose EXTRA_INTENT carries the text with both the code
        // and the group's dl link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(codigo));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(new GroupStore().getDl(app(), g)));
        // This simulates choosing the WhatsApp ContactPicker in the chooser. The app then records
        // the chosen class name and today's date, in yyyy-MM-dd form, in comun.
        pick(chooser, new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker"));
        assertEquals("com.whatsapp.ContactPicker", comun("enviocodigoapp"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), comun("enviocodigofecha"));
        code.findViewById(R.id.buttonCodePLShareWSP).performClick(); // no WhatsApp here: the generic share opens
        Intent shared = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // getPackage is null, so this send intent is not pinned to any one app.
        assertEquals(null, shared.getPackage());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(codigo));
    }

    // ---- J13 ----
    @Test
    public void j13PersonalCodeIsShownSharedAndWelcomesTheFirstMember() throws Exception {
        Activity main = home("Ana Diaz");
        // The personal code is fetched in the background, so the test waits until it is stored
        // before comparing it with the screen.
        AppStart.await(() -> !comun("CodigoPersonal_codigo").equals("error"));
        String codigo = comun("CodigoPersonal_codigo");
        assertEquals(codigo, ((TextView) main.findViewById(R.id.codigopersonal)).getText().toString());
        // The usuariosolo panel is visible while the user has no group.
        assertEquals(View.VISIBLE, main.findViewById(R.id.usuariosolo).getVisibility());
        main.findViewById(R.id.buttonShareCodigoPersonal).performClick();
        Intent send = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(codigo));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(comun("CodigoPersonal_dl")));

        String[] bob = otherPerson("Bob Ruiz");
        // Bob joins with the same two posts the app sends, ingresacodigo and then confirmaingreso,
        // each with tokenRecaptcha "t".
        server(bob[1], "ingresacodigo", "codigo", codigo, "tokenRecaptcha", "t");
        // confirmaingreso returns the joined group's id in idg.
        String g = server(bob[1], "confirmaingreso", "codigo", codigo, "tokenRecaptcha", "t").getString("idg");
        // The backend's pushes are delivered only here, so lg can change only after this call.
        AppStart.deliverPushes();
        AppStart.await(() -> comun("lg").equals(g));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen checks for a group each second
        // Once the group exists, the panel hides, Bob is a local member and a welcome notification
        // is posted.
        assertEquals(View.GONE, main.findViewById(R.id.usuariosolo).getVisibility());
        assertTrue(new GroupStore().getMembers(app(), g).contains(bob[0]));
        assertTrue(notificationTitles().contains(app().getString(R.string.welcome_to_my_group)));
    }

    // ---- J14 ----
    @Test
    public void j14JoinAGroupByTypingItsCode() throws Exception {
        Activity main = home("Ana Diaz");
        String[] bob = otherPerson("Bob Ruiz");
        // altagrupoycodigo creates Bob's group and returns its id (idg), its code (c) and its
        // invite link (dl).
        JSONObject bobs = server(bob[1], "altagrupoycodigo", "nombre", "Los Ruiz");
        String g = bobs.getString("idg");
        // Tapping buttonVerVideoCancelx on the main screen is expected to start SinGruposActivity.
        main.findViewById(R.id.buttonVerVideoCancelx).performClick();
        Activity join = open(SinGruposActivity.class);
        typeCode(join, bobs.getString("c"));
        join.findViewById(R.id.buttonEnterCodePL).performClick();
        // respuestaCodigoIngresado holds the server's reply to the typed code, and its change
        // leads to the confirmation screen.
        AppStart.await(() -> !comun("respuestaCodigoIngresado").equals("error"));
        Activity confirm = open(ConfirmacionPLActivity.class);
        // The confirmation screen shows the group's name taken from that reply.
        assertTrue(AppStart.visibleTexts(confirm).toString().contains("Los Ruiz"));
        confirm.findViewById(R.id.buttonConfirmar).performClick();
        AppStart.await(() -> comun("grupoActivo").equals(g));
        // Membership is checked on the server as Bob sees it, by searching the serialized members
        // array for the user's uid.
        assertTrue(serverGroup(bob[1], g).getJSONArray("miembros").toString().contains(me()));
        assertEquals("Los Ruiz", new GroupStore().getGroupName(app(), g));
        AppStart.await(join::isFinishing);
    }

    // ---- J15 ----
    @Test
    public void j15JoinFromAnInviteLink() throws Exception {
        home("Ana Diaz");
        String[] bob = otherPerson("Bob Ruiz");
        JSONObject bobs = server(bob[1], "altagrupoycodigo", "nombre", "Los Ruiz");
        String g = bobs.getString("idg");
        // The dl link is handed to the app as an ACTION_VIEW intent, the way a tapped link
        // arrives.
        AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(bobs.getString("dl"))));
        AppStart.await(() -> !comun("respuestaCodigoIngresado").equals("error"));
        Activity confirm = open(ConfirmacionPLActivity.class);
        confirm.findViewById(R.id.buttonConfirmar).performClick();
        AppStart.await(() -> comun("grupoActivo").equals(g));
        assertTrue(serverGroup(bob[1], g).getJSONArray("miembros").toString().contains(me()));
        // The code read from the link is kept under codigoDL in the LOCATOR preferences.
        assertEquals(bobs.getString("c"), app().getSharedPreferences("LOCATOR", 0).getString("codigoDL", ""));
    }

    // ---- J16 ----
    @Test
    public void j16ScanAnInviteQr() throws Exception {
        Activity main = home("Ana Diaz");
        String[] bob = otherPerson("Bob Ruiz");
        JSONObject bobs = server(bob[1], "altagrupoycodigo", "nombre", "Los Ruiz");
        String g = bobs.getString("idg");
        main.findViewById(R.id.buttonVerVideoCancelx).performClick();
        ActivityController<SinGruposActivity> join = opened(SinGruposActivity.class);
        // isShown needs a resumed, visible activity, which the setup inside opened provides.
        assertTrue(join.get().findViewById(R.id.buttonScanQR).isShown());

        // A text without a code is refused: a codigo_invalido toast is shown, SeLeyoQR stays
        // "error" and the code boxes stay empty.
        scan(join, "hola"); // no invite
        assertTrue(toasts().contains(app().getString(R.string.codigo_invalido)));
        assertEquals("error", comun("SeLeyoQR"));
        assertEquals("", ((EditText) join.get().findViewById(R.id.editTextCode6)).getText().toString());

        // The invite URL carries the code in its c query parameter.
        scan(join, "https://invite.example/?c=" + bobs.getString("c"));
        AppStart.await(() -> !comun("respuestaCodigoIngresado").equals("error"));
        assertEquals("error", comun("SeLeyoQR")); // used once
        Activity confirm = open(ConfirmacionPLActivity.class);
        assertTrue(AppStart.visibleTexts(confirm).toString().contains("Los Ruiz"));
        confirm.findViewById(R.id.buttonConfirmar).performClick();
        AppStart.await(() -> comun("grupoActivo").equals(g));
        assertTrue(serverGroup(bob[1], g).getJSONArray("miembros").toString().contains(me()));
    }

    /** The scan button opens the scanner, which asks for the camera; the camera decodes text; the person is back. */
    private static void scan(ActivityController<SinGruposActivity> join, String text) {
        // Tapping the button is what puts ScanQRActivity on the started-activity queue for open to
        // find.
        join.get().findViewById(R.id.buttonScanQR).performClick();
        ScanQRActivity scan = open(ScanQRActivity.class);
        // The scanner's first permission request is for the CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // The joining screen is paused and stopped, as if the scanner covered it. restart and
        // resume then replay what it goes through when the person comes back.
        join.pause().stop();
        // handleResult receives a ZXing Result holding only the text and the QR_CODE format, with
        // no raw bytes or points.
        scan.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // The scanner closes itself after one result.
        assertTrue(scan.isFinishing());
        join.restart().resume();
    }

    // ---- J17 ----
    @Test
    public void j17SwitchTheActiveGroup() throws Exception {
        Activity main = home("Ana Diaz");
        String casa = newGroup("Casa");
        String trabajo = newGroup("Trabajo");
        // Each new group becomes the active one, so the last one created, Trabajo, is active.
        assertEquals(trabajo, comun("grupoActivo"));
        shadowOf(main).clickMenuItem(R.id.action_cambiar_grupo);
        Activity grupos = open(GruposPLActivity.class);
        ListView list = grupos.findViewById(R.id.list);
        // Row 0's view is passed as convertView for row 1, so the adapter has to overwrite the
        // recycled name. The name must then match item 1.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list); // a scrolled list hands the row on
        assertEquals(((FirebaseTokenEntry) list.getAdapter().getItem(1)).getUserName(), ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        // In this list getUserId holds the group id. The loop keeps the last index whose id equals
        // Casa's id.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            row = ((FirebaseTokenEntry) list.getAdapter().getItem(i)).getUserId().equals(casa) ? i : row;
        }
        shadowOf(list).performItemClick(row);
        // Idling lets the work posted by the click finish before comun is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(casa, comun("grupoActivo"));
        // Each of the four screens has its own flagCambioDeGrupoPara plus screen key, and every
        // one must be set to hayCambio.
        for (String screen : new String[]{"Mapfragment", "PlacesfragmentPL", "HistoryfragmentPL", "EventsfragmentPL"}) {
            assertEquals("hayCambio", comun("flagCambioDeGrupoPara" + screen));
        }
        assertEquals("Casa", ((TextView) grupos.findViewById(R.id.textViewActiveGroupName)).getText().toString());
        // Both the groups screen header and the main toolbar title switch to Casa.
        assertEquals("Casa", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    // ---- J18 ----
    @Test
    public void j18RenameAGroup() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        // Renaming is reached through administration, then edit group, then edit name.
        adminScreen(main).findViewById(R.id.buttonEditGroupPL).performClick();
        open(EditGroupPLActivity.class).findViewById(R.id.buttonEditName).performClick();
        Activity text = open(EnterTextPLActivity.class);
        ((EditText) text.findViewById(R.id.editTextInput)).setText("Casa de Playa 2");
        // This name is valid: 15 characters of letters, digits and spaces, under the 20 limit.
        text.findViewById(R.id.buttonSave).performClick();
        // The local name changes at once, while the server update is waited for separately.
        assertEquals("Casa de Playa 2", new GroupStore().getGroupName(app(), g));
        // optString gives an empty string while the server still lacks the new name, so the wait
        // keeps polling.
        AppStart.await(() -> serverGroup(token(), g).optString("nombre").equals("Casa de Playa 2"));
        assertTrue(text.isFinishing());
    }

    // ---- J19 ----
    @Test
    public void j19MakeAMemberAdmin() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        // joins returns the other person's uid first and ID token second.
        String[] bob = joins("Bob Ruiz", g);
        Activity member = memberScreen(main, bob[0]);
        ((Switch) member.findViewById(R.id.switchAdmin)).setChecked(true);
        // Turning the switch on sends the change. The test waits for Bob in the local admin list,
        // then checks the server's flag.
        AppStart.await(() -> new GroupStore().getAdmins(app(), g).contains(bob[0]));
        assertTrue(adminFlag(bob[1], g, bob[0]));
        // The member screen closes itself after the change.
        assertTrue(member.isFinishing());
    }

    // ---- J20 ----
    @Test
    public void j20RemoveAMember() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        String[] bob = joins("Bob Ruiz", g);
        Activity member = memberScreen(main, bob[0]);
        member.findViewById(R.id.buttonDeleteMemberPL).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button is pressed, the test waits for Bob to vanish from the
        // local member list.
        AppStart.await(() -> !new GroupStore().getMembers(app(), g).contains(bob[0]));
        assertEquals(me(), new GroupStore().getMembers(app(), g));
        // The server's member list keeps only the user.
        assertEquals(1, serverGroup(token(), g).getJSONArray("miembros").length());
        assertTrue(member.isFinishing());
    }

    // ---- J21 ----
    @Test
    public void j21LeaveAGroup() throws Exception {
        Activity main = home("Ana Diaz");
        String casa = newGroup("Casa");
        String trabajo = newGroup("Trabajo");
        Activity admin = adminScreen(main);
        admin.findViewById(R.id.buttonLeaveGroupPL).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // GroupStore gives "error" as the name of a group the user has left.
        AppStart.await(() -> new GroupStore().getGroupName(app(), trabajo).equals("error"));
        // Leaving the active Trabajo makes the remaining group, Casa, both active and lg.
        assertEquals(casa, comun("grupoActivo"));
        assertEquals(casa, comun("lg"));
        // serverGroup gives null once the backend no longer lists the group for this user.
        assertEquals(null, serverGroup(token(), trabajo));
        assertTrue(admin.isFinishing());
    }

    // ---- J22 ----
    @Test
    public void j22StopSharingMyLocationWithOneGroup() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        String[] bob = joins("Bob Ruiz", g);
        Activity admin = adminScreen(main);
        Switch share = admin.findViewById(R.id.sw_compartirubicaciongrupo);
        // Location sharing for a group starts switched on.
        assertTrue(share.isChecked());
        share.performClick();
        // The choice is stored per group as the string "no".
        assertEquals("no", new GroupStore().getSharesLocation(app(), g));
        // Bob asks for positions: the app answers that it does not share (sit 1)
        AppStart.backend().takePushes("fcm-" + bob[0]);
        // Bob's earlier pushes were drained just before this post, so the replies collected next
        // answer only this refrescogrupo request (idp 77, leerbd 0).
        server(bob[1], "refrescogrupo", "grupo", g, "idp", "77", "leerbd", "0");
        AppStart.deliverPushes();
        List<Map<String, String>> got = new ArrayList<>();
        // Each poll appends newly taken pushes. addAll gives false when nothing arrived, so the
        // last push's plt is read only after new ones come, and the wait ends on a plt 80 reply.
        AppStart.await(() -> got.addAll(AppStart.backend().takePushes("fcm-" + bob[0])) && got.get(got.size() - 1).get("plt").equals("80"));
        assertEquals("1", got.get(got.size() - 1).get("sit"));
    }

    // ---- J23 ----
    @Test
    public void j23SeeTheMembers() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        String[] bob = joins("Bob Ruiz", g);
        adminScreen(main).findViewById(R.id.buttonEditGroupPL).performClick();
        open(EditGroupPLActivity.class).findViewById(R.id.buttonMembersPL).performClick();
        Activity members = open(MembersPLActivity.class);
        List<String> shown = AppStart.visibleTexts(members);
        assertTrue(shown.contains("Bob Ruiz") && shown.contains("Ana Diaz"));
        ListView list = members.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Record) list.getAdapter().getItem(i)).getCode().equals(bob[0])) {
                // Record.getCode holds the member's uid in this list, and clicking the matching
                // row starts the member editor.
                shadowOf(list).performItemClick(i);
            }
        }
        Activity member = open(EditMemberPLActivity.class);
        assertEquals("Bob Ruiz", ((TextView) member.findViewById(R.id.textViewName)).getText().toString());
        // The group's creator sees the delete button enabled for Bob.
        assertTrue(member.findViewById(R.id.buttonDeleteMemberPL).isEnabled());
    }

    // ---- J24 ----
    @Test
    public void j24ServerGroupChangesArriveAsPushes() throws Exception {
        home("Ana Diaz");
        String g = newGroup("Casa");
        String[] carl = joins("Carl Soto", g); // plt 10
        String[] dan = joins("Dan Vega", g);   // plt 10
        assertEquals("Carl Soto", new PreferencesStore().getName(app(), carl[0]));
        // Carl is made admin through the app's API helper, with "1" as the state, so he holds
        // admin when he posts the changes below.
        new EmobiApiHelper().changeAdminState(app(), g, carl[0], "1");
        AppStart.await(() -> new GroupStore().getAdmins(app(), g).contains(carl[0]));

        server(carl[1], "cambiarnombregrupo", "idgrupo", g, "nombre", "Casa Grande");                        // plt 40
        server(carl[1], "cambiarestadoadministrador", "idgrupo", g, "adminuid", dan[0], "adminestado", "1"); // plt 50
        server(carl[1], "altausuario", "username", "Carlos Soto");                                          // plt 15
        server(carl[1], "actualizartokenfcm", "tokenfcm", "fcm-new-" + carl[0]);                             // plt 90
        // All four server changes are delivered in one batch, and each is then checked in the
        // local stores.
        AppStart.deliverPushes();
        assertEquals("Casa Grande", new GroupStore().getGroupName(app(), g));
        assertTrue(new GroupStore().getAdmins(app(), g).contains(dan[0]));
        assertEquals("Carlos Soto", new PreferencesStore().getName(app(), carl[0]));
        assertEquals("fcm-new-" + carl[0], new PreferencesStore().getTokenFCM(app(), carl[0]));

        server(carl[1], "cambiarestadoadministrador", "idgrupo", g, "adminuid", dan[0], "adminestado", "0"); // plt 50
        server(carl[1], "borrarmiembro", "idgrupo", g, "miembroaborrar", dan[0]);                           // plt 30
        server(carl[1], "postabandonargrupo", "idgrupo", g);                                                // plt 35
        // After Dan's admin state is revoked, Dan is removed and Carl leaves, only the user
        // remains as member and admin.
        AppStart.deliverPushes();
        assertEquals(me(), new GroupStore().getMembers(app(), g));
        assertEquals(me(), new GroupStore().getAdmins(app(), g));
        // A notification titled with Dan's name is expected from these changes.
        assertTrue(notificationTitles().contains("Dan Vega"));

        // plt 20: the server found Carl's device token dead
        Map<String, String> data = new HashMap<>();
        data.put("plt", "20");
        data.put("tokensMal", "fcm-new-" + carl[0]);
        // The plt 20 message is built by hand and passed straight to a newly created messaging
        // service, without going through the backend.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Carl's dead token is replaced by the marker "mal".
        assertEquals("mal", new PreferencesStore().getTokenFCM(app(), carl[0]));
        // A notification titled with Carl's current name is expected.
        assertTrue(notificationTitles().contains("Carlos Soto"));
    }

    // ---- rules and error paths ----

    /** J11: NewGroupPLActivity takes letters, digits and spaces, 20 at most; nothing is created otherwise. */
    @Test
    public void newGroupNameRules() throws Exception {
        home("Ana Diaz");
        Activity screen = Robolectric.buildActivity(NewGroupPLActivity.class).setup().get();
        EditText input = screen.findViewById(R.id.editTextInput);
        // Three names are refused: an empty one, one containing ñ, and one of 25 characters.
        for (String bad : new String[]{"", "Casa Peña", "Una casa con nombre largo"}) {
            input.setText(bad);
            screen.findViewById(R.id.buttonSave).performClick();
        }
        // The field keeps only the first 20 characters, "Una casa con nombre ", whose trailing
        // space is why trim is applied.
        assertEquals("Una casa con nombre", input.getText().toString().trim());
        List<String> shown = toasts();
        assertTrue(shown.contains(app().getString(R.string.ingrese_un_nombre)));
        assertTrue(shown.contains(app().getString(R.string.OnlyLettersNumberSpacesAllowed)));
        // The length message is the MaximumTextSize string followed by " :20".
        assertTrue(shown.contains(app().getString(R.string.MaximumTextSize) + " :20"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", comun("grupoActivo"));
        // optString gives "" when the reply has no error field, so a reply listing a group would
        // fail this check.
        assertEquals("13", server(token(), "leergruposymiembros").optString("error")); // no group on the server
    }

    /** J14: a wrong code and the code of one's own group are refused with their messages; no confirmation screen. */
    @Test
    public void joinCodeErrors() throws Exception {
        Activity main = home("Ana Diaz");
        String mine = new GroupStore().getCode(app(), newGroup("Casa"));
        // Picks a six-digit code that always differs from the group's own code.
        String wrong = mine.equals("000000") ? "000001" : "000000";
        for (String code : new String[]{wrong, mine}) {
            // Each attempt reopens the joining screen from the main screen.
            main.findViewById(R.id.buttonVerVideoCancelx).performClick();
            Activity join = open(SinGruposActivity.class);
            typeCode(join, code);
            join.findViewById(R.id.buttonEnterCodePL).performClick();
            int before = toasts().size();
            // The test waits for at least two new toasts after the tap.
            AppStart.await(() -> toasts().size() > before + 1);
        }
        AppStart.await(() -> toasts().contains(app().getString(R.string.You_have_already_joined_this_group_before)));
        assertTrue(toasts().contains(app().getString(R.string.el_codigo_ingresado_es_erroneo)));
        // Neither code was accepted, so the reply key stays "error" and no confirmation screen was
        // started.
        assertEquals("error", comun("respuestaCodigoIngresado"));
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
    }

    /** J18: a rename with other characters or over 20 characters is refused and nothing is sent. */
    @Test
    public void renameRules() throws Exception {
        home("Ana Diaz");
        String g = newGroup("Casa");
        // The editor is built directly, with the operacion extra cambiarNombreGrupo, instead of
        // being reached through the menus.
        Activity text = Robolectric.buildActivity(EnterTextPLActivity.class, new Intent().putExtra("operacion", "cambiarNombreGrupo")).setup().get();
        // Two names are refused: one containing ñ and one of 23 characters.
        for (String bad : new String[]{"Casa Peña", "Casa de fin de semana 2"}) {
            ((EditText) text.findViewById(R.id.editTextInput)).setText(bad);
            text.findViewById(R.id.buttonSave).performClick();
        }
        assertTrue(toasts().contains(app().getString(R.string.OnlyLettersNumberSpacesAllowed)));
        assertTrue(toasts().contains(app().getString(R.string.MaximumTextSize) + " :20"));
        assertEquals("Casa", new GroupStore().getGroupName(app(), g));
        assertEquals("Casa", serverGroup(token(), g).getString("nombre"));
        // The editor stays open after both refusals.
        assertTrue(!text.isFinishing());
    }

    /** J19 and J21: the last admin can neither step down nor leave while others remain. */
    @Test
    public void theLastAdminStays() throws Exception {
        Activity main = home("Ana Diaz");
        String g = newGroup("Casa");
        joins("Bob Ruiz", g);
        Activity self = memberScreen(main, me());
        ((Switch) self.findViewById(R.id.switchAdmin)).setChecked(false);
        // The switch returns to on, and a toast asks for another admin to be named.
        assertTrue(((Switch) self.findViewById(R.id.switchAdmin)).isChecked());
        assertTrue(toasts().contains(app().getString(R.string.You_must_name_an_admin)));

        Activity admin = adminScreen(main);
        admin.findViewById(R.id.buttonLeaveGroupPL).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int before = toasts().size();
        AppStart.await(() -> toasts().size() > before + 1);
        // Only the toasts that followed the leave confirmation are searched, because the same
        // message was already shown by the switch.
        assertTrue(toasts().subList(before, toasts().size()).contains(app().getString(R.string.You_must_name_an_admin)));
        assertEquals(g, comun("grupoActivo"));
        assertEquals("Casa", new GroupStore().getGroupName(app(), g));
        // The server still flags the user as admin.
        assertTrue(adminFlag(token(), g, me()));
        assertTrue(!admin.isFinishing());
    }

    // ---- helpers ----

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Reads a value from PreferencesStore's comun area. The tests compare it with "error" as its
     * value when unset.
     */
    private static String comun(String key) {
        return new PreferencesStore().getComun(app(), key);
    }

    /**
     * The uid of the Firebase user signed in now. otherPerson signs the app's user back in after
     * acting for someone else.
     */
    private static String me() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** A registered person who has seen the tour, at the app's main screen. */
    private static Activity home(String name) throws Exception {
        AppStart.registeredUser(name);
        // commit writes tour synchronously before the launch reads it. The empty Intent then
        // starts the app as from the launcher.
        app().getSharedPreferences("LOCATOR", 0).edit().putBoolean("tour", true).commit();
        return AppStart.launch(new Intent());
    }

    /** Builds the activity of the given class that the app started last (fails if it did not). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Class<T> cls) {
        return opened(cls).get();
    }

    private static <T extends Activity> ActivityController<T> opened(Class<T> cls) {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                // The intent the app sent is passed to the built activity so its extras are seen,
                // and setup takes it through create to resume.
                return Robolectric.buildActivity(cls, next).setup();
            }
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Creates a group through NewGroupPLActivity as the user does; returns its id once active. */
    private static String newGroup(String name) throws Exception {
        // The previous active group is the baseline, because the new id is known only once comun
        // changes.
        String before = comun("grupoActivo");
        Activity screen = Robolectric.buildActivity(NewGroupPLActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextInput)).setText(name);
        screen.findViewById(R.id.buttonSave).performClick();
        AppStart.await(() -> !comun("grupoActivo").equals(before));
        // This consumes the CodePLActivity that creation starts, so later open calls see only
        // newer intents.
        open(CodePLActivity.class);
        return comun("grupoActivo");
    }

    /** Another person joins the app user's group g with its code; the app hears of it through the FCM push (plt 10). */
    private static String[] joins(String name, String g) throws Exception {
        String[] p = otherPerson(name);
        String code = new GroupStore().getCode(app(), g);
        // These are the same two posts the app sends when joining by code.
        server(p[1], "ingresacodigo", "codigo", code, "tokenRecaptcha", "t");
        server(p[1], "confirmaingreso", "codigo", code, "tokenRecaptcha", "t");
        AppStart.deliverPushes();
        // The app learns of the new member only from the delivered push, so the test waits for the
        // local list.
        AppStart.await(() -> new GroupStore().getMembers(app(), g).contains(p[0]));
        return p;
    }

    /** The group administration screen as the user reaches it: menu "change group", then "group management". */
    private static Activity adminScreen(Activity main) {
        // The main screen's "change group" menu item opens GruposPLActivity, and its management
        // button opens the administration screen.
        shadowOf(main).clickMenuItem(R.id.action_cambiar_grupo);
        open(GruposPLActivity.class).findViewById(R.id.buttonGroupManagementPL).performClick();
        return open(AdminGrupoPLActivity.class);
    }

    /** The members list (from the group administration screen) and the row of that member tapped. */
    private static Activity memberScreen(Activity main, String uid) {
        adminScreen(main).findViewById(R.id.buttonMembersPL).performClick();
        ListView list = open(MembersPLActivity.class).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row whose code matches the uid is clicked.
            if (((Record) list.getAdapter().getItem(i)).getCode().equals(uid)) {
                shadowOf(list).performItemClick(i);
            }
        }
        return open(EditMemberPLActivity.class);
    }

    private static boolean adminFlag(String idToken, String g, String uid) throws Exception {
        // A group missing on the server makes serverGroup give null, and this line then throws.
        JSONArray miembros = serverGroup(idToken, g).getJSONArray("miembros");
        for (int i = 0; i < miembros.length(); i++) {
            if (miembros.getJSONObject(i).getString("userid").equals(uid)) {
                // administrador holds "1" for an admin. A uid that is not in the array fails the
                // test below.
                return miembros.getJSONObject(i).getString("administrador").equals("1");
            }
        }
        throw new AssertionError("not a member: " + uid);
    }

    /** Types a 6-digit code into SinGruposActivity's boxes as a person does: from left to right. */
    private static void typeCode(Activity a, String code) {
        // The six boxes are found as the children of the first box's parent, taken in child order.
        ViewGroup boxes = (ViewGroup) a.findViewById(R.id.editTextCode1).getParent();
        // Each box gets one character, so a code shorter than six characters makes substring
        // throw.
        for (int i = 0; i < 6; i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
    }

    /** The person picks a target in the share chooser: the system tells the chooser's IntentSender. */
    private static void pick(Intent chooser, ComponentName target) throws Exception {
        // The chooser's result IntentSender is fired with EXTRA_CHOSEN_COMPONENT, the way the
        // system reports a choice.
        IntentSender sender = chooser.getParcelableExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER"); // API 35's key
        sender.sendIntent(app(), 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target), null, null);
        // Idling lets the receiver of that result run before the caller reads comun.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // String.valueOf turns a missing title into "null" instead of failing.
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /** The current user's Firebase ID token. */
    private static String token() {
        // getIdToken(false) may reuse a cached token. getResult is read at once, so the task must
        // already be complete.
        return FirebaseAuth.getInstance().getCurrentUser().getIdToken(false).getResult().getToken();
    }

    /** Another person's device: signs them in, registers them with the backend, then signs the app's user back in. */
    private static String[] otherPerson(String name) throws Exception {
        FirebaseUser mine = FirebaseAuth.getInstance().getCurrentUser();
        // An email built from the name without spaces plus nanoTime makes each person a new
        // account.
        FirebaseUser other = signInGoogle(name.replace(" ", "") + System.nanoTime() + "@test.example", name);
        String tok = other.getIdToken(false).getResult().getToken();
        // The person is registered with tokenfcm "fcm-" plus their uid, the key j22 later uses
        // with takePushes to read their pushes.
        server(tok, "altausuario", "username", name, "tokenfcm", "fcm-" + other.getUid());
        // Signing in again with the saved email and name restores the app's user.
        signInGoogle(mine.getEmail(), mine.getDisplayName());
        return new String[]{other.getUid(), tok};
    }

    private static FirebaseUser signInGoogle(String email, String name) throws Exception {
        // The payload's sub is the local part of the email.
        String payload = "{\"sub\":\"" + email.split("@")[0] + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        // The credential is built as three dot-joined parts, header, payload and a literal "sig",
        // encoded as URL-safe Base64 without wrapping or padding.
        String jwt = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(payload.getBytes(), flags) + ".sig";
        Task<AuthResult> task = FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(jwt, null));
        // The test waits for completion. getResult then throws if the sign-in failed.
        AppStart.await(task::isComplete);
        return task.getResult().getUser();
    }

    /** Posts to the backend's /api/v3/<path> as the holder of that ID token (another device). */
    private static JSONObject server(String idToken, String path, String... kv) {
        try {
            // The body starts with the token. For example, kv {"nombre","Los Ruiz"} gives
            // token=...&nombre=Los+Ruiz, with only the values URL-encoded.
            StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(idToken, "UTF-8"));
            // kv is read as name/value pairs, and a trailing name without a value is dropped.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(AppStart.backend().baseUrl() + "/api/v3/" + path).openConnection();
            // setDoOutput makes HttpURLConnection send the request as a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
                // The \A delimiter reads the whole response as one token, and an empty body makes
                // next throw.
                return new JSONObject(s.useDelimiter("\\A").next());
            }
        } catch (Exception e) {
            // Every failure, network or JSON, becomes an unchecked IllegalStateException, so
            // callers inside lambdas need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The group as the backend gives it to that member (leergruposymiembros), or null. */
    private static JSONObject serverGroup(String idToken, String g) {
        try {
            JSONObject r = server(idToken, "leergruposymiembros");
            // grupos is a JSON string inside the reply, so it is parsed again and looked up by
            // group id. A missing grupos field or a missing group gives null.
            return r.has("grupos") ? new JSONObject(r.getString("grupos")).optJSONObject(g) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the toasts shown so far. */
    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast t : shadowOf(app()).getShownToasts()) {
            // Only toasts that have a view are read, and their texts are gathered from that view's
            // tree.
            if (t.getView() != null) {
                collect(t.getView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // A depth-first walk adds each TextView's text in child order, and other leaf views add
        // nothing.
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
