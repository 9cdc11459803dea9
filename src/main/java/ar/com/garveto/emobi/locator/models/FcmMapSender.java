/*
 * Pushes a map payload to the group's FCM tokens through a server endpoint and acts on the reply.
 * sendMapToGroup is the entry point. When TokenIdStore holds a valid id token, it lists visible
 * group tokens and posts straight away; otherwise sendWithVisibilityCheck forces a new Firebase id
 * token, stores it with its expiry and then posts. postFcmMap sends the form POST. An error reply
 * leads to sendMapRefreshed, guarded by the refreshed field, while a JSON reply either announces
 * by local broadcast that all tokens are valid or marks the listed ones invalid. Outcomes are
 * reported through analytics events, log lines or toasts.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envía notificaciones FCM con datos del mapa a todos los dispositivos del grupo,
 * respetando la visibilidad de usuarios.
 */
public class FcmMapSender {

    /** Set by the first sendMapRefreshed, so an error reply is resent once per send. */
    private boolean refreshed;

    /**
     * The token listing has three outcomes, compared ignoring case. "nover" and "error" each only
     * log an analytics event; any other string is treated as the token list and posted as
     * tokenFCM. The post is queued inside the Firebase callback, so this method returns before
     * anything is sent.
     */
    private void sendWithVisibilityCheck(final Context context, final String data) {
        Log.d("FCMmap", "jsoni 1 INICIO");
        FcmTokenManager2 tokenManager = new FcmTokenManager2();

        Log.d("FCMmap", " GestionTokenFCM LLAMO desde FCMmap->ObtenerIdTokenYEnviarFCMaGrupo a listarTokensGrupo");
        final String tokens = tokenManager.listVisibleGroupTokens(context, Boolean.FALSE);

        if (tokens.equalsIgnoreCase("nover")) {
            // TODOS EN NO VER
            com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_TODOS_NO_VER");
        } else if (tokens.equalsIgnoreCase("error")) {
            // No hay tokens FCM del grupo
            Log.d("FCMmap", "jsoni NO HAY TOKENS DE GRUPO");
            com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_SIN_TOKENSFCM");
        } else {
            // Parsing data here serves only the idproceso log line. Invalid JSON or a missing key
            // is swallowed, and the raw data string is still posted unchanged.
            try {
                JSONObject jsonObj = new JSONObject(data);
                String idProceso = jsonObj.getString("idproceso");
                Log.d("FCMmap", "jsoni idProceso->" + idProceso);
                Log.d("FCMmap", jsonObj.toString());
            } catch (Throwable t) {
            }
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // getIdToken(true) forces a fresh id token from Firebase rather than a cached one.
                // The listener runs once the task ends, whether it succeeded or failed.
                user.getIdToken(true).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.GetTokenResult> task) {
                            Log.d("FCMmap", "jsoni addOnCompleteListener->onComplete");

                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();

                                // The next lines only trace the token. GetTokenResult timestamps
                                // are seconds since the epoch, and formatTimestamp prints each one
                                // as a local date next to the raw number.
                                Log.d("FCMmap", "zsxd jsoni d.getTime()->" + new Date().getTime());
                                Log.d("FCMmap", "zsxd jsoni idTokenOK");
                                Log.d("FCMmap", "zsxd jsoni ExpirationTimestamp->"
                                        + task.getResult().getExpirationTimestamp()
                                        + "-->" +
                                        formatTimestamp(task.getResult().getExpirationTimestamp()));
                                Log.d("FCMmap", "zsxd jsoni AuthTimestamp->"
                                        + task.getResult().getAuthTimestamp()
                                        + "-->" +
                                        formatTimestamp(task.getResult().getAuthTimestamp()));
                                Log.d("FCMmap", "zsxd jsoni IssuedAtTimestamp->"
                                        + task.getResult().getIssuedAtTimestamp()
                                        + "-->" +
                                        formatTimestamp(task.getResult().getIssuedAtTimestamp()));

                                Log.d("FCMmap", "zsxd jsoni Claims->" + task.getResult().getClaims().toString());

                                // The token and its expiry are saved before posting, so a later
                                // sendMapToGroup can find them through isTokenValid and getTokenId
                                // and skip the Firebase round trip.
                                TokenIdStore gestionTokenID = new TokenIdStore();

                                // Guarda el tokenId
                                gestionTokenID.setTokenId(context, idToken);
                                // Guarda tiempo de expiracion del tokenId
                                gestionTokenID.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                postFcmMap(context, data, idToken, tokens);
                            } else {
                                Log.d("FCMmap", "jsoni task NO isSuccessful()");
                                // This local named data hides the method's data parameter inside
                                // this branch. It only carries the exception texts for the
                                // analytics event, and the payload is not sent.
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("getLocalizedMessage", task.getException().getLocalizedMessage());
                                    data.put("getMessage", task.getException().getMessage());
                                    data.put("toString", task.getException().toString());
                                } catch (JSONException e) {

                                }
                                Log.d("FCMmap", "jsoni task NO isSuccessful()->" + data.toString());
                                // A failed token request ends here, with no toast, no post and no
                                // retry.
                                com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_IdToken", data);
                            }


                        }
                    }
                );
            } else {
                // Without a signed-in user no id token can be requested, so the send stops with an
                // event only.
                Log.d("FCMmap", "jsoni mUser==null");
                com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_USER_NULL");
            }

        }
    }


    /**
     * Entered again after the server reports an error, once per send; a second error reply ends
     * it. Unlike sendWithVisibilityCheck it calls listGroupTokens rather than
     * listVisibleGroupTokens and has no "nover" branch. Each call asks for and stores a new id
     * token instead of reusing the stored one.
     */
    private void sendMapRefreshed(final Context context, final String data) {
        // The flag is tested and set before any work, so the post made below cannot trigger this
        // method again when it also gets an error reply. refreshed is set only here and never
        // cleared, so one instance resends at most once in its lifetime.
        if (refreshed) return;
        refreshed = true;
        Log.d("FCMmap", "jsoni 1 INICIO");
        FcmTokenManager2 tokenManager = new FcmTokenManager2();

        Log.d("FCMmap", " GestionTokenFCM LLAMO desde FCMmap->ObtenerIdTokenYEnviarFCMaGrupo a listarTokensGrupo");
        // listGroupTokens is called here instead of listVisibleGroupTokens, so there is no "nover"
        // case: any result other than "error" is posted.
        final String tokens = tokenManager.listGroupTokens(context, Boolean.FALSE);
        // Obtengo tokens de grupo

        if (tokens.equalsIgnoreCase("error")) { // No hay tokens FCM del grupo
            Log.d("FCMmap", "jsoni NO HAY TOKENS DE GRUPO");
            com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_SIN_TOKENSFCM");
        } else {
            try {
                JSONObject jsonObj = new JSONObject(data);
                String idProceso = jsonObj.getString("idproceso");
                Log.d("FCMmap", "jsoni idProceso->" + idProceso);
                Log.d("FCMmap", jsonObj.toString());
            } catch (Throwable t) {
            }
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // This is the same callback as in sendWithVisibilityCheck. It stores the new token
                // and expiry, then posts; a failed task only logs an analytics event with the
                // exception texts.
                user.getIdToken(true).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.gms.tasks.Task<com.google.firebase.auth.GetTokenResult> task) {
                            Log.d("FCMmap", "jsoni addOnCompleteListener->onComplete");

                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();

                                Log.d("FCMmap", "zsxd jsoni d.getTime()->" + new Date().getTime());
                                Log.d("FCMmap", "zsxd jsoni idTokenOK");
                                Log.d("FCMmap", "zsxd jsoni ExpirationTimestamp->"
                                        + task.getResult().getExpirationTimestamp()
                                        + "-->" +
                                        formatTimestamp(task.getResult().getExpirationTimestamp()));
                                Log.d("FCMmap", "zsxd jsoni AuthTimestamp->"
                                        + task.getResult().getAuthTimestamp()
                                        + "-->" +
                                        formatTimestamp(task.getResult().getAuthTimestamp()));
                                Log.d("FCMmap", "zsxd jsoni IssuedAtTimestamp->"
                                        + task.getResult().getIssuedAtTimestamp()
                                        + "-->" +
                                        formatTimestamp(task.getResult().getIssuedAtTimestamp()));

                                Log.d("FCMmap", "zsxd jsoni Claims->" + task.getResult().getClaims().toString());

                                TokenIdStore gestionTokenID = new TokenIdStore();

                                // Guarda el tokenId
                                gestionTokenID.setTokenId(context, idToken);
                                // Guarda tiempo de expiracion del tokenId
                                gestionTokenID.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                // If this post also gets an error reply, the handler calls
                                // sendMapRefreshed, which now returns at once because refreshed is
                                // true.
                                postFcmMap(context, data, idToken, tokens);
                            } else {
                                Log.d("FCMmap", "jsoni task NO isSuccessful()");
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("getLocalizedMessage", task.getException().getLocalizedMessage());
                                    data.put("getMessage", task.getException().getMessage());
                                    data.put("toString", task.getException().toString());
                                } catch (JSONException e) {

                                }
                                Log.d("FCMmap", "jsoni task NO isSuccessful()->" + data.toString());
                                com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_IdToken", data);
                            }


                        }
                    }
                );
            } else {
                Log.d("FCMmap", "jsoni mUser==null");
                com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_USER_NULL");
            }

        }
    }

    /**
     * Uses one shared RequestQueue and sends one POST with a 20000 ms timeout and no
     * retries. Reached from sendMapToGroup with a stored id token and from both token-fetching
     * paths.
     */
    private void postFcmMap(final Context context, final String data, final String idToken, final String tokens) {
        // The base URL comes from the "url_base" preference via PreferencesStore, with a fixed
        // default host, and the endpoint path is appended to it.
        RequestQueue requestQueue = FcmSender.getRequestQueue(context);

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                new PreferencesStore().getComunOrDefault(context, "url_base", "https://www.push-backend.example") + "/usuarios/fcmmap/sendfcmsv2",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // A null reply only logs an event; nothing is shown and nothing is resent.
                        if (response == null) {

                            com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_NULL");
                        } else {
                            Log.d("FCMmap", "jsoni Refrescar EnviarFCMs Response->" + response);

                            if (response != null) {

                                // Must be tested before the plain "error" check below, which would
                                // also match this text. Both checks are case-sensitive. Either one
                                // starts sendMapRefreshed, which lists tokens and posts again once.
                                if (response.contains("error Expired token")) {

                                    Log.d("FCMmap", "jsoni DETECTO!!! -> Error token vencido");

                                    com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_Expired_Token");
                                    // An info toast is shown only in the expired-token case; the
                                    // plain error case below resends without one.
                                    es.dmoral.toasty.Toasty.info(context, context.getResources().getString(R.string.un_momento_por_favor)).show();
                                    sendMapRefreshed(context, data);


                                } else if (response.contains("error")) {
                                    Log.d("FCMmap", "jsoni DETECTO!!! -> Error");
                                    com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_ERROR");
                                    sendMapRefreshed(context, data);


                                } else if (!response.isEmpty() && !response.equalsIgnoreCase("descartar")) {

                                    try {
                                        // Gson reads the reply as a map from top-level keys to
                                        // JSON objects. A reply that is not a JSON object throws
                                        // JsonSyntaxException, which the catch below turns into an
                                        // analytics event and an error toast.
                                        HashMap<String, com.google.gson.JsonObject> mapResponse = (HashMap<String, com.google.gson.JsonObject>) new com.google.gson.Gson().fromJson(response, new com.google.gson.reflect.TypeToken<HashMap<String, com.google.gson.JsonObject>>() {
                                                }.getType()
                                        );
                                        // toString of a JSON element keeps the quotes of a string,
                                        // so every character other than letters, digits and spaces
                                        // is stripped before comparing. The JSON string "1"
                                        // becomes 1 once its quotes go, and the number 1 stays 1.
                                        // Any other "t" value ends the handling with nothing done.
                                        if (mapResponse.get("s").get("t").toString().replaceAll("[^a-zA-Z0-9 ]", "").equalsIgnoreCase("1")) {

                                            FcmTokenManager2 gestionTokenFCM = new FcmTokenManager2();

                                            // The "e" value is normalised the same way. A value of
                                            // 1 takes the all-valid branch; anything else takes
                                            // the branch that reads invalid tokens from "u".
                                            if (mapResponse.get("s").get("e").toString().replaceAll("[^a-zA-Z0-9 ]", "").equalsIgnoreCase("1")) {
                                                // Informa por broadcast que todos los tokens del grupo son válidos
                                                Intent intent = new Intent("intentMap");
                                                // Receivers registered for the "intentMap" action
                                                // can tell this event apart by its emisor and accion
                                                // extras. LocalBroadcastManager delivers it only
                                                // inside this app's process.
                                                intent.putExtra("emisor", "FCMmap");
                                                intent.putExtra("accion", "enTokensDeGrupoTodosValidosDetectados");
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                es.dmoral.toasty.Toasty.info(context, context.getResources().getString(R.string.position_update_requested), Toast.LENGTH_LONG, true).show();
                                                // The group's tokens are revalidated here, and also
                                                // below when "u" lists no token, so both outcomes
                                                // without an invalid token end the same way.
                                                gestionTokenFCM.validateGroupTokens(context);
                                            } else {
                                                Log.d("FCMmap", "jsoni s:" + mapResponse.get("s").getAsJsonObject().toString());

                                                // getAsJsonObject throws IllegalStateException when
                                                // "u" is not a JSON object. The catch below turns
                                                // that into an event and an error toast.
                                                com.google.gson.JsonObject tokensInvalidos = new com.google.gson.Gson().toJsonTree(mapResponse.get("u").getAsJsonObject()).getAsJsonObject();

                                                // Une los tokens no válidos separados por comas
                                                String uniqueIdTokensNoValidos = "";
                                                Integer contadorTokens = 0;

                                                // Each entry's value is joined, not its key, and
                                                // toString keeps JSON quotes: for {"a":"x","b":"y"}
                                                // the result is "x","y" with the quote marks
                                                // included. contadorTokens both counts entries and
                                                // tells the first entry, which gets no leading
                                                // comma, apart from the rest.
                                                for (Map.Entry entry : tokensInvalidos.entrySet()) {
                                                    Log.d("FCMmap", "contramano tokens no validos jsoni :Key = " + (String) entry.getKey() + " Value = " + entry.getValue());

                                                    if (contadorTokens == 0) {
                                                        uniqueIdTokensNoValidos = ((com.google.gson.JsonElement) entry.getValue()).toString();
                                                        contadorTokens++;
                                                    } else {
                                                        uniqueIdTokensNoValidos += "," + ((com.google.gson.JsonElement) entry.getValue()).toString();
                                                        contadorTokens++;
                                                    }
                                                }

                                                // markInvalidTokens gets the joined string only when
                                                // at least one entry was found. With an empty "u"
                                                // object the whole group is revalidated instead, but
                                                // without the broadcast and toast of the all-valid
                                                // branch.
                                                if (contadorTokens > 0) {
                                                    Log.d("FCMmap", "contramano cantidad de tokens no validos" + contadorTokens);
                                                    gestionTokenFCM.markInvalidTokens(context, uniqueIdTokensNoValidos);
                                                }



                                                if (contadorTokens == 0) {
                                                    gestionTokenFCM.validateGroupTokens(context);
                                                }

                                                // This event is logged for every reply whose "e" is
                                                // not 1, whether or not invalid tokens were listed.
                                                com.amplitude.api.Amplitude.getInstance().logEvent("mapFragment_intentar_actualizar_posiciones_ProblemaToken");
                                            }

                                        }

                                    } catch (IllegalStateException | com.google.gson.JsonSyntaxException exception) {
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.put("response", response);
                                        } catch (JSONException e) {

                                        }
                                        com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_GSON", data);

                                        es.dmoral.toasty.Toasty.error(context, "5- " + context.getResources().getString(R.string.error_requesting_position_update) + " NA", Toast.LENGTH_LONG, true).show();
                                    }
                                } else {
                                    // Reached for an empty or "descartar" reply; nothing is shown
                                    // to the user.
                                    Log.d("FCMmap", "jsoni response vacio");
                                    com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_err_DESCARTAR");
                                }
                            }
                        }


                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Every failure is first logged and sent as an analytics event with the error
                // text. The type checks below then choose only a log line, since each listed type
                // shows the same connection-error toast. A VolleyError that matches none of them
                // gets the event but no toast, and no branch resends.
                Log.d("FCMmap", "jsoni Response.ErrorListener():" + error.toString());

                JSONObject data = new JSONObject();
                try {
                    data.put("response", error.toString());
                } catch (JSONException e) {

                }
                com.amplitude.api.Amplitude.getInstance().logEvent("FCMmap_ResponseErrorListener", data);

                // Volley's NoConnectionError is a subclass of NetworkError, so this test must stay
                // ahead of the NetworkError test for its own log line to be reached.
                if (error instanceof NoConnectionError) {

                    String message = "Internet " + context.getResources().getString(R.string.error_de_conexion);


                    Log.d("FCMmap", "jsoni Response.ErrorListener(): This indicates that there is no connection");

                    es.dmoral.toasty.Toasty.error(context, message, Toast.LENGTH_LONG, true).show();

                } else if (error instanceof TimeoutError) {
                    String message = "Internet " + context.getResources().getString(R.string.error_de_conexion);

                    es.dmoral.toasty.Toasty.error(context, message, Toast.LENGTH_LONG, true).show();

                    Log.d("FCMmap", "jsoni Response.ErrorListener(): This indicates request time out");


                } else if (error instanceof AuthFailureError) {
                    String message = "Internet " + context.getResources().getString(R.string.error_de_conexion);

                    es.dmoral.toasty.Toasty.error(context, message, Toast.LENGTH_LONG, true).show();


                    Log.d("FCMmap", "jsoni Response.ErrorListener(): Error indicating that there was an Authentication Failure while performing the request");

                } else if (error instanceof ServerError) {

                    String message = "Internet " + context.getResources().getString(R.string.error_de_conexion);

                    es.dmoral.toasty.Toasty.error(context, message, Toast.LENGTH_LONG, true).show();

                    Log.d("FCMmap", "jsoni Response.ErrorListener(): Indicates that the server responded with a error response");

                } else if (error instanceof NetworkError) {

                    String message = "Internet " + context.getResources().getString(R.string.error_de_conexion);

                    es.dmoral.toasty.Toasty.error(context, message, Toast.LENGTH_LONG, true).show();

                    Log.d("FCMmap", "jsoni Response.ErrorListener(): Indicates that there was network error while performing the request");

                } else if (error instanceof ParseError) {

                    String message = "Internet " + context.getResources().getString(R.string.error_de_conexion);

                    es.dmoral.toasty.Toasty.error(context, message, Toast.LENGTH_LONG, true).show();


                    Log.d("FCMmap", "jsoni Response.ErrorListener(): Indicates that the server response could not be parsed");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, encoding the map as a form
                // POST. The values come from the final parameters of postFcmMap: token is the
                // Firebase id token, tokenFCM is the group token string as listed, and data is the
                // raw payload.
                Log.d("FCMmap", "jsoni getParams");
                Map<String, String> params = new HashMap<>();
                params.put("token", idToken);

                params.put("tokenFCM", tokens);
                params.put("data", data);

                // getLanguage gives only the language part of the device's default locale, for
                // example "es" for Spanish (Argentina).
                String locale = Locale.getDefault().getLanguage();
                params.put("l", locale);
                Log.d("FCMmap", "tokenFCM:" + tokens);
                Log.d("FCMmap", "data:" + data);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        requestQueue.add(stringRequest);

    }


    /**
     * Expects seconds since the epoch, as the GetTokenResult timestamps logged above are, and
     * multiplies by 1000 for Calendar. For example, 90 becomes 90000 ms, formatted as 01/01/1970
     * 00:01:30 in UTC and shifted to the device's default time zone. A new SimpleDateFormat is
     * built on each call, so no formatter is shared between threads.
     */
    public static CharSequence formatTimestamp(final long timestamp) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);
        final Date d = calendar.getTime();
        final SimpleDateFormat bdformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return bdformat.format(d);
    }

    /**
     * Envía la notificación FCM a todos los dispositivos del grupo.
     * Si hay un token de autenticación válido lo envía directamente,
     * de lo contrario solicita uno nuevo de Firebase.
     */
    public void sendMapToGroup(Context context, String data) {
        TokenIdStore gestionTokenID = new TokenIdStore();
        // Si hay un tokenID en uso y no esta vencido lo reutiliza
        if (gestionTokenID.isTokenValid(context)) {
            Log.d("FCMmap", "cdwer listarTokensGrupo jsoni REUTILIZO TOKENID!!!!");
            FcmTokenManager2 tokenManager = new FcmTokenManager2();

            Log.d("FCMmap", "cdwer  GestionTokenFCM LLAMO desde FCMmap->EnviarFCMaGrupo a listarTokensGrupo");
            // The reuse path also calls listVisibleGroupTokens, so it treats "nover" and "error"
            // as sendWithVisibilityCheck does; its events differ only by the "_1" suffix.
            String tokens = tokenManager.listVisibleGroupTokens(context, Boolean.FALSE);

            Log.d("FCMmap", "cdwer listarTokensGrupo jsoni Refrescar GestionTokenFCM TOKENS ENVIO SERVIDOR FCMmap tokenFCM->" + tokens);

            if (tokens.equalsIgnoreCase("nover")) {
                Log.d("FCMmap", "cdwer TODOS EN NO VER");
                com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_TODOS_NO_VER_1");
            } else if (tokens.equalsIgnoreCase("error")) { // No hay tokens FCM del grupo

                com.amplitude.api.Amplitude.getInstance().logEvent("FCM_EnviarFCMsv2_SIN_TOKENSFCM_1");
                Log.d("FCMmap", "cdwer jsoni Refrescar NO HAY TOKENS DE GRUPO");
            } else {
                Log.d("FCMmap", "cdwer Realizo post");
                // The stored token is posted without a Firebase call. If the server rejects it
                // with an error reply, postFcmMap's handler moves to sendMapRefreshed, which
                // forces a new one.
                postFcmMap(context, data, gestionTokenID.getTokenId(context), tokens);
            }

        } else {
            Log.d("FCMmap", "cdwer listarTokensGrupo jsoni Refrescar PIDO NUEVO TOKENID!!!!");
            // This path returns before the post is queued, because the post waits for the Firebase
            // token callback.
            sendWithVisibilityCheck(context, data);
        }
    }

}
