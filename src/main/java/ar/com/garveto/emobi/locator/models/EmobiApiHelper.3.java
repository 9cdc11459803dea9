package ar.com.garveto.emobi.locator.models;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import ar.com.garveto.emobi.locator.R;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

// Acceso y eventos de modelado de la API REST de emobi
public class EmobiApiHelper {

    DefaultRetryPolicy retryPolicy;
    // codigo del ultimo error de Volley
    static int attempts = 0;

    /**
     * Builds the handler for the group and members reply. An expired token triggers a refresh and
     * repost, other text goes to processGroupMembersResponse, and null only produces an analytics
     * event.
     */
    public Response.Listener<String> createGroupMembersListener(final Context context, final String id, final String token, final Map<String, String> params, final String origin) {
        Response.Listener<String> finRefresco = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("emobi.java", " FlujoPL leergruposymiembros onResponse response:" + response);
                if (response == null) {
                    Log.d("emobi.java", " FlujoPL leergruposymiembros  RealizarPost Response NULL");
                    JSONObject gaData=new JSONObject();
                    try {
                        gaData.put("idc",id);
                    } catch (JSONException e) {
                    }
                    analytics.AnalyticsTracker.getInstance().trackEvent("emobi.java_leergruposymiembros_PostResponseNull", gaData);

                } else {
                    Log.d("emobi.java", " FlujoPL leergruposymiembros RealizarPost Response->" + response);
                    if (response != null) {
                        // Expiry is recognized only by these substrings in the body. Any other
                        // text, including other error messages, goes to
                        // processGroupMembersResponse.
                        if (response.contains("error Expired token") || response.contains("token is expired")) {
                            Log.d("emobi.java", " FlujoPL leergruposymiembros -> Error token vencido");
                            JSONObject gaData=new JSONObject();
                            try {
                                gaData.put("idc",id);
                            } catch (JSONException e) {
                            }
                            analytics.AnalyticsTracker.getInstance().trackEvent("emobi.java_leergruposymiembros_Expired_Token", gaData);
                            // Passing this listener gives the reposted request's response the same
                            // handling, so another expired-token reply triggers another refresh.
                            fetchTokenAndPostWithListener(context, id, token, params, origin, this);
                        } else {
                            Log.d("emobi.java", " FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones LLAMO");
                            processGroupMembersResponse(context, response);
                        }
                    }
                }
            }
        };
        return finRefresco;

    }

    /**
     * Posts params to url with the given success listener. Errors are classified, posted on
     * EventBus under origin and sent to analytics, unless they match the skipped ServerError case.
     */
    public void postWithRetry(final Context context, final String token, final String id, final String url, final Map<String, String> params, final String origin, Response.Listener<String> listener) {

        // A fresh queue is created per call, so requests from separate calls are neither ordered
        // nor shared with each other.
        RequestQueue queue = Volley.newRequestQueue(context);
        // Request a string response from the provided URL.
        StringRequest jsonObjReq = new StringRequest(
                Request.Method.POST,
                url,
                listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String nombreErrorVolley = "sinDetalle";
                        // NoConnectionError is a subclass of NetworkError in Volley, so it has to
                        // be tested in this first branch. Checked after NetworkError, it would be
                        // reported as code 9.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            if (error instanceof TimeoutError) {
                                nombreErrorVolley = "TimeoutError" + "->" + error.getMessage();
                                // The static attempts field is shared by every instance and keeps
                                // a code for the last error type: 6 timeout, 20 no connection, 7
                                // auth, 8 server, 9 network, 10 parse. Any other error leaves it
                                // unchanged and is named "sinDetalle".
                                attempts = 6;
                            }
                            if (error instanceof NoConnectionError) {
                                nombreErrorVolley = "NoConnectionError" + "->" + error.getMessage();
                                attempts = 20;
                            }
                        } else {
                            if (error instanceof AuthFailureError) {
                                nombreErrorVolley = "AuthFailureError";
                                attempts = 7;
                            } else if (error instanceof ServerError) {
                                nombreErrorVolley = "ServerError";
                                attempts = 8;
                            } else if (error instanceof NetworkError) {
                                nombreErrorVolley = "NetworkError";
                                attempts = 9;
                            } else if (error instanceof ParseError) {
                                nombreErrorVolley = "ParseError";
                                attempts = 10;
                            }
                        }
                        Log.d("emobi.java", "FlujoPL emobi->RealizarPostRL onErrorResponse origen:" + origin + " causa:" + nombreErrorVolley + " error:" + error.toString());
                        String respuesta = "error volley : " + nombreErrorVolley + " : " + error.toString();
                        StringPair stringPair = new StringPair(origin, respuesta);
                        // A failure reaches subscribers as an ordinary StringPair for origin, with
                        // text starting "error volley : ", so errors and replies arrive as the
                        // same event type.
                        EventBus.getDefault().post(stringPair);
                        // el ServerError de tipo c.c.b.p no se reporta
                        if (nombreErrorVolley.equalsIgnoreCase("ServerError") && error.toString().equalsIgnoreCase("c.c.b.p")) {
                        } else {

                            JSONObject gaData=new JSONObject();
                            try {
                                gaData.put("idc",id);
                                gaData.put("url",url);
                                gaData.put("errore",error.toString());
                                gaData.put("errori",nombreErrorVolley);
                            } catch (JSONException e) {
                            }
                            analytics.AnalyticsTracker.getInstance().trackEvent("emobi.java_PostErrorListener", gaData);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // getParams runs on a Volley network thread when the body is built, not when the
                // request is queued. The preference reads and Firebase calls below therefore
                // happen off the main thread.
                Map<String, String> params2 = new HashMap<String, String>();
                // From here on the caller's map itself is written, so "token", "version" and
                // "tokenfcm" stay in it after the request and are present on any later use of that
                // map.
                params2 = params;
                params2.put("token", token);

                PreferencesStore preferencesStore = new PreferencesStore();

                String versionApp = preferencesStore.getComun(context,"version");
                // "error" from getComun means no version is stored yet, and the versionCode is
                // cached on first use. If the package lookup fails, "error" itself is sent as the
                // version.
                if (versionApp.equalsIgnoreCase("error")) {
                    try {
                        versionApp = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                        preferencesStore.putComun(context,"version", versionApp);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                }

                params2.put("version", versionApp);

                // An absent tokenfcm is sent as "nd", so the field is always present in the body.
                if (!params2.containsKey("tokenfcm")) {
                    params2.put("tokenfcm", "nd");
                } else if (params2.get("tokenfcm").equalsIgnoreCase("error")) {
                    // This request still sends "error" as tokenfcm. The current Firebase token is
                    // only saved to preferences and pushed through updateFcmToken.
                    String tokenfcm = FirebaseInstanceId.getInstance().getToken();
                    Log.d("emobi.java", " RealizarPostRL LLAMO desde MyFirebaseInstanceIDService a conNuevoToken db:PL");
                    EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                    preferencesStore.putComun(context,"tokenfcm", tokenfcm);

                    emobiApiHelper.updateFcmToken(context, "RealizarPostRL");
                }

                return params2;
            }
        };


        // Volley adds the timeout times the multiplier after each failed try, so 1.0 doubles it.
        // With the single default retry, the first try waits 20 s and the retry 40 s, so the error
        // listener may run about 60 s after the call.
        jsonObjReq.setRetryPolicy(retryPolicy = new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, (float) 1.0));
        jsonObjReq.setShouldCache(false);
        // Caching is off for this request and the queue's cache is emptied before adding, so no
        // stored response can answer this POST.
        queue.getCache().clear();
        // Add the request to the RequestQueue.
        queue.add(jsonObjReq);
    }

    /**
     * This is the same POST flow with its own listener. Every response is posted on EventBus under
     * origin, and an expired token makes fetchTokenAndPost resend the same params.
     */
    public void postWithTokenRefresh(final Context context, final String token, final String userId, final String url, final Map<String, String> params, final String origin) {
        // VolleyLog.DEBUG is a global static flag, so this turns on verbose Volley logging for
        // every queue in the process.
        VolleyLog.DEBUG = true;

        Log.d("emobi.java", " RealizarPost INICIO finRefresco origen->" + origin + " url:" + url);
        RequestQueue queue = Volley.newRequestQueue(context);
        Response.Listener<String> finRefresco = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("emobi.java", "RealizarPost  mensajefcm finRefresco onResponse origen:" + origin + " response:" + response);

                // Subscribers get the raw response for this origin before any check, including
                // null and expired-token replies.
                StringPair stringPair = new StringPair(origin, response);
                EventBus.getDefault().post(stringPair);

                if (response == null) {
                    Log.d("emobi.java", "FlujoPL jsoni Refrescar RealizarPost Response NULL");
                    JSONObject gaData=new JSONObject();
                    try {
                        gaData.put("idc",userId);
                    } catch (JSONException e) {
                    }
                    analytics.AnalyticsTracker.getInstance().trackEvent("emobi.java_PostResponseNull", gaData);

                } else {
                    Log.d("emobi.java", "FlujoPL jsoni Refrescar userIdDestino EnviarFCMs RealizarPost Response->" + response);
                    if (response != null) {
                        if (response.contains("error Expired token") || response.contains("token is expired")) {
                            Log.d("emobi.java", "FlujoPL jsoni DETECTO!!! -> Error token vencido");
                            JSONObject gaData=new JSONObject();
                            try {
                                gaData.put("idc",userId);
                            } catch (JSONException e) {
                            }
                            analytics.AnalyticsTracker.getInstance().trackEvent("emobi.java_Expired_Token", gaData);
                            fetchTokenAndPost(context, userId, url, params, origin);
                        } else if (response.contains("error")) {
                        } else {
                        }
                    }
                }
            }
        };
        Response.ErrorListener finRefrescoError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("emobi.java", "RealizarPost  mensajefcm DebugRefresco origen:" + origin + "  onErrorResponse");
                String nombreErrorVolley;
                // The same ordering rule applies here: NoConnectionError must be caught before the
                // NetworkError test, or it would get code 9 instead of 20.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    if (error instanceof TimeoutError) {
                        nombreErrorVolley = "TimeoutError" + "->" + error.getMessage();
                        attempts = 6;
                    } else {
                        nombreErrorVolley = "sinDetalle";
                    }
                    if (error instanceof NoConnectionError) {
                        nombreErrorVolley = "NoConnectionError" + "->" + error.getMessage();
                        attempts = 20;
                    }
                } else {
                    if (error instanceof AuthFailureError) {
                        nombreErrorVolley = "AuthFailureError";
                        attempts = 7;
                    } else if (error instanceof ServerError) {
                        nombreErrorVolley = "ServerError";
                        attempts = 8;
                    } else if (error instanceof NetworkError) {
                        nombreErrorVolley = "NetworkError";
                        attempts = 9;
                    } else if (error instanceof ParseError) {
                        nombreErrorVolley = "ParseError";
                        attempts = 10;
                    } else {
                        nombreErrorVolley = "sinDetalle";
                    }
                }
                Log.d("emobi.java", "DebugRefresco FlujoPL jsoni Refrescar RealizarPost FCMRefrescoPostErrorListener->" + nombreErrorVolley + "-->" + error.toString());

                String respuesta = "error volley : " + nombreErrorVolley + " : " + error.toString();
                StringPair stringPair = new StringPair(origin, respuesta);
                EventBus.getDefault().post(stringPair);

                // el ServerError de tipo c.c.b.p no se reporta
                if (nombreErrorVolley.equalsIgnoreCase("ServerError") && error.toString().equalsIgnoreCase("c.c.b.p")) {
                } else {

                    JSONObject gaData=new JSONObject();
                    try {
                        gaData.put("idc",userId);
                        gaData.put("url",url);
                        gaData.put("errore",error.toString());
                        gaData.put("errori",nombreErrorVolley);
                    } catch (JSONException e) {
                    }
                    analytics.AnalyticsTracker.getInstance().trackEvent("emobi.java_PostErrorListener", gaData);
                }

            }
        };
        StringRequest jsonObjReq = new StringRequest(
                Request.Method.POST,
                url,
                finRefresco,
                finRefrescoError) {
            @Override
            protected Map<String, String> getParams() {
                Log.d("emobi.java", "RealizarPost origen:" + origin + "  getParams");
                Map<String, String> params2 = new HashMap<String, String>();
                // The caller's map is written directly and the new HashMap is not used. The added
                // entries remain in that map, including when it is handed to fetchTokenAndPost.
                params2 = params;

                params2.put("token", token);

                PreferencesStore preferencesStore = new PreferencesStore();

                String versionApp = preferencesStore.getComun(context,"version");
                if (versionApp.equalsIgnoreCase("error")) {
                    try {
                        versionApp = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                        preferencesStore.putComun(context,"version", versionApp);
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    }
                }

                params2.put("version", versionApp);

                if (!params2.containsKey("tokenfcm")) {
                    params2.put("tokenfcm", "nd");
                } else if (params2.get("tokenfcm").equalsIgnoreCase("error")) {
                    String tokenfcm = FirebaseInstanceId.getInstance().getToken();
                    Log.d("emobi.java", " RealizarPostRL LLAMO desde MyFirebaseInstanceIDService a conNuevoToken db:PL");
                    EmobiApiHelper emobiApiHelper = new EmobiApiHelper();

                    preferencesStore.putComun(context,"tokenfcm", tokenfcm);

                    emobiApiHelper.updateFcmToken(context, "RealizarPost");
                }

                return params2;
            }

            // The queue is created per call, so IMMEDIATE only ranks this request within its own
            // queue.
            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };

        // This is the same policy as the other post: 20 s, then 40 s on the one default retry, so
        // a failure can surface about a minute after the call.
        jsonObjReq.setRetryPolicy(retryPolicy = new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, (float) 1.0));
        jsonObjReq.setShouldCache(false);
        Log.d("emobi.java", "RealizarPost origen:" + origin + "  queue.add");
        queue.getCache().clear();
        queue.add(jsonObjReq);

        // The listener is registered after queue.add. It logs each request finishing on this
        // queue, which here is only this one.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<StringRequest>() {
            @Override
            public void onRequestFinished(Request<StringRequest> request) {
                Log.d("emobi.java", "RealizarPost origen:" + origin + "  onRequestFinished");
            }
        });
    }

    /**
     * Handles an FCM message for a new geofence: it notifies, stores the fields under the place
     * id, and announces the place on EventBus.
     */
    public void onGeofenceCreated(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt100 LLEGA NUEVO LUGAR:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        // The sender's display name comes from the local member preferences keyed by the "creador"
        // id.
        String nombreRemitente = preferencesStore.getMemberName( context, remoteMessage.getData().get("creador"));
        String titulo = context.getString(R.string.nueva_geovalla) + ":" + remoteMessage.getData().get("nombre");
        String mensaje = nombreRemitente +" "+context.getString(R.string.creo_geovalla);
        // Dispara notificacion

        showDefaultNotificationIfEnabled(context,titulo, mensaje);

        String mensajeTimestamp = String.valueOf(new Date().getTime());
        // Two notifications are raised: the default one, subject to its own setting, and a member
        // notification stamped with the current time in milliseconds.
        showNewMemberNotification(
                context,
                context.getString(R.string.nueva_geovalla) + ":" + remoteMessage.getData().get("nombre"),
                nombreRemitente +" "+context.getString(R.string.creo_geovalla),
                mensajeTimestamp,
                remoteMessage.getData().get("grupo"),
                remoteMessage.getData().get("creador"));

        GeofenceManager geofenceRestService = new GeofenceManager();
        String idLugar = remoteMessage.getData().get("idlugar");
        String grupo = remoteMessage.getData().get("grupo");
        Boolean persistir = true;
        geofenceRestService.setGrupo(context, idLugar, grupo, persistir);
        geofenceRestService.setLatitud(context, idLugar, remoteMessage.getData().get("latitud"), persistir);
        geofenceRestService.setLongitud(context, idLugar, remoteMessage.getData().get("longitud"), persistir);
        geofenceRestService.setNombre(context, idLugar, remoteMessage.getData().get("nombre"), persistir);
        geofenceRestService.setRadio(context, idLugar, remoteMessage.getData().get("radio"), persistir);

        // "error" means no alert setting exists for this place yet. A new geofence then defaults
        // to alerts off, while an existing setting is kept.
        String alertasYaDebo = geofenceRestService.getAlertasHabilitadas(context, idLugar);
        if (alertasYaDebo.equalsIgnoreCase("error")) {
            geofenceRestService.setAlertasHabilitadas(context, idLugar, "no", persistir);
        }
        // The message must carry "ul". A missing key makes get return null and toString throw,
        // after the geofence fields are already stored.
        preferencesStore.putComun(context,"ul", remoteMessage.getData().get("ul").toString());
        StringPair stringPair = new StringPair("lugarAlta", idLugar);
        EventBus.getDefault().post(stringPair);
        StringPair stringPairUserInterfazCambios = new StringPair("GeofencesAlta", idLugar);
        EventBus.getDefault().post(stringPairUserInterfazCambios);

    }

    /**
     * Handles an edited geofence. It notifies only when latitude, longitude, name or radius differ
     * from what is stored, then stores the new values.
     */
    public void onGeofenceUpdated(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt110 lugarUpdate LLEGA update LUGAR:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        String nombreRemitente = preferencesStore.getMemberName(context, remoteMessage.getData().get("rte"));
        GeofenceManager geofenceRestService = new GeofenceManager();
        String idLugar = remoteMessage.getData().get("idlugar");
        Boolean mensajeIr = false;
        // These stored values must be read before the set calls below overwrite them. Otherwise
        // every update would compare equal and no notification would fire.
        String latitud = geofenceRestService.getLatitud(context, idLugar);
        String longitud = geofenceRestService.getLongitud(context, idLugar);
        String nombre = geofenceRestService.getNombre(context, idLugar);
        String radio = geofenceRestService.getRadio(context, idLugar);

        // Comparisons ignore case, so a change only in letter case does not notify, though the new
        // value is still stored below.
        if (!latitud.equalsIgnoreCase(remoteMessage.getData().get("latitud"))) {
            Log.d("emobi.java", "lugarUpdate CAMBIO lat->" + remoteMessage.getData().get("latitud"));
            mensajeIr = true;
        }
        if (!longitud.equalsIgnoreCase(remoteMessage.getData().get("longitud"))) {
            Log.d("emobi.java", "lugarUpdate CAMBIO lng->" + remoteMessage.getData().get("longitud"));
            mensajeIr = true;
        }
        if (!nombre.equalsIgnoreCase(remoteMessage.getData().get("nombre"))) {
            Log.d("emobi.java", "lugarUpdate CAMBIO nombre->" + remoteMessage.getData().get("nombre"));
            mensajeIr = true;
        }
        if (!radio.equalsIgnoreCase(remoteMessage.getData().get("radio"))) {
            Log.d("emobi.java", "lugarUpdate CAMBIO radio->" + remoteMessage.getData().get("radio"));
            mensajeIr = true;
        }

        if (mensajeIr) {
            Log.d("emobi.java", "lugarUpdate CAMBIO NOTI");
            String titulo = context.getString(R.string.edito_geovalla) + ": " + remoteMessage.getData().get("nombre");
            String mensaje = nombreRemitente +" "+ context.getString(R.string.edito_geovalla);
            // Dispara notificacion

            showDefaultNotificationIfEnabled(context, titulo, mensaje);

            String mensajeTimestamp = String.valueOf(new Date().getTime());
            showNewMemberNotification(
                    context,
                    context.getString(R.string.edito_geovalla) + ": " + remoteMessage.getData().get("nombre"),
                    nombreRemitente +" "+ context.getString(R.string.edito_geovalla),
                    mensajeTimestamp,
                    geofenceRestService.getGrupo(context, idLugar),
                    remoteMessage.getData().get("rte"));
        }else{
            Log.d("emobi.java", "lugarUpdate CAMBIO NO NOTI");

        }
        Boolean persistir = true;
        geofenceRestService.setLatitud(context, idLugar, remoteMessage.getData().get("latitud"), persistir);
        geofenceRestService.setLongitud(context, idLugar, remoteMessage.getData().get("longitud"), persistir);
        geofenceRestService.setNombre(context, idLugar, remoteMessage.getData().get("nombre"), persistir);
        geofenceRestService.setRadio(context, idLugar, remoteMessage.getData().get("radio"), persistir);
        String alertas = remoteMessage.getData().get("alertas");
        // With no "alertas" key the user's alert flag keeps its old value, but the subscriber list
        // below is still stored as null.
        if(alertas!=null){
            // Membership is a substring test of the current user id against the whole alertas
            // string.
            if (alertas.contains(UserPrefs.getInstance().getUserId(context))) {
                Log.d("emobi.java", "lugarUpdate ALERTA SI");
                geofenceRestService.setAlertasHabilitadas(context, idLugar, "si", persistir);
            } else {
                Log.d("emobi.java", "lugarUpdate ALERTA NO");
                geofenceRestService.setAlertasHabilitadas(context, idLugar, "no", persistir);
            }
        }
        geofenceRestService.setAlertasSuscriptos(context, idLugar ,alertas,persistir);
        preferencesStore.putComun(context,"ul", remoteMessage.getData().get("ul").toString());
        StringPair stringPair = new StringPair("lugarUpdate", idLugar);
        EventBus.getDefault().post(stringPair);
        // Updates reuse "GeofencesAlta", so listeners on that key refresh after both a create and
        // an update.
        StringPair stringPairUserInterfazCambios = new StringPair("GeofencesAlta", idLugar);
        EventBus.getDefault().post(stringPairUserInterfazCambios);
    }

    /**
     * Handles a deleted geofence by notifying, removing its preference files and posting
     * "lugarDelete".
     */
    public void onGeofenceDeleted(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt120 LLEGA delete LUGAR:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        String nombreRemitente = preferencesStore.getMemberName(context, remoteMessage.getData().get("rte"));
        GeofenceManager geofenceRestService = new GeofenceManager();
        String idLugar = remoteMessage.getData().get("idlugar");
        String mensaje = nombreRemitente +" "+ context.getString(R.string.borro_geovalla);
        // Dispara notificacion

        String titulo = context.getString(R.string.borro_geovalla) + ": " + geofenceRestService.getNombre(context, idLugar);

        // Name and group come from the stored preferences, so both notifications must be raised
        // before the files are deleted below.
        showDefaultNotificationIfEnabled(context, titulo, mensaje);

        String mensajeTimestamp = String.valueOf(new Date().getTime());
        showNewMemberNotification(
                context,
                context.getString(R.string.borro_geovalla) + ": " + geofenceRestService.getNombre(context, idLugar),
                nombreRemitente +" "+ context.getString(R.string.borro_geovalla),
                mensajeTimestamp,
                geofenceRestService.getGrupo(context, idLugar),
                remoteMessage.getData().get("rte"));

        // borra los archivos de preferencias del lugar
        File dir = new File("/data/data/" + context.getPackageName() + "/shared_prefs/");
        File[] listFile = dir.listFiles();
        // Every shared_prefs file whose name contains "lugar_" plus the id is deleted, which
        // removes all stored fields of this place.
        for (File fichero : listFile) {
            if (fichero.getName().contains("lugar_" + idLugar)) {
                Log.d("emobi.java", "FlujoPL BORRAR Lugar geovalla PL delete  --------------------->" + fichero.getName());
                fichero.delete();
            }
        }
        // As in the other geofence handlers, "ul" must be present or toString throws, here after
        // the files are already gone.
        preferencesStore.putComun(context,"ul", remoteMessage.getData().get("ul").toString());
        StringPair stringPair = new StringPair("lugarDelete", idLugar);
        EventBus.getDefault().post(stringPair);
    }

    /**
     * Overwrites every stored field of the member uid from the message and tells listeners the
     * member changed.
     */
    public void onMemberUpdate(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt15 UPDATE MIEMBRO RX:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        // Every key read here must be present. A missing one makes toString throw and leaves the
        // member partly updated, with the earlier set calls already done.
        String uid = remoteMessage.getData().get("uid").toString();
        Boolean persistir = true;
        preferencesStore.setAvatar(context, uid, remoteMessage.getData().get("avatar").toString(), persistir);

        preferencesStore.setUrlFoto(context, uid, remoteMessage.getData().get("fotourl").toString(), persistir);

        preferencesStore.setName(context,uid, remoteMessage.getData().get("nombre").toString(),persistir);
        preferencesStore.setEmail(context, uid, remoteMessage.getData().get("email").toString(), persistir);
        preferencesStore.setTokenFCM(context,uid, remoteMessage.getData().get("tn").toString(),persistir);
        preferencesStore.putComun(context,"um", remoteMessage.getData().get("um").toString());
        StringPair stringPairUpdate = new StringPair("operacionConMiembroRealizadaLocalmente", uid);
        EventBus.getDefault().post(stringPairUpdate);

    }

    public String processPosicionesResponse(final Context context, String responsePostGeneral, String origen) {
        Log.d("emobi.java", "LocatorPL RecibiRPosThitorialBajar INICIO PosThitorialBajar message->" + responsePostGeneral);

        Log.d("emobi.java", "LocatorPL RecibiRPosThitorialBajar INICIO PosThitorialBajar origen->" + origen);

        // Only origen "PosThitorialBajar" is handled. The result stays "error" both on success and
        // for other origins, and becomes "mal" only when the body is not valid JSON.
        String resultado = "error";
        if (origen.equalsIgnoreCase("PosThitorialBajar")) {
            try {
                // Obtienes el JSON desde el servicio
                JSONObject jsoni = new JSONObject(responsePostGeneral);
                String texto = extractJsonValue(jsoni, "posiciones");
                Log.d("emobi.java", "LocatorPL  PosThitorialBajar RecibiRPosThitorialBajar posiciones->" + texto);
                // A "posiciones" value of "error" is treated as a failure reply and only logged.
                // Otherwise the whole raw body, not just that field, goes to parseDownloadedBatch.
                if (texto.equalsIgnoreCase("error")) {
                    Log.d("emobi.java", "LocatorPL  PosThitorialBajar RecibiRPosThitorialBajar ERROR RECIBIDO->" + extractJsonValue(jsoni, "error"));
                } else {
                    PositionTracker positionTracker = new PositionTracker();
                    positionTracker.parseDownloadedBatch(context, responsePostGeneral);
                }
            } catch (JSONException e) {
                Log.d("emobi.java", "LocatorPL PosThitorialBajar e: " + e.toString());
                e.printStackTrace();
                resultado = "mal";
            }
        }

        return resultado;
    }

    public void handleBadTokens(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt20 tokens MAL inicio");
        String tokensBad = remoteMessage.getData().get("tokensMal");
        // The "tokensMal" string is passed as received and is null when the message lacks that
        // key.
        handleAppUninstalled(context, tokensBad);
    }
}
