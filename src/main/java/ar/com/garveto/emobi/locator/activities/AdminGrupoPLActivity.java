/*
 * Shows the admin screen for the group stored under "grupoActivo": its name, a switch for sharing
 * location with that group, and buttons to view members, edit the group, close, or leave it.
 * Leaving takes two steps: a yes/no dialog, then a leaveGroup call to the API helper. That call's
 * reply is handled later, when a StringPair tagged "postabandonargrupo" reaches onMessageEvent.
 * onStart registers with the default EventBus and onStop unregisters, so bus events are handled
 * only while the screen is started. On a successful reply the group is deleted locally, another
 * group becomes active, "refrescarTodo" is posted, and the screen closes.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;

import com.safedk.android.utils.Logger;

import com.amplitude.api.Amplitude;
import es.dmoral.toasty.Toasty;
import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminGrupoPLActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Last confirmation dialog shown, kept so onDestroy can dismiss it and drop the reference.
     */
    AlertDialog confirmDialog;
    /**
     * Progress toast shown when a leave request is sent; the reply handler ends it with success()
     * or error().
     */
    LoadToast groupHelper;

    /**
     * Writes a fixed log line, then starts the intent from the given activity; a null intent is
     * ignored without error.
     */
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Same as above but from a plain context, so callers must add the new-task flag themselves, as
     * onClick does.
     */
    public static void startActivityFromContext(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Makes the toolbar the action bar with a back arrow and sets the title to "<Group> :<name>".
     * It finishes the activity when no active group is stored, and uses "..." as the title when
     * the id has no known name.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            Log.d("AdminGrupoPLActivity", "toolbar null");
            return;
        }
        Log.d("AdminGrupoPLActivity", "toolbar NOT null");
        toolbar.setSubtitle("grouptracker.example");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("AdminGrupoPLActivity", "toolbar Clicked id:" + view.getId());
            }
        });
        // setSupportActionBar must run before the getSupportActionBar calls below, which would
        // otherwise get no action bar.
        setSupportActionBar(toolbar);
        String string;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator((int) R.drawable.ic_arrow_back_white);
        String grupoActivo = new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
        // The stores in this class signal a missing value with the string "error" instead of null,
        // so each lookup is compared against it.
        if (grupoActivo.equalsIgnoreCase("error")) {
            Log.d("AdminGrupoPLActivity", "Grupo --> id:" + grupoActivo + " nombre: error");
            finish();
            return;
        }

        String nombre = new GroupStore().getGroupName(getApplicationContext(), grupoActivo);
        Log.d("AdminGrupoPLActivity", "Grupo --> id:" + grupoActivo + " nombre:" + nombre);
        if (!nombre.equalsIgnoreCase("error")) {
            string = getResources().getString(R.string.Group) + " :" + nombre;
        } else {
            string = "...";
        }
        toolbar.setTitle(string);
    }

    /**
     * Sets the switch from the stored share-location flag for group id, then stores "si" or "no"
     * on every later toggle.
     */
    public void SwitchInicializarYActualizarEstado(final Context context, Switch switchR, final String id) {
        String sharesLocation = new GroupStore().getSharesLocation(context, id);
        Log.d("AdminGrupoPLActivity", "SwitchInicializarYActualizarEstado LEO e INI:" + sharesLocation + " (error=si)");
        // Checked for "si" and also for "error", so an unset flag shows as sharing; any other
        // value, such as "no", leaves it unchecked.
        if (!sharesLocation.equalsIgnoreCase("error") && !sharesLocation.equalsIgnoreCase("si")) {
            switchR.setChecked(false);
        } else {
            switchR.setChecked(true);
        }
        // The listener is attached only after the initial setChecked, so setting the initial state
        // does not write back to the store.
        switchR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                GroupStore groupStore = new GroupStore();
                Log.d("AdminGrupoPLActivity", "SwitchInicializarYActualizarEstado  ANTES:" + groupStore.getSharesLocation(context, id));
                if (z) {
                    groupStore.setSharesLocation(context, id, "si", Boolean.TRUE);
                    Log.d("AdminGrupoPLActivity", "SwitchInicializarYActualizarEstado   DESPUES:si");
                    return;
                }
                groupStore.setSharesLocation(context, id, "no", Boolean.TRUE);
                Log.d("AdminGrupoPLActivity", "SwitchInicializarYActualizarEstado   DESPUES:no");
            }
        });
    }

    /**
     * Shows a themed yes/no dialog with the given title, message and handlers, and stores it in
     * confirmDialog; if the activity is already finishing it only logs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DialogoConfirma(Activity activity, AlertDialog alertDialog, String str, String str2, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        if (!activity.isFinishing()) {
            this.confirmDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(str).setMessage(str2).setPositiveButton(getString(R.string.si), onClickListener).setNegativeButton(getString(R.string.no), onClickListener2).show();
            return;
        }
        Log.d("AdminGrupoPLActivity", "!((Activity) CodeActivity.this).isFinishing()");
    }

    /**
     * Shows the progress toast and asks the API helper to leave the active group read from the
     * data store; the reply is handled in onMessageEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    void abandonarGrupoActivo() {
        this.groupHelper.show();
        new EmobiApiHelper().leaveGroup(getApplicationContext(), new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo"));
    }

    /**
     * Dispatches on the clicked view's id through independent if checks; each id matches at most
     * one of them.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonClose) {
            finish();
        }
        if (id == R.id.buttonMembersPL) {
            Intent intent = new Intent(this, MembersPLActivity.class);
            intent.putExtra("operacion", "admins");
            // FLAG_ACTIVITY_NEW_TASK: started from the application context
            intent.setFlags(268435456);
            startActivityFromContext(getApplicationContext(), intent);
        }
        if (id == R.id.buttonLeaveGroupPL) {
            // Leaving needs confirmation: the yes handler shows a wait message and starts the
            // leave request, and the no handler does nothing.
            DialogoConfirma(this, this.confirmDialog, "", getString(R.string.abandonar_grupo), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Toasty.success(AdminGrupoPLActivity.this.getApplicationContext(), AdminGrupoPLActivity.this.getString(R.string.un_momento_por_favor), 1, true).show();
                    Toasty.success(AdminGrupoPLActivity.this.getApplicationContext(), AdminGrupoPLActivity.this.getString(R.string.un_momento_por_favor), 1, true).show();
                    AdminGrupoPLActivity.this.abandonarGrupoActivo();
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }
        if (id == R.id.buttonEditGroupPL) {
            startActivityFromActivity(this, new Intent(getApplication().getBaseContext(), EditGroupPLActivity.class));
        }
    }

    /**
     * The progress toast exists before any leave request can run. refreshGroupName fills the text
     * view before setupToolbar, and either call may finish the activity when no group is active.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_admingrupomainpl);
        this.groupHelper = new LoadToast(this);
        refreshGroupName();
        findViewById(R.id.buttonDeleteMemberPL).setOnClickListener(this);
        findViewById(R.id.buttonMembersPL).setOnClickListener(this);
        findViewById(R.id.buttonLeaveGroupPL).setOnClickListener(this);
        findViewById(R.id.buttonEditGroupPL).setOnClickListener(this);
        findViewById(R.id.buttonClose).setOnClickListener(this);
        setupToolbar();
        // The switch is bound to the active group id read through PreferencesStore, while the name
        // lookups read it through LocatorDataStore.
        SwitchInicializarYActualizarEstado(getApplicationContext(), (Switch) findViewById(R.id.sw_compartirubicaciongrupo), new PreferencesStore().getComun(getApplicationContext(), "grupoActivo"));
    }

    /**
     * Dismisses any confirmation dialog still held so it does not outlive the activity.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.d("AdminGrupoPLActivity", "onDestroy");
        AlertDialog alertDialog = this.confirmDialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
            this.confirmDialog = null;
        }
    }

    /**
     * Runs on the main thread and dispatches on the pair's second value. "refrescarTodo" and
     * "operacionConMiembroRealizadaLocalmente" reload the name. "postabandonargrupo" carries the
     * server reply as JSON in the first value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair stringPair) {
        Log.d("AdminGrupoPLActivity", " onMessageEvent-> origen: " + stringPair.second);
        Log.d("AdminGrupoPLActivity", " onMessageEvent-> message: " + stringPair.first);
        if (stringPair.second.equalsIgnoreCase("refrescarTodo")) {
            refreshGroupName();
        }
        if (stringPair.second.equalsIgnoreCase("operacionConMiembroRealizadaLocalmente")) {
            refreshGroupName();
        }
        if (stringPair.second.equalsIgnoreCase("postabandonargrupo")) {
            try {
                // The reply's "error" field picks the outcome: "0" and "10" both take the
                // group-left path, "1" shows a login error, and "2" shows the
                // You_must_name_an_admin message. A missing field or unparsable reply reaches the
                // outer catch, which marks the progress toast failed.
                String string = (String) new JSONObject(stringPair.first.toString()).get("error");
                Log.d("AdminGrupoPLActivity", " MessageEvent-> error: " + string);
                if (string.equalsIgnoreCase("0")) {
                    try {
                        String obj = (String) new JSONObject(stringPair.first.toString()).get("grupoabandonado");
                        GroupStore groupStore = new GroupStore();
                        // The name is read before deleteGroup removes the group, so the toast can
                        // still show it.
                        String nombre = groupStore.getGroupName(getApplicationContext(), obj);
                        Toasty.success(getApplicationContext(), getString(R.string.borrar_grupo) + ": " + nombre + getString(R.string.hecho), 1, true).show();
                        groupStore.deleteGroup(getApplicationContext(), obj);
                        // The first id in the comma-separated group list becomes active (for
                        // "a,b", "a"); "error" is stored when the split yields no entries.
                        String listGroups = groupStore.listGroups(getApplicationContext());
                        if (listGroups.split(",").length == 0) {
                            groupStore.setActiveGroup(getApplicationContext(), "error");
                        } else {
                            groupStore.setActiveGroup(getApplicationContext(), listGroups.split(",")[0]);
                        }
                        this.groupHelper.success();
                        // Announces the change on the bus with message "refrescarTodo" and tag
                        // "grupoabandonado" before the screen closes.
                        EventBus.getDefault().post(new StringPair("refrescarTodo", "grupoabandonado"));
                        finish();
                    } catch (JSONException e) {
                        this.groupHelper.error();
                        e.printStackTrace();
                    }
                }
                if (string.equalsIgnoreCase("1")) {
                    this.groupHelper.error();
                    Toasty.error(getApplicationContext(), "login error", 1, true).show();
                }
                if (string.equalsIgnoreCase("2")) {
                    this.groupHelper.error();
                    Toasty.error(getApplicationContext(), getString(R.string.You_must_name_an_admin), 1, true).show();
                }
                // Code "10" repeats the success path but has no inner catch, so a missing
                // "grupoabandonado" field falls to the outer catch.
                if (string.equalsIgnoreCase("10")) {
                    GroupStore groupStore2 = new GroupStore();
                    String activeGroup = (String) new JSONObject(stringPair.first.toString()).get("grupoabandonado");
                    String nombre2 = groupStore2.getGroupName(getApplicationContext(), activeGroup);
                    Toasty.success(getApplicationContext(), getString(R.string.borrar_grupo) + ": " + nombre2 + getString(R.string.hecho), 1, true).show();
                    groupStore2.deleteGroup(getApplicationContext(), activeGroup);
                    String listGroups2 = groupStore2.listGroups(getApplicationContext());
                    if (listGroups2.split(",").length == 0) {
                        groupStore2.setActiveGroup(getApplicationContext(), "error");
                    } else {
                        groupStore2.setActiveGroup(getApplicationContext(), listGroups2.split(",")[0]);
                    }
                    this.groupHelper.success();
                    EventBus.getDefault().post(new StringPair("refrescarTodo", "grupoabandonado"));
                    finish();
                }
            } catch (JSONException e) {
                this.groupHelper.error();
                e.printStackTrace();
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only an item with this numeric id logs the back event and finishes; every item is still
        // passed to the superclass handler.
        if (menuItem.getItemId() == 16908332) {
            Amplitude.getInstance().logEvent("AdminGrupoPLActivity_FlechaBack");
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("AdminGrupoPLActivity", "zzzxxx onResume()");
        // Reloads the name each time the screen comes back, so changes to the stored group name
        // appear.
        refreshGroupName();
    }

    public void onStart() {
        super.onStart();
        // Registration lasts only while started; a leave reply posted while the screen is stopped
        // is not delivered to it.
        EventBus.getDefault().register(this);
    }

    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Puts the active group's name in the text view and the toolbar title. With no active group it
     * finishes and shows "--"; with an unknown name it shows "-" and leaves the title unchanged.
     */
    public void refreshGroupName() {
        TextView textView = (TextView) findViewById(R.id.textViewActiveGroupName);
        String readCommon = new LocatorDataStore().leerComun(getApplicationContext(), "grupoActivo");
        if (readCommon.equalsIgnoreCase("error")) {
            finish();
            textView.setText("--");
            return;
        }

        String groupName = new GroupStore().getGroupName(getApplicationContext(), readCommon);
        Log.d("AdminGrupoPLActivity", "Grupo --> id:" + readCommon + " nombre:" + groupName);
        if (!groupName.equalsIgnoreCase("error")) {
            textView.setText(groupName);
            ((Toolbar) findViewById(R.id.toolbar)).setTitle(getResources().getString(R.string.Group) + ": " + groupName);
            return;
        }
        textView.setText("-");
    }
}
