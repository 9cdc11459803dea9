/*
 * Steps the current user's avatar setting with the mas and menos buttons, from "0" (the sign-in
 * photo) through "100" to "500" in steps of 100. Each step is saved at once and the avatar is
 * redrawn. updateAvatar reads the setting from PreferencesStore, fills in a missing one from the
 * sign-in photo and sets the buttons; the button handlers read and write it through
 * LocatorDataStore and UserPrefs. When an intent with a "usuario" extra reaches a running
 * instance, the screen shows that member's name and email, and lets an admin of the active group
 * change the member's admin state. EventBus registration lasts from onStart to onStop.
 */
package ar.com.garveto.emobi.locator.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.StringPair;
import ar.com.garveto.emobi.locator.models.UserPrefs;

import com.google.firebase.auth.FirebaseAuth;

import es.dmoral.toasty.Toasty;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditAvatarPLActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Dismissed and cleared in onDestroy, so no dialog stays attached to a destroyed window.
     */
    AlertDialog dialog;

    /**
     * Returns early when the layout has no toolbar; after setSupportActionBar, getSupportActionBar
     * is non-null for the back-arrow setup.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            Log.d("EditAvatarPLActivity", "toolbar null");
            return;
        } else {
            Log.d("EditAvatarPLActivity", "toolbar NOT null");
        }
        toolbar.setTitle(getResources().getString(R.string.Account));
        toolbar.setSubtitle("geoapp.example");
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("EditAvatarPLActivity", "toolbar Clicked id:" + v.getId()) ;
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
    }

    /**
     * Chooses what to draw from the stored avatar type. "error" (none stored), "0" and "1" load
     * the provider photo; any other value, such as "100" to "500", goes to ImageCache.showImage.
     * Buttons change only for "error" and "0", where mas is on and menos off because "0" is the
     * lowest step.
     */
    private void updateAvatar() {
        PreferencesStore preferencesStore = new PreferencesStore() ;
        Context context = getApplicationContext() ;
        ImageView imageView = (ImageView)findViewById(R.id.imageViewAvatar) ;
        Log.d("EditAvatarPLActivity","FlujoPL EditAvatarPLActivity username:"+ UserPrefs.getInstance().getUsername(getApplicationContext()));
        // Can be "error" when no photo URL is found; that value is still passed to loadImage and,
        // in the first branch, stored.
        String fotoURL =  getPhotoUrl(FirebaseAuth.getInstance()) ;
        String userId = UserPrefs.getInstance().getUserId(context);

        // Avatar - Foto
        ImageCache c = new ImageCache();
        String tipoAvatar = preferencesStore.getAvatar(context, userId);
        if(tipoAvatar.equalsIgnoreCase("error")) {
            // Falta tipo de avatar. Asumimos que es la foto del usuario
            Log.d("EditAvatarPLActivity", "FlujoPL EditUserPLActivity tipoAvatar=error [EUplA20]");
            c.loadImage(getApplicationContext(), userId, imageView, fotoURL);
            // Se cambia el estado a Avatar: URL de Foto
            preferencesStore.setAvatar(context, userId, "0", true);
            preferencesStore.setUrlFoto(context, userId, fotoURL, true);
            UserPrefs.getInstance().setUserFotoUrl(context, fotoURL);
            UserPrefs.getInstance().setUserAvatar(context, "0");
            findViewById(R.id.mas).setEnabled(true);
            findViewById(R.id.menos).setEnabled(false);
        } else if(tipoAvatar.equalsIgnoreCase("0")) {
            Log.d("EditAvatarPLActivity", "FlujoPL EditUserPLActivity tipoAvatar=0 [EUplA20]");
            c.loadImage(getApplicationContext(), userId, imageView, fotoURL);
            findViewById(R.id.mas).setEnabled(true);
            findViewById(R.id.menos).setEnabled(false);
        } else if(tipoAvatar.equalsIgnoreCase("1")) {
            Log.d("EditAvatarPLActivity", "FlujoPL EditUserPLActivity tipoAvatar=1 NO IMPLEMENTADO se toma como 0 [EUplA100]");
            c.loadImage(getApplicationContext(), userId, imageView, fotoURL);
        } else {
            Log.d("EditAvatarPLActivity", "FlujoPL EditUserPLActivity tipoAvatar=1  [EUplA110]");
            c.showImage(context, userId, imageView);
        }
    }

    /**
     * Takes the photo from Firebase provider data. With more than one entry, index 1 wins and
     * index 0 is the fallback; with one entry, only index 0 is used. For example, two entries
     * where index 1 has no photo and index 0 has one return index 0's URL. "error" means no URL,
     * the same value the avatar checks treat as missing.
     */
    String getPhotoUrl(FirebaseAuth firebaseAuth) {
        // obtenemos la url de la foto.
        if ( firebaseAuth!=null &&
                firebaseAuth.getCurrentUser() != null &&
                firebaseAuth.getCurrentUser().getProviderData() != null )
        {
            if ( firebaseAuth.getCurrentUser().getProviderData().size() > 1) {
                Log.d("EditAvatarPLActivity","urlDeFotoOk foto--> size" + firebaseAuth.getCurrentUser().getProviderData().size());
                Log.d("EditAvatarPLActivity","urlDeFotoOk foto--0>" + firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl() );
                Log.d("EditAvatarPLActivity","urlDeFotoOk foto--0>" + firebaseAuth.getCurrentUser().getProviderData().get(0).getProviderId() );
                Log.d("EditAvatarPLActivity","urlDeFotoOk foto--1>" + firebaseAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl() );
                Log.d("EditAvatarPLActivity","urlDeFotoOk foto--1>" + firebaseAuth.getCurrentUser().getProviderData().get(1).getProviderId() );
                if ( firebaseAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl() != null ) {
                    return( firebaseAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl().toString() );
                } else if ( firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl() != null ) {
                    return( firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString());
                } else {
                    return("error");
                }
            } else {
                if ( firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl() != null) {
                    return (firebaseAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString());
                } else {
                    return("error");
                }
            }
        } else {
            Log.d("EditAvatarPLActivity","urlDeFotoOk foto-->NULL");
            return("error");
        }
    }

    /**
     * Shows a yes/no dialog with the given title, message and handlers on the activity passed in,
     * and only while that activity is not finishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DialogoConfirma(final Activity activity, final AlertDialog dialog ,String titulo , String mensaje , DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no  ) {
        if (!activity.isFinishing()) {
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                    .setTitle(titulo)
                    .setMessage(mensaje)
                    .setPositiveButton(getString(R.string.si), yes )
                    .setNegativeButton(getString(R.string.no), no )
                    .show();

        } else {
            Log.d("EditAvatarPLActivity","!((Activity) CodeActivity.this).isFinishing()");
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClick(View view) {
        // Dispatches by view id. The save button only closes the screen, because each mas or menos
        // press has already stored its step.
        int id =  view.getId();
        if (id == R.id.buttonSavePL) {
            finish();
        }

        if (id == R.id.mas) {
            LocatorDataStore locatorDataStore = new LocatorDataStore();
            String tipoAvatar = locatorDataStore.readAvatar(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())) ;
            // A press on mas moves "error" or "0" up to "100"; "500" stays as the top step and
            // disables mas.
            if(tipoAvatar.equalsIgnoreCase("error") || tipoAvatar.equalsIgnoreCase("0") ) {
                // es URL
                tipoAvatar = "100" ;
                // update habilito botones
                findViewById(R.id.mas).setEnabled(true);
                findViewById(R.id.menos).setEnabled(true);
            } else if(tipoAvatar.equalsIgnoreCase("500")) {
                // maximo permitido
                tipoAvatar = "500" ;
                findViewById(R.id.mas).setEnabled(false);
                findViewById(R.id.menos).setEnabled(true);
            } else {
                // update habilito botones
                findViewById(R.id.mas).setEnabled(true);
                findViewById(R.id.menos).setEnabled(true);
                // The checks run from "400" down to "100" so that each press moves one step. In
                // the reverse order, "100" would become "200", then match the "200" check and keep
                // climbing to "500". A value outside the steps, such as "1", is saved unchanged.
                if(tipoAvatar.equalsIgnoreCase("400")) {
                    tipoAvatar = "500" ;
                    findViewById(R.id.mas).setEnabled(false);
                    findViewById(R.id.menos).setEnabled(true);
                }
                if(tipoAvatar.equalsIgnoreCase("300")) {
                    tipoAvatar = "400" ;
                }
                if(tipoAvatar.equalsIgnoreCase("200")) {
                    tipoAvatar = "300" ;
                }
                if(tipoAvatar.equalsIgnoreCase("100")) {
                    tipoAvatar = "200" ;
                }
            }
            // Saved to both UserPrefs and LocatorDataStore, then redrawn through updateAvatar.
            UserPrefs.getInstance().setUserAvatar(getApplicationContext(),tipoAvatar);
            locatorDataStore.saveAvatar(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), tipoAvatar, false);
            updateAvatar();
        }
        if (id == R.id.menos) {
            LocatorDataStore locatorDataStore = new LocatorDataStore();
            String tipoAvatar = locatorDataStore.readAvatar(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())) ;
            // A press on menos leaves "error" or "0" at "0", the lowest step, and disables menos.
            if(tipoAvatar.equalsIgnoreCase("error") || tipoAvatar.equalsIgnoreCase("0") ) {
                tipoAvatar = "0" ;
                findViewById(R.id.mas).setEnabled(true);
                findViewById(R.id.menos).setEnabled(false);
            } else {
                findViewById(R.id.mas).setEnabled(true);
                findViewById(R.id.menos).setEnabled(true);
                // Here the checks run upward from "100" so that each press moves one step; checked
                // from "500" down, "500" would fall through every check to "0". For example, "300"
                // becomes "200", and no later check matches.
                if(tipoAvatar.equalsIgnoreCase("100")) {
                    tipoAvatar = "0";
                }
                if(tipoAvatar.equalsIgnoreCase("200")) {
                    tipoAvatar = "100";
                }
                if(tipoAvatar.equalsIgnoreCase("300")) {
                    tipoAvatar = "200";
                }
                if(tipoAvatar.equalsIgnoreCase("400")) {
                    tipoAvatar = "300";
                }
                if(tipoAvatar.equalsIgnoreCase("500")) {
                    tipoAvatar = "400";
                }
            }
            UserPrefs.getInstance().setUserAvatar(getApplicationContext(),tipoAvatar);
            locatorDataStore.saveAvatar(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), tipoAvatar, false);
            updateAvatar();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editavatarplmain);
        // Closes the screen when the user touches outside its window.
        setFinishOnTouchOutside(true );
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupToolbar();
        Log.d("EditAvatarPLActivity","FlujoPL EditAvatarPLActivity onCreate []");
        // The three buttons share this activity's onClick; updateAvatar runs last to show the
        // stored avatar and the initial button states.
        findViewById(R.id.menos).setOnClickListener(this);
        findViewById(R.id.mas).setOnClickListener(this);
        findViewById(R.id.buttonSavePL).setOnClickListener(this);
        updateAvatar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d( "EditAvatarPLActivity" ,"onDestroy") ;
        // Check also if dialog is set
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringPair message) {
        // Only messages whose second field is "PhotoLoader" are handled, and only by logging the
        // first field; delivery is on the main thread while the activity is registered.
        if ( message.second.equalsIgnoreCase("PhotoLoader") ) {
            Log.d("EditAvatarPLActivity","FlujoPL RX eventbus origen:PhotoLoader mensaje:"+message.first );
        }
    }

    @Override
    public void  onNewIntent ( Intent receivedIntent ) {
        // Android calls this only for intents delivered to an already running instance, not for
        // the one that created it, so the member details appear only after such a delivery.
        super.onNewIntent( receivedIntent) ;
        Bundle extras = receivedIntent.getExtras();
        if (extras != null) {
            if (extras.containsKey("usuario")) {
                String usuario = extras.getString("usuario");
                Log.d( "EditAvatarPLActivity" ,"zzxs operacion:"+usuario);
                TextView textViewName = (TextView)findViewById(R.id.textViewName) ;
                TextView textViewEmail = (TextView)findViewById(R.id.textViewEmail) ;
                Switch   switchAdmin = (Switch) findViewById(R.id.switchAdmin) ;
                PreferencesStore preferencesStore = new PreferencesStore();
                String id_usuario_original = usuario ;
                String email =  preferencesStore.getEmail(getApplicationContext(), id_usuario_original);
                String nombre = preferencesStore.getName(getApplicationContext(), id_usuario_original);
                // The active group is read from the "grupoActivo" key, and admins holds that
                // group's admin ids separated by commas.
                String grupoActivo = preferencesStore.getComun(getApplicationContext(), "grupoActivo");
                String admins = new GroupStore().getAdmins(getApplicationContext(),grupoActivo);
                Log.d( "EditAvatarPLActivity" ,"zzxs lista administradores:"+admins);
                // admins is comma-separated, so the id is looked up as a whole entry.
                if ( ("," + admins + ",").contains("," + id_usuario_original + ",")) {
                    switchAdmin.setChecked(true);
                } else {
                    switchAdmin.setChecked(false);
                }
                // The controls are enabled only when the current user, not the shown member, is an
                // admin of the group.
                if ( ("," + admins + ",").contains("," + UserPrefs.getInstance().getUserId(getApplicationContext()) + ","))
                {
                    findViewById(R.id.buttonDeleteMemberPL).setEnabled(true);
                    switchAdmin.setEnabled(true);
                    // On the first delivery, the listener is attached only after setChecked above,
                    // so setting the initial state sends no change. Each toggle then sends "1"
                    // (on) or "0" (off) for the shown member through changeAdminState and closes
                    // the screen.
                    switchAdmin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            EmobiApiHelper emobiHelper = new EmobiApiHelper() ;
                            if ( isChecked ) {
                                Toasty.info(EditAvatarPLActivity.this.getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                                emobiHelper.changeAdminState(getApplicationContext(), grupoActivo, id_usuario_original, "1");
                                Toasty.info(EditAvatarPLActivity.this.getApplicationContext(), EditAvatarPLActivity.this.getApplicationContext().getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                                finish() ;
                            } else {
                                Toasty.info(EditAvatarPLActivity.this.getApplicationContext(), getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                                emobiHelper.changeAdminState(getApplicationContext(), grupoActivo, id_usuario_original, "0");
                                Toasty.info(EditAvatarPLActivity.this.getApplicationContext(), EditAvatarPLActivity.this.getApplicationContext().getString(R.string.un_momento_por_favor), Toast.LENGTH_LONG, true).show();
                                finish() ;
                            }
                        }
                    });
                } else {
                    findViewById(R.id.buttonDeleteMemberPL).setEnabled(false);
                    switchAdmin.setEnabled(false);
                }
                textViewName.setText(nombre);
                textViewEmail.setText(email);
            } else {
                Log.d( "EditAvatarPLActivity" ,"SIN usuario"  );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("EditAvatarPLActivity","zzzxxx FlujoPL onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with unregister in onStop, so each started period registers once; EventBus rejects
        // registering the same subscriber twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
         // Stops deliveries before the superclass runs its own stop work.
         EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only finishes; unlike the chat list screen, it stores no preference.
        finish();
        return false;
    }
}
