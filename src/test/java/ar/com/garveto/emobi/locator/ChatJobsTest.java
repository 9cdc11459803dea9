package ar.com.garveto.emobi.locator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.stfalcon.chatkit.messages.MessageInput;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ar.com.garveto.emobi.locator.activities.DialogsActivity;
import ar.com.garveto.emobi.locator.activities.MessagesActivity;
import ar.com.garveto.emobi.locator.activities.MessagesActivityPopPL;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.MessageStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.TokenIdStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Chat jobs J40-J44: open a room, send, receive, ticks, chat photo and voice message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest {

    /**
     * Every lookup of stores, shadows and system services in these tests goes through this
     * Robolectric application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final PreferencesStore prefs = new PreferencesStore();
    /**
     * Ana's uid, set by inGroup and used by room() and by peers' posts that name Ana as the other
     * side.
     */
    String me;
    /**
     * Backend group id ("idg") set by inGroup; room() builds room names from it.
     */
    String group;

    /** Another member's own device, played by the test: its own FCM token, posting to the backend as itself. */
    static final class Peer {
        /**
         * Signed-in Firebase user whose fresh id token authorizes this peer's posts.
         */
        FirebaseUser user;
        /**
         * Registered as the peer's tokenfcm, so the backend queues this peer's pushes under it and
         * pushes() can take them.
         */
        String device;
        String uid() { return user.getUid(); }
    }

    /**
     * Signing a peer in replaces the app's current Firebase user, so peers must be made before
     * inGroup, whose registeredUser call signs Ana in last.
     */
    static Peer peer(String name) throws Exception {
        Peer p = new Peer();
        p.user = AppStart.signIn(name);
        // Unique per call. For example, "Bea Paz" at nanoTime 123 gives "dev123:BeaPaz".
        p.device = "dev" + System.nanoTime() + ":" + name.replace(" ", "");
        // Registers the peer with the backend as the app itself would, naming the peer and its
        // device.
        post(p.user, "/api/v3/altausuario", "username", name, "tokenfcm", p.device);
        return p;
    }

    static JSONObject post(FirebaseUser as, String path, String... kv) throws Exception {
        // getIdToken(true) asks for a refreshed token, and the backend's reply body is parsed as a
        // JSON object.
        return new JSONObject(AppStart.post(as.getIdToken(true).getResult().getToken(), path, kv));
    }

    /** Ana registered on this device (past the tour) and in Bea's group "Casa" with the given peers; the app has read the group. */
    void inGroup(Peer owner, Peer... others) throws Exception {
        // Ana is registered through the app's first-login flow, which ends with the app's "db"
        // setting at "PL".
        FirebaseUser ana = AppStart.registeredUser("Ana Sol");
        me = ana.getUid();
        // The owner creates the group and gets back its id ("idg") and its join code ("c").
        JSONObject g = post(owner.user, "/api/v3/altagrupoycodigo", "nombre", "Casa");
        group = g.getString("idg");
        // Ana and each other peer join with the owner's code; the recaptcha token is just the
        // string "ok".
        post(ana, "/api/v3/confirmaingreso", "codigo", g.getString("c"), "tokenRecaptcha", "ok");
        for (Peer p : others) {
            post(p.user, "/api/v3/confirmaingreso", "codigo", g.getString("c"), "tokenRecaptcha", "ok");
        }
        // The app fetches groups and members under the "chat" tag, and the wait holds until it has
        // stored this group as the active one.
        new EmobiApiHelper().fetchGroupsAndMembersWithResponse(app, "chat");
        AppStart.await(() -> prefs.getGrupoActivo(app).equals(group));
        // Marks the tour as seen, so later launches go past it.
        app.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit().putBoolean("tour", true).commit();
        // Drains the registration and join pushes queued for every device, so later checks count
        // only pushes the test itself causes.
        AppStart.backend().takePushes(FirebaseInstanceId.getInstance().getToken());
        AppStart.backend().takePushes(owner.device);
        for (Peer p : others) {
            AppStart.backend().takePushes(p.device);
        }
    }

    /** "sala__<group>__<ids sorted ignoring case, joined by _>" */
    String room(String... uids) {
        // Copies the ids so that sorting leaves the caller's array as it was.
        List<String> ids = new ArrayList<>(Arrays.asList(uids));
        // Sorting ignores case, so room("b", "A") sorts to A, b and yields "sala__<group>__A_b"
        // whatever the argument order.
        Collections.sort(ids, String::compareToIgnoreCase);
        return "sala__" + group + "__" + String.join("_", ids);
    }

    /** What a peer's device sends to a room: postmensajegrupo with the message JSON the app reads. */
    static String say(Peer from, String group, String sala, String text, String... extra) throws Exception {
        // One millisecond timestamp serves as the message id, as tsmms and as idmensaje; it is
        // also the value returned.
        String ts = String.valueOf(System.currentTimeMillis());
        // The message JSON starts at estado "50" and carries the sender's uid.
        JSONObject data = new JSONObject().put("id", ts).put("text", text).put("tsmms", ts).put("userid", from.uid()).put("estado", "50");
        for (int i = 0; i < extra.length; i += 2) {
            // Extra values go in as strings, except audiotime, which becomes a number. For
            // example, ("audiotime", "3") puts 3.
            data.put(extra[i], extra[i].equals("audiotime") ? (Object) Integer.valueOf(extra[i + 1]) : extra[i + 1]);
        }
        // tcsv is sent empty.
        post(from.user, "/api/v3/postmensajegrupo", "grupo", group, "sala", sala, "tcsv", "", "idmensaje", ts, "data", data.toString());
        return ts;
    }

    /** The chat pushes (plt) the backend queued for the peer's device. */
    static List<Map<String, String>> pushes(Peer to, String plt) {
        List<Map<String, String>> l = new ArrayList<>();
        // takePushes removes the queued pushes, so pushes with any other plt are dropped as well.
        for (Map<String, String> m : AppStart.backend().takePushes(to.device)) {
            if (plt.equals(m.get("plt"))) {
                l.add(m);
            }
        }
        return l;
    }

    /** The activity the app started last, created and shown. */
    Activity started() throws Exception {
        // Consumes the queued start intent; tests clear the queue before the click, so this picks
        // up the start that the click caused.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** The rows of a list, laid out on a 1080x1920 screen. */
    static List<View> rows(ViewGroup list) {
        // ListViews add their child rows only during layout, so measuring and laying out at
        // full-screen size brings up every row that fits.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    // ---- J40: open a chat ----

    @Test
    public void j40_chatButtonWithThreeMembersListsRoomsWithUnreadCountsAndOpensTheChosenRoom() throws Exception {
        Peer bea = peer("Bea Paz");
        Peer ciro = peer("Ciro Luz");
        inGroup(bea, ciro);
        // The message from Bea is delivered before the app launches, so the list opens with one
        // unread message.
        say(bea, group, room(me, bea.uid()), "hola Ana");
        AppStart.deliverPushes();
        Activity main = AppStart.launch(new Intent());
        shadowOf(app).clearNextStartedActivities();

        main.findViewById(R.id.chat).performClick();
        Activity dialogs = started();
        assertTrue(dialogs instanceof DialogsActivity);
        List<View> rooms = rows(dialogs.findViewById(R.id.dialogsList));
        // Three rooms, one per row. Only the first row, Bea's, shows the text and the unread count
        // "1", and the name Bea is its first visible text.
        assertEquals(3, rooms.size());
        assertTrue(texts(rooms.get(0)).containsAll(Arrays.asList("hola Ana", "1")));
        assertTrue(texts(rooms.get(0)).get(0).contains("Bea"));
        assertFalse(texts(rooms.get(1)).contains("1") || texts(rooms.get(2)).contains("1"));

        rooms.get(0).performClick();
        Activity chat = started();
        assertTrue(chat instanceof MessagesActivity && !chat.isFinishing());
        // Opening a row also sets that row's room as the active room.
        assertEquals(room(me, bea.uid()), prefs.getSalaActiva(app));
        assertTrue(AppStart.visibleTexts(chat).contains("hola Ana"));
    }

    /** Opens the room of Ana and Bea the way the chat button does in a group of two. */
    Activity openRoomWithBea() throws Exception {
        // Launches the app, clears what launching started, then clicks the chat button. In a group
        // of two, that click leads straight to the room.
        Activity main = AppStart.launch(new Intent());
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.chat).performClick();
        return started();
    }

    /**
     * Sets the text in the chatkit input and presses its send button.
     */
    static void type(Activity chat, String text) {
        MessageInput input = chat.findViewById(R.id.input);
        input.getInputEditText().setText(text);
        input.getButton().performClick();
    }

    // ---- J41: send a message ----

    @Test
    public void j41_textTypedInTheRoomGoesToTheOtherMemberAndGetsTheServerTick() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        Activity chat = openRoomWithBea();
        String sala = room(me, bea.uid());

        type(chat, "llego a las 8");
        // The wait holds once the newest stored message in the room reaches accuracy "100".
        AppStart.await(() -> "100".equals(new MessageStore().readMessages(app, sala).get(0).getAccuracy()));

        // Exactly one plt "200" push goes to Bea's device. It names the room and carries the text
        // inside its data JSON.
        List<Map<String, String>> toBea = pushes(bea, "200");
        assertEquals(1, toBea.size());
        assertEquals("200", toBea.get(0).get("plt"));
        assertEquals(sala, toBea.get(0).get("sala"));
        assertEquals("llego a las 8", new JSONObject(toBea.get(0).get("data")).getString("text"));
        // The app counts each text it sends under mensajesTextoOut.
        assertEquals(1, prefs.getComunInt(app, "mensajesTextoOut").intValue());
        assertTrue(AppStart.visibleTexts(chat).contains("llego a las 8"));
    }

    // ---- J42: receive a message ----

    @Test
    public void j42_pushedMessageIsStoredAckedNotifiedAndShownInThePopupRoom() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        AppStart.launch(new Intent());
        shadowOf(app).clearNextStartedActivities();
        String sala = room(me, bea.uid());

        String id = say(bea, group, sala, "ya sali");
        // One push is delivered: the message from Bea.
        assertEquals(1, AppStart.deliverPushes());

        assertEquals("ya sali", new MessageStore().findMessage(app, sala, id).getText());
        // The message is stored and counted unread for its room, and Bea's device gets a plt "215"
        // push carrying that message's id.
        assertEquals(1, prefs.getComunInt(app, "mensajesNoLeidos_" + sala + "_int").intValue());
        assertEquals(id, pushes(bea, "215").get(0).get("idmensaje"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(new MessageStore().getNotificationId(app, sala));
        assertEquals("ya sali", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap leads through its saved intents, and the last one opens
        // MessagesActivity on this room.
        Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MessagesActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
        assertEquals(sala, tap[tap.length - 1].getStringExtra("sala"));

        // On receipt the app also starts the popup room, which shows the message.
        Activity popup = started();
        assertTrue(popup instanceof MessagesActivityPopPL);
        assertTrue(AppStart.visibleTexts(popup).contains("ya sali"));
        // A second message is shown in the open popup, and no further activity is started for it.
        say(bea, group, sala, "estoy cerca");
        AppStart.deliverPushes();
        assertTrue(AppStart.visibleTexts(popup).contains("estoy cerca"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The tick drawn on the row of the sent message: the drawable resource of its R.id.estado. */
    static int tick(Activity chat, String text) {
        // Scans the laid-out rows for the first message text equal to the given one that also has
        // an estado view. It returns the resource id the tick drawable was made from, or 0 when no
        // row matches.
        for (View row : rows(chat.findViewById(R.id.messagesList))) {
            TextView t = row.findViewById(R.id.messageText);
            if (t != null && text.contentEquals(t.getText()) && row.findViewById(R.id.estado) != null) {
                return shadowOf(((ImageView) row.findViewById(R.id.estado)).getDrawable()).getCreatedFromResId();
            }
        }
        return 0;
    }

    // ---- J43: delivered and seen ticks ----

    @Test
    public void j43_openingTheRoomTellsTheSenderItWasSeenAndTheOtherSidesAckAndSeenMoveTheTicks() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        String sala = room(me, bea.uid());
        // Bea's message is delivered before the room is opened, so it is unread at that moment.
        String hers = say(bea, group, sala, "me ves?");
        AppStart.deliverPushes();
        shadowOf(app).clearNextStartedActivities();

        Activity chat = openRoomWithBea();
        // Opening the room sends Bea a plt "230" push listing her message id and resets the room's
        // unread count to 0.
        assertEquals(hers, pushes(bea, "230").get(0).get("csvidmensajes"));
        assertEquals(0, prefs.getComunInt(app, "mensajesNoLeidos_" + sala + "_int").intValue());

        type(chat, "si, te veo");
        // The wait holds once Ana's own message shows the untildegris tick.
        AppStart.await(() -> tick(chat, "si, te veo") == R.drawable.untildegris);
        String mine = new MessageStore().readMessages(app, sala).get(0).getId();
        // Bea posts an ack for Ana's message, which moves its tick to dostildesgris. Her later
        // vistomensajes moves it to dostildescelestes and the stored accuracy to "200".
        post(bea.user, "/api/v3/ackmensaje", "sala", sala, "t", me, "idmensaje", mine);
        AppStart.deliverPushes();
        assertEquals(R.drawable.dostildesgris, tick(chat, "si, te veo"));
        post(bea.user, "/api/v3/vistomensajes", "sala", sala, "t", me, "csvidmensajes", mine);
        AppStart.deliverPushes();
        assertEquals(R.drawable.dostildescelestes, tick(chat, "si, te veo"));
        assertEquals("200", new MessageStore().findMessage(app, sala, mine).getAccuracy());
    }

    // ---- J44: see a chat photo, play a voice message ----

    /** The platform player: it streams the URL with the request headers the app gives it, as the media framework does. */
    @Implements(MediaPlayer.class)
    public static class StreamingPlayer extends ShadowMediaPlayer {
        /**
         * Static, so a test reads what the player streamed. Tests reset it before the play they
         * check.
         */
        static byte[] streamed;
        /**
         * Counts the data sources the server refused; also static and reset by the tests that read
         * it.
         */
        static int refused;

        /**
         * Fetches the URL with the app's headers over HTTP. A 200 reply keeps the bytes and
         * registers a 3000 ms, no-delay media info for the data source, so preparing it works. Any
         * other code registers an IOException for it instead. The shadow's own setDataSource then
         * runs with the same arguments.
         */
        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            headers.forEach(c::setRequestProperty);
            DataSource ds = DataSource.toDataSource(context, uri, headers);
            if (c.getResponseCode() == 200) {
                try (InputStream in = c.getInputStream()) {
                    streamed = in.readAllBytes();
                }
                addMediaInfo(ds, new MediaInfo(3000, 0));
            } else {
                refused++;
                addException(ds, new IOException("HTTP " + c.getResponseCode()));
            }
            super.setDataSource(context, uri, headers);
        }
    }

    /**
     * Builds an 8x8 bitmap in one color, so after decoding any pixel of the PNG holds that color.
     */
    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Collects texts depth first, in child order. It checks only each view's own visibility, and
     * empty texts are kept too.
     */
    static List<String> texts(View v) {
        List<String> l = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            l.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return l;
    }

    /**
     * Returns the first view with that id found in list order, not the row holding it, and fails
     * when no laid-out row has one.
     */
    static View rowWith(Activity chat, int viewId) {
        for (View row : rows(chat.findViewById(R.id.messagesList))) {
            if (row.findViewById(viewId) != null) {
                return row.findViewById(viewId);
            }
        }
        throw new AssertionError("no row with view " + viewId);
    }

    /**
     * The photo and the voice clip are stored on the backend, and each message from Bea carries
     * its URL. The photo's center pixel must keep its color once drawn. The first play click only
     * asks for storage permission and creates no player. After the grant, a second click streams
     * the clip's exact bytes, and the player plays once its prepared listener runs.
     */
    @Test
    @Config(shadows = StreamingPlayer.class)
    public void j44_roomShowsTheChatPhotoAndPlaysTheVoiceMessageFromTheServer() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        String sala = room(me, bea.uid());
        String photo = AppStart.backend().putMedia("foto" + System.nanoTime() + ".png", png(Color.rgb(18, 171, 52)));
        byte[] voice = "voz de prueba".getBytes("UTF-8");
        say(bea, group, sala, "mira", "imageurl", photo);
        say(bea, group, sala, "escucha", "audiourl", AppStart.backend().putMedia("voz" + System.nanoTime() + ".3gp", voice), "audiotime", "3");
        AppStart.deliverPushes();
        shadowOf(app).clearNextStartedActivities();
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the test can check that none was
        // made before the grant and then drive the last one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Activity chat = openRoomWithBea();
        ImageView image = (ImageView) rowWith(chat, R.id.image);
        AppStart.await(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.rgb(18, 171, 52), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        rowWith(chat, R.id.play).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(players.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowWith(chat, R.id.play).performClick();
        assertArrayEquals(voice, StreamingPlayer.streamed);
        shadowOf(players.get(players.size() - 1)).invokePreparedListener();
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    // ---- rules and error paths ----

    @Test
    public void roomOfTheWholeGroupChosenInNewChatReachesEveryoneAndIsNeitherAckedNorMarkedSeen() throws Exception {
        // Bea and Ciro join, and the new-chat button opens the member chooser.
        Peer bea = peer("Bea Paz");
        Peer ciro = peer("Ciro Luz");
        inGroup(bea, ciro);
        Activity main = AppStart.launch(new Intent());
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.chat).performClick();
        Activity dialogs = started();
        dialogs.findViewById(R.id.fab).performClick();
        Activity choose = started();
        ListView list = choose.findViewById(R.id.list);
        // Every member's checkbox is clicked while all rows are laid out.
        for (View member : rows(list)) {
            member.findViewById(R.id.checkBox).performClick();
        }
        // The room still expected is the whole group's "__grupo" room, so the choice may not
        // depend on which rows remain on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1); // a short screen: one row is left on it
        choose.findViewById(R.id.createChatRoom).performClick();
        Activity chat = started();
        String sala = "sala__" + group + "__grupo";
        assertEquals(sala, prefs.getSalaActiva(app));

        type(chat, "reunion a las 9");
        AppStart.await(() -> "100".equals(new MessageStore().readMessages(app, sala).get(0).getAccuracy()));
        // One message reaches both peers. A reply from Ciro shows in the open room, and Ciro's
        // device gets no plt "215" or "230" push for it.
        assertEquals(1, pushes(bea, "200").size());
        assertEquals(1, pushes(ciro, "200").size());
        say(ciro, group, sala, "voy");
        AppStart.deliverPushes();
        assertTrue(AppStart.visibleTexts(chat).contains("voy"));
        assertTrue(pushes(ciro, "215").isEmpty());
        assertTrue(pushes(ciro, "230").isEmpty());
    }

    /**
     * With both the popup and notifications off, a message is still stored and counted unread. No
     * notification is posted and no activity is started.
     */
    @Test
    public void withPopupAndNotificationsOffAMessageIsOnlyStoredAndCounted() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        prefs.putComun(app, "configChatEmergente", "no");
        prefs.putComun(app, "configNotificacionesHabilitadasGeneral", "no");
        String sala = room(me, bea.uid());

        String id = say(bea, group, sala, "sin avisos");
        AppStart.deliverPushes();

        assertEquals("sin avisos", new MessageStore().findMessage(app, sala, id).getText());
        assertEquals(1, prefs.getComunInt(app, "mensajesNoLeidos_" + sala + "_int").intValue());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The server replies the app posts on its EventBus under one tag. */
    public static class Replies {
        /**
         * Listens on the default EventBus from construction on. The test has to unregister it, or
         * it keeps collecting replies.
         */
        final String tag;
        final List<String> bodies = new ArrayList<>();

        Replies(String tag) {
            this.tag = tag;
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void on(StringPair e) {
            // Keeps a reply body (first) only when its tag (second) equals this listener's tag.
            if (tag.equals(e.second)) {
                bodies.add(e.first);
            }
        }
    }

    /**
     * Bea removes Ana from the group, and the backend reports error "0" for that. Ana's later send
     * then gets error "2": the tick stays clock, the stored accuracy stays "50", and Bea gets no
     * push.
     */
    @Test
    public void messageTheServerRefusesKeepsTheClock() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        Activity chat = openRoomWithBea();
        assertEquals("0", post(bea.user, "/api/v3/borrarmiembro", "idgrupo", group, "miembroaborrar", me).getString("error"));
        Replies replies = new Replies("postmensajegrupo");

        type(chat, "hola?");
        AppStart.await(() -> !replies.bodies.isEmpty());

        assertEquals("2", new JSONObject(replies.bodies.get(0)).getString("error"));
        assertEquals(R.drawable.clock, tick(chat, "hola?"));
        assertEquals("50", new MessageStore().readMessages(app, room(me, bea.uid())).get(0).getAccuracy());
        assertTrue(pushes(bea, "200").isEmpty());
        EventBus.getDefault().unregister(replies);
    }

    /**
     * Bea marks the message seen before she acks it, and both pushes are delivered together. The
     * tick must stay dostildescelestes and the accuracy "200".
     */
    @Test
    public void lateDeliveryAckDoesNotUndoTheSeenTicks() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        Activity chat = openRoomWithBea();
        String sala = room(me, bea.uid());
        type(chat, "orden");
        AppStart.await(() -> tick(chat, "orden") == R.drawable.untildegris);
        String mine = new MessageStore().readMessages(app, sala).get(0).getId();

        post(bea.user, "/api/v3/vistomensajes", "sala", sala, "t", me, "csvidmensajes", mine);
        post(bea.user, "/api/v3/ackmensaje", "sala", sala, "t", me, "idmensaje", mine);
        AppStart.deliverPushes();

        assertEquals(R.drawable.dostildescelestes, tick(chat, "orden"));
        assertEquals("200", new MessageStore().findMessage(app, sala, mine).getAccuracy());
    }

    @Test
    @Config(shadows = StreamingPlayer.class)
    public void voiceMessagePlaysWithAFreshTokenWhenTheStoredOneHasExpired() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        say(bea, group, room(me, bea.uid()), "voz", "audiourl", AppStart.backend().putMedia("v" + System.nanoTime() + ".3gp", new byte[]{1, 2, 3}), "audiotime", "1");
        AppStart.deliverPushes();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity chat = openRoomWithBea();
        // Waits until opening the room has posted its "230" seen push to Bea, which also drains
        // it.
        AppStart.await(() -> !pushes(bea, "230").isEmpty());
        TokenIdStore tokens = new TokenIdStore();
        // The expiry is written in epoch seconds, one minute ahead. For example, a now of 1000000
        // s stores "1000060".
        tokens.setExpirationTimestamp(app, String.valueOf(System.currentTimeMillis() / 1000 + 60));
        StreamingPlayer.streamed = null;

        rowWith(chat, R.id.play).performClick();
        // Playing must stream the clip's bytes, and afterwards the token store must report a valid
        // token.
        AppStart.await(() -> StreamingPlayer.streamed != null);

        assertArrayEquals(new byte[]{1, 2, 3}, StreamingPlayer.streamed);
        assertTrue(tokens.isTokenValid(app));
    }

    @Test
    @Config(shadows = StreamingPlayer.class)
    public void voiceMessageMissingOnTheServerIsNotPlayed() throws Exception {
        Peer bea = peer("Bea Paz");
        inGroup(bea);
        // This media name was never stored on the backend, so fetching it gets a reply other than
        // 200.
        say(bea, group, room(me, bea.uid()), "voz", "audiourl", AppStart.backend().baseUrl() + "/api/v3/media/nunca" + System.nanoTime() + ".3gp", "audiotime", "1");
        AppStart.deliverPushes();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Activity chat = openRoomWithBea();

        // Reset here because the counter is static. Exactly one refusal is expected, and the first
        // created player must not be playing.
        StreamingPlayer.refused = 0;
        rowWith(chat, R.id.play).performClick();
        AppStart.await(() -> StreamingPlayer.refused == 1); // prepare is not tried on a player without its stream
        assertFalse(players.get(0).isPlaying());
    }
}
