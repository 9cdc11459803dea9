/*
 * Client helper for a group-location app. It builds form POSTs to a configurable backend, attaches
 * a Firebase ID token to each, and turns the server's JSON replies and incoming FCM data messages
 * into updates of the local preference stores, system notifications and EventBus events. Outgoing
 * calls go through sendRequest or sendRequestWithListener, which reuse the token in TokenIdStore
 * while it is valid and otherwise force a refresh; the refresh callback saves the new token, runs
 * analyzeClaim and then posts. analyzeClaim compares the claim counters lg, ug, um, ul and utfcm
 * with stored values, and on any difference starts a groups-and-members download whose handler
 * commits the pending values. Replies reach subscribers as StringPair or FcmMessage events on the
 * default EventBus, keyed by the origin string given to the request.
 */
package ar.com.garveto.emobi.locator.models;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.viewholder.SinGruposActivity;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import android.location.Location;
import ar.com.garveto.emobi.locator.activities.CodePLActivity;
import ar.com.garveto.emobi.locator.activities.ConfirmacionPLActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.amplitude.api.Amplitude;
import es.dmoral.toasty.Toasty;
import org.greenrobot.eventbus.EventBus;
import android.content.pm.PackageManager;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.iid.FirebaseInstanceId;
import android.text.format.DateFormat;
import org.json.JSONArray;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.PowerManager;
import ar.com.garveto.emobi.locator.LocationUpdatesService3PL;
import ar.com.garveto.emobi.locator.OnAlarmReceive24;
import android.Manifest;
import androidx.core.content.ContextCompat;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.view.View;
import androidx.core.app.NotificationCompat;
import de.mateware.snacky.Snacky;
import ar.com.garveto.emobi.locator.OnAlarmReceiveGeneral;
import ar.com.garveto.emobi.locator.activities.MessagesActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import com.safedk.android.utils.Logger;
import java.util.ArrayList;
import android.os.Bundle;
import ar.com.garveto.emobi.locator.activities.MessagesActivityPopPL;
import java.util.Iterator;

// Request and download helpers: they take a Firebase ID token (stored or freshly fetched),
// then download audio or photos or send POST requests with it.
public class EmobiApiHelper {
    /**
     * Static, so all instances share one value. The two Volley error listeners overwrite it with a
     * fixed number per error class: 6 for a timeout, 20 for no connection, 7 for auth, 8 for
     * server, 9 for network and 10 for parse. A later error replaces an earlier one.
     */
    static int attempts = 0;
    /**
     * Reassigned by each post with a fresh DefaultRetryPolicy: a 20000 ms first timeout, Volley's
     * default retry count and a backoff multiplier of 1.0. With that multiplier Volley adds the
     * whole current timeout on each retry, so a single retry waits 40000 ms.
     */
    DefaultRetryPolicy retryPolicy;
    /**
     * Forces a fresh ID token. Only when the task succeeds does it store the token with its
     * expiry, apply its claims, start streaming url into mediaPlayer and then check whether the
     * server's FCM token is stale. Nothing plays on failure: a thrown failure, an unsuccessful
     * task or a signed-out user only log an analytics event with idc '--'. onComplete also runs
     * after a failure, so a failing task logs two events, one from each listener.
     */
    private void ObtenerIdTokenYBajarAudio(Context context, MediaPlayer mediaPlayer, String url) {
        Log.d("emobi.java", "BajarAudioServidor EjecutarObtenerIdTokenYBajarAudio INICIO");
        // Refrescar token
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // getIdToken(true) asks Firebase for a new token even if the cached one is still
            // valid, so this path always costs a network round trip. Both listeners run later on
            // the main thread, not inside this call.
            firebaseUser.getIdToken(true)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            JSONObject idc = new JSONObject();
                            try {
                                // put only throws for a null name or a non-finite number, so with
                                // these literal arguments the empty catch is not expected to run.
                                idc.put("idc", "--");
                            } catch (JSONException e2) {
                            }
                            ;
                            // mTracker is null, but getInstance is a static method, so Java
                            // resolves the call on the class and never dereferences the variable.
                            // The event goes to the default Amplitude instance.
                            com.amplitude.api.Amplitude mTracker = null;
                            mTracker.getInstance().logEvent("emobi.javaEOITBA_OnFailureListener", idc);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", "BajarAudioServidor addOnCompleteListener->onComplete");
                            // onComplete fires for both outcomes, and getResult would throw on a
                            // failed task, so it is only read inside this branch.
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                Log.d("emobi.java", "BajarAudioServidor idTokenOK");
                                Log.d("emobi.java", "BajarAudioServidor Claims->" + task.getResult().getClaims().toString());

                                // The token and its expiration are saved before the download
                                // starts, so later calls to sendRequest can reuse them through
                                // isTokenValid.
                                TokenIdStore tokenIdSstore = new TokenIdStore();
                                tokenIdSstore.setTokenId(context, idToken);
                                // Stored together with the token. The validity check done by
                                // sendRequest and the download helpers reads this pair, so both
                                // are written before any later request can test them.
                                tokenIdSstore.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                // analyzeClaim can itself queue a groups-and-members download or
                                // an FCM token update, and it runs before the audio download
                                // starts.
                                analyzeClaim(context,claims);

                                // The token is taken straight from the task rather than re-read
                                // from the store.
                                downloadAudioFromServer(context, mediaPlayer, url, idToken);

                                // Runs after the download call returns. The anchor string becomes
                                // the 'solicitante' value if a token update is sent.
                                updateFcmToken(context, "BajarAudioServidor");

                            } else {
                                Log.d("emobi.java", "BajarFotoServidor task NO isSuccessful()");

                                JSONObject idc = new JSONObject();
                                try {
                                    idc.put("idc", "--");
                                } catch (JSONException e) {
                                }
                                ;
                                com.amplitude.api.Amplitude mTracker = null;
                                mTracker.getInstance().logEvent("emobi.java_EOITBAtaskMal", idc);
                            }
                        }
                    });
        } else {
            // Without a signed-in user there is no token to get, so the download is skipped and
            // only the analytics event is logged.
            JSONObject idc = new JSONObject();
            try {
                idc.put("idc", "--");
            } catch (JSONException e2) {
            }
            ;
            com.amplitude.api.Amplitude mTracker = null;
            mTracker.getInstance().logEvent("emobi.java_EOITBFusernull", idc);
        }
    }

    /**
     * Streams url into mediaPlayer, sending idToken in a 'tokenid' HTTP header through the
     * header-taking setDataSource overload. The player has to be in its idle state, because
     * setDataSource throws IllegalStateException otherwise, and that exception is not caught here.
     */
    private void downloadAudioFromServer(Context context, MediaPlayer mediaPlayer, String url, String idToken) {
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor INICIO");
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor url:" + url);
        // Splitting on '/' yields 'https:', an empty string, the host and then the path parts, so
        // index 6 is the fourth path segment. A url with fewer segments throws
        // ArrayIndexOutOfBoundsException here, before anything is played.
        String[] partes = url.split("/");
        String archivo = partes[6];
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor archivo:" + archivo);
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor path:" + Environment.getExternalStorageDirectory().getPath());
        // The file under external storage is only checked for the log lines. Playback always
        // streams from the network uri, not from this file.
        File file = new File(Environment.getExternalStorageDirectory().getPath(), archivo);
        if (file.exists()) {
            Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor EXISTE ARCHIVO");
        } else {
            Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor NO EXISTE ARCHIVO->" + file.getPath());
        }
        Uri uri = Uri.parse(url);
        Map<String, String> headers = new HashMap<>();
        headers.put("tokenid", idToken);
        // A failed setDataSource ends the method, since prepare needs a data source.
        try {
            mediaPlayer.setDataSource(context, uri, headers);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here skips prepare, which needs a data source and would throw
            // IllegalStateException without one.
            return;
        }
        try {
            // prepare blocks the calling thread until the stream is ready, so a call from the main
            // thread waits on the network. An IOException is only printed, and the method goes on
            // to set the listener.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }


        });
    }
    /**
     * Same flow as ObtenerIdTokenYBajarAudio, but the successful branch loads url into the
     * ImageView passed as mediaPlayer through loadPhotoFromServer. It passes
     * 'EjecutarBajarFotoServidor' as the token-check anchor. Failures only log analytics events
     * with idc '--'.
     */
    private void ObtenerIdTokenYBajarFoto(Context context, ImageView mediaPlayer, String url) {
        Log.d("emobi.java", "BajarFotoServidor EjecutarObtenerIdTokenYBajarFoto INICIO");
        // Refrescar token
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            firebaseUser.getIdToken(true)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            JSONObject idc = new JSONObject();
                            try {
                                idc.put("idc", "--");
                            } catch (JSONException e2) {
                            }
                            ;
                            com.amplitude.api.Amplitude mTracker = null;
                            mTracker.getInstance().logEvent("emobi.javaEOITBF_OnFailureListener", idc);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", "BajarFotoServidor addOnCompleteListener->onComplete");
                            if (task.isSuccessful()) {

                                String idToken = task.getResult().getToken();
                                Log.d("emobi.java", "BajarFotoServidor idTokenOK");
                                Log.d("emobi.java", "BajarFotoServidor Claims->" + task.getResult().getClaims().toString());

                                // The refreshed token is saved before the image load, so later
                                // downloads and posts can pass the validity check without another
                                // refresh.
                                TokenIdStore tokenIdSstore = new TokenIdStore();
                                tokenIdSstore.setTokenId(context, idToken);
                                tokenIdSstore.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                analyzeClaim(context,claims);

                                loadPhotoFromServer(context, mediaPlayer, url, idToken);

                                updateFcmToken(context, "EjecutarBajarFotoServidor");

                            } else {
                                Log.d("emobi.java", "BajarFotoServidor task NO isSuccessful()");

                                JSONObject idc = new JSONObject();
                                try {
                                    idc.put("idc", "--");
                                } catch (JSONException e) {
                                }
                                ;
                                com.amplitude.api.Amplitude mTracker = null;
                                mTracker.getInstance().logEvent("emobi.java_EOITBFtaskMal", idc);
                            }
                        }
                    });
        } else {
            JSONObject idc = new JSONObject();
            try {
                idc.put("idc", "--");
            } catch (JSONException e2) {
            }
            ;
            com.amplitude.api.Amplitude mTracker = null;
            mTracker.getInstance().logEvent("emobi.java_EOITBFusernull", idc);
        }
    }

    /**
     * Loads the photo at the given url into the view, sending the ID token in the tokenid header.
     */
    private void loadPhotoFromServer(Context context, ImageView imageView, String url, String idToken) {
        Log.d("emobi.java", "BajarFotoServidor EjecutarBajarFotoServidor INICIO");
        Log.d("emobi.java", "BajarFotoServidor EjecutarBajarFotoServidor url:" + url);


        // The header is attached per request. GlideUrl's cache key is the url string alone, so the
        // same photo loaded later with a different token maps to the same Glide cache entry.
        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("tokenid", idToken)
                .build();

        GlideUrl bajarFoto = new GlideUrl(
                url, headers);

        // Glide downloads off the main thread and sets the image when done. With an Activity
        // context, the load is cancelled if that Activity is destroyed first.
        Glide.with(context).load(bajarFoto).into(imageView);

    }

    /**
     * The stored token is reused while isTokenValid accepts it. Otherwise a forced refresh runs
     * first and the post happens from its callback, so the request is sent later, not during this
     * call.
     */
    private void sendRequest(Context context, String userId, String url, Map<String, String> params, String origin) {
        // The origin tag travels with the request to every listener and error handler. It is also
        // the first half of the StringPair that postWithTokenRefresh posts, so subscribers filter
        // replies by it.
        Log.d("emobi.java", "FlujoPL Enviar()-> origen:" + origin);
        //Primera revisión, validar y no refrescar ni gestionar un nuevo TokenId veo si está en store
        TokenIdStore tokenIdStore = new TokenIdStore();
        if (tokenIdStore.isTokenValid(context)) {
            Log.d("emobi.java", "FlujoPL jsoni REUTILIZO TOKENID!!!!");
            // A reused token can still be refused by the server. postWithTokenRefresh then spots
            // the expired-token text and repeats the whole exchange through
            // ObtenerIdTokenYRealizarPost.
            postWithTokenRefresh(context, tokenIdStore.getTokenId(context), userId, url, params, origin);
        } else {
            Log.d("emobi.java", "FlujoPL jsoni GESTIONO NUEVO TOKENID y ENVIO !!!!");
            // The post happens later, inside the token callback. If no user is signed in, nothing
            // is sent and only an analytics event is logged.
            ObtenerIdTokenYRealizarPost(context, userId, url, params, origin);
        }
    }
    /**
     * Turns a duration into clock text by formatting it as an instant after the epoch in GMT, so
     * no time-zone offset shifts it. Below one hour the pattern is mm:ss, and from 3600 up it is
     * HH:mm:ss: 75 gives 01:15 and 3725 gives 01:02:05. HH is the hour of the day, so 90000
     * seconds gives 01:00:00. The int product timeInSeconds * 1000 overflows above 2147483
     * seconds.
     */
    public static String formatSeconds(int timeInSeconds) {
        Date date = new Date(timeInSeconds * 1000);
        SimpleDateFormat simpleDateFormat = timeInSeconds >= 3600 ? new SimpleDateFormat("HH:mm:ss") : new SimpleDateFormat("mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }
    /**
     * Chooses a token like sendRequest, but hands the caller's listener to postWithRetry on the
     * shared queue, so the caller decides what a body means. The listeners built in this class
     * repost through ObtenerIdTokenYRealizarPostRL when the body reports an expired token. Errors
     * are only handled by postWithRetry's own error listener.
     */
    private void sendRequestWithListener(Context context, String userId, String url, Map<String, String> params, String origin, final Response.Listener<String> listener) {
        Log.d("emobi.java", "FlujoPL actualizartoken  PosThistorialposiciones EnviarRL()-> origen:" + origin);
        //Primera revisión, validar y no refrescar ni gestionar un nuevo TokenId veo si está en store
        TokenIdStore tokenIdStore = new TokenIdStore();
        if (tokenIdStore.isTokenValid(context)) {

            Log.d("emobi.java", "FlujoPL actualizartoken  PosThistorialposiciones jsoni REUTILIZO TOKENID!!!!");
            postWithRetry(context, tokenIdStore.getTokenId(context), userId, url, params, origin, listener);
        } else {
            Log.d("emobi.java", "FlujoPL actualizartoken  PosThistorialposiciones jsoni GESTIONO NUEVO TOKENID y ENVIO !!!!");
            // The listener is carried into the token callback unchanged and used once the fresh
            // token arrives.
            ObtenerIdTokenYRealizarPostRL(context, userId, url, params, origin, listener);

        }
    }

    /**
     * Returns a lowercase two-letter country code, from the SIM first and otherwise from the
     * registered network on phones that are not CDMA; 'AR' becomes 'ar'. Any other outcome yields
     * the literal 'error': a value not exactly two characters long, a missing TelephonyManager, or
     * any exception. The report builders send that word to the server as is.
     */
    public static String getCountryCode(Context context) {
        try {

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Primero tratar de obtener el código del SIM local
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            }
            // Si no se puede, obtener el código del network actual
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
        }
        // Reached after any exception and whenever neither source gave a two-letter code.
        return "error";
    }

    /**
     * Forces a fresh ID token, then on success does four things in order: stores the token with
     * its expiry, applies its claims, posts params to url through postWithTokenRefresh, and checks
     * the FCM token. userId is only the idc of the analytics events logged on failure, on an
     * unsuccessful task or without a signed-in user. In those cases nothing is posted and no retry
     * is scheduled.
     */
    private void ObtenerIdTokenYRealizarPost(Context context, String userId, String url, Map<String, String> params, String origen) {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            firebaseUser.getIdToken(true)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            JSONObject idc = new JSONObject();
                            try {
                                idc.put("idc", userId);
                            } catch (JSONException e2) {
                            }
                            ;
                            com.amplitude.api.Amplitude mTracker = null;
                            mTracker.getInstance().logEvent("emobi.java_OnFailureListener", idc);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", "userIdDestino jsoni addOnCompleteListener->onComplete");
                            if (task.isSuccessful()) {


                                String idToken = task.getResult().getToken();
                                Log.d("emobi.java", "jsoni idTokenOK");
                                Log.d("emobi.java", "jsoni Claims->" + task.getResult().getClaims().toString());

                                TokenIdStore tokenIdSstore = new TokenIdStore();
                                tokenIdSstore.setTokenId(context, idToken);
                                tokenIdSstore.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                analyzeClaim(context, claims);

                                // postWithTokenRefresh only queues the request, so updateFcmToken
                                // runs before the reply arrives and may queue a second,
                                // independent token-update request.
                                postWithTokenRefresh(context, idToken, userId, url, params, origen);
                                updateFcmToken(context, "ObtenerIdTokenYRealizarPost");


                            } else {
                                Log.d("emobi.java", "jsoni Refrescar task NO isSuccessful()");
                                JSONObject idc = new JSONObject();
                                try {
                                    idc.put("idc", userId);
                                } catch (JSONException e) {
                                }
                                ;
                                com.amplitude.api.Amplitude mTracker = null;
                                mTracker.getInstance().logEvent("emobi.java_taskMal", idc);
                            }
                        }
                    });
        } else {
            JSONObject idc = new JSONObject();
            try {
                idc.put("idc", userId);
            } catch (JSONException e) {
            }
            ;
            com.amplitude.api.Amplitude mTracker = null;
            mTracker.getInstance().logEvent("emobi.java_usernull", idc);
        }
    }

    /**
     * Listener variant of ObtenerIdTokenYRealizarPost: the fresh token goes to postWithRetry with
     * the caller's listener, and unlike the plain variant it does not call updateFcmToken
     * afterwards. The listeners built by this class pass themselves back in here when a reply says
     * the token expired. Each expired reply therefore costs one more refresh and post, with no
     * limit on repeats.
     */
    private void ObtenerIdTokenYRealizarPostRL(Context context, String userId, String url, Map<String, String> params, String origen, final Response.Listener<String> listener) {

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            firebaseUser.getIdToken(true)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            JSONObject idc = new JSONObject();
                            try {
                                idc.put("idc", userId);
                            } catch (JSONException e2) {
                            }
                            ;
                            com.amplitude.api.Amplitude mTracker = null;
                            mTracker.getInstance().logEvent("emobi.java_OnFailureListener", idc);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", " actualizartoken userIdDestino jsoni addOnCompleteListener->onComplete");
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                Log.d("emobi.java", " actualizartoken jsoni idTokenOK");
                                Log.d("emobi.java", " actualizartoken jsoni Claims->" + task.getResult().getClaims().toString());

                                TokenIdStore tokenIdSstore = new TokenIdStore();
                                tokenIdSstore.setTokenId(context, idToken);
                                tokenIdSstore.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                analyzeClaim(context, claims);

                                // The same params map is reused. The token and version keys
                                // written by an earlier getParams are already in it and get
                                // overwritten.
                                postWithRetry(context, idToken, userId, url, params, origen, listener);


                            } else {
                                Log.d("emobi.java", " actualizartoken jsoni Refrescar task NO isSuccessful()");
                                JSONObject idc = new JSONObject();
                                try {
                                    idc.put("idc", userId);
                                } catch (JSONException e) {
                                }
                                ;
                                com.amplitude.api.Amplitude mTracker = null;
                                mTracker.getInstance().logEvent("emobi.java_taskMal", idc);
                            }
                        }
                    });
        } else {
            JSONObject idc = new JSONObject();
            try {
                idc.put("idc", userId);
            } catch (JSONException e) {
            }
            ;
            com.amplitude.api.Amplitude mTracker = null;
            mTracker.getInstance().logEvent("emobi.java_usernull", idc);
        }
    }
    /**
     * Posts a place's new fields and alert subscribers to the postlugarupdatealertas endpoint. All
     * values go as strings, exactly as given. The reply reaches EventBus subscribers as a
     * StringPair tagged PosTlugarupdatealertas.
     */
    public void savePlaceAlert(Context context, String id, String nombre, String grupo, String lat, String lng, String radio, String alertas) {
        Log.d("emobi.java", "FlujoPL PosTlugarupdate() ->");


        PreferencesStore preferenceStore = new PreferencesStore();
        // A stored url_base replaces the built-in default. The endpoint path is appended directly,
        // so a base ending in '/' would produce a double slash.
        String url = preferenceStore.getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/postlugarupdatealertas";
        // '0' is not sent to the server. It is only the idc value of analytics events if the post
        // fails or the token cannot be fetched.
        String userId = "0";
        Map<String, String> params = new HashMap<>();
        params.put("idlugar", id);
        params.put("nombre", nombre);
        params.put("grupo", grupo);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("radio", radio);
        params.put("alertas", alertas);
        sendRequest(context, userId, url, params, "PosTlugarupdatealertas");
    }

    /**
     * Handles the server reply to postabandonargrupo and ignores any other action. Error '0' or
     * '10' removes the left group locally, then either makes the first remaining group active or,
     * with none left, clears the list and opens SinGruposActivity. Codes '1' and '2' only show a
     * toast. Fields are read with get and cast to String, so a numeric error or grupoabandonado
     * raises ClassCastException, which the JSONException handlers do not catch.
     */
    public void handlePostEvent(Context context, String response, String accionServidor) {
        if (accionServidor.equalsIgnoreCase("postabandonargrupo")) {
            JSONObject jsoDataAG = null;
            try {
                jsoDataAG = new JSONObject(response.toString());
                String error = (String) jsoDataAG.get("error");
                Log.d ("emobi.java", " MessageEvent-> error: " + error);

                if (error.equalsIgnoreCase("0") || error.equalsIgnoreCase("10"))
                {
                    Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo error:" +error);
                    try {
                        String grupoabandonado = (String) jsoDataAG.get("grupoabandonado");
                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo grupoabandonado:" +grupoabandonado);

                        GroupStore groupStore = new GroupStore();
                        // The group name is read while the group is still stored; deleteGroup
                        // follows below.
                        String titulo = groupStore.getGroupName(context,grupoabandonado);
                        es.dmoral.toasty.Toasty.success(context, context.getString(R.string.borrar_grupo)+
                                " : "+titulo+" "+ context.getString(R.string.hecho),Toast.LENGTH_LONG,true).show();
                        es.dmoral.toasty.Toasty.success(context, context.getString(R.string.borrar_grupo)+
                                " : "+titulo+" "+ context.getString(R.string.hecho),Toast.LENGTH_LONG,true).show();

                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo listaDeGruposCSV:" +groupStore.listGroups(context));

                        groupStore.deleteGroup(context,grupoabandonado);
                        // Read again after the delete; this list decides which branch below runs.
                        String listaDeGruposCSV = groupStore.listGroups(context);

                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo listaDeGruposCSV:" +listaDeGruposCSV);

                        // The literal 'error' is treated as no groups left: lg becomes empty,
                        // grupoActivo becomes 'error', and subscribers get cambioGrupoActivo with
                        // '-'.
                        if (listaDeGruposCSV.equalsIgnoreCase("error"))
                        {
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo listaDeGruposCSV es error");
                            PreferencesStore preferenceStore = new PreferencesStore();
                            preferenceStore.putComun(context,"lg","");
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo Sin grupos lg:");
                            // um comes from this same reply. A missing um throws a JSONException,
                            // caught below, after lg has already been cleared.
                            preferenceStore.putComun(context,"um",(String) jsoDataAG.get("um"));
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo Sin grupos um:" + (String) jsoDataAG.get("um"));
                            preferenceStore.putComun(context,"grupoActivo","error");
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo Sin grupos grupoActivo:error" );
                            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("cambioGrupoActivo","-"));

                            // No FLAG_ACTIVITY_NEW_TASK is set on this intent. Android requires
                            // that flag when starting an activity from a non-Activity context, so
                            // context has to be an Activity here.
                            startActivitySafely(context,new Intent(context, SinGruposActivity.class));

                        }
                        else
                        {
                            // Tenemos lista de grupos
                            PreferencesStore preferenceStore = new PreferencesStore();
                            preferenceStore.putComun(context,"lg",listaDeGruposCSV);
                            preferenceStore.putComun(context,"um",(String) jsoDataAG.get("um"));
                            // The first id of the comma list becomes active: '12,40' makes 12
                            // active. The same id is looked up for the toast title and posted in
                            // cambioGrupoActivo.
                            preferenceStore.putComun(context,"grupoActivo", listaDeGruposCSV.split(",")[0]);

                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo lg:" +listaDeGruposCSV);
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo um:" + (String) jsoDataAG.get("um"));
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo grupoActivo:" + listaDeGruposCSV.split(",")[0] );

                            GroupStore groupStore2 = new GroupStore();
                            String titulo2 = groupStore2.getGroupName(context,listaDeGruposCSV.split(",")[0]);
                            es.dmoral.toasty.Toasty.info(context, context.getString(R.string.Active_group)+ " : "+titulo2,Toast.LENGTH_LONG,true).show();

                            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("cambioGrupoActivo",listaDeGruposCSV.split(",")[0]));
                        }

                    } catch (JSONException e) {
                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo JSONException e:" +e.toString());
                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo JSONException e:" +e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    // Posted whenever the error code was '0' or '10', even after a JSONException
                    // in the block above, so member screens reload even if local state was only
                    // partly updated.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente",""));


                }

                // Checked independently of the block above. Codes other than 0, 10, 1 and 2
                // produce no feedback.
                if (error.equalsIgnoreCase("1"))
                {
                    es.dmoral.toasty.Toasty.info(context, "error", Toast.LENGTH_LONG, true).show();


                }
                if (error.equalsIgnoreCase("2"))
                {
                    es.dmoral.toasty.Toasty.info(context, context.getString(R.string.You_must_name_an_admin), Toast.LENGTH_LONG, true).show();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- from EmobiApiHelper.2.java ----
    public void postGroupMessage(Context context, String grupo, String sala, String tcsv, String data, String idMensaje) {
        // Queues a chat message for room sala through sendRequest. data is the message payload and
        // idMensaje its id, both sent unchanged. The server reply is published as a StringPair
        // tagged postmensajegrupo.
        Log.d("emobi.java", "FlujoPL mensajefcm postmensajegrupo() data->" + data);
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
     * Records that the server now holds the local FCM token by copying tokenfcm to
     * tokenfcmservidor. updateFcmToken compares exactly these two keys, so later checks stop
     * resending. Codes '0', '1', '2' and '3' all lead to the copy. Any other code, a missing error
     * key or invalid JSON leaves tokenfcmservidor unchanged.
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
                    String tokenfcm = prefs.getComun(context, "tokenfcm");
                    prefs.putComun(context, "tokenfcmservidor", tokenfcm);
                }
                if (json.get("error").toString().equalsIgnoreCase("1")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getComun(context, "tokenfcm");
                    prefs.putComun(context, "tokenfcmservidor", tokenfcm);
                }
                if (json.get("error").toString().equalsIgnoreCase("2")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getComun(context, "tokenfcm");
                    prefs.putComun(context, "tokenfcmservidor", tokenfcm);
                }
                if (json.get("error").toString().equalsIgnoreCase("3")) {
                    PreferencesStore prefs = new PreferencesStore();
                    String tokenfcm = prefs.getComun(context, "tokenfcm");
                    prefs.putComun(context, "tokenfcmservidor", tokenfcm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Requests a location refresh of a group. esGrupoLocal chooses leerbd '1' or '0', idRefresco
     * is sent as tcsv and myUserId as idp. The Boolean is unboxed in the if, so passing null
     * throws NullPointerException before anything is sent. The three-argument refreshGroup further
     * down parses the reply.
     */
    public void refreshGroup(Context context, String grupo, String myUserId, String idRefresco, Boolean esGrupoLocal) {
        Log.d("emobi.java", "FlujoPL PosTrefrescoGrupo() ->");
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/refrescogrupo";
        Map<String, String> params = new HashMap<>();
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
     * Applies a cambiarestadoadministrador reply and returns a status for the caller. Error '0'
     * gives 'ok' after the admin change is applied. Codes 1 to 3 give 'error1' to 'error3', each
     * with a toast. A missing error key gives 'error0', a body that is not JSON gives 'error9',
     * and other codes or other transaction types give 'na'.
     */
    public String processGroupOperation(Context context, String response, String transactionType) {
        if (transactionType.equalsIgnoreCase("cambiarestadoadministrador")) {
            try {
                JSONObject json = new JSONObject(response.toString());
                Log.d("emobi.java", "cambiarestadoadministrador json.toString(): " + json.toString());
                // extractObjectFromJson turns a missing key into 'error' instead of throwing, so
                // the checks below compare against that word.
                String errorCode = extractObjectFromJson(json, "error");
                if (errorCode.equalsIgnoreCase("0")) {
                    String groupId = extractObjectFromJson(json, "grupo");
                    String adminUid = extractObjectFromJson(json, "adminuid");
                    String adminState = extractObjectFromJson(json, "adminestado");
                    GroupStore groupStore = new GroupStore();
                    PreferencesStore prefs = new PreferencesStore();
                    EmobiApiHelper emobiapihelper = new EmobiApiHelper();
                    // A tokensMal list in the reply marks members whose app is gone, before the
                    // admin change is applied. A missing key gives 'error' and skips it.
                    String processandUid = extractObjectFromJson(json, "tokensMal");
                    if (!processandUid.equalsIgnoreCase("error")) {
                        emobiapihelper.handleAppUninstalled(context, processandUid);
                    }
                    // adminestado '0' removes the admin and '1' adds one, each storing the reply's
                    // um. Any other value changes nothing yet still returns 'ok'.
                    if (adminState.equalsIgnoreCase("0")) {
                        groupStore.removeAdmin(context, groupId, adminUid, false);
                        String um = extractObjectFromJson(json, "um");
                        prefs.putComun(context, "um", um);
                    }
                    if (adminState.equalsIgnoreCase("1")) {
                        groupStore.addAdmin(context, groupId, adminUid, false);
                        String um = extractObjectFromJson(json, "um");
                        prefs.putComun(context, "um", um);
                    }
                    return "ok";
                }
                if (errorCode.equalsIgnoreCase("1")) {
                    // A duration of 1 is Toast.LENGTH_LONG.
                    Toasty.info(context, "error TID", 1, true).show();
                    return "error1";
                }
                if (errorCode.equalsIgnoreCase("2")) {
                    Toasty.info(context, "error NEA", 1, true).show();
                    return "error2";
                }
                if (errorCode.equalsIgnoreCase("3")) {
                    Toasty.info(context, context.getString(R.string.You_must_name_an_admin), 1, true).show();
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
     * Answers a refresh request. The keys do not follow the parameter names: grupo is sent as rte,
     * myUserId as grupo, tipoMensaje as idp and cdmfoo as t. handleRefreshRequest passes, in
     * order, the requesting admin, the group, the refresh id and the admin's FCM token, so the
     * server receives them under rte, grupo, idp and t. bla is the situation code sent as sit.
     */
    public void sendRefreshResponse(Context context, String grupo, String myUserId, String tipoMensaje, String cdmfoo, Location ultimaCoordenadaConocida, String nivelBateria, String bla) {
        Log.d("emobi.java", "FlujoPL PosT respuestarefresco <-");
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/respuestarefrescogrupo";
        Map<String, String> params = new HashMap<>();
        params.put("rte", grupo);
        params.put("grupo", myUserId);
        params.put("t", cdmfoo);
        params.put("idp", tipoMensaje);
        // With situation '0' the position is sent, so ultimaCoordenadaConocida must be non-null.
        // The accuracy goes as the float's text, for example '12.5'.
        if (bla.equalsIgnoreCase("0")) {
            params.put("bat", nivelBateria);
            params.put("lat", String.valueOf(ultimaCoordenadaConocida.getLatitude()));
            params.put("lon", String.valueOf(ultimaCoordenadaConocida.getLongitude()));
            params.put("acu", String.valueOf(ultimaCoordenadaConocida.getAccuracy()));
            params.put("sit", bla);
        }
        // Situations '1' and '2' carry no position: battery and coordinates are all sent as '999'.
        // Any other code sends no bat, lat, lon, acu or sit at all.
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
     * Handles an enviarAltaUsuario reply. Error '0' returns 'ok' and records the local FCM token
     * as the one the server holds. Any other code returns 'mal', with a toast for '1' and '2'.
     * Other transaction types, invalid JSON or a reply without an error key keep the initial
     * 'error'.
     */
    public String processResponse(Context context, String response, String transactionType) {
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
                        String tokenfcm = prefs.getComun(context, "tokenfcm");
                        prefs.putComun(context, "tokenfcmservidor", tokenfcm);
                    } else {
                        result = "mal";
                    }
                    if (json.get("error").toString().equalsIgnoreCase("1")) {
                        Toasty.info(context, "error TID", 1, true).show();
                    }
                    if (json.get("error").toString().equalsIgnoreCase("2")) {
                        Toasty.info(context, "error IBD", 1, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Tells the server which messages of a room were seen. grupo goes as sala, callerUID as t, and
     * cdmfoo, a comma list of message ids, as csvidmensajes. handleMessagesSeen reads the same
     * csvidmensajes and sala keys when such a notice arrives by FCM.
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

    /**
     * Handles replies to code entry from enterCode or enterCodeWithVerification. Error '0' stores
     * the whole body under respuestaCodigoIngresado and then opens ConfirmacionPLActivity in a new
     * task. Codes 1 and 2 show the same already-joined toast, 3 a wrong-code toast and 4 a
     * connection toast. Invalid JSON, a missing error key or other codes show nothing.
     */
    public void handleEvent(Context context, String response, String transactionType) {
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
                        // Written before the activity is started, so the stored body is in place
                        // when the activity begins.
                        locatorStore.escribirComun(context, "respuestaCodigoIngresado", response.toString());
                        Intent intent2 = new Intent(context, ConfirmacionPLActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivitySafely(context, intent2);
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("1")) {
                        Toasty.info(context, context.getString(R.string.You_have_already_joined_this_group_before), 1, true).show();
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("2")) {
                        Toasty.info(context, context.getString(R.string.You_have_already_joined_this_group_before), 1, true).show();
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("3")) {
                        Toasty.info(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), 1, true).show();
                    }
                    if (jsoni.get("error").toString().equalsIgnoreCase("4")) {
                        Toasty.info(context, "Recaptcha " + context.getString(R.string.error_de_conexion), 1, true).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only a body equal to 'ok', ignoring case, clears the buffered positions; any other body,
     * such as an error text, keeps them. listFiles gives null when the directory cannot be read,
     * hence the null check.
     */
    public void processLocationHistoryResponse(final Context context, String response) {
        Log.d("emobi.java", " FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones respuesta" + response);
        if (response.equalsIgnoreCase("ok")) {
            String path = context.getApplicationInfo().dataDir + "/shared_prefs/";
            File f = new File(path);
            File file[] = f.listFiles();
            if (file != null) {
                for (File file2 : file) {
                    // Matching is by substring, so every file whose name contains
                    // posiciones_buffer is removed, whatever its prefix or suffix.
                    if (file2.getName().contains("posiciones_buffer")) {
                        Log.d("emobi.java", "FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones delete  --------------------->" + file2.getName());
                        // the app's open SharedPreferences keep their entries in memory: empty them too
                        context.getSharedPreferences(file2.getName().replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
                        // The file is deleted after its in-memory entries were cleared and
                        // committed, so a later write through the same name starts from an empty
                        // map.
                        file2.delete();
                    }
                }
            }
        }
    }

    /**
     * Handles the altagrupoycodigo reply. Each field is read in its own try, so one missing key
     * leaves only that value at its default: 'error' for c, dl and n, and 0 for idg. A readable
     * idg is appended to lg. A positive one also makes the group active and stores code, creation
     * time, dl, name and the current user as member and admin. CodePLActivity opens in every case
     * except a body that is not JSON, which only shows an 'error' toast.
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
                    // idg must be a JSON integer. A quoted number raises ClassCastException, which
                    // no catch here handles.
                    gid = (Integer) jsoni.get("idg");
                    Log.d("emobi.java", " MessageEvent-> id grupo: " + gid);
                    LocatorDataStore locatorStore = new LocatorDataStore();
                    String lgs = locatorStore.leerComun(context, "lg");
                    // '' and 'error' both mean no list yet, so the id becomes the whole list;
                    // otherwise it is appended, so '3,7' plus 9 gives '3,7,9'.
                    if (lgs.equalsIgnoreCase("") || lgs.equalsIgnoreCase("error")) {
                        locatorStore.escribirComun(context, "lg", String.valueOf(gid));
                    } else {
                        locatorStore.escribirComun(context, "lg", lgs + "," + gid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    Log.d("emobi.java", " ingresarCodigo creado: " + jsoni.get("creacion"));
                    // creacion is kept as text and stored as the code's timestamp; it is not
                    // parsed here.
                    creado = jsoni.get("creacion").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                GroupStore groupStore = new GroupStore();
                LocatorDataStore locatorStore = new LocatorDataStore();
                // gid stays 0 when idg is missing, so no group data is written, but the activity
                // below still opens.
                if (gid > 0) {
                    locatorStore.escribirComun(context, "grupoActivo", String.valueOf(gid));
                    groupStore.setCode(context, String.valueOf(gid), codigo, true);
                    groupStore.setCodeTimestamp(context, String.valueOf(gid), creado, true);
                    groupStore.setDl(context, String.valueOf(gid), codtmprl, true);
                    groupStore.setName(context, String.valueOf(gid), variablename, true);
                    groupStore.setCode(context, String.valueOf(gid), codigo, true);
                    // The current user becomes both member and admin of the new group.
                    groupStore.addMember(context, String.valueOf(gid), UserPrefs.getInstance().getUserId(context), true);
                    groupStore.addAdmin(context, String.valueOf(gid), UserPrefs.getInstance().getUserId(context), true);
                }

                Amplitude.getInstance().logEvent("AgregarMiembrosActivity_emobi_todoOk2CodePLActivity");
                Intent intent2 = new Intent(context, CodePLActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(context, intent2);

            } catch (JSONException e) {
                Toasty.info(context, "error", 1, true).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the fixed service name leergruposymiembros, the only name parseGroupsAndMembers
     * processes. Its status result is discarded here.
     */
    public void processGroupMembersResponse(Context context, String response) {
        Log.d("emobi.java", " FlujoPL leergruposymiembros  ProcesaRRespuestaleergruposymiembros respuesta" + response);
        parseGroupsAndMembers(context, response, "leergruposymiembros");
    }

    /**
     * Stores an event for group grupo and user newUserId through EventStore, with type '1' and the
     * literal fields 't2' and 't3'. No system notification is posted here; the FCM handlers in
     * this class call it next to their own notification.
     */
    public void showNewMemberNotification(Context context, String title, String description, String idoriginal, String grupo, String newUserId) {
        EventStore store = new EventStore();
        store.storeEvent(context, grupo, newUserId, "1", title, description, "t2", "t3");
    }

    /**
     * Builds the listener for actualizartokenfcm replies. A null body is logged to analytics. A
     * body holding either expired-token phrase is logged and the same request is repeated with a
     * fresh token through ObtenerIdTokenYRealizarPostRL, reusing this listener. Any other body
     * goes to handleTokenUpdateResponse. tag carries the url and id the analytics idc.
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
                    Amplitude.getInstance().logEvent("emobi.java_PostResponseNull", jsona);
                } else {
                    Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken jsoni Refrescar userIdDestino EnviarFCMs RealizarPost Response->" + response);
                    if (response != null) {
                        // These are plain substring tests: a body containing 'error Expired token'
                        // or 'token is expired' anywhere triggers the retry, even inside otherwise
                        // valid JSON.
                        if (response.contains("error Expired token") ||
                                response.contains("token is expired")) {
                            // Expired session token: report it and repeat the request with this listener
                            Log.d("emobi.java", " actualizartoken FlujoPL actualizartoken jsoni DETECTO!!! -> Error token vencido");
                            JSONObject jsona = new JSONObject();
                            try {
                                jsona.put("idc", id);
                            } catch (JSONException e) {
                            }
                            Amplitude.getInstance().logEvent("emobi.java_Expired_Token", jsona);
                            // Passing this reuses the same listener, so a repeated expiry repeats
                            // the refresh again.
                            ObtenerIdTokenYRealizarPostRL(context, id, tag, params, transactionType, this);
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
     * Applies an FCM new-member message. If the group is not in the local list, a full
     * groups-and-members download with a listener is started first. Then the member's avatar,
     * photo url, name, email and FCM token are stored, the member joins the group, a notification
     * and an event are raised, um is updated and subscribers are told. Keys grupo, uid, avatar,
     * fotourl, nombre, email, tokenfcm and um must all be present, since each value is cast and
     * then toString is called on it.
     */
    public void handleNewMemberMessage(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt10 CodigoPersonal NUEVO MIEMBRO RX:" + remoteMessage.getData().toString());
        GroupStore gs = new GroupStore();
        if (gs.listGroups(context).contains(((String) remoteMessage.getData().get("grupo")).toString())) {
            Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt10 CodigoPersonal GRUPO EXISTE");
        } else {
            Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt10 CodigoPersonal GRUPO NO EXISTE BAJO TODO DESDE BD");
            // The download runs asynchronously; the member fields below are stored at once and do
            // not wait for it.
            fetchGroupsAndMembersWithResponse(context, "nuevoMiembroGrupoDesconocido");
        }

        PreferencesStore prefstore = new PreferencesStore();
        String uid = ((String) remoteMessage.getData().get("uid")).toString();
        String avatar = ((String) remoteMessage.getData().get("avatar")).toString();
        prefstore.setAvatar(context, uid, avatar, true);
        String fotoUrl = ((String) remoteMessage.getData().get("fotourl")).toString();
        prefstore.setUrlFoto(context, uid, fotoUrl, true);
        String nombre = ((String) remoteMessage.getData().get("nombre")).toString();
        prefstore.setName(context, uid, nombre, true);
        String email = ((String) remoteMessage.getData().get("email")).toString();
        prefstore.setEmail(context, uid, email, true);
        String tokenfcm = ((String) remoteMessage.getData().get("tokenfcm")).toString();
        prefstore.setTokenFCM(context, uid, tokenfcm, true);

        // Added locally even when the group was unknown, before the download above has answered.
        gs.addMember(context, ((String) remoteMessage.getData().get("grupo")).toString(), uid, true);

        String groupName = gs.getGroupName(context, ((String) remoteMessage.getData().get("grupo")).toString());

        String tipopl;
        String payload;
        // When the new member is this user, the notification shows this user's name and the stored
        // event gets an empty description.
        if (uid.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))) {
            showSplashNotificationIfEnabled(context, context.getString(R.string.new_group_member), UserPrefs.getInstance().getUsername(context), "grupo_nuevo_miembro");
            payload = new String("");
        } else {
            // getGroupName gives 'error' for an unknown group; it is shown as empty, so the text
            // becomes 'Name->'.
            if (groupName.equalsIgnoreCase("error")) {
                groupName = "";
            }
            tipopl = remoteMessage.getData().get("nombre").toString();
            // Example: nombre 'X' in group 'G' gives 'X->G', used both as notification text and
            // event description.
            payload = tipopl + "->" + groupName;
            showSplashNotificationIfEnabled(context, context.getString(R.string.new_group_member), payload, "grupo_nuevo_miembro");
        }

        // Milliseconds since the epoch, as text, given as the event's idoriginal argument.
        long unixTime = new Date().getTime();
        String stringDateTime = String.valueOf(unixTime);
        showNewMemberNotification(context, context.getString(R.string.new_group_member), payload, stringDateTime, ((String) remoteMessage.getData().get("grupo")).toString(), uid);

        // Storing um from the message keeps the local counter in step with the value analyzeClaim
        // compares against the claim.
        prefstore.putComun(context, "um", ((String) remoteMessage.getData().get("um")).toString());

        EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente",uid));
    }

    /**
     * Builds the listener for posthistorialposiciones uploads. Null bodies are logged.
     * Expired-token bodies repeat the upload with a fresh token through
     * ObtenerIdTokenYRealizarPostRL and this listener. Any other body goes to
     * processLocationHistoryResponse, which deletes the buffered positions only on 'ok'.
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
                    Amplitude.getInstance().logEvent("emobi.java_RLhistorialposiciones_PostResponseNull", jsona);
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
                            Amplitude.getInstance().logEvent("emobi.java_RLhistorialposiciones_Expired_Token", jsona);
                            // The retry sends the same params map, so the positions are the ones
                            // captured when the upload was first built, not newer buffer content.
                            ObtenerIdTokenYRealizarPostRL(context, id, tag, params, transactionType, this);
                        } else {
                            Log.d("emobi.java", " FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones LLAMO");
                            processLocationHistoryResponse(context, response);
                        }
                    }
                }
            }
        };
    }

    // ---- from EmobiApiHelper.3.java ----
    // codigo del ultimo error de Volley
    public Response.Listener<String> createGroupMembersListener(final Context context, final String id, final String token, final Map<String, String> params, final String origin) {
        // Builds the listener used by fetchGroupsAndMembersWithResponse. Null bodies go to
        // analytics, and expired-token bodies repeat the request with a fresh token and this
        // listener. Any other body is parsed at once by processGroupMembersResponse instead of
        // being posted to EventBus.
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
                    com.amplitude.api.Amplitude.getInstance().logEvent("emobi.java_leergruposymiembros_PostResponseNull", gaData);

                } else {
                    Log.d("emobi.java", " FlujoPL leergruposymiembros RealizarPost Response->" + response);
                    if (response != null) {
                        if (response.contains("error Expired token") || response.contains("token is expired")) {
                            Log.d("emobi.java", " FlujoPL leergruposymiembros -> Error token vencido");
                            JSONObject gaData=new JSONObject();
                            try {
                                gaData.put("idc",id);
                            } catch (JSONException e) {
                            }
                            com.amplitude.api.Amplitude.getInstance().logEvent("emobi.java_leergruposymiembros_Expired_Token", gaData);
                            ObtenerIdTokenYRealizarPostRL(context, id, token, params, origin, this);
                        } else {
                            Log.d("emobi.java", " FlujoPL PosThistorialposiciones  ProcesaRRespuestaHistorialposiciones LLAMO");
                            // This path stores groups and members directly; no StringPair for
                            // leergruposymiembros is posted on this route.
                            processGroupMembersResponse(context, response);
                        }
                    }
                }
            }
        };
        return finRefresco;

    }

    /**
     * Queues a POST on the shared queue from FcmSender with the caller's listener, which alone
     * sees successful bodies; nothing is posted to EventBus on success. On error the failure is
     * classified, published as StringPair(origin, text) and, except one ServerError case, sent to
     * analytics. The parameters are built later in getParams, on Volley's thread, from params plus
     * token, version and tokenfcm.
     */
    public void postWithRetry(final Context context, final String token, final String id, final String url, final Map<String, String> params, final String origin, Response.Listener<String> listener) {

        // The one shared queue, so no dispatcher threads are started per call.
        RequestQueue queue = FcmSender.getRequestQueue(context);
        // Request a string response from the provided URL.
        StringRequest jsonObjReq = new StringRequest(
                Request.Method.POST,
                url,
                listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String nombreErrorVolley = "sinDetalle";
                        // In Volley NoConnectionError is a subclass of NetworkError, so it is
                        // tested in this first branch; in the else chain it would be labelled
                        // NetworkError.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            if (error instanceof TimeoutError) {
                                nombreErrorVolley = "TimeoutError" + "->" + error.getMessage();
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
                        // With no error message the text reads, for example, 'error volley :
                        // TimeoutError->null : ' followed by error.toString(); subscribers get it
                        // under the request's origin.
                        String respuesta = "error volley : " + nombreErrorVolley + " : " + error.toString();
                        StringPair stringPair = new StringPair(origin, respuesta);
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
                            com.amplitude.api.Amplitude.getInstance().logEvent("emobi.java_PostErrorListener", gaData);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params2 = new HashMap<String, String>();
                // params2 is made to point at the caller's map, so token, version and tokenfcm are
                // written into that map itself and stay there after the request. The freshly built
                // HashMap is discarded.
                params2 = params;
                params2.put("token", token);

                PreferencesStore preferencesStore = new PreferencesStore();

                // The app version is cached under 'version'. The value 'error' triggers a
                // PackageManager lookup of versionCode, which is then saved for later requests.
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

                // Calls that did not add tokenfcm send 'nd'. A value of 'error' makes this fetch
                // the current FCM token, store it and run updateFcmToken from inside getParams.
                if (!params2.containsKey("tokenfcm")) {
                    params2.put("tokenfcm", "nd");
                } else if (params2.get("tokenfcm").equalsIgnoreCase("error")) {
                    String tokenfcm = FirebaseInstanceId.getInstance().getToken();
                    Log.d("emobi.java", " RealizarPostRL LLAMO desde MyFirebaseInstanceIDService a conNuevoToken db:PL");
                    EmobiApiHelper emobiApiHelper = new EmobiApiHelper();
                    preferencesStore.putComun(context,"tokenfcm", tokenfcm);

                    emobiApiHelper.updateFcmToken(context, "RealizarPostRL");
                }

                return params2;
            }
        };


        // Replaces the shared retryPolicy field each time. The policy object itself is per
        // request, so concurrent posts do not share retry counters.
        jsonObjReq.setRetryPolicy(retryPolicy = new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, (float) 1.0));
        // Responses are not cached, and the queue's whole cache is cleared too. Because this is
        // the shared queue, the clear affects every request using it.
        jsonObjReq.setShouldCache(false);
        queue.getCache().clear();
        // Add the request to the RequestQueue.
        queue.add(jsonObjReq);
    }

    /**
     * Sends one POST on a RequestQueue created for this call alone, with IMMEDIATE priority, and
     * stops that queue when the request finishes. Every body, even null, is first posted to
     * EventBus as StringPair(origin, response), which is how callers of sendRequest get their
     * replies. A body reporting an expired token is then also resent through
     * ObtenerIdTokenYRealizarPost, so subscribers see the expired reply and, later, the retried
     * one.
     */
    public void postWithTokenRefresh(final Context context, final String token, final String userId, final String url, final Map<String, String> params, final String origin) {
        // VolleyLog.DEBUG is a static flag, so this turns on verbose Volley logging for every
        // queue in the process, not just this one.
        VolleyLog.DEBUG = true;

        Log.d("emobi.java", " RealizarPost INICIO finRefresco origen->" + origin + " url:" + url);
        // A new queue starts its own cache and network dispatcher threads; the finished listener
        // at the end stops them.
        final RequestQueue queue = Volley.newRequestQueue(context);
        Response.Listener<String> finRefresco = new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("emobi.java", "RealizarPost  mensajefcm finRefresco onResponse origen:" + origin + " response:" + response);

                StringPair stringPair = new StringPair(origin, response);
                EventBus.getDefault().post(stringPair);

                if (response == null) {
                    Log.d("emobi.java", "FlujoPL jsoni Refrescar RealizarPost Response NULL");
                    JSONObject gaData=new JSONObject();
                    try {
                        gaData.put("idc",userId);
                    } catch (JSONException e) {
                    }
                    com.amplitude.api.Amplitude.getInstance().logEvent("emobi.java_PostResponseNull", gaData);

                } else {
                    Log.d("emobi.java", "FlujoPL jsoni Refrescar userIdDestino EnviarFCMs RealizarPost Response->" + response);
                    if (response != null) {
                        // Both phrases are matched as plain substrings anywhere in the body. Other
                        // bodies, including ones that contain 'error', need nothing more, because
                        // subscribers already got them above.
                        if (response.contains("error Expired token") || response.contains("token is expired")) {
                            Log.d("emobi.java", "FlujoPL jsoni DETECTO!!! -> Error token vencido");
                            JSONObject gaData=new JSONObject();
                            try {
                                gaData.put("idc",userId);
                            } catch (JSONException e) {
                            }
                            com.amplitude.api.Amplitude.getInstance().logEvent("emobi.java_Expired_Token", gaData);
                            ObtenerIdTokenYRealizarPost(context, userId, url, params, origin);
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
                // The else branches set 'sinDetalle', so the local is definitely assigned on every
                // path, as Java requires before the log line reads it. A NoConnectionError first
                // gets 'sinDetalle' from the else and is then relabelled.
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

                // Errors reach subscribers as ordinary StringPairs under the same origin, told
                // apart from replies only by the 'error volley : ' prefix.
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
                    com.amplitude.api.Amplitude.getInstance().logEvent("emobi.java_PostErrorListener", gaData);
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
                // As in postWithRetry, the caller's map itself receives token, version and
                // tokenfcm, and the expired-token resend reuses that map.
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

            @Override
            public Priority getPriority() {
                // IMMEDIATE puts this request ahead of lower-priority ones on its queue. Here the
                // queue holds only this request.
                return Priority.IMMEDIATE;
            }
        };

        jsonObjReq.setRetryPolicy(retryPolicy = new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, (float) 1.0));
        jsonObjReq.setShouldCache(false);
        Log.d("emobi.java", "RealizarPost origen:" + origin + "  queue.add");
        // This queue is new, so clearing its cache affects only this call.
        queue.getCache().clear();
        queue.add(jsonObjReq);

        // The listener is registered after queue.add. It logs each request finishing on this
        // queue, which here is only this one, then stops the queue's threads.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<StringRequest>() {
            @Override
            public void onRequestFinished(Request<StringRequest> request) {
                Log.d("emobi.java", "RealizarPost origen:" + origin + "  onRequestFinished");
                // stop() ends the queue's threads after its first finished request; a later add to
                // this queue would not be processed.
                queue.stop();
            }
        });
    }

    /**
     * Applies an FCM place-created message. It shows a notification if enabled, stores an event,
     * and saves the place's group, latitude, longitude, name and radius with persist set. Alerts
     * are set to 'no' only if no choice was stored before. It then saves ul and posts lugarAlta
     * and GeofencesAlta. creador is the sender's id used for the name and event, and ul must be
     * present.
     */
    public void onGeofenceCreated(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt100 LLEGA NUEVO LUGAR:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        // The sender's name comes from the local member store, so an unknown creator shows
        // whatever getName returns for an id it does not hold.
        String nombreRemitente = preferencesStore.getName( context, remoteMessage.getData().get("creador"));
        String titulo = context.getString(R.string.nueva_geovalla) + ":" + remoteMessage.getData().get("nombre");
        String mensaje = nombreRemitente +" "+context.getString(R.string.creo_geovalla);
        // Dispara notificacion

        showDefaultNotificationIfEnabled(context,titulo, mensaje);

        String mensajeTimestamp = String.valueOf(new Date().getTime());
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

        // 'error' means no alert choice was stored for this place yet; an existing 'si' or 'no' is
        // kept.
        String alertasYaDebo = geofenceRestService.getAlertasHabilitadas(context, idLugar);
        if (alertasYaDebo.equalsIgnoreCase("error")) {
            geofenceRestService.setAlertasHabilitadas(context, idLugar, "no", persistir);
        }
        // ul from the message becomes the local value that analyzeClaim compares with the claim's
        // ul.
        preferencesStore.putComun(context,"ul", remoteMessage.getData().get("ul").toString());
        StringPair stringPair = new StringPair("lugarAlta", idLugar);
        EventBus.getDefault().post(stringPair);
        StringPair stringPairUserInterfazCambios = new StringPair("GeofencesAlta", idLugar);
        EventBus.getDefault().post(stringPairUserInterfazCambios);

    }

    /**
     * Applies an FCM place-updated message. Stored latitude, longitude, name and radius are
     * compared with the message, ignoring case, and any difference raises a notification and an
     * event. The new values are then stored whether or not they changed. Alerts become 'si' when
     * the alertas text contains this user's id and 'no' otherwise; without alertas the flag is
     * left as is.
     */
    public void onGeofenceUpdated(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt110 lugarUpdate LLEGA update LUGAR:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        String nombreRemitente = preferencesStore.getName(context, remoteMessage.getData().get("rte"));
        GeofenceManager geofenceRestService = new GeofenceManager();
        String idLugar = remoteMessage.getData().get("idlugar");
        Boolean mensajeIr = false;
        String latitud = geofenceRestService.getLatitud(context, idLugar);
        String longitud = geofenceRestService.getLongitud(context, idLugar);
        String nombre = geofenceRestService.getNombre(context, idLugar);
        String radio = geofenceRestService.getRadio(context, idLugar);

        // This is a text comparison: '10.5' and '10.50' count as a change although the numbers are
        // equal.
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
            // The event's group comes from the stored place, since the message's own group key is
            // not read in this handler.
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
        if(alertas!=null){
            // A substring test on the subscriber text; the user id only has to appear somewhere in
            // it.
            if (alertas.contains(UserPrefs.getInstance().getUserId(context))) {
                Log.d("emobi.java", "lugarUpdate ALERTA SI");
                geofenceRestService.setAlertasHabilitadas(context, idLugar, "si", persistir);
            } else {
                Log.d("emobi.java", "lugarUpdate ALERTA NO");
                geofenceRestService.setAlertasHabilitadas(context, idLugar, "no", persistir);
            }
        }
        // Also called when alertas is null, in which case null is passed as the subscriber list.
        geofenceRestService.setAlertasSuscriptos(context, idLugar ,alertas,persistir);
        preferencesStore.putComun(context,"ul", remoteMessage.getData().get("ul").toString());
        StringPair stringPair = new StringPair("lugarUpdate", idLugar);
        EventBus.getDefault().post(stringPair);
        StringPair stringPairUserInterfazCambios = new StringPair("GeofencesAlta", idLugar);
        EventBus.getDefault().post(stringPairUserInterfazCambios);
    }

    /**
     * Applies an FCM place-deleted message. The notification title and the event use the place's
     * stored name and group, read before its files are deleted. Then every shared_prefs file of
     * the place is removed, ul is saved and lugarDelete is posted.
     */
    public void onGeofenceDeleted(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt120 LLEGA delete LUGAR:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
        String nombreRemitente = preferencesStore.getName(context, remoteMessage.getData().get("rte"));
        GeofenceManager geofenceRestService = new GeofenceManager();
        String idLugar = remoteMessage.getData().get("idlugar");
        String mensaje = nombreRemitente +" "+ context.getString(R.string.borro_geovalla);
        // Dispara notificacion

        String titulo = context.getString(R.string.borro_geovalla) + ": " + geofenceRestService.getNombre(context, idLugar);

        // The title was built from the stored name before the files below are deleted.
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
        File dir = new File(context.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listFile = dir.listFiles();
        // The place's own shared_prefs files, "lugar_" plus the id and its extension (.xml or
        // .bak), are deleted, which removes all stored fields of this place.
        for (File fichero : listFile) {
            // The dot after the id keeps ids apart: for place 4, 'lugar_4.xml' matches while
            // 'lugar_45.xml' does not.
            if (fichero.getName().startsWith("lugar_" + idLugar + ".")) {
                Log.d("emobi.java", "FlujoPL BORRAR Lugar geovalla PL delete  --------------------->" + fichero.getName());
                fichero.delete();
            }
        }
        preferencesStore.putComun(context,"ul", remoteMessage.getData().get("ul").toString());
        StringPair stringPair = new StringPair("lugarDelete", idLugar);
        EventBus.getDefault().post(stringPair);
    }

    /**
     * Applies an FCM member-update message, storing avatar, photo url, name, email and FCM token
     * for uid, plus the new um. The token arrives under 'tn' here, while handleNewMemberMessage
     * reads 'tokenfcm'. Every key must be present, because toString is called on each value.
     */
    public void onMemberUpdate(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt15 UPDATE MIEMBRO RX:" + remoteMessage.getData().toString());

        PreferencesStore preferencesStore = new PreferencesStore();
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

    /**
     * Handles a posthistorialbajar reply, for origin PosThitorialBajar only. If the reply has a
     * posiciones field, the whole body goes to PositionTracker.parseDownloadedBatch; otherwise the
     * server's error is logged. The return value is 'mal' when the body is not JSON and 'error' in
     * every other case, including a successful parse.
     */
    public String downloadPositionHistory(final Context context, String responsePostGeneral, String origen) {
        Log.d("emobi.java", "LocatorPL RecibiRPosThitorialBajar INICIO PosThitorialBajar message->" + responsePostGeneral);

        Log.d("emobi.java", "LocatorPL RecibiRPosThitorialBajar INICIO PosThitorialBajar origen->" + origen);

        String resultado = "error";
        if (origen.equalsIgnoreCase("PosThitorialBajar")) {
            try {
                // Obtienes el JSON desde el servicio
                JSONObject jsoni = new JSONObject(responsePostGeneral);
                // The field is only probed for presence; parseDownloadedBatch gets the full
                // original body, not this extracted text.
                String texto = extractObjectFromJson(jsoni, "posiciones");
                Log.d("emobi.java", "LocatorPL  PosThitorialBajar RecibiRPosThitorialBajar posiciones->" + texto);
                if (texto.equalsIgnoreCase("error")) {
                    Log.d("emobi.java", "LocatorPL  PosThitorialBajar RecibiRPosThitorialBajar ERROR RECIBIDO->" + extractObjectFromJson(jsoni, "error"));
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

    /**
     * tokensMal from the message is passed as is. A missing key hands null to
     * handleAppUninstalled, whose equalsIgnoreCase call then throws NullPointerException.
     */
    public void handleBadTokens(Context context, com.google.firebase.messaging.RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt20 tokens MAL inicio");
        String tokensBad = remoteMessage.getData().get("tokensMal");
        handleAppUninstalled(context, tokensBad);
    }

    // ---- from EmobiApiHelper.4.java ----


    public String removeMember(Context context, String data, String serviceName) {

        // Handles a borrarmiembro reply to leaveGroup's member removal. It returns 'ok' after
        // removing the member locally, storing um and posting two events. Codes 1 and 2 give
        // 'error1' and 'error2', and invalid JSON gives 'error9'. Anything else returns 'na':
        // other codes, a code '0' reply missing grupo or miembroborrado, or another service name.
        String resultadoServicio = "na";

        if (serviceName.equalsIgnoreCase("borrarmiembro")) {

            try {

                JSONObject response = new JSONObject(data.toString());

                String error = extractObjectFromJson(response, "error");

                //CASO OK
                if (error.equalsIgnoreCase("0")) {

                    String grupoIdieliminado = extractObjectFromJson(response, "grupo");
                    String miembroIdieliminado = extractObjectFromJson(response, "miembroborrado");
                    String um = extractObjectFromJson(response, "um");

                    if (
                            (!grupoIdieliminado.equalsIgnoreCase("error")) &&
                                    (!miembroIdieliminado.equalsIgnoreCase("error"))) {

                        GroupStore groupStore = new GroupStore();

                        //Borramos el miembro localmente
                        groupStore.removeMember(context, grupoIdieliminado, miembroIdieliminado, false);

                        resultadoServicio = "ok";

                        //Guardo al UM
                        PreferencesStore preferencesStore = new PreferencesStore();
                        // um from the reply keeps the local member counter equal to the server's,
                        // which analyzeClaim compares with the claim.
                        preferencesStore.putComun(context, "um", um);

                        //Notificamos por el event bus
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", miembroIdieliminado));
                        // The value 'borrarmiembro' tells refrescarTodo subscribers which
                        // operation caused the refresh.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("refrescarTodo", "borrarmiembro"));

                    }

                }

                if (error.equalsIgnoreCase("1")) {
                    resultadoServicio = "error1";
                }

                if (error.equalsIgnoreCase("2")) {
                    resultadoServicio = "error2";
                }

            } catch (JSONException e) {
                resultadoServicio = "error9";
                e.printStackTrace();
            }

        }

        return resultadoServicio;

    }

    /**
     * Stores and announces an incoming chat message from FCM. The data field is JSON with text and
     * tsmms, plus an optional imageurl, or an audiourl with audiotime. A message whose text cannot
     * be read is dropped, leaving only log lines. Otherwise the unread counter grows, a two-member
     * room gets an ack, and the message is saved as image, audio or text. A notification is raised
     * unless the room is open on screen, and nuevoMensaje is posted.
     */
    public void handleNewMessage(Context contexto, com.google.firebase.messaging.RemoteMessage msgRX) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt200 LLEGA Mensaje RX:" + msgRX.getData().toString());
        PreferencesStore preferencesStore = new PreferencesStore();

        // rte, data, sala and idmensaje must all be present. Each value is cast and toString is
        // called on it, so a missing key throws NullPointerException before any parsing.
        String aliasRemitente = ((String) msgRX.getData().get("rte")).toString(); //lo uso para ponerle un avatar
        String dataMsg = ((String) msgRX.getData().get("data")).toString();
        String nroSala = ((String) msgRX.getData().get("sala")).toString();

        String unNroConMayorFrac = ((String) msgRX.getData().get("idmensaje")).toString();
        String strSingleMessageId = unNroConMayorFrac;

        Log.d("emobi.java", "FlujoPL xFCMplt200 id:" + strSingleMessageId);

        //datos de texto
        String strSingleMessage = "error";
        // 'error' marks fields not read; the later branches test against it.
        String singleMessageDispatchedTimestampMms = "error";

        //datos de imagen
        Integer audioTimeInt = -1;
        String strImageUrl = "error";
        String strVoiceUrl = "error";

        String extra = "texto";

        try {

            JSONObject jsonObject = new JSONObject(dataMsg);

            // text is read first, so a body without it throws before any image or audio field is
            // examined. Every field then keeps its 'error' default, which drops the message below.
            strSingleMessage = jsonObject.get("text").toString();

            Log.d("emobi.java", "FlujoPL xFCMplt200 text:" + strSingleMessage);

            singleMessageDispatchedTimestampMms = jsonObject.get("tsmms").toString();

            Log.d("emobi.java", "FlujoPL xFCMplt200 tsmms:" + singleMessageDispatchedTimestampMms);

            // An empty imageurl counts as absent. A present one bumps the mensajesImagenesIn
            // counter that respondSondeoPl reports.
            if (jsonObject.has("imageurl") && (!jsonObject.get("imageurl").toString().equalsIgnoreCase(""))) {

                preferencesStore.addComunInt(contexto, "mensajesImagenesIn", 1);

                strImageUrl = jsonObject.get("imageurl").toString();

                Log.d("emobi.java", "FlujoPL xFCMplt200 imageurl:" + strImageUrl);

                extra = contexto.getString(R.string.Photo);

            }

            if (jsonObject.has("audiourl") && (!jsonObject.get("audiourl").toString().equalsIgnoreCase(""))) {

                preferencesStore.addComunInt(contexto, "mensajesAudioIn", 1);

                strVoiceUrl = jsonObject.get("audiourl").toString();
                Log.d("emobi.java", "FlujoPL xFCMplt200 audiourl:" + strVoiceUrl);

                // audiotime must be a JSON integer. A string or a decimal raises
                // ClassCastException, which the JSONException handler does not catch.
                audioTimeInt = (Integer) jsonObject.get("audiotime");
                Log.d("emobi.java", "FlujoPL xFCMplt200 audiotime:" + audioTimeInt);

                // If both image and audio are present the audio label wins, since it is set last.
                extra = contexto.getString(R.string.Voice_message);

            }

        } catch (JSONException e) {
            Log.d("emobi.java", "FlujoPL xFCMplt200 JSONException!!!!!!!!!!!!!!!!->" + e.getMessage());
            e.printStackTrace();
        }

        //Recibi notificacion!
        if (!strSingleMessage.equalsIgnoreCase("error")) {

            Log.d("emobi.java", "FlujoPL xFCMplt200 " + contexto.getString(R.string.mensaje_de) + ":" + preferencesStore.getName(contexto, aliasRemitente));

            Boolean estoyEnLaActivity = false;

            String salaActiva = preferencesStore.getSalaActiva(contexto);

            //Si estoy en messages disparo como si tuviera el visto
            if (salaActiva.equalsIgnoreCase(nroSala)) {

                // The message counts as seen only when its room is the active room and
                // MessagesActivity is flagged as open. Then no notification is shown, but the
                // counters, ack and storage still happen.
                if (preferencesStore.getComun(contexto, "MessagesActivityActiva").equalsIgnoreCase("si")) {
                    estoyEnLaActivity = true;
                    Log.d("emobi.java", "FlujoPL xFCMplt200 MessagesActivityActiva es SI!!!!!!");
                }
            } else {
                Log.d("emobi.java", "FlujoPL xFCMplt200 MessagesActivityActiva DISTINTA SALA NOTIFICAR!");
            }

            //Guardo contadores, no agraga el enviado solo el recibido
            preferencesStore.addComunInt(contexto, "mensajesNoLeidos_" + nroSala + "_int", 1);

            //ENVIO ACK!
            MessageStore messageStore = new MessageStore();
            // Delivery acks are only sent in rooms with exactly two members; in larger rooms the
            // sender gets none from here.
            if (messageStore.isTwoMemberRoom(contexto, nroSala)) {
                Log.d("emobi.java", "FlujoPL xFCMplt200 SI envio ACK SALA o GRUPO de 2 miembros");

                // The ack is addressed with the sender's stored FCM token, sent as t.
                String tokenDestinatario = preferencesStore.getTokenFCM(contexto, aliasRemitente);
                //enviar el ack!
                postMessageAck(contexto, nroSala, strSingleMessageId, tokenDestinatario);
            } else {
                Log.d("emobi.java", "FlujoPL xFCMplt200 NO envio ACK SALA o GRUPO de MAS DE 2 miembros");
            }

            String nombreRemitente = preferencesStore.getName(contexto, aliasRemitente);
            String avatarRemitente = preferencesStore.getAvatar(contexto, aliasRemitente);
            PlaceItem remitente = new PlaceItem(aliasRemitente, nombreRemitente, avatarRemitente, true);

            long stmsLong;
            try {
                // An unparseable tsmms falls back to 0, which dates the message at the epoch
                // start, while the original text is still used as its id.
                stmsLong = Long.parseLong(singleMessageDispatchedTimestampMms);
                Log.d("emobi.java", "FlujoPL xFCMplt200 tsmms OK->" + stmsLong);
            } catch (NumberFormatException e) {
                stmsLong = 0;
                System.out.println("FlujoPL xFCMplt200 tsmms NumberFormatException: " + e.getMessage());
            }

            Date fecha200tsMMS = new Date(stmsLong);
            // The message is modelled as a LocationReading whose id is the tsmms text, so the
            // sender's timestamp doubles as the local message key.
            LocationReading MsgIn = new LocationReading(singleMessageDispatchedTimestampMms, remitente, strSingleMessage, fecha200tsMMS);
            Boolean esSoloTexto = true;

            // An image part and an audio part are both saved if both are present; esSoloTexto
            // stays true only when neither is.
            if (!strImageUrl.equalsIgnoreCase("error")) {
                Log.d("emobi.java", "FlujoPL xFCMplt200 imageurl:" + strImageUrl);
                MsgIn.setThumbnail(new LocationReading.Thumbnail(strImageUrl));
                messageStore.saveImageMessage(contexto, nroSala, MsgIn, strImageUrl);
                esSoloTexto = false;
            }

            if (!strVoiceUrl.equalsIgnoreCase("error")) {
                Log.d("emobi.java", "FlujoPL xFCMplt200 audiourl:" + strVoiceUrl);
                MsgIn.setMarker((new LocationReading.Marker(strVoiceUrl, audioTimeInt)));
                messageStore.saveAudioMessage(contexto, nroSala, MsgIn, strVoiceUrl, audioTimeInt);
                esSoloTexto = false;
            }

            //agrego el texto a la BD!
            if (esSoloTexto) {

                preferencesStore.addComunInt(contexto, "mensajesTextoIn", 1);
                Log.d("emobi.java", "FlujoPL xFCMplt200 es solo texto:" + strSingleMessage);

                messageStore.saveTextMessage(contexto, nroSala, MsgIn);

            }
            Log.d("emobi.java", "FlujoPL xFCMplt200 MENSAJE GUARDADO id:" + MsgIn.getId());

            Log.d("emobi.java", "FlujoPL xFCMplt200 MENSAJE GUARDADO id:" + MsgIn.getId());

            if (!estoyEnLaActivity) {
                // The message id, room, kind label, sender, text and audio length go to
                // notifyChatMessage in this order.
                notifyChatMessage(contexto, strSingleMessageId, nroSala, extra, aliasRemitente, strSingleMessage, audioTimeInt);
            } else {
                Log.d("emobi.java", "FlujoPL xFCMplt200 NO DISPARO NOTIFICACION MessagesActivityActiva@SP:" + preferencesStore.getComun(contexto, "MessagesActivityActiva"));
            }

            // Posted even when no notification was shown, with the value 'tsmms#room', for example
            // '1700#ab12'.
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("nuevoMensaje", singleMessageDispatchedTimestampMms + "#" + nroSala));

        }

    }

    /**
     * Parses a leergruposymiembros reply and returns a status. Error '0' with a grupos object
     * returns the result of processGroupsAndMembers, 'ok' or 'mal'. Error '13' means the user has
     * no groups: it shows a toast and returns 'ok'. Error '1' returns 'mal' and other codes return
     * 'error'. A missing or unreadable grupos, or invalid JSON, returns 'mal', and another service
     * name returns 'error'.
     */
    public String parseGroupsAndMembers(Context context, String data, String serviceName){

        Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal LocatorPL respuesta leergruposymiembros message->" + data);
        Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal LocatorPL respuesta leergruposymiembros origen->" + serviceName);

        String resultadoServicio = "error";
        String resultadoGrupos = "mal";

        if (serviceName.equalsIgnoreCase("leergruposymiembros")) {

            try {
                JSONObject jsonObject = new JSONObject(data);
                String errorPLvuelveGruposdeLecturaOk = extractObjectFromJson(jsonObject, "error");

                Log.d("emobi.java", "RecibiRleergruposymiembros  CodigoPersonal  LocatorPL leergruposymiembros error:" + errorPLvuelveGruposdeLecturaOk);

                //Si no es OK salgo!
                if (!errorPLvuelveGruposdeLecturaOk.equalsIgnoreCase("0")) {

                    Log.d("emobi.java", "FlujoPL respuesta leergruposymiembros error->" + errorPLvuelveGruposdeLecturaOk);

                    if (errorPLvuelveGruposdeLecturaOk.equalsIgnoreCase("1")) {
                        resultadoServicio = "mal";
                    }

                    //CASO: GRUPOS NO TIENE
                    if (errorPLvuelveGruposdeLecturaOk.equalsIgnoreCase("13")) {

                        es.dmoral.toasty.Toasty.info(
                                context,
                                context.getString(R.string.no_group),
                                1,
                                true
                        ).show();
                        resultadoServicio = "ok";

                    }

                    // The early return skips the store update, so on any error the local groups,
                    // members and pending claim counters stay as they were.
                    return resultadoServicio;

                }

                //Parseo cada uno de los nodos:
                String grupos = extractObjectFromJson(jsonObject, "grupos");

                Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal LocatorPL leergruposymiembros grupos:" + grupos);

                if (!grupos.equalsIgnoreCase("error")) {

                    try {

                        // grupos arrives as the text of a JSON object keyed by group id and is
                        // parsed again into its own object.
                        JSONObject jsonObjectGroups = new JSONObject(grupos);

                        resultadoGrupos = processGroupsAndMembers(context , jsonObjectGroups);

                    } catch (JSONException e) {
                        Log.d("emobi.java", "LocatorPL leergruposymiembros e: " + e.toString());
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e) {

                Log.d("emobi.java", "LocatorPL CodigoPersonal leergruposymiembros e: " + e.toString());
                e.printStackTrace();

            }

            resultadoServicio = resultadoGrupos;

        }

        return resultadoServicio;

    }

    /**
     * Applies an FCM delivery ack for one message, looked up by room and id; a missing message is
     * ignored. Only a message in state '50' or '100' moves to '150', is saved again through the
     * method for its kind, and is announced with ackMensaje 'id#room'. Other states, such as
     * '200', are left as they are.
     */
    public void handleMessageAck(Context contexto, com.google.firebase.messaging.RemoteMessage msgRX) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt215 LLEGA Mensaje RX:" + msgRX.getData().toString());

        String aliasRemitente = ((String) msgRX.getData().get("rte")).toString();
        String messageId = ((String) msgRX.getData().get("idmensaje")).toString();
        String nroSala = ((String) msgRX.getData().get("sala")).toString();

        String strSingleMessageId = messageId;

        Log.d("emobi.java", "FlujoPL xFCMplt215 ACK MENSAJE id:" + strSingleMessageId);
        Log.d("emobi.java", "FlujoPL xFCMplt215 ACK MENSAJE sala:" + nroSala);

        //ACA se hace todo el laburo de actualizarlo!
        MessageStore messageStore = new MessageStore();
        LocationReading leom = messageStore.findMessage(contexto, nroSala, messageId);

        if (leom == null) {
            return;
        }

        // The delivery state is kept in the message's accuracy field.
        String estado = leom.getAccuracy();
        if (estado.equalsIgnoreCase("50") || estado.equalsIgnoreCase("100")) {

            Log.d("emobi.java", "xFCMplt215 postmensajegrupo actualizo a estado 150:");
            leom.setAccuracy("150");

            String txtMessage = leom.getText();
            Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom text->" + txtMessage);

            String imageUrl = leom.getImageUrl();
            Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom imageUrl->" + imageUrl);

            Boolean esImagen = false;
            // A message counts as image when it has an image url and as voice when it has a
            // marker. If it has both, it is saved twice, once per kind.
            if (leom.getImageUrl() == null) {
            } else {
                esImagen = true;
            }

            Boolean esVoice = false;
            if (leom.getMarker() == null) {
                Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom voiceUrl->NULL");
            } else {
                esVoice = true;
                Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom voiceUrl->" + leom.getMarker().getLabel());
            }

            if (esVoice) {
                Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom ES AUDIO");
                messageStore.saveAudioMessage(contexto, nroSala, leom, leom.getMarker().getLabel(), leom.getMarker().getCount());
            }

            if (esImagen) {
                Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom ES IMAGEN");
                messageStore.saveImageMessage(contexto, nroSala, leom, leom.getImageUrl());
            }

            //agrego el texto a la BD!
            if (!esVoice && !esImagen) {
                Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom ES TEXTO");
                messageStore.saveTextMessage(contexto, nroSala, leom);
            }

            //se avisa por el event bus que el mensaje cambio de estado
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("ackMensaje", strSingleMessageId + "#" + nroSala));

        }

    }

    /**
     * Parses a refrescogrupo reply. Each entry of miembros stores the member's classification and
     * last event (type, time, latitude, longitude, last update) and stamps now as last read. An
     * entry of event type '300' is also fed to handleRefreshResponse as a position reply. The
     * error code then sets the result: 'ok', 'error1' to 'error3', 'error0' for a missing code,
     * 'na' otherwise, and 'error9' if the JSON fails. A reply without miembros returns 'na' at
     * once, before the code is read.
     */
    public String refreshGroup(Context context, String data, String serviceName){

        String resultadoServicio = "na";

        if (serviceName.equalsIgnoreCase("refrescogrupo")) {

            try {

                JSONObject refrescoResponse = new JSONObject(data.toString());
                Log.d("emobi.java", "refrescogrupo DebugRefresco Rta al POST json.toString(): " + refrescoResponse.toString());

                //Parseo cada uno de los nodos:
                String miembrox = extractObjectFromJson(refrescoResponse, "miembros");
                Log.d("emobi.java", "refrescogrupo miembrox : " + miembrox);

                if (miembrox.equalsIgnoreCase("error")) {
                    return resultadoServicio;
                }

                //PROCESO CADA MIEMBRO DEL GRUPO
                JSONArray jsonArrayMiembroGrupo = new JSONArray(miembrox);

                // A member missing any field throws inside its own try, which skips only the rest
                // of that member; later members are still processed.
                for (Integer j = 0; j < jsonArrayMiembroGrupo.length(); j++) {

                    Log.d("emobi.java", "miembrox ->(" + j + ")" + jsonArrayMiembroGrupo.get(j));

                    try {

                        PreferencesStore preferencesStore = new PreferencesStore();

                        JSONObject jsonObjectMiembroGrupo = new JSONObject(jsonArrayMiembroGrupo.get(j).toString());
                        String idx = jsonObjectMiembroGrupo.get("userid").toString();

                        GroupStore groupStore = new GroupStore();

                        String clasificacion = jsonObjectMiembroGrupo.get("clasificacion").toString();
                        // The same false flag is passed to every store call for this member.
                        Boolean miembroPantallaRecursos = false;

                        //Guardo clasificacion
                        preferencesStore.putClasificacion(context, idx, clasificacion, miembroPantallaRecursos);

                        //Guardo tipo de evento
                        String evento_tipo = jsonObjectMiembroGrupo.get("evento_tipo").toString();
                        preferencesStore.setEventoTipo(context, idx, evento_tipo, miembroPantallaRecursos);

                        //Guardo evento_fecha_hora
                        String evento_fecha_hora = jsonObjectMiembroGrupo.get("evento_fecha_hora").toString();
                        preferencesStore.setEventoFechaHora(context, idx, evento_fecha_hora, miembroPantallaRecursos);

                        //Guardo Latitud
                        String evento_lat = jsonObjectMiembroGrupo.get("evento_lat").toString();
                        preferencesStore.setEventoLat(context, idx, evento_lat, miembroPantallaRecursos);

                        //Guardo Longitud
                        String evento_lon = jsonObjectMiembroGrupo.get("evento_lon").toString();
                        preferencesStore.setEventoLon(context, idx, evento_lon, miembroPantallaRecursos);

                        //Guardo evento_ultima_actualizacion
                        String evento_ultima_actualizacion = jsonObjectMiembroGrupo.get("evento_ultima_actualizacion").toString();
                        preferencesStore.setEventoUltimaActualizacion(context, idx, evento_ultima_actualizacion, miembroPantallaRecursos);

                        //Guardo ultimoAcceso de APP
                        Date currentTime = new Date();

                        // Local device time in yyyy-MM-dd HH:mm:ss, the same format
                        // handleRxMessage uses for these fields.
                        String ultimoAcceso = String.valueOf(
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime.getTime())
                        );

                        preferencesStore.setEventoUltimaLectura(context, idx, ultimoAcceso, miembroPantallaRecursos);

                        //Armo un mensaje de ubicacion con los datos del miembro
                        String msgID = Integer.toString(123);
                        String msgLabel = "Hello World";
                        String msgAction = "SAY_HELLO";
                        String msgTo = "popo@gcm.googleapis.com";

                        // A locally built RemoteMessage lets handleRefreshResponse process this
                        // event like a refresh reply. The recipient, message id and my_ fields are
                        // fixed values that handleRefreshResponse does not read.
                        com.google.firebase.messaging.RemoteMessage.Builder msgGenerado = new com.google.firebase.messaging.RemoteMessage.Builder(msgTo);
                        msgGenerado.setMessageId(msgID);
                        msgGenerado.addData("my_message", msgLabel);
                        msgGenerado.addData("my_action", msgAction);

                        com.google.firebase.messaging.RemoteMessage msgRespuestaLocator = msgGenerado.build();
                        msgRespuestaLocator.getData().put("grupo", groupStore.getActiveGroup(context));
                        msgRespuestaLocator.getData().put("idp", jsonObjectMiembroGrupo.get("evento_fecha_hora").toString());
                        msgRespuestaLocator.getData().put("rte", idx);
                        // Battery '999', an empty accuracy and situation '8' go with the event's
                        // coordinates. handleRefreshResponse stores them as the member's position
                        // but skips the refresh-versus-event analysis it runs for situation '0'.
                        msgRespuestaLocator.getData().put("bat", "999");
                        msgRespuestaLocator.getData().put("lat", jsonObjectMiembroGrupo.get("evento_lat").toString());
                        msgRespuestaLocator.getData().put("lon", jsonObjectMiembroGrupo.get("evento_lon").toString());
                        msgRespuestaLocator.getData().put("acu", "");
                        msgRespuestaLocator.getData().put("sit", "8");

                        // Only event type '300' produces a position reply here; other types are
                        // just stored above.
                        if (jsonObjectMiembroGrupo.get("evento_tipo").toString().equalsIgnoreCase("300")) {
                            handleRefreshResponse(context , msgRespuestaLocator);
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

                String error = extractObjectFromJson(refrescoResponse, "error");
                if (error.equalsIgnoreCase("0")) {

                    // tokenfcmmal lists tokens of uninstalled apps; an empty value skips
                    // handleAppUninstalled.
                    String miembroTokenIdUninstalled = extractObjectFromJson(refrescoResponse, "tokenfcmmal");

                    //SE LO BORRO
                    if (!miembroTokenIdUninstalled.equalsIgnoreCase("")) {
                        handleAppUninstalled(context , miembroTokenIdUninstalled);
                    }

                    resultadoServicio = "ok";

                } else {
                    resultadoServicio = "na";
                }

                // These checks run after the ok/na choice and override it for codes 1, 2, 3 and a
                // missing code.
                if (error.equalsIgnoreCase("1")) {
                    resultadoServicio = "error1";
                }

                if (error.equalsIgnoreCase("2")) {
                    resultadoServicio = "error2";
                }

                if (error.equalsIgnoreCase("3")) {
                    resultadoServicio = "error3";
                }

                if (error.equalsIgnoreCase("error")) {
                    resultadoServicio = "error0";
                }

            } catch (JSONException e) {
                resultadoServicio = "error9";
                e.printStackTrace();
            }

        } else {
            resultadoServicio = "na";
        }

        return resultadoServicio;

    }

    /**
     * Applies an FCM seen notice. Every id in csvidmensajes that exists in the room is set to
     * state '200', whatever its current state, and saved again through the method for its kind.
     * rx230vistoMensajes is posted once, with 'ids#room', if at least one message was found.
     */
    public void handleMessagesSeen(Context contexto, com.google.firebase.messaging.RemoteMessage msgRX) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt215 LLEGA Mensaje RX:" + msgRX.getData().toString());

        String aliasRemitente = ((String) msgRX.getData().get("rte")).toString();
        String strIds = ((String) msgRX.getData().get("csvidmensajes")).toString();
        String nroSala = ((String) msgRX.getData().get("sala")).toString();

        Log.d("emobi.java", "FlujoPL rxFCMplt230 VISTO MENSAJE csvidmensajes:" + strIds);
        Log.d("emobi.java", "FlujoPL rxFCMplt230 VISTO MENSAJE sala:" + nroSala);

        int j = 0;
        MessageStore messageStore = new MessageStore();

        // An empty id list splits into one empty string, which is looked up like any other id.
        for (int i = 0; i < strIds.split(",").length; i++) {

            String idMensajeATratar = strIds.split(",")[i];

            Log.d("emobi.java", "FlujoPL rxFCMplt230 VISTO MENSAJE csvidmensajes: ii=" + i + "-->" + idMensajeATratar);

            //ACA se hace todo el laburo de actualizarlo!
            LocationReading leom = messageStore.findMessage(contexto, nroSala, idMensajeATratar);

            if (leom != null) {

                String estado = leom.getAccuracy();

                Log.d("emobi.java", "rxFCMplt230 postmensajegrupo actualizo a estado 150:");
                // The seen state '200' is set unconditionally, so a message not yet acked also
                // moves straight to seen.
                leom.setAccuracy("200");

                String txtMessage = leom.getText();
                Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom text->" + txtMessage);

                String imageUrl = leom.getImageUrl();
                Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom imageUrl->" + imageUrl);

                Boolean esImagen = false;
                if (leom.getImageUrl() == null) {
                } else {
                    esImagen = true;
                }

                Boolean esVoice = false;
                if (leom.getMarker() == null) {
                    Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom voiceUrl->NULL");
                } else {
                    esVoice = true;
                    Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom voiceUrl->" + leom.getMarker().getLabel());
                }

                if (esVoice) {
                    Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom ES AUDIO");
                    messageStore.saveAudioMessage(contexto, nroSala, leom, leom.getMarker().getLabel(), leom.getMarker().getCount());
                }

                if (esImagen) {
                    Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom ES IMAGEN");
                    messageStore.saveImageMessage(contexto, nroSala, leom, leom.getImageUrl());
                }

                //agrego el texto a la BD!
                if (!esVoice && !esImagen) {
                    Log.d("emobi.java", "rxFCMplt230 postmensajegrupo leom ES TEXTO");
                    messageStore.saveTextMessage(contexto, nroSala, leom);
                }

                // j counts only messages that were found and updated.
                j++;

            }

        }

        //si los msg recibidos (j valida) son mayor a cero
        if (j > 0) {
            //se actualizaron los mensajes a VISTO y se avisa por el event bus
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("rx230vistoMensajes", strIds + "#" + nroSala));
        }

    }

    // ---- from EmobiApiHelper.5.java ----


    /** Send a response heartbeat to the backend (v2). */
    public void sendSondeo(Context context, String idc, String origen) {
        // Builds the v2 sondeo report and posts it with sendRequest under origin responderSondeo.
        // It covers user situation, group, refresh counters, last use, birth date and age, device
        // make and model, SDK and sign-up date. It also sends the battery whitelist state, codes,
        // language, country, versionCode, idc and tipo. Before sending, the days since last use
        // are stored as an Amplitude user property.
        PreferencesStore preferencesStore = new PreferencesStore();
        String basePath = preferencesStore.getComunOrDefault(context, "url_base", "https://locator-server.example");
        String url = basePath + "/api/v2/rxsondeo";

        Map<String, String> params = new HashMap<>();
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        params.put("situacionusuario", sharedPref.getString("SituacionUsuario", "error"));
        params.put("grupo", UserPrefs.getInstance().getUserGroup(context));
        // The counters are read from the LOCATOR SharedPreferences file directly, defaulting to 0.
        params.put("refrescosout", String.valueOf(sharedPref.getInt("refrescosout", 0)));
        int refrescosin = sharedPref.getInt("refrescosin", 0);
        params.put("refrescosin", String.valueOf(refrescosin));

        LocatorDataStore dataStore = new LocatorDataStore();
        String ultimoUso = dataStore.leerComunConDefecto(context, "ultimoUso", "error");
        params.put("ultimouso", ultimoUso);
        if (!ultimoUso.equalsIgnoreCase("error")) {
            Date d = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1;
            try {
                // ultimoUso must be in yyyy-MM-dd form. The gap to now is truncated to whole days,
                // so 3 days and 20 hours reports 3. A date in another format throws
                // ParseException, which skips only the property.
                date1 = formatter.parse(ultimoUso);
                Long diasSinUso = d.getTime() - date1.getTime();

                JSONObject eventTags = new JSONObject();
                try {
                    eventTags.put("diasSinUso", TimeUnit.MILLISECONDS.toDays(diasSinUso));
                } catch (JSONException e) {
                }
                com.amplitude.api.Amplitude.getInstance().setUserProperties(eventTags);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        params.put("nacimientofecha", dataStore.leerComunConDefecto(context, "fechaNacimiento", "error"));
        params.put("edad", dataStore.leerComunConDefecto(context, "edad", "0"));
        params.put("marca", dataStore.leerComun(context, "marca"));
        params.put("modelo", dataStore.leerComun(context, "modelo"));
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sign_up_date", dataStore.leerComunConDefecto(context, "sign_up_date", "error"));

        // whiteListed is computed only when nothing is stored yet; afterwards the stored 'si',
        // 'no' or 'na' is reused, even if the battery settings changed.
        if (dataStore.leerComun(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }
        params.put("whiteListed", dataStore.leerComun(context, "whiteListed"));
        params.put("codigo", sharedPref.getString("ultimoCodigo", "error"));
        params.put("codigo_in", sharedPref.getString("codigoDLguardado", "error"));
        params.put("whiteListedF", dataStore.leerComun(context, "whiteListedF"));
        params.put("enviocodigofecha", dataStore.leerComunConDefecto(context, "enviocodigofecha", "error"));
        params.put("enviocodigoapp", dataStore.leerComunConDefecto(context, "enviocodigoapp", "error"));
        params.put("idioma", Locale.getDefault().getLanguage());
        params.put("pais", getCountryCode(context));
        // -1 is sent when the package cannot be found.
        int vcodeActual = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vcodeActual = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        params.put("version", String.valueOf(vcodeActual));
        params.put("idc", idc);
        params.put("tipo", origen);

        sendRequest(context, idc, url, params, "responderSondeo");
    }

    /**
     * Respond to a PL sondeo: sends usage statistics and counters to the backend (v3).
     */
    public void respondSondeoPl(Context context, String idc) {
        // Builds the v3 sondeo answer and sends it under origin responderSondeopl. It covers
        // refresh counters, last use and last refresh request, device data, whitelist, language,
        // country and idc, plus the message and geofence counters and the minutes since the
        // general alarm last ran. It stamps ultimoSondeoRecibido with now. The days since the last
        // refresh request also become an Amplitude user property.
        Log.d("emobi.java", "FlujoPL ProcesaRRespuestaleergruposymiembros ResponderSondeoPL INICIO");
        PreferencesStore preferencesStore = new PreferencesStore();
        String basePath = preferencesStore.getComunOrDefault(context, "url_base", "https://locator-server.example");
        String url = basePath + "/api/v3/rxsondeopl";

        Map<String, String> params = new HashMap<>();
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        params.put("refrescosout", String.valueOf(sharedPref.getInt("refrescosout", 0)));
        params.put("refrescosin", String.valueOf(sharedPref.getInt("refrescosin", 0)));

        LocatorDataStore dataStore = new LocatorDataStore();
        params.put("ultimouso", dataStore.leerComunConDefecto(context, "ultimoUso", "error"));
        // Here the day count is measured from ultimoPedidoRefrescoRx, which handleRefreshRequest
        // stamps as yyyy-MM-dd, not from ultimoUso as in sendSondeo.
        String ultimoUso = dataStore.leerComunConDefecto(context, "ultimoPedidoRefrescoRx", "error");
        params.put("ultimoPedidoRefrescoRx", ultimoUso);
        if (!ultimoUso.equalsIgnoreCase("error")) {
            Date d = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1;
            try {
                date1 = formatter.parse(ultimoUso);
                Log.d("emobi.java", "diasSinUso uu:" + ultimoUso + "  " + date1.getTime());
                Long diasSinUso = d.getTime() - date1.getTime();
                // The successive integer divisions truncate, so a difference of 1.9 days reports
                // 1.
                Long seconds = diasSinUso / 1000;
                Long minutes = seconds / 60;
                Long hours = minutes / 60;
                Long days = hours / 24;
                Log.d("emobi.java", "diasSinUso dif:" + diasSinUso + "  dsu:" + Math.round(days));
                JSONObject eventTags = new JSONObject();
                try {
                    eventTags.put("diasSinUso", Math.round(days));
                } catch (JSONException e) {
                }
                com.amplitude.api.Amplitude.getInstance().setUserProperties(eventTags);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        params.put("marca", dataStore.leerComun(context, "marca"));
        params.put("modelo", dataStore.leerComun(context, "modelo"));
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        if (dataStore.leerComun(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }
        params.put("whiteListed", dataStore.leerComun(context, "whiteListed"));
        params.put("whiteListedF", dataStore.leerComun(context, "whiteListedF"));
        params.put("idioma", Locale.getDefault().getLanguage());
        params.put("pais", getCountryCode(context));
        params.put("idc", idc);

        // Message and usage counters
        params.put("mensajesImagenesIn", String.valueOf(preferencesStore.getComunInt(context, "mensajesImagenesIn")));
        // The counters incremented by the message and alert handlers are sent as running totals;
        // nothing here resets them.
        params.put("mensajesAudioIn", String.valueOf(preferencesStore.getComunInt(context, "mensajesAudioIn")));
        params.put("mensajesTextoIn", String.valueOf(preferencesStore.getComunInt(context, "mensajesTextoIn")));
        params.put("mensajesAudioOut", String.valueOf(preferencesStore.getComunInt(context, "mensajesAudioOut")));
        params.put("mensajesImagenesOut", String.valueOf(preferencesStore.getComunInt(context, "mensajesImagenesOut")));
        params.put("mensajesTextoOut", String.valueOf(preferencesStore.getComunInt(context, "mensajesTextoOut")));
        params.put("historialOut", String.valueOf(preferencesStore.getComunInt(context, "historialOut")));
        // The outgoing names carry an 'AIn' suffix while the stored keys do not, so
        // geovalla_ingreso is sent as geovalla_ingresoAIn.
        params.put("geovalla_ingresoAIn", String.valueOf(preferencesStore.getComunInt(context, "geovalla_ingreso")));
        params.put("geovalla_estacionoAIn", String.valueOf(preferencesStore.getComunInt(context, "geovalla_estaciono")));
        params.put("geovalla_salioAIn", String.valueOf(preferencesStore.getComunInt(context, "geovalla_salio")));
        long ultimoAlarm = -1;
        // A missing or non-numeric timestamp leaves -1. scheduleGeneralAlarm writes this key in
        // milliseconds.
        try { ultimoAlarm = Long.parseLong(dataStore.leerComun(context, "ultimo_onalarmreceivegeneral")); } catch (NumberFormatException ignored) {}
        Long ahoraLong = new Date().getTime();
        if (ultimoAlarm == -1) {
            params.put("ultimo_alarm", "-1");
        } else {
            Long diff = ahoraLong - ultimoAlarm;
            // Minutes since the last general alarm, truncated: 150000 ms gives 2. The stored event
            // fields are sent only in this case.
            params.put("ultimo_alarm", String.valueOf(diff / 1000 / 60));
            params.put("evento_lat", preferencesStore.getComun(context, "evento_lat"));
            params.put("evento_lon", preferencesStore.getComun(context, "evento_lon"));
            params.put("evento_fecha_hora", preferencesStore.getComun(context, "evento_fecha_hora"));
            params.put("evento_tipo", preferencesStore.getComun(context, "evento_tipo"));
        }
        // Stamped before the send is queued, so it records when the probe was handled, even if the
        // post later fails.
        preferencesStore.putComunLong(context, "ultimoSondeoRecibido", ahoraLong);
        sendRequest(context, idc, url, params, "responderSondeopl");
    }

    /** Group member deleted: update group state and show notification. */
    public void handleMemberRemoved(Context context, RemoteMessage remoteMessage) {
        // Applies an FCM member-removed message. The member is removed from the group, um is
        // stored, and a notification and an event are shown. If the sender rte is still listed in
        // the group and the removed member is this user, the group is deleted locally and another
        // group, or none, becomes active. rte, grupo, miembroborrado and um must be present.
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt30 BAJA MIEMBRO RX:" + remoteMessage.getData().toString());
        String rte = remoteMessage.getData().get("rte").toString();
        String grupo = remoteMessage.getData().get("grupo").toString();
        String miembroBorrado = remoteMessage.getData().get("miembroborrado").toString();
        String um = remoteMessage.getData().get("um").toString();

        GroupStore groupStore = new GroupStore();
        // The removal comes first, so the membership test below runs on the list without the
        // removed member.
        groupStore.removeMember(context, grupo, miembroBorrado, false);

        PreferencesStore preferencesStore = new PreferencesStore();
        preferencesStore.putComun(context, "um", um);

        // The name is read from the member store, which this method does not touch.
        String name_member = preferencesStore.getName(context, miembroBorrado);
        showDefaultNotificationIfEnabled(context, name_member, context.getString(R.string.has_been_deleted_from_group));
        Long timestamp_Long = new Date().getTime();
        String timestamp = String.valueOf(timestamp_Long);
        showNewMemberNotification(context, name_member, context.getString(R.string.has_been_deleted_from_group), timestamp, grupo, miembroBorrado);

        // Membership is tested on the member list text, and the group is only dropped when the
        // sender is still in it.
        if (groupStore.getMembers(context, grupo).contains(rte)) {
            if (UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(miembroBorrado)) {
                groupStore.deleteGroup(context, grupo);
                String gruposString = groupStore.listGroups(context);
                // "error" from listGroups means no groups are left, so the group list and the
                // active group are cleared and listeners get an empty group id.
                if (gruposString.equalsIgnoreCase("error")) {
                    preferencesStore.putComun(context, "lg", "error");
                    preferencesStore.putComun(context, "grupoActivo", "error");
                    EventBus.getDefault().post(new StringPair("cambioGrupoActivo", ""));
                } else {
                    // Otherwise the first remaining group becomes active and lg is rewritten from
                    // GroupStore's list, so '8,15' makes 8 active.
                    GroupStore groupStore2 = new GroupStore();
                    groupStore2.getGroupName(context, grupo);
                    groupStore2.deleteGroup(context, grupo);
                    String gruposRestantes = groupStore2.listGroups(context);
                    if (gruposRestantes.split(",").length == 0) {
                        groupStore2.setActiveGroup(context, "error");
                    } else {
                        groupStore2.setActiveGroup(context, gruposRestantes.split(",")[0]);
                        preferencesStore.putComun(context, "lg", gruposRestantes);
                    }
                    // cambioGrupoActivo carries the first id of the list, and refrescarTodo and
                    // operacionConMiembroRealizadaLocalmente follow. In the no-groups branch only
                    // the cambioGrupoActivo event is posted.
                    EventBus.getDefault().post(new StringPair("cambioGrupoActivo", gruposString.split(",")[0]));
                    EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
                    EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", miembroBorrado));
                }
            }
        }
    }

    /** Event FCM ("300"/"310"/"110"/"120"/"130"/"210"): update event state and show notification. */
    public void handleRxMessage(Context context, RemoteMessage remoteMessage) {
        // Applies an FCM event message. tipo selects the case, and valor1, valor2 and valor3
        // change meaning with it. '300' and '310' store the sender's event, with valor1 and valor2
        // as latitude and longitude and valor3 as the server time. For a sender in the active
        // group they also replay it as a refresh reply, and '300' notifies the end of a trip.
        // '110', '120' and '130' announce entering, stopping in or leaving place valor1 if its
        // alerts are on. '210' reports low battery with valor2 as the percentage.
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt300 LLEGA Mensaje RX:" + remoteMessage.getData().toString());
        String rte = remoteMessage.getData().get("rte").toString();
        String grupo = remoteMessage.getData().get("grupo").toString();
        String situacion_Erronea_En_Data = remoteMessage.getData().get("tipo").toString();
        String valor1 = remoteMessage.getData().get("valor1").toString();
        String valor2 = remoteMessage.getData().get("valor2").toString();
        String valor3_Timestamp_Serv = remoteMessage.getData().get("valor3").toString();

        PreferencesStore preferencesStore = new PreferencesStore();
        Date d = new Date();
        // One local timestamp serves as last update and last read for '300' and '310', and its
        // milliseconds as the time of the stored events.
        CharSequence s = DateFormat.format("yyyy-MM-dd HH:mm:ss", d.getTime());

        if (situacion_Erronea_En_Data.equalsIgnoreCase("300")) {
            preferencesStore.setEventoTipo(context, rte, "300", false);
            preferencesStore.setEventoFechaHora(context, rte, valor3_Timestamp_Serv, false);
            preferencesStore.setEventoLat(context, rte, valor1, false);
            preferencesStore.setEventoLon(context, rte, valor2, false);
            preferencesStore.setEventoUltimaActualizacion(context, rte, String.valueOf(s), false);
            preferencesStore.setEventoUltimaLectura(context, rte, String.valueOf(s), false);

            GroupStore groupStore = new GroupStore();
            // Only a sender in the currently active group is replayed; the message's own grupo is
            // not used for this test.
            if (groupStore.getMembers(context, groupStore.getActiveGroup(context)).contains(rte)) {
                RemoteMessage.Builder pl = new RemoteMessage.Builder("popo" + "@gcm.googleapis.com");
                pl.setMessageId(Integer.toString(123));
                pl.addData("my_message", "Hello World");
                pl.addData("my_action", "SAY_HELLO");
                RemoteMessage aFCMsimulado = pl.build();
                aFCMsimulado.getData().put("grupo", groupStore.getActiveGroup(context));
                aFCMsimulado.getData().put("idp", valor3_Timestamp_Serv);
                aFCMsimulado.getData().put("rte", rte);
                aFCMsimulado.getData().put("bat", "999");
                aFCMsimulado.getData().put("lat", valor1);
                aFCMsimulado.getData().put("lon", valor2);
                aFCMsimulado.getData().put("acu", "");
                // '300' replays with situation '8', which stores the position without the
                // refresh-versus-event analysis. '310' below uses '0', which runs it.
                aFCMsimulado.getData().put("sit", "8");
                handleRefreshResponse(context, aFCMsimulado);
            }
        }
        if (situacion_Erronea_En_Data.equalsIgnoreCase("310")) {
            GroupStore groupStore = new GroupStore();
                preferencesStore.setEventoTipo(context, rte, "310", false);
                preferencesStore.setEventoFechaHora(context, rte, valor3_Timestamp_Serv, false);
                preferencesStore.setEventoLat(context, rte, valor1, false);
                preferencesStore.setEventoLon(context, rte, valor2, false);
                preferencesStore.setEventoUltimaActualizacion(context, rte, String.valueOf(s), false);
                preferencesStore.setEventoUltimaLectura(context, rte, String.valueOf(s), false);
                if (groupStore.getMembers(context, groupStore.getActiveGroup(context)).contains(rte)) {
                    RemoteMessage.Builder pl310 = new RemoteMessage.Builder("popo" + "@gcm.googleapis.com");
                    pl310.setMessageId(Integer.toString(123));
                    pl310.addData("my_message", "Hello World");
                    pl310.addData("my_action", "SAY_HELLO");
                    RemoteMessage aFCMsimulado310 = pl310.build();
                    aFCMsimulado310.getData().put("grupo", groupStore.getActiveGroup(context));
                    aFCMsimulado310.getData().put("idp", valor3_Timestamp_Serv);
                    aFCMsimulado310.getData().put("rte", rte);
                    aFCMsimulado310.getData().put("bat", "999");
                    aFCMsimulado310.getData().put("lat", valor1);
                    aFCMsimulado310.getData().put("lon", valor2);
                    aFCMsimulado310.getData().put("acu", "");
                    aFCMsimulado310.getData().put("sit", "0");
                    handleRefreshResponse(context, aFCMsimulado310);
                }
        }
        // A second '300' check adds the notification after the state update above; '310' has no
        // notification.
        if (situacion_Erronea_En_Data.equalsIgnoreCase("300")) {
            String nombreActivador = preferencesStore.getName(context, rte);
            Log.d("emobi.java", "FlujoPL xFCMplt300 alerta activada 300 Viaje completado->Estacionado " + nombreActivador);
            String subtitulo = nombreActivador + " " + context.getString(R.string.ended_a_trip);
            showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "fin_viaje");
            // fin_viaje counts these notices. The counter grows even when notifications are
            // disabled, since showSplashNotificationIfEnabled only decides about the display.
            preferencesStore.addComunInt(context, "fin_viaje", 1);
            Long timestamp_Long = d.getTime();
            String timestamp = String.valueOf(timestamp_Long);
            showNewMemberNotification(context, subtitulo, "", timestamp, grupo, rte);
        }

        if (situacion_Erronea_En_Data.equalsIgnoreCase("110")) {
            GeofenceManager geofenceManager = new GeofenceManager();
            // valor1 is the place id here. Alerts count as on only when the stored flag equals
            // 'si', ignoring case; anything else, such as 'error' or 'no', only logs.
            String activa = geofenceManager.getAlertasHabilitadas(context, valor1);
            if (activa.equalsIgnoreCase("si")) {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta activada 110 ingreso geovalla " + nombreGeovalla);
                String nombreActivador = preferencesStore.getName(context, rte);
                String subtitulo = nombreActivador + " " + context.getString(R.string.entro_en) + " " + nombreGeovalla;
                showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "geovalla_ingreso");
                preferencesStore.addComunInt(context, "geovalla_ingreso", 1);
                Long timestamp_Long = d.getTime();
                String timestamp = String.valueOf(timestamp_Long);
                showNewMemberNotification(context, subtitulo, "", timestamp, grupo, rte);
            } else {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta desactivada 110 ingreso geovalla " + nombreGeovalla);
            }
        }

        if (situacion_Erronea_En_Data.equalsIgnoreCase("120")) {
            GeofenceManager geofenceManager = new GeofenceManager();
            String activa = geofenceManager.getAlertasHabilitadas(context, valor1);
            if (activa.equalsIgnoreCase("si")) {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta activada 120 estacionamiento geovalla " + nombreGeovalla);
                String nombreActivador = preferencesStore.getName(context, rte);
                String subtitulo = nombreActivador + " " + context.getString(R.string.se_estaciono_en) + " " + nombreGeovalla;
                showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "geovalla_estaciono");
                preferencesStore.addComunInt(context, "geovalla_estaciono", 1);
                Long timestamp_Long = d.getTime();
                String timestamp = String.valueOf(timestamp_Long);
                showNewMemberNotification(context, subtitulo, "", timestamp, grupo, rte);
            } else {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta desactivada 120 estacionamiento geovalla " + nombreGeovalla);
            }
        }

        if (situacion_Erronea_En_Data.equalsIgnoreCase("130")) {
            GeofenceManager geofenceManager = new GeofenceManager();
            String activa = geofenceManager.getAlertasHabilitadas(context, valor1);
            if (activa.equalsIgnoreCase("si")) {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta activada 130 salida geovalla " + nombreGeovalla);
                String nombreActivador = preferencesStore.getName(context, rte);
                String subtitulo = nombreActivador + " " + context.getString(R.string.salio_de) + " " + nombreGeovalla;
                showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "geovalla_salio");
                preferencesStore.addComunInt(context, "geovalla_salio", 1);
                Long timestamp_Long = d.getTime();
                String timestamp = String.valueOf(timestamp_Long);
                showNewMemberNotification(context, subtitulo, "", timestamp, grupo, rte);
            } else {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta desactivada 130 salida geovalla " + nombreGeovalla);
            }
        }

        if (situacion_Erronea_En_Data.equalsIgnoreCase("210")) {
            Long timestamp_Long = d.getTime();
            String timestamp = String.valueOf(timestamp_Long);
            // valor2 becomes the percentage text, so '15' gives '15 % '.
            showNewMemberNotification(context, context.getString(R.string.low_battery), valor2 + " % ", timestamp, grupo, rte);
            String nombreActivador = preferencesStore.getName(context, rte);
            showSplashNotificationIfEnabled(context, nombreActivador, context.getString(R.string.low_battery) + " " + valor2 + " % ", "bateria_baja");
            preferencesStore.addComunInt(context, "bateria_baja", 1);
        }
    }

    /**
     * Returns true and stores now when the timer named comunIntervalvar is due, false otherwise. A
     * stored -999 counts as never stamped and is due at once. The comparison uses a millisecond
     * difference and is strict, so the interval must be in milliseconds. Stored 1000, now 61000
     * and an interval of 60000 give a difference of 60000, which is not greater, so false; one
     * millisecond later it is true.
     */
    public Boolean isTimerElapsed(Context context, String comunIntervalvar, Long Intervalinserconds) {
        PreferencesStore preferencesStore = new PreferencesStore();
        Long longintervalvar = preferencesStore.getComunLong(context, comunIntervalvar);
        Boolean Resp = false;
        Date d = new Date();
        if (longintervalvar == -999) {
            Resp = true;
            preferencesStore.putComunLong(context, comunIntervalvar, d.getTime());
        } else {
            if (d.getTime() - longintervalvar > Intervalinserconds) {
                Resp = true;
                preferencesStore.putComunLong(context, comunIntervalvar, d.getTime());
            }
        }
        return Resp;
    }

    /** Member self-left the group: update group state and show notification. */
    public void handleMemberLeft(Context context, RemoteMessage remoteMessage) {
        // Applies an FCM member-left message. The notification and event come first, using the
        // member's stored name. Then the member is removed from both the members and the admins of
        // the group, um is stored, and two refresh events are posted. grupo, miembroqueabandona
        // and um must be present.
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt35 ABANDONA GRUPO RX:" + remoteMessage.getData().toString());
        String grupo = remoteMessage.getData().get("grupo").toString();
        String miembroqueabandona = remoteMessage.getData().get("miembroqueabandona").toString();
        String um = remoteMessage.getData().get("um").toString();

        GroupStore groupStore = new GroupStore();
        PreferencesStore preferencesStore = new PreferencesStore();
        String name_member = preferencesStore.getName(context, miembroqueabandona);
        // The notification reuses the deleted-from-group text.
        showDefaultNotificationIfEnabled(context, name_member, context.getString(R.string.has_been_deleted_from_group));
        Long timestamp_Long = new Date().getTime();
        String timestamp = String.valueOf(timestamp_Long);
        showNewMemberNotification(context, name_member, context.getString(R.string.has_been_deleted_from_group), timestamp, grupo, miembroqueabandona);

        groupStore.removeMember(context, grupo, miembroqueabandona, false);
        groupStore.removeAdmin(context, grupo, miembroqueabandona, false);
        preferencesStore.putComun(context, "um", um);
        EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
        EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", miembroqueabandona));
    }

    /** Group name changed: update local store and show notification. */
    public void handleGroupRenamed(Context context, RemoteMessage remoteMessage) {
        // Applies an FCM group-renamed message. The old name is read before setName, so the
        // notification and event can show 'old->new'. ug from the message becomes the local value
        // analyzeClaim compares with the claim's ug.
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt40 CAMBIO NOMBRE GRUPO RX:" + remoteMessage.getData().toString());
        String grupo = remoteMessage.getData().get("grupo").toString();
        String nombre = remoteMessage.getData().get("nombre").toString();
        String ug = remoteMessage.getData().get("ug").toString();

        GroupStore groupStore = new GroupStore();
        String nombreviejo = groupStore.getGroupName(context, grupo);
        groupStore.setName(context, grupo, nombre, false);

        PreferencesStore preferencesStore = new PreferencesStore();
        preferencesStore.putComun(context, "ug", ug);

        showDefaultNotificationIfEnabled(context, context.getString(R.string.Group_s_name_has_been_changed), nombreviejo + "->" + nombre);
        EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
        Long timestamp_Long = new Date().getTime();
        String timestamp = String.valueOf(timestamp_Long);
        showNewMemberNotification(context, context.getString(R.string.Group_s_name_has_been_changed), nombreviejo + "->" + nombre, timestamp, grupo, "");
    }

    /** Member admin status changed: update local list and show notification. */
    public void handleAdminChanged(Context context, RemoteMessage remoteMessage) {
        // Applies an FCM admin-change message. adminestado '0' removes and '1' adds adminuid as
        // admin of grupo, each also storing um, notifying and storing an event. Values are not
        // converted with toString, so a missing adminestado throws NullPointerException at the
        // first comparison; other values do nothing.
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt50 CAMBIO ADMINISTRADOR RX:" + remoteMessage.getData().toString());
        PreferencesStore preferencesStore = new PreferencesStore();
        String grupo = remoteMessage.getData().get("grupo");
        String adminuid = remoteMessage.getData().get("adminuid");
        String adminestado = remoteMessage.getData().get("adminestado");
        String um = remoteMessage.getData().get("um");

        GroupStore groupStore = new GroupStore();
        if (adminestado.equalsIgnoreCase("0")) {
            groupStore.removeAdmin(context, grupo, adminuid, false);
            preferencesStore.putComun(context, "um", um);
            String name_admin = preferencesStore.getName(context, adminuid);
            showDefaultNotificationIfEnabled(context, name_admin, context.getString(R.string.is_not_admin));
            Long timestamp_Long = new Date().getTime();
            String timestamp = String.valueOf(timestamp_Long);
            showNewMemberNotification(context, context.getString(R.string.is_not_admin), "", timestamp, grupo, adminuid);
        }

        if (adminestado.equalsIgnoreCase("1")) {
            groupStore.addAdmin(context, grupo, adminuid, false);
            preferencesStore.putComun(context, "um", um);
            String name_admin = preferencesStore.getName(context, adminuid);
            showDefaultNotificationIfEnabled(context, name_admin, context.getString(R.string.Is_admin));
            Long timestamp_Long = new Date().getTime();
            String timestamp = String.valueOf(timestamp_Long);
            showNewMemberNotification(context, context.getString(R.string.Is_admin), "", timestamp, grupo, adminuid);
        }
    }

    // ---- from EmobiApiHelper.6.java ----


	// ========================================================================
	// FCM Message Handler: xFCMplt555 — Sondeo
	// ========================================================================
	public void handleSondeo(Context baseContext, RemoteMessage baseRemoteMessage) {
		// Handles an FCM sondeo probe. An optional msgt/msgb pair is shown as a notification
		// through showSplashNotification directly, so the general notification setting is ignored.
		// Then respondSondeoPl sends the answer for the message's idc, which must be present.
		Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt555 LLEGA SONDEO->" + baseRemoteMessage.getData().toString());

		if (baseRemoteMessage.getData().get("msgt") != null) {
			showSplashNotification(baseContext, baseRemoteMessage.getData().get("msgt"), baseRemoteMessage.getData().get("msgb"), "sondeo");
		}
		respondSondeoPl(baseContext, baseRemoteMessage.getData().get("idc").toString());
	}


	// ========================================================================
	// FCM Message Handler: xFCMplt60 — Refresh Request
	// ========================================================================
	public void handleRefreshRequest(Context baseContext, RemoteMessage baseRemoteMessage) {
		// Handles an FCM refresh request from a group admin. It stamps the request date and starts
		// a one-time groups download for an unknown group. If the requester rte is a member of
		// grupo, it acks and counts the request, and wakes the device with an alarm when it is in
		// Doze. It then either answers at once that location is not shared or not permitted, or
		// starts LocationUpdatesService3PL to answer with a fresh position. Requests from unknown
		// senders only trigger a one-time download, guarded per sender.
		Intent serviceIntent;
		int versionSDK;
		Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt60 LLEGA PEDIDO REFRESCO RX:" + baseRemoteMessage.getData().toString());
		PreferencesStore preferencesStore = new PreferencesStore();
		Date currentDate = new Date();
		// Stored as yyyy-MM-dd; respondSondeoPl turns it into days since the last request.
		preferencesStore.putComun(baseContext, "ultimoPedidoRefrescoRx", new SimpleDateFormat("yyyy-MM-dd").format(currentDate));
		String msgGruId = baseRemoteMessage.getData().get("grupo").toString();
		String msgRteId = baseRemoteMessage.getData().get("idp").toString();
		String msgPrimAdmId = baseRemoteMessage.getData().get("rte").toString();
		Log.d("emobi.java", "FlujoPL xFCMplt60 Ingreso de pedido refresco grupo rte:" + msgPrimAdmId);
		GroupStore groupStore = new GroupStore();
		String listGruIds = groupStore.listGroups(baseContext);
		String gruIds = baseRemoteMessage.getData().get("grupo").toString();
		// Substring test on the comma list of local group ids.
		if (listGruIds.contains(gruIds)) {
			Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt60 CodigoPersonal GRUPO EXISTE");
		} else if (preferencesStore.getComun(baseContext, "Bloqueo_grupo_" + gruIds).equalsIgnoreCase("error")) {
			Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt60 CodigoPersonal GRUPO NO EXISTE BAJO TODO DESDE BD");
			// Bloqueo_grupo_<id> is set to 'si' before the download, so each unknown group
			// triggers at most one download; the flag is not cleared here.
			preferencesStore.putComun(baseContext, "Bloqueo_grupo_" + gruIds, "si");
			fetchGroupsAndMembers(baseContext, "pedidorefrescoGrupoDesconocido");
		}
		String listCiticos = groupStore.getMembers(baseContext, msgGruId);
		if (listCiticos.contains(msgPrimAdmId)) {
			Log.d("emobi.java", "FlujoPL xFCMplt60 token rte:" + preferencesStore.getTokenFCM(baseContext, msgPrimAdmId));
			// The ack sends the requester's FCM token under t.
			postGroupRefreshAck(baseContext, msgGruId, msgRteId, preferencesStore.getTokenFCM(baseContext, msgPrimAdmId));
			SharedPreferences counterPreferences = baseContext.getSharedPreferences("LOCATOR", 0);
			// refrescosin counts handled requests and is reported by both sondeo answers.
			int refrescosIn = counterPreferences.getInt("refrescosin", 0);
			refrescosIn++;
			SharedPreferences.Editor prefEditor = counterPreferences.edit();
			prefEditor.putInt("refrescosin", refrescosIn);
			prefEditor.commit();
			Boolean api23yIdle = false;
			int sdk = Build.VERSION.SDK_INT;
			// isDeviceIdleMode exists from API 23, hence the test for sdk above 22 before calling
			// it. isInteractive and isPowerSaveMode are only logged.
			if (sdk > 22) {  //nuevo MARSHMALLOW y siguientes contemplando FCM
				versionSDK = sdk;
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx SDK_INT > 22  sdk:" + versionSDK);
				PowerManager pm = (PowerManager) baseContext.getSystemService(Context.POWER_SERVICE);
				if (pm.isDeviceIdleMode()) {
					Log.d("emobi.java", "FlujoPL xFCMplt60 xccx isDeviceIdleMode");
					api23yIdle = true;
				}
				if (pm.isInteractive()) {
					Log.d("emobi.java", "FlujoPL xFCMplt60 xccx isInteractive");

				}
				if (pm.isPowerSaveMode()) {
					Log.d("emobi.java", "FlujoPL xFCMplt60 xccx isPowerSaveMode");

				}
			} else { //API 22 o anterior
				versionSDK = sdk;
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx SDK_INT <= 22  sdk:" + versionSDK);
			}//endif
			if (api23yIdle) {     //chequeo api23+ de idle
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx api23yIdle=true");
				Intent faIntent = new Intent(baseContext, OnAlarmReceive24.class);

				PendingIntent faPendingIntent = PendingIntent.getBroadcast(baseContext, 0,
					faIntent, 0);
				AlarmManager faAlarmManager = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
				// One second from now.
				long wakeUpTime = (System.currentTimeMillis() + 1000);

				//Determino cuál es el método adecuado según la versión de SO
				if (versionSDK >= Build.VERSION_CODES.LOLLIPOP) {       //saco alarma de alarmclock
					// setAlarmClock alarms are delivered even in Doze idle; OnAlarmReceive24
					// receives the broadcast.
					faAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(wakeUpTime, faPendingIntent), faPendingIntent);
				} else if (versionSDK >= Build.VERSION_CODES.KITKAT) {  //saco alarma exacta si es posible
					faAlarmManager.setExact(AlarmManager.RTC_WAKEUP, wakeUpTime, faPendingIntent);
				} else {                                //versiones anteriores: alarma simple
					faAlarmManager.set(AlarmManager.RTC_WAKEUP, wakeUpTime, faPendingIntent);

				}
			} else {  //api 23+ no idle, solo registro
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx api23yIdle=false");
			}//end if api23+ idle
			Log.d("emobi.java", "FlujoPL xFCMplt60 xccx leerComparteUbicacion-> " + groupStore.getSharesLocation(baseContext, msgGruId));
			Log.d("emobi.java", "FlujoPL xFCMplt60 xccx configCompartirUbicacionGeneral-> " + preferencesStore.getComun(baseContext, "configCompartirUbicacionGeneral"));
			// Either switch set to 'no' stops sharing: the group's own flag or the general
			// configCompartirUbicacionGeneral.
			if (groupStore.getSharesLocation(baseContext, msgGruId).equalsIgnoreCase("no") || preferencesStore.getComun(baseContext, "configCompartirUbicacionGeneral").equalsIgnoreCase("no")) {
				//no comparte
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx NO COMPARTE UBICACION");
				// Situation '1' answers without position. Passing a null location works because
				// sendRefreshResponse reads it only for situation '0'.
				sendRefreshResponse(baseContext, msgPrimAdmId, msgGruId, msgRteId, preferencesStore.getTokenFCM(baseContext, msgPrimAdmId), null, "999", "1");
			} else {  //compartir ubicacion es SI
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx COMPARTE UBICACION GENERAL Y GRUPO");
				if (!checkLocationPermission(baseContext)) {
					// Situation '2' answers without position when checkLocationPermission fails;
					// that check also requires background location on Android 10 and later.
					sendRefreshResponse(baseContext, msgPrimAdmId, msgGruId, msgRteId, preferencesStore.getTokenFCM(baseContext, msgPrimAdmId), null, "999", "2");

				} else { //si hay permiso
					// The service receives the requester, the refresh id and the group for its own
					// answer.
					serviceIntent = new Intent(baseContext, LocationUpdatesService3PL.class);
					serviceIntent.putExtra("rte", msgPrimAdmId);
					serviceIntent.putExtra("idp", msgRteId);
					serviceIntent.putExtra("grupo", msgGruId);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// From Android 8 a background app cannot start an ordinary service, hence
						// startForegroundService there.
						baseContext.startForegroundService(serviceIntent);
					} else {
						baseContext.startService(serviceIntent);
					}
				} // endif tiene permisos
			}
		} else {
			Log.d("emobi.java", "FlujoPL xFCMplt60 Ingreso de pedido refresco grupo rte DESCONOCIDO:" + msgPrimAdmId);
			// desconocido_<rte> becomes 'positivo' after the first download, so repeat requests
			// from the same unknown sender do not download again.
			if (preferencesStore.getComun(baseContext, "desconocido_" + msgPrimAdmId).equalsIgnoreCase("error")) {
				fetchGroupsAndMembers(baseContext, "xFCMplt60");
				preferencesStore.putComun(baseContext, "desconocido_" + msgPrimAdmId, "positivo");
			}
		} // endif lista grupo
	}

	// Marca como desinstalada la app de los miembros cuyo token figura en la lista recibida
	public void handleAppUninstalled(Context baseContext, String listApps) {
		// Marks members whose FCM token appears in listApps as uninstalled. This applies to each
		// known user id whose stored token is contained in listApps and is not already 'mal' or
		// 'error'. For each such user it posts accionTokensMal_usuario_en_300, stores the token
		// and token state as 'mal', notifies if enabled, and stores an event in every local group
		// the user belongs to. An empty listApps does nothing.
		int cnt;
		String line;
		if (!listApps.equalsIgnoreCase("")) {
			PreferencesStore preferencesStore = new PreferencesStore();
			line = preferencesStore.listUserIds(baseContext);
			for (cnt = 0; cnt < line.split(",").length; cnt++) {     //recorro cada miembro de la lista de usuarios
				// listApps is searched as text, so any separator-joined list of tokens works.
				if (listApps.contains(preferencesStore.getTokenFCM(baseContext, line.split(",")[cnt]))) {
					// Once the stored token is 'mal', this check skips the user, so each user is
					// notified once.
					if (!preferencesStore.getTokenFCM(baseContext, line.split(",")[cnt]).equalsIgnoreCase("mal") && !preferencesStore.getTokenFCM(baseContext, line.split(",")[cnt]).equalsIgnoreCase("error")) {
						Log.d("emobi.java", "FlujoPL xFCMplt20 tokens MAL escribo token=mal en uid:" + line.split(",")[cnt]);
						EventBus.getDefault().post(new StringPair("accionTokensMal_usuario_en_300", line.split(",")[cnt]));
						preferencesStore.setEstadoToken(baseContext, line.split(",")[cnt], "mal", false);
						preferencesStore.setTokenFCM(baseContext, line.split(",")[cnt], "mal", false);
						showSplashNotificationIfEnabled(baseContext, preferencesStore.getName(baseContext, line.split(",")[cnt]), baseContext.getString(R.string.app_uninstalled), "app_desinstalada");
						GroupStore groupStore = new GroupStore();
						String grupos = groupStore.listGroups(baseContext);
						// One timestamp is shared by the events of all groups of this user.
						String op = String.valueOf(new Date().getTime());
						for (int idg = 0; idg < grupos.split(",").length; idg++) {
							String grupoActual = grupos.split(",")[idg];
							if (groupStore.getMembers(baseContext, grupoActual).contains(line.split(",")[cnt])) {
								showNewMemberNotification(baseContext, preferencesStore.getName(baseContext, line.split(",")[cnt]), baseContext.getString(R.string.app_uninstalled), op, grupoActual, line.split(",")[cnt]);
							}   //end if pertenece a grupo

						}   //end for grupos
					} else {
						Log.d("emobi.java", "FlujoPL xFCMplt20 tokens MAL YA ESTABA token=mal en uid:" + line.split(",")[cnt]);
					} //end if estaba mal
				}
			} //end for miembros
		}
	}

	// ========================================================================
	// FCM Message Handler: xFCMplt70 — Refresh Ack
	// ========================================================================
	public void handleRefreshAck(Context baseContext, RemoteMessage baseRemoteMessage) {

		// Handles an FCM ack to this device's refresh request. If rte belongs to grupo, its state
		// becomes '150' and FcmMessage '70' is posted; otherwise only a log line is written. idp
		// is read as the request time in milliseconds, so idp 1000 received at 4000 logs 3000 ms.
		// An unparseable idp leaves -999 in the subtraction.
		String msgGruId = baseRemoteMessage.getData().get("grupo").toString();
		String msgRteId1 = baseRemoteMessage.getData().get("idp").toString();
		String msgRteId2 = baseRemoteMessage.getData().get("rte").toString();
		Log.d("emobi.java", "FlujoPL DebugRefresco porfi xFCMplt xFCMplt70 LLEGA  ACK PEDIDO REFRESCO idp:" + msgRteId1 + " RX:" + baseRemoteMessage.getData().toString());
		GroupStore groupStore = new GroupStore();
		String listRteId;
		listRteId = groupStore.getMembers(baseContext, msgGruId);
		if (listRteId.contains(msgRteId2)) { //si pertenece
			Long tsLong = new Date().getTime();
			long diff = -999;
			try {
				diff = Long.parseLong(msgRteId1);
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException: " + e.getMessage());
			}
			Log.d("emobi.java", "DebugRefresco FlujoPL xFCMplt70 ACK OK  idp:" + msgRteId1 + " tiempo: " + String.valueOf(tsLong - diff));
			PreferencesStore preferencesStore = new PreferencesStore();
			preferencesStore.setEstado(baseContext, msgRteId2, "150", false);
			EventBus.getDefault().post(new FcmMessage("70", "", baseRemoteMessage));
		} else {
			Log.d("emobi.java", "FlujoPL DebugRefresco xFCMplt xFCMplt70 LLEGA  ACK idp:" + msgRteId1 + " ERROR: NO PERTENECE A GRUPO");
		} //end if pertenece al grupo
	}


	/**
	 * Sends the local FCM token to actualizartokenfcm with uid as solicitante; callers pass a
	 * label such as 'AnalizarClaim' here. If no token is stored, it asks FirebaseInstanceId for
	 * one and stores it first. The reply goes to the listener from createTokenUpdateListener,
	 * which on success marks the token as held by the server.
	 */
	public void sendFcmTokenUpdate(Context context, String uid) {
		Log.d("emobi.java", "FlujoPL actualizartokenfcm()");
		PreferencesStore preferencesStore = new PreferencesStore();
		String urlBase = preferencesStore.getComunOrDefault(context, "url_base", "https://service.example");
		String url = urlBase + "/api/v3/actualizartokenfcm";
		Map<String, String> params = new HashMap<>();
		params.put("solicitante", uid);
		String stringTokenFCM = preferencesStore.getComun(context, "tokenfcm");
		if (stringTokenFCM.equalsIgnoreCase("error")) {
			String tempTokenFCM = FirebaseInstanceId.getInstance().getToken();
			preferencesStore.putComun(context, "tokenfcm", tempTokenFCM);
			params.put("tokenfcm", tempTokenFCM);
		} else {
			params.put("tokenfcm", stringTokenFCM);
		}

		Response.Listener<String> rTokenWithoutPref = createTokenUpdateListener(context, "0", url, params, "actualizartokenfcm");

		sendRequestWithListener(context, "0", url, params, "actualizartokenfcm", rTokenWithoutPref);
	}

	// ========================================================================
	// FCM Message Handler: xFCMplt80 — Refresh Response
	// ========================================================================
	public void handleRefreshResponse(Context baseContext, RemoteMessage baseRemoteMessage) {
		/*
		Recibo una respuesta de refresco.
		*/
		String msgGruId = baseRemoteMessage.getData().get("grupo").toString();
		// Applies a refresh reply, real or replayed by refreshGroup and handleRxMessage. For a
		// sender rte in grupo it stores the refresh id, then the position and state according to
		// situation sit. '0' stores a full position with state '200' and runs a
		// refresh-versus-event analysis, and '8' does the same without the analysis. '1' and '2'
		// store no position, with battery 'error' and state equal to the situation. It then posts
		// FcmMessage '80' and notifies if the app is in the background without a reward
		// authorization.
		String msgRteId = baseRemoteMessage.getData().get("idp").toString();
		String msgRteId1 = baseRemoteMessage.getData().get("rte").toString();
		// bat, lat, lon y acu deben venir en el mensaje
		baseRemoteMessage.getData().get("bat").toString();
		baseRemoteMessage.getData().get("lat").toString();
		baseRemoteMessage.getData().get("lon").toString();
		baseRemoteMessage.getData().get("acu").toString();
		String msgRteId4 = baseRemoteMessage.getData().get("sit").toString();
		PreferencesStore preferencesStore = new PreferencesStore();
		String preferenceRteName = preferencesStore.getName(baseContext, msgRteId1);
		Log.d("emobi.java", " DebugRefresco FlujoPL porfi xFCMplt xFCMplt80 LLEGA RESPUESTA REFRESCO nombre:" + preferenceRteName + " idp:" + msgRteId + " RX:" + baseRemoteMessage.getData().toString());
		GroupStore groupStore = new GroupStore();
		String rteIds = groupStore.getMembers(baseContext, msgGruId);
		// Unknown senders are ignored apart from a log line; nothing is stored and no event is
		// posted.
		if (rteIds.contains(msgRteId1)) { //el remitente pertenece al grupo
			Log.d("emobi.java", "DebugRefresco FlujoPL xFCMplt80 respuesta de refresco envío eventbus 80 idp:" + msgRteId);
			String assetCompuesto = baseRemoteMessage.getData().get("rte");
			String assetMiembro = baseRemoteMessage.getData().get("idp");
			// Two records keep the refresh id: setIdRefresco and setIdpestado both take the sender
			// and idp.
			preferencesStore.setIdRefresco(baseContext, assetCompuesto, assetMiembro, false);
			preferencesStore.setIdpestado(baseContext, msgRteId1, msgRteId, false);
			// Situations other than 0, 8, 1 and 2 store only the two refresh records above and
			// still post the event.
			if (msgRteId4.equalsIgnoreCase("0")) {		//sin situación anómala
				preferencesStore.setLng(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("lon")), false);
				preferencesStore.setLat(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("lat")), false);
				preferencesStore.setAcu(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("acu")), false);
				preferencesStore.setBateria(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("bat")), false);
				preferencesStore.setDatePosition(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("idp")), false);
				preferencesStore.setEstado(baseContext, msgRteId1, "200", false);
				preferencesStore.setSituacion(baseContext, msgRteId1, "0", false);
				PositionTracker positionHelper = new PositionTracker();
				// Only situation '0' answers reach analyzeRefreshVsEvent, with the reply's
				// latitude and longitude.
				positionHelper.analyzeRefreshVsEvent(baseContext, msgRteId1, String.valueOf(baseRemoteMessage.getData().get("lat")), String.valueOf(baseRemoteMessage.getData().get("lon")));
			}
			if (msgRteId4.equalsIgnoreCase("8")) {			//sin posición
				preferencesStore.setLng(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("lon")), false);
				preferencesStore.setLat(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("lat")), false);
				preferencesStore.setAcu(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("acu")), false);
				preferencesStore.setEstado(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), "200", false);
				preferencesStore.setBateria(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("bat")), false);
				preferencesStore.setDatePosition(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("idp")), false);
				preferencesStore.setEstado(baseContext, msgRteId1, "200", false);
				preferencesStore.setSituacion(baseContext, msgRteId1, "8", false);
			}
			if (msgRteId4.equalsIgnoreCase("1")) {   //no pudo compartir ubicación por configuración
				preferencesStore.setBateria(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), "error", false);
				preferencesStore.setEstado(baseContext, msgRteId1, "1", false);
				preferencesStore.setDatePosition(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("idp")), false);
				preferencesStore.setSituacion(baseContext, msgRteId1, "1", false);
			}
			if (msgRteId4.equalsIgnoreCase("2")) {   //no pudo compartir ubicación por permisos
				preferencesStore.setBateria(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), "error", false);
				preferencesStore.setEstado(baseContext, msgRteId1, "2", false);
				preferencesStore.setDatePosition(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("idp")), false);
				preferencesStore.setSituacion(baseContext, msgRteId1, "2", false);
			}

			// Posted for every member reply, whatever the situation.
			EventBus.getDefault().post(new FcmMessage("80", "", baseRemoteMessage));
			SharedPreferences preferences = baseContext.getSharedPreferences("LOCATOR", 0);
			// background is read from the LOCATOR SharedPreferences and is false when unset, which
			// shows no notification.
			Boolean fondo = preferences.getBoolean("background", false);
			if (fondo) {
				String AutorizoReward = preferencesStore.getComun(baseContext, "AutorizoRewardRewarded");
				String AutorizoInterstitial = preferencesStore.getComun(baseContext, "AutorizoRewardInterstitial");
				// Either reward authorization set to 'si' suppresses the notification.
				// showSplashNotification is called directly, so the general notification setting
				// is not consulted.
				if (AutorizoReward.equalsIgnoreCase("si") || AutorizoInterstitial.equalsIgnoreCase("si")) {
					Log.d("emobi.java", "xFCMplt80 NOTI  ESTOY EN BACKGROUND Y ES POR AVISOS NO llamo a noti");
				} else {
					Log.d("emobi.java", "xFCMplt80 NOTI  ESTOY EN BACKGROUND Y NO ES POR AVISOS llamo a noti");
					showSplashNotification(baseContext, preferenceRteName + " " + baseContext.getString(R.string.actualizo_posicion), preferenceRteName + " " + baseContext.getString(R.string.actualizo_posicion), "rxposicion");
				}
			} else {
				Log.d("emobi.java", "xFCMplt80 NOTI  NO estoy en background no llamo a noti");
			}
		} else {
			Log.d("emobi.java", "DebugRefresco FlujoPL xFCMplt80 ERROR NO PERTENECE A GRUPO idp:" + msgRteId);
		} //end if pertenece al grupo
	}

	/**
	 * Asks the server to set newState as userId's admin state in groupId. The reply comes back
	 * under cambiarestadoadministrador, the transaction processGroupOperation handles.
	 */
	public void changeAdminState(Context context, String groupId, String userId, String newState) {
		Log.d("emobi.java", "FlujoPL cambiarestadoadministrador()");
		PreferencesStore preferencesStore = new PreferencesStore();
		String urlBase = preferencesStore.getComunOrDefault(context, "url_base", "https://service.example");
		String serviceUrl = urlBase + "/api/v3/cambiarestadoadministrador";
		Map<String, String> params = new HashMap<>();
		params.put("idgrupo", groupId);
		params.put("adminuid", userId);
		params.put("adminestado", newState);
		sendRequest(context, "0", serviceUrl, params, "cambiarestadoadministrador");
	}

	// ========================================================================
	// FCM Message Handler: xFCMplt90 — New Token
	// ========================================================================
	public void handleNewToken(Context baseContext, RemoteMessage baseRemoteMessage) {
		/*
		Recibo el nuevo token FCM de un miembro y actualizo el cache de tokens.
		*/
		Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt90 LLEGA NUEVO TOKEN RX:" + baseRemoteMessage.getData().toString());

		// Applies an FCM new-token message. It stores tn as uid's FCM token and utfcm as the local
		// counter analyzeClaim compares with the claim's utfcm, then notifies subscribers.
		PreferencesStore preferencesStore = new PreferencesStore();

		String stringUid = baseRemoteMessage.getData().get("uid").toString();
		Log.d("emobi.java", "FlujoPL xFCMplt90 nuevo tokenFCM uid->" + stringUid);

		preferencesStore.setTokenFCM(baseContext, stringUid, baseRemoteMessage.getData().get("tn").toString(), false);
		preferencesStore.putComun(baseContext, "utfcm", baseRemoteMessage.getData().get("utfcm").toString());
		EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", stringUid));
	}

    // ---- from EmobiApiHelper.7.java ----
    /**
     * Used to analyze results of the GetIdToken operation.
     *
     * @param context The application's environment.
     * @param claims  The custom properties sent by server.
     */
    public void analyzeClaim(Context context, Map<String, Object> claims) {
        // Compares the claims of a fresh ID token with local state, and starts one
        // groups-and-members download if anything differs: a group in lg not listed locally, or a
        // different ug, um, ul or utfcm. Differing counters are not stored yet. They wait as
        // ugnuevo, umnuevo, ulnuevo or utfcmnuevo until processGroupsAndMembers commits them after
        // the download. A tfcm claim of 'mal' refreshes and resends this device's FCM token.
        Boolean rebajarGruposYMiembros = false;
        String motivoBajada = "AnalizarClaim->";
        PreferencesStore prefStore = new PreferencesStore();
        if (claims.containsKey("lg")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC410]");

            String gruposClaim = claims.get("lg").toString();
            // The claim's lg is stored at once, before the comparison with GroupStore's list
            // below.
            prefStore.putComun(context, "lg", gruposClaim);
            if (!gruposClaim.isEmpty()) {

                Integer cantidadGruposClaim = gruposClaim.split(",").length;
                Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX definido lg en claim=>" + gruposClaim);
                Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX definido lg en claim=> cantidad de grupos=" + cantidadGruposClaim);

                String gruposSP = new GroupStore().listGroups(context);
                Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX definido lg en SP=>" + gruposSP);


                for (Integer i = 0; i < gruposClaim.split(",").length; i++) {
                    // Each claim id is searched as text in the local list: a claim of '3,9'
                    // against a local '3' flags 9 as missing.
                    if (!gruposSP.contains(gruposClaim.split(",")[i])) {
                        Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX falta=>" + gruposClaim.split(",")[i]);
                        rebajarGruposYMiembros = true;
                    }
                }
                if (rebajarGruposYMiembros) {
                    // motivoBajada becomes the solicitante of the download. A missing group plus a
                    // um of 7 against a stored 5 gives 'AnalizarClaim->_FaltaGrupo_UM(7,5)'.
                    motivoBajada += "_FaltaGrupo";
                }
            }
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC420]");
        }
        if (claims.containsKey("ug")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC500]");
            // Si tiene distinta UG bajar grupos y Miembros y Actualizar
            String ugEnSp = prefStore.getComun(context, "ug");
            String ugEnClaim = claims.get("ug").toString();

            if (ugEnSp.equalsIgnoreCase(ugEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC530]");
            } else {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC540]");
                // The new ug is kept pending instead of overwriting ug. If the download fails, the
                // next token's claim still differs from the stored ug and triggers the download
                // again.
                prefStore.putComun(context, "ugnuevo", claims.get("ug").toString());
                rebajarGruposYMiembros = true;
                motivoBajada += "_UG(" + claims.get("ug").toString() + "," + ugEnSp + ")";
            }
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC510]");
        }
        Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC600]");
        if (claims.containsKey("um")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC610]");
            String umEnSP = prefStore.getComun(context, "um");
            String umEnClaim = claims.get("um").toString();
            if (umEnSP.equalsIgnoreCase(umEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC620]");
            } else {
                rebajarGruposYMiembros = true;
                motivoBajada += "_UM(" + claims.get("um").toString() + "," + umEnSP + ")";
                prefStore.putComun(context, "umnuevo", claims.get("um").toString());
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC640]");
            }
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC630]");
        }

        if (claims.containsKey("ul")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC610]");
            String ulEnSP = prefStore.getComun(context, "ul");
            String ulEnClaim = claims.get("ul").toString();
            if (ulEnSP.equalsIgnoreCase(ulEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC620]");
            } else {
                rebajarGruposYMiembros = true;
                motivoBajada += "_UL(" + claims.get("ul").toString() + "," + ulEnSP + ")";
                prefStore.putComun(context, "ulnuevo", claims.get("ul").toString());
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC640]");
            }
        }

        if (claims.containsKey("utfcm")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC610]");
            String utfcmEnSP = prefStore.getComun(context, "utfcm");
            String utfcmEnClaim = claims.get("utfcm").toString();
            if (utfcmEnSP.equalsIgnoreCase(utfcmEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC620]");
            } else {
                rebajarGruposYMiembros = true;
                motivoBajada += "_UTFCM(" + claims.get("utfcm").toString() + "," + utfcmEnSP + ")";
                prefStore.putComun(context, "utfcmnuevo", claims.get("utfcm").toString());
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC640]");
            }
        }
        if (rebajarGruposYMiembros) {
            // Si algo difiere entre el claim y SP llamo a leergruposymiembros
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() ProcesaRRespuestaleergruposymiembros leergruposymiembros motivoBajada:" + motivoBajada);
            // The listener-based download parses the reply directly through
            // processGroupsAndMembers, which commits the pending counters.
            fetchGroupsAndMembersWithResponse(context, motivoBajada);
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() ProcesaRRespuestaleergruposymiembros leergruposymiembros NO motivoBajada:" + motivoBajada);
        }
        if (claims.containsKey("tfcm")) {

            if (claims.get("tfcm").toString().equalsIgnoreCase("mal")) {
                // en el claim el server me dice que el token actualmente no es válido por lo tanto lo actualizo en el server
                prefStore.putComun(context, "tokenfcm", FirebaseInstanceId.getInstance().getToken());

                // The token stored just above is the one sendFcmTokenUpdate sends.
                sendFcmTokenUpdate(context, "AnalizarClaim");
            }
        }
    }

    /**
     * Asks the server to rename groupId to name; the reply only reaches EventBus as a StringPair
     * tagged cambiarnombregrupo.
     */
    public void updateGroupName(Context context, String groupId, String name) {
        Log.d("emobi.java", "FlujoPL cambiarnombregrupo()");
        String url = new PreferencesStore().getComunOrDefault(context, "url_base", "https://locator.example") + "/api/v3/cambiarnombregrupo";

        Map<String, String> params = new HashMap<>();
        params.put("idgrupo", groupId);
        params.put("nombre", name);
        // "0" is passed where sendUserRegistration passes the caller's idc.
        sendRequest(context, "0", url, params, "cambiarnombregrupo");
    }

    /**
     * Stores the signed-in user's profile locally for a new account. The display name becomes
     * username and name, and the uid becomes the user id. Fixed 'nogroup', 'notype' and
     * 'nosubtype' values are set, and user.getEmail() is passed as photo url and picture. An 'a'
     * claim is stored as the age, both in user preferences and in the user record.
     */
    public void registerUser(Context context, Map<String, Object> claims, FirebaseUser user) {
        Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioAlta claim->" + claims.toString());

        UserPrefs.getInstance().setUserFotoUrl(context, user.getEmail());

        UserPrefs.getInstance().setUsername(context, user.getDisplayName());
        UserPrefs.getInstance().setUserGroup(context, "nogroup");
        UserPrefs.getInstance().setUserType(context, "notype");
        UserPrefs.getInstance().setUserSubType(context, "nosubtype");
        UserPrefs.getInstance().setUserId(context, user.getUid());

        LocatorDataStore lds = new LocatorDataStore();
        // si viene edad en el claim la guardo
        if (claims.containsKey("a")) {
            UserPrefs.getInstance().setAge(context, claims.get("a").toString());
            //guardo rastro en el usrs que la edad vino del claim
            lds.saveUserAge(context, user.getUid(), claims.get("a").toString(), true);
        }

        lds.escribirUsername(context, user.getUid(), user.getDisplayName(), true);
        lds.escribirNombre(context, user.getUid(), user.getDisplayName(), true);
        lds.escribirPicture(context, user.getUid(), user.getEmail(), true);
        lds.escribirType(context, user.getUid(), "notype", true);
        lds.escribirSubType(context, user.getUid(), "nosubtype", true);
    }

    /**
     * Used to download a photo file and save it into a MP
     *
     * @param context The application's environment.
     */
    public void downloadPhotoIntoPlayer(Context context, MediaPlayer mp, String filenamepathweb) {
        // Plays the audio at filenamepathweb in mp. With a valid stored token the stream starts at
        // once; otherwise a forced token refresh runs first and the stream starts from its
        // callback.
        Log.d("emobi.java", "FlujoPL BajarFotoServidor INICIO ");
        TokenIdStore tis = new TokenIdStore();
        if (tis.isTokenValid(context)) {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor Tengo TOKENID!!!!");

            downloadAudioFromServer(context, mp, filenamepathweb, tis.getTokenId(context));
        } else {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor GESTIONO NUEVO TOKENID y ENVIO !!!!");

            ObtenerIdTokenYBajarAudio(context, mp, filenamepathweb);
        }


    }

    /**
     * Checks for the GPS permission.
     *
     * @param context The application's environment.
     * @return The permission's result.
     */
    public boolean checkLocationPermission(Context context) {

        // Returns true when location can be used in the background. Below API 23 it returns true
        // without any check, and from 23 to 28 fine location is enough. From 29 on, background
        // location is required as well, so API 29 with fine but without background location
        // returns false. A true result stores preguntarPermisosGPS 'si'.
        Boolean tengoPermisoGPS = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("emobi.java", "FlujoPL checkearPermisoGPS NO tiene permisos GPS");
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    tengoPermisoGPS = true;
                    Log.d("emobi.java", "FlujoPL checkearPermisoGPS Tiene permisos ACCESS_BACKGROUND_LOCATION y es ANDROID 10+ SDK->" + Build.VERSION.SDK_INT);
                } else {
                    Log.d("emobi.java", "FlujoPL checkearPermisoGPS NO tiene permisos ACCESS_BACKGROUND_LOCATION y es ANDROID 10+ SDK->" + Build.VERSION.SDK_INT);
                }
            } else {
                tengoPermisoGPS = true;
                Log.d("emobi.java", "FlujoPL checkearPermisoGPS Tiene permisos GPS y no es A10+ SDK->" + Build.VERSION.SDK_INT);
            }
        }

        if (tengoPermisoGPS) {
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(context, "preguntarPermisosGPS", "si");
        }
        return tengoPermisoGPS;
    }

    /**
     * Registers the user with the backend at altausuario. It sends the same device and usage
     * fields as sendSondeo plus avatar, username, photo url and FCM token, fetching and storing
     * the token first if none is stored. The reply is tagged enviarAltaUsuario, the transaction
     * processResponse handles, and the country is also set as an Amplitude user property.
     */
    public void sendUserRegistration(Context context, String idc, String tipo) {
        Log.d("emobi.java", "FlujoPL usuarioEnviarAlta()");

        PreferencesStore prefStore = new PreferencesStore();
        String url = prefStore.getComunOrDefault(context, "url_base", "https://locator.example") + "/api/v3/altausuario";

        Map<String, String> params = new HashMap<>();
        params.put("situacionusuario", context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("SituacionUsuario", "error"));
        params.put("grupo", UserPrefs.getInstance().getUserGroup(context));
        SharedPreferences sp = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        params.put("refrescosout", String.valueOf(sp.getInt("refrescosout", 0)));
        params.put("refrescosin", String.valueOf(sp.getInt("refrescosin", 0)));
        params.put("ultimouso", prefStore.getComunOrDefault(context, "ultimoUso", "error"));
        params.put("nacimientofecha", prefStore.getComunOrDefault(context, "fechaNacimiento", "error"));
        params.put("edad", prefStore.getComunOrDefault(context, "edad", "0"));
        params.put("marca", prefStore.getComun(context, "marca"));
        params.put("modelo", prefStore.getComun(context, "modelo"));
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sign_up_date", prefStore.getComunOrDefault(context, "sign_up_date", "error"));

        if (prefStore.getComun(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }

        params.put("whiteListed", prefStore.getComun(context, "whiteListed"));
        params.put("codigo", sp.getString("ultimoCodigo", "error"));
        params.put("codigo_in", sp.getString("codigoDLguardado", "error"));
        params.put("whiteListedF", prefStore.getComun(context, "whiteListedF"));
        params.put("enviocodigofecha", prefStore.getComunOrDefault(context, "enviocodigofecha", "error"));
        params.put("enviocodigoapp", prefStore.getComunOrDefault(context, "enviocodigoapp", "error"));
        params.put("idioma", Locale.getDefault().getLanguage());
        params.put("pais", getCountryCode(context));
        int verCode= -1;
        try {
          verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        params.put("version", String.valueOf(verCode));
        params.put("idc", idc);
        params.put("tipo", tipo);
        params.put("avatar", UserPrefs.getInstance().getAvatar(context));
        params.put("username", UserPrefs.getInstance().getUsername(context));
        params.put("fotourl", UserPrefs.getInstance().getPhotoUrl(context));
        String miTokenFCM = prefStore.getComun(context, "tokenfcm");
        if (miTokenFCM.equalsIgnoreCase("error")) {
            // lo actualizo en memorias y en el server
            miTokenFCM = FirebaseInstanceId.getInstance().getToken();
            prefStore.putComun(context, "tokenfcm", miTokenFCM);
            params.put("tokenfcm", miTokenFCM);


        } else {
            params.put("tokenfcm", miTokenFCM);
        }

        JSONObject obj1 = new JSONObject();
        try {
            obj1.put("pais", getCountryCode(context));
        } catch (JSONException e) {

        }

        Amplitude.getInstance().setUserProperties(obj1);

        Log.d("emobi.java", "FlujoPL Enviar altausuario params:" + params.toString());

        sendRequest(context, idc, url, params, "enviarAltaUsuario");
    }

    /**
     * Used to download a photo file and save it into an ImageView
     *
     * @param context The application's environment.
     */
    public void downloadPhotoIntoView(Context context, ImageView imageView, String filename) {
        // Loads the photo at filename into imageView, at once with a valid stored token, otherwise
        // after a forced token refresh whose callback starts the load.
        Log.d("emobi.java", "FlujoPL BajarFotoServidor INICIO ");
        TokenIdStore tis = new TokenIdStore();
        if (tis.isTokenValid(context)) {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor Tengo TOKENID!!!!");

            loadPhotoFromServer(context, imageView, filename, tis.getTokenId(context));
        } else {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor GESTIONO NUEVO TOKENID y ENVIO !!!!");

            ObtenerIdTokenYBajarFoto(context, imageView, filename);
        }
    }

    /**
     * Checks for the background GPS permission.
     *
     * @param context The application's environment.
     * @return The permission's result.
     */
    public boolean checkBackgroundLocationPermission(Context context) {

        // Checks only background location. API 29 and later need ACCESS_BACKGROUND_LOCATION; below
        // 29 the answer is true without checking fine location either. A true result stores
        // preguntarPermisosGPS 'si'.
        Boolean tengoPermisoGPS = false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                tengoPermisoGPS = true;
                Log.d("emobi.java", "FlujoPL checkearPermisoGPS Tiene permisos ACCESS_BACKGROUND_LOCATION y es ANDROID 10+ SDK->" + Build.VERSION.SDK_INT);
            } else {
                Log.d("emobi.java", "FlujoPL checkearPermisoGPS NO tiene permisos ACCESS_BACKGROUND_LOCATION y es ANDROID 10+ SDK->" + Build.VERSION.SDK_INT);
            }
        } else {
            tengoPermisoGPS = true;
            Log.d("emobi.java", "FlujoPL checkearPermisoGPS Tiene permisos GPS y no es A10+ SDK->" + Build.VERSION.SDK_INT);
        }

        if (tengoPermisoGPS) {
            PreferencesStore ps = new PreferencesStore();
            ps.putComun(context, "preguntarPermisosGPS", "si");
        }

        return tengoPermisoGPS;
    }

    /**
     * Stores the signed-in user's profile like registerUser, without the age claim, then routes by
     * the lg claim. An absent or empty lg stores '' and opens LocatorPL at once. A non-empty lg is
     * stored and starts a groups-and-members download, and in that case this method opens no
     * screen.
     */
    public void loginUser(Context context, Map<String, Object> claims, FirebaseUser user) {
        Log.d("emobi.java", "FlujoPL usuarioLogin()");

        Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogin Inicio");

        LocatorDataStore lds = new LocatorDataStore();
        UserPrefs.getInstance().setUserFotoUrl(context, user.getEmail());

        UserPrefs.getInstance().setUsername(context, user.getDisplayName());
        UserPrefs.getInstance().setUserGroup(context, "nogroup");
        UserPrefs.getInstance().setUserType(context, "notype");
        UserPrefs.getInstance().setUserSubType(context, "nosubtype");
        UserPrefs.getInstance().setUserId(context, user.getUid());

        lds.escribirUsername(context, user.getUid(), user.getDisplayName(), true);
        lds.escribirNombre(context, user.getUid(), user.getDisplayName(), true);
        lds.escribirPicture(context, user.getUid(), user.getEmail(), true);
        lds.escribirType(context, user.getUid(), "notype", true);
        lds.escribirSubType(context, user.getUid(), "nosubtype", true);

        if (claims.containsKey("lg")) {
            String gruposClaim = claims.get("lg").toString();
            // Guardo en preferencias locales lo que viene en el claim
            lds.escribirComun(context, "lg", gruposClaim);
            if (gruposClaim.isEmpty()) {
                Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogin lg vacío en claim=> cantidad de grupos=0");

                Intent intent = new Intent(context, LocatorPL.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(context, intent);
            } else {

                Integer cantidadGruposClaim = gruposClaim.split(",").length;
                Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogindefinido lg en claim=>" + gruposClaim);
                Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogindefinido lg en claim=> cantidad de grupos=" + cantidadGruposClaim);
                Log.d("emobi.java", "FlujoPL llamo a leergruposymiembros dde usuariologin");

                fetchGroupsAndMembers(context, "usuarioLogin");
            }
        } else {
            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogin no está definido lg en claim=> cantidad de grupos=0");
            // seteo la variable lg en preferencias locales en blanco
            lds.escribirComun(context, "lg", "");
            Intent intent = new Intent(context, LocatorPL.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(context, intent);
        }
    }

    /**
     * Used to compare current app's version with last version code installed.
     *
     * @param context The application's environment.
     */
    public void checkAppVersionUpdate(Context context) {
        // Stores the current versionCode under 'version' and sends a type '98' contact event when
        // it differs from the stored one or none is stored, so the first run also sends it.
        Log.d("emobi.java", "FlujoPL ChequeoActualizacionDeVersion()");
        // comparo versión actual con la última guardada en memorias lds
        LocatorDataStore lds = new LocatorDataStore();
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionActual = String.valueOf(verCode);
        String versionUltimoLanzamiento = lds.leerComunConDefecto(context, "version", "error");
        // Si no hay versión guardada o es distinta
        if (versionUltimoLanzamiento.equalsIgnoreCase("error") || !versionUltimoLanzamiento.equalsIgnoreCase(versionActual)) {
            lds.escribirComun(context, "version", versionActual);

            // Envío contacto a backend de cambio de versión
            sendContact(context, "0", "98");
        }

    }

    /**
     * Used to compare current token's with the one in shared preferences to see if it changed.
     */
    public void updateFcmToken(Context context, String anchor) {

        // Writes the runtime FCM token as this user's own stored token. It then sends the token to
        // the server only when it differs from tokenfcmservidor, the copy recorded after the last
        // accepted update. anchor is passed on as the requester label.
        PreferencesStore prefs = new PreferencesStore();
        String tokenRuntime = prefs.getComun(context, "tokenfcm");
        String tokenSP = prefs.getComun(context, "tokenfcmservidor");
        prefs.setTokenFCM(context, UserPrefs.getInstance().getUserId(context), tokenRuntime, true);
        if (tokenRuntime.equalsIgnoreCase(tokenSP)) {
            // NO hago nada ya que están sincronizados en SP y/o DB
            Log.d("emobi.java", " actualizartoken checkeartokenfcmdesactualizadoenbd: NO");
        } else {
            // Llamo a la rest actualizartoken porque el token local y el del servidor en SP difieren
            Log.d("emobi.java", " actualizartoken checkeartokenfcmdesactualizadoenbd: SI");
            sendFcmTokenUpdate(context, anchor);
        }



    }

    /**
     * Quick login when a Firebase user is already signed in. If it matches the stored user id,
     * LocatorPL opens at once; if the stored ID token is not valid, a claim refresh is started
     * first but not awaited. A different user resets the session and opens WelcomeActivity.
     */
    public void loginUserExpress(Context context, FirebaseUser user) {
        Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE0]");

        Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Inicio");
        if (UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(user.getUid())) {
            Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE100]");

            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Sin cambio de usuario");
            // De entrada ya tengo token id?
            TokenIdStore tis = new TokenIdStore();
            if (!tis.isTokenValid(context)) {
                Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE400]");

                // Si no tengo lo obtengo via claim. Si lo tengo lo paso a la próxima pantalla
                obtainIdTokenClaim(context, "usuarioLoginExpress");
                // obtainIdTokenClaim returns before the token arrives, so LocatorPL may start
                // while the claims are still being applied.
                Intent intent = new Intent(context, LocatorPL.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(context, intent);

            } else {
                Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE300]");

                Intent intent = new Intent(context, LocatorPL.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivitySafely(context, intent);
            }

        } else {
            Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE200]");

            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Hay cambio de usuario, deslogueo y llamo a WelcomeActicity");
            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Usuario almacenado en SP->" + UserPrefs.getInstance().getUserId(context));
            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Usuario logueado->" + user.getUid());
            // Cambió el usuario: deslogueo y llamo a welcome activity
            AutoCodeEntry lds = new AutoCodeEntry();
            lds.resetSession(context);
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(context, intent);
        }
    }

    // ---- from EmobiApiHelper.8.java ----


	public void notifyChatMessage( final Context context, final String idusr, final  String remitentecomun, final String tipomensaje, final String origen, final String message, final int size ) {

		// Raises the alerts for an incoming chat message. handleNewMessage passes the message id
		// as idusr, the room as remitentecomun, the kind label as tipomensaje, the sender as
		// origen and the audio length in seconds as size. Unless configChatEmergente is 'no', the
		// pop-up chat opens first; then a chat notification is shown, with text that depends on
		// the kind.
		PreferencesStore prefs = new PreferencesStore();

		if( !prefs.getComun(context, "configChatEmergente").equalsIgnoreCase("no")) {

					// The pop-up receives idusr as 'id' and the room as 'sala'.
					openMessagesActivity(context, idusr, remitentecomun);

		}

		if ( tipomensaje.equalsIgnoreCase("texto") ) {
			showChatNotificationIfEnabled(context, prefs.getName(context,origen),message,remitentecomun,origen);
		}
		else if ( tipomensaje.equalsIgnoreCase(context.getString(R.string.Photo)) ) {
			// codePointToString turns the given code point into the character appended after the
			// label.
			showChatNotificationIfEnabled(context, prefs.getName(context,origen), tipomensaje + " " +codePointToString(128247),remitentecomun,origen);
		}
		else if ( tipomensaje.equalsIgnoreCase(context.getString(R.string.Voice_message)) ) {
			// Voice notes add the length through formatSeconds: size 75 shows '(01:15)'.
			showChatNotificationIfEnabled(context, prefs.getName(context,origen), tipomensaje + " " +codePointToString(127908) + " " + "(" + formatSeconds(size) + ")" ,remitentecomun,origen);
		}
		else {
			showChatNotificationIfEnabled(context, prefs.getName(context,origen),message,remitentecomun,origen);
		}

		Log.d("emobi.java", "FlujoPL xFCMplt200 DISPARO NOTIFICACION MessagesActivityActiva@SP:" +prefs.getComun(context, "MessagesActivityActiva") );


	}

	/**
	 * Uploads a buffered positions batch to posthistorialposiciones through the listener route;
	 * the listener deletes the local buffers when the server answers 'ok'. The same params map
	 * goes to the request and to the listener, so a resend after an expired token sends the same
	 * batch.
	 */
	public void postPositionHistory( final Context context, final  String posiciones ) {

		Log.d("emobi.java", "FlujoPL PosThistorialposiciones");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/posthistorialposiciones";


		Map<String, String> params = new HashMap<String, String>();
		params.put("posiciones", posiciones);


		sendRequestWithListener(context, "0", urlpostgrupo, params , "PosThistorialposiciones",
				createLocationHistoryListener(context, "0", urlpostgrupo, params , "historialposiciones"));




	}


	/**
	 * Requests all groups and members for this user. The reply is only published as a StringPair
	 * tagged leergruposymiembros for subscribers to parse. idsolicitante is sent as solicitante
	 * and labels who asked.
	 */
	public void fetchGroupsAndMembers( final Context context, final  String idsolicitante ) {

		Log.d("emobi.java", "FlujoPL leergruposymiembros()");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/leergruposymiembros";


		Map<String, String> params = new HashMap<String, String>();
		params.put("solicitante", idsolicitante);


		sendRequest(context, "0", urlpostgrupo, params , "leergruposymiembros");


	}



	/**
	 * Same request as fetchGroupsAndMembers, but the listener from createGroupMembersListener
	 * parses the reply itself and stores groups and members without waiting for any subscriber.
	 */
	public void fetchGroupsAndMembersWithResponse( final Context context, final  String idsolicitante ) {

		Log.d("emobi.java", "FlujoPL leergruposymiembrosRL ProcesaRRespuestaleergruposymiembros INICIO" );

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/leergruposymiembros";


		Map<String, String> params = new HashMap<String, String>();
		params.put("solicitante", idsolicitante);


		sendRequestWithListener(context, "0", urlpostgrupo, params, "leergruposymiembros", createGroupMembersListener(context, "0", urlpostgrupo, params , "leergruposymiembros"));


	}


	/**
	 * Asks the server to remove member idmb from group idgrupo under borrarmiembro, the service
	 * removeMember parses. The two-argument leaveGroup further down leaves through
	 * postabandonargrupo instead.
	 */
	public void leaveGroup( final Context context, final  String idgrupo , final String idmb ) {

		Log.d("emobi.java", "FlujoPL abandonargrupo()");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/borrarmiembro";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idgrupo", idgrupo);
		params.put("miembroaborrar", idmb);


		sendRequest(context, "0", urlpostgrupo, params , "borrarmiembro");


	}

	/**
	 * Shows a bar on activity with message and an OK action wired to listener. Text and action use
	 * typeface style 1, which is Typeface.BOLD, with up to five centred lines on a white
	 * background and the action in red.
	 */
	public void showOverlayPermissionBar( final Context context, final Activity activity, final String message, final View.OnClickListener listener ) {

		Snacky.Builder builder = Snacky.builder();
		builder.setBackgroundColor(Color.parseColor("#ffffff"));
		builder.setTextSize(11.0F);
		builder.setTextColor(Color.parseColor("#000000"));
		builder.setTextTypefaceStyle(1);
		builder.setText(message);
		builder.setMaxLines(5);
		builder.centerText();
		builder.setActionText(context.getString(R.string.ok));
		builder.setActionTextColor(Color.parseColor("#ed0909"));
		builder.setActionTextSize(11.0F);
		builder.setActionTextTypefaceStyle(1);
		builder.setActionClickListener(listener);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setActivity(activity);
		builder.setDuration(0);
		builder.build().show();

	}

	/**
	 * Sends a new place to postlugarcreate with id, name, group, latitude, longitude, radius and
	 * alert list as given; the reply reaches subscribers tagged PosTlugarcreate.
	 */
	public void postPlaceCreate( final Context context, final  String idlugar, final  String nombre, final  String idgrupo, final String latitud, final String longitud, final String radio, final String alertas ) {

		Log.d("emobi.java", "FlujoPL PosTlugarcreate() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/postlugarcreate";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idlugar", idlugar);
		params.put("nombre", nombre);
		params.put("grupo", idgrupo);
		params.put("lat", latitud);
		params.put("lng", longitud);
		params.put("radio", radio);
		params.put("alertas", alertas);


		sendRequest(context, "0", urlpostgrupo, params , "PosTlugarcreate");


	}

	/**
	 * Same fields as postPlaceCreate, sent to postlugarupdate; savePlaceAlert posts the same
	 * fields to postlugarupdatealertas instead.
	 */
	public void postPlaceUpdate( final Context context, final  String idlugar, final  String nombre, final  String idgrupo, final String latitud, final String longitud, final String radio, final String alertas ) {

		Log.d("emobi.java", "FlujoPL PosTlugarupdate() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/postlugarupdate";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idlugar", idlugar);
		params.put("nombre", nombre);
		params.put("grupo", idgrupo);
		params.put("lat", latitud);
		params.put("lng", longitud);
		params.put("radio", radio);
		params.put("alertas", alertas);


		sendRequest(context, "0", urlpostgrupo, params , "PosTlugarupdate");


	}

	/**
	 * Asks the server to delete place idlugar; the local files of a place are removed by
	 * onGeofenceDeleted, not here.
	 */
	public void postPlaceDelete( final Context context, final  String idlugar ) {

		Log.d("emobi.java", "FlujoPL PosTlugardelete() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/postlugardelete";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idlugar", idlugar);


		sendRequest(context, "0", urlpostgrupo, params , "PosTlugardelete");


	}

	/**
	 * Requests the stored position history of user idusr in group idgrupo for day idhist. The
	 * reply is tagged PosThitorialBajar, the origin downloadPositionHistory accepts.
	 */
	public void requestPositionHistory( final Context context, final  String idusr , final String idhist , final String idgrupo ) {

		Log.d("emobi.java", "FlujoPL PosThitorialBajar() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/posthistorialbajar";


		String iddia=idhist;

		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("useridh", idusr);
		params.put("iddia", iddia);


		sendRequest(context, "0", urlpostgrupo, params , "PosThitorialBajar");


	}


	/**
	 * Acknowledges delivery of message idhs in room hashsala; in the call from handleNewMessage, t
	 * is the sender's FCM token.
	 */
	public void postMessageAck( final Context context, final  String hashsala, final  String idhs , final  String t ) {

		Log.d("emobi.java", "FlujoPL PosT ack mensaje() <-");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/ackmensaje";


		Map<String, String> params = new HashMap<String, String>();
		params.put("sala", hashsala);
		params.put("t", t);
		params.put("idmensaje", idhs);


		sendRequest(context, "0" , urlpostgrupo, params , "ackmensaje");


	}

	/**
	 * Acknowledges a refresh request. handleRefreshRequest passes the requester's FCM token as
	 * csvfaltantes, so that token is what goes under t.
	 */
	public void postGroupRefreshAck( final Context context, final  String idgrupo, final  String idrefresco , final String csvfaltantes ) {

		Log.d("emobi.java", "FlujoPL PosT ack refrescoGrupo() <-");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/ackrefrescogrupo";


		// The missing-ids CSV goes under "t" and the refresh id under "idp".
		// reportPendingUsers sends the same CSV under "csvfaltantes".
		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("t", csvfaltantes);
		params.put("idp", idrefresco);


		sendRequest(context, "0" , urlpostgrupo, params , "ackrefrescogrupo");


	}

	/**
	 * Reports at the end of a refresh which members did not answer: idproceso as idp and the
	 * missing ids as csvfaltantes.
	 */
	public void reportPendingUsers( final Context context, final  String idgrupo, final  String idproceso , final String csvfaltantes ) {

		Log.d("emobi.java", "FlujoPL PosTfinRefrescoGrupo() -> idGrupo:" + idgrupo + " idProceso:" + idproceso  + " csvfaltantes:" + csvfaltantes );

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlposfin = urlbase + "/api/v3/postfinrefresco";


		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("csvfaltantes", csvfaltantes);
		params.put("idp", idproceso);


		sendRequest(context, "0" , urlposfin, params , "finrefrescogrupo");


	}

	/**
	 * Publishes a group event: t as tcsv, descripcion as tipo, and idusr, latlng and valor3 as
	 * valor1 to valor3. These are the field names handleRxMessage reads from FCM events.
	 */
	public void postGroupEvent( final Context context, final String idgrupo, final String t, final String descripcion, final String idusr, final String latlng, final String valor3 ) {

		Log.d("emobi.java", "FlujoPL posteventogrupo() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/posteventogrupo";


		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("tcsv", t);
		params.put("tipo", descripcion);
		params.put("valor1", idusr);
		params.put("valor2", latlng);
		params.put("valor3", valor3);


		sendRequest(context, "0", urlpostgrupo, params , "posteventogrupo");


	}



	/**
	 * Stamps ultimo_onalarmreceivegeneral with now in milliseconds, the value respondSondeoPl
	 * turns into minutes since. It then sets one wake-up alarm that broadcasts to
	 * OnAlarmReceiveGeneral one minute later. The alarm does not repeat by itself.
	 */
	public void scheduleGeneralAlarm( final Context context ) {

		PreferencesStore prefs = new PreferencesStore();

		// the stored timestamp is only validated, its value is not used
		String seg = prefs.getComun( context ,"ultimo_onalarmreceivegeneral" );
		try {
			long segatras = Long.parseLong(seg);
		}
		catch( NumberFormatException nfe ) {}

		Date dateahora = new Date();
		long longahora = dateahora.getTime();

		prefs.putComun( context, "ultimo_onalarmreceivegeneral", String.valueOf(longahora) );


		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, OnAlarmReceiveGeneral.class);
		// The same intent and request code are used each time, so the PendingIntent matches the
		// previous one and AlarmManager replaces any pending alarm instead of adding another.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);


		Log.d("emobi.java", "FlujoPL LocatorPL->emobi MonitoreoLoc AlarmManager OnAlarmReceiveGeneral disparo");



		Long tminutos=1L;


		Log.d("emobi.java", "FlujoPL LocatorPL->emobi [ PosOK T ]--------> lanzarAlarmGeneral( Próx OnAlarmReceive en " + tminutos + " minutos" );


		// 1 minute times 60 times 1000 gives 60000 ms.
		Long trepeticionmili = tminutos * 60 * 1000;

		// setExact exists from API 19, where plain set became inexact; older versions use set.
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + trepeticionmili,
					alarmIntent);
		} else
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + trepeticionmili,
					alarmIntent);
		}

	}


	/**
	 * Posts a system notification with titulo and descripcion that opens SplashActivity with the
	 * tipopl extra. Each call uses the current millisecond time, cut to an int, as its id, so
	 * notifications stack instead of replacing each other. From Android 8 it first registers the
	 * high-importance 'eMobi' channel, which does not duplicate an existing one, and uses a
	 * TaskStackBuilder intent. Older versions use the one-shot PendingIntent directly.
	 */
	public void showSplashNotification( final Context context, final String titulo , final String descripcion , final String tipopl) {

		Intent intent;

		intent = new Intent(context, SplashActivity.class);

		intent.putExtra("tipopl", tipopl);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Request code 0 with FLAG_ONE_SHOT: this PendingIntent can be sent only once.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		// artificial backstack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // FLAG_UPDATE_CURRENT with the fixed request code 0 means every notification from this
        // method shares one PendingIntent, whose tipopl extra is the one from the latest call.
        PendingIntent nPendingIntent =  stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			Log.d("emobi.java", "noti8 Es A8 " );

			String NOTIFICATION_CHANNEL_ID = "eMobi";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "eMobi", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(notificationChannel);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder	mBuilder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(titulo)
                            .setContentText(descripcion)
                            .setAutoCancel(false)
                            .setLights(0xFFFF00FF, 500, 500) // 500 es ms
                            .setSound(soundUri)
                            .setContentIntent(pIntent)
                    ;

                Date d = new Date();
                // The cast keeps the low 32 bits of the millisecond time, so the id may be
                // negative, and two calls in the same millisecond reuse an id.
                int diijki = (int) d.getTime();

                // Replaces the content intent set in the builder, so on Android 8 and later taps
                // go through the stack-builder PendingIntent.
                mBuilder.setContentIntent(nPendingIntent);
                mNotificationManager.notify( diijki, mBuilder.build() );

				Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );


		}
		else{

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(context).
							setSmallIcon(R.mipmap.ic_launcher).
							setContentTitle(titulo).
							setContentText(descripcion).
							setAutoCancel(false).
							setLights(0xFFFF00FF, 500, 500).setSound(soundUri)
							.setContentIntent(pIntent)
					;

			int n = (int) new Date().getTime();
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			notificationManager.notify(n, notificationBuilder.build());

			Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );

		}

	}

	/**
	 * Shows the notification unless configNotificacionesHabilitadasGeneral is 'no'; any other
	 * stored value counts as enabled.
	 */
	public void showSplashNotificationIfEnabled( final Context context, final  String titulo , final  String descripcion , final String tipopl) {

		PreferencesStore prefs = new PreferencesStore();

		if(!prefs.getComun( context, "configNotificacionesHabilitadasGeneral").equalsIgnoreCase("no")) {

			showSplashNotification(context, titulo, descripcion , tipopl);

		}

	}

	/**
	 * Same check as showSplashNotificationIfEnabled, with tipopl fixed to 'na'.
	 */
	public void showDefaultNotificationIfEnabled( final Context context, final  String titulo , final  String descripcion ) {

		PreferencesStore prefs = new PreferencesStore();

		if(!prefs.getComun( context, "configNotificacionesHabilitadasGeneral").equalsIgnoreCase("no")) {

			showSplashNotification(context, titulo, descripcion , "na");

		}

	}


	/**
	 * Posts the chat notification for room hashsala, opening MessagesActivity with sala and rte
	 * extras. The id comes from MessageStore per room, so each new message replaces that room's
	 * notification, and the inbox lines are the room's unread messages. The Tap_notificacion_chat
	 * analytics event is logged when the notification is shown, not when it is tapped.
	 */
	public void showChatNotification( final Context context, final String titulo, final String text, final String hashsala, final String idusrrem ) {


		Amplitude.getInstance().logEvent("Tap_notificacion_chat");


		Intent intent2;

		intent2 = new Intent( context, MessagesActivity.class);

		intent2.putExtra("sala", hashsala);
		intent2.putExtra("rte", idusrrem);

		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pIntent = PendingIntent.getActivity(context, hashsala.hashCode(), intent2, PendingIntent.FLAG_ONE_SHOT);

		// artificial backstack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(intent2);

		// The request code comes from the room, so each room's notification keeps its own "sala"
		// and "rte" extras; FLAG_UPDATE_CURRENT refreshes them for a new message in the same room.
		PendingIntent nPendingIntent = stackBuilder.getPendingIntent(
				hashsala.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);


		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			Log.d("emobi.java", "noti8 Es A8 " );

			String NOTIFICATION_CHANNEL_ID = "eMobi";

			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "eMobi", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mNotificationManager.createNotificationChannel(notificationChannel);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			MessageStore messageStore  = new MessageStore();

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			int notificationId =messageStore.getNotificationId(context, hashsala);

			String nombre = messageStore.getRoomMemberNames(context, hashsala);

			inboxStyle.setBigContentTitle(nombre);

			ArrayList<String> array = new ArrayList<String>();

			array =messageStore.readUnreadMessagesCsv(context, hashsala);

			for (int i = 0; i < array.size(); i++) {

				inboxStyle.addLine(array.get(i));

			}

			NotificationCompat.Builder	mBuilder =
					new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(titulo)
							.setContentText(text)
							.setAutoCancel(false)
							.setLights(0xFFFF00FF, 500, 500) // 500 es ms
							.setSound(soundUri)
							.setStyle(inboxStyle)

							.setContentIntent(pIntent)
					;



			mBuilder.setContentIntent(nPendingIntent);
			mNotificationManager.notify( notificationId, mBuilder.build() );




			Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );

		}
		else{

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			MessageStore messageStore = new MessageStore();

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			int notificationId =messageStore.getNotificationId(context, hashsala );

			String nombre = messageStore.getRoomMemberNames(context, hashsala);

			inboxStyle.setBigContentTitle(nombre);

			ArrayList<String> array = new ArrayList<String>();

			array =messageStore.readUnreadMessagesCsv(context, hashsala);

			for (int i = 0; i < array.size(); i++) {

				inboxStyle.addLine(array.get(i));

			}




			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(context)
							.setSmallIcon( R.mipmap.ic_launcher )
							.setContentTitle( titulo )
							.setContentText( text )
							.setAutoCancel( false )
							.setLights(0xFFFF00FF, 500, 500)
							.setSound(soundUri)
							.setStyle(inboxStyle)
					;

			// Before Android 8 the one-shot pIntent is used, which can be sent only once.
			notificationBuilder
					.setContentIntent(pIntent);

			Date mdate = new Date ();

			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(notificationId, notificationBuilder.build());



			Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );

		}

	}

	/**
	 * Shows the chat notification unless configNotificacionesHabilitadasGeneral is 'no'.
	 */
	public void showChatNotificationIfEnabled( final Context context, final String titulo, final String text, final String hashsala, final String idusrrem ) {

		PreferencesStore prefs = new PreferencesStore();

		if(!prefs.getComun( context, "configNotificacionesHabilitadasGeneral").equalsIgnoreCase("no")) {

			showChatNotification(context , titulo, text, hashsala, idusrrem);

		}

	}

	/**
	 * Starts intent from context and ignores a null intent. The Logger call only writes a trace
	 * line before the launch.
	 */
	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

    // ---- from LocatorPL.java ----
    public void checkWhiteListed(Context context) {
        // Records as whiteListed whether the app is exempt from battery optimizations: 'si' or
        // 'no' from PowerManager on API 23 and later, and 'na' below, where no such setting
        // exists. The same value is set as an Amplitude user property, and the report builders
        // send it.
        Log.d("emobi.java", "FlujoPL ChequeoWhiteListed()");


        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String appName = context.getPackageName();
            if (!pm.isIgnoringBatteryOptimizations(appName)) {
                //App is not white listed
                new LocatorDataStore().escribirComun(context, "whiteListed", "no");
                JSONObject params = new JSONObject();
                try {
                    params.put("whiteListed", "no");
                } catch (JSONException e) {
                }
                Amplitude.getInstance().setUserProperties(params);
            } else {
                //App is white listed
                new LocatorDataStore().escribirComun(context, "whiteListed", "si");
                JSONObject params = new JSONObject();
                try {
                    params.put("whiteListed", "si");
                } catch (JSONException e) {
                }
                Amplitude.getInstance().setUserProperties(params);
            }
        } else {
            //App es white listed forzosamente por ser API menor a 23
            new LocatorDataStore().escribirComun(context, "whiteListed", "na");
            JSONObject params = new JSONObject();
            try {
                params.put("whiteListed", "na");
            } catch (JSONException e) {
            }
            Amplitude.getInstance().setUserProperties(params);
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
        // Asks the server to read or create the code of group idGrupo with name nombre; the reply
        // is tagged respuestaCodigoLeerOAlta.
        Log.d("emobi.java", "FlujoPL codigoLeerOAlta()");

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
        // Opens the pop-up chat with a new-task flag, which lets it start from a non-Activity
        // context such as the FCM handler's; 'id' and 'sala' go in the bundle.
        Intent intent = new Intent(context, MessagesActivityPopPL.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", idgrupo);
        bundle.putString("sala", enviode);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context,intent);
    }

    /**
     * Requests a personal code. params starts empty, and getParams still adds token, version and
     * tokenfcm 'nd'.
     */
    public void generatePersonalCode(Context context) {
        Log.d("emobi.java", "FlujoPL codigopersonalgenerar()");

        //Construcción parametros
        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/codigopersonalgenerar";
        Map<String, String> parametros = new HashMap<>();
        sendRequest(context, "0", urlDestino, parametros, "codigopersonalgenerar");

    }

    /**
     * Confirms joining with code and the reCAPTCHA token; the reply is tagged confirmaingreso.
     */
    public void confirmEntry(Context context, String codigo, String tokenRecaptcha) {
        Log.d("emobi.java", "FlujoPL confirmaingreso()");


        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/confirmaingreso";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("tokenRecaptcha", tokenRecaptcha);

        sendRequest(context, "0", urlDestino, parametros, "confirmaingreso");

    }

    /**
     * Variant of confirmEntry that sends a verification value vc to confirmaingresovc.
     */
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
        // Values are stringified, so a number 5 becomes '5' and a nested object or array becomes
        // its JSON text. Callers compare with equalsIgnoreCase('error'), which also matches the
        // 'ERROR' returned for a null object, so both failures look the same to them.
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

    /**
     * Leaves group idgrupo through postabandonargrupo; handlePostEvent applies the reply.
     */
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
        // Sends a telemetry event of type tipo to v2 rxevento with the sondeo report's device and
        // usage fields, except the country. idcaducado is sent as idc and also labels analytics on
        // failure. checkAppVersionUpdate uses this with type '98'.
        Log.d("emobi.java", "FlujoPL EnviarContacto()");


        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v2/rxevento";


        LocatorDataStore lds = new LocatorDataStore();
        SharedPreferences sp1 = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        Map<String, String> parametros = new HashMap<>();
        parametros.put("situacionusuario", sp1.getString("SituacionUsuario", "error"));
        parametros.put("grupo", UserPrefs.getInstance().getUserGroup(context));
        parametros.put("refrescosout", String.valueOf(sp1.getInt("refrescosout", 0)));
        parametros.put("refrescosin", String.valueOf(sp1.getInt("refrescosin", 0)));
        parametros.put("ultimouso", lds.leerComunConDefecto(context, "ultimoUso", "error"));
        parametros.put("nacimientofecha", lds.leerComunConDefecto(context, "fechaNacimiento", "error"));
        parametros.put("edad", lds.leerComunConDefecto(context, "edad", "0"));
        parametros.put("marca", lds.leerComun(context, "marca"));
        parametros.put("modelo", lds.leerComun(context, "modelo"));
        parametros.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        parametros.put("sign_up_date", lds.leerComunConDefecto(context, "sign_up_date", "error"));

        if (lds.leerComun(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }
        parametros.put("whiteListed", lds.leerComun(context, "whiteListed"));

        parametros.put("codigo", sp1.getString("ultimoCodigo", "error"));
        parametros.put("codigo_in", sp1.getString("codigoDLguardado", "error"));
        parametros.put("whiteListedF", lds.leerComun(context, "whiteListedF"));
        parametros.put("enviocodigofecha", lds.leerComunConDefecto(context, "enviocodigofecha", "error"));
        parametros.put("enviocodigoapp", lds.leerComunConDefecto(context, "enviocodigoapp", "error"));
        parametros.put("idioma", Locale.getDefault().getLanguage());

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
     * Character.toChars returns one char for code points up to 0xFFFF and a surrogate pair above,
     * so the string has length 1 or 2; 65 gives 'A'. An invalid code point throws
     * IllegalArgumentException.
     */
    public String codePointToString(int i) {
        char[] charPair = Character.toChars(i);
        return new String(charPair);
    }

    /**
     * Forces a new ID token, stores it with its expiry and applies its claims through
     * analyzeClaim; nothing is posted. Without a user, on failure, or on an unsuccessful task,
     * only an analytics event with an empty idc is logged.
     */
    public void obtainIdTokenClaim(Context context, String idc) {
        Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC0] ProcesaRRespuestaleergruposymiembros");
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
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
                            Amplitude.getInstance().logEvent("emobi.java_ObtenerIdTokenClaim_OnFailureListener", params);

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

                                tks.setExpirationTimestamp(context, String.valueOf(task.getResult().getExpirationTimestamp()));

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
                                Amplitude.getInstance().logEvent("emobi.java_ObtenerIdTokenClaim_taskMal", params);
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
            Amplitude.getInstance().logEvent("emobi.java_ObtenerIdTokenClaim_usernull", params);
        }
    }


    //
    // Comunicaciones con el BES (API v3)
    //

    public void createGroup(Context context, String nombre) {
        // Creates a group named nombre. The reply is tagged respuestaPostAltaGrupoYCodigo, the
        // transaction processGroupCreationResponse handles.
        Log.d("emobi.java", "FlujoPL grupoAlta()");

        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/altagrupoycodigo";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("nombre", nombre);

        sendRequest(context, "0", urlDestino, parametros, "respuestaPostAltaGrupoYCodigo");

    }

    /**
     * Submits a join code with its reCAPTCHA token and the device language, tagged ingresarCodigo,
     * which handleEvent accepts.
     */
    public void enterCode(Context context, String codigo, String tokenRecaptcha) {

        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/ingresacodigo";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("tokenRecaptcha", tokenRecaptcha);
        parametros.put("idioma", Locale.getDefault().getLanguage());

        sendRequest(context, "0", urlDestino, parametros, "ingresarCodigo");

    }

    /**
     * Same as enterCode but with a verification value vc instead of reCAPTCHA, tagged
     * ingresarCodigoyvc.
     */
    public void enterCodeWithVerification(Context context, String codigo, String vc) {

        String urlDestino = new PreferencesStore().getComunOrDefault(context, "url_base", "https://api.locator.example");
        urlDestino += "/api/v3/ingresacodigoyvc";

        Map<String, String> parametros = new HashMap<>();
        parametros.put("codigo", codigo);
        parametros.put("vc", vc);
        parametros.put("idioma", Locale.getDefault().getLanguage());

        sendRequest(context, "0", urlDestino, parametros, "ingresarCodigoyvc");

    }

    /**
     * Rebuilds local groups from the grupos object keyed by group id. lg is reset to 'error' and
     * rebuilt in key order, with the first group becoming active. Per group it stores the name,
     * each member's avatar, photo url, name, email, FCM token, membership and admin flag, and each
     * place's fields. Then it commits the pending ug, um, ul and utfcm values and posts
     * GeofencesAlta and operacionConMiembroRealizadaLocalmente. A failure in any member or place
     * sets the result to 'mal', but processing goes on.
     */
    public String processGroupsAndMembers(Context context, JSONObject jsonGrupos) {
        String result = "ok";
        /*Procesar Objeto (leergruposymiembros)*/

        PreferencesStore ps = new PreferencesStore();
        // Starting from 'error' sends the first group found into the else branch, so it becomes
        // both the list and the active group. A reply with no object-valued groups leaves lg as
        // 'error'.
        ps.putComun(context, "lg", "error");
        for (Iterator<String> iter = jsonGrupos.keys(); iter.hasNext(); ) {
            String idGrupo = iter.next();

            try {
                // Values that are not objects are skipped without marking the result.
                if (jsonGrupos.get(idGrupo) instanceof JSONObject) {

                    JSONObject jsonGrupo = new JSONObject(jsonGrupos.get(idGrupo).toString());

                    Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal jsonGrupos2SP LocatorPL leergruposymiembros idGrupo->" + idGrupo);

                    // Groups 5 and 9 give lg '5' with 5 active, then '5,9'; Android's JSONObject
                    // keeps keys in reply order.
                    String listaGrupos = ps.getComun(context, "lg");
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

                                JSONObject jsonu = new JSONObject(jsonMiembros.get(z).toString());
                                String idUsuario = jsonu.get("userid").toString();

                                // Para el usuario propio, completar avatar y foto solo si aún no están definidos
                                if (idUsuario.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))) {
                                    // For this user, avatar and photo url in UserPrefs are only
                                    // filled when still 'sindefinir' or 'error', so a local choice
                                    // is kept. The member store below is always overwritten.
                                    String os = UserPrefs.getInstance().getAvatar(context);
                                    if (os.equalsIgnoreCase("sindefinir") || os.equalsIgnoreCase("error")) {
                                        UserPrefs.getInstance().setUserAvatar(context, jsonu.get("avatar").toString());
                                    }
                                    String ofu = UserPrefs.getInstance().getPhotoUrl(context);
                                    if (ofu.equalsIgnoreCase("sindefinir") || ofu.equalsIgnoreCase("error")) {
                                        UserPrefs.getInstance().setUserFotoUrl(context, jsonu.get("fotourl").toString());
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

                                // administrador '1' adds admin rights, and any other value removes
                                // them, so a demotion on the server is applied here too.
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


                        // lugares is parsed per group. Each place keeps its alert choice, which is
                        // set to 'no' only when none is stored.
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

        String ugNuevo = ps.getComun(context, "ugnuevo");
        String umNuevo = ps.getComun(context, "umnuevo");
        String ulNuevo = ps.getComun(context, "ulnuevo");
        String utfcmNuevo = ps.getComun(context, "utfcmnuevo");

        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim ugnuevo:" + ugNuevo);
        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim umnuevo:" + umNuevo);
        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim ulnuevo:" + ulNuevo);
        Log.d("emobi.java", "RecibiRleergruposymiembros jsonGrupos2SP claim utfcmnuevo:" + utfcmNuevo);

        // Each pending value replaces the live one, and its pending key is reset to 'error', the
        // value these checks treat as nothing pending.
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
