/*
 * Keeps this device's Firebase Cloud Messaging token registered with its group and tracks the
 * other members' tokens. onNewToken is reached from sign-in, group refresh and the cron path
 * through verifyNewTokenSent. It compares the current token with the copy in the GestionTokenFCM
 * preferences, writes it under groups-fbmt/<group>/<userId> in Firebase Realtime Database and
 * passes it to FcmTokenManager.sendToGroup. Progress is kept as string flags in those preferences,
 * with "error" meaning unset or failed, so the periodic check can retry an unfinished write or
 * send. The read methods copy other members' tokens from the database into LocatorDataStore,
 * GroupTokenCache and the preferences.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;

import ar.com.garveto.emobi.locator.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import es.dmoral.toasty.Toasty;

public class FcmTokenManager2 {
    /**
     * Root database reference, assigned by keepGroupSynced and writeTokenForUser just before they
     * use it; no other method reads it.
     */
    private DatabaseReference groupRef;

    public FcmTokenManager2() {
    }

    /**
     * Writes to the private GestionTokenFCM preference file; apply updates the in-memory copy at
     * once and saves to disk in the background, so a following getPref already sees the value.
     */
    public void setPref(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("GestionTokenFCM", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns "error" when the key was never written; callers use that same string as the marker
     * for unset or failed.
     */
    public String getPref(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("GestionTokenFCM", Context.MODE_PRIVATE);
        return prefs.getString(key, "error");
    }

    /**
     * Entry point for the scheduled job; all of the retry logic lives in verifyNewTokenSent.
     */
    public void onCronTick(Context context) {
        Log.d("GestionTokenFCM", " GestionTokenFCM LLAMO desde cron a verificacionNuevoTokenEnviado");
        verifyNewTokenSent(context);
    }

    /**
     * Registers the current token only when it differs from tokenActual and the user has an id
     * (not "sinDefinir" or empty) and a group (not "nogroup"); otherwise it only logs.
     */
    public void onNewToken(Context context) {
        Log.d("GestionTokenFCM", " conNuevoToken inicio [1]");
        // getToken can return null before a token has been generated, and then nothing is stored
        // or sent.
        String s = FirebaseInstanceId.getInstance().getToken();
        String miUserId;
        if (s != null) {
            Log.d("GestionTokenFCM", " conNuevoToken !null [2]");
            // After a failed database write tokenActual holds "errorAlGuardarEnFBBD", which never
            // matches a real token, so a retry from verifyNewTokenSent gets past this check.
            if (!s.equalsIgnoreCase(getPref(context, "tokenActual"))) {
                Log.d("GestionTokenFCM", " conNuevoToken nuevo token confirmado,guardo token en SP@tokenActual [4a]->nuevoToken->" + s);
                if ((!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase("sinDefinir")) && (!UserPrefs.getInstance().getUserId(context).equalsIgnoreCase("")) && (!UserPrefs.getInstance().getUserGroup(context).equalsIgnoreCase("nogroup"))) {
                    // Stored before the database write starts; the completion listener in
                    // saveTokenToGroup later rewrites it to the same token or to
                    // "errorAlGuardarEnFBBD".
                    setPref(context, "tokenActual", s);
                    Log.d("GestionTokenFCM", " conNuevoToken si User->userID!='sinDefinir' && !='' guardar token en FBDB y enviar FCMGestionTokenFCM->EnviarFCMaGrupo  [5]");
                    saveTokenToGroup(context, s);
                    // SituacionUsuario from the LOCATOR preference file gates the group message:
                    // only "2" or "3" send it, and "-1" is the default when absent.
                    // saveTokenToGroup applies the same test to the database write.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
                    String situacionUsuario = sharedPreferences.getString("SituacionUsuario", "-1");
                    if (situacionUsuario.equalsIgnoreCase("2") || situacionUsuario.equalsIgnoreCase("3")) {
                        // Message with subtipo 1 carrying the token twice plus the sender's id,
                        // e.g. {"subtipo":"1","mitoken":tok,"u":id,"t":tok}.
                        JSONObject jsonMegaAltaTokenAGrupo = new JSONObject();
                        try {
                            jsonMegaAltaTokenAGrupo.put("subtipo", "1");
                            miUserId = UserPrefs.getInstance().getUserId(context);
                            jsonMegaAltaTokenAGrupo.put("mitoken", s);
                            jsonMegaAltaTokenAGrupo.put("u", miUserId);
                            jsonMegaAltaTokenAGrupo.put("t", s);
                            Log.d("GestionTokenFCM", " conNuevoToken json ok [5a]");
                        } catch (JSONException e) {
                            Log.d("GestionTokenFCM", " conNuevoToken exception json [5b]");
                            e.printStackTrace();
                        }
                        // Sent right after the database write is started, without waiting for that
                        // write to finish.
                        FcmTokenManager mFcmTokenManager=new FcmTokenManager();
                        mFcmTokenManager.sendToGroup(context,jsonMegaAltaTokenAGrupo.toString());
                        EmobiApiHelper emobiApiHelper=new EmobiApiHelper();
                        emobiApiHelper.sendContact(context,"0","30");
                    }
                } else {
                    Log.d("GestionTokenFCM", " conNuevoToken PROBLEMA CON USUARIO-->usuario-->" + UserPrefs.getInstance().getUserId(context));
                }
            } else {
                Log.d("GestionTokenFCM", " conNuevoToken nuevo token es igual al almacenado [4a]->nuevoToken->" + s);
            }
        } else {
            Log.d("GestionTokenFCM", " conNuevoToken null [3]");
        }
    }

    /**
     * Same as onCronTick.
     */
    public void onPeriodicCheck(Context context) {
        onCronTick(context);
    }

    /**
     * Takes a comma-separated list of tokens reported invalid, keeps it in
     * listaDeTokensDeGrupoInvalidos and handles each entry in turn; after that loop it sets the
     * token estado and paso of every user from listOtherUserIds to "valido".
     */
    public void markInvalidTokens(Context context, String listaTokensInvalidos) {
        setPref(context, "listaDeTokensDeGrupoInvalidos", listaTokensInvalidos);
        for (Integer i = 0; i < (listaTokensInvalidos.split(",").length); i = i + 1) {
            // Each entry gets double quotes here, and handleInvalidToken strips one character from
            // each end twice, so entries must carry their own surrounding characters: an entry
            // written as "abc" (quotes included) becomes ""abc"", then "abc", then abc.
            String tokenNoValido_noMirar = "\"" + listaTokensInvalidos.split(",")[i] + "\"";
            handleInvalidToken(context, tokenNoValido_noMirar);
        }
        LocatorDataStore lds=new LocatorDataStore();
        // Comma-separated user ids; an empty string splits into one empty id, so the loop still
        // runs once.
        String idUsuariosDelGrupoConTokenFCM = lds.listOtherUserIds(context);
        for (Integer tg = 0; tg < (idUsuariosDelGrupoConTokenFCM.split(",").length); tg = tg + 1) {
            Log.d("GestionTokenFCM", "zzxxa enTokensDeGrupoTodosValidosDetectados valido->" + idUsuariosDelGrupoConTokenFCM.split(",")[tg]);
            lds.escribirEstadoToken(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg], "valido", false);
            lds.escribirPasoToken(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg], "valido", false);
        }
    }

    /**
     * Clears the stored invalid-token list and sets the token estado and paso of every other group
     * member in LocatorDataStore to "valido".
     */
    public void validateGroupTokens(Context context) {
        setPref(context, "listaDeTokensDeGrupoInvalidos", "");
        LocatorDataStore lds=new LocatorDataStore();
        String idUsuariosDelGrupoConTokenFCM = lds.listOtherUserIds(context);
        Log.d("GestionTokenFCM", "zzxxa enTokensDeGrupoTodosValidosDetectados idUsuariosDelGrupoConTokenFCM->" + idUsuariosDelGrupoConTokenFCM);
        Log.d("GestionTokenFCM", "enTokensDeGrupoTodosValidosDetectados");
        for (Integer tg = 0; tg < (idUsuariosDelGrupoConTokenFCM.split(",").length); tg = tg + 1) {
            Log.d("GestionTokenFCM", "zzxxa enTokensDeGrupoTodosValidosDetectados valido->" + idUsuariosDelGrupoConTokenFCM.split(",")[tg] + "-->" + lds.leerUsername(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg]));
            lds.escribirEstadoToken(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg], "valido", false);
            lds.escribirPasoToken(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg], "valido", false);
        }
    }

    /**
     * Writes {tokenFCM: s} to groups-fbmt/<group>/<userId> only when SituacionUsuario is "2" or
     * "3" and the user has a group; with another SituacionUsuario only an analytics event is
     * logged. setValue replaces the whole node, so any other children under this user's entry are
     * removed.
     */
    private void saveTokenToGroup(Context context, String s) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        String situacionUsuario = sharedPreferences.getString("SituacionUsuario", "-1");
        if (situacionUsuario.equalsIgnoreCase("2") || situacionUsuario.equalsIgnoreCase("3")) {
            if (!UserPrefs.getInstance().getUserGroup(context).equalsIgnoreCase("nogroup")) {
                // Flag goes to "error" before the write so that, if the app stops before the
                // listener runs, verifyNewTokenSent sees the write as unfinished and repeats it.
                setPref(context, "tokenActualEscritoEnFBBD", "error");
                Map<String, Object> updateswk = new HashMap<>();
                updateswk.put("tokenFCM", s);
                Amplitude.getInstance().logEvent("GTFCM_FBDBW_1");
                Log.d("GestionTokenFCM", "conNuevoToken CONSUMOFBDB  FBDBTW GTFCM_FBDBW_1");
                FirebaseDatabase.getInstance().getReference().child("groups-fbmt").child(UserPrefs.getInstance().getUserGroup(context)).child(UserPrefs.getInstance().getUserId(context)).setValue(updateswk, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // On failure tokenActual becomes "errorAlGuardarEnFBBD", making the next
                        // verifyNewTokenSent rerun the whole onNewToken path; on success the token
                        // and the "ok" flag are both recorded.
                        if (databaseError != null) {
                            Log.d("GestionTokenFCM", "conNuevoToken Data could not be saved " + databaseError.getMessage());
                            setPref(context, "tokenActual", "errorAlGuardarEnFBBD");
                            setPref(context, "tokenActualEscritoEnFBBD", "error");
                        } else {
                            setPref(context, "tokenActual", s);
                            setPref(context, "tokenActualEscritoEnFBBD", "ok");
                            Log.d("GestionTokenFCM", "conNuevoToken Data saved successfully.");
                        }
                    }
                });
            }
        }else{
            Amplitude.getInstance().logEvent("EVITO_ESC_TOKENS_GTFCM_FBDBW_1_por_SU014");
        }

    }

    /**
     * Order matters: a failed database write is handled first by rerunning onNewToken and
     * returning, so the later checks only run for a token that was stored normally or whose write
     * is still pending.
     */
    private void verifyNewTokenSent(Context context) {
        Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado INICIO [1]");
        if (getPref(context, "tokenActual").equalsIgnoreCase("errorAlGuardarEnFBBD")) {
            onNewToken(context);
            return;
        }
        // tokenActual still "error" means no token has been recorded on this device, so there is
        // nothing to retry.
        if (!getPref(context, "tokenActual").equalsIgnoreCase("error")) {
            Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado sp@tokenActual!=error[2]");
            if (getPref(context, "tokenActualEscritoEnFBBD").equalsIgnoreCase("error")) {
                Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado NO SE HABIA GUARDADO TOKEN EN FIREBASE, LO INTENTO [3a]");
                // saveTokenToGroup checks SituacionUsuario and group again, so this retry may
                // write nothing.
                saveTokenToGroup(context, getPref(context, "tokenActual"));
            } else {
                Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado SI SE HABIA GUARDADO TOKEN EN FIREBASE [3b]");
            }
            // Reads "error" both when never set and when set to it, so in either case the group
            // message is sent again.
            if (getPref(context, "tokenActualEnviadoPorFCM").equalsIgnoreCase("error")) { // si no lo pude enviar
                Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado [4a] NO SE HABIA ENVIADO TOKEN POR FCM, LO INTENTO");
                JSONObject jsonMegaAltaTokenAGrupo = new JSONObject();
                String miUserId;
                try {
                    Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado [4a]");
                    jsonMegaAltaTokenAGrupo.put("subtipo", "1");
                    // A second instance reads the same GestionTokenFCM file, so mitoken and t get
                    // the same value.
                    FcmTokenManager2 FcmTokenManager2 = new FcmTokenManager2();
                    jsonMegaAltaTokenAGrupo.put("mitoken", FcmTokenManager2.getPref(context, "tokenActual"));
                    miUserId = UserPrefs.getInstance().getUserId(context);
                    jsonMegaAltaTokenAGrupo.put("u", miUserId);
                    jsonMegaAltaTokenAGrupo.put("t", getPref(context, "tokenActual"));
                } catch (JSONException e) {
                    Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado [4b]");
                    e.printStackTrace();
                }
                FcmTokenManager mFcmTokenManager=new FcmTokenManager();
                mFcmTokenManager.sendToGroup(context,jsonMegaAltaTokenAGrupo.toString());
            } else {
                Log.d("GestionTokenFCM", " verificacionNuevoTokenEnviado [4b] SI SE HABIA ENVIADO TOKEN POR FCM");
            }
        }
    }

    /**
     * Strips two layers of one-character delimiters from the token (see markInvalidTokens) and
     * compares it case-insensitively with the stored token of each other group member. On a match
     * that member's token and estado become "invalido" and, unless the stored username is "error",
     * an intentMap broadcast is sent and the message is shown as four consecutive long error
     * toasts.
     */
    private void handleInvalidToken(Context context, String s) {
        Log.d("GestionTokenFCM", " TNV > token no valid->" + s);
        String tokenNoValido = s.substring(1, s.length() - 1);
        String tokenNoValido_noMirar = tokenNoValido.substring(1, tokenNoValido.length() - 1);

        Log.d("GestionTokenFCM", " TNV > token no valid->" + tokenNoValido_noMirar);
        Boolean encontrado = false;
        LocatorDataStore lds=new LocatorDataStore();
        String idUsuariosDelGrupoConTokenFCM = lds.listOtherUserIds(context);
        // Every member is checked, so several members holding the same token are all marked.
        for (Integer tg = 0; tg < (idUsuariosDelGrupoConTokenFCM.split(",").length); tg = tg + 1) {
            Log.d("GestionTokenFCM", tg + "> contramano TNV avisoTokenNoValido idDeUsuario->" + idUsuariosDelGrupoConTokenFCM.split(",")[tg]);
            Log.d("GestionTokenFCM", tg + "> contramano TNV TOKEN QUE LLEGA ->" + tokenNoValido_noMirar);
            Log.d("GestionTokenFCM", tg + "> contramano TNV TOKEN BASE LOCAL->" + lds.leerTokenFCM(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg]));
            if (tokenNoValido_noMirar.equalsIgnoreCase(lds.leerTokenFCM(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg]))) {
                encontrado = true;
                Log.d("GestionTokenFCM", tg + "> TNV MUESTRO avisoTokenNoValido tokenFCM->" + lds.leerTokenFCM(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg]));
                lds.escribirTokenFCM(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg], "invalido", false);
                lds.escribirEstadoToken(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg], "invalido", false);
                Log.d("GestionTokenFCM", "zzxxa contramano invalido->" + idUsuariosDelGrupoConTokenFCM.split(",")[tg]);
                String quienEs = lds.leerUsername(context, idUsuariosDelGrupoConTokenFCM.split(",")[tg]);
                if (!quienEs.equalsIgnoreCase("error")) {
                    Log.d("GestionTokenFCM", "contramano TNV > tengo nombre->" + quienEs);
                    Intent intent = new Intent("intentMap");
                    intent.putExtra("username", quienEs);
                    intent.putExtra("user_id", idUsuariosDelGrupoConTokenFCM.split(",")[tg]);
                    intent.putExtra("emisor", "avisoTokenNoValido");
                    intent.putExtra("mensaje", context.getResources().getString(R.string.error_requesting_position_update) + quienEs);
                    // LocalBroadcastManager only delivers to receivers registered in this process
                    // for the "intentMap" action.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    Toasty.error(context, context.getResources().getString(R.string.error_requesting_position_update) + quienEs, Toast.LENGTH_LONG, true).show();
                    Toasty.error(context, context.getResources().getString(R.string.error_requesting_position_update) + quienEs, Toast.LENGTH_LONG, true).show();
                    Toasty.error(context, context.getResources().getString(R.string.error_requesting_position_update) + quienEs, Toast.LENGTH_LONG, true).show();
                    Toasty.error(context, context.getResources().getString(R.string.error_requesting_position_update) + quienEs, Toast.LENGTH_LONG, true).show();
                } else {
                    Log.d("GestionTokenFCM", " TNV > NO tengo nombre->");
                }
            }
            // Checked inside the loop, so this line is logged for each member examined before the
            // first match.
            if (!encontrado) {
                Log.d("GestionTokenFCM", " TNV > NO encontre token lo borro solo de la lista de token ¿Huerfano?");
            }
        }
    }

    /**
     * Re-registers the token only when the user belongs to a group; onNewToken repeats its own
     * user and group checks.
     */
    public void enRefrescarSiEstoyEnGrupo(Context context) {
        if (!UserPrefs.getInstance().getUserGroup(context).equalsIgnoreCase("nogroup")) {
            onNewToken(context);
        }
    }

    /**
     * Sign-in goes straight to onNewToken, which still does nothing if the token equals
     * tokenActual.
     */
    public void onSignIn(Context context) {
        Log.d("GestionTokenFCM", " GestionTokenFCM LLAMO desde enSignIn a conNuevoToken");
        onNewToken(context);
    }

    /**
     * Deletes this user's node groups-fbmt/<group>/<userId>; no completion listener is attached,
     * so a failure is not reported here.
     */
    public void keepGroupSynced(Context context) {
        groupRef = FirebaseDatabase.getInstance().getReference();
        groupRef.child("groups-fbmt").child(UserPrefs.getInstance().getUserGroup(context)).child(UserPrefs.getInstance().getUserId(context)).removeValue();
    }

    /**
     * Writes {tokenFCM: tok} under another user's id in this user's group, replacing that node;
     * skipped for "nogroup", and the result of the write is not observed.
     */
    public void writeTokenForUser(Context context, String idUserDestino, String tok) {// DB

        if (!UserPrefs.getInstance().getUserGroup(context).equalsIgnoreCase("nogroup")) {
            groupRef = FirebaseDatabase.getInstance().getReference();
            Map<String, Object> updateswk = new HashMap<>();
            updateswk.put("tokenFCM", tok);
            groupRef.child("groups-fbmt").child(UserPrefs.getInstance().getUserGroup(context)).child(idUserDestino).setValue(updateswk);
            Amplitude.getInstance().logEvent("GTFCM_FBDBW_escribirTokenDeOtroUsuarioEnFBDB");
        }


    }

    /**
     * Reads the whole groups-fbmt/<group> node once and asynchronously; results land in storage
     * rather than in a return value. Each child is cast to a Map, so every member entry must be an
     * object node.
     */
    public void readGroupTokensFromDb(final Context context) {// DB
        Log.d("GestionTokenFCM", " jsoni leerTokensDeFDB");
        if (!UserPrefs.getInstance().getUserGroup(context).equalsIgnoreCase("nogroup")) {
            FirebaseDatabase.getInstance().getReference().child("groups-fbmt").child(UserPrefs.getInstance().getUserGroup(context)).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("GestionTokenFCM", "writeNewUser 2");
                    Log.w("GestionTokenFCM", "getUser:onCancelled", databaseError.toException());
                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LocatorDataStore lds=new LocatorDataStore();
                    JSONObject props = new JSONObject();
                    try {
                        // The analytics size is the length of the snapshot's string form, not a
                        // byte count.
                        props.put("size", dataSnapshot.toString().length());
                    } catch (JSONException err) {
                    }
                    Amplitude.getInstance().logEvent("GTFCM_FBDB_1_tokens", props);
                    Log.d("GestionTokenFCM", "CONSUMOFBDB  FBDBTR GTFCM_FBDB_1_tokens");
                    // An empty or missing group node leaves every stored list untouched.
                    if (dataSnapshot.getChildrenCount() != 0) {
                        lds.escribirComun(context, "bajoTokensFCMAlMenos1Vez", "si");
                        Log.d("GestionTokenFCM", "refresco GTFCM_FBDB_1_tokens");
                        String miToken = FirebaseInstanceId.getInstance().getToken();

                        String tokensDeGrupo = "";
                        String usuariosDelGrupo = "";
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            Map<String, Object> fcmTokenMap = (Map<String, Object>) snapshot.getValue();
                            if (fcmTokenMap.get("tokenFCM") != null) {
                                // Compared with the token from FirebaseInstanceId, not with
                                // tokenActual; if getToken returns null, equalsIgnoreCase(null) is
                                // false and every token is kept.
                                if (!fcmTokenMap.get("tokenFCM").toString().equalsIgnoreCase(miToken)) { // si no es mi token lo guardo
                                    Log.d("GestionTokenFCM", "contramano GTFCM_FBDB_1_tokens guardo token de->" + dataSnapshot.getKey());

                                    lds.escribirTokenFCM(context, snapshot.getKey(), fcmTokenMap.get("tokenFCM").toString(), false);
                                    lds.escribirEstadoToken(context, snapshot.getKey(), "valido", false);
                                    // Builds a comma-separated list with no leading comma: tokens
                                    // a then b give "a,b".
                                    if (tokensDeGrupo.isEmpty()) {
                                        tokensDeGrupo = fcmTokenMap.get("tokenFCM").toString();
                                    } else {
                                        tokensDeGrupo = tokensDeGrupo + "," + fcmTokenMap.get("tokenFCM").toString();
                                    }
                                    if (snapshot.getKey() != null) {
                                        if (usuariosDelGrupo.isEmpty()) {
                                            usuariosDelGrupo = snapshot.getKey();
                                        } else {
                                            usuariosDelGrupo = usuariosDelGrupo + "," + snapshot.getKey();
                                        }
                                        Log.d("GestionTokenFCM", "GUARDO--> user->" + snapshot.getKey() + "  token-->" + fcmTokenMap.get("tokenFCM").toString());
                                    }

                                }
                            }
                        }
                        // tokensDeGrupo starts as "" and is never null, so the cache and
                        // tokensDelGrupo are rewritten whenever the node has children, with "" if
                        // the only token was this device's own.
                        if (tokensDeGrupo != null) {
                            GroupTokenCache groupTokenCache = GroupTokenCache.getInstance();
                            groupTokenCache.saveTokens(context, tokensDeGrupo);
                            setPref(context, "tokensDelGrupo", tokensDeGrupo);
                            Log.d("GestionTokenFCM", " jsoni tokensDelGrupo:" + tokensDeGrupo);
                        }


                    }
                }
            });
        }
    }

    /**
     * Returns the cached comma-separated tokens, or "error" when a database read was started
     * instead. Because readGroupTokensFromDb is asynchronous, an "error" result means the caller
     * must ask again once the read has filled LocatorDataStore; forcing the read returns "error"
     * even when cached tokens exist.
     */
    public String listGroupTokens(Context context, Boolean forzarLecturaDeBD) {// SP

        if (forzarLecturaDeBD) {
            readGroupTokensFromDb(context);// DB
            Log.d("GestionTokenFCM", "jsoni listarTokensGrupo forzarLecturaDeBD [1]");
            return "error";
        }
        Log.d("GestionTokenFCM", "listarTokensGrupo Inicio (no fuerzo lectura de firebase DB) [2]");
        LocatorDataStore lds=new LocatorDataStore();
        String tokensDelGrupo = lds.readGroupTokens(context);// SP

        if (tokensDelGrupo.equalsIgnoreCase("error")) {
            Log.d("GestionTokenFCM", "listarTokensGrupo Sin lectura previa (o borrada) de tokens de grupo desde firebase, los leo [3]" + tokensDelGrupo);
            readGroupTokensFromDb(context);// DB
            Log.d("GestionTokenFCM", "jsoni llamo leerTokensDeFDB");
            return "error";
        } else {
            Log.d("GestionTokenFCM", "listarTokensGrupo EXISTIO lectura previa de tokens de grupo desde firebase[4] tokensGrupo->" + tokensDelGrupo);
            // This loop only logs each token with the user id it maps to; the returned string is
            // the stored one unchanged.
            for (Integer tg = 0; tg < (tokensDelGrupo.split(",").length); tg = tg + 1) {
                Log.d("GestionTokenFCM", "listarTokensGrupo recorro lista de tokens ESTE TOKEN->" + tokensDelGrupo.split(",")[tg]);
                Log.d("GestionTokenFCM", "listarTokensGrupo recorro lista de tokens2usuario->" + lds.findUserIdByToken(context, tokensDelGrupo.split(",")[tg]));// SP

            }
            return tokensDelGrupo;
        }
    }

    /**
     * Same flow as listGroupTokens but reads LocatorDataStore.listGroupTokens, and passes its
     * "nover" value straight back without touching the database.
     */
    public String listVisibleGroupTokens(Context context, Boolean forzarLecturaDeBD) {// SP

        if (forzarLecturaDeBD) {
            readGroupTokensFromDb(context);// DB
            Log.d("GestionTokenFCM", "cdwer jsoni listarTokensGrupo forzarLecturaDeBD [1]");
            return "error";
        }
        Log.d("GestionTokenFCM", "cdwer listarTokensGrupo Inicio (no fuerzo lectura de firebase DB) [2]");
        LocatorDataStore lds=new LocatorDataStore();
        String tokensDelGrupo = lds.listGroupTokens(context);// SP
        if (tokensDelGrupo.equalsIgnoreCase("nover")) {
            Log.d("GestionTokenFCM", "cdwer Devuelvo todos NO VER");
            return "nover";
        } else if (tokensDelGrupo.equalsIgnoreCase("error")) {
            Log.d("GestionTokenFCM", "cdwer listarTokensGrupo Sin lectura previa (o borrada) de tokens de grupo desde firebase, los leo [3]" + tokensDelGrupo);
            readGroupTokensFromDb(context);// DB
            Log.d("GestionTokenFCM", "cdwer jsoni llamo leerTokensDeFDB");
            return "error";
        } else {
            Log.d("GestionTokenFCM", "cdwer listarTokensGrupo EXISTIO lectura previa de tokens de grupo desde firebase[4] tokensGrupo->" + tokensDelGrupo);
            for (Integer tg = 0; tg < (tokensDelGrupo.split(",").length); tg = tg + 1) {
                Log.d("GestionTokenFCM", "cdwer listarTokensGrupo recorro lista de tokens ESTE TOKEN->" + tokensDelGrupo.split(",")[tg]);
                Log.d("GestionTokenFCM", "cdwer listarTokensGrupo recorro lista de tokens2usuario->" + lds.findUserIdByToken(context, tokensDelGrupo.split(",")[tg]));// SP

            }
            return tokensDelGrupo;
        }
    }

    /**
     * Refreshes one member's entry from groups-fbmt/<group>/<id> with a single asynchronous read.
     * Each child value is cast to String, so all children must be plain strings, and only the
     * child named tokenFCM is stored as the token.
     */
    public void readTokenFromDatabase(Context context, String id){
        Log.d("GestionTokenFCM", " jsoni TratamientoTokenInvalido leerTokensDeFDB");
        FirebaseDatabase.getInstance()
                .getReference()
                .child("groups-fbmt")
                .child(UserPrefs.getInstance().getUserGroup(context))
                .child(id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d("GestionTokenFCM", "writeNewUser 2 TratamientoTokenInvalido");
                        Log.w("GestionTokenFCM", "getUser:onCancelled TratamientoTokenInvalido", databaseError.toException());
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        LocatorDataStore lds=new LocatorDataStore();
                        JSONObject props = new JSONObject();
                        try {
                            props.put("size", dataSnapshot.toString().length());
                        } catch (JSONException err) {
                        }
                        Amplitude.getInstance().logEvent("GTFCM_FBDB_1_tokens_2", props);
                        Log.d("GestionTokenFCM", "CONSUMOFBDB  FBDBTR GTFCM_FBDB_1_tokens_2");
                        // getChildrenCount is zero when the node is missing or holds a single
                        // plain value; either way the member's paso records "NoHayTokenEnFBDB".
                        if(dataSnapshot.getChildrenCount() == 0 ){
                            lds.escribirPasoToken(context,id,"NoHayTokenEnFBDB",false);

                            Log.d("GestionTokenFCM", " TratamientoTokenInvalido getChildrenCount() == 0");
                        }else{
                            FirebaseInstanceId.getInstance().getToken();
                            Log.d("GestionTokenFCM", "refresco GTFCM_FBDB_1_tokens_2");

                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                String fcmToken = (String) snapshot.getValue();
                                if(fcmToken!=null){
                                    if(snapshot.getKey().equalsIgnoreCase("tokenFCM")){
                                        lds.escribirTokenFCM(context,id, fcmToken, false);
                                    }
                                    // Runs for every non-null child, not only tokenFCM, so any
                                    // string child marks the member valid and read from the
                                    // database.
                                    lds.escribirEstadoToken(context, id, "valido", false);
                                    lds.escribirPasoToken(context,id,"LeidoDeFBDB",false);

                                }else{
                                    Log.d("GestionTokenFCM", " TratamientoTokenInvalido NULL");
                                }
                            }
                        }
                    }
                });

    }
}
