/*
 * Account screen that either signs a new user up with the backend or lets an existing user edit
 * their name and avatar, and, when opened with a "usuario" extra, shows another group member with
 * an admin switch. onCreate reads the stored "db" state: on "error" it hides the edit controls,
 * marks "AltaPendiente", calls saveRegistration and arms a 10-second timeout, otherwise it shows
 * the edit controls. The backend reply comes back through EventBus as a StringPair tagged
 * "enviarAltaUsuario" to onMessageEvent, which stores "PL" and opens LocatorPL on success or
 * brings Save back on failure. The field stage carries this flow across callbacks: 10 while the
 * reply is awaited, 20 once it succeeded. The EventBus subscription lasts only from onStart to
 * onStop.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.GroupStore;
import ar.com.garveto.emobi.locator.models.ImageCache;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.amplitude.api.Amplitude;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.safedk.android.utils.Logger;

import es.dmoral.toasty.Toasty;

import net.steamcrafted.loadtoast.LoadToast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserPLActivity  extends AppCompatActivity  implements   View.OnClickListener   {
	/**
	 * Sign-up progress read by the timeout runnable: 0 at start, 10 after onCreate sends the
	 * sign-up request, 20 once onMessageEvent gets an "ok" reply.
	 */
	int stage = 0;
	AlertDialog dialog;
	/**
	 * Set by the name dialog's positive button and cleared by its negative button; the input
	 * callback saves the typed name only while this is true. Being a field, it keeps its value
	 * between dialogs.
	 */
	Boolean nameConfirmed = false;
	/**
	 * Last text received from the name dialog's input callback.
	 */
	String newName = "";
	/**
	 * The runnable is kept so onStop can cancel it and onStart can post it again; the handler
	 * stays null unless the sign-up path in onCreate created it.
	 */
	Runnable timeoutRunnable;
	Handler timeoutHandler;



	/**
	 * Progress toast shown by saveRegistration and resolved by onMessageEvent with success() or
	 * error(); it is created in onCreate before the first saveRegistration call, which depends on
	 * it.
	 */
	LoadToast loader;

	//---------------------------------------------------------------------ACTUALIZA DATOS USER---------------IF0
	private void updateUserInfo() {
		// A member opened through the "usuario" extra keeps what onNewIntent showed.
		if (getIntent().hasExtra("usuario")) return;
		// Fills name, email and avatar from the stored profile; the avatar path depends on the
		// stored avatar type for the current user id.
		PreferencesStore preferencesStore = new PreferencesStore();
		Context applicationContext = getApplicationContext();
		ImageView imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		TextView textViewName = (TextView) findViewById(R.id.textViewName);
		TextView textViewEmail = (TextView) findViewById(R.id.textViewEmail);
		Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity username:"+ UserPrefs.getInstance().getUsername(getApplicationContext()));

		textViewName.setText(UserPrefs.getInstance().getUsername(getApplicationContext()));
		textViewEmail.setText(UserPrefs.getInstance().getUserEmail(getApplicationContext()));
		// May be the "error" string when no provider photo exists; that value is still passed to
		// loadImage and stored below.
		String urlDeFoto = getPhotoUrl(FirebaseAuth.getInstance());
		String uid =  UserPrefs.getInstance().getUserId(applicationContext);
		String tipoAvatar = preferencesStore.getAvatar(applicationContext, uid);
		ImageCache cargadorDeImagenes = new ImageCache();
		// "error" means no avatar type is stored yet: the provider photo is loaded and type "0"
		// and the URL are written to both PreferencesStore and UserPrefs, so later calls take the
		// "0" branch.
		if (tipoAvatar.equalsIgnoreCase("error")) {
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity tipoAvatar=error [EUplA20]");
			cargadorDeImagenes.loadImage(applicationContext, uid, imageViewAvatar, urlDeFoto);
			preferencesStore.setAvatar(applicationContext, uid, "0", true);
			preferencesStore.setUrlFoto(applicationContext, uid, urlDeFoto, true);
			UserPrefs.getInstance().setUserFotoUrl(applicationContext, urlDeFoto);
			UserPrefs.getInstance().setUserAvatar(applicationContext, "0");
		} else if (tipoAvatar.equalsIgnoreCase("0")) {
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity tipoAvatar=0 [EUplA20]");
			cargadorDeImagenes.loadImage(applicationContext, uid, imageViewAvatar, urlDeFoto);
		} else if (tipoAvatar.equalsIgnoreCase("1")) {
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity tipoAvatar=1 NO IMPLEMENTADO se toma como 0 [EUplA100]");
			cargadorDeImagenes.loadImage(applicationContext, uid,  imageViewAvatar, urlDeFoto);
		} else {
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity tipoAvatar=1  [EUplA110]");
			// Any other stored type shows the image already kept for this uid instead of
			// downloading from the provider URL.
			cargadorDeImagenes.showImage(applicationContext, uid, imageViewAvatar);
		}
	}
	//---------------------------------------------------------------------TOOLBAR---------------00

	private void setupToolbar() {
		// Returns early when the layout has no toolbar, so the action bar calls below run only
		// with a toolbar present.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar == null) {
			Log.d("EditUserPLActivity","toolbar null");
			return;
		}
		else {
			Log.d("EditUserPLActivity","toolbar NOT null");
		}
		toolbar.setTitle(getResources().getString(R.string.Account));

		toolbar.setSubtitle("eMobi.app");

		toolbar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("EditUserPLActivity","toolbar Clicked id:"+v.getId());
			}
		});

		setSupportActionBar(toolbar);
		// The up arrow is handled by onSupportNavigateUp, which closes the screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);

	}
	//---------------------------------------------------------------------GETPHOTOURL---------------00
	String getPhotoUrl(FirebaseAuth firebaseAuth) {
		// Picks a profile photo from the signed-in user's provider entries and returns the string
		// "error" when there is no user, no provider list or no photo.
		if (firebaseAuth == null || firebaseAuth.getCurrentUser() ==null  ||  firebaseAuth.getCurrentUser().getProviderData()  ==null) {
			Log.d("EditUserPLActivity","urlDeFotoOk foto-->NULL");
			String str = "error";
			return str;
		}
		// With two or more providers, entry 1 is preferred and entry 0 is the fallback; for
		// example, entries [no photo, photo X] give X, and [photo Y, no photo] give Y.
		if (firebaseAuth.getCurrentUser().getProviderData().size() > 1){

			Log.d("EditUserPLActivity","urlDeFotoOk foto--> size"+firebaseAuth.getCurrentUser().getProviderData().size() );
			Log.d("EditUserPLActivity","urlDeFotoOk foto--0>"+firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl() );
			Log.d("EditUserPLActivity","urlDeFotoOk foto--0>"+firebaseAuth.getCurrentUser().getProviderData().get(0).getProviderId() );
			Log.d("EditUserPLActivity","urlDeFotoOk foto--1>"+firebaseAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl() );
			Log.d("EditUserPLActivity","urlDeFotoOk foto--1>"+firebaseAuth.getCurrentUser().getProviderData().get(1).getProviderId() );
			if (firebaseAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl() != null) {
				String foto1 = firebaseAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl().toString();
				return foto1;
			}else if( firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl() != null){
				String foto0 = firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString();
				return foto0;
			}else{
				return "error";
			}
		}else if (firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl() != null){
			String foto0 = firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString();
			return foto0;
		}else{
			return "error";
		}
	}
	//---------------------------------------------------------------------DialogoConfirma---------------00
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void DialogoConfirma(Activity activity, AlertDialog alertDialog, final String str, String str2, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
		// A yes/no dialog with the given title, message and listeners is shown only while the
		// activity is not finishing, since a window cannot be shown on a finishing activity.
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle(str).setMessage(str2).setPositiveButton((CharSequence) getString(R.string.si), onClickListener).setNegativeButton((CharSequence) getString(R.string.no), onClickListener2).show();
			return;
		}
		Log.d("EditUserPLActivity","!((Activity) CodeActivity.this).isFinishing()");
	}
	//---------------------------------------------------------------------ONCLICK---------------00
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onClick(android.view.View view) {
		// Each button id is tested on its own; the buttons are wired to this listener in onCreate.
		int id = view.getId();
		if (id == R.id.buttonSavePL) {
			Amplitude.getInstance().logEvent("EditUserPLActivity_buttonSavePL");
			// Resends the sign-up request, which is how a failed reply is retried after
			// onMessageEvent makes Save visible again.
			saveRegistration();
		}
		if (id == R.id.buttonEditAvatar) {
			Amplitude.getInstance().logEvent("EditUserPLActivity_buttonEditAvatar");
			Intent avatarsIntent = new Intent(getApplicationContext(), EditAvatarPLActivity.class);
			// The flag is needed because the launch goes through the application context, and
			// Android requires a new task when starting an activity from a non-activity context.
			avatarsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// getApplicationContext() is a Context, so the Context overload of startActivitySafely
			// is chosen.
			startActivitySafely(getApplicationContext(), avatarsIntent);

		}
		if (id == R.id.buttonEditName) {
			Amplitude.getInstance().logEvent("EditUserPLActivity_buttonEditName");
			// The dialog title doubles as the input hint, and the field is prefilled with the
			// current username.
			String newGroupName = getString(R.string.editar_nombre);
			String oldGroupName = UserPrefs.getInstance().getUsername(getApplicationContext());
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
			builder.title(getString(R.string.editar_nombre));
			builder.content(getString(R.string.entre_nuevo_nombre_aqui));
			builder.positiveText(getString(R.string.guardar));
			builder.negativeText(getString(R.string.cancel));
			builder.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction action) {
					nameConfirmed = true;
				}
			});
			builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction action) {
					Log.d("EditUserPLActivity","onNeutral");
				}
			});
			builder.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog materialDialog, DialogAction action) {
					nameConfirmed = false;
					Log.d("EditUserPLActivity","onNegative");
				}
			});
			// 1 is InputType.TYPE_CLASS_TEXT, a plain single-line text field.
			builder.inputType(1);
			builder.input(newGroupName, oldGroupName, new MaterialDialog.InputCallback() {
				@Override
				public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
					// The typed text is kept in newName whichever button closed the dialog, but it
					// is saved only when nameConfirmed is true.
					newName = charSequence.toString();
					if (nameConfirmed) {
						// For example "A" (length 1) and " " are rejected with an error toast,
						// while "Al" is accepted.
						if (newName.equalsIgnoreCase(" ") || newName.length() < 2) {
							Toast errorToast = Toasty.error(getApplicationContext(), getString(R.string.debe_ingresar_un_nombre), 1, true);
							errorToast.show();
							return;
						}
						Log.d("wsxc", "Positivo:" + newName);
						// The name is stored locally only; updateUserInfo then redraws it from
						// UserPrefs.
						UserPrefs.getInstance().setUsername(getApplicationContext(), newName);
						Toast doneToast = Toasty.success(getApplicationContext(), getString(R.string.hecho), 1, true);
						doneToast.show();
						updateUserInfo();
						return;
					}
					Log.d("wsxc", "negativo");
				}
			});
			builder.show();
		}
	}
	//---------------------------------------------------------------------ONCREATE---------------00
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_edituserplmain);
		// Sets the layout's toolbar as action bar before setupToolbar configures title, subtitle
		// and up arrow.
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		setupToolbar();
		// Android does not call onNewIntent for the launching intent, so it is called here to
		// apply a "usuario" extra on first creation.
		onNewIntent(getIntent());
		Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity onCreate [EUplA0]");

		loader= new LoadToast(EditUserPLActivity.this);

		findViewById(R.id.buttonEditAvatar).setOnClickListener(this);
		findViewById(R.id.buttonEditName).setOnClickListener(this);

		findViewById(R.id.buttonSavePL).setOnClickListener(this);
		findViewById(R.id.buttonEditGroupPL).setOnClickListener(this);


		PreferencesStore preferencesStore = new PreferencesStore();
		Context applicationContext = getApplicationContext();
		// The "db" value selects the sign-up path; it goes from "error" to "AltaPendiente" before
		// the request and to "PL" on success.
		String estadoDb = preferencesStore.getComun(applicationContext, "db");

		updateUserInfo();

		// An "error" active group is only logged here; onMessageEvent opens LocatorPL with or
		// without one.
		String grupoActivo = preferencesStore.getGrupoActivo(applicationContext);
		if (grupoActivo.equalsIgnoreCase("error")) {
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity onCreate grupo activo error alta cuenta");
		}

		// First-time path: since "db" becomes "AltaPendiente" below, a later onCreate no longer
		// sees "error" and shows the edit layout instead of sending again.
		if (estadoDb.equalsIgnoreCase("error")) {

			stage = 10;
			loader.setText(getApplicationContext().getString(R.string.un_momento_por_favor));
			loader.show();
			timeoutHandler = new Handler();
			// After 10000 ms, if no "ok" reply has moved stage to 20, Save is made visible so the
			// user can retry; removeCallbacks drops any other queued copy of this runnable, such
			// as one posted again by onStart.
			timeoutHandler.postDelayed(timeoutRunnable = new Runnable() {
				@Override
				public void run() {
					if (stage == 10) {
						if (timeoutHandler != null) {
							timeoutHandler.removeCallbacks(timeoutRunnable);
						}
						findViewById(R.id.buttonSavePL).setVisibility(View.VISIBLE);
					}
					if (stage == 20) {
						if (timeoutHandler != null) {
							timeoutHandler.removeCallbacks(timeoutRunnable);
						}
					}
				}
			}, 10000);

			Amplitude.getInstance().logEvent("EditUserPLActivity_AltaCuenta");
			((TextView) findViewById(R.id.textTituloWelcome)).setVisibility(View.VISIBLE);
			findViewById(R.id.textTitulo).setVisibility(View.GONE);
			findViewById(R.id.buttonSavePL).setVisibility(View.GONE);
			findViewById(R.id.buttonEditAvatar).setVisibility(View.GONE);
			findViewById(R.id.buttonEditName).setVisibility(View.GONE);

			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity sp@AltaPendiente [EUplA10]");
			Amplitude.getInstance().logEvent("EditUserPLActivity_db_AltaPendiente");
			// Written before the request is sent, so the pending state is stored even if no reply
			// ever arrives.
			preferencesStore.putComun(applicationContext, "db", "AltaPendiente");
			//alta cuenta en api
			saveRegistration();

		} else {
			// Existing account: normal title and all edit buttons are shown and nothing is sent.
			Amplitude.getInstance().logEvent("EditUserPLActivity_AltaCuenta_NO");
			((TextView) findViewById(R.id.textTituloWelcome)).setVisibility(View.GONE);
			findViewById(R.id.textTitulo).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSavePL).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonEditAvatar).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonEditName).setVisibility(View.VISIBLE);
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity sp@AltaPendiente [EUplA10]");
			Amplitude.getInstance().logEvent("EditUserPLActivity_db_AltaPendiente");
		}
	}
	//---------------------------------------------------------------------ONDESTROY---------------00
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("EditUserPLActivity","onDestroy");
		// Any dialog held in the field is dismissed so it does not outlive the destroyed window.
		AlertDialog alertDialog = dialog;
		if ( alertDialog != null) {
			alertDialog.dismiss();
			dialog = null;
		}
	}
//---------------------------------------------------------------------ONMessageEvent (recibe mensajes por Evenbus)---------------00
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(StringPair stringPair) {
		// The second element of the pair names the sender or operation, the first carries its
		// payload.
		if (stringPair.second.equalsIgnoreCase("PhotoLoader")) {
			Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity RX eventbus origen:PhotoLoader mensaje:"+stringPair.first);
		}
		if ( stringPair.second.equalsIgnoreCase("enviarAltaUsuario")) {
			EmobiApiHelper servicioWebMapa = new EmobiApiHelper();
			// processResponse gets both the raw payload and the tag and returns "ok" on success;
			// any other value is treated as an error and logged to analytics.
			String recibido = servicioWebMapa.processResponse(getApplicationContext(), stringPair.first, stringPair.second);

			if (recibido.equalsIgnoreCase("ok")) {
				Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity recibo respuesta enviarAltaUsuario OK");
				findViewById(R.id.buttonSavePL).setVisibility(View.GONE);
				loader.success();
				PreferencesStore preferencesStore = new PreferencesStore();
				// Marks the account as signed up, so a later onCreate shows the edit layout.
				preferencesStore.putComun(getApplicationContext(), "db", "PL");

				JSONObject jSONObject = new JSONObject();
				try {
					jSONObject.put("db", "PL");
				} catch (JSONException e) {
				}
				// The same "db" state is also set as an analytics user property.
				Amplitude.getInstance().setUserProperties(jSONObject);

				Toast eb = Toasty.success(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " ok",  Toast.LENGTH_LONG, true);
				eb.show();
				// Moving to 20 makes the pending timeout do nothing when it fires.
				stage = 20;

				loader.setText(getApplicationContext().getString(R.string.un_momento_por_favor));
				// Both branches below open LocatorPL the same way, whether or not an active group
				// is stored.
				String grupoActivo = preferencesStore.getGrupoActivo(getApplicationContext());
				if (grupoActivo.equalsIgnoreCase("error")) {

					Amplitude.getInstance().logEvent("EditUserPLActivity_onMessageEvent_enviarAltaUsuario_LacatorPL");
					// Passing the activity selects the Activity overload of startActivitySafely,
					// so no new-task flag is needed.
					startActivitySafely(EditUserPLActivity.this, new Intent(getApplication().getBaseContext(), LocatorPL.class));
				} else {

					Amplitude.getInstance().logEvent("EditUserPLActivity_onMessageEvent_enviarAltaUsuario_LacatorPL");
					startActivitySafely(EditUserPLActivity.this, new Intent(getApplication().getBaseContext(), LocatorPL.class));
				}
			} else {
				Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity recibo respuesta enviarAltaUsuario NO OK");
				// Save is shown again so the user can resend through onClick.
				findViewById(R.id.buttonSavePL).setVisibility(View.VISIBLE);
				loader.error();
				JSONObject jSONObject = new JSONObject();
				try {
					jSONObject.put("error",recibido);
				} catch (JSONException e) {
				}
				Amplitude.getInstance().logEvent("EditUserPLActivity_onMessageEvent_error", jSONObject);
				Toast eb = Toasty.error(getApplicationContext(), getApplicationContext().getString(R.string.sign_in) + " error", Toast.LENGTH_LONG, true);
				eb.show();
			}
		}
	}
	//---------------------------------------------------------------------ONNEWINTENT---------------00
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without extras or without "usuario" the screen keeps the signed-in user's own data.
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.containsKey("usuario")) {
				final String usuario = extras.getString("usuario");
				Log.d("EditUserPLActivity","zzxs operacion:" + usuario);
				TextView ntnvNombre = (TextView)findViewById(R.id.textViewName);
				TextView ntnvEmail = (TextView)findViewById(R.id.textViewEmail);
				Switch switchEsAdmin = (Switch)findViewById(R.id.switchAdmin);
				PreferencesStore preferencesStore = new PreferencesStore();
				final String email = preferencesStore.getEmail(getApplicationContext(),usuario);
				final String nombre = preferencesStore.getName(getApplicationContext(),usuario);
				// The group is the stored active one; its admin list is read as a comma-separated
				// string of user ids.
				final String groupId = preferencesStore.getComun(getApplicationContext(), "grupoActivo");
				GroupStore adminStore = new GroupStore();
				final String lista = adminStore.getAdmins(getApplicationContext(),groupId);
				Log.d("EditUserPLActivity","zzxs lista administradores:" + lista);

				// lista is comma-separated, so membership looks for the id as a whole entry.
				if (("," + lista + ",").contains("," + usuario + ",")){
					switchEsAdmin.setChecked(true);
				}else {
					switchEsAdmin.setChecked(false);
				}

				// The same padded test decides whether the current user is an admin; for example,
				// with list "a1,b2" the id "b" is not found, because ",a1,b2," has no ",b," in it.
				if (("," + lista + ",").contains("," + UserPrefs.getInstance().getUserId(getApplicationContext()) + ",")) {
					findViewById(R.id.buttonDeleteMemberPL).setEnabled(true);
					switchEsAdmin.setEnabled(true);
					// Only an admin gets a working switch and the delete button; for others both
					// stay disabled.
					switchEsAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							EmobiApiHelper servicioWebMapa = new EmobiApiHelper();
							if(isChecked){
								Toast eb = Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor),Toast.LENGTH_LONG, true);
								eb.show();
								// "1" grants admin to the shown member and "0" revokes it; the
								// screen then closes right away without waiting for the server's
								// answer.
								servicioWebMapa.changeAdminState(getApplicationContext(),groupId,usuario,"1");
								Toast eb2 = Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.un_momento_por_favor),Toast.LENGTH_LONG, true);
								eb2.show();
								finish();
							}else{
								Toast eb = Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor),Toast.LENGTH_LONG, true);
								eb.show();
								servicioWebMapa.changeAdminState(getApplicationContext(),groupId,usuario,"0");
								Toast eb2 = Toasty.info(getApplicationContext(), getApplicationContext().getString(R.string.un_momento_por_favor),Toast.LENGTH_LONG, true);
								eb2.show();
								finish();

							}
						}
					});
				}else{
					findViewById(R.id.buttonDeleteMemberPL).setEnabled(false);
					switchEsAdmin.setEnabled(false);
				}

				// The shown member's name and email come from PreferencesStore for that id, not
				// from UserPrefs.
				ntnvNombre.setText(nombre);
				ntnvEmail.setText(email);

			} else {
				Log.d("EditUserPLActivity","SIN usuario");
			}
		}
	}

	//---------------------------------------------------------------------ONRESUME---------------00
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("EditUserPLActivity","zzzxxx FlujoPL onResume()");
		// Refreshes after returning from the avatar editor, which changes what updateUserInfo
		// shows.
		updateUserInfo();
	}

	//---------------------------------------------------------------------ONSTART---------------00
	@Override
	public void onStart() {
		super.onStart();
		// Subscribing here lets onMessageEvent receive the sign-up reply while the screen is
		// visible.
		EventBus.getDefault().register(this);
		updateUserInfo();
		// onStop cancelled a pending registration timeout, so it is posted again while still waiting.
		if (stage == 10 && timeoutHandler != null) timeoutHandler.postDelayed(timeoutRunnable, 10000);
	}
	//---------------------------------------------------------------------ONSTOP---------------00
	@Override
	public void onStop() {
		// Unregistering here means a registration reply that arrives while the activity is stopped
		// is not delivered to it. The timeout is cancelled too, so Save is not brought back while
		// stopped; onStart posts it again.
		EventBus.getDefault().unregister(this);
		super.onStop();
		// Stops the timeout from firing while stopped; onStart posts it again if stage is still
		// 10.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
	}
	//---------------------------------------------------------------------ONSUPPORTNAVIGATEUP---------------00
	@Override
	public boolean onSupportNavigateUp() {
		// Closes the screen as the response to the toolbar up arrow.
		finish();

		return false;
	}

	//---------------------------------------------------------------------SAVEREGISTRATION---------------00
	void saveRegistration() {

		// Uses the loader created in onCreate, so this must not run before that field is set.
		loader.show();
		PreferencesStore preferencesStorePL = new PreferencesStore();
		Context applicationContextPL = getApplicationContext();
		preferencesStorePL.getComun(applicationContextPL, "db");
		Log.d("EditUserPLActivity","FlujoPL EditUserPLActivity Click en Guardar--->Alta");
		EmobiApiHelper servicioWebMapa = new EmobiApiHelper();
		// The reply is not returned here; it arrives later through EventBus at onMessageEvent with
		// the "enviarAltaUsuario" tag.
		servicioWebMapa.sendUserRegistration(getApplicationContext(), "0", "0");

		Toast eb = Toasty.info(getApplicationContext(), getString(R.string.un_momento_por_favor),Toast.LENGTH_LONG, true);
		eb.show();
	}


	public static void startActivitySafely(Activity activity, Intent intent){
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		// A null intent returns without starting anything; otherwise the activity starts it within
		// its own task.
		if(intent == null)
			return;
		activity.startActivity(intent);
	}

	public static void startActivitySafely(Context context, Intent intent){
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// Same null check for a plain Context; a non-activity context needs FLAG_ACTIVITY_NEW_TASK
		// on the intent, as the avatar launch sets.
		if(intent == null)
			return;
		context.startActivity(intent);
	}
}
