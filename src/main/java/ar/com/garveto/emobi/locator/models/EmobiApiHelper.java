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

// Request and download helpers: they take a Firebase ID token (stored or freshly fetched),
// then download audio or photos or send POST requests with it.
public class EmobiApiHelper {
    static int attempts = 0;
    DefaultRetryPolicy retryPolicy;
    private void ObtenerIdTokenYBajarAudio(Context context, MediaPlayer mediaPlayer, String url) {
        Log.d("emobi.java", "BajarAudioServidor EjecutarObtenerIdTokenYBajarAudio INICIO");
        // Refrescar token
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // Passing true forces a fresh token from Firebase instead of returning a cached one.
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
                            c.b.a.a_2 mTracker = null;
                            mTracker.a().E("emobi.javaEOITBA_OnFailureListener", idc);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", "BajarAudioServidor addOnCompleteListener->onComplete");
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                Log.d("emobi.java", "BajarAudioServidor idTokenOK");
                                Log.d("emobi.java", "BajarAudioServidor Claims->" + task.getResult().getClaims().toString());

                                // The token and its expiration are saved before the download
                                // starts, so later calls to sendRequest can reuse them through
                                // hasValidTokenId.
                                TokenIdStore tokenIdSstore = new TokenIdStore();
                                tokenIdSstore.saveTokenId(context, idToken);
                                tokenIdSstore.saveTokenExpiration(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                // Claims are checked on every fresh token, before the token is
                                // used for the download.
                                analyzeClaim(context,claims);

                                downloadAudioFromServer(context, mediaPlayer, url, idToken);

                                updateFcmToken(context, "BajarAudioServidor");

                            } else {
                                Log.d("emobi.java", "BajarFotoServidor task NO isSuccessful()");

                                JSONObject idc = new JSONObject();
                                try {
                                    idc.put("idc", "--");
                                } catch (JSONException e) {
                                }
                                ;
                                c.b.a.a_2 mTracker = null;
                                mTracker.a().E("emobi.java_EOITBAtaskMal", idc);
                            }
                        }
                    });
        } else {
            // Without a signed-in user nothing is downloaded; only the event is recorded.
            JSONObject idc = new JSONObject();
            try {
                idc.put("idc", "--");
            } catch (JSONException e2) {
            }
            ;
            c.b.a.a_2 mTracker = null;
            mTracker.a().E("emobi.java_EOITBFusernull", idc);
        }
    }

    private void downloadAudioFromServer(Context context, MediaPlayer mediaPlayer, String url, String idToken) {
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor INICIO");
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor url:" + url);
        String[] partes = url.split("/");
        String archivo = partes[6];
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor archivo:" + archivo);
        Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor path:" + Environment.getExternalStorageDirectory().getPath());
        File file = new File(Environment.getExternalStorageDirectory().getPath(), archivo);
        // The local file check only feeds the log. Playback below always streams from the url,
        // whether or not the file exists.
        if (file.exists()) {
            Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor EXISTE ARCHIVO");
        } else {
            Log.d("emobi.java", "BajarAudioServidor EjecutarBajarAudioServidor NO EXISTE ARCHIVO->" + file.getPath());
        }
        Uri uri = Uri.parse(url);
        // The server reads the ID token from the "tokenid" header, the same header name used for
        // photos.
        Map<String, String> headers = new HashMap<>();
        headers.put("tokenid", idToken);
        // Neither IOException stops the method, so a failed setDataSource still goes on to
        // prepare.
        try {
            mediaPlayer.setDataSource(context, uri, headers);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // start is called only from the prepared callback, never directly in this method.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }


        });
    }
    /**
     * Same flow as ObtenerIdTokenYBajarAudio, but the target is the ImageView passed as
     * mediaPlayer.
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
                            c.b.a.a_2 mTracker = null;
                            mTracker.a().E("emobi.javaEOITBF_OnFailureListener", idc);
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            Log.d("emobi.java", "BajarFotoServidor addOnCompleteListener->onComplete");
                            if (task.isSuccessful()) {

                                String idToken = task.getResult().getToken();
                                Log.d("emobi.java", "BajarFotoServidor idTokenOK");
                                Log.d("emobi.java", "BajarFotoServidor Claims->" + task.getResult().getClaims().toString());

                                TokenIdStore tokenIdSstore = new TokenIdStore();
                                tokenIdSstore.saveTokenId(context, idToken);
                                tokenIdSstore.saveTokenExpiration(context, String.valueOf(task.getResult().getExpirationTimestamp()));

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
                                c.b.a.a_2 mTracker = null;
                                mTracker.a().E("emobi.java_EOITBFtaskMal", idc);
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
            c.b.a.a_2 mTracker = null;
            mTracker.a().E("emobi.java_EOITBFusernull", idc);
        }
    }

    /**
     * Loads the photo at the given url into the view, sending the ID token in the tokenid header.
     */
    private void loadPhotoFromServer(Context context, ImageView imageView, String url, String idToken) {
        Log.d("emobi.java", "BajarFotoServidor EjecutarBajarFotoServidor INICIO");
        Log.d("emobi.java", "BajarFotoServidor EjecutarBajarFotoServidor url:" + url);


        LazyHeaders headers = new LazyHeaders.Builder()
                .addHeader("tokenid", idToken)
                .build();

        // Glide keys its cache on the url alone, not on the headers. A photo already cached for
        // this url is reused even when the token has changed.
        GlideUrl bajarFoto = new GlideUrl(
                url, headers);

        Glide.with(context).load(bajarFoto).into(imageView);

    }

    /**
     * The stored token is reused while hasValidTokenId accepts it. Otherwise a forced refresh runs
     * first and the post happens from its callback, so the request is sent later, not during this
     * call.
     */
    private void sendRequest(Context context, String userId, String url, Map<String, String> params, String origin) {
        Log.d("emobi.java", "FlujoPL Enviar()-> origen:" + origin);
        //Primera revisión, validar y no refrescar ni gestionar un nuevo TokenId veo si está en store
        TokenIdStore tokenIdStore = new TokenIdStore();
        if (tokenIdStore.hasValidTokenId(context)) {
            Log.d("emobi.java", "FlujoPL jsoni REUTILIZO TOKENID!!!!");
            postWithTokenRefresh(context, tokenIdStore.getTokenId(context), userId, url, params, origin);
        } else {
            Log.d("emobi.java", "FlujoPL jsoni GESTIONO NUEVO TOKENID y ENVIO !!!!");
            ObtenerIdTokenYRealizarPost(context, userId, url, params, origin);
        }
    }
    /**
     * Formats a duration. 125 gives "02:05" and 3725 gives "01:02:05". GMT keeps the device time
     * zone from shifting the hours.
     */
    public static String formatSeconds(int timeInSeconds) {
        Date date = new Date(timeInSeconds * 1000);
        SimpleDateFormat simpleDateFormat = timeInSeconds >= 3600 ? new SimpleDateFormat("HH:mm:ss") : new SimpleDateFormat("mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }
    /**
     * Same choice as sendRequest, but the listener is carried through to postWithRetry on both
     * paths.
     */
    private void sendRequestWithListener(Context context, String userId, String url, Map<String, String> params, String origin, final Response.Listener<String> listener) {
        Log.d("emobi.java", "FlujoPL actualizartoken  PosThistorialposiciones EnviarRL()-> origen:" + origin);
        //Primera revisión, validar y no refrescar ni gestionar un nuevo TokenId veo si está en store
        TokenIdStore tokenIdStore = new TokenIdStore();
        if (tokenIdStore.hasValidTokenId(context)) {

            Log.d("emobi.java", "FlujoPL actualizartoken  PosThistorialposiciones jsoni REUTILIZO TOKENID!!!!");
            postWithRetry(context, tokenIdStore.getTokenId(context), userId, url, params, origin, listener);
        } else {
            Log.d("emobi.java", "FlujoPL actualizartoken  PosThistorialposiciones jsoni GESTIONO NUEVO TOKENID y ENVIO !!!!");
            ObtenerIdTokenYRealizarPostRL(context, userId, url, params, origin, listener);

        }
    }

    /**
     * Returns a lowercase two-letter country code, or the literal "error" when neither the SIM nor
     * the network gives one, or when any exception is thrown. Callers must compare against
     * "error", not null.
     */
    public static String getCountryCode(Context context) {
        try {

            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Primero tratar de obtener el código del SIM local
            String simCountry = tm.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                // Locale.US keeps the lowercasing independent of the device language.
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
        return "error";
    }

    /**
     * On success the refreshed token is stored and the post is sent. updateFcmToken runs after the
     * post has been handed off.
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
                                // The idc field carries the caller's userId here, where the
                                // download paths use "--".
                                idc.put("idc", userId);
                            } catch (JSONException e2) {
                            }
                            ;
                            c.b.a.a_2 mTracker = null;
                            mTracker.a().E("emobi.java_OnFailureListener", idc);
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
                                tokenIdSstore.saveTokenId(context, idToken);
                                tokenIdSstore.saveTokenExpiration(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                analyzeClaim(context, claims);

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
                                c.b.a.a_2 mTracker = null;
                                mTracker.a().E("emobi.java_taskMal", idc);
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
            c.b.a.a_2 mTracker = null;
            mTracker.a().E("emobi.java_usernull", idc);
        }
    }

    /**
     * Unlike ObtenerIdTokenYRealizarPost, this path never calls updateFcmToken after posting.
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
                            c.b.a.a_2 mTracker = null;
                            mTracker.a().E("emobi.java_OnFailureListener", idc);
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
                                tokenIdSstore.saveTokenId(context, idToken);
                                tokenIdSstore.saveTokenExpiration(context, String.valueOf(task.getResult().getExpirationTimestamp()));

                                Map<String, Object> claims = task.getResult().getClaims();
                                analyzeClaim(context, claims);

                                postWithRetry(context, idToken, userId, url, params, origen, listener);


                            } else {
                                Log.d("emobi.java", " actualizartoken jsoni Refrescar task NO isSuccessful()");
                                JSONObject idc = new JSONObject();
                                try {
                                    idc.put("idc", userId);
                                } catch (JSONException e) {
                                }
                                ;
                                c.b.a.a_2 mTracker = null;
                                mTracker.a().E("emobi.java_taskMal", idc);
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
            c.b.a.a_2 mTracker = null;
            mTracker.a().E("emobi.java_usernull", idc);
        }
    }
    public void postPlaceUpdateAlerts(Context context, String id, String nombre, String grupo, String lat, String lng, String radio, String alertas) {
        Log.d("emobi.java", "FlujoPL PosTlugarupdate() ->");


        PreferencesStore preferenceStore = new PreferencesStore();
        String url = preferenceStore.getComunOrDefault(context, "url_base", "https://emobi.app") + "/api/v3/postlugarupdatealertas";
        // userId is a fixed "0". In ObtenerIdTokenYRealizarPost it only fills the idc field of
        // failure events.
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
     * Acts only when accionServidor equals "postabandonargrupo", ignoring case. Any other action,
     * or an error code other than "0", "10", "1" or "2", does nothing.
     */
    public void handleAbandonGroupResponse(Context context, String response, String accionServidor) {
        if (accionServidor.equalsIgnoreCase("postabandonargrupo")) {
            JSONObject jsoDataAG = null;
            try {
                jsoDataAG = new JSONObject(response.toString());
                // The error field must be a JSON string. A missing key throws JSONException and
                // the whole response is skipped.
                String error = (String) jsoDataAG.get("error");
                Log.d ("emobi.java", " MessageEvent-> error: " + error);

                // Both "0" and "10" are handled as a successful leave.
                if (error.equalsIgnoreCase("0") || error.equalsIgnoreCase("10"))
                {
                    Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo error:" +error);
                    try {
                        String grupoabandonado = (String) jsoDataAG.get("grupoabandonado");
                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo grupoabandonado:" +grupoabandonado);

                        GroupStore groupStore = new GroupStore();
                        // The title is read before removeGroup, so the toast names the group being
                        // left.
                        String titulo = groupStore.getGroupName(context,grupoabandonado);
                        d.a.a.d_2.e(context, context.getString(R.string.borrar_grupo)+
                                " : "+titulo+" "+ context.getString(R.string.hecho),Toast.LENGTH_LONG,true).show();
                        d.a.a.d_2.e(context, context.getString(R.string.borrar_grupo)+
                                " : "+titulo+" "+ context.getString(R.string.hecho),Toast.LENGTH_LONG,true).show();

                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo listaDeGruposCSV:" +groupStore.getGroupListCsv(context));

                        // The group is removed locally before the new list is read. The choice
                        // below depends on what remains.
                        groupStore.removeGroup(context,grupoabandonado);
                        String listaDeGruposCSV = groupStore.getGroupListCsv(context);

                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo listaDeGruposCSV:" +listaDeGruposCSV);

                        // getGroupListCsv returning the literal "error" is taken to mean no groups
                        // remain. lg is then cleared, grupoActivo becomes "error" and the
                        // no-groups screen opens.
                        if (listaDeGruposCSV.equalsIgnoreCase("error"))
                        {
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo listaDeGruposCSV es error");
                            PreferencesStore preferenceStore = new PreferencesStore();
                            // lg is cleared before um is read. If um is missing, the JSONException
                            // leaves lg empty with grupoActivo unchanged.
                            preferenceStore.setValue(context,"lg","");
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo Sin grupos lg:");
                            preferenceStore.setValue(context,"um",(String) jsoDataAG.get("um"));
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo Sin grupos um:" + (String) jsoDataAG.get("um"));
                            preferenceStore.setValue(context,"grupoActivo","error");
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo Sin grupos grupoActivo:error" );
                            // "-" is the value posted when there is no active group.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("cambioGrupoActivo","-"));

                            startActivitySafely(context,new Intent(context, SinGruposActivity.class));

                        }
                        else
                        {
                            // Tenemos lista de grupos
                            PreferencesStore preferenceStore = new PreferencesStore();
                            preferenceStore.setValue(context,"lg",listaDeGruposCSV);
                            preferenceStore.setValue(context,"um",(String) jsoDataAG.get("um"));
                            // The first entry of the list becomes the active group. For "g1,g2" it
                            // is "g1".
                            preferenceStore.setValue(context,"grupoActivo", listaDeGruposCSV.split(",")[0]);

                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo lg:" +listaDeGruposCSV);
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo um:" + (String) jsoDataAG.get("um"));
                            Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo grupoActivo:" + listaDeGruposCSV.split(",")[0] );

                            GroupStore groupStore2 = new GroupStore();
                            String titulo2 = groupStore2.getGroupName(context,listaDeGruposCSV.split(",")[0]);
                            d.a.a.d_2.d(context, context.getString(R.string.Active_group)+ " : "+titulo2,Toast.LENGTH_LONG,true).show();

                            // Subscribers get the new active group id, the same value stored in
                            // grupoActivo.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("cambioGrupoActivo",listaDeGruposCSV.split(",")[0]));
                        }

                    } catch (JSONException e) {
                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo JSONException e:" +e.toString());
                        Log.d ("emobi.java", " FlujoPL  recibirabandonargrupo JSONException e:" +e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                    // This event is posted for every "0" or "10" response, even when the inner
                    // JSON handling failed.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente",""));


                }

                if (error.equalsIgnoreCase("1"))
                {
                    d.a.a.d_2.d(context, "error", Toast.LENGTH_LONG, true).show();


                }
                if (error.equalsIgnoreCase("2"))
                {
                    d.a.a.d_2.d(context, context.getString(R.string.You_must_name_an_admin), Toast.LENGTH_LONG, true).show();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
