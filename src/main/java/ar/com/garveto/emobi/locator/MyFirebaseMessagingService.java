/*
 * Receives Firebase Cloud Messaging pushes for a group location-sharing app and turns their data
 * payloads into stored state, local broadcasts, started services and notifications.
 * onMessageReceived routes first on the payload's "tipo" field. Those handlers parse a JSON string
 * in "data" and write member records through LocatorDataStore, group and role through UserPrefs,
 * and flags in the "LOCATOR" shared preferences. Payloads that fail that gate fall through to a
 * "plt" code handed to EmobiApiHelper. Location requests are answered with a JSON reply sent
 * through FcmSender and by starting LocationUpdatesService3, while join replies go through
 * sendFcmToServer. The two notification helpers share one channel and the same gates, and
 * onNewToken records the device's new registration token.
 */
package ar.com.garveto.emobi.locator;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.activities.MessageActivity;
import ar.com.garveto.emobi.locator.activities.MiDialogoActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import ar.com.garveto.emobi.locator.models.ConfigStore;
import ar.com.garveto.emobi.locator.models.EmobiApiHelper;
import ar.com.garveto.emobi.locator.models.FcmSender;
import ar.com.garveto.emobi.locator.models.FcmTokenManager2;
import ar.com.garveto.emobi.locator.models.LocatorDataStore;
import ar.com.garveto.emobi.locator.models.PlacesRepository;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.AuthorizedAccounts;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.services.BajarFotoService;
import ar.com.garveto.emobi.locator.viewholder.RequestDetailActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Filled from the "username" field of a tipo 3 payload's data JSON; until such a message
     * reaches this instance it stays the empty string.
     */
    String senderUsername= "";

    /**
     * Reports the device location mode as a Settings.Secure LOCATION_MODE_* value. From KitKat on
     * it reads the LOCATION_MODE setting directly; before that it infers the mode from the
     * comma-separated allowed-providers string. The tipo 2 handler compares the result with
     * LOCATION_MODE_HIGH_ACCURACY, so any other value, including the OFF default, counts there as
     * GPS not fully enabled.
     */
    public static int getLocationMode(Context context) {
        int mode = Settings.Secure.LOCATION_MODE_OFF;

        // The split by release exists because the LOCATION_MODE setting only appeared in KitKat;
        // older devices expose just the allowed-providers list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting cannot be found the exception is only printed, and the method
                // falls back to the LOCATION_MODE_OFF value it started with.
                mode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            // Older releases keep no mode setting, so the providers string is read instead; a null
            // or empty string leaves the mode at OFF.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                boolean gpsEnabled = locationProviders.contains(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationProviders.contains(LocationManager.NETWORK_PROVIDER);
                // Only the pair of providers maps to a mode: "gps,network" gives HIGH_ACCURACY,
                // while "gps" alone or "network" alone still returns OFF, because no sensor-only
                // or battery-saving mode is derived on this path.
                if (gpsEnabled && networkEnabled) {
                    mode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
                }
            }

        }
        return mode;
    }
    /**
     * Adds nothing beyond a log line after the framework's own low-memory handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory()");
    }
    /**
     * Being static, the tag is usable by onLowMemory above even though it is declared after it.
     */
    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Everything beyond these diagnostic logs runs only when the data map is non-empty. The
        // handlers below are independent if statements rather than an else-if chain, so a payload
        // is checked against every tipo in turn; a tipo 2 message, for example, passes through
        // both the owner-roster block and the general tipo 2 block. The service calls this method
        // off the main thread, so the synchronous commits and database writes below do not block
        // the UI.
        Log.d(TAG, "xccx getFrom: " + remoteMessage.getFrom());
        Log.d(TAG, "xccx getCollapseKey: " + remoteMessage.getCollapseKey());
        Log.d(TAG, "xccx getMessageId: " + remoteMessage.getMessageId());
        Log.d(TAG, "xccx getMessageType: " + remoteMessage.getMessageType());
        Log.d(TAG, "xccx getTo: " + remoteMessage.getTo());
        Log.d(TAG, "OneSignal_ xccx getData().toString(): "+ remoteMessage.getData().toString());
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "xccx remoteMessage.getData().size(): " + remoteMessage.getData().size());
        } else {
            Log.d(TAG, "xccx remoteMessage.getData().size(): " + remoteMessage.getData().size());
        }
        // Notification title and body are only logged; a payload carrying only a notification part
        // and no data takes no other action in this method.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "xccx Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "xccx Message Notification Title: " + remoteMessage.getNotification().getTitle());
        }


        // All state changes live inside this guard, so an empty data map ends processing after the
        // logs above.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "xccx Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "xccx DATA:" + remoteMessage.getData().toString());
            Log.d(TAG, "xccx Enviado por:" + remoteMessage.getData().get("user_id"));
            Log.d(TAG, "xccx email:" + remoteMessage.getData().get("email"));
            Log.d(TAG, "xccx picture:" + remoteMessage.getData().get("picture"));
            Log.d(TAG, "xccx namex:" + remoteMessage.getData().get("name"));
            // One store instance serves every write for this message. The final boolean passed to
            // its escribir methods is false for sender details and position data, and true for the
            // roster entries written by the tipo 100 and tipo 2 subtipo 200 handlers.
            LocatorDataStore locatorDataStore  = new LocatorDataStore();
            //
            // Guardo datos del emisor
            //
            if (remoteMessage.getData().get("tipo")!=null){
                // The sender's profile is cached only while the stored SituacionUsuario is "2" or
                // "3"; when the key has never been written, the "-1" default blocks the cache.
                // Join requests, tipo "1", are kept out of this step and are stored as pending
                // requests by their own handler further down.
                String situacionusuario = this.getApplication().getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("SituacionUsuario", "-1");
                if (!remoteMessage.getData().get("tipo").equalsIgnoreCase("1") ) {
                    if (situacionusuario.equalsIgnoreCase("2") || situacionusuario.equalsIgnoreCase("3")) {
                        // A payload without user_id has nobody to attach the details to, so the
                        // whole cache step is skipped; email, picture and name are each written
                        // only when present, leaving earlier stored values in place otherwise.
                        if (remoteMessage.getData().get("user_id")!= null) {
                            if (remoteMessage.getData().get("email")!= null) {
                                locatorDataStore.escribirEmail(getApplicationContext(), remoteMessage.getData().get("user_id"), remoteMessage.getData().get("email"), false);
                            }
                            if (remoteMessage.getData().get("picture")!= null) {
                                locatorDataStore.escribirPicture(getApplicationContext(), remoteMessage.getData().get("user_id"), remoteMessage.getData().get("picture"), false);
                            }
                            if (remoteMessage.getData().get("name")!= null) {
                                locatorDataStore.escribirNombre(getApplicationContext(), remoteMessage.getData().get("user_id"), remoteMessage.getData().get("name"), false);
                            }
                            //
                            // Aprovecho para bajar su token
                            //
                            try {
                                // Any message that carries its sender's current token in
                                // data.mitoken refreshes the stored token for that sender and
                                // marks it "valido". A data string that is not valid JSON is only
                                // printed here; the handlers below parse it again and report their
                                // own failure.
                                if (remoteMessage.getData().get("data") != null && remoteMessage.getData().get("tipo") != null) {
                                    JSONObject RDataContent = new JSONObject(remoteMessage.getData().get("data"));
                                    // Only the mitoken key is used from the data JSON at this
                                    // stage; the message's own handler reads the rest later.
                                    if (RDataContent.has("mitoken")) {
                                        Log.d(TAG, "xccx mitoken:" + RDataContent.getString("mitoken"));
                                        locatorDataStore.escribirTokenFCM(getApplicationContext(), remoteMessage.getData().get("user_id"), RDataContent.getString("mitoken"), false);
                                        locatorDataStore.escribirEstadoToken(getApplicationContext(), remoteMessage.getData().get("user_id"), "valido", false);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Gate for the per-tipo handlers: tipo must exist, and data must exist unless tipo is
            // "1", whose handler reads only top-level fields. A payload with tipo but no data and
            // a tipo other than "1" therefore falls to the else branch and is handled only if it
            // also carries a plt field.
            if (remoteMessage.getData().get("tipo") != null && (remoteMessage.getData().get("data") != null || remoteMessage.getData().get("tipo").equalsIgnoreCase("1"))) {
                    Log.d(TAG, "ST100 crudo" + " xccx uiopx tipo:" + remoteMessage.getData().get("tipo"));
                    Log.d(TAG, "ST100 crudo" + " xccx getData().toString()-->" + remoteMessage.getData().toString());
                    //
                    // Miembro del grupo informa nuevo token
                    //
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("4")) {
                        Log.d(TAG, "TIPO 4!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        JSONObject mainObject = null;
                        try {
                            mainObject = new JSONObject(remoteMessage.getData().get("data"));
                            Log.d(TAG, "TIPO 4 mainObject->" + mainObject.toString());
                            String subtipo = mainObject.getString("subtipo");
                            Log.d(TAG, "TIPO 4 subtipo->"+subtipo);
                            if (mainObject.getString("subtipo").equalsIgnoreCase("1")) {
                                Log.d(TAG, "Miembro informa nuevo token conNuevoToken TIPO 4 userid->" + mainObject.getString("u"));
                                Log.d(TAG, "Miembro informa nuevo token conNuevoToken TIPO 4 token->" + mainObject.getString("t"));
                                locatorDataStore.escribirTokenFCM(getApplicationContext(), mainObject.getString("u"), mainObject.getString("t"), false);
                                locatorDataStore.escribirEstadoToken(getApplicationContext(), mainObject.getString("u"), "valido", false);
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "TIPO 4 catch JSONException->" +e.toString());
                            e.printStackTrace();
                        }
                    }

                    // Tipo 3 records the sender name in senderUsername and, with subtipo "1",
                    // restarts LocatorService.
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("3")) {
                        Log.d(TAG, "TIPO 3!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!1");
                        JSONObject mainObject = null;
                        try {
                            mainObject = new JSONObject(remoteMessage.getData().get("data"));
                            // username is read before the subtipo test, so a payload lacking it
                            // throws into the catch and never restarts the service.
                            this.senderUsername = mainObject.getString("username");

                            if (mainObject.getString("subtipo").equalsIgnoreCase("1")) {
                                //
                                // Reinicio el servicio de localizacion
                                //
                                Intent locatorService = new Intent(getApplicationContext(), LocatorService.class);

                                // Stopping before starting makes the service go through a fresh
                                // create when it was running, instead of only receiving another
                                // start command on the existing instance.
                                getApplicationContext().stopService(locatorService);
                                getApplicationContext().startService(locatorService);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Tipo 100 delivers the member roster of the group named in "group", under
                    // numbered keys uid1, username1, tokenfcm1, picture1, email1, type1, subtype1
                    // and so on, with the count in "cug" and the token to reply to in tokenFCMx.
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("100")) {
                        Log.d(TAG, "RECIBO T100");
                        JSONObject mainObject = null;
                        try {
                            // The data JSON is parsed once here and then read for the group, the
                            // count and every numbered entry.
                            mainObject = new JSONObject(remoteMessage.getData().get("data"));
                            // Saco grupo viejo y pongo el nuevo
                            if (UserPrefs.getInstance().getUserType(this.getApplication().getBaseContext()).equalsIgnoreCase("owner")) {
                                Log.d(TAG, "Evito sobreescribir usuario por ser owner");
                            } else {
                                UserPrefs.getInstance().setUserGroup(this.getApplication().getBaseContext(), mainObject.getString("group"));
                                UserPrefs.getInstance().setUserSubType(this.getApplication().getBaseContext(), mainObject.getString("subtype"));
                                UserPrefs.getInstance().setUserType(this.getApplication().getBaseContext(), "user");
                                Log.d(TAG, "T100 Cantidad de usuarios grupo->" + mainObject.getString("cug"));
                                // Integer.parseInt raises NumberFormatException for a non-numeric
                                // cug; that exception type is not one the JSONException handler of
                                // this block catches.
                                int cantidadUsuarios = Integer.parseInt(mainObject.getString("cug"));
                                int cantidadUsuariosGuardado = 0;
                                Boolean traerFoto = false;
                                // Indices run from 1 to cug minus one, so cug counts one more than
                                // the entries read: with cug "4" the loop reads uid1, uid2 and
                                // uid3 and cantidadUsuariosGuardado ends at 3. A cug of "1" or
                                // less reads no entries, and every getString for a numbered key
                                // must succeed or the rest of the handler is abandoned.
                                for (int i = 1; i < cantidadUsuarios; i++) {
                                    Log.d(TAG, "T100 i->" + i);
                                    Log.d(TAG, "T100 uid->" + i + "->" + mainObject.getString("uid" + i));
                                    Log.d(TAG, "T100 username->" + i + "->" + mainObject.getString("username" + i));
                                    Log.d(TAG, "T100 tokenfcm->" + i + "->" + mainObject.getString("tokenfcm" + i));
                                    Log.d(TAG, "T100 picture->" + i + "->" + mainObject.getString("picture" + i));
                                    Log.d(TAG, "T100 email->" + i + "->" + mainObject.getString("email" + i));
                                    Log.d(TAG, "T100 type->" + i + "->" + mainObject.getString("type" + i));
                                    Log.d(TAG, "T100 subtype->" + i + "->" + mainObject.getString("subtype" + i));
                                    // The comma list is accumulated in the store rather than in
                                    // this local, which is reset every pass: the first entry
                                    // overwrites any old list, and each later one reads the stored
                                    // value back and appends to it. For uids a, b, c the stored
                                    // list goes "a", then "a,b", then "a,b,c".
                                    String listaSeparadaPorComaUsuariosGrupo = "";
                                    if (cantidadUsuariosGuardado == 0) {
                                        listaSeparadaPorComaUsuariosGrupo = mainObject.getString("uid" + i);
                                        locatorDataStore.escribirComun(this.getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo", listaSeparadaPorComaUsuariosGrupo);
                                    } else {
                                        listaSeparadaPorComaUsuariosGrupo = locatorDataStore.leerComun(this.getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo");
                                        listaSeparadaPorComaUsuariosGrupo = listaSeparadaPorComaUsuariosGrupo + "," + mainObject.getString("uid" + i);
                                        locatorDataStore.escribirComun(this.getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo", listaSeparadaPorComaUsuariosGrupo);
                                    }
                                    cantidadUsuariosGuardado = cantidadUsuariosGuardado + 1;
                                    Context context = getApplication().getBaseContext();
                                    String userId = mainObject.getString("uid" + i);
                                    //
                                    // Me aseguro que no me haya pisado el owner
                                    //
                                    if (mainObject.getString("type" + i).equalsIgnoreCase("owner")) {
                                        locatorDataStore.escribirComun(this.getApplication().getBaseContext(), "ownerDelGrupo", mainObject.getString("uid" + i));
                                    }
                                    // Every field of the entry is stored under its uid, and its
                                    // token is marked "valido" because it arrives directly in the
                                    // roster.
                                    locatorDataStore.escribirEmail(context, userId, mainObject.getString("email" + i), true);
                                    locatorDataStore.escribirPicture(context, userId, mainObject.getString("picture" + i), true);
                                    locatorDataStore.escribirType(context, userId, mainObject.getString("type" + i), true);
                                    locatorDataStore.escribirSubType(context, userId, mainObject.getString("subtype" + i), true);
                                    locatorDataStore.escribirUsername(context, userId, mainObject.getString("username" + i), true);
                                    locatorDataStore.escribirTokenFCM(context, userId, mainObject.getString("tokenfcm" + i), true);
                                    locatorDataStore.escribirEstadoToken(context, userId, "valido", true);
                                    Log.d(TAG, "a-->" + mainObject.getString("picture" + i));
                                    Log.d(TAG, "bb-->" + mainObject.getString("uid" + i));
                                    String pictureUrl = "";
                                    // Member photos are cached as <uid>.jpg in the app-private
                                    // imageDir. An existing file marks the member's photo state
                                    // "ok"; otherwise the state becomes "bajadaPendiente" and
                                    // traerFoto records that at least one download is needed.
                                    pictureUrl = mainObject.getString("uid" + i) + ".jpg";
                                    ContextWrapper cw = new ContextWrapper(context);
                                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                    File pathh = new File(directory + "/" + pictureUrl);
                                    if (pathh.exists()) {
                                        Log.w(TAG, "PhotoLoader Picasso SERVICIO imagen existe:" + directory + "/" + pictureUrl);
                                        locatorDataStore.escribirEstadoFoto(context, userId, "ok", false);
                                    } else {
                                        traerFoto = true;
                                        locatorDataStore.escribirEstadoFoto(context, userId, "bajadaPendiente", false);
                                    }
                                }
                                // After the loop the stored count equals the number of entries
                                // read, and both "AlMenos1Vez" flags are set to "si". The list
                                // read back is the one built above, or the previously stored list
                                // when the loop read no entries, and it is handed to
                                // limpiarUsuariosGuardadosNoGrupo.
                                locatorDataStore.escribirComun(getApplication().getBaseContext(), "cantidadUsuariosGrupo", Integer.toString(cantidadUsuariosGuardado));
                                locatorDataStore.escribirComun(getApplication().getBaseContext(), "bajoTokensFCMAlMenos1Vez", "si");
                                String listaSeparadaPorComaUsuariosGrupo = locatorDataStore.leerComun(getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo");
                                locatorDataStore.limpiarUsuariosGuardadosNoGrupo(getApplication().getBaseContext(), listaSeparadaPorComaUsuariosGrupo);
                                locatorDataStore.escribirComun(getApplication().getBaseContext(), "bajoGrupoAlMenos1Vez", "si");
                                // Si falta alguna foto arranco la descarga
                                if (traerFoto) {
                                    // One download service start covers every member marked
                                    // pending. From API 26 a background start must go through
                                    // startForegroundService, and the platform then expects
                                    // BajarFotoService to call startForeground shortly after.
                                    Intent bajarfoto = new Intent(getApplicationContext(), BajarFotoService.class);
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        getApplicationContext().startForegroundService(bajarfoto);
                                    } else {
                                        getApplicationContext().startService(bajarfoto);
                                    }
                                }
                                //
                                // analytics
                                //
                                JSONObject analytics = new JSONObject();
                                try {
                                    analytics.put("cantidadUsuariosGrupo", Integer.toString(cantidadUsuariosGuardado));
                                    analytics.put("listaSeparadaPorComaUsuariosGrupo", locatorDataStore.leerComun(getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo"));
                                } catch (JSONException e) {
                                }
                                com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_RX_T100_ST200", analytics);
                                // The reply carries subtipo "2", this device's current token read
                                // from FcmTokenManager2 under "tokenActual", and an empty msg. It
                                // is sent after the welcome notification, through sendFcmToServer,
                                // addressed to the token in tokenFCMx.
                                JSONObject content = new JSONObject();
                                try {
                                    content.put("subtipo", "2");
                                    FcmTokenManager2 fcmTokenManager2 = new FcmTokenManager2();
                                    String tokenactual = fcmTokenManager2.getPref(this.getApplication().getBaseContext(), "tokenActual");
                                    content.put("mitoken", tokenactual);
                                    content.put("msg", "");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                com.amplitude.api.Amplitude.getInstance().logEvent("MyFirebaseMessaging_Rx_Welcome_to_my_group");
                                // The welcome title is the sender's top-level name followed by a
                                // colon, or a single space when no name was sent, so the
                                // notification always has a non-empty title.
                                if (remoteMessage.getData().get("name") == null) {
                                    sendNotification2(" ", this.getResources().getString(R.string.welcome_to_my_group));
                                } else {
                                    sendNotification2( remoteMessage.getData().get("name") + ":", this.getResources().getString(R.string.welcome_to_my_group));
                                }
                                //
                                // Esto avisa al owner que quiero unirme al grupo
                                //
                                this.sendFcmToServer(mainObject.getString("tokenFCMx"), content.toString());

                                //
                                // Mientras estamos aca escribo foto del usuario en fbdb
                                //
                                if (UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()).equalsIgnoreCase("nogroup")) {
                                } else {
                                    // The own profile picture is written to
                                    // groups/<group>/<uid>/picture only when the URL from
                                    // getPhotoUrl differs, ignoring case, from the one stored
                                    // locally for this user. The group here is the one just taken
                                    // from the payload, and the literal "nogroup" skips the sync
                                    // entirely.
                                    String pictureUrl = getPhotoUrl(FirebaseAuth.getInstance());
                                    String fotovieja = locatorDataStore.leerPicture(getApplication().getBaseContext(), UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));
                                    if (fotovieja.equalsIgnoreCase(pictureUrl)) {
                                        // Logueo ok sin hacer put en firebase porque no cambio
                                        com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_NO_EscribeFotoOK");
                                    } else {
                                        JSONObject analytics2 = new JSONObject();
                                        try {
                                            analytics2.put("vieja", locatorDataStore.leerPicture(getApplication().getBaseContext(), UserPrefs.getInstance().getUserId(getApplication().getBaseContext())));
                                            analytics2.put("nueva", pictureUrl);
                                        } catch (JSONException e) {
                                        }
                                        com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_FBDBW_EscribeFotoOK", analytics2);
                                        // The path is built from the group and user id held in
                                        // UserPrefs at the moment of the write.
                                        DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                                                .child("groups")
                                                .child(UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()))
                                                .child(UserPrefs.getInstance().getUserId(getApplication().getBaseContext()))
                                                .child("picture");
                                        // The write is asynchronous; its result is only logged and
                                        // the locally stored picture is not updated here, so the
                                        // same comparison runs again on the next such message.
                                        userRef.setValue(pictureUrl, new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                                                if (databaseError != null) {
                                                    Log.d("MyFirebaseMsgService", "PRUEBAescritura Data could not be saved " + databaseError.getMessage());
                                                } else {
                                                    Log.d("MyFirebaseMsgService", "PRUEBAescritura Data saved successfully.");
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON failure stops the handler where it happened; writes, services
                            // and notifications already done before that point stay in effect.
                            Log.d(TAG, "T100 exception->" +e.toString());
                        }
                    }
                    //
                    // TIPO 2 ST200 FCM enviado por owner cuando hay cambios en el grupo
                    //
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("2")) {
                        // Tipo 2 with subtipo "200" is a roster refresh accepted only when user_id
                        // equals the ownerDelGrupo stored by the tipo 100 handler; every tipo 2
                        // message, accepted or not, also reaches the general tipo 2 block below,
                        // which parses the same data again.
                        Log.d(TAG, "RECIBO T2 ST200 FCM enviado por owner cuando hay cambios en el grupo");
                        try {
                            //
                            // Solo acepto cambios enviados por el owner del grupo
                            //
                            String idownerdelgrupo = locatorDataStore.leerComun(this.getApplication().getBaseContext(), "ownerDelGrupo");
                            // The subtipo test comes before the sender check, so a tipo 2 message
                            // with any other subtipo never touches the roster here.
                            JSONObject mainObject = new JSONObject(remoteMessage.getData().get("data"));
                            if (mainObject.getString("subtipo").equalsIgnoreCase("200")) {
                                if (remoteMessage.getData().get("user_id").equalsIgnoreCase(idownerdelgrupo)) {
                                    // A device that is itself the owner never applies a refresh to
                                    // its own data, mirroring the tipo 100 guard.
                                    if (UserPrefs.getInstance().getUserType(this.getApplication().getBaseContext()).equalsIgnoreCase("owner")) {
                                        Log.d(TAG, "T2 ST200 Evito sobreescribir usuario por ser owner");
                                    } else {
                                        Log.d(TAG, "T2 ST200 Cantidad de usuarios grupo->" + mainObject.getString("cug"));
                                        int cantidadUsuarios = Integer.parseInt(mainObject.getString("cug"));
                                        // Unlike the tipo 100 loop, this list local is kept across
                                        // iterations, so after the loop it holds the same value as
                                        // the store and is logged to analytics directly.
                                        String listaSeparadaPorComaUsuariosGrupo = "";
                                        int cantidadUsuariosGuardado = 0;
                                        Boolean traerFoto = false;
                                        // Same numbered-key loop and cug arithmetic as tipo 100,
                                        // except that ownerDelGrupo is not rewritten here, so the
                                        // accepted sender stays whatever the last roster stored.
                                        for (int i = 1; i < cantidadUsuarios; i++) {
                                            Log.d(TAG, "T2 ST200 i->" + i);
                                            Log.d(TAG, "T2 ST200 uid->" + i + "->" + mainObject.getString("uid" + i));
                                            Log.d(TAG, "T2 ST200 username->" + i + "->" + mainObject.getString("username" + i));
                                            Log.d(TAG, "T2 ST200 tokenfcm->" + i + "->" + mainObject.getString("tokenfcm" + i));
                                            Log.d(TAG, "T2 ST200 picture->" + i + "->" + mainObject.getString("picture" + i));
                                            Log.d(TAG, "T2 ST200 email->" + i + "->" + mainObject.getString("email" + i));
                                            Log.d(TAG, "T2 ST200 type->" + i + "->" + mainObject.getString("type" + i));
                                            Log.d(TAG, "T2 ST200 subtype->" + i + "->" + mainObject.getString("subtype" + i));
                                            if (cantidadUsuariosGuardado == 0) {
                                                listaSeparadaPorComaUsuariosGrupo = mainObject.getString("uid" + i);
                                                locatorDataStore.escribirComun(this.getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo", listaSeparadaPorComaUsuariosGrupo);
                                            } else {
                                                listaSeparadaPorComaUsuariosGrupo = locatorDataStore.leerComun(this.getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo");
                                                listaSeparadaPorComaUsuariosGrupo = listaSeparadaPorComaUsuariosGrupo + "," + mainObject.getString("uid" + i);
                                                locatorDataStore.escribirComun(this.getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo", listaSeparadaPorComaUsuariosGrupo);
                                            }
                                            cantidadUsuariosGuardado = cantidadUsuariosGuardado + 1;
                                            Context context = getApplication().getBaseContext();
                                            String userId = mainObject.getString("uid" + i);
                                            locatorDataStore.escribirEmail(context, userId, mainObject.getString("email" + i), true);
                                            locatorDataStore.escribirPicture(context, userId, mainObject.getString("picture" + i), true);
                                            locatorDataStore.escribirType(context, userId, mainObject.getString("type" + i), true);
                                            locatorDataStore.escribirSubType(context, userId, mainObject.getString("subtype" + i), true);
                                            locatorDataStore.escribirUsername(context, userId, mainObject.getString("username" + i), true);
                                            locatorDataStore.escribirTokenFCM(context, userId, mainObject.getString("tokenfcm" + i), true);
                                            locatorDataStore.escribirEstadoToken(context, userId, "valido", true);
                                            Log.d(TAG, "T2 ST200 a-->" + mainObject.getString("picture" + i));
                                            Log.d(TAG, "T2 ST200 bb-->" + mainObject.getString("uid" + i));
                                            String pictureUrl = "";
                                            pictureUrl = mainObject.getString("uid" + i) + ".jpg";
                                            ContextWrapper cw = new ContextWrapper(context);
                                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                            File pathh = new File(directory + "/" + pictureUrl);
                                            // Photo presence is checked exactly as in tipo 100;
                                            // only members without a cached file are queued for
                                            // download.
                                            if (pathh.exists()) {
                                                Log.w(TAG, "T2 ST200 PhotoLoader Picasso SERVICIO imagen existe:" + directory + "/" + pictureUrl);
                                                locatorDataStore.escribirEstadoFoto(context, userId, "ok", false);
                                            } else {
                                                traerFoto = true;
                                                locatorDataStore.escribirEstadoFoto(context, userId, "bajadaPendiente", false);
                                            }
                                        }
                                        // Post-loop bookkeeping repeats tipo 100: count, flags,
                                        // pruning list and, when any photo is missing, one
                                        // BajarFotoService start. No welcome notification, reply
                                        // or picture sync happens for a refresh.
                                        locatorDataStore.escribirComun(getApplication().getBaseContext(), "cantidadUsuariosGrupo", Integer.toString(cantidadUsuariosGuardado));
                                        locatorDataStore.escribirComun(getApplication().getBaseContext(), "bajoTokensFCMAlMenos1Vez", "si");
                                        String listaSeparadaPorComaUsuariosGrupoNueva = locatorDataStore.leerComun(getApplication().getBaseContext(), "listaSeparadaPorComaUsuariosGrupo");
                                        locatorDataStore.limpiarUsuariosGuardadosNoGrupo(getApplication().getBaseContext(), listaSeparadaPorComaUsuariosGrupoNueva);
                                        locatorDataStore.escribirComun(getApplication().getBaseContext(), "bajoGrupoAlMenos1Vez", "si");
                                        // Si falta alguna foto arranco la descarga
                                        if (traerFoto) {
                                            Intent bajarfoto = new Intent(getApplicationContext(), BajarFotoService.class);
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                getApplicationContext().startForegroundService(bajarfoto);
                                            } else {
                                                getApplicationContext().startService(bajarfoto);
                                            }
                                        }
                                        //
                                        // analytics
                                        //
                                        JSONObject analytics = new JSONObject();
                                        try {
                                            analytics.put("cantidadUsuariosGrupo", Integer.toString(cantidadUsuariosGuardado));
                                            analytics.put("listaSeparadaPorComaUsuariosGrupo", listaSeparadaPorComaUsuariosGrupo);
                                        } catch (JSONException e) {
                                        }
                                        // The event name differs from the tipo 100 one, which
                                        // separates first rosters from owner refreshes in the
                                        // analytics.
                                        com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_RX_T100_STna", analytics);

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "T2 ST200 exception->" +e.toString());
                        }
                    }
                    //
                    // TIPO 444
                    //
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("444")) {
                        // Tipo 444 reads its fields from the top-level payload: "idc" is expected,
                        // and "t" and "m" are optional title and message. The notification appears
                        // only when both t and m are present, while sendSondeo is called with idc
                        // and "444" in every case; the gate above still requires a data field even
                        // though this handler only logs it.
                        Log.d(TAG, "emobi.java TIPO 444 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        Log.d(TAG, "emobi.java DATA 444 :"+remoteMessage.getData().get("data"));
                        JSONObject analytics = new JSONObject();
                        try {
                            analytics.put("idc", remoteMessage.getData().get("idc").toString());
                            if (remoteMessage.getData().get("t")!=null) {
                                Log.d(TAG, "emobi.java t:" + remoteMessage.getData().get("t"));
                                analytics.put("t", remoteMessage.getData().get("t"));
                            }else{
                                Log.d(TAG, "emobi.java t:NULL");
                            }
                            if (remoteMessage.getData().get("m")!=null) {
                                Log.d(TAG, "emobi.java m:" + remoteMessage.getData().get("m"));
                                analytics.put("m", remoteMessage.getData().get("m"));
                            }else{
                                Log.d(TAG, "emobi.java m:NULL");
                            }
                        } catch (JSONException e) {
                        }
                        if (remoteMessage.getData().get("t")!=null&&remoteMessage.getData().get("m")!=null) {
                            // The RX_444 event is logged only together with the notification; a
                            // payload without t or m still triggers sendSondeo but logs no event.
                            com.amplitude.api.Amplitude.getInstance().logEvent("RX_444", analytics);
                            Log.d(TAG, "emobi.java Muestro notificación");
                            sendNotification2(remoteMessage.getData().get("t"), remoteMessage.getData().get("m") );
                        }
                        EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                        emobiApiHelper.sendSondeo(
                                getApplicationContext(),
                                remoteMessage.getData().get("idc").toString(),
                                "444");
                        Log.d(TAG, "emobi.java FIN 444 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    }
                    //
                    // TIPO 2
                    //
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("2")) {
                        // General tipo 2 handler: the data JSON's subtipo selects among
                        // independent branches, and after them the energy, location-sharing and
                        // alarm steps run for every tipo 2 message that parsed this far, whatever
                        // its subtipo. A JSONException anywhere, including an absent subtipo,
                        // skips all remaining steps.
                        Log.d(TAG, "TIPO 2!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!1");
                        Log.d(TAG, "DATA:" + remoteMessage.getData().get("data"));
                        try {
                            JSONObject mainObject = new JSONObject(remoteMessage.getData().get("data"));
                            // Subtipo 22 shows its mensaje as both title and body of the
                            // notification.
                            if (mainObject.getString("subtipo").equalsIgnoreCase("22")) {
                                Log.d(TAG, "LOWBATTERY Recibo mensaje Tipo 2 SUBTIPO 22 ");
                                this.sendNotification2(mainObject.getString("mensaje"), mainObject.getString("mensaje"));
                            }
                            // Subtipo 222 carries a member's reported position and device state. A
                            // notification is posted only while the stored "background" flag is
                            // true; in every case the values are cached for the sender and
                            // broadcast to the map screen.
                            if (mainObject.getString("subtipo").equalsIgnoreCase("222")) {
                                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                                // background defaults to false, so with no stored flag this branch
                                // posts no notification.
                                Boolean enBackground = sharedPref.getBoolean("background", false);

                                Log.d(TAG, "MapFragment Refrescar noti8 RX Tipo 2 SUBTIPO 222 -->" + mainObject.getString("mensaje"));
                                Log.d(TAG, "MapFragment Refrescar TODO-->" + mainObject.toString());
                                if (enBackground) {
                                    Log.d(TAG, "noti8 Refrescar  ESTOY EN BACKGROUND llamo a noti");
                                    this.sendNotification2(mainObject.getString("mensaje"), mainObject.getString("mensaje"));
                                }
                                //
                                // logueo RX_222-->cuando me piden una ubicacion.
                                //
                                JSONObject analytics = new JSONObject();
                                // org.json getString throws for an absent key instead of returning
                                // null, so a payload lacking idRefresco, acu, marca, modelo,
                                // ultimoUso or whiteListed jumps to the empty catch; the fields
                                // and member writes after that key are skipped, and RX_222 is
                                // still logged with whatever was gathered.
                                try {
                                    analytics.put("useridEmisor", remoteMessage.getData().get("user_id"));
                                    analytics.put("useridReceptor", UserPrefs.getInstance().getUserId(getApplicationContext()));
                                    analytics.put("background", enBackground.toString());
                                    if (mainObject.getString("idRefresco") != null) {
                                        analytics.put("idRefresco", mainObject.getString("idRefresco"));
                                    } else {
                                        analytics.put("idRefresco", "null");
                                    }
                                    String bate = "";
                                    String acu = "";
                                    String vel = "";
                                    // acu may pack several readings separated by semicolons. With
                                    // four parts, "12;80;3;x" gives acu 12, bate 80 and vel 3;
                                    // with any other count only the first two are used, so "12;80"
                                    // gives acu 12 and bate 80. acu is reassigned last because
                                    // bate and vel are taken from the original packed string.
                                    if (mainObject.getString("acu") != null) {
                                        acu = mainObject.getString("acu");
                                    }
                                    // tengo q separarlos por ; en bate acu y vel
                                    if (acu.contains(";")) {
                                        if (acu.split(";") != null) {
                                            if (acu.split(";").length == 4) {
                                                bate = acu.split(";")[1];
                                                vel = acu.split(";")[2];
                                                acu = acu.split(";")[0];
                                            } else {
                                                bate = acu.split(";")[1];
                                                acu = acu.split(";")[0];
                                            }
                                        }
                                    }
                                    // bate and vel stay empty strings when acu carried no
                                    // semicolon.
                                    analytics.put("bate", bate);
                                    analytics.put("acu", acu);
                                    analytics.put("vel", vel);
                                    // pongo la marca, modelo y ultimo uso que me mostraron
                                    if (mainObject.getString("marca") != null) {
                                        analytics.put("marca", mainObject.getString("marca"));
                                        locatorDataStore.setMemberBrand(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("marca"), false);
                                    } else {
                                        analytics.put("marca", "no informa");
                                    }
                                    if (mainObject.getString("modelo") != null) {

                                        analytics.put("modelo", mainObject.getString("modelo"));

                                        locatorDataStore.setMemberModel(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("modelo"), false);
                                    } else {
                                        analytics.put("modelo", "no informa");
                                    }
                                    if (mainObject.getString("ultimoUso") != null) {
                                        analytics.put("ultimoUso", mainObject.getString("ultimoUso"));
                                        locatorDataStore.setMemberLastUse(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("ultimoUso"), false);
                                    } else {
                                        analytics.put("ultimoUso", "no informa");
                                    }
                                    if (mainObject.getString("whiteListed") != null) {
                                        analytics.put("whiteListed", mainObject.getString("whiteListed"));
                                        locatorDataStore.setMemberWhiteListed(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("whiteListed"), false);
                                    } else {
                                        analytics.put("whiteListed", "no informa");
                                    }
                                    // The receiving device's own group is added last, so an
                                    // earlier absent key leaves it out of the event.
                                    analytics.put("grupo", UserPrefs.getInstance().getUserGroup(getApplicationContext()));
                                } catch (JSONException e) {
                                }

                                com.amplitude.api.Amplitude.getInstance().logEvent("RX_222", analytics);
                                Log.d(TAG, "xccx mensaje:" + mainObject.getString("mensaje"));
                                // The time field is parsed as epoch milliseconds only to log a
                                // readable date; a non-numeric value is silently ignored.
                                if (mainObject.has("username")) {
                                    Log.d(TAG, "xccx username:" + mainObject.getString("username"));
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Calendar calendar = Calendar.getInstance();
                                    try {
                                        calendar.setTimeInMillis(Long.parseLong(mainObject.getString("time")));
                                        Log.d(TAG, "xccx date:" + formatter.format(calendar.getTime()));
                                    } catch (NumberFormatException e) {
                                    }
                                }
                                // A local broadcast on the "intentMap" action reaches only
                                // receivers registered in this process. When aux is present the
                                // extras carry username, position, accuracy, speed, time and
                                // sender id; without aux the position and username are the
                                // placeholder "noInformada" and no position is stored.
                                Intent intent = new Intent("intentMap");

                                // has guards only aux; the other extras in this branch use
                                // getString, so a payload with aux but no lat, lng, acu, vel or
                                // time throws to the outer catch before the broadcast is sent.
                                if (mainObject.has("aux")) {
                                    if (mainObject.getString("aux") != null) {
                                        intent.putExtra("aux", mainObject.getString("aux"));
                                    } else {
                                        intent.putExtra("aux", "esNull");
                                    }
                                    intent.putExtra("username", mainObject.getString("username"));
                                    intent.putExtra("lat", mainObject.getString("lat"));
                                    intent.putExtra("lng", mainObject.getString("lng"));
                                    intent.putExtra("acu", mainObject.getString("acu"));
                                    intent.putExtra("vel", mainObject.getString("vel"));
                                    intent.putExtra("time", mainObject.getString("time"));
                                    intent.putExtra("user_id", remoteMessage.getData().get("user_id"));
                                    // emisor is "Refrescar" in both branches of subtipo 222, while
                                    // the 333 branch uses "RefrescarACK", letting receivers tell
                                    // the two apart.
                                    intent.putExtra("emisor", "Refrescar");
                                    //
                                    // guardo idrefresco
                                    //
                                    if (mainObject.has("idRefresco")) {
                                        if (mainObject.getString("idRefresco") != null) {
                                            Log.d(TAG, "xccx idRefresco:" + mainObject.getString("idRefresco") + "-->" + remoteMessage.getData().get("user_id"));
                                            locatorDataStore.setMemberRefreshId(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("idRefresco"), false);
                                        } else {
                                            Log.d(TAG, "xccx idRefresco:NULL-->" + remoteMessage.getData().get("user_id"));
                                            locatorDataStore.setMemberRefreshId(getApplicationContext(), remoteMessage.getData().get("user_id"), "noInformado", false);
                                        }
                                    } else {
                                        Log.d(TAG, "xccx idRefresco:NO informado-->" + remoteMessage.getData().get("user_id"));
                                        locatorDataStore.setMemberRefreshId(getApplicationContext(), remoteMessage.getData().get("user_id"), "noInformado", false);
                                    }

                                    //
                                    // aprovecho para guardar la ultima posición
                                    //
                                    locatorDataStore.escribirLng(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("lng"), false);
                                    // The reported position, accuracy and timestamp become the
                                    // sender's last known position in the store; this happens only
                                    // in the aux branch.
                                    locatorDataStore.escribirLat(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("lat"), false);
                                    locatorDataStore.escribirAcu(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("acu"), false);
                                    locatorDataStore.escribirdatePosition(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("time"), false);
                                } else {
                                    Log.d(TAG, "MapFragment Refrescar HAS NOT AUX");
                                    intent.putExtra("aux", "noInformada");
                                    intent.putExtra("user_id", remoteMessage.getData().get("user_id"));
                                    intent.putExtra("username", "noInformada");
                                    intent.putExtra("lat", "noInformada");

                                    intent.putExtra("lng", "noInformada");
                                    intent.putExtra("emisor", "Refrescar");

                                }

                                // condicion, energia, geo and geoe follow one pattern: the value
                                // is both added to the broadcast and stored for the sender, and
                                // "noInformada" is written when the key is absent, so an older
                                // value is replaced rather than kept.
                                if (mainObject.has("condicion")) {
                                    if (mainObject.getString("condicion") != null) {
                                        intent.putExtra("condicion", mainObject.getString("condicion"));
                                        locatorDataStore.escribirCondicion(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("condicion"), false);

                                    } else {
                                        intent.putExtra("condicion", "esNull");
                                        locatorDataStore.escribirCondicion(getApplicationContext(), remoteMessage.getData().get("user_id"), "esNull", false);
                                    }
                                } else {
                                    intent.putExtra("condicion", "noInformada");
                                    locatorDataStore.escribirCondicion(getApplicationContext(), remoteMessage.getData().get("user_id"), "noInformada", false);
                                }
                                if (mainObject.has("energia")) {
                                    if (mainObject.getString("energia") != null) {
                                        intent.putExtra("energia", mainObject.getString("energia"));
                                        locatorDataStore.escribirEnergia(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("energia"), false);
                                    } else {
                                        intent.putExtra("energia", "esNull");
                                        locatorDataStore.escribirEnergia(getApplicationContext(), remoteMessage.getData().get("user_id"), "esNull", false);
                                    }
                                } else {
                                    intent.putExtra("energia", "noInformada");
                                    locatorDataStore.escribirEnergia(getApplicationContext(), remoteMessage.getData().get("user_id"), "noInformada", false);
                                }
                                if (mainObject.has("geo")) {
                                    if (mainObject.getString("geo") != null) {
                                        intent.putExtra("geo", mainObject.getString("geo"));
                                        locatorDataStore.escribirGeovallaActual(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("geo"), false);
                                    } else {
                                        intent.putExtra("geo", "esNull");
                                        locatorDataStore.escribirGeovallaActual(getApplicationContext(), remoteMessage.getData().get("user_id"), "esNull", false);
                                    }
                                } else {
                                    intent.putExtra("geo", "noInformada");
                                    locatorDataStore.escribirGeovallaActual(getApplicationContext(), remoteMessage.getData().get("user_id"), "noInformada", false);
                                }
                                if (mainObject.has("geoe")) {
                                    if (mainObject.getString("geoe") != null) {
                                        intent.putExtra("geoe", mainObject.getString("geoe") );
                                        locatorDataStore.escribirGeovallaActualEstado(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("geoe"), false);
                                    } else {
                                        intent.putExtra("geoe", "esNull");
                                        locatorDataStore.escribirGeovallaActualEstado(getApplicationContext(), remoteMessage.getData().get("user_id"), "esNull", false);
                                    }
                                } else {
                                    intent.putExtra("geoe", "noInformada");
                                    locatorDataStore.escribirGeovallaActualEstado(getApplicationContext(), remoteMessage.getData().get("user_id"), "noInformada", false);
                                }

                                intent.putExtra("mensaje", mainObject.getString("mensaje"));
                                // The broadcast is sent after all the store writes above have been
                                // issued.
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            }
                            // Subtipo 333 matches the subtipo written into the reply built by the
                            // subtipo 3 branch below; it is logged and rebroadcast with emisor
                            // "RefrescarACK". The intent extras use getString outside the inner
                            // try, so a payload lacking username, aux, lat, lng, time or mensaje
                            // ends the whole tipo 2 handler in the outer catch, skipping the later
                            // energy and alarm steps.
                            if (mainObject.getString("subtipo").equalsIgnoreCase("333")) {
                                Log.d(TAG, "Refrescar noti8 RX Tipo 2 SUBTIPO 333 -->" + mainObject.getString("mensaje"));
                                Log.d(TAG, "xccx Enviado por:" + remoteMessage.getData().get("user_id"));
                                Log.d(TAG, "xccx mensaje:" + mainObject.getString("mensaje"));
                                if (mainObject.has("username")) {
                                    Log.d(TAG, "xccx username:" + mainObject.getString("username"));
                                }
                                // Same analytics and member-state caching as subtipo 222, without
                                // the packed acu split.
                                JSONObject analytics = new JSONObject();
                                try {
                                    analytics.put("useridEmisor", remoteMessage.getData().get("user_id"));
                                    analytics.put("useridReceptor", UserPrefs.getInstance().getUserId(getApplicationContext()));
                                    if (mainObject.getString("idRefresco") != null) {
                                        analytics.put("idRefresco", mainObject.getString("idRefresco"));
                                    } else {
                                        analytics.put("idRefresco", "null");
                                    }

                                    // pongo la marca, modelo y ultimo uso que me mostraron
                                    if (mainObject.getString("marca") != null) {
                                        analytics.put("marca", mainObject.getString("marca"));
                                        locatorDataStore.setMemberBrand(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("marca"), false);
                                    } else {
                                        analytics.put("marca", "no informa");
                                    }
                                    if (mainObject.getString("modelo") != null) {

                                        analytics.put("modelo", mainObject.getString("modelo"));

                                        locatorDataStore.setMemberModel(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("modelo"), false);
                                    } else {
                                        analytics.put("modelo", "no informa");
                                    }
                                    if (mainObject.getString("ultimoUso") != null) {
                                        analytics.put("ultimoUso", mainObject.getString("ultimoUso"));
                                        locatorDataStore.setMemberLastUse(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("ultimoUso"), false);
                                    } else {
                                        analytics.put("ultimoUso", "no informa");
                                    }
                                    if (mainObject.getString("whiteListed") != null) {
                                        analytics.put("whiteListed", mainObject.getString("whiteListed"));
                                        locatorDataStore.setMemberWhiteListed(getApplicationContext(), remoteMessage.getData().get("user_id"), mainObject.getString("whiteListed"), false);
                                    } else {
                                        analytics.put("whiteListed", "no informa");
                                    }
                                    analytics.put("grupo", UserPrefs.getInstance().getUserGroup(getApplicationContext()));
                                } catch (JSONException e) {
                                }

                                com.amplitude.api.Amplitude.getInstance().logEvent("RX_333", analytics);
                                // The ack broadcast has no acu, vel, condicion, energia, geo or
                                // geoe extras, and its position values are not written to the
                                // store.
                                Intent intent = new Intent("intentMap");
                                intent.putExtra("user_id", remoteMessage.getData().get("user_id"));
                                intent.putExtra("username", mainObject.getString("username"));
                                intent.putExtra("aux", mainObject.getString("aux"));
                                intent.putExtra("lat", mainObject.getString("lat"));
                                intent.putExtra("lng", mainObject.getString("lng"));
                                intent.putExtra("time", mainObject.getString("time"));
                                intent.putExtra("emisor", "RefrescarACK");
                                intent.putExtra("mensaje", mainObject.getString("mensaje"));
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                            }

                            // Subtipo 5 hands off to PlacesRepository to sync places and start its
                            // service.
                            if (mainObject.getString("subtipo").equalsIgnoreCase("5")) {
                                PlacesRepository placesRepository = new PlacesRepository();
                                placesRepository.syncPlacesAndStartService(getApplicationContext());

                            }
                            // Subtipo 88 does nothing in its own branch, but the message still
                            // runs the energy and location-sharing steps below.
                            if (mainObject.getString("subtipo").equalsIgnoreCase("88")) {
                                Log.d(TAG, "DUMMY MESSAGE");
                            }
                            //
                            // Msg de chat: llegan y los guardo en el chat
                            //
                            if (mainObject.getString("subtipo").equalsIgnoreCase("99")) {
                                // Chat messages carry a counter "c" compared against the stored
                                // ultimoChat, default "0". Messages whose user_id equals this
                                // device's own user id are ignored. A larger c notifies, so c 120
                                // against ultimoChat 100 alerts while c 90 is stored silently; the
                                // alert is also suppressed while estoyEnChat is true. Either way a
                                // message from another user is inserted into the chat database.
                                Log.d(TAG, "CHAT");
                                String ultimochat = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("ultimoChat", "0");
                                Long ultimochatlong = Long.valueOf(ultimochat);
                                if (!UserPrefs.getInstance().getUserId(getApplicationContext()).equalsIgnoreCase(remoteMessage.getData().get("user_id"))) {
                                    // Both sides are parsed as longs, so the comparison is
                                    // numeric: "120" beats "100" even though both arrive as
                                    // strings.
                                    if (Long.valueOf(mainObject.getString("c")) > ultimochatlong) {
                                        Log.d(TAG, "CHAT lo que vino:" + mainObject.getString("c") + " es mayor que" + ultimochat + " notifico");

                                        // estoyEnChat defaults to false, so popup and notification
                                        // are shown unless the flag has been set.
                                        if (!Boolean.valueOf(getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("estoyEnChat", false))) {
                                            this.showPopupAndNotify(this.getString(R.string.mensaje_de) + " " + mainObject.getString("username"), mainObject.getString("m"));
                                        }


                                    } else {
                                        Log.d(TAG, "CHAT lo que vino:" + mainObject.getString("c") + " es menor que" + ultimochat + " NO notifico");
                                    }
                                    // Each user has its own chat database named DBChat_ plus the
                                    // user id, version 1. The insert binds c as the timestamp, the
                                    // sender id as remitente and the text as mensaje, fills
                                    // destino and the ten spare columns with empty strings, then
                                    // closes the database and broadcasts "nuevoMensaje" on
                                    // "intentChat".
                                    MessageDatabaseHelper dbHelper = new MessageDatabaseHelper(this, "DBChat_" + UserPrefs.getInstance().getUserId(getApplicationContext()), null, 1);
                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                    if (db != null) {
                                        String m = mainObject.getString("m");
                                        String emisor = remoteMessage.getData().get("user_id");
                                        db.execSQL("INSERT INTO Mensajes (timestamp,remitente,destino,mensaje,a,b,c,d,e,f,g,h,i,j) VALUES (?,?,'',?,'','','','','','','','','','')",
                                                new Object[]{Long.valueOf(mainObject.getString("c")), String.valueOf(emisor), m});
                                        db.close();
                                        Intent intentChat = new Intent("intentChat");
                                        intentChat.putExtra("emisor", "nuevoMensaje");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentChat);
                                    }

                                }
                            }
                            //
                            // ALTA DE CUENTA
                            //
                            if (mainObject.getString("subtipo").equalsIgnoreCase("1")) {
                                // Subtipo 1 runs the same join steps as tipo 100 without a roster:
                                // an owner is left alone, while any other device takes the
                                // payload's group and subtype, becomes "user", gets the welcome
                                // notification, replies with its token to tokenFCMx and syncs its
                                // picture.
                                if (UserPrefs.getInstance().getUserType(this.getApplication().getBaseContext()).equalsIgnoreCase("owner")) {
                                    Log.d(TAG, "Evito sobreescribir usuario por ser owner");
                                } else {
                                    UserPrefs.getInstance().setUserGroup(this.getApplication().getBaseContext(), mainObject.getString("group"));
                                    UserPrefs.getInstance().setUserSubType(this.getApplication().getBaseContext(), mainObject.getString("subtype"));
                                    UserPrefs.getInstance().setUserType(this.getApplication().getBaseContext(), "user");
                                    JSONObject content = new JSONObject();
                                    try {
                                        content.put("subtipo", "2");
                                        FcmTokenManager2 fcmTokenManager2 = new FcmTokenManager2();
                                        String tokenactual = fcmTokenManager2.getPref(this.getApplication().getBaseContext(), "tokenActual");
                                        content.put("mitoken", tokenactual);
                                        content.put("msg", "");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    com.amplitude.api.Amplitude.getInstance().logEvent("MyFirebaseMessaging_Rx_Welcome_to_my_group");
                                    if (remoteMessage.getData().get("name") == null) {
                                        sendNotification2(" ", this.getResources().getString(R.string.welcome_to_my_group));
                                    } else {
                                        sendNotification2( remoteMessage.getData().get("name") + ":", this.getResources().getString(R.string.welcome_to_my_group));
                                    }
                                    //
                                    // Esto avisa al owner que quiero unirme al grupo
                                    //
                                    this.sendFcmToServer(mainObject.getString("tokenFCMx"), content.toString());

                                    //
                                    // Mientras estamos aca escribo foto del usuario en fbdb
                                    //
                                    if (UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()).equalsIgnoreCase("nogroup")) {
                                    } else {
                                        String pictureUrl = getPhotoUrl(FirebaseAuth.getInstance());
                                        String fotovieja = locatorDataStore.leerPicture(getApplication().getBaseContext(), UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));
                                        if (fotovieja.equalsIgnoreCase(pictureUrl)) {
                                            // Logueo ok sin hacer put en firebase porque no cambio
                                            com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_NO_EscribeFotoOK");
                                        } else {
                                            JSONObject analytics = new JSONObject();
                                            try {
                                                analytics.put("vieja", locatorDataStore.leerPicture(getApplication().getBaseContext(), UserPrefs.getInstance().getUserId(getApplication().getBaseContext())));
                                                analytics.put("nueva", pictureUrl);
                                            } catch (JSONException e) {
                                            }
                                            com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_FBDBW_EscribeFotoOK", analytics);
                                            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                                                    .child("groups")
                                                    .child(UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()))
                                                    .child(UserPrefs.getInstance().getUserId(getApplication().getBaseContext()))
                                                    .child("picture");
                                            userRef.setValue(pictureUrl, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                                                    if (databaseError != null) {
                                                        Log.d("MyFirebaseMsgService", "PRUEBAescritura Data could not be saved " + databaseError.getMessage());
                                                    } else {
                                                        Log.d("MyFirebaseMsgService", "PRUEBAescritura Data saved successfully.");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            //
                            // ALTA DE CUENTA XXXX
                            //
                            if (mainObject.getString("subtipo").equalsIgnoreCase("1XXXX")) {
                                // The subtipo compared here is the literal string "1XXXX"; the
                                // join steps are the same as for subtipo 1.
                                if (UserPrefs.getInstance().getUserType(this.getApplication().getBaseContext()).equalsIgnoreCase("owner")) {
                                    Log.d(TAG, "Evito sobreescribir usuario por ser owner");
                                } else {
                                    UserPrefs.getInstance().setUserGroup(this.getApplication().getBaseContext(), mainObject.getString("group"));
                                    UserPrefs.getInstance().setUserSubType(this.getApplication().getBaseContext(), mainObject.getString("subtype"));
                                    UserPrefs.getInstance().setUserType(this.getApplication().getBaseContext(), "user");
                                    SharedPreferences pref = this.getApplication().getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                                    long cantidadUsuariosGrupo = pref.getLong("cantidadUsuariosGrupo", -1);
                                    JSONObject content = new JSONObject();
                                    try {
                                        content.put("subtipo", "2");
                                        FcmTokenManager2 fcmTokenManager2 = new FcmTokenManager2();
                                        String tokenactual = fcmTokenManager2.getPref(this.getApplication().getBaseContext(), "tokenActual");
                                        content.put("mitoken", tokenactual);
                                        content.put("msg", "");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    com.amplitude.api.Amplitude.getInstance().logEvent("MyFirebaseMessaging_Rx_Welcome_to_my_group");
                                    if (remoteMessage.getData().get("name") == null) {
                                        sendNotification2(" ", this.getResources().getString(R.string.welcome_to_my_group));
                                    } else {
                                        sendNotification2( remoteMessage.getData().get("name") + ":", this.getResources().getString(R.string.welcome_to_my_group));
                                    }
                                    //
                                    // Esto avisa al owner que quiero unirme al grupo
                                    //
                                    this.sendFcmToServer(mainObject.getString("tokenFCMx"), content.toString());

                                    //
                                    // Mientras estamos aca escribo foto del usuario en fbdb
                                    //
                                    if (UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()).equalsIgnoreCase("nogroup")) {
                                    } else {
                                        String pictureUrl = getPhotoUrl(FirebaseAuth.getInstance());
                                        String fotovieja = locatorDataStore.leerPicture(getApplication().getBaseContext(), UserPrefs.getInstance().getUserId(getApplication().getBaseContext()));
                                        if (fotovieja.equalsIgnoreCase(pictureUrl)) {
                                            // Logueo ok sin hacer put en firebase porque no cambio
                                            com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_NO_EscribeFotoOK");
                                        } else {
                                            JSONObject analytics = new JSONObject();
                                            try {
                                                analytics.put("vieja", locatorDataStore.leerPicture(getApplication().getBaseContext(), UserPrefs.getInstance().getUserId(getApplication().getBaseContext())));
                                                analytics.put("nueva", pictureUrl);
                                            } catch (JSONException e) {
                                            }
                                            com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_FBDBW_EscribeFotoOK", analytics);
                                            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference()
                                                    .child("groups")
                                                    .child(UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()))
                                                    .child(UserPrefs.getInstance().getUserId(getApplication().getBaseContext()))
                                                    .child("picture");
                                            userRef.setValue(pictureUrl, new DatabaseReference.CompletionListener() {
                                                @Override
                                                public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                                                    if (databaseError != null) {
                                                        Log.d("MyFirebaseMsgService", "PRUEBAescritura Data could not be saved " + databaseError.getMessage());
                                                    } else {
                                                        Log.d("MyFirebaseMsgService", "PRUEBAescritura Data saved successfully.");
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            //
                            // Nuevo miembro en el grupo
                            //
                            if (mainObject.getString("subtipo").equalsIgnoreCase("2")) {
                                // Subtipo 2 notifies about a new group member, with the member's
                                // top-level name as text, or empty text when no name was sent.
                                if (remoteMessage == null) {
                                    sendNotification2(this.getResources().getString(R.string.new_group_member), "");
                                } else if (remoteMessage.getData().get("name") == null) {
                                    sendNotification2(this.getResources().getString(R.string.new_group_member), "");
                                } else {
                                    sendNotification2(this.getResources().getString(R.string.new_group_member), remoteMessage.getData().get("name"));
                                }
                            }
                            //
                            // Estado de energia del dispositivo y si esta fuera de la optimizacion de bateria
                            //
                            int sdkVersion = Build.VERSION.SDK_INT;
                            // The own record first gets "NA" plus the API level, e.g. "NA22" on
                            // API 22, and that stored value is not refined later in this method.
                            // On API 23 and up a separate value is computed for replies: checks
                            // run idle, interactive, power save in that order and the last true
                            // one wins, so an interactive device in power save reports
                            // "powerSave", and " WL" is appended when battery optimizations are
                            // ignored, giving "powerSave WL".
                            String energia = "NA" + sdkVersion;
                            // Set only when the device is in idle mode on API 23 or later; it
                            // decides whether a device that is sharing location still schedules
                            // the alarm below.
                            Boolean api23yIdle = false;
                            locatorDataStore.escribirEnergia(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), energia, false);
                            // Before API 23 there is no battery optimization whitelist, so
                            // whiteListed is stored and reported as "na".
                            if (sdkVersion <= 22) {
                                JSONObject userProperties = new JSONObject();
                                try {
                                    userProperties.put("whiteListed", "na");
                                } catch (JSONException e) {
                                }
                                com.amplitude.api.Amplitude.getInstance().setUserProperties(userProperties);
                                locatorDataStore.escribirComun(getApplicationContext(), "whiteListed", "na");
                            } else {
                                // sinOpcion remains when the device is neither idle, interactive
                                // nor in power save mode.
                                energia = "sinOpcion";
                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                if (powerManager.isDeviceIdleMode()) {
                                    Log.d(TAG, "xccx isDeviceIdleMode");
                                    api23yIdle = true;
                                    energia = "idle";
                                }
                                if (powerManager.isInteractive()) {
                                    Log.d(TAG, "xccx isInteractive");
                                    energia = "interactive";
                                }
                                if (powerManager.isPowerSaveMode()) {
                                    Log.d(TAG, "xccx isPowerSaveMode");
                                    energia = "powerSave";
                                }
                                // The whitelist answer is stored under whiteListed as "si" or "no"
                                // and also set as an Amplitude user property; the replies below
                                // send the stored value.
                                if (powerManager.isIgnoringBatteryOptimizations("ar.com.garveto.emobi.locator")) {
                                    locatorDataStore.escribirComun(getApplicationContext(), "whiteListed", "si");
                                    JSONObject userProperties = new JSONObject();
                                    try {
                                        userProperties.put("whiteListed", "si");
                                    } catch (JSONException e) {
                                    }
                                    com.amplitude.api.Amplitude.getInstance().setUserProperties(userProperties);
                                    energia = energia + " WL";
                                } else {
                                    JSONObject userProperties = new JSONObject();
                                    try {
                                        userProperties.put("whiteListed", "no");
                                    } catch (JSONException e) {
                                    }
                                    com.amplitude.api.Amplitude.getInstance().setUserProperties(userProperties);
                                    locatorDataStore.escribirComun(getApplicationContext(), "whiteListed", "no");
                                }
                            }
                            //
                            // Verifico si puedo compartir la ubicacion
                            //
                            Boolean tienePermisos = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("tienePermisos", false);
                            // Location sharing needs four things: the stored tienePermisos flag,
                            // default false, compartirUbicacion, default true, a signed-in
                            // Firebase user, and GPS as computed below.
                            Boolean compartirUbicacion = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("compartirUbicacion", true);
                            boolean providerEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                            Boolean gpsActivado = false;
                            // GPS counts as on only when the GPS provider is enabled and
                            // getLocationMode reports high accuracy, so a sensors-only location
                            // mode still counts as off.
                            if (providerEnabled && getLocationMode(getApplicationContext()) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                                Log.d(TAG, "ProviderEnabled");
                                gpsActivado = true;
                            }
                            Boolean userOk = FirebaseAuth.getInstance().getCurrentUser() != null;
                            Boolean pedirAlarma;
                            // When every condition holds the own condition becomes "pisa2" and the
                            // alarm is requested only for an idle device; when any fails the
                            // condition becomes "noComparteUbicacion" and the alarm is requested
                            // in every case.
                            if (gpsActivado && tienePermisos && compartirUbicacion && userOk) {
                                Log.d(TAG, "Condicion-> OKOK");
                                new LocatorDataStore().escribirCondicion(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), "pisa2", false);
                                pedirAlarma = api23yIdle;
                            } else {
                                Log.d(TAG, "Condicion-> GPSActivado:" + gpsActivado.toString() + " tienePermisos:" + tienePermisos.toString() + " compartirUbicacion:" + compartirUbicacion.toString() + " UserOK:" + userOk.toString());
                                new LocatorDataStore().escribirCondicion(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()), "noComparteUbicacion", false);
                                pedirAlarma = true;
                            }
                            // Programo OnAlarmReceive24 para dentro de un segundo
                            if (pedirAlarma) {
                                // OnAlarmReceive24 is scheduled one second ahead. setAlarmClock,
                                // used on API 21 and up, is the alarm type the platform lets fire
                                // during device idle; setExact keeps the exact time on 19 and 20,
                                // and older releases use set. Request code 0 with the same intent
                                // yields a matching PendingIntent each time, so a new schedule
                                // replaces one that has not fired yet.
                                Intent alarmIntent = new Intent(getApplicationContext(), OnAlarmReceive24.class);
                                PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, alarmIntent, 0);
                                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                                long triggerAtMillis = System.currentTimeMillis() + 1000L;
                                if (Build.VERSION.SDK_INT >= 21) {
                                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, alarmPendingIntent), alarmPendingIntent);
                                } else if (Build.VERSION.SDK_INT >= 19) {
                                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmPendingIntent);
                                } else {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmPendingIntent);
                                }
                                pedirAlarma = false;
                            }
                            //
                            // Pedido de ubicacion
                            //
                            if (pedirAlarma) {
                                if (mainObject.getString("subtipo").equalsIgnoreCase("3")) {
                                    SharedPreferences refreshPrefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                                    int refrescosSin = refreshPrefs.getInt("refrescosin", 0) + 1;
                                    SharedPreferences.Editor refreshEditor = refreshPrefs.edit();
                                    refreshEditor.putInt("refrescosin", refrescosSin);
                                    refreshEditor.commit();
                                    String userIdDestino = remoteMessage.getData().get("user_id");
                                    Log.d(TAG, " PEDIDO DE LOCATION api23yIdle userIdDestino -->" + userIdDestino);
                                    JSONObject content = new JSONObject();
                                    try {
                                        String idRefresco = "noInformado";
                                        if (mainObject.has("idproceso")) {
                                            idRefresco = mainObject.getString("idproceso") != null ? mainObject.getString("idproceso") : "noInformado";
                                        }
                                        content.put("subtipo", "222");
                                        content.put("origen", remoteMessage.getData().get("user_id"));
                                        content.put("mitoken", new FcmTokenManager2().getPref(getApplicationContext(), "tokenActual"));
                                        content.put("aux", "0;0;0;0000");
                                        content.put("energia", energia);
                                        content.put("whiteListed", locatorDataStore.leerComun(getApplicationContext(), "whiteListed"));
                                        content.put("marca", locatorDataStore.leerComun(getApplicationContext(), "marca"));
                                        content.put("modelo", locatorDataStore.leerComun(getApplicationContext(), "modelo"));
                                        content.put("ultimoUso", locatorDataStore.leerComun(getApplicationContext(), "ultimoUso"));
                                        content.put("idRefresco", idRefresco);
                                        content.put("geo", locatorDataStore.leerGeovallaActual(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                        content.put("geoe", locatorDataStore.leerGeovallaActualEstado(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                        content.put("condicion", locatorDataStore.leerCondicion(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                        content.put("lat", locatorDataStore.leerLat(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                        content.put("lng", locatorDataStore.leerLng(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                        content.put("acu", "0");
                                        content.put("vel", "0");
                                        content.put("time", locatorDataStore.leerdatePosition(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                        content.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                                        content.put("mensaje", UserPrefs.getInstance().getUsername(getApplicationContext()) + " " + getApplicationContext().getString(R.string.actualizo_posicion));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    FcmSender fcmSender = new FcmSender();
                                    String situacionusuario = getApplication().getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("SituacionUsuario", "-1");
                                    if (!situacionusuario.equalsIgnoreCase("2") && !situacionusuario.equalsIgnoreCase("3")) {
                                        JSONObject analytics = new JSONObject();
                                        try {
                                            analytics.put("situacionusuario", situacionusuario);
                                        } catch (JSONException e) {
                                        }
                                        com.amplitude.api.Amplitude.getInstance().logEvent("EVITO_LUS3_TRUCHO_2_SIN_GRUPO", analytics, true);
                                    } else {
                                        fcmSender.send(getApplicationContext(), locatorDataStore.leerTokenFCM(getApplicationContext(), userIdDestino), content.toString());
                                        String idProceso = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("idProceso", "error");
                                        JSONObject analytics = new JSONObject();
                                        try {
                                            analytics.put("idRefresco", idProceso);
                                        } catch (JSONException e) {
                                        }
                                        com.amplitude.api.Amplitude.getInstance().logEvent("LUS3_TRUCHO_2", analytics, true);
                                    }
                                }
                            } else if (mainObject.getString("subtipo").equalsIgnoreCase("3")) {
                                // For a subtipo 3 request the refrescosin counter is incremented
                                // with commit, which writes synchronously before the reply is
                                // sent.
                                SharedPreferences refreshPrefs = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                                int refrescosSin = refreshPrefs.getInt("refrescosin", 0) + 1;
                                SharedPreferences.Editor refreshEditor = refreshPrefs.edit();
                                refreshEditor.putInt("refrescosin", refrescosSin);
                                refreshEditor.commit();
                                JSONObject content = new JSONObject();
                                String userIdDestino = remoteMessage.getData().get("user_id");
                                // Sin token del que pide uso la base de firebase
                                Boolean conFbdb = false;
                                // Whether the requester included its own token decides the fbdb
                                // extra for LocationUpdatesService3: without mitoken the service
                                // is asked for "SI", with it "NO".
                                if (!mainObject.has("mitoken")) {
                                    conFbdb = true;
                                }
                                String idRefresco;
                                // The request's idproceso becomes the refresh id echoed in the
                                // reply and saved as idProceso, with "noInformado" when absent.
                                if (!mainObject.has("idproceso")) {
                                    idRefresco = "noInformado";
                                } else if (mainObject.getString("idproceso") != null) {
                                    idRefresco = mainObject.getString("idproceso");
                                } else {
                                    idRefresco = "noInformado";
                                }
                                try {
                                    // The immediate reply is built from stored data rather than a
                                    // new fix: last saved lat, lng and time, zeroed acu and vel,
                                    // placeholder aux "0;0;0;0000", and the energy value computed
                                    // above. A stored condition containing "noComparteUbicacion"
                                    // is sent as "piso", and the message ends in " (Zzz.)".
                                    content.put("subtipo", "333");
                                    content.put("idRefresco", idRefresco);
                                    content.put("origen", remoteMessage.getData().get("user_id"));
                                    content.put("mitoken", new FcmTokenManager2().getPref(getApplicationContext(), "tokenActual"));
                                    content.put("aux", "0;0;0;0000");
                                    content.put("energia", energia);
                                    content.put("whiteListed", locatorDataStore.leerComun(getApplicationContext(), "whiteListed"));
                                    content.put("marca", locatorDataStore.leerComun(getApplicationContext(), "marca"));
                                    content.put("modelo", locatorDataStore.leerComun(getApplicationContext(), "modelo"));
                                    content.put("ultimoUso", locatorDataStore.leerComun(getApplicationContext(), "ultimoUso"));
                                    content.put("geo", locatorDataStore.leerGeovallaActual(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    content.put("geoe", locatorDataStore.leerGeovallaActualEstado(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    String condicion = locatorDataStore.leerCondicion(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext()));
                                    content.put("condicion", condicion.contains("noComparteUbicacion") ? "piso" : condicion);
                                    content.put("lat", locatorDataStore.leerLat(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    content.put("lng", locatorDataStore.leerLng(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    content.put("acu", "0");
                                    content.put("vel", "0");
                                    content.put("time", locatorDataStore.leerdatePosition(getApplicationContext(), UserPrefs.getInstance().getUserId(getApplicationContext())));
                                    content.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                                    content.put("mensaje", UserPrefs.getInstance().getUsername(getApplicationContext()) + " " + getApplicationContext().getString(R.string.actualizo_posicion) + " (Zzz.)");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The reply goes to the token stored for the requester's user_id,
                                // so it relies on a roster, token message or piggybacked mitoken
                                // having stored one earlier.
                                new FcmSender().send(getApplicationContext(), locatorDataStore.leerTokenFCM(getApplicationContext(), userIdDestino), content.toString());
                                Log.d(TAG, "Refrescar  PEDIDO DE LOCATION normal");
                                // The refresh id is kept as idProceso with apply, which updates
                                // memory at once and writes to disk asynchronously.
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).edit();
                                editor.putString("idProceso", idRefresco);
                                editor.apply();
                                Log.d(TAG, "Refrescar compartirUbicacion Creo servicio LocationUpdatesService3 fuerzo actualizaci\u00f3n de posici\u00f3n");
                                Log.d("MILOG", "Refrescar compartirUbicacion Creo servicio LocationUpdatesService3 fuerzo actualizaci\u00f3n de posici\u00f3n");
                                // LocationUpdatesService3 receives the requester's user id and the
                                // refresh id as extras; on API 26 and up it has to be started as a
                                // foreground service.
                                Intent intent = new Intent(getApplicationContext(), LocationUpdatesService3.class);
                                if (conFbdb) {
                                    intent.putExtra("fbdb", "SI");
                                    intent.putExtra("push", "FB");
                                    Log.d("Service", "sinDB PIDO SERVICIO CON fbdb");
                                } else {
                                    intent.putExtra("fbdb", "NO");
                                    intent.putExtra("push", "FB");
                                    Log.d("Service", "sinDB PIDO SERVICIO SIN fbdb");
                                }
                                intent.putExtra("userIdDestino", remoteMessage.getData().get("user_id"));
                                intent.putExtra("idRefrescoOK", idRefresco);
                                if (Build.VERSION.SDK_INT >= 26) {
                                    getApplicationContext().startForegroundService(intent);
                                } else {
                                    getApplicationContext().startService(intent);
                                }
                                Log.d("MILOG", "idproceso:" + mainObject.getString("idproceso"));
                                new AuthorizedAccounts().checkAuthorizedAccounts("1", mainObject.getString("idproceso"), "5",
                                        UserPrefs.getInstance().getUserEmail(getApplication().getBaseContext()).replaceAll("@", "AT"),
                                        getApplication().getBaseContext());
                            }

                            //
                            // Evento de geovalla de un miembro
                            //
                            if (mainObject.getString("subtipo").equalsIgnoreCase("31")) {
                                // Subtipo 31 reports a member's geofence event as a
                                // comma-separated eventplace. With at least four parts, part 0
                                // follows the username in the title, part 1 selects the verb and
                                // part 2 follows it in the text; part 3 is only logged. For
                                // "t,30,home,15" the title is the username plus " t" and the text
                                // is the salio_de string plus " home".
                                Log.d(TAG, "Tipo 2 Subtipo 31->" + mainObject.getString("username") + "-->" + mainObject.getString("eventplace"));
                                if (mainObject.getString("eventplace").split(",").length >= 4) {
                                    Log.d(TAG, "longi:" + mainObject.getString("eventplace").split(",").length + " Notificacion->" + " Fecha:" + mainObject.getString("eventplace").split(",")[0] + " caso:" + mainObject.getString("eventplace").split(",")[1] + " id:" + mainObject.getString("eventplace").split(",")[2] + " acu:" + mainObject.getString("eventplace").split(",")[3]);
                                    String sdfdsf = "...";
                                    // Each line keeps the previous result unless its code matches,
                                    // so codes 10, 20, 30, 88, 89 and 90 pick their string and any
                                    // other code leaves "...".
                                    sdfdsf = mainObject.getString("eventplace").toString().split(",")[1].equalsIgnoreCase("10") ? getString(R.string.entro_en) : sdfdsf;
                                    sdfdsf = mainObject.getString("eventplace").toString().split(",")[1].equalsIgnoreCase("20") ? getString(R.string.se_estaciono_en) : sdfdsf;
                                    sdfdsf = mainObject.getString("eventplace").toString().split(",")[1].equalsIgnoreCase("30") ? getString(R.string.salio_de) : sdfdsf;
                                    sdfdsf = mainObject.getString("eventplace").toString().split(",")[1].equalsIgnoreCase("88") ? getString(R.string.creo_geovalla) : sdfdsf;
                                    sdfdsf = mainObject.getString("eventplace").toString().split(",")[1].equalsIgnoreCase("89") ? getString(R.string.borro_geovalla) : sdfdsf;
                                    sdfdsf = mainObject.getString("eventplace").split(",")[1].toString().equalsIgnoreCase("90") ? getString(R.string.edito_geovalla) : sdfdsf;
                                    sendNotification2(mainObject.getString("username") + " " + mainObject.getString("eventplace").split(",")[0], sdfdsf + " " + mainObject.getString("eventplace").split(",")[2]);
                                } else {
                                    // With fewer than four parts the raw eventplace is shown after
                                    // " >>:".
                                    Log.d(TAG, "longi:" + mainObject.getString("eventplace").split(",").length + " Notificacion->" + " :" + mainObject.getString("eventplace"));
                                    sendNotification2(mainObject.getString("username"), " >>:" + mainObject.getString("eventplace"));

                                }
                            }
                            //
                            // Ya formo parte del grupo
                            //
                            if (mainObject.getString("subtipo").equalsIgnoreCase("32")) {
                                // Subtipo 32 opens MiDialogoActivity, starts
                                // LocationUpdatesService3, notifies and writes the own picture to
                                // the group node. Unlike the join handlers, the picture write here
                                // skips the stored-picture comparison and the "nogroup" check.
                                Intent i = new Intent(getBaseContext(), MiDialogoActivity.class);
                                // NEW_TASK is needed because the activity is started from the
                                // application context rather than from an activity.
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                this.startActivitySafely(getApplication(), i);
                                Log.d(TAG, "Creo servicio LocationUpdatesService3 fuerzo actualización de posición");
                                if (Build.VERSION.SDK_INT >= 26) {
                                    getApplicationContext().startForegroundService(new Intent(getApplicationContext(), LocationUpdatesService3.class));
                                } else {
                                    Intent locatorService = new Intent(getApplicationContext(), LocationUpdatesService3.class);
                                    getApplicationContext().startService(locatorService);
                                }
                                // The title is the pending-request string and the text is the
                                // payload's username joined to the already-a-member string.
                                sendNotification2(this.getResources().getString(R.string.pending_request_to_join_group), mainObject.getString("username") + ": " + this.getResources().getString(R.string.usted_ya_forma_parte_del_grupo));
                                com.amplitude.api.Amplitude.getInstance().logEvent("MFMS_FBDBW_3");
                                Log.d(TAG, "CONSUMOFBDB  FBDBTW MFMS_FBDBW_3");
                                // The picture comes from getPhotoUrl at this moment, and the path
                                // uses the group currently stored in UserPrefs, which this branch
                                // does not change.
                                FirebaseDatabase.getInstance().getReference()
                                        .child("groups")
                                        .child(UserPrefs.getInstance().getUserGroup(getApplication().getBaseContext()))
                                        .child(UserPrefs.getInstance().getUserId(getApplication().getBaseContext()))
                                        .child("picture")
                                        .setValue(getPhotoUrl(FirebaseAuth.getInstance()), new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                                                if (databaseError != null) {
                                                    Log.d("MyFirebaseMsgService", "PRUEBAescritura Data could not be saved " + databaseError.getMessage());
                                                } else {
                                                    Log.d("MyFirebaseMsgService", "PRUEBAescritura Data saved successfully.");
                                                }
                                            }
                                        });
                            }
                        } catch (JSONException e) {
                            // Only JSON failures are caught here; they abandon the rest of the
                            // tipo 2 processing, including the energy, sharing and alarm steps.
                            e.printStackTrace();
                        }
                    }

                    //
                    // TIPO 1: Requerimiento para unirse a grupo
                    //
                    if (remoteMessage.getData().get("tipo").equalsIgnoreCase("1")) {
                        FirebaseDatabase.getInstance().getReference();
                        // Tipo 1 is a request to join; only the device whose own user id equals
                        // the payload's owner field acts on it, while others just log and drop it.
                        Log.d(TAG, "1-Requerimiento para unirse a grupo este user" + UserPrefs.getInstance().getUserId(this.getApplication().getBaseContext()) + " el owner:" + remoteMessage.getData().get("owner"));
                        // Si el owner soy yo puedo mostrar esto
                        if (remoteMessage.getData().get("owner").equalsIgnoreCase(UserPrefs.getInstance().getUserId(this.getApplication().getBaseContext()))) {
                            Log.d(TAG, "2-Requerimiento para unirse a grupo");
                            // The detail screen receives fallbacks for absent fields: name becomes
                            // the email, picture becomes the configured url_base plus
                            // "/logouser.png", and email and email_verified become "NA"; tokenFCM
                            // is passed as sent and can be null.
                            Intent intent = new Intent(this, RequestDetailActivity.class);
                            intent.putExtra("user_id", remoteMessage.getData().get("user_id"));
                            String userId = remoteMessage.getData().get("user_id");
                            String username = null;
                            if (remoteMessage.getData().get("name") == null) {
                                intent.putExtra("name", remoteMessage.getData().get("email"));
                                username = remoteMessage.getData().get("email");
                            } else {
                                intent.putExtra("name", remoteMessage.getData().get("name"));
                                username = remoteMessage.getData().get("name");
                            }
                            String pictureUrl = null;
                            if (remoteMessage.getData().get("picture") == null) {
                                intent.putExtra("picture", new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.app.example") + "/logouser.png");
                                pictureUrl = new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.app.example") + "/logouser.png";
                            } else {
                                intent.putExtra("picture", remoteMessage.getData().get("picture"));
                                pictureUrl = remoteMessage.getData().get("picture");
                            }
                            String email = null;
                            if (remoteMessage.getData().get("email") == null) {
                                intent.putExtra("email", "NA");
                                email = "NA";
                            } else {
                                intent.putExtra("email", remoteMessage.getData().get("email"));
                                email = remoteMessage.getData().get("email");
                            }
                            if (remoteMessage.getData().get("email_verified") == null) {
                                intent.putExtra("email_verified", "NA");
                            } else {
                                intent.putExtra("email_verified", remoteMessage.getData().get("email_verified"));
                            }
                            intent.putExtra("tokenFCM", remoteMessage.getData().get("tokenFCM"));
                            String tokenFCM = remoteMessage.getData().get("tokenFCM");
                            // The request is saved as pending and announced with
                            // "HayRequestPendiente" on "intentAvisos" before the notification, so
                            // an open screen can update even when the gates in
                            // sendNotificationWithIntent suppress the notification.
                            new LocatorDataStore().savePendingRequest(getApplication().getBaseContext(), userId, username, pictureUrl, email,tokenFCM);

                            Intent intent2 = new Intent("intentAvisos");
                            intent2.putExtra("emisor", "HayRequestPendiente");
                            LocalBroadcastManager.getInstance(getApplication().getBaseContext()).sendBroadcast(intent2);

                            // CLEAR_TOP with SINGLE_TOP reuses an existing RequestDetailActivity
                            // at the top of the stack instead of stacking another one when the
                            // notification is tapped.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The username in the text is the name, or the email when no name was
                            // sent, and can be null when neither is present.
                            sendNotificationWithIntent(this.getResources().getString(R.string.pending_request_to_join_group), username + ": " + this.getResources().getString(R.string.wants_to_join_your_group), intent);

                        } else {
                            Log.d(TAG, "DESCARTADO X NO SER EL OWNER: Requerimiento para unirse a grupo");
                        }
                    }
            }else{
                //
                // Nuevo esquema de sondeos
                //
                if (remoteMessage.getData().get("tipo")== null)   {Log.d(TAG, "OneSignal_ chupala xccx tipo");}
                // Reached when the tipo gate fails: no tipo, or a tipo other than "1" without
                // data. Only a plt field leads to further action; the checks here just log what
                // was absent.
                if (remoteMessage.getData().get("data")== null)   {Log.d(TAG, "OneSignal_ chupala xccx data");}
                if (remoteMessage.getData().get("plt")== null)   {
                    Log.d(TAG, "OneSignal_ chupala xccx data");
                }else{
                    // The receive time in epoch milliseconds is stored as ultimoSondeoRecibido
                    // before dispatch, so it is updated even for a plt code that matches no
                    // handler.
                    Long d = new Date().getTime();
                    Context myapplicationContext = getApplicationContext();
                    PreferencesStore preferencesStore = new PreferencesStore();
                    preferencesStore.putComunLong(myapplicationContext, "ultimoSondeoRecibido", d);
                    Log.d(TAG, "plt->" + remoteMessage.getData().get("plt"));
                    EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                    // Each plt code maps to one EmobiApiHelper handler through independent
                    // comparisons; the handler receives the application context and the whole
                    // message and does its own parsing.
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("10")) {
                        emobiApiHelper.handleNewMemberMessage(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("15")) {
                        emobiApiHelper.onMemberUpdate(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("50")) {
                        emobiApiHelper.handleAdminChanged(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("30")) {
                        emobiApiHelper.handleMemberRemoved(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("35")) {
                        emobiApiHelper.handleMemberLeft(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("40")) {
                        emobiApiHelper.handleGroupRenamed(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("20")) {
                        emobiApiHelper.handleBadTokens(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("60")) {
                        emobiApiHelper.handleRefreshRequest(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("70")) {
                        emobiApiHelper.handleRefreshAck(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("80")) {
                        emobiApiHelper.handleRefreshResponse(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("90")) {
                        emobiApiHelper.handleNewToken(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("100")) {
                        emobiApiHelper.onGeofenceCreated(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("110")) {
                        emobiApiHelper.onGeofenceUpdated(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("120")) {
                        emobiApiHelper.onGeofenceDeleted(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("200")) {
                        emobiApiHelper.handleNewMessage(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("215")) {
                        emobiApiHelper.handleMessageAck(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("230")) {
                        emobiApiHelper.handleMessagesSeen(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("300")) {
                        emobiApiHelper.handleRxMessage(myapplicationContext,remoteMessage);
                    }
                    if (remoteMessage.getData().get("plt").equalsIgnoreCase("555")) {
                        emobiApiHelper.handleSondeo(myapplicationContext,remoteMessage);
                    }
                }
            }
        }
    }


    @Override
    public void onNewToken(String token) {
        // A new registration token is saved under "tokenfcm" in the common preferences whether or
        // not anyone is signed in; the replies above read the current token from FcmTokenManager2
        // under "tokenActual" instead. With a signed-in user, checkAppVersionUpdate also runs.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        Log.d(TAG, "tokenFCM Refreshed token: " + token);
        new PreferencesStore().putComun(getApplicationContext(),"tokenfcm",token);
        if (currentUser == null) {
            Log.d(TAG, "tokenFCM Refreshed SIN USUARIO");
        } else {
            Log.d(TAG, "tokenFCM Refreshed CON USUARIO");
            EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
            emobiApiHelper.checkAppVersionUpdate(
                    getApplicationContext());
        }
    }

    /**
     * Posts a notification that opens SplashActivity, unless the stored user subtype is "maid" or
     * the "notificaciones" preference, default true, has been set to false.
     */
    private void sendNotification2(String titulo, String mensaje) {
        Log.d(TAG, "noti8 sendNotification(");
        Map<String, Object> hm = new HashMap<String, Object>();
        HashMap<String, String> MyConfigArrayList = ConfigStore.getMyConfig(getApplicationContext());
        Boolean enabled = true;
        if (MyConfigArrayList.containsKey("alerts")){
            enabled = MyConfigArrayList.get("alerts").equalsIgnoreCase("true") ? true : false;
        }
        String subtype = UserPrefs.getInstance().getUserSubType(this.getApplication().getBaseContext());
        // The subtype compared here is the one the join handlers set from the payload's subtype
        // field.
        Boolean esMaid = subtype.equalsIgnoreCase("maid");
        Boolean enabled2 = this.getApplication().getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("notificaciones", true);
        if (!esMaid && enabled2) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Two PendingIntents target the same splash intent: a direct one, one-shot with
            // request code 0, and a TaskStackBuilder one updated in place with request code 0. On
            // API 26 and up the stack version replaces the direct one as the content intent; older
            // releases use the direct one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "noti8 Es A8 ");

                // The channel is created on every call; once "channel-01" exists, the platform
                // keeps its lights, vibration and sound settings from the first creation and
                // ignores later values for them.
                NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notificationManager.createNotificationChannel(notificationChannel);
                // The sound is set on the builder; on API 26 and up the channel's sound setting is
                // the one the platform applies.
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel-01")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(titulo)
                        .setContentText(mensaje)
                        .setAutoCancel(false)
                        .setLights(Color.MAGENTA, 500, 500)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                Date now = new Date();
                notificationBuilder.setContentIntent(resultPendingIntent);
                // The id is the current time in milliseconds cast to int, which keeps only the low
                // 32 bits: 1700000000123 becomes -807049093. Calls even a millisecond apart get
                // different ids, so notifications accumulate rather than replace each other, and
                // setAutoCancel(false) keeps each one after it is tapped.
                notificationManager.notify((int) now.getTime() /* ID of notification */, notificationBuilder.build());
                Log.d(TAG, "noti8 sendNotification( NOTIFICO!!!");
            } else {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The builder without a channel id serves releases before API 26, where
                // notification channels do not exist.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(titulo)
                        .setContentText(mensaje)
                        .setAutoCancel(false)
                        .setLights(Color.MAGENTA, 500, 500)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                Date now = new Date();
                notificationManager.notify((int) now.getTime() /* ID of notification */, notificationBuilder.build());
                Log.d(TAG, "noti8 sendNotification( NOTIFICO!!!");
            }
        }
    }
    /**
     * The popup depends only on ventanasEmergentes, default true, and is shown even when the
     * notification gates suppress the notification; the notification opens SplashActivity with
     * tipo "chat".
     */
    private void showPopupAndNotify(String titulo, String mensaje) {// aqui hacemos dos cosas, mostramos la popup si es que estamos configurados para eso y notificamos
        boolean mostrarventanaemergente = Boolean.valueOf(this.getApplication().getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("ventanasEmergentes", true));
        if (mostrarventanaemergente){
            Intent i = new Intent(getBaseContext(), MessageActivity.class);
            Bundle b = new Bundle();
            b.putString("mensaje", mensaje);
            b.putString("titulo",titulo);
            i.putExtras(b);
            // MessageActivity receives the title and text in a Bundle under titulo and mensaje,
            // and NEW_TASK allows the start from the application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivitySafely(getApplication(), i);
        }
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("tipo","chat");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.sendNotificationWithIntent(titulo,mensaje,intent);

    }
    /**
     * Same gates and builder as sendNotification2, but with the caller's intent and a request code
     * taken from the current time cast to int. Distinct request codes keep each PendingIntent
     * separate, so FLAG_UPDATE_CURRENT on a later notification does not overwrite the extras, such
     * as a different user_id, of one still showing.
     */
    private void sendNotificationWithIntent(String titulo, String mensaje, Intent xintent) {
        Log.d(TAG, "noti8 sendNotification(");
        Map<String, Object> hm = new HashMap<String, Object>();
        HashMap<String, String> MyConfigArrayList = ConfigStore.getMyConfig(getApplicationContext());
        Boolean enabled = true;
        if (MyConfigArrayList.containsKey("alerts")){
            enabled = MyConfigArrayList.get("alerts").equalsIgnoreCase("true") ? true : false;
        }
        String subtype = UserPrefs.getInstance().getUserSubType(this.getApplication().getBaseContext());
        Boolean esMaid = subtype.equalsIgnoreCase("maid");
        Boolean enabled2 = this.getApplication().getBaseContext().getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getBoolean("notificaciones", true);
        if (!esMaid && enabled2) {
            Intent intent = xintent;
            int requestCode = (int) new Date().getTime();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntent(intent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "noti8 Es A8 ");

                NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

                notificationManager.createNotificationChannel(notificationChannel);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel-01")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(titulo)
                        .setContentText(mensaje)
                        .setAutoCancel(false)
                        .setLights(Color.MAGENTA, 500, 500)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                Date now = new Date();
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationManager.notify((int) now.getTime() /* ID of notification */, notificationBuilder.build());
                Log.d(TAG, "noti8 sendNotification( NOTIFICO!!!");
            } else {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(titulo)
                        .setContentText(mensaje)
                        .setAutoCancel(false)
                        .setLights(Color.MAGENTA, 500, 500)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                Date now = new Date();
                notificationManager.notify((int) now.getTime() /* ID of notification */, notificationBuilder.build());
                Log.d(TAG, "noti8 sendNotification( NOTIFICO!!!");
            }
        }
    }


    /**
     * Posts data together with the target token mytoken to the server's sendfcm endpoint. Nothing
     * is sent when no Firebase user is signed in or when fetching the ID token fails;
     * getIdToken(true) forces a fresh token rather than a cached one. Failures surface only as a
     * short "Error" toast.
     */
    protected void sendFcmToServer(final String mytoken, final String data) {
        final RequestQueue requestQueue = FcmSender.getRequestQueue(this);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser!=null) {
            currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        // The endpoint path is appended to the stored url_base, or to the built-in
                        // default when none is stored.
                        String REGISTER_URL = new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "https://www.api.example") + "/usuarios/apilocator/sendfcm";

                        StringRequest stringRequest = new StringRequest(Request.Method.POST, REGISTER_URL, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Volley delivers responses on the main thread, which is why these
                                // callbacks can show a Toast directly.
                                if (response == null) {
                                    Toast.makeText(getApplicationContext().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.d("Response", response);
                                    if (response != null) {
                                        // Any response containing "error" in any letter case
                                        // counts as a failure, even inside a larger response body.
                                        if (response.toLowerCase().contains("error")) {
                                            Toast.makeText(getApplicationContext().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("Error.Response", error.toString());
                                // A network failure or HTTP error shows the same toast as an error
                                // response.
                                Toast.makeText(getApplicationContext().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {

                                Map<String, String> params = new HashMap<>();
                                // Form fields: the Firebase ID token, the target token, the JSON
                                // payload string and the device language code, e.g. "es".
                                params.put("token", idToken);
                                params.put("tokenFCM", mytoken);
                                params.put("data", data);
                                params.put("l", Locale.getDefault().getLanguage());
                                return params;
                            }
                        };
                        // A 20 second timeout with zero retries means the POST is attempted once,
                        // so a slow server produces the error toast rather than a second send.
                        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        requestQueue.add(stringRequest);
                    }
                }

            });
        }
    }


    //
    // Obtengo URL de foto
    //
    String getPhotoUrl(FirebaseAuth mAuth) {
        // Chooses the picture URL for the signed-in user from its provider profiles. Without auth,
        // user or provider data it returns the url_base default image. With two or more provider
        // entries, entry 1's photo is preferred, then entry 0's, then the default; with one entry,
        // entry 0's photo or the default.
        if (mAuth == null || mAuth.getCurrentUser() == null || mAuth.getCurrentUser().getProviderData() == null) {
            Log.d(TAG, "urlDeFotoOk foto-->NULL");
            return new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.app.example") + "/logouser.png";
        }
        if (mAuth.getCurrentUser().getProviderData().size() > 1) {
            Log.d(TAG, "urlDeFotoOk foto--> size" + mAuth.getCurrentUser().getProviderData().size());
            Log.d(TAG, "urlDeFotoOk foto--0>" + mAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl());
            Log.d(TAG, "urlDeFotoOk foto--0>" + mAuth.getCurrentUser().getProviderData().get(0).getDisplayName());
            Log.d(TAG, "urlDeFotoOk foto--1>" + mAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl());
            Log.d(TAG, "urlDeFotoOk foto--1>" + mAuth.getCurrentUser().getProviderData().get(1).getDisplayName());
            if(mAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl()!=null) {
                return mAuth.getCurrentUser().getProviderData().get(1).getPhotoUrl().toString();
            }else{

                if(mAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl()!=null) {
                    return mAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString();
                }else{
                    return new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.app.example") + "/logouser.png";
                }
            }
        } else {
            if(mAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl()!=null) {
                return mAuth.getCurrentUser().getProviderData().get(0).getPhotoUrl().toString();
            }else{
                return new PreferencesStore().getComunOrDefault(getApplicationContext(), "url_base", "http://www.app.example") + "/logouser.png";
            }
        }
    }

    /**
     * Starts an activity from the application context after passing the intent to
     * BrandSafetyUtils.detectAdClick; a null intent returns without starting anything. Callers in
     * this class set FLAG_ACTIVITY_NEW_TASK, which the platform requires for a start from a
     * non-activity context.
     */
    public static void startActivitySafely(Application application, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        BrandSafetyUtils.detectAdClick(intent, "com.google.firebase.messaging");
        application.startActivity(intent);
    }
}
