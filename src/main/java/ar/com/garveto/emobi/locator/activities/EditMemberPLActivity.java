/*
 * Shows one member of the active group, chosen by the user id in the "usuario" extra, with the
 * member's name and email, an admin switch and a delete-member button. onNewIntent loads the
 * member, stores that id and the active group id in fields, and sets up the switch and button. The
 * confirmation and switch handlers later send their requests through EmobiApiHelper using those
 * fields. Only a viewer who is an admin of the group can toggle the switch or delete, and the
 * delete button is hidden when the member is the viewer. Follow-up messages arrive as EventBus
 * StringPair events between onStart and onStop.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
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

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.regex.Pattern;

public class EditMemberPLActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Last confirmation dialog shown, dismissed in onDestroy so it does not outlive the activity.
	 */
	AlertDialog dialog;
	/**
	 * Progress toast shown once a delete request is sent.
	 */
	LoadToast progressHelper;
	/**
	 * Id of the member on this screen, set from the "usuario" extra; the delete and admin handlers
	 * act on it.
	 */
	String usuario;
	/**
	 * Active group id captured when the member was loaded; admin changes are sent for this group.
	 */
	String id_grupo;

	/**
	 * Sets the title from the active group's name, adds a back arrow and finishes when the stored
	 * id is "error". Called once from onCreate, after the layout is set.
	 */
	private void setupToolbar() {
		//noinspection ConstantConditions
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			Log.d("EditMemberPLActivity","toolbar null");
			return;
		}else{
			Log.d("EditMemberPLActivity","toolbar NOT null");
		}
		toolbar.setSubtitle("sample-app.example");
		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("EditMemberPLActivity","toolbar Clicked id:"+view.getId());
			}
		});
		LocatorDataStore s = new LocatorDataStore();
		String id_grupo = s.leerComun(getApplicationContext(),"grupoActivo");
		GroupStore gs = new GroupStore();
		String nombre_grupo = gs.getGroupName(getApplicationContext(),id_grupo);
		toolbar.setTitle(getResources().getString(R.string.Group)+": "+nombre_grupo);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
		if(id_grupo.equalsIgnoreCase("error")){
			Log.d("EditMemberPLActivity","Grupo --> id:"+id_grupo+" nombre: error");
			finish();
		}
	}

	/**
	 * Shows a yes/no dialog unless the activity is finishing, and keeps it in the field so
	 * onDestroy can dismiss it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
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
			Log.d("EditMemberPLActivity","!((Activity) CodeActivity.this).isFinishing()");
		}
	}

	/**
	 * Sends a leave request for the active group with the two-argument leaveGroup; deleting a
	 * member uses the three-argument form with the member's id.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	void abandonarGrupoActivo(){
		EmobiApiHelper e = new EmobiApiHelper();
		String id_grupo = new LocatorDataStore().
                 leerComun(getApplicationContext(),"grupoActivo");
		e.leaveGroup(getApplicationContext(), id_grupo);
	}

	@Override
	public void onClick(View view) {
		// Deleting asks for confirmation. On yes, the member is removed through leaveGroup for the
		// active group, read again from PreferencesStore, and the progress toast is shown while
		// the request runs.
		if (view.getId() == R.id.buttonDeleteMemberPL) {
			DialogoConfirma(this, dialog, "",
					getString(R.string.borrar_miembro)+" ?",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EmobiApiHelper e = new EmobiApiHelper();
							String id_grupo = new PreferencesStore().
									getComun(getApplicationContext(),"grupoActivo");
							e.leaveGroup(getApplicationContext(), id_grupo, usuario);
							Toasty.info(getApplicationContext(),getApplicationContext().
									getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG,true).show();
							progressHelper.show();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nothing
						}
					});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editmemberplmain);
        // The launching intent is processed by hand because onNewIntent is not called for it; this
        // needs the layout set above.
        onNewIntent(getIntent());
        progressHelper = new LoadToast(this);
		findViewById(R.id.buttonDeleteMemberPL).setOnClickListener(this);
		findViewById(R.id.buttonMembersPL).setOnClickListener(this);
		findViewById(R.id.buttonLeaveGroupPL).setOnClickListener(this);
		findViewById(R.id.buttonEditGroupPL).setOnClickListener(this);
		setupToolbar();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d("EditMemberPLActivity","onDestroy");
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Closes on "borrarmiembro"; on "operacionConMiembroRealizadaLocalmente" it closes only when
	 * the stored active group id has become "error".
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final StringPair mens) {
		Log.d("EditMemberPLActivity","LocatorPL FlujoPL onMessageEvent message->" + mens.first);
		Log.d("EditMemberPLActivity","LocatorPL FlujoPL onMessageEvent origen->" + mens.second);
		if(mens.second.equalsIgnoreCase("borrarmiembro")) finish();
		if(mens.second.equalsIgnoreCase("operacionConMiembroRealizadaLocalmente")) {
			String id_grupo_activo = new LocatorDataStore().
					leerComun(getApplicationContext(),"grupoActivo");
			if(id_grupo_activo.equalsIgnoreCase("error")) finish();
		}
	}

	/**
	 * Loads the member named by the "usuario" extra. It sets the fields, the name and email views,
	 * the switch label and state, and who may use the switch and delete button. Without that
	 * extra, nothing changes.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Bundle bundle = intent.getExtras();
		if(bundle != null){
			if(bundle.containsKey("usuario")) {
				final String operacion = bundle.getString("usuario");
				usuario=operacion;
				Log.d("EditMemberPLActivity","zzxs operacion:"+operacion);
				TextView textViewName = (TextView) findViewById(R.id.textViewName);
				TextView textViewEmail = (TextView) findViewById(R.id.textViewEmail);
				final Switch switchadmin = (Switch) findViewById(R.id.switchAdmin);
				PreferencesStore s = new PreferencesStore();
				String email = s.getEmail(getApplicationContext(),operacion);
				String nombre = s.getName(getApplicationContext(),operacion);
				String activeGroupId = s.getComun(getApplicationContext(),"grupoActivo");
				id_grupo=activeGroupId;
				GroupStore gs = new GroupStore();
				String listaadmins = gs.getAdmins(getApplicationContext(),activeGroupId);
				Log.d("EditMemberPLActivity","zzxs lista administradores:"+listaadmins);
				// The admin test looks for the id as a whole entry of the comma-separated list.
				if(("," + listaadmins + ",").contains("," + operacion + ",")){
					// The label gets the admin or non-admin text appended to its layout text. The
					// checked state is set before the listener is attached, so loading sends no
					// request.
					switchadmin.setText(switchadmin.getText() + " ("
							+ getString(R.string.Is_admin)+") ");
					switchadmin.setChecked(true);
					findViewById(R.id.buttonDeleteMemberPL).setEnabled(false);
				}else{
					switchadmin.setChecked(false);
					switchadmin.setText(switchadmin.getText() + " ("
							+ getString(R.string.is_not_admin) + ") ");
					findViewById(R.id.buttonDeleteMemberPL).setEnabled(true);
				}
				// Checking promotes the member with state "1", and unchecking demotes with "0".
				// Either change closes the screen at once, without waiting for a reply.
				switchadmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						EmobiApiHelper e = new EmobiApiHelper();
						if (isChecked) {
							Toasty.info(getApplicationContext(),
									getString(R.string.un_momento_por_favor),
									Toast.LENGTH_LONG,true).show();
							e.changeAdminState(getApplicationContext(),
									id_grupo,usuario,"1");
							Toasty.info(getApplicationContext(),getApplicationContext().
									getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG,true).show();
							finish();
						} else {
							GroupStore g = new GroupStore();
							int cantidadadmins = g.countAdmins(getApplicationContext(),activeGroupId);
							if(cantidadadmins==1){
								// the last admin cannot be demoted
								Toasty.error(getApplicationContext(),
										getString(R.string.You_must_name_an_admin),
										Toast.LENGTH_LONG,true).show();
								// The listener is detached while the switch is forced back on, so
								// the revert does not re-enter this handler, then reattached.
								buttonView.setOnCheckedChangeListener(null);
								((Switch) findViewById(R.id.switchAdmin)).setChecked(true);
								buttonView.setOnCheckedChangeListener(this);
							}else {
								Toasty.info(getApplicationContext(),
										getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG,true).show();
								e.changeAdminState(getApplicationContext(),
										id_grupo, usuario, "0");
								Toasty.info(getApplicationContext(),getApplicationContext().
										getString(R.string.un_momento_por_favor),
										Toast.LENGTH_LONG,true).show();
								finish();
							}
						}
					}
				});
				// Permissions follow the viewer's own id in the admin list. This runs after the
				// member-admin block, so the delete button's enabled state set here is the one
				// that stays.
				String idusuario = UserPrefs.getInstance().getUserId(getApplicationContext());
				if (contieneId(listaadmins, idusuario)) {
					findViewById(R.id.buttonDeleteMemberPL).setEnabled(true);
					switchadmin.setEnabled(true);
				} else {
					findViewById(R.id.buttonDeleteMemberPL).setEnabled(false);
					switchadmin.setEnabled(false);
				}
				// On the viewer's own entry the delete button is hidden, so nobody removes
				// themself from this screen.
				if(idusuario.equalsIgnoreCase(usuario)){
					findViewById(R.id.buttonDeleteMemberPL).setVisibility(View.GONE);
				}else{
					findViewById(R.id.buttonDeleteMemberPL).setVisibility(View.VISIBLE);
				}
				textViewName.setText(nombre);
				textViewEmail.setText(email);
			}else{
				Log.d("EditMemberPLActivity","SIN usuario");
			}
		}
	}

	/**
	 * Finds id as a standalone token: it must not be preceded or followed by an ASCII letter,
	 * digit, underscore or hyphen. Pattern.quote makes any regex characters in id literal. With
	 * list "12,345", id "34" fails because a 5 follows it, while "345" matches.
	 */
	private static boolean contieneId(String lista, String id) {
		return Pattern.compile("(?<![\\w-])" + Pattern.quote(id) + "(?![\\w-])").matcher(lista).find();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The back arrow logs an analytics event and closes the screen, then still passes
				// the item to the superclass.
				com.amplitude.api.Amplitude.getInstance().logEvent("EditMemberPLActivity_FlechaBack");
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered here and unregistered in onStop, so bus messages reach the activity only
		// while it is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		// Unregisters before super.onStop, so no bus message reaches the activity while it is
		// stopping.
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
