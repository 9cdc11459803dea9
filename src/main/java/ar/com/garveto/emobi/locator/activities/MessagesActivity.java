package ar.com.garveto.emobi.locator.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.CustomIncomingImageMessageViewHolder;
import ar.com.garveto.emobi.locator.CustomIncomingTextMessageViewHolder;
import ar.com.garveto.emobi.locator.CustomOutcomingImageMessageViewHolder;
import ar.com.garveto.emobi.locator.CustomOutcomingTextMessageViewHolder;
import ar.com.garveto.emobi.locator.IncomingVoiceMessageViewHolder;
import ar.com.garveto.emobi.locator.OutcomingVoiceMessageViewHolder;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.LocationReading;
import ar.com.garveto.emobi.locator.models.MessageStore;
import ar.com.garveto.emobi.locator.models.PlaceItem;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * Chat room of the active room: the "sala" extra of a chat notification or, without it, the comun
 * "salaActiva" that the room lists store before opening this screen. It shows the room's stored
 * messages, sends text messages to the room and moves the ticks as the server, the acks and the
 * seen marks answer. While it is visible, comun "MessagesActivityActiva" is "si", so incoming
 * messages of this room raise no notification.
 */
public class MessagesActivity extends AppCompatActivity implements MessageInput.InputListener,
        MessageHolders.ContentChecker<LocationReading> {

    private static final String TAG = "MessagesActivity";
    /** Content type of the voice rows; a message is a voice message when it has a marker. */
    private static final byte CONTENT_TYPE_VOICE = 1;

    /** Room name "sala__<grupo>__<ids joined by _>" or "sala__<grupo>__grupo"; "error" if none. */
    protected String sala = "error";
    protected MessagesListAdapter<LocationReading> adapter;
    protected ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Avatars come as "AVATAR##<uid>" (MessageStore); anything else is a chat photo on the
        // server, downloaded with the user's ID token.
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, String url, Object payload) {
                if (url.startsWith("AVATAR##")) {
                    new ImageCache().showImage(getApplicationContext(), url.substring("AVATAR##".length()), imageView);
                } else {
                    new EmobiApiHelper().downloadPhotoIntoView(getApplicationContext(), imageView, url);
                }
            }
        };

        MessageHolders holders = new MessageHolders()
                .setIncomingTextConfig(CustomIncomingTextMessageViewHolder.class, R.layout.item_custom_incoming_text_message)
                .setOutcomingTextConfig(CustomOutcomingTextMessageViewHolder.class, R.layout.item_custom_outcoming_text_message)
                .setIncomingImageConfig(CustomIncomingImageMessageViewHolder.class, R.layout.item_custom_incoming_image_message)
                .setOutcomingImageConfig(CustomOutcomingImageMessageViewHolder.class, R.layout.item_custom_outcoming_image_message)
                .registerContentType(CONTENT_TYPE_VOICE,
                        IncomingVoiceMessageViewHolder.class, R.layout.item_incoming_voice_message,
                        OutcomingVoiceMessageViewHolder.class, R.layout.item_outcoming_voice_message,
                        this);

        adapter = new MessagesListAdapter<>(UserPrefs.getInstance().getUserId(getApplicationContext()), holders, imageLoader);
        MessagesList messagesList = findViewById(R.id.messagesList);
        messagesList.setAdapter(adapter);

        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);

        readRoom(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readRoom(intent);
        loadMessages();
    }

    /**
     * The "sala" extra (chat notification, popup) becomes the active room; without it the stored
     * "salaActiva" is used.
     */
    void readRoom(Intent intent) {
        PreferencesStore prefs = new PreferencesStore();
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getString("sala") != null) {
            sala = extras.getString("sala");
            prefs.setSalaActiva(getApplicationContext(), sala);
        } else {
            sala = prefs.getSalaActiva(getApplicationContext());
        }
        Log.d(TAG, "FlujoPL sala->" + sala);

        if (isRoom(sala)) {
            String grupo = sala.split("__")[1];
            getSupportActionBar().setTitle(new GroupStore().getGroupName(getApplicationContext(), grupo));
            getSupportActionBar().setSubtitle(new MessageStore().getRoomMemberNames(getApplicationContext(), sala));
        } else {
            Toasty.error(this, getString(R.string.sala_no_encontrada), 1, true).show();
            finish();
        }
    }

    static boolean isRoom(String sala) {
        return sala != null && sala.split("__").length >= 3;
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferencesStore prefs = new PreferencesStore();
        prefs.putComun(getApplicationContext(), "MessagesActivityActiva", "si");
        if (isRoom(sala)) {
            prefs.setSalaActiva(getApplicationContext(), sala);
            loadMessages();
            markSeen();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(new MessageStore().getNotificationId(getApplicationContext(), sala));
        }
    }

    @Override
    protected void onPause() {
        // "error" is the value LocatorPL resets it to; only "si" silences the notifications.
        new PreferencesStore().putComun(getApplicationContext(), "MessagesActivityActiva", "error");
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** The stored messages come newest first, as the list wants them. */
    void loadMessages() {
        if (!isRoom(sala)) {
            return;
        }
        adapter.clear();
        adapter.addToEnd(new MessageStore().readMessages(getApplicationContext(), sala), false);
    }

    /**
     * The other members' messages not yet seen go to state "200", the room's unread counter to 0,
     * and in a room of two the sender is told which ones were seen (as the acks go only there).
     */
    void markSeen() {
        Context context = getApplicationContext();
        MessageStore messageStore = new MessageStore();
        PreferencesStore prefs = new PreferencesStore();
        String myId = UserPrefs.getInstance().getUserId(context);
        String csvIds = "";
        String sender = null;
        for (LocationReading message : messageStore.readMessages(context, sala)) {
            if (!myId.equalsIgnoreCase(message.getUser().getId()) && !message.getAccuracy().equalsIgnoreCase("200")) {
                messageStore.saveStateChangeMessage(context, message, sala, "200");
                csvIds = csvIds.isEmpty() ? message.getId() : csvIds + "," + message.getId();
                sender = message.getUser().getId();
            }
        }
        prefs.putComunInt(context, "mensajesNoLeidos_" + sala + "_int", 0);
        if (sender != null && messageStore.isTwoMemberRoom(context, sala)) {
            Log.d(TAG, "FlujoPL vistomensajes ids->" + csvIds);
            new EmobiApiHelper().markMessagesSeen(context, sala, csvIds, prefs.getTokenFCM(context, sender));
        }
    }

    /**
     * Sends a text message. Its id is its send time in ms, which is also the "tsmms" the other
     * members store it under, so acks and seen marks name the same key on both sides.
     */
    @Override
    public boolean onSubmit(CharSequence input) {
        Context context = getApplicationContext();
        String texto = input.toString().trim();
        if (texto.isEmpty() || !isRoom(sala)) {
            return false;
        }
        MessageStore messageStore = new MessageStore();
        String myId = UserPrefs.getInstance().getUserId(context);
        long now = System.currentTimeMillis();
        String id = String.valueOf(now);
        PlaceItem me = new PlaceItem(myId, new PreferencesStore().getName(context, myId), "AVATAR##" + myId, true);
        LocationReading mensaje = new LocationReading(id, me, texto, new Date(now));

        messageStore.saveTextMessage(context, sala, mensaje);
        new PreferencesStore().addComunInt(context, "mensajesTextoOut", 1);

        String grupo = sala.split("__")[1];
        String tokens = sala.split("__")[2].equalsIgnoreCase("grupo")
                ? messageStore.getTokensForGroup(context, grupo)
                : messageStore.getRoomTokens(context, sala);
        new EmobiApiHelper().postGroupMessage(context, grupo, sala, tokens, messageStore.messageToJson(context, sala, mensaje), id);
        com.amplitude.api.Amplitude.getInstance().logEvent("MessagesActivity_enviarTexto");

        adapter.addToStart(mensaje, true);
        return true;
    }

    @Override
    public boolean hasContentFor(LocationReading message, byte type) {
        return type == CONTENT_TYPE_VOICE && message.getMarker() != null;
    }

    /**
     * "nuevoMensaje", "ackMensaje" and "rx230vistoMensajes" carry "<id or csv of ids>#<sala>";
     * "postmensajegrupo" is the server's reply to a send, and error 0 gives the grey tick.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
        Log.d(TAG, "onMessageEvent origen->" + event.second + " message->" + event.first);
        Context context = getApplicationContext();
        MessageStore messageStore = new MessageStore();

        // A voice row tapped without storage permission asks for it here.
        if (event.second.equalsIgnoreCase("solicitarPermisoWRITE_EXTERNAL_STORAGE")) {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }

        if (event.second.equalsIgnoreCase("postmensajegrupo")) {
            try {
                JSONObject json = new JSONObject(event.first);
                if (json.optString("error").equalsIgnoreCase("0")) {
                    LocationReading mensaje = messageStore.findMessage(context, sala, json.optString("idmensaje"));
                    if (mensaje != null && mensaje.getAccuracy().equalsIgnoreCase("50")) {
                        messageStore.saveStateChangeMessage(context, mensaje, sala, "100");
                        adapter.update(mensaje);
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "postmensajegrupo respuesta no JSON->" + event.first);
            }
            return;
        }

        if (event.first == null || !event.first.endsWith("#" + sala)) {
            return;
        }
        String ids = event.first.substring(0, event.first.length() - sala.length() - 1);

        if (event.second.equalsIgnoreCase("nuevoMensaje")) {
            LocationReading mensaje = messageStore.findMessage(context, sala, ids);
            if (mensaje != null) {
                adapter.addToStart(mensaje, true);
            }
            markSeen();
        }

        if (event.second.equalsIgnoreCase("ackMensaje") || event.second.equalsIgnoreCase("rx230vistoMensajes")) {
            for (String id : ids.split(",")) {
                LocationReading mensaje = messageStore.findMessage(context, sala, id);
                if (mensaje != null) {
                    adapter.update(mensaje);
                }
            }
        }
    }
}
