/*
 * Handles automatic invite-code entry and the account state around it. checkAutoCode turns away a
 * code equal to the stored ultimoCodigo; otherwise it saves the code, gets a fresh Firebase ID
 * token and passes both to submitAutoCode. submitAutoCode POSTs them with Volley and turns the
 * server's text reply into toasts, analytics events, SharedPreferences writes and a jump to
 * EnterCodeActivity or CodeActivity. updateSituation keeps the user's situation value in the
 * LOCATOR preferences and reports each change. The remaining methods read or delete request
 * entries under groups-requests in Firebase and open RequestDetailActivity, and two reset methods
 * sign the user out and delete every preference file except comun.xml and LOCATOR.xml.
 */
package ar.com.garveto.emobi.locator.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.services.LocationUpdatesService;
import ar.com.garveto.emobi.locator.viewholder.CodeActivity;
import ar.com.garveto.emobi.locator.viewholder.EnterCodeActivity;
import ar.com.garveto.emobi.locator.viewholder.RequestDetailActivity;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Identify;
import es.dmoral.toasty.Toasty;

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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides a database reference and the last request snapshot, so callers often
 * create a fresh instance per call, as submitAutoCode itself does with new AutoCodeEntry() before
 * calling updateSituation.
 */
public class AutoCodeEntry {

    /**
     * Reassigned to the database root by each method that touches Firebase before it is used, so
     * no method depends on a value left by another.
     */
    private DatabaseReference databaseRef;
    /**
     * Written only inside the single-value listeners of loadPendingRequests and
     * loadOutgoingRequests, when the groups-requests read delivers its snapshot; it starts as
     * null.
     */
    DataSnapshot lastSnapshot;

    /**
     * Sends the code, the Firebase ID token, the FCM token and the device language to the
     * ingresocodigoautomatico endpoint. It then branches on the raw response string. Most failure
     * paths clear codigoDL and return to EnterCodeActivity. The "error abuso" branch only marks
     * codigoDL and shows the wait notice. Plain "error codigo" only shows the wrong-code notice.
     */
    private void submitAutoCode(final Context context, final String token, final String tokenFCM, final String code) {
        // The shared queue comes from FcmSender, so this request runs alongside the app's other
        // Volley traffic rather than on a queue of its own.
        RequestQueue MyRequestQueue = FcmSender.getRequestQueue(context);
        // The base URL is read from the comun preferences under url_base, with the literal given
        // here as the fallback; the reset methods restore url_base after clearing comun so this
        // call keeps the same host across sign-outs.
        StringRequest codeRequest = new StringRequest(Request.Method.POST, new PreferencesStore().getComunOrDefault(context, "url_base", "https://www.locator-api.example") + "/usuarios/apilocator/ingresocodigoautomatico",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rta) {
                        // A null body is treated like any other unusable reply: the saved code is
                        // marked "error" and the user is sent back to manual code entry in a new
                        // task, which is required because context may not be an Activity.
                        if (rta == null) {
                            Amplitude.getInstance().logEvent("AUTOMATICO_respuesta_post_null");
                            clearLastCode(context);
                            Intent i = new Intent(context, EnterCodeActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        } else {
                            Log.d("FCM.java", "Response---->" + rta);
                            // Every reply containing "error" in any letter case is handled in this
                            // block, and only exact matches such as "error abuso" get their own
                            // branch. A reply like "Error: timeout" falls through to the inner
                            // else.
                            if (rta.toLowerCase().contains("error")) {
                                // Rate-limit reply. The toast text is built as "60 " followed by
                                // the localized string, so the number shown is fixed here, not
                                // read from the server.
                                if (rta.equalsIgnoreCase("error abuso")) {
                                    Log.d("FCM.java", "AUTOMATICO ABUSO!! Response---->" + rta);
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, "60 " + context.getString(R.string.minutes_left_to_use_this_function_again), Toast.LENGTH_LONG, true).show();
                                    // Only codigoDL is set to "error" here. There is no
                                    // navigation, so the user stays on the current screen after
                                    // the notice.
                                    SharedPreferences.Editor codigo = context.getSharedPreferences("LOCATOR", 0).edit();
                                    codigo.putString("codigoDL", "error");
                                    codigo.apply();
                                    Amplitude.getInstance().logEvent("AUTOMATICO_Entrar_Cod_Abuso");

                                } else if (rta.equalsIgnoreCase("error estuyo")) {
                                    // Reply meaning the code belongs to the user's own group. The
                                    // same toast is queued repeatedly, as in the other error
                                    // branches.
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
                                    // Marks the stored code as used before switching situation, so
                                    // a later read of codigoDL does not resubmit it.
                                    SharedPreferences.Editor codigo = context.getSharedPreferences("LOCATOR", 0).edit();
                                    codigo.putString("codigoDL", "error");
                                    codigo.apply();
                                    // Moves the situation to "1" with alert "0". updateSituation
                                    // writes and reports it only if the stored situation differs
                                    // or is still "error".
                                    new AutoCodeEntry().updateSituation(context, "1", "0");
                                    Amplitude.getInstance().logEvent("AUTOMATICO_estuyo_a_CodeActivity_ECA70");
                                    // CodeActivity, not EnterCodeActivity, is opened in this one
                                    // branch; FLAG_ACTIVITY_NEW_TASK is needed for launching from
                                    // a non-Activity context.
                                    Intent intent = new Intent(context, CodeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                } else {
                                    // Wrong-code reply: the submitted code is attached to the
                                    // analytics event, and no navigation or preference change
                                    // happens, so the user stays where they were.
                                    if (rta.equalsIgnoreCase("error codigo")) {
                                        // The JSONException from put is swallowed; put only throws
                                        // for a null key or a non-finite number, neither of which
                                        // can occur with a string value here.
                                        JSONObject parametros = new JSONObject();
                                        try {
                                            parametros.put("codigo", code);
                                        } catch (JSONException ex) {
                                        }
                                        Amplitude.getInstance().logEvent("AUTOMATICO_codigo_erroneo_ECA80",parametros);
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.el_codigo_ingresado_es_erroneo), Toast.LENGTH_LONG, true).show();
                                    }else if(rta.contains("\"failure\":1")) {
                                        // Reached only when the reply contains "error" and also
                                        // the exact, case-sensitive text "failure":1; a reply with
                                        // "failure":1 but no "error" is handled by the sibling
                                        // branch of the outer chain.
                                        Log.d("FCM.java", "CODIGO INVALIDO ECA90 caso 1");
                                        Amplitude.getInstance().logEvent("AUTOMATICO_error_codigo_failure1_ECA90");
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                        clearLastCode(context);
                                        Intent i = new Intent(context, EnterCodeActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(i);
                                    }else{
                                        // Any other "error…" reply is logged with its full text
                                        // under the error key so the server message can be read
                                        // from analytics.
                                        JSONObject parametros = new JSONObject();
                                        try {
                                            parametros.put("error", rta);
                                        } catch (JSONException ex) {
                                        }
                                        Amplitude.getInstance().logEvent("AUTOMATICO_error_codigo_otro_ECA100",parametros);
                                        clearLastCode(context);
                                        Intent i = new Intent(context, EnterCodeActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(i);
                                    }
                                    // Runs after whichever of the three inner branches was taken,
                                    // so every error reply other than "abuso" and "estuyo" logs
                                    // this event as well.
                                    Amplitude.getInstance().logEvent("AUTOMATICO_volley_error_rta");
                                }
                            }else if (rta.contains("\"failure\":1")) {
                                // Same handling as the failure-1 case inside the error block, but
                                // for replies without the word "error"; the two branches log the
                                // same event name and differ only in the debug log line.
                                Log.d("FCM.java", "CODIGO INVALIDO ECA90 caso 2");
                                Amplitude.getInstance().logEvent("AUTOMATICO_error_codigo_failure1_ECA90");
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                Toasty.error(context, context.getString(R.string.codigo_invalido), Toast.LENGTH_LONG, true).show();
                                clearLastCode(context);
                                Intent i = new Intent(context, EnterCodeActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            } else if (rta.toLowerCase().contains("\"success\":1,\"failure\":0")) {
                                Amplitude.getInstance().logEvent("AUTOMATICO_volley_OK_ECA110");

                                // Mode 0 is Context.MODE_PRIVATE; "error" is the default when no
                                // situation has been stored yet.
                                SharedPreferences pref = context.getSharedPreferences("LOCATOR", 0); // 0 - for private mode
                                String SituacionUsuario = pref.getString("SituacionUsuario", "error");
                                // Only a user currently in situation "1" has their old group torn
                                // down; any other stored value skips straight to setting situation
                                // "4".
                                if (SituacionUsuario.equalsIgnoreCase("1")) {
                                    Amplitude.getInstance().logEvent("AUTOMATICO_situacion_1_a_4_ECA120");
                                    // Each removeValue below is fire-and-forget, so the local
                                    // preference resets that follow run without waiting for
                                    // Firebase to confirm the deletes.
                                    databaseRef = FirebaseDatabase.getInstance().getReference();

                                    Log.d("FCM.java", "delete:groups-fbmt");
                                    // Called before the deletes, while UserPrefs still holds the
                                    // old group id.
                                    FcmTokenManager2 fcmTKM = new FcmTokenManager2();
                                    fcmTKM.keepGroupSynced(context);

                                    Log.d("FCM.java", "delete:groups-location");
                                    // The group id is read from UserPrefs on each call. The four
                                    // removals must come before setUserGroup("nogroup") further
                                    // down, or they would target the "nogroup" path instead of the
                                    // real group.
                                    databaseRef.child("groups-location").child(UserPrefs.getInstance().getUserGroup(context)).removeValue();


                                    Log.d("FCM.java", "delete:groups-locations-by-user");
                                    databaseRef.child("groups-locations-by-user").child(UserPrefs.getInstance().getUserGroup(context)).removeValue();

                                    // The current Firebase user supplies the uid for the ownered
                                    // and users paths; this branch relies on a user being signed
                                    // in.
                                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                    Log.d("FCM.java", "delete:groups");
                                    databaseRef.child("groups").child(UserPrefs.getInstance().getUserGroup(context)).removeValue();
                                    Log.d("FCM.java", "delete:ownered");
                                    // Removes only the old group's entry under ownered/<uid>,
                                    // leaving any other groups the user owns in place.
                                    databaseRef.child("ownered").child(user.getUid()).child(UserPrefs.getInstance().getUserGroup(context)).removeValue();
                                    Log.d("FCM.java", "No existe usuario, se crea");
                                    // Placeholder values written before initialDetails is built,
                                    // so the users/<uid> record below stores "nogroup", "notype"
                                    // and "nosubtype" rather than the old group.
                                    UserPrefs.getInstance().setUserGroup(context, "nogroup");
                                    UserPrefs.getInstance().setUserType(context, "notype");
                                    UserPrefs.getInstance().setUserSubType(context, "nosubtype");
                                    // Stays -1 if the package lookup fails, so the v field is then
                                    // written as the string "-1".
                                    int version = -1;
                                    try {
                                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                                        version = pInfo.versionCode;
                                    } catch (PackageManager.NameNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    // Keys are short on purpose where the server expects them: l
                                    // is the two-letter language from the default locale, for
                                    // example "es", and v is the app versionCode as text.
                                    Map<String, Object> initialDetails = new HashMap<>();
                                    initialDetails.put("email", UserPrefs.getInstance().getUserEmail(context));
                                    initialDetails.put("group", UserPrefs.getInstance().getUserGroup(context));
                                    initialDetails.put("type", UserPrefs.getInstance().getUserType(context));
                                    initialDetails.put("subtype", UserPrefs.getInstance().getUserSubType(context));
                                    initialDetails.put("username", UserPrefs.getInstance().getUsername(context));
                                    initialDetails.put("l", Locale.getDefault().getLanguage());
                                    initialDetails.put("v", Integer.toString(version));

                                    // setValue replaces the whole users/<uid> node, so any child
                                    // not listed in initialDetails is dropped.
                                    databaseRef.child("users").child(user.getUid()).setValue(initialDetails);
                                    Amplitude.getInstance().logEvent("ECA_FBDBW_1");
                                    Log.d("FCM.java", "CONSUMOFBDB  FBDBTW ECA_FBDBW_1");
                                }
                                // Situation "4" is set on every success reply, whether or not the
                                // situation-1 teardown above ran.
                                new AutoCodeEntry().updateSituation(context, "4", "0");

                                Amplitude.getInstance().logEvent("AUTOMATICO_abro_actividad_situacion_4");
                                // The code is marked "error" on success too, so codigoDL never
                                // keeps a code that has already been submitted.
                                clearLastCode(context);
                                Intent i = new Intent(context, EnterCodeActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);


                            } else {
                                // Unrecognized reply: its full text goes to analytics, and the
                                // user is sent back to manual entry.
                                JSONObject parametros = new JSONObject();
                                try {
                                    parametros.put("error", rta);
                                } catch (JSONException ex) {
                                }
                                Amplitude.getInstance().logEvent("AUTOMATICO_volley_error_FCM_ECAA150", parametros);
                                clearLastCode(context);
                                Intent i = new Intent(context, EnterCodeActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures, timeouts and non-2xx statuses arrive here instead of
                        // onResponse.
                        Log.d("FCM.java", "Error.Response" + error.toString());
                        // The code, language and error text are logged together so a failed
                        // submission can be matched to the code the user tried.
                        JSONObject parametros = new JSONObject();
                        try {
                            parametros.put("code", code);
                            parametros.put("l", Locale.getDefault().getLanguage());
                            parametros.put("Error.Response", error.toString());
                        } catch (JSONException ex) {
                        }
                        Amplitude.getInstance().logEvent("AUTOMATICO_volley_error_ECA160", parametros);
                        // Same recovery as a bad reply: the stored code is invalidated and manual
                        // entry is opened in a new task.
                        clearLastCode(context);
                        Intent i = new Intent(context, EnterCodeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
        ) {
            // Volley calls getParams when it builds the POST body, sending these pairs
            // form-encoded. The Amplitude identify calls run as a side effect of that, each time
            // the body is built.
            @Override
            protected Map<String, String> getParams() {
                Identify codeIn = new Identify();
                codeIn.set("code_in", code);
                Amplitude.getInstance().identify(codeIn);
                Identify codeX = new Identify();
                codeX.set("code_x", code);
                Amplitude.getInstance().identify(codeX);
                // All four values are sent as plain strings; token is the ID token from
                // checkAutoCode and tokenFCM is the value passed in by its caller.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", token);
                params.put("tokenFCM", tokenFCM);
                params.put("code", code);
                params.put("l", Locale.getDefault().getLanguage());
                return params;
            }
        };
        // 20000 ms timeout with 0 retries: a slow server gets one 20-second attempt, and the POST
        // is never sent twice by Volley, so a code is not submitted twice on timeout.
        codeRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

// the request is queued:
        MyRequestQueue.add(codeRequest);
    }

    /**
     * Sets codigoDL to the string "error", which the rest of this class uses to mean "no pending
     * code". apply writes asynchronously, so a read right after may still see the old value in
     * another process.
     */
    private void clearLastCode(Context context) {
        SharedPreferences.Editor codigo = context.getSharedPreferences("LOCATOR", 0).edit();
        codigo.putString("codigoDL", "error");
        codigo.apply();
    }

    /**
     * Deletes one per-user preference file directly from disk rather than through the
     * SharedPreferences API.
     */
    public void startAutoCodes(Context context, String user_id) {
        String uid = UserPrefs.getInstance().getUserId(context);
        // The file name joins the stored user id and the given id. For uid "abc" and user_id "42"
        // it is shared_prefs/abc_request_42.xml. File.delete returns false without throwing when
        // the file does not exist.
        File xmlLocation = new File(context.getApplicationInfo().dataDir + "/shared_prefs/", uid + "_request_" + user_id+".xml");
        xmlLocation.delete();
    }

    /**
     * Removes the node groups-requests/<current group>/<user_id> from Firebase; the group comes
     * from UserPrefs at call time.
     */
    public void sendAutoCode(Context context, String user_id) {
        databaseRef = FirebaseDatabase.getInstance().getReference();
        // removeValue on a path that has no data completes without error, so calling this for an
        // id with no request is harmless to the database.
        databaseRef.child("groups-requests").child(UserPrefs.getInstance().getUserGroup(context)).child(user_id).removeValue();
    }

    /**
     * Entry point for an automatic code. It compares the code with the stored ultimoCodigo, saves
     * it under codigoDLguardado, then fetches an ID token and chains into submitAutoCode. The
     * network work happens in callbacks, so the method returns before any result is known.
     */
    public void checkAutoCode(final Context context, final FirebaseUser user, String code, final String tokenFCM) {

        /*
        1- Verificar si no estaba ya en ese estado temporal sin uso ese codigo.
         */

        SharedPreferences pref = context.getSharedPreferences("LOCATOR", 0); // 0 - for private mode

        // ultimoCodigo is only read in this class; "error" is the default, so when nothing is
        // stored any real code passes this check.
        String ultimoCodigo = pref.getString("ultimoCodigo", "error");

        // The comparison ignores case, so "AB12" and "ab12" count as the same code and the second
        // entry is turned away without a network call.
        if (ultimoCodigo.equalsIgnoreCase(code)) {
            Amplitude.getInstance().logEvent("estuyo_Ingreso_Automatico");
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();
            Toasty.error(context, context.getString(R.string.This_code_is_from_your), Toast.LENGTH_LONG, true).show();

        } else {

            // The code is saved before the token request, so it is stored even if the token fetch
            // or the POST later fails.
            SharedPreferences.Editor codigo = context.getSharedPreferences("LOCATOR", 0).edit();
            codigo.putString("codigoDLguardado", code);
            codigo.apply();

            /*
            OBTENGO EL TOKENID Y LANZO EL POST AUTOMATICO PARA INGRESO DE CODIGO
             */
            //Envio un token secreto
            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(@NonNull Task<GetTokenResult> task) {
                    // getIdToken(true) forces a refresh, so the token sent to the server is
                    // freshly issued by Firebase; this callback runs once the refresh finishes or
                    // fails.
                    if (task.isSuccessful()) {
                        // Only read on success; getResult on a failed task would throw instead of
                        // returning.
                        final String token = task.getResult().getToken();

                        submitAutoCode(context, token, tokenFCM, code);

                    } else {
                        // Without a token the POST is not attempted at all; the code is
                        // invalidated and the user goes to manual entry, matching the
                        // network-error path in submitAutoCode.
                        Amplitude.getInstance().logEvent("AUTOMATICO_tokenID_error_ECA170");
                        clearLastCode(context);

                        Intent i = new Intent(context, EnterCodeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            });
        }
    }


    /**
     * Reads groups-requests/<group> once and opens RequestDetailActivity for each child request
     * found. Nothing is shown when there are none.
     */
    public DataSnapshot loadPendingRequests(final Context context) {

        databaseRef = FirebaseDatabase.getInstance().getReference();

        Log.d("FCM.java", "Leo Request:groups-requests." + UserPrefs.getInstance().getUserGroup(context));
        // addListenerForSingleValueEvent delivers one snapshot and then detaches, so later changes
        // under this path do not reopen the detail screen.
        databaseRef.child("groups-requests").child(UserPrefs.getInstance().getUserGroup(context)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("FCM.java", "writeNewUser 2");
                Log.w("FCM.java", "getUser:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // size is the character length of the snapshot's toString text, a rough measure of
                // how much was read, not a byte count from Firebase.
                JSONObject parametros = new JSONObject();
                try {
                    parametros.put("size", dataSnapshot.toString().length());

                } catch (JSONException ex) {
                }
                Amplitude.getInstance().logEvent("FCM_FBDB_1_requests",parametros);
                Log.d("FCM.java", "CONSUMOFBDB  FBDBTR FCM_FBDB_1_requests");

                Log.d("FCM.java", "Request count:" + dataSnapshot.getChildrenCount());
                Log.d("FCM.java", "Request dataSnapshot.toString():" + dataSnapshot.toString());

                // Kept on the instance so the snapshot from this read can be reached through
                // lastSnapshot after the callback runs.
                lastSnapshot = dataSnapshot;

                // An empty group node is only logged here; loadOutgoingRequests shows a toast in
                // the same case.
                if (dataSnapshot.getChildrenCount() == 0) {
                    Log.d("FCM.java", "No hay places");
                } else {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        // Each child is read as a map, so each request node must be an object and
                        // must hold userID, userName, picture and tokenFCM; userEmail is the only
                        // field checked for absence.
                        Map<String, Object> User = (Map<String, Object>) postSnapshot.getValue();
                        Log.d("FCM.java", "LEO LEO LEO1:" + postSnapshot.getKey());
                        Log.d("FCM.java", "LEO LEO LEO2:" + User.toString());
                        Log.d("FCM.java", "LEO LEO LEO3:" + User.get("userName").toString());

                        //ABRO UNA ACTIVITY PARA MOSTRAR EL DETALLE DE ESTE REQUEST
                        Intent intent2 = new Intent(context, RequestDetailActivity.class);
                        // Extras are passed as strings via toString, so a numeric userID in
                        // Firebase arrives as its decimal text.
                        intent2.putExtra("user_id", User.get("userID").toString());
                        intent2.putExtra("name", User.get("userName").toString());
                        intent2.putExtra("picture", User.get("picture").toString());
                        // A missing email is replaced with a single space so the detail screen
                        // always gets a non-null email extra.
                        if (User.get("userEmail") == null) {
                            intent2.putExtra("email", " ");
                        } else {
                            intent2.putExtra("email", User.get("userEmail").toString());
                        }
                        intent2.putExtra("email_verified", "0");
                        intent2.putExtra("tokenFCM", User.get("tokenFCM").toString());
                        // SINGLE_TOP with CLEAR_TOP reuses a RequestDetailActivity already in the
                        // back stack instead of stacking copies. With several children, each start
                        // is issued in turn, so the screen ends up with the last child's extras.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent2);
                    }
                }
            }
        });
        return lastSnapshot;
    }

    /**
     * Reads the same groups-requests/<group> path as loadPendingRequests. It differs in two ways:
     * it logs the FCM_FBDB_2 event, and it shows an info toast when there are no requests.
     */
    public DataSnapshot loadOutgoingRequests(final Context context) {

        databaseRef = FirebaseDatabase.getInstance().getReference();

        Log.d("FCM.java", "Leo Request:groups-requests." + UserPrefs.getInstance().getUserGroup(context));
        databaseRef.child("groups-requests").child(UserPrefs.getInstance().getUserGroup(context)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("FCM.java", "writeNewUser 2");
                Log.w("FCM.java", "getUser:onCancelled", databaseError.toException());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Log.d("FCM.java", "Request count:" + dataSnapshot.getChildrenCount());
                Log.d("FCM.java", "Request dataSnapshot.toString():" + dataSnapshot.toString());


                JSONObject parametros = new JSONObject();
                try {
                    parametros.put("size", dataSnapshot.toString().length());

                } catch (JSONException ex) {
                }
                Amplitude.getInstance().logEvent("FCM_FBDB_2_request_to",parametros);
                Log.d("FCM.java", "CONSUMOFBDB  FBDBTR FCM_FBDB_2_requests_to");

                lastSnapshot = dataSnapshot;

                // getChildrenCount is 0 both when the node is empty and when it does not exist, so
                // a group with no request node also gets the toast.
                if (dataSnapshot.getChildrenCount() == 0) {
                    Log.d("FCM.java", "No hay places");
                    // Shown from a Firebase callback, which runs on the main thread, so a Toast
                    // can be created here directly.
                    Toasty.info(context, context.getString(R.string.There_are_not_pending_requests), Toast.LENGTH_LONG, true).show();

                } else {
                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        Map<String, Object> User = (Map<String, Object>) postSnapshot.getValue();
                        Log.d("FCM.java", "LEO LEO LEO1:" + postSnapshot.getKey());
                        Log.d("FCM.java", "LEO LEO LEO2:" + User.toString());
                        Log.d("FCM.java", "LEO LEO LEO3:" + User.get("userName").toString());


                        //ABRO UNA ACTIVITY PARA MOSTRAR EL DETALLE DE ESTE REQUEST
                        Intent intent2 = new Intent(context, RequestDetailActivity.class);
                        intent2.putExtra("user_id", User.get("userID").toString());
                        intent2.putExtra("name", User.get("userName").toString());
                        intent2.putExtra("picture", User.get("picture").toString());
                        if (User.get("userEmail") == null) {
                            intent2.putExtra("email", " ");
                        } else {
                            intent2.putExtra("email", User.get("userEmail").toString());
                        }
                        intent2.putExtra("email_verified", "0");
                        intent2.putExtra("tokenFCM", User.get("tokenFCM").toString());
                        intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent2);
                    }
                }
            }
        });


        return lastSnapshot;
    }


    /**
     * Opens the detail screen for the first id in the locally stored request list and reports
     * whether a screen was started. All the data comes from LocatorDataStore, not Firebase.
     */
    public Boolean openLastRequest(final Context context) {


        /*
                ABRO LA ULTIMA REQUEST QUE HAYA RECIBIDO
                 */

        LocatorDataStore store = new LocatorDataStore();
        // The store returns a comma-separated id list, or "error" when there is none; every other
        // field below is looked up by the first id of that list.
        String lasRequest = store.listRequestUserIds(context);
        Log.d("FCM.java", " lasRequest :" + lasRequest);

        // The check ignores case, so "ERROR" is treated as no requests as well.
        if (lasRequest.equalsIgnoreCase("error")) {
            Log.d("FCM.java", " lasRequest NO HAY :" + lasRequest);
            return false;

        } else {
            Log.d("FCM.java", " lasRequest length :" + lasRequest.split(",").length);
            // For a list such as "u7,u9", split gives two ids and u7 is opened. Any non-"error"
            // string yields at least one element.
            if (lasRequest.split(",").length > 0) {
                Log.d("FCM.java", " lasRequest[0] :" + lasRequest.split(",")[0]);
                Intent intent2 = new Intent(context, RequestDetailActivity.class);
                // The list is split again for each extra; all of these calls produce the same
                // first element, so name, picture, email and tokenFCM all belong to the same id.
                intent2.putExtra("user_id", lasRequest.split(",")[0]);
                intent2.putExtra("name", store.readRequestName(context, lasRequest.split(",")[0]));
                intent2.putExtra("picture", store.readRequestPicture(context, lasRequest.split(",")[0]));
                intent2.putExtra("email", store.readRequestEmail(context, lasRequest.split(",")[0]));
                intent2.putExtra("email_verified", "0");
                intent2.putExtra("tokenFCM", store.readRequestTokenFcm(context, lasRequest.split(",")[0]));
                // NEW_TASK lets this start from a non-Activity context, unlike the Firebase
                // readers, which use SINGLE_TOP and CLEAR_TOP.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent2);
                return true;
            }
        }
        return false;

    }

    /**
     * Signs out and wipes local state: it resets the timers, stops the location service, signs out
     * of Firebase, clears each named preference set and then deletes the leftover preference
     * files. It keeps only the tour flag in LOCATOR and url_base in comun.
     */
    public void signOutAndReset(Context context, Activity activity) {

        // The same editor is applied and then committed, so the second write stores both
        // SituacionUsuario "error" and ultimoUso -1 synchronously.
        SharedPreferences.Editor preferenciaslocales = context.getSharedPreferences("LOCATOR", 0).edit(); // 0 - for private mode
        preferenciaslocales.putString("SituacionUsuario", "error");
        preferenciaslocales.apply();
        //limpio "ultimoUso"
        preferenciaslocales.putLong("ultimoUso", -1);
        preferenciaslocales.commit();

        /** INICIO LIMPIAR ULTIMO CHEQUEO DE VERIFICACION SERVICIOS DE LOCATOR*/
        SharedPreferences.Editor preferencias = context.getSharedPreferences("LOCATOR_PREFS", 0).edit(); // 0 - for private mode
        // -1 is the same marker updateSituation treats as "never used" for ultimoUso; these keys
        // get it for their own timestamps.
        preferencias.putLong("ultimoChequeoLanzamientoLocatorService", -1);
        preferencias.commit();
        /** FIN LIMPIAR ULTIMO CHEQUEO DE VERIFICACION SERVICIOS DE LOCATOR*/

        /** INICIO LIMPIAR ULTIMO FEEDBACK DE ACTUALIZACION DE POSICION*/
        preferencias.putLong("ultimaActualizacionDePosicion", -1);
        preferencias.commit();
        /** FIN LIMPIAR ULTIMO FEEDBACK DE ACTUALIZACION DE POSICION*/

        /** INICIO LIMPIAR ULTIMA VERIFICACION DE COMPRA PREMIUM*/
        preferencias.putLong("ultimaVerificacionPremium", -1);
        preferencias.commit();
        /** FIN LIMPIAR ULTIMA VERIFICACION DE COMPRA PREMIUM*/

        Log.d("FCM.java", "stopService");
        // Stopping the service needs the Activity here, which is why this variant takes one;
        // resetSession has no such step.
        activity.stopService(new Intent(context, LocationUpdatesService.class));

        //Desconecta al usuario
        FirebaseAuth.getInstance().signOut();

        //Borra las preferencias de usuario
        UserPrefs.getInstance().clearUserPrefs(context);

        //Borra la preferencia de token
        context.getSharedPreferences("GestionTokenFCM", 0).edit().clear().apply();

        context.getSharedPreferences("MapFragment", 0).edit().clear().apply();

        context.getSharedPreferences("MyConfig", 0).edit().clear().apply();

        // url_base is read before comun is cleared so it can be written back afterwards. If it was
        // never set this is null, and putString with null removes the key again.
        String urlBase = context.getSharedPreferences("comun", 0).getString("url_base", null);
        context.getSharedPreferences("comun", 0).edit().clear().apply();

        context.getSharedPreferences("GestionTokenId", 0).edit().clear().apply();

        //Limpiado de config de servicios LOCATOR_PREFS -
        context.getSharedPreferences("LOCATOR_PREFS", 0).edit().clear().apply();

        context.getSharedPreferences("MemberConfig", 0).edit().clear().apply();

        context.getSharedPreferences("LOCATOR", 0).edit().clear().apply();

        //Limpieza de datos de GroupMembers
        context.getSharedPreferences("GroupMembers", 0).edit().clear().apply();

        //Reseteo el tema de los tour de usuario
        SharedPreferences.Editor preferenciaslocalesdos = context.getSharedPreferences("LOCATOR", 0).edit();
        // The tour flag is written after LOCATOR is cleared, so the clear does not remove it and
        // the tours run again for the next user; url_base is kept the same way for the next sign-in.
        preferenciaslocalesdos.putBoolean("tour", true);
        preferenciaslocalesdos.apply();
        context.getSharedPreferences("comun", 0).edit().putString("url_base", urlBase).apply();

        //ACA TENGO QUE BORRAR TODOS LOS XML o los UID_XML

        File[] fileList;
        // Deletes every file in the app's shared_prefs directory except comun.xml and LOCATOR.xml,
        // which hold the values kept above. That includes the per-user <uid>_request_<id>.xml files.
        File dir = new File(activity.getApplicationInfo().dataDir + "/shared_prefs/");  //act here is current Activity
        // listFiles returns every file in shared_prefs, including those just cleared above, so
        // cleared sets are also removed from disk.
        fileList = dir.listFiles();

        // an array of files
        for (File file : fileList) {
            if (file.getName().equals("comun.xml") || file.getName().equals("LOCATOR.xml")) continue;
            Log.d("FCM.java", "delete  --------------------->" + file.getName());
            file.delete();
        }
    }

    /**
     * Same reset as signOutAndReset without stopping LocationUpdatesService, so it needs only a
     * Context. The shared_prefs directory is found through the application context.
     */
    public void resetSession(Context context) {

        // As in signOutAndReset, apply then commit on one editor persists both keys, the second
        // time synchronously.
        SharedPreferences.Editor preferenciaslocales = context.getSharedPreferences("LOCATOR", 0).edit(); // 0 - for private mode
        preferenciaslocales.putString("SituacionUsuario", "error");
        preferenciaslocales.apply();
        //limpio "ultimoUso"
        preferenciaslocales.putLong("ultimoUso", -1);
        preferenciaslocales.commit();

        /** INICIO LIMPIAR ULTIMO CHEQUEO DE VERIFICACION SERVICIOS DE LOCATOR*/
        SharedPreferences.Editor preferencias = context.getSharedPreferences("LOCATOR_PREFS", 0).edit(); // 0 - for private mode
        preferencias.putLong("ultimoChequeoLanzamientoLocatorService", -1);
        preferencias.commit();
        /** FIN LIMPIAR ULTIMO CHEQUEO DE VERIFICACION SERVICIOS DE LOCATOR*/

        /** INICIO LIMPIAR ULTIMO FEEDBACK DE ACTUALIZACION DE POSICION*/
        preferencias.putLong("ultimaActualizacionDePosicion", -1);
        preferencias.commit();
        /** FIN LIMPIAR ULTIMO FEEDBACK DE ACTUALIZACION DE POSICION*/

        /** INICIO LIMPIAR ULTIMA VERIFICACION DE COMPRA PREMIUM*/
        preferencias.putLong("ultimaVerificacionPremium", -1);
        preferencias.commit();
        /** FIN LIMPIAR ULTIMA VERIFICACION DE COMPRA PREMIUM*/

        Log.d("FCM.java", "stopService");

        //Desconecta al usuario
        FirebaseAuth.getInstance().signOut();

        //Borra las preferencias de usuario
        UserPrefs.getInstance().clearUserPrefs(context);

        //Borra la preferencia de token
        context.getSharedPreferences("GestionTokenFCM", 0).edit().clear().apply();

        context.getSharedPreferences("MapFragment", 0).edit().clear().apply();

        context.getSharedPreferences("MyConfig", 0).edit().clear().apply();

        String urlBase = context.getSharedPreferences("comun", 0).getString("url_base", null);
        context.getSharedPreferences("comun", 0).edit().clear().apply();

        context.getSharedPreferences("GestionTokenId", 0).edit().clear().apply();

        //Limpiado de config de servicios LOCATOR_PREFS -
        context.getSharedPreferences("LOCATOR_PREFS", 0).edit().clear().apply();

        context.getSharedPreferences("MemberConfig", 0).edit().clear().apply();

        context.getSharedPreferences("LOCATOR", 0).edit().clear().apply();

        //Limpieza de datos de GroupMembers
        context.getSharedPreferences("GroupMembers", 0).edit().clear().apply();

        //Reseteo el tema de los tour de usuario
        SharedPreferences.Editor preferenciaslocalesdos = context.getSharedPreferences("LOCATOR", 0).edit();
        preferenciaslocalesdos.putBoolean("tour", true);
        preferenciaslocalesdos.apply();
        context.getSharedPreferences("comun", 0).edit().putString("url_base", urlBase).apply();

        //ACA TENGO QUE BORRAR TODOS LOS XML o los UID_XML

        File[] fileList;
        // The application context's data directory is the same as an Activity's, so this finds the
        // same shared_prefs folder that signOutAndReset uses.
        File dir = new File(context.getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/");
        fileList = dir.listFiles();

        // an array of files
        for (File file : fileList) {
            // comun.xml and LOCATOR.xml are skipped because they hold the url_base and tour values
            // written back just above.
            if (file.getName().equals("comun.xml") || file.getName().equals("LOCATOR.xml")) continue;
            Log.d("FCM.java", "delete  --------------------->" + file.getName());
            file.delete();
        }
    }


    /**
     * Records the user's situation in LOCATOR; the values are "0" to "4", with "error" meaning
     * none yet. When the situation changes, it reports it to analytics and to
     * EmobiApiHelper.sendContact.
     */
    public void updateSituation(Context context, String situacion, String alert) {

        // The situation, last-use time, feature counters and last code all live in this one
        // LOCATOR file; later reads in this method go through pref or a second handle to the same
        // file.
        SharedPreferences pref = context.getSharedPreferences("LOCATOR", 0); // 0 - for private mode Modo Privado


        /*ESTO ES PARA SABER CUANDO HUBO LA ULTIMA ACTIVIDAD DE USUARIO, PARA CALCULAR SI VOLVIO DESPUES DE 48 HS*/
        //Esto es para saber cuando hubo la actividad
        Long ultimoUso = pref.getLong("ultimoUso", -1);
        //Esto es para saberm el horario de hoy
        Date fechaActual = new Date();

        /* FIN ESTO ES PARA SABER CUANDO HUBO LA ULTIMA ACTIVIDAD DE USUARIO, PARA CALCULAR SI VOLVIO DESPUES DE 48 HS*/

        /** PARA SABER SI HUBO UN CAMBIO DE VERSION AL INICIAR O VOLVER AL USO DE LA SITUACION 1 */

        String SituacionUsuario = pref.getString("SituacionUsuario", "error");
        // A stored "error" means no situation has been recorded since install or reset. In that
        // case the current versionCode is sent once as the situacionN user property.
        if (SituacionUsuario.equalsIgnoreCase("error")) {
            int version = -1;
            PackageInfo pInfo;

            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }

            //Para guardar la situacion del usuario correspondiente a la ultima versionCode que se instalo
            Identify problema = new Identify();
            String v;
            v = "situacion" + "N";
            // setOnce only sets the property if it has no value yet for this user in Amplitude, so
            // the version recorded is the first one seen.
            problema.setOnce(v, version);
            Amplitude.getInstance().identify(problema);
        }

        /**FIN PARA SABER SI HUBO UN CAMBIO DE VERSION AL INICIAR O VOLVER AL USO DE LA SITUACION 1 */


        SharedPreferences.Editor editor = pref.edit();
        // 172800000 ms is 2 × 24 × 60 × 60 × 1000, two days. With ultimoUso at day 0, a call on
        // day 1 leaves it alone and a call on day 3 moves it to now, so ultimoUso moves at most
        // once per two-day gap.
        if (
                (fechaActual.getTime() - ultimoUso) > 172800000 //ESTO ES IGUAL A 2 DIAS
                        ||
                        ultimoUso == -1
                ) {
            // commit blocks until written, so the new last-use time is on disk before the
            // situation check below runs.
            editor.putLong("ultimoUso", fechaActual.getTime()); //seteo el ultimo momento en el que se usu la app
            editor.commit();
        }

        Log.d("FCM.java", "SituacionUsuario-->:" + SituacionUsuario);
        Log.d("FCM.java", "situacion-->:" + situacion);


        // Skips all reporting when the new situation equals the stored one, ignoring case. Stored
        // "1" with new "4" reports; stored "4" with new "4" does not; a stored "error" always
        // reports.
        if (!SituacionUsuario.equalsIgnoreCase(situacion) || SituacionUsuario.equalsIgnoreCase("error")) { //SiSitu<>SitAnt o SitAnt=='error'
            Amplitude.getInstance().logEvent("escribe_situacion_" + situacion);

            // A second editor on the same file; apply is asynchronous, but later reads in this
            // method still see the new value, because in-memory preferences update right away.
            SharedPreferences.Editor codigo = context.getSharedPreferences("LOCATOR", 0).edit();
            codigo.putString("SituacionUsuario", situacion);
            codigo.apply();

            databaseRef = FirebaseDatabase.getInstance().getReference();

            String strDate = "";

            Date date = new Date();
            // The formatted date is built but the strings sent below do not include it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            strDate = sdf.format(date);

            int version = -1;
            PackageInfo pInfo;

            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = pInfo.versionCode;


            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();

            }

            // Each of the five branches sets a per-situation property, situacion0 to situacion4,
            // once with the current version. A situation value outside "0" to "4" sets none of
            // them but is still stored and reported.
            if (situacion.equalsIgnoreCase("0")) {

                //Para guardar la situacion del usuario correspondiente a la ultima versionCode que se instalo
                Identify problema = new Identify();
                String v;
                v = "situacion" + "0";
                problema.setOnce(v, version);
                Amplitude.getInstance().identify(problema);

            }
            if (situacion.equalsIgnoreCase("1")) {

                //Para guardar la situacion del usuario correspondiente a la ultima versionCode que se instalo
                Identify problema = new Identify();
                String v;
                v = "situacion" + "1";
                problema.setOnce(v, version);
                Amplitude.getInstance().identify(problema);

            }
            if (situacion.equalsIgnoreCase("2")) {

                //Para guardar la situacion del usuario correspondiente a la ultima versionCode que se instalo
                Identify problema = new Identify();
                String v;
                v = "situacion" + "2";
                problema.setOnce(v, version);
                Amplitude.getInstance().identify(problema);

            }
            if (situacion.equalsIgnoreCase("3")) {

                //Para guardar la situacion del usuario correspondiente a la ultima versionCode que se instalo
                Identify problema = new Identify();
                String v;
                v = "situacion" + "3";
                problema.setOnce(v, version);
                Amplitude.getInstance().identify(problema);

            }
            if (situacion.equalsIgnoreCase("4")) {

                //Para guardar la situacion del usuario correspondiente a la ultima versionCode que se instalo
                Identify problema = new Identify();
                String v;
                v = "situacion" + "4";
                problema.setOnce(v, version);
                Amplitude.getInstance().identify(problema);

            }
            /** FIN DEL BLOQUE DE CODIGO PARA TOCAR PUNTOS EN ANALYTICS */


            /** PARTE GEOVALLASUSADAS*/
            Integer cantidad_geovallas;

            // The group's places come back as JSON text; its top-level key count is reported as
            // usa_geovallas.
            PlacesRepository MisGeofences2 = new PlacesRepository();
            String misgeofences2 = MisGeofences2.getGroupPlaces(context);
            JSONObject o;
            cantidad_geovallas = 0;

            // If the text is not a JSON object the count stays 0, so a parse failure and a group
            // with no places report the same value.
            try {
                o = new JSONObject(misgeofences2);
                // length() counts top-level keys only, so for text like {"p1":{...},"p2":{...}}
                // this gives 2.
                cantidad_geovallas = o.length();
            } catch (JSONException e) {
                Log.d("FCM.java", "!!!!!!!!!!!!!!!!! JSONException:" + e.toString());

            }
            Log.d("FCM.java", "cantidad:" + cantidad_geovallas);

            // Counters default to 0 when the keys are absent and are sent as decimal strings, for
            // example "0".
            Long usa_chat = pref.getLong("usa_chat", 0);
            Long usa_todo = pref.getLong("usa_todo", 0);
            new HashMap<String, Object>();
            SharedPreferences pref2 = context.getSharedPreferences("LOCATOR", 0); // 0 - for private mode Modo Privado
            // These two values are read from LOCATOR, but the properties sent below do not include
            // them.
            String ultimoCodigo = pref2.getString("ultimoCodigo", "error");
            String deepLink = pref2.getString("deepLink", "error");


            /** INICIO DATOS ENVIADO AL PROGRAMA EXTERNO PARA ANALYTICS SOBRE VARIABLES.*/
            JSONObject parametros = new JSONObject();
            // The user fields are read after any UserPrefs changes made earlier by the caller.
            // After the situation-1 teardown in submitAutoCode, UserGroup is therefore "nogroup".
            try {
                parametros.put("UserID", UserPrefs.getInstance().getUserId(context));
                parametros.put("UserGroup", UserPrefs.getInstance().getUserGroup(context));
                parametros.put("UserType", UserPrefs.getInstance().getUserType(context));
                parametros.put("UserSubType", UserPrefs.getInstance().getUserSubType(context));
                parametros.put("UserEmail", UserPrefs.getInstance().getUserEmail(context));
                parametros.put("UserUsername", UserPrefs.getInstance().getUsername(context));

                parametros.put("SituacionUsuario", situacion);
                parametros.put("usa_todo", usa_todo.toString());
                parametros.put("usa_chat", usa_chat.toString());
                parametros.put("usa_geovallas", cantidad_geovallas);
            } catch (JSONException ex) {
            }

            // These replace the listed Amplitude user properties on each situation change, so
            // analytics always holds the latest situation and counters.
            Amplitude.getInstance().setUserProperties(parametros);

            // Sent only when the situation changed or was "error", with "0" as the first argument
            // and the new situation as the second.
            new EmobiApiHelper().sendContact(context, "0", situacion);

        }


    }

}
