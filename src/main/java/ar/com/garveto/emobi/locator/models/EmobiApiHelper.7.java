package ar.com.garveto.emobi.locator.models;

import analytics.AnalyticsTracker;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import ar.com.garveto.emobi.locator.activities.LocatorPL;
import ar.com.garveto.emobi.locator.activities.WelcomeActivity;
import com.android.volley.DefaultRetryPolicy;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the app's calls to the locator backend and the local bookkeeping around sign-in, claims,
 * permissions and the FCM token. Most methods read and write the same preference keys, so renaming
 * a key here means changing every reader of it.
 */
public class EmobiApiHelper {
    DefaultRetryPolicy retryPolicy;
    static int attempts;

    /**
     * Used to analyze results of the GetIdToken operation.
     *
     * @param context The application's environment.
     * @param claims  The custom properties sent by server.
     */
    public void analyzeClaim(Context context, Map<String, Object> claims) {
        // Set by any mismatch below. All mismatches share one flag, so however many differ, only
        // one group-and-member download is started at the end.
        Boolean rebajarGruposYMiembros = false;
        // Every mismatch appends its own tag. With a missing group and a changed ug it ends as
        // "AnalizarClaim->_FaltaGrupo_UG(new,old)", where the claim value comes first and the
        // stored value second.
        String motivoBajada = "AnalizarClaim->";
        PreferencesStore prefStore = new PreferencesStore();
        if (claims.containsKey("lg")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC410]");

            String gruposClaim = claims.get("lg").toString();
            // The claim's group list is stored even when empty, so an empty claim clears the
            // stored "lg".
            prefStore.saveString(context, "lg", gruposClaim);
            // An empty list is skipped before splitting. The string "" would split into one empty
            // element and be counted as one group.
            if (!gruposClaim.isEmpty()) {

                // For example, "a,b,c" gives 3. This count is only logged.
                Integer cantidadGruposClaim = gruposClaim.split(",").length;
                Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX definido lg en claim=>" + gruposClaim);
                Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX definido lg en claim=> cantidad de grupos=" + cantidadGruposClaim);

                String gruposSP = new GroupStore().getGroups(context);
                Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX definido lg en SP=>" + gruposSP);


                for (Integer i = 0; i < gruposClaim.split(",").length; i++) {
                    if (!gruposSP.contains(gruposClaim.split(",")[i])) {
                        Log.d("emobi.java", "emobi.java  IMPMYSQL  FGX falta=>" + gruposClaim.split(",")[i]);
                        rebajarGruposYMiembros = true;
                    }
                }
                if (rebajarGruposYMiembros) {
                    motivoBajada += "_FaltaGrupo";
                }
            }
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC420]");
        }
        if (claims.containsKey("ug")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC500]");
            // Si tiene distinta UG bajar grupos y Miembros y Actualizar
            String ugEnSp = prefStore.readString(context, "ug");
            String ugEnClaim = claims.get("ug").toString();

            // Case-insensitive comparison, so a claim that differs from the stored value only in
            // letter case triggers no download. The same holds for um, ul and utfcm below.
            if (ugEnSp.equalsIgnoreCase(ugEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC530]");
            } else {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC540]");
                // The stored "ug" is left unchanged here. The claim value goes to "ugnuevo", and
                // um, ul and utfcm follow the same pattern with their "nuevo" keys.
                prefStore.saveString(context, "ugnuevo", claims.get("ug").toString());
                rebajarGruposYMiembros = true;
                motivoBajada += "_UG(" + claims.get("ug").toString() + "," + ugEnSp + ")";
            }
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC510]");
        }
        Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC600]");
        if (claims.containsKey("um")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC610]");
            String umEnSP = prefStore.readString(context, "um");
            String umEnClaim = claims.get("um").toString();
            if (umEnSP.equalsIgnoreCase(umEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC620]");
            } else {
                rebajarGruposYMiembros = true;
                motivoBajada += "_UM(" + claims.get("um").toString() + "," + umEnSP + ")";
                prefStore.saveString(context, "umnuevo", claims.get("um").toString());
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC640]");
            }
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC630]");
        }

        if (claims.containsKey("ul")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC610]");
            String ulEnSP = prefStore.readString(context, "ul");
            String ulEnClaim = claims.get("ul").toString();
            if (ulEnSP.equalsIgnoreCase(ulEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC620]");
            } else {
                rebajarGruposYMiembros = true;
                motivoBajada += "_UL(" + claims.get("ul").toString() + "," + ulEnSP + ")";
                prefStore.saveString(context, "ulnuevo", claims.get("ul").toString());
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC640]");
            }
        }

        if (claims.containsKey("utfcm")) {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC610]");
            String utfcmEnSP = prefStore.readString(context, "utfcm");
            String utfcmEnClaim = claims.get("utfcm").toString();
            if (utfcmEnSP.equalsIgnoreCase(utfcmEnClaim)) {
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC620]");
            } else {
                rebajarGruposYMiembros = true;
                motivoBajada += "_UTFCM(" + claims.get("utfcm").toString() + "," + utfcmEnSP + ")";
                prefStore.saveString(context, "utfcmnuevo", claims.get("utfcm").toString());
                Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() [e.OITC640]");
            }
        }
        // The download decision is made before the tfcm check, so a "mal" token claim neither
        // starts nor blocks it.
        if (rebajarGruposYMiembros) {
            // Si algo difiere entre el claim y SP llamo a leergruposymiembros
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() ProcesaRRespuestaleergruposymiembros leergruposymiembros motivoBajada:" + motivoBajada);
            fetchGroupsAndMembersWithResponse(context, motivoBajada);
        } else {
            Log.d("emobi.java", "FlujoPL ObtenerIdTokenClaim() ProcesaRRespuestaleergruposymiembros leergruposymiembros NO motivoBajada:" + motivoBajada);
        }
        if (claims.containsKey("tfcm")) {

            // Only the literal value "mal", in any letter case, counts. Any other tfcm value
            // leaves the stored token alone.
            if (claims.get("tfcm").toString().equalsIgnoreCase("mal")) {
                // en el claim el server me dice que el token actualmente no es válido por lo tanto lo actualizo en el server
                prefStore.saveString(context, "tokenfcm", FirebaseInstanceId.getInstance().getToken());

                sendFcmTokenUpdate(context, "AnalizarClaim");
            }
        }
    }

    public void renameGroup(Context context, String groupId, String name) {
        Log.d("emobi.java", "FlujoPL cambiarnombregrupo()");
        // When no "url_base" has been stored, the built-in host is used. The same fallback is used
        // for sign-up.
        String url = new PreferencesStore().readStringOrDefault(context, "url_base", "https://locator.example") + "/api/v3/cambiarnombregrupo";

        Map<String, String> params = new HashMap<>();
        params.put("idgrupo", groupId);
        params.put("nombre", name);
        // "0" is passed where sendUserSignUp passes the caller's idc.
        sendRequest(context, "0", url, params, "cambiarnombregrupo");
    }

    /**
     * Resets group, type and subtype to the "no…" placeholders, both in UserPrefs and in
     * LocatorDataStore. This matches loginUser, but only here is the "a" claim copied, and
     * registration triggers no navigation.
     */
    public void registerUser(Context context, Map<String, Object> claims, com.google.firebase.auth.s user) {
        Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioAlta claim->" + claims.toString());

        UserPrefs.getInstance().setPhotoUrl(context, user.X0());

        UserPrefs.getInstance().setUserName(context, user.W0());
        UserPrefs.getInstance().setGroup(context, "nogroup");
        UserPrefs.getInstance().setType(context, "notype");
        UserPrefs.getInstance().setSubtype(context, "nosubtype");
        UserPrefs.getInstance().setUserId(context, user.d1());

        LocatorDataStore lds = new LocatorDataStore();
        // si viene edad en el claim la guardo
        if (claims.containsKey("a")) {
            // The trailing true passed to saveUserAge marks that this age came from the claim.
            UserPrefs.getInstance().setAge(context, claims.get("a").toString());
            //guardo rastro en el usrs que la edad vino del claim
            lds.saveUserAge(context, user.d1(), claims.get("a").toString(), true);
        }

        lds.saveUserName(context, user.d1(), user.W0(), true);
        lds.saveDisplayName(context, user.d1(), user.W0(), true);
        lds.saveUserPhotoUrl(context, user.d1(), user.X0(), true);
        lds.saveUserType(context, user.d1(), "notype", true);
        lds.saveUserSubtype(context, user.d1(), "nosubtype", true);
    }

    /**
     * Used to download a photo file and save it into a MP
     *
     * @param context The application's environment.
     */
    public void downloadPhotoIntoPlayer(Context context, MediaPlayer mp, String filenamepathweb) {
        Log.d("emobi.java", "FlujoPL BajarFotoServidor INICIO ");
        TokenIdStore tis = new TokenIdStore();
        // A stored token id is reused directly. Otherwise the fetch-then-download path is taken,
        // so the caller never has to supply a token.
        if (tis.hasTokenId(context)) {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor Tengo TOKENID!!!!");

            downloadAudioFromServer(context, mp, filenamepathweb, tis.getTokenId(context));
        } else {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor GESTIONO NUEVO TOKENID y ENVIO !!!!");

            fetchTokenAndDownloadAudio(context, mp, filenamepathweb);
        }


    }

    /**
     * Checks for the GPS permission.
     *
     * @param context The application's environment.
     * @return The permission's result.
     */
    public boolean checkLocationPermission(Context context) {

        Boolean tengoPermisoGPS = false;
        // On API 22 (LOLLIPOP_MR1) and below the fine-location result is ignored, because
        // permissions are granted at install time there. The fine-location check is not repeated
        // in the inner branch.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("emobi.java", "FlujoPL checkearPermisoGPS NO tiene permisos GPS");
        } else {
            // API 29 and above (Android 10+) also require background location before this method
            // returns true.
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
            // Only a grant writes "si". A denial never resets the key, so an earlier "si" stays.
            ps.saveString(context, "preguntarPermisosGPS", "si");
        }
        return tengoPermisoGPS;
    }

    public void sendUserSignUp(Context context, String idc, String tipo) {
        Log.d("emobi.java", "FlujoPL usuarioEnviarAlta()");

        PreferencesStore prefStore = new PreferencesStore();
        String url = prefStore.readStringOrDefault(context, "url_base", "https://locator.example") + "/api/v3/altausuario";

        Map<String, String> params = new HashMap<>();
        params.put("situacionusuario", context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE).getString("SituacionUsuario", "error"));
        params.put("grupo", UserPrefs.getInstance().getGroup(context));
        SharedPreferences sp = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);
        params.put("refrescosout", String.valueOf(sp.getInt("refrescosout", 0)));
        params.put("refrescosin", String.valueOf(sp.getInt("refrescosin", 0)));
        params.put("ultimouso", prefStore.readStringOrDefault(context, "ultimoUso", "error"));
        params.put("nacimientofecha", prefStore.readStringOrDefault(context, "fechaNacimiento", "error"));
        params.put("edad", prefStore.readStringOrDefault(context, "edad", "0"));
        params.put("marca", prefStore.readString(context, "marca"));
        params.put("modelo", prefStore.readString(context, "modelo"));
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sign_up_date", prefStore.readStringOrDefault(context, "sign_up_date", "error"));

        // "error" is treated as not yet known. The read below comes after checkWhiteListed, so any
        // value it stores before returning is the one sent.
        if (prefStore.readString(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }

        params.put("whiteListed", prefStore.readString(context, "whiteListed"));
        params.put("codigo", sp.getString("ultimoCodigo", "error"));
        params.put("codigo_in", sp.getString("codigoDLguardado", "error"));
        params.put("whiteListedF", prefStore.readString(context, "whiteListedF"));
        params.put("enviocodigofecha", prefStore.readStringOrDefault(context, "enviocodigofecha", "error"));
        params.put("enviocodigoapp", prefStore.readStringOrDefault(context, "enviocodigoapp", "error"));
        params.put("idioma", Locale.getDefault().getLanguage());
        params.put("pais", getCountryCode(context));
        // Stays -1 when the package lookup fails, and is then sent as "-1".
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
        params.put("username", UserPrefs.getInstance().getUserName(context));
        params.put("fotourl", UserPrefs.getInstance().getPhotoUrl(context));
        String miTokenFCM = prefStore.readString(context, "tokenfcm");
        // "error" marks a token that was never stored. The current Firebase token is fetched and
        // kept locally before it is sent.
        if (miTokenFCM.equalsIgnoreCase("error")) {
            // lo actualizo en memorias y en el server
            miTokenFCM = FirebaseInstanceId.getInstance().getToken();
            prefStore.saveString(context, "tokenfcm", miTokenFCM);
            params.put("tokenfcm", miTokenFCM);


        } else {
            params.put("tokenfcm", miTokenFCM);
        }

        JSONObject obj1 = new JSONObject();
        // A failure to add "pais" is ignored. The user properties are then set from an empty
        // object.
        try {
            obj1.put("pais", getCountryCode(context));
        } catch (JSONException e) {

        }

        AnalyticsTracker.getInstance().setUserProperties(obj1);

        Log.d("emobi.java", "FlujoPL Enviar altausuario params:" + params.toString());

        sendRequest(context, idc, url, params, "enviarAltaUsuario");
    }

    /**
     * Used to download a photo file and save it into an ImageView
     *
     * @param context The application's environment.
     */
    public void downloadPhotoIntoView(Context context, ImageView imageView, String filename) {
        Log.d("emobi.java", "FlujoPL BajarFotoServidor INICIO ");
        TokenIdStore tis = new TokenIdStore();
        if (tis.hasTokenId(context)) {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor Tengo TOKENID!!!!");

            loadPhotoFromServer(context, imageView, filename, tis.getTokenId(context));
        } else {
            Log.d("emobi.java", "FlujoPL BajarFotoServidor GESTIONO NUEVO TOKENID y ENVIO !!!!");

            fetchTokenAndDownloadPhoto(context, imageView, filename);
        }
    }

    /**
     * Checks for the background GPS permission.
     *
     * @param context The application's environment.
     * @return The permission's result.
     */
    public boolean checkBackgroundLocationPermission(Context context) {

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
            ps.saveString(context, "preguntarPermisosGPS", "si");
        }

        return tengoPermisoGPS;
    }

    /**
     * Overwrites the stored profile with the sign-in user's data and resets group, type and
     * subtype. It then either downloads groups or opens LocatorPL directly, never both.
     */
    public void loginUser(Context context, Map<String, Object> claims, com.google.firebase.auth.s user) {
        Log.d("emobi.java", "FlujoPL usuarioLogin()");

        Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogin Inicio");

        LocatorDataStore lds = new LocatorDataStore();
        UserPrefs.getInstance().setPhotoUrl(context, user.X0());

        UserPrefs.getInstance().setUserName(context, user.W0());
        UserPrefs.getInstance().setGroup(context, "nogroup");
        UserPrefs.getInstance().setType(context, "notype");
        UserPrefs.getInstance().setSubtype(context, "nosubtype");
        UserPrefs.getInstance().setUserId(context, user.d1());

        lds.saveUserName(context, user.d1(), user.W0(), true);
        lds.saveDisplayName(context, user.d1(), user.W0(), true);
        lds.saveUserPhotoUrl(context, user.d1(), user.X0(), true);
        lds.saveUserType(context, user.d1(), "notype", true);
        lds.saveUserSubtype(context, user.d1(), "nosubtype", true);

        if (claims.containsKey("lg")) {
            String gruposClaim = claims.get("lg").toString();
            // Guardo en preferencias locales lo que viene en el claim
            lds.saveString(context, "lg", gruposClaim);
            // With no groups in the claim there is nothing to download, so the main screen opens
            // at once.
            if (gruposClaim.isEmpty()) {
                Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogin lg vacío en claim=> cantidad de grupos=0");

                Intent intent = new Intent(context, LocatorPL.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            } else {

                Integer cantidadGruposClaim = gruposClaim.split(",").length;
                Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogindefinido lg en claim=>" + gruposClaim);
                Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogindefinido lg en claim=> cantidad de grupos=" + cantidadGruposClaim);
                Log.d("emobi.java", "FlujoPL llamo a leergruposymiembros dde usuariologin");

                // No activity is started on this path. Any navigation after the download happens
                // elsewhere.
                fetchGroupsAndMembers(context, "usuarioLogin");
            }
        } else {
            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLogin no está definido lg en claim=> cantidad de grupos=0");
            // seteo la variable lg en preferencias locales en blanco
            lds.saveString(context, "lg", "");
            Intent intent = new Intent(context, LocatorPL.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        }
    }

    /**
     * Used to compare current app's version with last version code installed.
     *
     * @param context The application's environment.
     */
    public void checkAppVersionUpdate(Context context) {
        Log.d("emobi.java", "FlujoPL ChequeoActualizacionDeVersion()");
        // comparo versión actual con la última guardada en memorias lds
        LocatorDataStore lds = new LocatorDataStore();
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Becomes "-1" if the lookup failed. That value is still compared and stored.
        String versionActual = String.valueOf(verCode);
        String versionUltimoLanzamiento = lds.readStringOrDefault(context, "version", "error");
        // Si no hay versión guardada o es distinta
        if (versionUltimoLanzamiento.equalsIgnoreCase("error") || !versionUltimoLanzamiento.equalsIgnoreCase(versionActual)) {
            lds.saveString(context, "version", versionActual);

            // Envío contacto a backend de cambio de versión
            sendContact(context, "0", "98");
        }

    }

    /**
     * Used to compare current token's with the one in shared preferences to see if it changed.
     */
    public void updateFcmToken(Context context, String anchor) {

        PreferencesStore prefs = new PreferencesStore();
        String tokenRuntime = prefs.readString(context, "tokenfcm");
        String tokenSP = prefs.readString(context, "tokenfcmservidor");
        // Saved for the current user on every call, including when both tokens already match.
        prefs.saveUserFcmToken(context, UserPrefs.getInstance().getUserId(context), tokenRuntime, true);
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
     * Compares the stored user id with the signed-in one, ignoring case. For the same user it
     * always ends on LocatorPL. For a different user it signs out and opens WelcomeActivity.
     */
    public void loginUserExpress(Context context, com.google.firebase.auth.s user) {
        Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE0]");

        Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Inicio");
        if (UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(user.d1())) {
            Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE100]");

            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Sin cambio de usuario");
            // De entrada ya tengo token id?
            TokenIdStore tis = new TokenIdStore();
            if (!tis.hasTokenId(context)) {
                Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE400]");

                // Si no tengo lo obtengo via claim. Si lo tengo lo paso a la próxima pantalla
                obtainIdTokenClaim(context, "usuarioLoginExpress");
                Intent intent = new Intent(context, LocatorPL.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);

            } else {
                Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE300]");

                Intent intent = new Intent(context, LocatorPL.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
            }

        } else {
            Log.d("emobi.java", "FlujoPL usuarioLoginExpress() [e.uLE200]");

            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Hay cambio de usuario, deslogueo y llamo a WelcomeActicity");
            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Usuario almacenado en SP->" + UserPrefs.getInstance().getUserId(context));
            Log.d("emobi.java", "emobi.java  IMPMYSQL usuarioLoginExpress Usuario logueado->" + user.d1());
            // Cambió el usuario: deslogueo y llamo a welcome activity
            AutoCodeEntry lds = new AutoCodeEntry();
            // The sign-out runs before WelcomeActivity is started, so the welcome screen opens
            // with no user signed in.
            lds.signOut(context);
            Intent intent = new Intent(context, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
        }
    }
}
