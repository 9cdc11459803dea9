package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.CodePLActivity;
import ar.com.garveto.emobi.locator.activities.ConfirmacionPLActivity;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.google.firebase.messaging.RemoteMessage;
import lib.analytics.events.AnalyticsTracker;
import lib.ui.toast.ToastHelper;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds form requests to the server's v3 API and interprets its JSON replies, updating local
 * group, preference and event stores and showing toasts or screens.
 */
public class EmobiApiHelper {

    static int attempts = 0;
    DefaultRetryPolicy retryPolicy;


    public void postGroupMessage(Context context, String grupo, String sala, String tcsv, String data, String idMensaje) {
        Log.d("emobi.java", "FlujoPL mensajefcm postmensajegrupo() data->" + data);
        // The base URL comes from the shared "url_base" preference and falls back to the built-in
        // host; every request in this class is built the same way.
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/postmensajegrupo";
        Map<String, String> params = new HashMap<>();
        params.put("grupo", grupo);
        params.put("tcsv", tcsv);
        params.put("sala", sala);
        params.put("idmensaje", idMensaje);
        params.put("data", data);
        sendRequest(context, "0", url, params, "postmensajegrupo");
    }

    /**
     * Codes 0 to 3 all record the current "tokenfcm" as "tokenfcmservidor"; any other code, a
     * non-JSON body or a missing "error" key leaves it unchanged.
     */
    public void handleTokenUpdateResponse(Context context, String response) {
        JSONObject json = null;
        try {
            json = new JSONObject(response.toString());
            Log.d("emobi.java", " actualizartoken  json.toString(): " + json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json != null) {
            try {
                Log.d("emobi.java", " actualizartoken  error: " + json.get("error"));
                if (json.get("error").toString().equalsIgnoreCase("0")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getString(context, "tokenfcm");
                    prefs.saveString(context, "tokenfcmservidor", tokenfcm);
                }
                if (json.get("error").toString().equalsIgnoreCase("1")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getString(context, "tokenfcm");
                    prefs.saveString(context, "tokenfcmservidor", tokenfcm);
                }
                if (json.get("error").toString().equalsIgnoreCase("2")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getString(context, "tokenfcm");
                    prefs.saveString(context, "tokenfcmservidor", tokenfcm);
                }
                if (json.get("error").toString().equalsIgnoreCase("3")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getString(context, "tokenfcm");
                    prefs.saveString(context, "tokenfcmservidor", tokenfcm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    public void refreshGroup(Context context, String grupo, String myUserId, String idRefresco, Boolean esGrupoLocal) {
        Log.d("emobi.java", "FlujoPL PosTrefrescoGrupo() ->");
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/refrescogrupo";
        Map<String, String> params = new HashMap<>();
        // esGrupoLocal is unboxed here, so passing null throws NullPointerException.
        if (esGrupoLocal) {
            params.put("leerbd", "1");
        } else {
            params.put("leerbd", "0");
        }
        params.put("grupo", grupo);
        params.put("tcsv", idRefresco);
        params.put("idp", myUserId);
        sendRequest(context, "0", url, params, "refrescogrupo");
    }

    /**
     * Returns "na" for any other transaction type or an unlisted error code, "ok" for code 0,
     * "error1" to "error3" with a toast for codes 1 to 3, "error0" when the code reads "error",
     * and "error9" when the body is not JSON.
     */
    public String processAdminStateChange(Context context, String response, String transactionType) {
        if (transactionType.equalsIgnoreCase("cambiarestadoadministrador")) {
            try {
                JSONObject json = new JSONObject(response.toString());
                Log.d("emobi.java", "cambiarestadoadministrador json.toString(): " + json.toString());
                String errorCode = extractJsonValue(json, "error");
                if (errorCode.equalsIgnoreCase("0")) {
                    String groupId = extractJsonValue(json, "grupo");
                    String adminUid = extractJsonValue(json, "adminuid");
                    String adminState = extractJsonValue(json, "adminestado");
                    GroupStore groupStore = new GroupStore();
                    PreferencesStore prefs = new PreferencesStore();
                    EmobiApiHelper emobiapihelper = new EmobiApiHelper();
                    String processandUid = extractJsonValue(json, "tokensMal");
                    // "tokensMal" is handed on only when it holds something other than "error".
                    if (!processandUid.equalsIgnoreCase("error")) {
                        emobiapihelper.handleAppUninstalled(context, processandUid);
                    }
                    // An adminestado other than "0" or "1" changes no admin and leaves "um"
                    // unsaved, yet the method still returns "ok".
                    if (adminState.equalsIgnoreCase("0")) {
                        groupStore.removeAdmin(context, groupId, adminUid, false);
                        String um = extractJsonValue(json, "um");
                        prefs.saveString(context, "um", um);
                    }
                    if (adminState.equalsIgnoreCase("1")) {
                        groupStore.addAdmin(context, groupId, adminUid, false);
                        String um = extractJsonValue(json, "um");
                        prefs.saveString(context, "um", um);
                    }
                    return "ok";
                }
                if (errorCode.equalsIgnoreCase("1")) {
                    ToastHelper.makeText(context, "error TID", 1, true).show();
                    return "error1";
                }
                if (errorCode.equalsIgnoreCase("2")) {
                    ToastHelper.makeText(context, "error NEA", 1, true).show();
                    return "error2";
                }
                if (errorCode.equalsIgnoreCase("3")) {
                    ToastHelper.makeText(context, context.getString(R.string.You_must_name_an_admin), 1, true).show();
                    return "error3";
                }
                if (errorCode.equalsIgnoreCase("error")) {
                    return "error0";
                }
                return "na";
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "error9";
        }
        return "na";
    }

    /**
     * Argument-to-key mapping: grupo is sent as "rte", myUserId as "grupo", tipoMensaje as "idp"
     * and cdmfoo as "t". Callers must pass values in this order.
     */
    public void sendRefreshResponse(Context context, String grupo, String myUserId, String tipoMensaje, String cdmfoo, Location ultimaCoordenadaConocida, String nivelBateria, String bla) {
        Log.d("emobi.java", "FlujoPL PosT respuestarefresco <-");
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/respuestarefrescogrupo";
        Map<String, String> params = new HashMap<>();
        params.put("rte", grupo);
        params.put("grupo", myUserId);
        params.put("t", cdmfoo);
        params.put("idp", tipoMensaje);
        // bla must not be null. With "0" the real battery and location are sent, so
        // ultimaCoordenadaConocida must be non-null; "1" and "2" send 999 in every field and never
        // read the location; any other value sends none of bat, lat, lon, acu or sit.
        if (bla.equalsIgnoreCase("0")) {
            params.put("bat", nivelBateria);
            params.put("lat", String.valueOf(ultimaCoordenadaConocida.getLatitude()));
            params.put("lon", String.valueOf(ultimaCoordenadaConocida.getLongitude()));
            params.put("acu", String.valueOf(ultimaCoordenadaConocida.getAccuracy()));
            params.put("sit", bla);
        }
        if (bla.equalsIgnoreCase("1")) {
            params.put("bat", "999");
            params.put("lat", "999");
            params.put("lon", "999");
            params.put("acu", "999");
            params.put("sit", bla);
        }
        if (bla.equalsIgnoreCase("2")) {
            params.put("bat", "999");
            params.put("lat", "999");
            params.put("lon", "999");
            params.put("acu", "999");
            params.put("sit", bla);
        }
        sendRequest(context, "0", url, params, "respuestarefrescogrupo");
    }

    /**
     * Returns "ok" only for code 0 and "mal" for any other code, with codes 1 and 2 also raising a
     * toast. "error" is kept for another transaction type, a non-JSON body or a body lacking
     * "error", because get throws before result is set.
     */
    public String processUserSignupResponse(Context context, String response, String transactionType) {
        Log.d("emobi.java", " recibirenviarAltaUsuario Inicio:  o:" + transactionType);
        Log.d("emobi.java", " recibirenviarAltaUsuario Inicio: m:" + response);

        String result = "error";
        if (transactionType.equalsIgnoreCase("enviarAltaUsuario")) {
            JSONObject json = null;
            try {
                json = new JSONObject(response.toString());
                Log.d("emobi.java", " recibirenviarAltaUsuario json.toString(): " + json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json != null) {
                try {
                    Log.d("emobi.java", " recibirenviarAltaUsuario error: " + json.get("error"));
                    if (json.get("error").toString().equalsIgnoreCase("0")) {
                        result = "ok";
                        PreferencesStore prefs = new PreferencesStore();
                        String tokenfcm = prefs.getString(context, "tokenfcm");
                        prefs.saveString(context, "tokenfcmservidor", tokenfcm);
                    } else {
                        result = "mal";
                    }
                    if (json.get("error").toString().equalsIgnoreCase("1")) {
                        ToastHelper.makeText(context, "error TID", 1, true).show();
                    }
                    if (json.get("error").toString().equalsIgnoreCase("2")) {
                        ToastHelper.makeText(context, "error IBD", 1, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Key mapping: grupo is sent as "sala", callerUID as "t" and cdmfoo as the message-id list
     * "csvidmensajes".
     */
    public void markMessagesSeen(Context context, String grupo, String cdmfoo, String callerUID) {
        Log.d("emobi.java", "FlujoPL PosT ack mensaje() <-");
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/vistomensajes";
        Map<String, String> params = new HashMap<>();
        params.put("sala", grupo);
        params.put("t", callerUID);
        params.put("csvidmensajes", cdmfoo);
        sendRequest(context, "0", url, params, "vistomensajes");
    }

    public void processCodeEntryResponse(Context context, String response, String transactionType) {
        // Both code-entry variants are handled identically.
        if (transactionType.equalsIgnoreCase("ingresarCodigo") || transactionType.equalsIgnoreCase("ingresarCodigoyvc")) {
            Log.d("emobi.java", "FlujoPL ingresarCodigo recibo respuesta por codigo ingresado de:" + transactionType);
            JSONObject jsoni = null;
            LocatorDataStore locatorStore = new LocatorDataStore();
            try {
                jsoni = new JSONObject(response.toString());
                Log.d("emobi.java", " ingresarCodigo json.toString(): " + jsoni.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsoni != null) {
                try {
                    Log.d("emobi.java", " ingresarCodigo error: " + jsoni.get("error"));
                    if (jsoni.get("error").toString().equalsIgnoreCase("0")) {
                        // The raw response is stored before the confirmation screen starts, so it
                        // is already saved when that screen opens.
                        locatorStore.saveString(context, "respuestaCodigoIngresado", response.toString());
                        Intent intent2 = new Intent(context, ConfirmacionPLActivity.class);
                        // NEW_TASK is required because context may be a non-Activity context, from
                        // which Android refuses to start an activity without it.
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityFromContext(context, intent2);
                    }
                    // Codes 1 and 2 show the same message; 3 reports a wrong code and 4 a
                    // recaptcha connection error.
                    if (jsoni.get("error").toString().equalsIgnoreCase("1")) {
                        ToastHelper.makeText(context, context.getString(R.string.You_have_already_joined_this_group_before), 1, true).show();
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("2")) {
                        ToastHelper.makeText(context, context.getString(R.string.You_have_already_joined_this_group_before), 1, true).show();
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("3")) {
                        ToastHelper.makeText(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), 1, true).show();
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("4")) {
                        ToastHelper.makeText(context, "Recaptcha " + context.getString(R.string.error_de_conexion), 1, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only a body equal to "ok", ignoring case, clears the buffers: every shared-preferences file
     * whose name contains "posiciones_buffer" is deleted.
     */
    public void processLocationHistoryResponse(final Context context, String response) {
        Log.d("emobi.java", " FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones respuesta" + response);
        if (response.equalsIgnoreCase("ok")) {
            String path = "/data/data/" + context.getPackageName() + "/shared_prefs/";
            File f = new File(path);
            File file[] = f.listFiles();
            // listFiles returns null when the directory is missing or unreadable, and nothing is
            // deleted then.
            if (file != null) {
                for (File file2 : file) {
                    if (file2.getName().contains("posiciones_buffer")) {
                        Log.d("emobi.java", "FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones delete  --------------------->" + file2.getName());
                        file2.delete();
                    }
                }
            }
        }
    }

    /**
     * Each field is read in its own try, so a missing key keeps its default ("error", or 0 for
     * idg) and the rest still load. c, dl and n must be JSON strings and idg a JSON integer; any
     * other type throws ClassCastException, which nothing here catches.
     */
    public void processGroupCreationResponse(Context context, String response, String transactionType) {
        String creado = "";
        if (transactionType.equalsIgnoreCase("respuestaPostAltaGrupoYCodigo")) {
            JSONObject jsoni = null;
            try {
                jsoni = new JSONObject(response.toString());
                String codigo = "error";
                String codtmprl = "error";
                String variablename = "error";
                Integer gid= 0;

                try {
                    codigo = (String) jsoni.get("c");
                    Log.d("emobi.java", " MessageEvent-> codigo: " + codigo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    codtmprl = (String) jsoni.get("dl");
                    Log.d("emobi.java", " MessageEvent-> dl: " + codtmprl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    variablename = (String) jsoni.get("n");
                    Log.d("emobi.java", " MessageEvent-> nombre: " + variablename);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    gid = (Integer) jsoni.get("idg");
                    Log.d("emobi.java", " MessageEvent-> id grupo: " + gid);
                    LocatorDataStore locatorStore = new LocatorDataStore();
                    String lgs = locatorStore.getString(context, "lg");
                    // "lg" collects the ids of created groups as a comma-separated list: an empty
                    // or "error" value starts it, e.g. "12", and a later group 40 makes it
                    // "12,40".
                    if (lgs.equalsIgnoreCase("") || lgs.equalsIgnoreCase("error")) {
                        locatorStore.saveString(context, "lg", String.valueOf(gid));
                    } else {
                        locatorStore.saveString(context, "lg", lgs + "," + gid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Log.d("emobi.java", " ingresarCodigo creado: " + jsoni.get("creacion"));
                    creado = jsoni.get("creacion").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                GroupStore groupStore = new GroupStore();
                LocatorDataStore locatorStore = new LocatorDataStore();
                // Without a positive id nothing about the group is stored, yet the code screen
                // below still opens.
                if (gid > 0) {
                    locatorStore.saveString(context, "grupoActivo", String.valueOf(gid));
                    groupStore.setCode(context, String.valueOf(gid), codigo, true);
                    groupStore.setCodeTimestamp(context, String.valueOf(gid), creado, true);
                    groupStore.setDl(context, String.valueOf(gid), codtmprl, true);
                    groupStore.setName(context, String.valueOf(gid), variablename, true);
                    groupStore.setCode(context, String.valueOf(gid), codigo, true);
                    // The current user becomes both member and admin of the group just created.
                    groupStore.addMember(context, String.valueOf(gid), UserPrefs.getInstance().getUserId(context), true);
                    groupStore.addAdmin(context, String.valueOf(gid), UserPrefs.getInstance().getUserId(context), true);
                }

                AnalyticsTracker.getInstance().logEvent("AgregarMiembrosActivity_emobi_todoOk2CodePLActivity");
                Intent intent2 = new Intent(context, CodePLActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityFromContext(context, intent2);

            } catch (JSONException e) {
                // Reached only when the body is not a JSON object at all, since key errors are
                // caught above; the code screen is then not opened.
                ToastHelper.makeText(context, "error", 1, true).show();
                e.printStackTrace();
            }
        }
    }

    public void processGroupMembersResponse(Context context, String response) {
        Log.d("emobi.java", " FlujoPL leergruposymiembros  ProcesaRRespuestaleergruposymiembros respuesta" + response);
        parseGroupsAndMembers(context, response, "leergruposymiembros");
    }

    /**
     * Records the join through EventStore under type "1" with the group and new user id;
     * idoriginal is not passed on.
     */
    public void showNewMemberNotification(Context context, String title, String description, String idoriginal, String grupo, String newUserId) {
        EventStore store = new EventStore();
        store.storeEvent(context, grupo, newUserId, "1", title, description, "t2", "t3");
    }

    /**
     * Response handler for token update requests: a null response is only reported to analytics,
     * an expired-session reply repeats the request, and anything else goes to
     * handleTokenUpdateResponse.
     */
    public Response.Listener<String> createTokenUpdateListener(final Context context, final String id, final String tag, final Map<String, String> params, final String transactionType) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken onResponse response:" + response);
                if (response == null) {
                    Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken jsoni Refrescar RealizarPost Response NULL");
                    JSONObject jsona = new JSONObject();
                    try {
                        jsona.put("idc", id);
                    } catch (JSONException e) {
                    }
                    AnalyticsTracker.getInstance().trackEvent("emobi.java_PostResponseNull", jsona);
                } else {
                    Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken jsoni Refrescar userIdDestino EnviarFCMs RealizarPost Response->" + response);
                    if (response != null) {
                        // Expiry is detected by a substring match on the raw body before any JSON
                        // parsing, so either phrase anywhere in the response triggers a repeat.
                        if (response.contains("error Expired token") ||
                                response.contains("token is expired")) {
                            // Expired session token: report it and repeat the request with this listener
                            Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken jsoni DETECTO!!! -> Error token vencido");
                            JSONObject jsona = new JSONObject();
                            try {
                                jsona.put("idc", id);
                            } catch (JSONException e) {
                            }
                            AnalyticsTracker.getInstance().trackEvent("emobi.java_Expired_Token", jsona);
                            // Passes this same listener, so the repeated request's response goes
                            // through the same null and expiry checks again.
                            fetchTokenAndPostWithListener(context, id, tag, params, transactionType, this);
                        } else {
                            Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken FlujoPL jsoni OK");
                            handleTokenUpdateResponse(context, response);
                        }
                    }
                }
            }
        };
    }

    /**
     * Every data key read here (grupo, uid, avatar, fotourl, nombre, email, tokenfcm, um) must be
     * present; a missing one yields null and the toString call throws before the member is added.
     */
    public void handleNewMemberMessage(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt10 CodigoPersonal NUEVO MIEMBRO RX:" + remoteMessage.getData().toString());
        GroupStore gs = new GroupStore();
        // An unknown group starts a full reload of groups and members, but this method does not
        // wait for it and goes on to store the member at once.
        if (gs.listGroups(context).contains(((String) remoteMessage.getData().get("grupo")).toString())) {
            Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt10 CodigoPersonal GRUPO EXISTE");
        } else {
            Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt10 CodigoPersonal GRUPO NO EXISTE BAJO TODO DESDE BD");
            fetchGroupsAndMembers(context, "nuevoMiembroGrupoDesconocido");
        }

        PreferencesStore prefstore = new PreferencesStore();
        String uid = ((String) remoteMessage.getData().get("uid")).toString();
        String avatar = ((String) remoteMessage.getData().get("avatar")).toString();
        prefstore.setAvatar(context, uid, avatar, true);
        String fotoUrl = ((String) remoteMessage.getData().get("fotourl")).toString();
        prefstore.setPhotoUrl(context, uid, fotoUrl, true);
        String nombre = ((String) remoteMessage.getData().get("nombre")).toString();
        prefstore.setName(context, uid, nombre, true);
        String email = ((String) remoteMessage.getData().get("email")).toString();
        prefstore.setEmail(context, uid, email, true);
        String tokenfcm = ((String) remoteMessage.getData().get("tokenfcm")).toString();
        prefstore.setFcmToken(context, uid, tokenfcm, true);

        gs.addMember(context, ((String) remoteMessage.getData().get("grupo")).toString(), uid, true);

        String groupName = gs.getGroupName(context, ((String) remoteMessage.getData().get("grupo")).toString());

        String tipopl;
        String payload;
        // For the current user the splash shows their own username and the stored event gets an
        // empty description; for anyone else both use "name->group", so member X joining group Y
        // gives "X->Y".
        if (uid.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))) {
            showSplashNotificationIfEnabled(context, context.getString(R.string.new_group_member), UserPrefs.getInstance().getUsername(context), "grupo_nuevo_miembro");
            payload = new String("");
        } else {
            // A group name read back as "error" is shown blank, giving "X->" instead.
            if (groupName.equalsIgnoreCase("error")) {
                groupName = "";
            }
            tipopl = remoteMessage.getData().get("nombre").toString();
            payload = tipopl + "->" + groupName;
            showSplashNotificationIfEnabled(context, context.getString(R.string.new_group_member), payload, "grupo_nuevo_miembro");
        }

        long unixTime = new Date().getTime();
        String stringDateTime = String.valueOf(unixTime);
        showNewMemberNotification(context, context.getString(R.string.new_group_member), payload, stringDateTime, ((String) remoteMessage.getData().get("grupo")).toString(), uid);

        prefstore.saveString(context, "um", ((String) remoteMessage.getData().get("um")).toString());

        // Posted last so that subscribers find the profile, membership and event already stored.
        EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente",uid));
    }

    /**
     * Same pattern as createTokenUpdateListener, but a normal reply goes to
     * processLocationHistoryResponse, which acts only on "ok".
     */
    public Response.Listener<String> createLocationHistoryListener(final Context context, final String id, final String tag, final Map<String, String> params, final String transactionType) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("emobi.java", " FlujoPL PosThistorialposiciones onResponse response:" + response);
                if (response == null) {
                    Log.d("emobi.java", " FlujoPL PosThistorialposiciones  RealizarPost Response NULL");
                    JSONObject jsona = new JSONObject();
                    try {
                        jsona.put("idc", id);
                    } catch (JSONException e) {
                    }
                    AnalyticsTracker.getInstance().trackEvent("emobi.java_RLhistorialposiciones_PostResponseNull", jsona);
                } else {
                    Log.d("emobi.java", " FlujoPL PosThistorialposiciones RealizarPost Response->" + response);
                    if (response != null) {
                        if (response.contains("error Expired token") ||
                                response.contains("token is expired")) {
                            // Expired session token: report it and repeat the request with this listener
                            Log.d("emobi.java", " FlujoPL PosThistorialposiciones -> Error token vencido");
                            JSONObject jsona = new JSONObject();
                            try {
                                jsona.put("idc", id);
                            } catch (JSONException e) {
                            }
                            AnalyticsTracker.getInstance().trackEvent("emobi.java_RLhistorialposiciones_Expired_Token", jsona);
                            fetchTokenAndPostWithListener(context, id, tag, params, transactionType, this);
                        } else {
                            Log.d("emobi.java", " FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones LLAMO");
                            processLocationHistoryResponse(context, response);
                        }
                    }
                }
            }
        };
    }

}
