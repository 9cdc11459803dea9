/*
 * Shows the profile of a user asking to join the current group and lets the current user accept
 * them as a user, child or maid, or decline. onNewIntent copies the requester's data from the
 * intent extras into the fields, and onClick reads those fields. Each accept branch flags
 * acceptance in the "LOCATOR" preferences and writes the requester under the group in Firebase
 * Realtime Database. It then stores their data through LocatorDataStore and sends FCM payloads
 * through sendFcmToken, which gets a fresh Firebase ID token and POSTs to the server with Volley.
 * Every branch, decline included, then starts automatic codes and calls startLocator. The help
 * showcases share ignoreNextTour and tourStep with onShowcaseViewDidHide, which steps the tour
 * forward.
 */
package ar.com.garveto.emobi.locator.viewholder;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.BaseActivity;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import ar.com.garveto.emobi.locator.models.AutoCodeEntry;
import ar.com.garveto.emobi.locator.models.FcmSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.services.BajarFotoService;

import com.amplitude.api.Amplitude;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Actividad Pantalla de Solicitud de Activacion
 * Muestra pantalla para aceptar usar el locator en modo seleccionado por el usuario, con explicación de cada modo.
 * Al aceptar o rechazar inicia el localizador.
 */
public class RequestDetailActivity
    extends
        BaseActivity
    implements
        View.OnClickListener,
        OnShowcaseEventListener {

    /** TAG para los logs  */
    private static final String TAG = "RequestDetailActivity";
    /** Datos del firebase */
    private DatabaseReference database;
    /** Control de actividad */
    private FirebaseAnalytics analytics;
    /** Id de request  */
    private String userId = "";
    /** nombre de usuario que hace el request */
    private String userName = "";
    /** picture */
    private String userPicture = "";
    /** TextView del nombre */
    private TextView nameView;
    /** email user */
    private String userEmail = "";
    /** TextView del email */
    private TextView emailView;
    /** emailVerified */
    private String emailVerified = "";
    /** Este token es el que se envía al crear el request, lo envía como 'tokenFCM' en el extra */
    private String tokenFCM = "";
    /** variable para ignorar next tour */
    Boolean ignoreNextTour = false;
    /** lleva el tour paso a paso */
    int tourStep = 0;

    /**
     * Envía datos por FCM al token indicado a través del servidor
     * @param tokenFcm tokenFcm destino
     * @param dataJson json con datos
     */
    protected void sendFcmToken( @NonNull final String tokenFcm, @NonNull final String dataJson ) {
        // Instantiate the RequestQueue.
        final RequestQueue queue = FcmSender.getRequestQueue( this );
        // antes de enviar el fcm pido un token de auth actualizado
        FirebaseAuth.getInstance().getCurrentUser().getIdToken( true ).addOnCompleteListener(
            new OnCompleteListener<GetTokenResult>() {
                // Runs when the forced ID token refresh ends. Only a successful refresh builds a
                // request; a failed one sends nothing and shows no message to the user.
                @Override
                public void onComplete( @NonNull Task<GetTokenResult> task ) {
                    // getIdToken(true) forces a refresh from the server instead of reusing a
                    // cached token, so the server gets a token that has not expired.
                    if( task.isSuccessful() ) {
                        // Kept final so the anonymous getParams override below can capture it; the
                        // server receives it in the "token" form field.
                        final String token = task.getResult().getToken();
                        // Request a string response from the provided URL.
                        StringRequest jsonObjectRequest = new StringRequest(
                            Request.Method.POST,
                            new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "https://www.locator-api.example") + "/usuarios/apilocator/sendfcm",
                            new Response.Listener<String>() {
                                // Volley calls this on the main thread, so a Toast can be shown
                                // directly. The body is sorted into three outcomes: null, text
                                // containing "error", or anything else as success. Each outcome is
                                // logged to both Firebase Analytics and Amplitude.
                                @Override
                                public void onResponse(String response) {
                                    // A null body is treated like a failed request: the user sees
                                    // "Error" and a dedicated null event is logged.
                                    if (response == null) {
                                        // error en el request le aviso al usuario
                                        Toast.makeText(RequestDetailActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                        // The Bundle carries a short reason string, so the
                                        // analytics event shows why the send was counted as
                                        // failed.
                                        final Bundle params = new Bundle();
                                        params.putString("error", "null en respuesta");
                                        analytics.logEvent("Acepta_EnviarFCM_volley_null", params);
                                        Amplitude.getInstance().logEvent("Acepta_EnviarFCM_volley_null");
                                    } else {
                                        // The raw server reply is logged before it is classified,
                                        // which helps when the server's wording changes.
                                        Log.d("Response", response);
                                        // la respuesta indica error, aviso al usuario
                                        if (response.toLowerCase().contains("error")) {
                                            // The check is case-insensitive and matches anywhere
                                            // in the body, so "Error", "ERROR" or "no_error" all
                                            // count as failures.
                                            Toast.makeText(RequestDetailActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                            final Bundle params = new Bundle();
                                            params.putString("error", "error en respuesta");
                                            analytics.logEvent("Acepta_EnviarFCM_volley_error", params);
                                            Amplitude.getInstance().logEvent("Acepta_EnviarFCM_volley_error");
                                        } else {
                                            // respuesta correcta, registro el evento
                                            final Bundle params = new Bundle();
                                            // The success event carries the same Bundle shape as
                                            // the failure events, with one "error" string
                                            // parameter.
                                            params.putString("error", "error en respuesta");
                                            // Only this branch logs the "_ok" event, so its count
                                            // is the number of sends the server accepted.
                                            analytics.logEvent("Acepta_EnviarFCM_volley_ok", params);
                                            Amplitude.getInstance().logEvent("Acepta_EnviarFCM_volley_ok");
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                // Reached on network failure, on an HTTP error status, or once the
                                // 20 second timeout set below runs out. Because the retry count is
                                // 0, one failure ends the attempt.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // error en el request  muestro el aviso
                                    Log.d("Error.Response", error.toString());
                                    // The user gets the same generic "Error" toast as for a bad
                                    // reply; the full VolleyError text goes only to the log and to
                                    // analytics.
                                    Toast.makeText(RequestDetailActivity.this, "Error", Toast.LENGTH_SHORT).show();
                                    // Unlike the other paths, this Bundle holds the VolleyError
                                    // description, so the analytics event shows the actual failure
                                    // cause.
                                    final Bundle params = new Bundle();
                                    params.putString("error", error.toString() );
                                    analytics.logEvent("Acepta_EnviarFCM_volley_error", params);
                                    Amplitude.getInstance().logEvent("Acepta_EnviarFCM_volley_error");
                                }
                            }
                        ) {
                            // Volley calls getParams when it builds the POST body and sends the
                            // map as form-encoded fields.
                            @Override
                            protected Map<String, String> getParams() {
                                // Four fields: the fresh auth token, the destination FCM token,
                                // the JSON payload as a string, and the device language.
                                Map<String, String> params = new HashMap<>();
                                // The server needs the fresh ID token from the completed task to
                                // authenticate the sender.
                                params.put("token", token);
                                // tokenFcm is the device that receives the push, not the sender;
                                // for the accept branches it is the requester's token taken from
                                // the intent.
                                params.put("tokenFCM", tokenFcm);
                                // dataJson is sent as one string field; the server gets the JSON
                                // text unparsed.
                                params.put("data", dataJson);
                                // getLanguage gives the bare language code, for example "es" for a
                                // Spanish locale or "en" for English, without the country part.
                                params.put("l", Locale.getDefault().getLanguage() );
                                // The map is rebuilt on each call, so the values are the ones
                                // captured when the request was created.
                                return params;
                            }
                        };
                        // espera de 20 s, sin reintentos
                        jsonObjectRequest.setRetryPolicy(
                            new DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                            )
                        );
                        // ejecuta la comunicación
                        queue.add(jsonObjectRequest);
                    }
                }
            }
        );
    }

    /**
     * Muestra la ayuda con los tipos de usuarios
     */
    void showHelpTour()
    {
        // configura nuevo showcase
        ShowcaseView.Builder showcase = new ShowcaseView.Builder( this );
        // Uses the same theme as showHelpDialog, so the tour and the per-mode help look the same.
        showcase.setStyle( R.style.CustomShowcaseTheme3);
        // The tour opens with the user-types title and the help text for the "user" mode.
        showcase.setContentTitle( getString( R.string.tipos_de_usuarios ));
        // Title and body of the "user" help are joined with " : " into one content text.
        showcase.setContentText( getString( R.string.help_accept_as_user_t ) + " : " + getString( R.string.help_accept_as_user_c ));
        // With this activity as listener, hiding the tour calls onShowcaseViewDidHide.
        // ignoreNextTour is not set here, so that hide advances tourStep.
        showcase.setShowcaseEventListener( this);
        // build() creates the showcase from the settings above; nothing is kept in a field, so the
        // view is reached again only through the listener callbacks.
        showcase.build();

    }

    /**
     * Muestra la ayuda de un modo
     */
    void showHelpDialog(String title, String c)
    {
        // ignore next tour
        ignoreNextTour = true;

        // configura nuevo showcase
        ShowcaseView.Builder showcase = new ShowcaseView.Builder( this );
        // Same theme as the tour, so per-mode help and the tour share one look.
        showcase.setStyle( R.style.CustomShowcaseTheme3);
        // title and c come from the caller, one string pair per mode button in onClick.
        showcase.setContentTitle( title );
        // The body text is shown as given; the caller passes the string that matches the pressed
        // help button.
        showcase.setContentText( c );
        // The listener is needed even here: onShowcaseViewDidHide consumes ignoreNextTour, so
        // closing this dialog does not move the tour to its next step.
        showcase.setShowcaseEventListener( this);
        // Setting ignoreNextTour before building is what stops the first hide from counting as a
        // tour step.
        showcase.build();

    }

    /**
     * Manejador de opciones
     * @param v View que se apreto
     */
    @Override
    public void onClick( View v) {
        // The id is compared in a chain of separate ifs, not else-if. The ids are distinct, so at
        // most one branch runs per click.
        int i = v.getId();

        // The three help buttons only show an explanation and never change any state apart from
        // ignoreNextTour.
        if( i == R.id.help_accept_as_user )
        {
            showHelpDialog( getString( R.string.help_accept_as_user_t), getString( R.string.help_accept_as_user_c));
        }

        // Help text for accepting the requester as a child.
        if( i == R.id.help_accept_as_child )
        {
            showHelpDialog( getString( R.string.help_accept_as_child_t), getString( R.string.help_accept_as_child_c));
        }

        // Help text for accepting the requester as a maid.
        if( i == R.id.help_accept_as_maid )
        {
            showHelpDialog( getString( R.string.help_accept_as_maid_t), getString( R.string.help_accept_as_maid_c));
        }

        // local SharedPreferences to save data ...
        SharedPreferences settings = getApplicationContext().getSharedPreferences("LOCATOR", 0);
        // The editor is created on every click, help clicks included, but only the accept branches
        // write and apply through it.
        SharedPreferences.Editor editor = settings.edit();

        // The most complete accept path. Besides what the child and maid branches do, it starts a
        // photo download and raises the stored group user count. It also writes the
        // groups-subtype-users node, sends a roster payload to the requester and to this device,
        // and sends an automatic code.
        if( i == R.id.accept_as_user) {

            // dataStore is used for all local reads and writes in this branch, including the
            // roster built below.
            LocatorDataStore dataStore = new LocatorDataStore();
            // cambia permiso a "400"
            dataStore.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()),"400",false);
            // pone en acepto usuario SI  "aceptoUsuario"
            editor.putString("aceptoUsuario", "SI");
            // apply writes asynchronously, so later code in this click does not wait for
            // "aceptoUsuario" to reach disk.
            editor.apply();
            // actualiza el estado de los códigos automáticos
            new AutoCodeEntry().updateSituation( getApplicationContext(), "2" , "0");
            // The log tag matches the other accept branches, so the log alone does not tell which
            // mode was chosen.
            Log.d(TAG, "button Accept");
            // registra la acción
            Bundle params1 = new Bundle();
            // A placeholder parameter; logEvent is given a Bundle, and this one carries no data.
            params1.putString("na", "na");
            // Each accept mode logs its own event name, so the analytics can count the choices
            // apart.
            analytics.logEvent("Acepta_como_user", params1);
            Amplitude.getInstance().logEvent("Acepta_como_user");

            // Write the data in the FireBase
            // Create the database instance
            database = FirebaseDatabase.getInstance().getReference();
            // guarda usuario en group
            Map<String, Object> values123 = new HashMap<>();
            values123.put( "email", userEmail);
            // The group id comes from the current user's preferences, so the requester joins the
            // accepting user's group.
            values123.put( "group", UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() ));
            values123.put( "type", "user");
            values123.put( "subtype", "user");
            values123.put( "username", userName);
            values123.put( "picture", userPicture);
            // setValue replaces the whole node at groups/<group>/<userId> with these six fields,
            // so any older data for that user under the group is dropped.
            database.child("groups").child(UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() )).child(userId).setValue(values123);

            // setea datos del usuario en la shared preferences... de locator
            dataStore.escribirEmail( getApplicationContext().getApplicationContext(), userId, userEmail, true );
            // These LocatorDataStore writes pass true as the last argument. The token calls are
            // repeated further down with false.
            dataStore.escribirType( getApplicationContext().getApplicationContext(), userId,"user", true );
            // type and subtype are both "user" here, the same values written to Firebase in
            // values123.
            dataStore.escribirSubType( getApplicationContext().getApplicationContext(), userId,"user", true );
            // Username and picture URL come from the intent extras read in onNewIntent.
            dataStore.escribirUsername( getApplicationContext().getApplicationContext(), userId, userName, true );
            // The picture URL stored here is what the roster loop later reads back with
            // leerPicture for this user.
            dataStore.escribirPicture( getApplicationContext().getApplicationContext(), userId, userPicture, true );
            // The requester's FCM token from the extras; the same value is written again below
            // through FcmTokenManager2 and with false.
            dataStore.escribirTokenFCM( getApplicationContext().getApplicationContext(), userId, tokenFCM, true );
            // Marks the stored token as "valido".
            dataStore.escribirEstadoToken( getApplicationContext(), userId,"valido", true );


            // Llamo a la bajada de la foto...

            String a =  userPicture;
            // a holds the picture URL and bb the uid; both are only logged and used to build the
            // file name.
            String bb = userId;
            Log.d(TAG, "a-->" + a );
            Log.d(TAG, "bb-->" + bb);
            // The local photo is named after the uid, for example "abc123.jpg" for user id
            // "abc123".
            String fileName = bb + ".jpg";
            // The wrapper is built only to call getDir on the application context.
            ContextWrapper cw = new ContextWrapper(getApplicationContext().getApplicationContext());
            // getDir returns a private app directory, created if absent; Android stores it under
            // the app data folder with an "app_" prefix.
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            // EL NOMBRE DEL ARCHIVO TENDRÁ EL UID+".jpg"

            File f = new File(directory + "/" + fileName );
            // If the photo is already on disk, its state is "ok" and no download starts; otherwise
            // it becomes "bajadaPendiente" and BajarFotoService is started.
            if( f.exists() ) {
                Log.w( TAG, "PhotoLoader Picasso SERVICIO imagen existe:" + directory + "/" + fileName );
                dataStore.escribirEstadoFoto( getApplicationContext().getApplicationContext(), userId,"ok", false );
            }else {
                // The state is written before the service starts. The intent carries no extras, so
                // this stored state is the only link to this user's pending photo.
                dataStore.escribirEstadoFoto( getApplicationContext().getApplicationContext(), userId,"bajadaPendiente", false );
                // The service is started from the application context, not the activity, so it
                // does not depend on this screen staying alive.
                Intent intent = new Intent( getApplicationContext(), BajarFotoService.class);
                // From Android 8 (API 26) background service starts are restricted, so
                // startForegroundService is used there. That service must then call
                // startForeground within a few seconds, or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getApplicationContext().startForegroundService( intent);
                } else {
                    // Before API 26 a plain startService is allowed.
                    getApplicationContext().startService( intent);
                }

            }


            // luego de insertar un user en el grupo actualiza la variable de conteo de usuarios.
            SharedPreferences settings2 = getApplication().getBaseContext().getSharedPreferences("LOCATOR", 0);
            // The count defaults to -1 when the key is absent, so the first increment stores 0. A
            // stored 3 becomes 4.
            long CantidadUsuariosGrupo = settings2.getLong("cantidadUsuariosGrupo", -1);
            // One accepted user adds exactly one, even if this uid was already in the group.
            CantidadUsuariosGrupo = CantidadUsuariosGrupo + 1;
            // A new editor is taken, because the earlier one was already applied.
            editor = getApplicationContext().getSharedPreferences("LOCATOR", 0).edit();
            // The count is stored as a long, matching the getLong read above.
            editor.putLong("cantidadUsuariosGrupo", CantidadUsuariosGrupo);
            // commit writes synchronously, unlike the apply calls above, so the new count is on
            // disk before the code goes on.
            editor.commit();

            // The same values123 map is written again under groups-subtype-users, so both nodes
            // hold identical user data.
            database.child("groups-subtype-users").child( UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext())).child(userId).setValue(values123);


            // Firebase Database Tx
            Amplitude.getInstance().logEvent("RDA_FBDBW_1");
            // Logged under a fixed tag that marks a Firebase database write, next to the Amplitude
            // event above.
            Log.d(TAG, "CONSUMOFBDB  FBDBTW RDA_FBDBW_1");

            // registro el token
            FcmTokenManager2 tokenManager = new FcmTokenManager2();
            // onNewToken runs before writeTokenForUser, so the device's own token is handled first
            // and the requester's second.
            tokenManager.onNewToken(getApplicationContext().getApplicationContext());

            // registra el token FCM del nuevo usuario
            tokenManager.writeTokenForUser(getApplicationContext().getApplicationContext(), userId, tokenFCM);
            // grabo en la shredpreferences...


            dataStore.escribirTokenFCM(getApplicationContext().getApplicationContext(), userId, tokenFCM, false);
            // These repeats pass false as the last argument, unlike the true calls above.
            dataStore.escribirEstadoToken(getApplicationContext().getApplicationContext(), userId,"valido", false);
            // The token step is recorded as "LeidoDeFBDB".
            dataStore.escribirPasoToken( getApplicationContext().getApplicationContext(), userId,"LeidoDeFBDB", false );


            //en envio un request 100

            // envío mi nuevo token al padre !!
            JSONObject sendfcm1 = new JSONObject();
            // Builds the subtipo "100" payload with the full roster. If a put throws
            // JSONException, the remaining fields are skipped, but the partial object is still
            // sent below.
            try {
                sendfcm1.put("subtipo", "100");
                // FirebaseInstanceId.getToken() can return null before a token exists. org.json's
                // put with a null value removes the key instead of storing null.
                sendfcm1.put("tokenFCMx", FirebaseInstanceId.getInstance().getToken());
                // "mitoken" holds the same device token as "tokenFCMx".
                sendfcm1.put("mitoken", FirebaseInstanceId.getInstance().getToken());
                // Group and subtype are the current user's, not the requester's.
                sendfcm1.put("group", UserPrefs.getInstance().getUserGroup( getApplicationContext().getApplicationContext() ));
                sendfcm1.put("subtype", UserPrefs.getInstance().getUserSubType( getApplicationContext().getApplicationContext() ));
                // The requester is identified by uid, email and name in the "newuser" fields.
                sendfcm1.put("newuser",userId);
                sendfcm1.put("newuseremail",userEmail);
                sendfcm1.put("newusername",userName);

                // SharedPreferences files sit in the app's shared_prefs folder as name.xml, so
                // listing it finds every stored per-user file.
                String path = getApplicationContext().getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/";
                // directory2 points at that shared_prefs folder.
                File directory2 = new File(path);
                // cnt is the 1-based suffix for each user's keys (uid1, username1 and so on).
                // After the loop it is one more than the number of users added.
                Integer cnt=1;

                // todos los usuarios
                File[] files = directory2.listFiles();

                // listFiles gives no fixed order, so the number each user gets can differ between
                // runs.
                for (int cuantos = 0; cuantos < files.length; cuantos++)
                {
                    // Only names with "user_" pass, minus those with "verificar" or "rechazar".
                    // The next two checks also require ".xml" and drop admob_agent, request, error
                    // and the group's own file. Example: "user_abc123.xml" passes.
                    if( files[cuantos].getName().contains( "user_" ) && ( !files[cuantos].getName().contains( "verificar" ))
                            && ( !files[cuantos].getName().contains( "rechazar" )) ) {

                        // SOLO LOS NOMBRES QUE CONTENGAN xml
                        if( files[cuantos].getName().contains( ".xml" )) {
                            // ignorar SPF que no son de usuarios y el del grupo
                            if( (!files[cuantos].getName().contains( "admob_agent" )) &&
                                    (!files[cuantos].getName().contains( "request" )) &&
                                    (!files[cuantos].getName().contains( "error" )) &&
                                    (!files[cuantos].getName().contains( UserPrefs.getInstance().getUserGroup(getApplicationContext().getApplicationContext())) )) {

                                // Each accepted file name is logged before its uid is taken out.
                                Log.d(TAG, " SPF  --------------------->" + files[cuantos].getName());
                                // Removing "user_" and ".xml" leaves the uid, for example
                                // "user_abc123.xml" becomes "abc123". replace removes every match,
                                // so a uid that contains either text would be cut too.
                                String userIdFromSPF = files[cuantos].getName().replace( "user_", "").replace( ".xml", "" );
                                // The uid taken from the file name is logged to check the parsing.
                                Log.d(TAG, " user  --------------------->" + userIdFromSPF);
                                // el usuario actual usa sus propios datos
                                if (UserPrefs.getInstance().getUserId(getApplicationContext().getApplicationContext()).equalsIgnoreCase(userIdFromSPF)) {

                                    // pongo como tokenFCM el propio
                                    String cc = FirebaseInstanceId.getInstance().getToken();

                                    // The same seven suffixed keys are written in both branches,
                                    // so the receiver reads them the same way for every index.
                                    sendfcm1.put("uid" + cnt, userIdFromSPF);
                                    // For the own user, name, email, type and subtype come from
                                    // UserPrefs; only the picture is read from the per-user store.
                                    sendfcm1.put("username" + cnt, UserPrefs.getInstance().getUsername(getApplicationContext().getApplicationContext()));
                                    // cc is the device's current FCM token, which may be newer
                                    // than any stored copy.
                                    sendfcm1.put("tokenfcm" + cnt, cc);
                                    sendfcm1.put("picture" + cnt, dataStore.leerPicture(getApplicationContext().getApplicationContext(), userIdFromSPF));
                                    sendfcm1.put("email" + cnt, UserPrefs.getInstance().getUserEmail(getApplicationContext().getApplicationContext()));
                                    sendfcm1.put("type" + cnt,  UserPrefs.getInstance().getUserType(getApplicationContext().getApplicationContext()));
                                    sendfcm1.put("subtype" + cnt, UserPrefs.getInstance().getUserSubType(getApplicationContext().getApplicationContext()));

                                } else {

                                    // resto de usuarios
                                    sendfcm1.put("uid" + cnt, userIdFromSPF);
                                    // Other users are read entirely from their stored per-user
                                    // data.
                                    sendfcm1.put("username" + cnt, dataStore.leerUsername(getApplicationContext().getApplicationContext(), userIdFromSPF));
                                    // The stored token for that uid is what the receiver will use
                                    // to reach that member.
                                    sendfcm1.put("tokenfcm" + cnt, dataStore.leerTokenFCM(getApplicationContext().getApplicationContext(), userIdFromSPF));
                                    // The picture URL is read with the same call in both branches.
                                    sendfcm1.put("picture" + cnt, dataStore.leerPicture(getApplicationContext().getApplicationContext(), userIdFromSPF));
                                    // Email, type and subtype are read from the stored data as
                                    // well; subtype uses getSubtype instead of a leer method.
                                    sendfcm1.put("email" + cnt, dataStore.leerEmail(getApplicationContext().getApplicationContext(), userIdFromSPF));
                                    sendfcm1.put("type" + cnt,  dataStore.leerType(getApplicationContext().getApplicationContext(), userIdFromSPF));
                                    // For other users the subtype comes from getSubtype on the
                                    // data store.
                                    sendfcm1.put("subtype" + cnt, dataStore.getSubtype(getApplicationContext().getApplicationContext(), userIdFromSPF));

                                }
                                // The counter moves only when a file passed every filter, so
                                // skipped files leave no gaps in the numbering.
                                cnt++;
                            }
                        }
                    }
                }
                // "cug" gets cnt, which is the number of users plus one. Two users written as uid1
                // and uid2 give cug 3.
                sendfcm1.put("cug",cnt);

            } catch ( JSONException e) {
                // The exception is only printed; the payload is sent even if it is incomplete.
                e.printStackTrace();
            }
            // envio el FCM
            sendFcmToken( tokenFCM, sendfcm1.toString());
            // cambio a subtipo "200"
            try {
                sendfcm1.remove( "suptipo");
                // put replaces the existing "subtipo" value, so the same roster object now carries
                // "200" instead of "100".
                sendfcm1.put("subtipo", "200");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // me envío el fcm
            new FcmSender().send( getApplicationContext().getApplicationContext(), sendfcm1.toString());


            // datos para el evento 32

            Date timenow = new Date();
            final long seconds = (new Date().getTime());


            JSONObject sendfcm11 = new JSONObject();
            try {
                sendfcm11.put("key", "1");
                sendfcm11.put("subtipo", "32");
                sendfcm1.put("mitoken", new FcmTokenManager2().getPref(getBaseContext().getApplicationContext(), "tokenActual"));
                sendfcm11.put("username",UserPrefs.getInstance().getUsername( getBaseContext().getApplicationContext() ));
                sendfcm11.put("eventplace"," HOLAAAA");
            } catch ( JSONException e) {
                e.printStackTrace();
            }


            // inicio el administrador de códigos automáticos
            AutoCodeEntry m2 = new AutoCodeEntry();
            // An AutoCodeEntry is created and startAutoCodes runs for the requester's uid;
            // sendAutoCode is then called on the same instance.
            m2.startAutoCodes( getApplicationContext(), userId);
            // inicio el envío de autocode
            m2.sendAutoCode( getApplicationContext(), userId );

            // Start Locator
            startLocator( this.database = FirebaseDatabase.getInstance().getReference() );
         }

        // Child branch. Compared with the user branch, there is no photo download, no count update
        // and no roster. Subtype is "child", the extra node is groups-subtype-childs, and a
        // subtipo "1" payload plus a subtipo "32" payload are sent.
        if( i == R.id.accept_as_child) {

            // This branch writes only the permission step and the token data locally; email, type,
            // username and picture are not written to the data store.
            LocatorDataStore dataStore = new LocatorDataStore();
            // cambia permiso a "400"
            dataStore.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()),"400",false);
            // pone en acepto usuario SI  "aceptoUsuario"
            editor.putString("aceptoUsuario", "SI");
            // The same "aceptoUsuario" flag as the user branch is written, so later code cannot
            // tell the modes apart from this key.
            editor.apply();
            // actualiza el estado de los códigos automáticos
            new AutoCodeEntry().updateSituation( getApplicationContext(), "2" , "0");

            // A placeholder parameter, as in the other branches.
            Bundle params1 = new Bundle();
            params1.putString("na", "na");
            // Each mode has its own event name for analytics.
            analytics.logEvent("Acepta_como_child", params1);
            // The Amplitude event mirrors the Firebase Analytics one.
            Amplitude.getInstance().logEvent("Acepta_como_child");

            // The same log text as the other accept branches.
            Log.d(TAG, "button Accept");

            // Write the data in the FireBase
            // Create the database instance
            database = FirebaseDatabase.getInstance().getReference();
            // guarda usuario en group
            Map<String, Object> values123 = new HashMap<>();
            // The same six fields as the user branch; only subtype differs.
            values123.put( "email", userEmail);
            values123.put( "group", UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() ));
            values123.put( "type", "user");
            values123.put( "subtype", "child");
            values123.put( "username", userName);
            values123.put( "picture", userPicture);
            // Writes the whole node at groups/<group>/<userId>, replacing any earlier content.
            database.child("groups").child(UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() )).child(userId).setValue(values123);

            // también en el nodo del subtipo
            database.child("groups-subtype-childs").child(UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() )).child(userId).setValue(values123);

            // registra el token FCM del nuevo usuario
            new FcmTokenManager2().writeTokenForUser(getApplicationContext().getApplicationContext(), userId, tokenFCM);
            // grabo en la shredpreferences...
            dataStore.escribirTokenFCM(getApplicationContext().getApplicationContext(), userId, tokenFCM, false);
            // The token state and step are written with false as the last argument, as in the
            // second group of writes in the user branch.
            dataStore.escribirEstadoToken(getApplicationContext().getApplicationContext(), userId,"valido", false);
            // The token step is recorded as "LeidoDeFBDB".
            dataStore.escribirPasoToken( getApplicationContext().getApplicationContext(), userId,"LeidoDeFBDB", false );

            //en envio un request 1

            // envío mi nuevo token al padre !!
            JSONObject sendfcm1 = new JSONObject();
            try {
                // Subtipo "1" carries only the sender's token, group, subtype and the new uid,
                // with no user list.
                sendfcm1.put("subtipo", "1");
                // getToken can be null here as well; in that case put removes the key.
                sendfcm1.put("tokenFCMx", FirebaseInstanceId.getInstance().getToken());
                sendfcm1.put("mitoken", FirebaseInstanceId.getInstance().getToken());
                sendfcm1.put("group", UserPrefs.getInstance().getUserGroup( getApplicationContext().getApplicationContext() ));
                sendfcm1.put("subtype", UserPrefs.getInstance().getUserSubType( getApplicationContext().getApplicationContext() ));
                // Only the uid of the requester is included, with no email or name.
                sendfcm1.put("newuser",userId);
            } catch ( JSONException e) {
                // On a JSON error the partial payload is still sent below.
                e.printStackTrace();
            }
            // envio el fcm
            sendFcmToken( tokenFCM,sendfcm1.toString());


            // datos para el evento 32

            Date timenow = new Date();
            // Taken from the clock at click time.
            final long seconds = (new Date().getTime());

            // Second payload for this branch, with subtipo "32". It is sent to the requester
            // through FcmTokenManager instead of sendFcmToken.
            JSONObject sendfcm11 = new JSONObject();
            try {
                // Fixed key value "1".
                sendfcm11.put("key", "1");
                sendfcm11.put("subtipo", "32");
                // "mitoken" comes from the "tokenActual" preference read through FcmTokenManager2,
                // not from FirebaseInstanceId.
                sendfcm11.put("mitoken", new FcmTokenManager2().getPref(getBaseContext().getApplicationContext(), "tokenActual"));
                // The username is the current user's, taken from UserPrefs.
                sendfcm11.put("username",UserPrefs.getInstance().getUsername( getBaseContext().getApplicationContext() ));
                // The eventplace text is fixed.
                sendfcm11.put("eventplace"," HOLAAAA");
            } catch ( JSONException e) {
                e.printStackTrace();
            }
            // envio el FCM
            new FcmTokenManager().send(getApplicationContext(), tokenFCM, sendfcm11.toString());


            // inicio el administrador de códigos automáticos
            AutoCodeEntry m2 = new AutoCodeEntry();
            // Only startAutoCodes is called here; unlike the user and decline branches, no
            // sendAutoCode follows.
            m2.startAutoCodes( getApplicationContext(), userId);

            // Start Locator
            startLocator( this.database = FirebaseDatabase.getInstance().getReference() );


        }

        // Maid branch. It follows the child branch step by step, with subtype "maid" and the extra
        // node groups-subtype-maids.
        if( i == R.id.accept_as_maid) {

            // As in the child branch, only the permission step and the token data are written
            // locally.
            LocatorDataStore dataStore = new LocatorDataStore();
            // cambia permiso a "400"
            dataStore.escribirPasoCodigo(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()),"400",false);
            // pone en acepto usuario SI  "aceptoUsuario"
            editor.putString("aceptoUsuario", "SI");
            // apply is asynchronous; the flag is not read again in this click.
            editor.apply();
            // actualiza el estado de los códigos automáticos
            new AutoCodeEntry().updateSituation( getApplicationContext(), "2" , "0");

            // A placeholder parameter, as in the other branches.
            Bundle params1 = new Bundle();
            params1.putString("na", "na");
            // A distinct event name per mode.
            analytics.logEvent("Acepta_como_maid", params1);
            // The Amplitude event mirrors the Firebase Analytics one.
            Amplitude.getInstance().logEvent("Acepta_como_maid");

            // The same log text as the other accept branches.
            Log.d(TAG, "button Accept");

            // Write the data in the FireBase
            // Create the database instance
            database = FirebaseDatabase.getInstance().getReference();

            // guarda usuario en group
            Map<String, Object> values123 = new HashMap<>();
            // The same field set as the other modes, with subtype "maid".
            values123.put( "email", userEmail);
            values123.put( "group", UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() ));
            values123.put( "type", "user");
            values123.put( "subtype", "maid");
            values123.put( "username", userName);
            values123.put( "picture", userPicture);
            // Replaces the whole node at groups/<group>/<userId>.
            database.child("groups").child(UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() )).child(userId).setValue(values123);
            // también en el nodo del subtipo
            database.child("groups-subtype-maids").child(UserPrefs.getInstance().getUserGroup( getApplication().getBaseContext() )).child(userId).setValue(values123);

            // registra el token FCM del nuevo usuario
            new FcmTokenManager2().writeTokenForUser(getApplicationContext().getApplicationContext(), userId, tokenFCM);
            // grabo en la shredpreferences...
            dataStore.escribirTokenFCM(getApplicationContext().getApplicationContext(), userId, tokenFCM, false);
            // The token state and step are written with false as the last argument, as in the
            // child branch.
            dataStore.escribirEstadoToken(getApplicationContext().getApplicationContext(), userId,"valido", false);
            // The token step is recorded as "LeidoDeFBDB".
            dataStore.escribirPasoToken( getApplicationContext().getApplicationContext(), userId,"LeidoDeFBDB", false );

            //en envio un request 1

            // envío mi nuevo token al padre !!
            JSONObject sendfcm1 = new JSONObject();
            try {
                // The same subtipo "1" payload as the child branch.
                sendfcm1.put("subtipo", "1");
                // A null token removes the key from the payload.
                sendfcm1.put("tokenFCMx", FirebaseInstanceId.getInstance().getToken());
                sendfcm1.put("mitoken", FirebaseInstanceId.getInstance().getToken());
                // The group and subtype are the sender's.
                sendfcm1.put("group", UserPrefs.getInstance().getUserGroup( getApplicationContext().getApplicationContext() ));
                sendfcm1.put("subtype", UserPrefs.getInstance().getUserSubType( getApplicationContext().getApplicationContext() ));
                // The requester's uid.
                sendfcm1.put("newuser",userId);
            } catch ( JSONException e) {
                // The exception is only printed.
                e.printStackTrace();
            }
            // envio el fcm
            sendFcmToken( tokenFCM,sendfcm1.toString());


            // datos para el evento 32

            Date timenow = new Date();
            // Taken from the clock at click time.
            final long seconds = (new Date().getTime());

            // Payload with subtipo "32", built the same way as in the child branch.
            JSONObject sendfcm11 = new JSONObject();
            try {
                // Fixed key value "1".
                sendfcm11.put("key", "1");
                sendfcm11.put("subtipo", "32");
                sendfcm1.put("mitoken", new FcmTokenManager2().getPref(getBaseContext().getApplicationContext(), "tokenActual"));
                // The current user's name from UserPrefs.
                sendfcm11.put("username",UserPrefs.getInstance().getUsername( getBaseContext().getApplicationContext() ));
                // The eventplace text is fixed.
                sendfcm11.put("eventplace"," HOLAAAA");
            } catch ( JSONException e) {
                // The exception is only printed.
                e.printStackTrace();
            }


            // inicio el administrador de códigos automáticos
            AutoCodeEntry m2 = new AutoCodeEntry();
            // Only startAutoCodes is called, as in the child branch.
            m2.startAutoCodes( getApplicationContext(), userId);

            // Start Locator
            startLocator( this.database = FirebaseDatabase.getInstance().getReference() );


        }

        // Decline writes nothing to Firebase or to the acceptance flag and sends no payload to the
        // requester. It still starts automatic codes, sends one, and starts the locator, like the
        // user branch.
        if( i == R.id.Decline) {

            // Logged so a decline shows up next to the accept logs.
            Log.d(TAG, "button Decline");

            // A placeholder parameter for the decline event.
            Bundle params1 = new Bundle();
            params1.putString("na", "na");
            // The decline has its own event name.
            analytics.logEvent("Acepta_RECHAZA", params1);
            // The Amplitude event mirrors the Firebase Analytics one.
            Amplitude.getInstance().logEvent("Acepta_RECHAZA");


            // inicio el administrador de códigos automáticos
            AutoCodeEntry m2 = new AutoCodeEntry();
            // The uid may be the empty default if the intent had no "user_id" extra.
            m2.startAutoCodes( getApplicationContext(), userId);

            // inicio el envío de autocode
            m2.sendAutoCode( getApplicationContext(), userId );
            // Start Locator
            startLocator( this.database = FirebaseDatabase.getInstance().getReference() );

        }

    }

    /**
     * onCreate
     * @param mib Bundle de actividad
     */
    @Override
    protected void onCreate( Bundle mib) {
        // The base class must set up first; then the signed-in check runs before any layout is
        // inflated.
        super.onCreate( mib);

        // Chequea si está desconectado.... lo lleva al inicio
        final FirebaseUser user1 = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in Firebase user, the screen goes back to WelcomeActivity.
        if( user1 == null ) {
            // no hay sesión, vuelvo a la welcome a iniciar sesión
            startActivity( new Intent( this.getApplication().getBaseContext(), WelcomeActivity.class ));
            // finish removes this screen so Back does not return to it.
            finish();
            // return stops onCreate, so no layout, listener or analytics field is set up. The null
            // check is what lets sendFcmToken call getCurrentUser() later without checking again.
            return;
        }

        // Levanto el XML
        setContentView( R.layout.activity_request_detail);

        // analytics is set only past the sign-in check; the click and Volley handlers use it.
        analytics = FirebaseAnalytics.getInstance( this );

        // Inicia el toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar from the layout becomes the action bar.
        setSupportActionBar(myToolbar);

        // Boton Ayuda
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.ayudaHF);
        // The help button starts the full tour, not the help for a single mode.
        fab.setOnClickListener( new View.OnClickListener() {
            // Anonymous listener, separate from this activity's onClick.
            @Override
            public void onClick(View view) {
                // showHelpTour leaves ignoreNextTour unchanged, so closing it moves the tour
                // forward.
                showHelpTour();
                // Logged after the tour is started.
                Log.d(TAG, "Ayuda");
            }
        });


        // Marks that the layout and toolbar are ready.
        Log.d(TAG, "onCreate");

        // Button listeners
        findViewById(R.id.accept_as_user).setOnClickListener( this );
        // Each accept and decline button goes to onClick, which tells them apart by view id.
        findViewById(R.id.accept_as_child).setOnClickListener( this );
        // The maid accept button uses the same handler.
        findViewById(R.id.accept_as_maid).setOnClickListener( this );
        // The decline button uses the same handler.
        findViewById(R.id.Decline).setOnClickListener( this );


        // Question
        findViewById(R.id.help_accept_as_user).setOnClickListener( this );
        // The help buttons share onClick with the action buttons.
        findViewById(R.id.help_accept_as_child).setOnClickListener( this );
        // The maid help button uses the same handler.
        findViewById(R.id.help_accept_as_maid).setOnClickListener( this );

        // The launch intent is passed through onNewIntent, so the first launch and later intents
        // fill the requester fields the same way.
        this.onNewIntent( this.getIntent());
    }

    /**
     * onNewIntent
     * @param intent intent con los datos del usuario que solicita
     */
    @Override
    public void onNewIntent( Intent intent ) {

        // datos del usuario que solicita
        Bundle extras = intent.getExtras();
        // Without extras, nothing changes and no analytics event is logged.
        if( extras != null) {

            // Without "user_id", the fields keep their current values (empty on first launch), but
            // the analytics event below is still logged.
            if( extras.containsKey( "user_id") ) {

                // Bundle.getString returns null for an absent key, so any of these fields can
                // become null even though they start as "".
                userId = extras.getString("user_id" );
                // The display name used for the view and the Firebase record.
                userName = extras.getString( "name");
                // The picture URL for Picasso and for the stored record.
                userPicture = extras.getString( "picture");
                // The email, shown on screen and written to Firebase.
                userEmail = extras.getString( "email");
                // emailVerified is stored and logged only.
                emailVerified = extras.getString( "email_verified");
                // The requester's device token; the accept branches send their FCM payloads to it.
                tokenFCM = extras.getString( "tokenFCM");

                // Each extra is logged as received.
                Log.d(TAG, "user_id:" + userId );
                Log.d(TAG, "name:" + userName );
                Log.d(TAG, "picture:" + userPicture );
                Log.d(TAG, "email:" + userEmail );
                Log.d(TAG, "email_verified:" + emailVerified );
                Log.d(TAG, "tokenFCM:" + tokenFCM );

                // The views are looked up again on each intent, so a new intent refreshes the
                // screen.
                nameView = (TextView) findViewById( R.id.Name );
                emailView = (TextView) findViewById( R.id.Email );
                // setText shows the new requester's name and email.
                nameView.setText( userName);
                emailView.setText( userEmail );
                // The ImageView for the profile picture.
                ImageView picture = (ImageView) findViewById( R.id.ProfilePicture );
                // Picasso loads the picture URL in the background and puts it into the ImageView
                // when it arrives.
                Picasso.get()
                    .load( userPicture)
                    .into(picture);

            } else {

                Log.d(TAG, "SIN uidrequest" );
            }

            // The keys end with a colon, for example "user_id:", so the analytics properties carry
            // that exact name.
            JSONObject file=new JSONObject();
            // A failed put is ignored silently, and the event is logged with whatever was added.
            try {
                file.put( "user_id:", userId );
                file.put( "name:", userName );
                file.put( "picture:", userPicture );
                file.put( "email:", userEmail );
                // The verification flag exactly as it came in the extras.
                file.put( "email_verified:", emailVerified );
            } catch ( JSONException e) { }

            // Logged with the current field values, which may be empty or from an earlier intent
            // if "user_id" was missing.
            Amplitude.getInstance().logEvent("RequestDetailActivity_onCreate", file );

        }
    }

    // Tour  Features

    /**
     * Avanza el tour paso a paso
     * @param showcaseView showcaseview
     */
    @Override
    public void onShowcaseViewDidHide( ShowcaseView showcaseView )
    {
        // set ignore
        if( ignoreNextTour )
        {
            // The flag set by showHelpDialog is used up here and tourStep stays the same, so
            // closing a per-mode help does not move the tour.
            ignoreNextTour = false;
        }
        else {

            // Step 0 reuses the view that was just hidden, points it at the help button and shows
            // it again.
            if (tourStep == 0) {
                // The second tour screen's title.
                showcaseView.setContentTitle( getString( R.string.tour_historial_t6));
                // Keeps the same theme for the second screen.
                showcaseView.setStyle(R.style.CustomShowcaseTheme3);
                // The second screen's body text.
                showcaseView.setContentText( getString( R.string.tour_historial_6));
                // The target is the help button.
                showcaseView.setTarget(new ViewTarget(findViewById(R.id.ayudaHF)));
                // show makes the same view visible again.
                showcaseView.show();
            }

            // Step 1 ends the tour: it stores "tour" = true in the "LOCATOR" preferences and
            // removes the view's children.
            if (tourStep == 1) {

                // set first shoot
                SharedPreferences settings = getApplicationContext().getSharedPreferences("LOCATOR", 0);
                // A separate editor for the tour flag.
                SharedPreferences.Editor editor = settings.edit();
                // The flag is only ever set to true here.
                editor.putBoolean("tour", true);
                // Written asynchronously.
                editor.apply();

                // close
                showcaseView.removeAllViews();
            }

            // tourStep is never reset. Once it passes 1, later hides change nothing. A second
            // press of the help button shows only the first screen, with no follow-up step.
            tourStep++;
        }
    }

    /**
     * Empty; required by OnShowcaseEventListener.
     */
    @Override
    public void onShowcaseViewTouchBlocked( MotionEvent motionEvent )
    {
    }

    /**
     * Empty; the tour logic is in onShowcaseViewDidHide.
     */
    @Override
    public void onShowcaseViewHide( ShowcaseView showcaseView )
    {
    }

    /**
     * Empty; nothing needs to happen when a showcase appears.
     */
    @Override
    public void onShowcaseViewShow( ShowcaseView showcaseView)
    {
    }
}
