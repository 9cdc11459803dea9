/*
 * Shows the settings screen for the active group: the toolbar and the email-labelled text view
 * carry the group name, and the rename button is enabled only for group admins. The active group
 * id is read from the shared "grupoActivo" value each time the toolbar is built and each time the
 * screen is refreshed. When that value is "error", refreshing falls back to the first listed
 * group. Leaving a group takes two steps: a confirmed click sends the leave request, and the reply
 * arrives later as an EventBus StringPair tagged "postabandonargrupo", which updates the stored
 * groups, picks a new active group and closes the screen. The activity is registered on the bus
 * only between onStart and onStop.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.viewholder.EnterTextPLActivity;

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class EditGroupPLActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Progress toast shown while a leave request is pending; the reply handler turns it into
	 * success or error.
	 */
	LoadToast progressHelper;
	/**
	 * Last confirmation dialog shown, kept so onDestroy can dismiss it and its window does not
	 * outlive the activity.
	 */
	AlertDialog dialog;

	/**
	 * Builds the title from the localized "Group" label plus the active group's name, installs the
	 * toolbar as the action bar with a back arrow, and closes the screen when the stored id is
	 * "error". Runs from onStart, so the title is rebuilt each time the activity becomes visible.
	 */
	private void setupToolbar() {
		//noinspection ConstantConditions
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Without a toolbar in the layout nothing else here runs, including the "error" group
		// check at the end.
		if (toolbar == null) {
			Log.d("EditGroupPLActivity","toolbar null");
			return;
		}else{
			Log.d("EditGroupPLActivity","toolbar NOT null");
		}
		toolbar.setSubtitle("sample-app.example");
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("EditGroupPLActivity","toolbar Clicked id:"+view.getId());
			}
		});
		LocatorDataStore s = new LocatorDataStore();
		String id_grupo = s.leerComun(getApplicationContext(),"grupoActivo");
		GroupStore gs = new GroupStore();
		String nombre_grupo = gs.getGroupName(getApplicationContext(),id_grupo);
		toolbar.setTitle(getString(R.string.Group)+": "+nombre_grupo);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
		// The check comes after the title is set, so an "error" id still gets a title before
		// finish() is called.
		if(id_grupo.equalsIgnoreCase("error")){
			Log.d("EditGroupPLActivity","Grupo --> id:"+id_grupo+" nombre: error");
			finish();
		}
	}

	/**
	 * Builds the yes/no dialog only while the activity is not finishing, since a dialog cannot be
	 * attached to a closing window. The shown dialog is stored in the field, not in the dialog
	 * parameter.
	 */
	public void DialogoConfirma(final Activity activity, final AlertDialog dialog, final String titulo, final String mensaje,
								final DialogInterface.OnClickListener botonsi, final DialogInterface.OnClickListener botonno) {
		if (!(activity).isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.AlertDialogTheme);
			this.dialog = builder.setTitle(titulo)
					.setMessage(mensaje)
					.setPositiveButton(getString(R.string.si), botonsi)
					.setNegativeButton(getString(R.string.no), botonno)
					.show();
		} else {
			Log.d("EditGroupPLActivity","!((Activity) CodeActivity.this).isFinishing()");
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	void abandonarGrupoActivo(){
		// Shown before the request so the user sees progress until onMessageEvent handles the
		// reply.
		progressHelper.show();
		EmobiApiHelper e = new EmobiApiHelper();
		String id_grupo = new LocatorDataStore().
                 leerComun(getApplicationContext(),"grupoActivo");
		// Only sends the request; the outcome comes back asynchronously to onMessageEvent under
		// the "postabandonargrupo" tag.
		e.leaveGroup(getApplicationContext(), id_grupo);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.buttonEditName) {
			Intent intent = new Intent(this, EnterTextPLActivity.class);
			intent.putExtra("operacion", "cambiarNombreGrupo");
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context rather than from this activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}
		if (id == R.id.buttonMembersPL) {
			Intent intent = new Intent(this, MembersPLActivity.class);
			intent.putExtra("operacion", "admins");
			// CLEAR_TOP with SINGLE_TOP reuses a members screen already in the stack instead of
			// stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(intent);
		}if (id == R.id.buttonLeaveGroupPL) {
			DialogoConfirma(this, dialog, "",
					getString(R.string.abandonar_grupo),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toasty.info(getApplicationContext(),
									getString(R.string.si), Toast.LENGTH_LONG,true).show();
							abandonarGrupoActivo();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toasty.info(getApplicationContext(),
									getString(R.string.no), Toast.LENGTH_LONG,true).show();
						}
					});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editgroupplmain);
		progressHelper = new LoadToast(this);
		// Runs the intent handler by hand for the launching intent, since Android calls
		// onNewIntent only for later intents. It must follow setContentView because it looks up
		// views.
		onNewIntent(getIntent());
		TextView textViewName = (TextView) findViewById(R.id.textViewName);
		findViewById(R.id.buttonDeleteMemberPL).setOnClickListener(this);
		findViewById(R.id.buttonMembersPL).setOnClickListener(this);
		findViewById(R.id.buttonLeaveGroupPL).setOnClickListener(this);
		findViewById(R.id.buttonEditGroupPL).setOnClickListener(this);
		findViewById(R.id.buttonEditName).setOnClickListener(this);

		refrescarUI();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d("EditGroupPLActivity","onDestroy");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Dispatches on the second field. "refrescarTodo" re-reads the screen. "postabandonargrupo"
	 * carries the leave reply as JSON text in the first field, with an "error" code and, on
	 * success, the group id under "grupoabandonado".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final StringPair mens) {
		if(mens.second.equalsIgnoreCase("refrescarTodo")) refrescarUI();
		if(mens.second.equalsIgnoreCase("postabandonargrupo")){
			// Each nested catch marks the progress toast as failed: the outer one for unparsable
			// text, the middle one for a missing "error" key, the inner one for a missing group
			// id.
			try {
				JSONObject obj1 = new JSONObject(mens.first.toString());
				try {
					String res = (String) obj1.get("error");
					Log.d("EditGroupPLActivity"," MessageEvent-> error: "+ res);
					// Code "0" is success. The name is looked up before deleteGroup removes the
					// group, so the toast can still show it. Then the first id of the remaining
					// comma-separated list becomes active; for example, "7,9" makes 7 active.
					if (res.equalsIgnoreCase("0")) {
						try {
							String id_grupo_abandonado = (String) obj1.get("grupoabandonado");
							GroupStore gs = new GroupStore();
							String nombre_grupo = gs.getGroupName(getApplicationContext(),id_grupo_abandonado);
							Toasty.info(getApplicationContext(),
									getString(R.string.borrar_grupo)+": "
											+nombre_grupo+getString(R.string.hecho),
									Toast.LENGTH_LONG,true).show();
							gs.deleteGroup(getApplicationContext(),id_grupo_abandonado);
							String lista_grupos = gs.listGroups(getApplicationContext());
						    if(lista_grupos.split(",").length==0) gs.setActiveGroup(getApplicationContext(),"error");
							else gs.setActiveGroup(getApplicationContext(),lista_grupos.split(",")[0]);
							progressHelper.success();
							// The posted pair's second field is "grupoabandonado", so this
							// activity's own handler does not react to it, and the screen closes
							// right after.
							EventBus.getDefault().post(new StringPair("refrescarTodo","grupoabandonado"));
							finish();
						} catch (JSONException uhoh) {
							progressHelper.error();
							uhoh.printStackTrace();
						}
					}
					// Codes "1" and "2" mark the toast as failed; any other code leaves it
					// untouched.
					if (res.equalsIgnoreCase("1")) progressHelper.error();
					if (res.equalsIgnoreCase("2")) progressHelper.error();
				} catch (JSONException e1) {
					progressHelper.error();
					e1.printStackTrace();
				}
			} catch (JSONException e) {
				progressHelper.error();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the name and email views from the PreferencesStore entry of the user id passed as the
	 * "usuario" extra. Without that extra, the views keep their current text.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		if(bundle != null){
			if(bundle.containsKey("usuario")) {
				String operacion = bundle.getString("usuario");
				Log.d("EditGroupPLActivity","operacion:"+operacion);
				TextView textViewName = (TextView) findViewById(R.id.textViewName);
				TextView textViewEmail = (TextView) findViewById(R.id.textViewEmail);
				PreferencesStore s = new PreferencesStore();
				String tmpemail = s.getEmail(getApplicationContext(),operacion);
				String tmpnombre = s.getName(getApplicationContext(),operacion);
				textViewName.setText(tmpnombre);
				textViewEmail.setText(tmpemail);
			}else{
				Log.d("EditGroupPLActivity","SIN usuario");
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The back arrow logs an analytics event and closes the screen, then still passes
				// the item to the superclass.
				com.amplitude.api.Amplitude.getInstance().logEvent("EditGroupPLActivity_FlechaBack");
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("EditGroupPLActivity","zzzxxx onResume()");
		// Refreshing on every resume re-reads the active group and admin list, so a rename or
		// admin change made on another screen shows when the user returns.
		refrescarUI();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("EditGroupPLActivity","zzzxxx onStart()");
		// Paired with the unregister in onStop; the toolbar is also rebuilt here on each start.
		EventBus.getDefault().register(this);
		setupToolbar();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("EditGroupPLActivity","zzzxxx onStop()");
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Resolves the active group. When the stored id is "error", it falls back to the first listed
	 * group, or closes the screen when the group list itself is "error". It then shows the group
	 * name in the email view and enables renaming only for admins.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void refrescarUI() {
		TextView textViewEmail = (TextView) findViewById(R.id.textViewEmail);
		GroupStore gs = new GroupStore();
        String activeGroupId = new PreferencesStore().getComun(getApplicationContext(),"grupoActivo");
		if(activeGroupId.equalsIgnoreCase("error")){
			GroupStore g = new GroupStore();
			String listagrupos = g.listGroups(getApplicationContext());
			if(listagrupos.equalsIgnoreCase("error")) {
				g.setActiveGroup(getApplicationContext(),"error");
				finish();
			}else{
				g.setActiveGroup(getApplicationContext(),listagrupos.split(",")[0]);
				activeGroupId = listagrupos.split(",")[0];
			}
		}
		textViewEmail.setText(gs.getGroupName(getApplicationContext(),activeGroupId));
		String listaadmins = gs.getAdmins(getApplicationContext(),activeGroupId);
		Log.d("EditGroupPLActivity","zzxs lista administradores:"+listaadmins);
		// Wrapping both sides in commas matches the user id only as a whole entry. With admins
		// "12,345", user "345" matches ",12,345," but user "34" does not.
		if(("," + listaadmins + ",").contains("," + UserPrefs.getInstance().getUserId(getApplicationContext()) + ",")) {
			findViewById(R.id.buttonEditName).setEnabled(true);
		}else{
			findViewById(R.id.buttonEditName).setEnabled(false);
		}
	}
}
