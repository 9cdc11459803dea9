/*
 * Shows the active group's name and a list of the groups found on the device, and routes to the
 * screens for adding a member, joining, creating or managing groups. The list is rebuilt from file
 * names in the app's shared_prefs directory. Tapping an entry makes it the active group through
 * PreferencesStore and posts a StringPair on EventBus. The activity is registered on EventBus
 * between onStart and onStop, and it reacts to StringPair messages by refreshing its views or
 * closing. Every path that finishes it first sets AutorizoRefrescoAutomatico to "error".
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.GroupListAdapter;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FirebaseTokenEntry;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.NewGroupPLActivity;
import ar.com.garveto.emobi.locator.viewholder.SinGruposActivity;

import com.safedk.android.utils.Logger;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GruposPLActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Rebuilt as a new list on each loadGroupList call. The item click handler indexes into it by
     * position, so it must stay the same list the current adapter was built from.
     */
    ArrayList<FirebaseTokenEntry> groups;
    /**
     * Static, so it is shared by all instances of this activity. It is recreated in loadGroupList
     * whenever shared_prefs can be listed.
     */
    private static GroupListAdapter groupAdapter;


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClick(View view) {
        int id = view.getId();

        // Reuses the active group's code if it was issued no more than two days ago, by opening
        // CodePLActivity. Otherwise, or if its timestamp cannot be parsed, it asks EmobiApiHelper
        // to read or register a code.
        if (id == R.id.buttonAddNewMember) {

            Log.d("GruposPLActivity", "FlujoPL oprime boton  buttonAddNewMember");
            Boolean dataGoodFormat=true;
            String gActivo = new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
            GroupStore localGroupStore0 = new GroupStore();
            String nombre = localGroupStore0.getGroupName(getApplicationContext(), gActivo);
            String cuando = localGroupStore0.getCodeTimestamp(getApplicationContext(), gActivo);
            SimpleDateFormat format;
            // Single-letter H, m and s accept one- or two-digit fields when parsing, so a time
            // written as 9:5:7 parses as well as 09:05:07.
            format = new SimpleDateFormat("yyyy-MM-dd H:m:s");




            Date theDate=null;
            try {
                theDate = format.parse(cuando);
            } catch (ParseException e) {
                e.printStackTrace();
                dataGoodFormat=false;
            }

            // The matching else branch, reached when the timestamp is unparseable, shows the toast
            // with two dots instead of one. The two request paths can be told apart on screen by
            // this.
            if (dataGoodFormat) {
                Log.d("GruposPLActivity", "El código para el grupo activo fue emitido el:" + cuando);
                Log.d("GruposPLActivity", "El código para el grupo activo fue emitido el:" + theDate.getTime());



            Date f = new Date();

            android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", f.getTime());

            long currentDateTime = f.getTime();


            long codeTimestampNeto = theDate.getTime();

            Log.d("GruposPLActivity", "Hora actual:" + cuando);
            Log.d("GruposPLActivity", "Hora actual:" + currentDateTime);

            // Age of the code in milliseconds. A timestamp in the future gives a negative value
            // and counts as fresh.
            long deltaDias = currentDateTime - codeTimestampNeto;


            // 2 × 24 × 60 × 60 × 1000 = 172,800,000, which fits in an int before widening to long.
            // A code issued 50 hours ago (180,000,000 ms) is renewed, and one issued 47 hours ago
            // (169,200,000 ms) is reused.
            long dosDiasEnMilisegundos = 2 * 24 * 60 * 60 * 1000;
            if (deltaDias > dosDiasEnMilisegundos)
            {
                Toasty.info(this, getString(R.string.un_momento_por_favor) + ".", 1, true).show();
                EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                emobiApiHelper.requestCodeReadOrRegister(getApplicationContext(), gActivo, nombre);
            } else {
                Intent intent = new Intent(getApplication().getBaseContext(), CodePLActivity.class);
                startActivityFromActivity(this, intent);
            }
        }
        else {

                    Toasty.info(this, getString(R.string.un_momento_por_favor) + "..", 1, true).show();
                    EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                    emobiApiHelper.requestCodeReadOrRegister(getApplicationContext(), gActivo, nombre);



            }
        }


        if (id == R.id.buttonJoinGroupPL) {
            Intent intent0 = new Intent(this,SinGruposActivity.class);
            intent0.putExtra("operacion","join");
            // NEW_TASK is required because the start goes through the application context, which
            // is not an activity.
            intent0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivityFromContext(getApplicationContext(),intent0);

            PreferencesStore localPreferencestore0 = new PreferencesStore();
            localPreferencestore0.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico","error");

            finish();
        }

        if (id == R.id.buttonCreateGroupPL) {

            Intent intent0 = new Intent(getApplication().getBaseContext(), NewGroupPLActivity.class);
            startActivityFromActivity(this,intent0);

            PreferencesStore localPreferencestore0 = new PreferencesStore();
            localPreferencestore0.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico","error");

            finish();
        }

        if (id == R.id.buttonGroupManagementPL) {
            Intent intent = new Intent(getApplication().getBaseContext(), AdminGrupoPLActivity.class);
            startActivityFromActivity(this,intent);

            PreferencesStore localPreferencestore0 = new PreferencesStore();
            localPreferencestore0.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico","error");

            finish();
        }


    }


    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With no toolbar in the layout, the method returns before setSupportActionBar, so no
        // action bar and no up arrow are installed.
        if(toolbar == null) {
            Log.d("GruposPLActivity", "toolbar null");
            return;

        }
        Log.d("GruposPLActivity", "toolbar NOT null");

        String gActivo =  new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
        GroupStore localGroupStore0 = new GroupStore();
        String nombre = localGroupStore0.getGroupName(getApplicationContext(), gActivo);
         toolbar.setTitle(getResources().getString(R.string.Group) + " :" + nombre);
         toolbar.setSubtitle("eMobi.app");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("GruposPLActivity", "toolbar Clicked id:"+v.getId());
            }
        });

        setSupportActionBar(toolbar);
        // The up arrow's press is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_gruposplmain);

        setupToolbar();
        findViewById(R.id.buttonAddNewMember).setOnClickListener(this);
        findViewById(R.id.buttonGroupManagementPL).setOnClickListener(this);
        findViewById(R.id.buttonJoinGroupPL).setOnClickListener(this);
        findViewById(R.id.buttonCreateGroupPL ).setOnClickListener(this);
        // refrescarUI runs here and again in onResume, which follows onCreate. The list is
        // therefore rebuilt on first display and on every return to the screen.
        refrescarUI();


    }
    /**
     * Delivered on the main thread only while registered between onStart and onStop. Only
     * event.second is compared, and values matching none of the three strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair event) {
         if (event.second.equalsIgnoreCase("refrescarTodo")) {
            refrescarUI();
        }
        // When a member operation leaves grupoActivo reading "error", this screen closes.
        if (event.second.equalsIgnoreCase("operacionConMiembroRealizadaLocalmente")) {
            String gActivo =  new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
            if (gActivo.equalsIgnoreCase("error"))
            {
                PreferencesStore localPreferencestore0 = new PreferencesStore();
                localPreferencestore0.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico","error");
                finish();
            }
        }
        if (event.second.equalsIgnoreCase("cambioGrupoActivo")) {
            TextView tv;

                tv = (TextView) findViewById(R.id.textViewActiveGroupName);
                String gActivo = new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
                GroupStore localGroupStore0 = new GroupStore();
                String nombre = localGroupStore0.getGroupName(getApplicationContext(), gActivo);

                Log.d("GruposPLActivity", "pirulin cambioGrupoActivo Grupo --> id:" + gActivo + " nombre:" + nombre);
                tv.setText(nombre);
                // The old list is emptied and the adapter notified before loadGroupList builds a
                // fresh list and adapter.
                groups.clear();
                groupAdapter.notifyDataSetChanged();
                loadGroupList();
            }




        }



    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("GruposPLActivity", "lifecycle  refrescart onPause()");


    }
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("GruposPLActivity", "zzzxxx onResume()");
        refrescarUI();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("GruposPLActivity", "zzzxxx onStart()");
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("GruposPLActivity", "zzzxxx refrescart  onStop");

        EventBus.getDefault().unregister(this);
    }
    public boolean onSupportNavigateUp(){
        PreferencesStore localPreferencestore0 = new PreferencesStore();
        localPreferencestore0.putComun(getApplicationContext(), "AutorizoRefrescoAutomatico","error");

        finish();

     // Returns false after finishing. The screen closes through finish(), not through the default
     // up navigation.
     return false;}

    public void refrescarUI()
    {
        TextView tv;
        tv = (TextView) findViewById(R.id.textViewActiveGroupName);

        String gActivo =  new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
        GroupStore localGroupStore0 = new GroupStore();
        String nombre = localGroupStore0.getGroupName(getApplicationContext(), gActivo);

        Log.d("GruposPLActivity","Grupo --> id:" + gActivo +" nombre:" + nombre);
        tv.setText(nombre);

        loadGroupList();
    }

    void loadGroupList() {
        Log.d("GruposPLActivity", "pirulin llenarLista() ");
        groups = new ArrayList<>();
        final Context c;

        c = getApplicationContext();
        ListView listView = (ListView) findViewById(R.id.list);
        groups.clear();

        // Groups are discovered from preference file names. A file named grupo_abc.xml yields
        // group id abc, and its display name is then looked up through GroupStore.
        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] files = folder.listFiles();

        // listFiles returns null when the folder cannot be read. In that case no adapter is set,
        // and the list view keeps whatever adapter it had before.
        if (files != null) {

            if (files.length > 0) {


                Integer cont = 0;
                String gruposUsuario = "";

                for (File file : files) {

                    if (file.getName().contains("grupo_")) {

                        if ((!file.getName().contains("user")) && (!file.getName().contains("verificar")) && (!file.getName().contains("rechazar"))) {


                            if (file.getName().contains(".xml")) {

                                // Names containing user, verificar, rechazar, admob_agent, request
                                // or error are skipped, as is the file for the user's own group
                                // from UserPrefs. These are substring checks, so a group id that
                                // merely contains one of these words is excluded too.
                                if ((!file.getName().contains("admob_agent"))
                                        && (!file.getName().contains("request"))
                                        && (!file.getName().contains("request"))
                                        && (!file.getName().contains("error"))
                                        && (!file.getName().contains("rechazar"))
                                        && (!file.getName().contains(UserPrefs.getInstance().getUserGroup(c)))) {
                                    Log.d("GruposPLActivity", " SPF  --------------------->" + file.getName());
                                    // For example, grupo_abc.xml loses both the prefix and the
                                    // extension, leaving abc.
                                    String grupo = file.getName().replace("grupo_", "").replace(".xml", "");
                                    Log.d("GruposPLActivity", " grupo  --------------------->" + grupo);
                                    if (cont == 0) gruposUsuario = grupo;
                                    else
                                        gruposUsuario += ("," + grupo);



                                    GroupStore localGroupStore0 = new GroupStore();
                                    String estaNombre = localGroupStore0.getGroupName(c, grupo);

                                    // Only the group id (first argument) and its display name
                                    // (sixth) come from data; all other arguments are literal
                                    // strings.
                                    FirebaseTokenEntry estoo= new FirebaseTokenEntry(grupo,
                                            "email", "userGroup",
                                            "userType", "userSubType",
                                            estaNombre, "userKey",
                                            "created", "updated",
                                            "a", "b", "c", "d", "e",
                                            "f", "g", "h", "i", "j");
                                    groups.add(estoo);
                                    cont++;

                                }
                            }
                        }
                    }
                }
            }

            // Built even when no file matched, in which case the list shows empty.
            groupAdapter = new GroupListAdapter(groups, getApplicationContext());
            listView.setAdapter(groupAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FirebaseTokenEntry clickeado = groups.get(position);
                    PreferencesStore localPreferencestore0 = new PreferencesStore();
                    // The tapped entry's getUserId value becomes grupoActivo. The flags named for
                    // the map, places, history and events fragments are each set to "hayCambio".
                    localPreferencestore0.putComun(getApplicationContext(), "grupoActivo", clickeado.getUserId());
                    localPreferencestore0.putComun(getApplicationContext(), "flagCambioDeGrupoParaMapfragment" , "hayCambio");

                    localPreferencestore0.putComun(getApplicationContext(), "flagCambioDeGrupoParaPlacesfragmentPL", "hayCambio");
                    localPreferencestore0.putComun(getApplicationContext(), "flagCambioDeGrupoParaHistoryfragmentPL" , "hayCambio");

                    localPreferencestore0.putComun(getApplicationContext(), "flagCambioDeGrupoParaEventsfragmentPL", "hayCambio");

                    GroupStore localGroupStore0 = new GroupStore();
                    String estaNombre = localGroupStore0.getGroupName(getApplicationContext(), clickeado.getUserId());



                    Toasty.info(GruposPLActivity.this, getString(R.string.Active_group) + " : " + estaNombre, 1, true).show();
                    // Posts the pair with "cambioGrupoActivo" as the first element and the group
                    // id as the second.
                    EventBus.getDefault().post(new StringPair("cambioGrupoActivo",clickeado.getUserId()));
                }
            });
        }
    }
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }


    /**
     * Same as startActivityFromActivity, but for any Context. When it is given the application
     * context, the intent needs FLAG_ACTIVITY_NEW_TASK, which the join path sets.
     */
    public static void startActivityFromContext(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }




}
