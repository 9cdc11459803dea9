package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import ar.com.garveto.emobi.locator.activities.MessagesActivityPopPL;
import core.base.analytics.AnalyticsTracker;
import com.android.volley.DefaultRetryPolicy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side flow for the locator service. It builds API requests from stored preferences,
 * refreshes the Firebase ID token, and writes group, member and place data received from the
 * server into local stores.
 */
public class LocatorPL {
    static int counter;
    DefaultRetryPolicy retryPolicy;

    /**
     * Records whether the app is exempt from battery optimizations, both in the common store and
     * as an analytics user property. The value is "si", "no" or "na", and sendContact reports it
     * as is.
     */
    public void checkWhiteListed(Context context) {
        Log.d("emobi.java", "FlujoPL ChequeoWhiteListed()");


        // isIgnoringBatteryOptimizations only exists from API 23. Older devices get "na" instead
        // of a yes or no.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String appName = context.getPackageName();
            if (!pm.isIgnoringBatteryOptimizations(appName)) {
                //App is not white listed
                new LocatorDataStore().saveCommon(context, "whiteListed", "no");
                JSONObject params = new JSONObject();
                try {
                    params.put("whiteListed", "no");
                } catch (JSONException e) {
                }
                AnalyticsTracker.getInstance().trackUserProperties(params);
            } else {
                //App is white listed
                new LocatorDataStore().saveCommon(context, "whiteListed", "si");
                JSONObject params = new JSONObject();
                try {
                    params.put("whiteListed", "si");
                } catch (JSONException e) {
                }
                AnalyticsTracker.getInstance().trackUserProperties(params);
            }
        } else {
            //App es white listed forzosamente por ser API menor a 23
            new LocatorDataStore().saveCommon(context, "whiteListed", "na");
            JSONObject params = new JSONObject();
            try {
                params.put("whiteListed", "na");
            } catch (JSONException e) {
            }
            AnalyticsTracker.getInstance().trackUserProperties(params);
        }

    }

    /**
     * Solicita leer o dar de alta un código.
     *
     * @param context El context de la aplicación
     * @param idGrupo Identificacion del grupo
     * @param nombre  Nombre enviado al servidor
     */
    public void requestCodeReadOrRegister(Context context, String idGrupo, String nombre) {
        Log.d("emobi.java", "FlujoPL codigoLeerOAlta()");

        // Every request uses the stored "url_base" if there is one, otherwise the default host.
        // The endpoint path is appended to that base.
        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/codigoleeroalta";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("idgrupo", idGrupo);
        parametros.put("nombre", nombre);

        sendRequest(context, "0", urlDestino, parametros, "respuestaCodigoLeerOAlta");

    }

    /**
     * Abrir actividad de conversación.
     *
     * @param context Contexto de la actividad.
     * @param idgrupo Identficación del grupo
     * @param enviode Sala de la conversación
     */
    public void openMessagesActivity(Context context, String idgrupo, String enviode) {
        Intent intent = new Intent(context, MessagesActivityPopPL.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", idgrupo);
        bundle.putString("sala", enviode);
        intent.putExtras(bundle);
        // Starting an activity from a context that is not an Activity, such as a service or the
        // application context, requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context,intent);
    }

    public void requestPersonalCodeGeneration(Context context) {
        Log.d("emobi.java", "FlujoPL codigopersonalgenerar()");

        //Construcción parametros
        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/codigopersonalgenerar";
        Map<String, String> parametros = new HashMap<>();
        sendRequest(context, "0", urlDestino, parametros, "codigopersonalgenerar");

    }

    public void confirmEntry(Context context, String codigo, String tokenRecaptcha) {
        Log.d("emobi.java", "FlujoPL confirmaingreso()");


        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/confirmaingreso";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("tokenRecaptcha", tokenRecaptcha);

        sendRequest(context, "0", urlDestino, parametros, "confirmaingreso");

    }

    public void confirmEntryWithVc(Context context, String codigo, String vc) {
        Log.d("emobi.java", "FlujoPL confirmaingresovc()");


        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/confirmaingresovc";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("vc", vc);

        sendRequest(context, "0", urlDestino, parametros, "confirmaingresovc");

    }

    // Devuelve el valor de la clave como texto, "error" si falla la lectura y "ERROR" si no hay objeto
    public String extractObjectFromJson(JSONObject json, String key) {
        String result;
        if (json != null) {
            try {
                result = json.get(key).toString();
                Log.d("emobi.java", "extraerObjetoDeJson objeto->" + key + " resultado->" + result);
            } catch (JSONException e) {
                Log.d("emobi.java",
                        "extraerObjetoDeJson objeto->" + key + " resultado->error JSONException->" + e.toString());
                e.printStackTrace();
                result = "error";
            }
        } else {
            result = "ERROR";
        }
        return result;
    }

    public void leaveGroup(Context context, String idgrupo) {
        Log.d("emobi.java", "FlujoPL postabandonargrupo()");


        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/postabandonargrupo";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("idgrupo", idgrupo);

        sendRequest(context, "0", urlDestino, parametros, "postabandonargrupo");
    }

    //
    // Solicitudes al BES:
    // Solicitud al BES para telemetria
    //
    public void sendContact(Context context, String idcaducado, String tipo) {
        Log.d("emobi.java", "FlujoPL EnviarContacto()");


        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v2/rxevento";


        LocatorDataStore lds = new LocatorDataStore();
        SharedPreferences sp1 = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Map<String, String> parametros = new HashMap<>();
        parametros.put("situacionusuario", sp1.getString("SituacionUsuario", "error"));
        parametros.put("grupo", UserPrefs.getInstance().getGroup(context));
        parametros.put("refrescosout", String.valueOf(sp1.getInt("refrescosout", 0)));
        parametros.put("refrescosin", String.valueOf(sp1.getInt("refrescosin", 0)));
        parametros.put("ultimouso", lds.readCommonWithDefault(context, "ultimoUso", "error"));
        parametros.put("nacimientofecha", lds.readCommonWithDefault(context, "fechaNacimiento", "error"));
        parametros.put("edad", lds.readCommonWithDefault(context, "edad", "0"));
        parametros.put("marca", lds.readCommon(context, "marca"));
        parametros.put("modelo", lds.readCommon(context, "modelo"));
        parametros.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        parametros.put("sign_up_date", lds.readCommonWithDefault(context, "sign_up_date", "error"));

        // If the whitelist state was never computed, compute it now so the request carries "si",
        // "no" or "na".
        if (lds.readCommon(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }
        parametros.put("whiteListed", lds.readCommon(context, "whiteListed"));

        parametros.put("codigo", sp1.getString("ultimoCodigo", "error"));
        parametros.put("codigo_in", sp1.getString("codigoDLguardado", "error"));
        parametros.put("whiteListedF", lds.readCommon(context, "whiteListedF"));
        parametros.put("enviocodigofecha", lds.readCommonWithDefault(context, "enviocodigofecha", "error"));
        parametros.put("enviocodigoapp", lds.readCommonWithDefault(context, "enviocodigoapp", "error"));
        // Sends the two-letter language code of the device locale, for example "es" or "en".
        parametros.put("idioma", Locale.getDefault().getLanguage());

        // Stays -1 if the package lookup fails, so the server receives "-1" as the version.
        int versionApp = -1;
        try {
            versionApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        parametros.put("version", String.valueOf(versionApp));

        parametros.put("idc", idcaducado);
        parametros.put("tipo", tipo);

        sendRequest(context, idcaducado, urlDestino, parametros, "enviarContacto");

    }

    /**
     * Supplementary code points become a surrogate pair. For example, 0x1F600 gives a string of
     * length 2, while 0x41 gives "A". Character.toChars throws IllegalArgumentException for an
     * invalid code point.
     */
    public String codePointToString(int i) {
        char[] charPair = Character.toChars(i);
        return new String(charPair);
    }

    /**
     * Refreshes the current user's ID token, stores it with its expiry, then passes its claims to
     * analyzeClaim. With no signed-in user, nothing is requested and only an analytics event is
     * sent.
     */
    public void obtainIdTokenClaim(Context context, String idc) {
        Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC0] ProcesaRRespuestaleergruposymiembros");
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            // Passing true forces a refresh from the server instead of reusing a cached token.
            currentUser.getIdToken(true)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC200] ProcesaRRespuestaleergruposymiembros");
                            //Analytics
                            JSONObject params = new JSONObject();
                            try {
                                params.put("idc", "");
                            } catch (JSONException ex) {
                            }
                            AnalyticsTracker.getInstance().trackEvent("emobi.java_ObtenerIdTokenClaim_OnFailureListener", params);

                        }

                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC300] ProcesaRRespuestaleergruposymiembros");
                            Log.d("emobi.java", "userIdDestino jsoni addOnCompleteListener->onComplete");
                            if (task.isSuccessful()) {
                                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC400] ProcesaRRespuestaleergruposymiembros");
                                String idtoken = task.getResult().getToken();
                                Log.d("emobi.java", "jsoni idTokenOK->" + idtoken);
                                Log.d("emobi.java", "jsoni Claims->" + task.getResult().getClaims().toString());

                                TokenIdStore tks = new TokenIdStore();
                                tks.setTokenId(context, idtoken);

                                // The Firebase expiration timestamp is in seconds since the epoch
                                // and is stored as text.
                                tks.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                // The token and its expiry are saved before the claims are
                                // analysed.
                                Map<String, Object> claims = task.getResult().getClaims();
                                analyzeClaim(context, claims);
                            } else {
                                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC500]");
                                Log.d("emobi.java", "jsoni Refrescar task NO isSuccessful()");
                                //Analytics
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("idc", "");
                                } catch (JSONException ex) {

                                }
                                AnalyticsTracker.getInstance().trackEvent("emobi.java_ObtenerIdTokenClaim_taskMal", params);
                            }
                        }
                    });
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC100]");
            //Analytics
            JSONObject params = new JSONObject();
            try {
                params.put("idc", "");
            } catch (JSONException ex) {

            }
            AnalyticsTracker.getInstance().trackEvent("emobi.java_ObtenerIdTokenClaim_usernull", params);
        }
    }


    //
    // Comunicaciones con el BES (API v3)
    //

    public void createGroup(Context context, String nombre) {
        Log.d("emobi.java", "FlujoPL grupoAlta()");

        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/altagrupoycodigo";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("nombre", nombre);

        sendRequest(context, "0", urlDestino, parametros, "respuestaPostAltaGrupoYCodigo");

    }

    public void enterCode(Context context, String codigo, String tokenRecaptcha) {

        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/ingresacodigo";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("tokenRecaptcha", tokenRecaptcha);
        parametros.put("idioma", Locale.getDefault().getLanguage());

        sendRequest(context, "0", urlDestino, parametros, "ingresarCodigo");

    }

    public void enterCodeAndVc(Context context, String codigo, String vc) {

        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/ingresacodigoyvc";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("vc", vc);
        parametros.put("idioma", Locale.getDefault().getLanguage());

        sendRequest(context, "0", urlDestino, parametros, "ingresarCodigoyvc");

    }

    /**
     * Writes every group in jsonGrupos into the local stores. It returns "ok", or "mal" if any
     * part fails to parse. A parse failure does not stop processing: data written before it stays,
     * and the remaining groups, members and places are still handled.
     */
    public String processGroupsAndMembers(Context context, JSONObject jsonGrupos) {
        String result = "ok";
        /*Procesar Objeto (leergruposymiembros)*/

        PreferencesStore ps = new PreferencesStore();
        // Resetting "lg" to "error" makes the first group of this response start a new list
        // instead of appending to the previous one.
        ps.putComun(context, "lg", "error");
        for (Iterator<String> iter = jsonGrupos.keys(); iter.hasNext(); ) {
            String idGrupo = iter.next();

            try {
                // Entries whose value is not a JSON object are skipped without changing the
                // result.
                if (jsonGrupos.get(idGrupo) instanceof JSONObject) {

                    JSONObject jsonGrupo = new JSONObject(jsonGrupos.get(idGrupo).toString());

                    Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal jsonGrupos2SP LocatorPL leergruposymiembros idGrupo->" + idGrupo);

                    String listaGrupos = ps.getComun(context, "lg");
                    // The first group returned by the iterator starts the list and becomes the
                    // active group. With groups A then B, "lg" ends as "A,B" and "grupoActivo" is
                    // "A". With an empty response, "lg" stays "error" and "grupoActivo" is left
                    // unchanged.
                    if (!listaGrupos.equalsIgnoreCase("") && !listaGrupos.equalsIgnoreCase("error")) {
                        ps.putComun(context, "lg", listaGrupos + "," + idGrupo);
                    } else {
                        ps.putComun(context, "lg", idGrupo);
                        ps.putComun(context, "grupoActivo", idGrupo);
                    }


                    GroupStore grupoStore = new GroupStore();
                    Log.d("emobi.java", "LocatorPL leergruposymiembros CodigoPersonal Nombre->" + jsonGrupo.getString("nombre"));
                    grupoStore.setName(context, idGrupo, jsonGrupo.getString("nombre"), true);


                    Log.d("emobi.java", "LocatorPL leergruposymiembros CodigoPersonal Miembros->" + jsonGrupo.getString("miembros"));
                    try {

                        JSONArray jsonMiembros = new JSONArray(jsonGrupo.getString("miembros"));
                        for (Integer z = 0; z < jsonMiembros.length(); z++) {
                            Log.d("emobi.java", "LocatorPL leergruposymiembros CodigoPersonal z Miembro->(" + z + ")" + jsonMiembros.get(z));

                            try {
                                PreferencesStore psU = new PreferencesStore();

                                // Any missing field throws and skips the rest of this member.
                                // Fields already written stay written, but addMember is not
                                // reached.
                                JSONObject jsonu = new JSONObject(jsonMiembros.get(z).toString());
                                String idUsuario = jsonu.get("userid").toString();

                                // Para el usuario propio, completar avatar y foto solo si aún no están definidos
                                if (idUsuario.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))) {
                                    String os = UserPrefs.getInstance().getAvatar(context);
                                    if (os.equalsIgnoreCase("sindefinir") || os.equalsIgnoreCase("error")) {
                                        UserPrefs.getInstance().setAvatar(context, jsonu.get("avatar").toString());
                                    }
                                    String ofu = UserPrefs.getInstance().getPhotoUrl(context);
                                    if (ofu.equalsIgnoreCase("sindefinir") || ofu.equalsIgnoreCase("error")) {
                                        UserPrefs.getInstance().setPhotoUrl(context, jsonu.get("fotourl").toString());
                                    }

                                }
                                psU.setAvatar(context, idUsuario, jsonu.get("avatar").toString(), true);
                                psU.setUrlFoto(context, idUsuario, jsonu.get("fotourl").toString(), true);

                                psU.setName(context, idUsuario, jsonu.get("name").toString(), true);
                                Log.d("emobi.java", "LocatorPL leergruposymiembros   CodigoPersonal AGREGO A ->" + jsonu.get("name").toString());
                                Log.d("emobi.java", "LocatorPL leergruposymiembros CodigoPersonal  AGREGO A ->" + jsonu.get("email").toString());
                                psU.setEmail(context, idUsuario, jsonu.get("email").toString(), true);
                                psU.setTokenFCM(context, idUsuario, jsonu.get("tokenfcm").toString(), true);

                                grupoStore.addMember(context, idGrupo, idUsuario, true);

                                // The admin flag is re-applied on every read. Any value other than
                                // "1" removes admin rights that were stored earlier.
                                if (jsonu.get("administrador").toString().equalsIgnoreCase("1")) {
                                    grupoStore.addAdmin(context, idGrupo, idUsuario, true);
                                } else {
                                    grupoStore.removeAdmin(context, idGrupo, idUsuario, true);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = "mal";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "mal";
                    }

                    //efectuar lugares
                    try {


                        // Places are handled even if the member list failed to parse. Each place
                        // is written field by field, keyed by its idlugar.
                        JSONArray jsonArray = new JSONArray(jsonGrupo.getString("lugares"));
                        for (Integer z = 0; z < jsonArray.length(); z++) {
                            Log.d("emobi.java", "LocatorPL leergruposymiembros  CodigoPersonal  Lugar->(" + z + ")" + jsonArray.get(z));
                            try {
                                GeofenceManager geofenceManager = new GeofenceManager();
                                JSONObject json2 = new JSONObject(jsonArray.get(z).toString());
                                String idLugar = json2.get("idlugar").toString();
                                Log.d("emobi.java", "Marker Snippet  idLugar:" + idLugar);
                                geofenceManager.setGrupo(context, idLugar, json2.get("grupo").toString(), true);
                                geofenceManager.setLatitud(context, idLugar, json2.get("latitud").toString(), true);
                                geofenceManager.setLongitud(context, idLugar, json2.get("longitud").toString(), true);
                                geofenceManager.setNombre(context, idLugar, json2.get("nombre").toString(), true);
                                geofenceManager.setRadio(context, idLugar, json2.get("radio").toString(), true);
                                // Alerts default to "no" only for a place that has no stored
                                // setting, so a choice made earlier is kept.
                                if (geofenceManager.getAlertasHabilitadas(context, idLugar).equalsIgnoreCase("error")) {
                                    geofenceManager.setAlertasHabilitadas(context, idLugar, "no", true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = "mal";
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = "mal";
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = "mal";
            }
        }

        // Each "...nuevo" key holds a pending value, with "error" meaning none is pending. A
        // pending value is promoted to its main key and then cleared. This only happens after all
        // groups have been written.
        String ugNuevo = ps.getComun(context, "ugnuevo");
        String umNuevo = ps.getComun(context, "umnuevo");
        String ulNuevo = ps.getComun(context, "ulnuevo");
        String utfcmNuevo = ps.getComun(context, "utfcmnuevo");

        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim ugnuevo:" + ugNuevo);
        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim umnuevo:" + umNuevo);
        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim ulnuevo:" + ulNuevo);
        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim utfcmnuevo:" + utfcmNuevo);

        if (!ugNuevo.equalsIgnoreCase("error")) {
            ps.putComun(context, "ug", ugNuevo);
            ps.putComun(context, "ugnuevo", "error");
        }
        if (!umNuevo.equalsIgnoreCase("error")) {
            ps.putComun(context, "um", umNuevo);
            ps.putComun(context, "umnuevo", "error");
        }
        if (!ulNuevo.equalsIgnoreCase("error")) {
            ps.putComun(context, "ul", ulNuevo);
            ps.putComun(context, "ulnuevo", "error");
        }
        if (!utfcmNuevo.equalsIgnoreCase("error")) {
            ps.putComun(context, "utfcm", utfcmNuevo);
            ps.putComun(context, "utfcmnuevo", "error");
        }

        /*Fin- Procesar Objeto (leergruposymiembros)*/

        EventBus.getDefault().post(new StringPair("GeofencesAlta", ""));
        EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", ""));

        return result;
    }

}
