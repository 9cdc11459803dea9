/*
 * Lists the members of the group whose id LocatorDataStore holds under "grupoActivo". GroupStore
 * returns the member usernames as one comma-separated string. Each username becomes a Record whose
 * email and name come from PreferencesStore, and MemberListAdapter displays the records. The list
 * is rebuilt in onCreate, on every onResume, and whenever EventBus delivers a matching StringPair
 * while the activity sits between onStart and onStop. The toolbar is set up both in onCreate and
 * in onStart, and the activity finishes when the active group id reads "error".
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.MemberListAdapter;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.Record;
import ar.com.garveto.emobi.locator.models.StringPair;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The MembersPLActivity class displays a list of the members of the active group.
 * <p>
 * Tapping a member opens EditMemberPLActivity for that member.
 */
public class MembersPLActivity extends AppCompatActivity {


    /**
     * Static, so one adapter reference is shared by every instance of this activity. Each
     * loadMembers call replaces it.
     */
    private static MemberListAdapter adapter;
    /**
     * Replaced by a new list on each loadMembers call. The item click listener indexes into it, so
     * it must stay in the same order as the adapter.
     */
    ArrayList<Record> members;

    /**
     * Setups ActionBar from Toolbar
     */
    private void setupToolbar() {
        final Toolbar toolbar;
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar == null) {
            Log.d("MemberssPLActivity", "toolbar null");
        } else {
            Log.d("MemberssPLActivity", "toolbar NOT null");
            toolbar.setSubtitle("eMobi.app");

            final GroupStore grupoHandler = new GroupStore();
            LocatorDataStore locatorDataStore = new LocatorDataStore();
            // The value "error" is treated below as meaning there is no active group.
            final String grupoId = locatorDataStore.leerComun(getApplicationContext(), "grupoActivo");
            final String grupoNombre = grupoHandler.getGroupName(getApplicationContext(), grupoId);
            // The title is set even when the group id is "error"; the finish check only comes
            // after the action bar is installed.
            toolbar.setTitle(getResources().getString(R.string.Group) + ": " + grupoNombre);


            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d("MemberssPLActivity", "toolbar Clicked id:" + v.getId());
                }
            });
            setSupportActionBar(toolbar);

            // Not null here, because setSupportActionBar was called on the line above with a real
            // toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);

            // finish() only schedules the close. When called from onCreate, loadMembers still runs
            // right afterwards against the "error" id.
            if (grupoId.equalsIgnoreCase("error")) {
                Log.d("MemberssPLActivity", "Grupo --> id:" + grupoId + " nombre: error");
                finish();
            }

        }
    }


    /**
     * Called when the activity is starting. This is where most initialization should go:
     * calling setContentView(int) to inflate activity's UI
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the request is rejected.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_membersokplmain);

        setupToolbar();
        // onResume always follows onCreate, so on first launch the list is built twice.
        this.loadMembers();


    }


    /**
     * Reloads the member list when a member operation or a full refresh is announced.
     *
     * @param data evento recibido; su segundo valor indica la operacion
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair data) {

        // Only these two markers in the second value cause a reload; every other StringPair is
        // ignored here.
        if (
                data.second.equalsIgnoreCase("operacionConMiembroRealizadaLocalmente")
                        ||
                        data.second.equalsIgnoreCase("refrescarTodo")
                ) {
            // Empties the list the current adapter still points to, before the group check, so the
            // screen is blank even when the activity then finishes.
            members.clear();

            LocatorDataStore locatorDataStore = new LocatorDataStore();
            String grupoActivo = locatorDataStore.leerComun(getApplicationContext(), "grupoActivo");
            if (grupoActivo.equalsIgnoreCase("error")) {
                finish();
            } else {
                // Tells the old adapter its list is now empty; loadMembers then builds a new list
                // and a new adapter in its place.
                adapter.notifyDataSetChanged();
                loadMembers();
            }

        }
    }

    /**
     * Finishes the activity when the Up/Home button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            com.amplitude.api.Amplitude.getInstance().logEvent("MembersPLActivity_FlechaBack");

            finish();
        }
        // The super call still runs after finish(), and its result is returned for the Up item as
        // well.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("MemberssPLActivity", "zzzxxx onResume()");
        this.loadMembers();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop must stay paired, because EventBus
        // rejects registering a subscriber that is already registered.
        EventBus.getDefault().register(this);
        // Runs again on every start, so the title picks up a group renamed or switched while this
        // screen was hidden.
        setupToolbar();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    void loadMembers() {
        members = new ArrayList<>();
        Log.d("MemberssPLActivity", "ingresarCodigo inicio ConfirmacionPLActivity");

        ListView listView;
        String ListaSeparadaComasMiembros;

        LocatorDataStore locatorDataStore = new LocatorDataStore();
        String grupoId = locatorDataStore.leerComun(getApplicationContext(), "grupoActivo");

        final GroupStore grupoHandler = new GroupStore();
        String grupoNombre = grupoHandler.getGroupName(getApplicationContext(), grupoId);
        PreferencesStore preferencesStore = new PreferencesStore();

        ListaSeparadaComasMiembros = grupoHandler.getMembers(getApplicationContext(), grupoId);
        Log.d("MemberssPLActivity", " ingresarCodigo ListaSeparadaComasMiembros->" + ListaSeparadaComasMiembros);

        String nombre;
        listView = findViewById(R.id.list);
        members.clear();
        // The string is split again on each pass. For example, "ana,beto" gives 2 rows, and
        // "ana,beto," also gives 2 because trailing empty parts are dropped. An empty string still
        // gives one row, with an empty username.
        for (Integer i = 0; i < (ListaSeparadaComasMiembros.split(",")).length; i++) {
            String username = (ListaSeparadaComasMiembros.split(","))[i];
            Log.d("MemberssPLActivity", " ingresarCodigo i:" + i.toString() + "->" + username);

            String email = preferencesStore.getEmail(getApplicationContext(), username);
            nombre = preferencesStore.getName(getApplicationContext(), username);
            Log.d("MemberssPLActivity", " ingresarCodigo i:" + i.toString() + "->" + username + "   " + nombre + "   " + email);
            // Only the username, email and name are real values; every other argument is a fixed
            // literal.
            members.add(new Record(username, email, "userGroup", "userType", "userSubType", nombre, "userKey", "created", "updated", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
        }

        adapter = new MemberListAdapter(members, getApplicationContext());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight into members, because the adapter was built from this
                // same list in the same order.
                Record record = members.get(position);

                Intent intent = new Intent(getApplicationContext(), EditMemberPLActivity.class);
                intent.putExtra("usuario", record.getCode());
                // Starting an activity from the application context rather than an Activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }




}
