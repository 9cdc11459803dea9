/*
 * Lists the chat rooms of the active group in a chatkit dialogs list. There is one row per other
 * member, built from a room name whose third "__"-separated part holds underscore-separated member
 * ids, and one row for the whole group. loadDialogs reads the active group, its members, stored
 * messages and unread counters from the stores, and adds a PlaceGroup for each row. onCreate
 * builds the adapter and runs loadDialogs once, and onResume clears the rows and repeats it.
 * Tapping a row stores its id as "salaActiva" and opens MessagesActivity; the floating button
 * opens NewDialogChooseMembersPLActivity.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.DialogViewHolder;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocationReading;
import ar.com.garveto.emobi.locator.models.MessageStore;
import ar.com.garveto.emobi.locator.models.PlaceGroup;
import ar.com.garveto.emobi.locator.models.PlaceItem;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.models.ImageCache;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.safedk.android.utils.Logger;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import java.util.ArrayList;

public class DialogsActivity extends AppCompatActivity implements
        DialogsListAdapter.OnDialogClickListener<PlaceGroup>,
        DialogsListAdapter.OnDialogLongClickListener<PlaceGroup> {

    /**
     * Built in onCreate before setupAdapter, because the adapter receives it in its constructor.
     */
    protected com.stfalcon.chatkit.commons.ImageLoader imageLoader;
    /**
     * setupAdapter creates it, and onResume and loadDialogs clear and fill it; it stays null until
     * onCreate has run setupAdapter.
     */
    public DialogsListAdapter<PlaceGroup> adapter;
    private DialogsList dialogsList;

    /**
     * Needs dialogsList and imageLoader already set by onCreate; it registers this activity for
     * both click kinds and fills the list once.
     */
    private void setupAdapter() {
        adapter = new DialogsListAdapter<>(R.layout.item_custom_dialog_view_holder, DialogViewHolder.class, imageLoader);
        adapter.setOnDialogClickListener(this);
        adapter.setOnDialogLongClickListener(this);
        dialogsList.setAdapter(adapter);
        loadDialogs();
    }

    /**
     * Only adds rows. onResume calls adapter.clear() each time before calling this again.
     */
    private void loadDialogs() {
        Log.d("DialogsActivity", " listarDialogs  INICIO");
        GroupStore groupStore = new GroupStore();
        PreferencesStore preferencesStore = new PreferencesStore();
        MessageStore messageStore = new MessageStore();
        Context context = getApplicationContext();
        // Every row comes from the group id read here, so rooms of other groups are not listed.
        String grupoActivo = preferencesStore.getGrupoActivo(context);
        // Dialogos Uno a Uno--------------------------------------------------------------------------------------
        {
            // One-to-one pass: each comma-separated member id other than the current user
            // (compared ignoring case) gets its own room row, so a member listed twice gets two
            // rows.
            String miembros = groupStore.getMembers(context, grupoActivo);
            for (int ii = 0; ii < miembros.split(",").length; ii++) {
                if (!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(miembros.split(",")[ii])) {
                    // buildRoomName can return "grupo", which marks a group room rather than a
                    // one-to-one room; such names are skipped here because the second block adds
                    // the group row.
                    String nombreSala = messageStore.buildRoomName(context, grupoActivo, miembros.split(",")[ii]);
                    if (!nombreSala.equalsIgnoreCase("grupo")) {
                        Log.d("DialogsActivity", " listarDialogs  dialogo ->" + nombreSala);
                        ArrayList<LocationReading> mensajesRecibidos = new ArrayList<>();
                        mensajesRecibidos = messageStore.readMessages(getApplicationContext(), nombreSala);
                        // The unread count lives under a per-room key; for example, room
                        // "sala__g1__u1_u2" reads "mensajesNoLeidos_sala__g1__u1_u2_int".
                        Integer mensajesNoLeidos = preferencesStore.getComunInt(context, "mensajesNoLeidos_" + nombreSala + "_int");
                        // With stored messages, the first element of the list is shown on the row;
                        // with none, the row is still added with a null message, so every other
                        // member appears.
                        if (mensajesRecibidos.size() > 0) {
                            PlaceGroup locationGroup = new PlaceGroup(
                                    nombreSala, //grupo id
                                    getMemberNames(context, nombreSala) , //Nombres
                                    nombreSala, //sala
                                    getMembers(context, nombreSala) , //contactos
                                    mensajesRecibidos.get(0) , // mensajes
                                    mensajesNoLeidos
                            );
                            adapter.addItem(locationGroup);
                        } else {
                            PlaceGroup locationGroup = new PlaceGroup(
                                    nombreSala, //grupo id
                                    getMemberNames(context, nombreSala), //Nombres
                                    nombreSala, //sala
                                    getMembers(context, nombreSala),
                                    null,
                                    mensajesNoLeidos
                            );
                            adapter.addItem(locationGroup);
                        }
                    } else {
                        // no es un dialogo uno a uno es una sala grupal
                    }
                } else {
                    // no me grabo un dialogo conmigo mismo
                }
            }
        }
        //Dialogo de Grupo
        {
            // Group pass: unlike the loop above, every member, including the current user, becomes
            // a contact of the single group row.
            String grupoMiembros = groupStore.getMembers(context, grupoActivo);
            ArrayList<PlaceItem> contactos = new ArrayList<>(); // aca se van agregar los contactos
            String nombrecompleto = "";
            for (int i = 0; i < grupoMiembros.split(",").length; i++) {
                String miembroId = grupoMiembros.split(",")[i];
                // Only the text before the first space of each stored name is kept.
                String nombrePropio = preferencesStore.getName(context, miembroId).split(" ")[0];
                if (i == 0) {
                    nombrecompleto = nombrePropio;
                } else {
                    nombrecompleto = nombrecompleto + "," + nombrePropio;
                }
                PlaceItem contact = messageStore.createContact(context, miembroId);
                contactos.add(contact);
            }
            ArrayList<LocationReading> mensajesRecibidos = new ArrayList<>();
            String grupo = preferencesStore.getGrupoActivo(getApplicationContext());
            // The group room key is "sala__" + group + "__grupo", and its unread counter follows
            // the same "mensajesNoLeidos_" + key + "_int" pattern as the one-to-one rows.
            mensajesRecibidos = messageStore.readMessages(getApplicationContext(), "sala__" + grupo + "__grupo");
            Integer mensajesNoLeidos = preferencesStore.getComunInt(context, "mensajesNoLeidos_" + "sala__" + grupo + "__grupo" + "_int");
            if (mensajesRecibidos.size() > 0) {
                // The row id is the full room key, but the room field is the literal "grupo" and
                // the title is the R.string.All text rather than member names.
                PlaceGroup locationGroup = new PlaceGroup(
                        "sala__" + grupo + "__grupo", //grupo id
                        getString(R.string.All), //Nombres
                        "grupo", //sala
                        contactos, //contactos
                        mensajesRecibidos.get(0),
                        mensajesNoLeidos
                );
                adapter.addItem(locationGroup);
            } else {
                PlaceGroup locationGroup = new PlaceGroup(
                        "sala__" + grupo + "__grupo", //grupo id
                        getString(R.string.All), //Nombres
                        "grupo", //sala
                        contactos, //contactos
                        null,
                        mensajesNoLeidos
                );
                adapter.addItem(locationGroup);
            }
        }
    }


    /**
     * Returns early when the layout has no toolbar; otherwise getSupportActionBar is non-null
     * after setSupportActionBar, so the back-arrow setup can rely on it.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            Log.d("DialogsActivity", "toolbar null");
            return;
        } else {
            Log.d("DialogsActivity", "toolbar NOT null");
        }
        toolbar.setTitle(getResources().getString(R.string.Chat_rooms));
        toolbar.setSubtitle("geoapp.example");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("DialogsActivity", "toolbar Clicked id:" + v.getId());
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
    }

    /**
     * Rebuilds a room's contacts from its name, using the part after the second "__" split on "_";
     * for example, "sala__g1__u1_u2" yields contacts for "u1" and "u2". A name with fewer than
     * three "__" parts throws ArrayIndexOutOfBoundsException.
     */
    ArrayList<PlaceItem> getMembers(Context context, String nombreSala) {
        String dialogo_miembro_original = nombreSala.split("__")[2];
        ArrayList<PlaceItem> contactos = new ArrayList<>(); // aca se van agregar los contactos
        MessageStore messageStore = new MessageStore();
        for (int i = 0; i < dialogo_miembro_original.split("_").length; i++) {
            contactos.add(messageStore.createContact(context, dialogo_miembro_original.split("_")[i]));
        }
        return contactos;
    }

    /**
     * Stores the tapped row's id under "salaActiva" before starting MessagesActivity. Android
     * needs FLAG_ACTIVITY_NEW_TASK to start an activity from the application context, which is not
     * an Activity.
     */
    @Override
    public void onDialogClick(PlaceGroup i) {
        PreferencesStore preferencesStore = new PreferencesStore();
        preferencesStore.putComun(getApplicationContext(), "salaActiva", i.getId());
        Intent my_callback = new Intent(getApplicationContext(), MessagesActivity.class);
        my_callback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(getApplicationContext(), my_callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: dialogsList and imageLoader must be assigned before setupAdapter,
        // which uses both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogosmain);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens member selection with the extra "operacion" set to "cambiarNombreGrupo".
                Intent my_callback = new Intent(getApplicationContext(), NewDialogChooseMembersPLActivity.class);
                my_callback.putExtra("operacion", "cambiarNombreGrupo");
                my_callback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(getApplicationContext(), my_callback);
            }
        });
        dialogsList = (DialogsList) findViewById(R.id.dialogsList);
        // Ignores the payload and hands each image request to a new ImageCache using the
        // application context.
        imageLoader = new com.stfalcon.chatkit.commons.ImageLoader() {
            @Override
            public void loadImage(ImageView imageView , String url , Object payload) {
                ImageCache imageCache = new ImageCache();
                imageCache.loadCachedImage(getApplicationContext(), url, imageView);
            }
        };
        setupAdapter();
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // On the toolbar back arrow, logs an Amplitude event, stores "error" under
        // "AutorizoRefrescoAutomatico" and finishes; the item still goes on to the superclass.
        if (id == android.R.id.home) {
            com.amplitude.api.Amplitude.getInstance().logEvent("DialogsActivity_FlechaBack");
            PreferencesStore preferencesStore = new PreferencesStore();
            preferencesStore.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("DialogsActivity", "lifecycle  refrescart onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DialogsActivity", "onResume()");
        // onCreate has already loaded rows through setupAdapter, so the first onResume drops those
        // and loads again; later resumes reload the rows after returning from another screen.
        adapter.clear();
        loadDialogs();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("DialogsActivity", "zzzxxx  refrescart onStop");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Stores the same "AutorizoRefrescoAutomatico" value as the menu back path before
        // finishing.
        PreferencesStore preferencesStore = new PreferencesStore();
        preferencesStore.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
        finish();
        return false;
    }

    /**
     * Builds the title of a one-to-one row from the first word of each member's stored name,
     * joined by commas; for example, members named "Ana Perez" and "Luis Gomez" give "Ana,Luis".
     * It reads member ids from the room name the same way getMembers does.
     */
    String getMemberNames(Context context, String nombreSala) {
        PreferencesStore preferencesStore = new PreferencesStore();
        String dialogo_miembro_original = nombreSala.split("__")[2];
        String nombrecompleto = "";
        for (int i = 0; i < dialogo_miembro_original.split("_").length; i++) {
            String miembroId = dialogo_miembro_original.split("_")[i];
            if (i == 0) {
                nombrecompleto = preferencesStore.getName(context, miembroId).split(" ")[0];
            } else
                nombrecompleto = nombrecompleto + "," + preferencesStore.getName(context, miembroId).split(" ")[0];
        }
        return nombrecompleto;
    }

    /**
     * Long clicks are accepted and do nothing.
     */
    @Override
    public void onDialogLongClick(PlaceGroup i) {
    }

    /**
     * Returns without starting anything when the intent is null; otherwise it logs through Logger
     * and starts the intent with the given context.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
