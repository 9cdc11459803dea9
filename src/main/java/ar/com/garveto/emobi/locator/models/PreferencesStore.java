/*
 * Persists per-user and app-wide string, int and long values in Android SharedPreferences files.
 * Each uid maps to a private file named user_<uid>. The many setters write to it through
 * writeUserValue, and the getters read it through readUserValue or direct lookups, returning
 * "error" for absent keys. A write to a user whose file does not exist yet is held back unless the
 * caller allows creation; the value may go to a verificar_<uid> file instead, unless a
 * rechazar_<uid> file exists, and the attempt is reported to Amplitude. App-wide values live in
 * the single "comun" file, and listUserIds rebuilds a comma-separated uid list from the user_
 * files on disk.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.amplitude.api.Amplitude;

public class PreferencesStore {

    com.squareup.picasso.Target[] picassoRefs = new com.squareup.picasso.Target[50];



    /**
     * Stores the photo URL under UrlFoto first, then hands the same URL and uid to
     * ImageCache.downloadImage; the download call runs even when writeUserValue skipped the write.
     */
    public void setUrlFoto(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        PreferencesStore.this.writeUserValue(context, uid, "UrlFoto",value, nuevoYSoloUno);

        Log.d("GuardarDatosPL", " FlujoPL GuardarDatosPL escribirEnUsuarioUrlFoto -> UI.LeerDeURL2Disco uid:" + uid + " ");

        new ImageCache().downloadImage(context, value, uid);
    }


    public void setAvatar(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
         writeUserValue(context, uid, "avatar",value, nuevoYSoloUno);
    }
    

// user_ pref writters-----------------------------------------------------------------------------------------------------
    public void putClasificacion(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        // Each setter below only fixes the key name and passes uid, value and flag straight to
        // writeUserValue, so all of them share its rules for an "error" uid, a missing user file
        // and a null flag.
        writeUserValue(context, uid, "clasificacion",value, nuevoYSoloUno);
    


    }
    public void setEventoFechaHora(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "evento_fecha_hora",value, nuevoYSoloUno);
    

    }
    public void setEventoLat(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "evento_lat",value, nuevoYSoloUno);


    }
    public void setEventoLon(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "evento_lon",value, nuevoYSoloUno);


    }

    public void setEventoTipo(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "evento_tipo",value, nuevoYSoloUno);


    }
    public void setEventoUltimaActualizacion(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "evento_ultima_actualizacion",value, nuevoYSoloUno);
        

    }
    public void setEventoUltimaLectura(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "evento_ultima_lectura",value, nuevoYSoloUno);
        

    }
    public void setBateria(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "bateria",value, nuevoYSoloUno);
        

    }
    public void setName(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "name",value, nuevoYSoloUno);
        

    }
    public void setMarkerIndex(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "idMarker",value, nuevoYSoloUno);
        

    }
    public void setIdRefresco(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "idRefresco",value, nuevoYSoloUno);
        

    }
    public void setLat(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "lat",value, nuevoYSoloUno);
        

    }
    public void setLng(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "lng",value, nuevoYSoloUno);
        

    }
    public void setEmail(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "email",value, nuevoYSoloUno);
        

    }

    public void setSituacion(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "situacion",value, nuevoYSoloUno);
        

    }
    public void setEstado(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "estado",value, nuevoYSoloUno);
        

    }
    public void setEstadoToken(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {

        // The extra debug log applies only to uids containing "bak"; the write itself is the same
        // as for any other uid.
        if (uid.contains("bak"))
            Log.d("GuardarDatosPL", " ALARMA bak ->" + uid + " escribirEstadoToken estado token" + value);

        writeUserValue(context, uid, "estadoToken",value, nuevoYSoloUno);

    }

    public void setTokenFCM(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {


        writeUserValue(context, uid, "tokenFCM",value, nuevoYSoloUno);        

    }

    public void setRefrescar(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "refrescar",value, nuevoYSoloUno);        

    }


    public void setAcu(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "acu",value, nuevoYSoloUno);        

    }


    public void setDatePosition(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "datePosition",value, nuevoYSoloUno);         

    }

    public void setIdpestado(Context context, String uid, String value, Boolean nuevoYSoloUno)
    {
        writeUserValue(context, uid, "idpestado",value, nuevoYSoloUno);            

    }


    
    /**
     * Central user write. With f meaning the user file exists and n meaning nuevoYSoloUno, the
     * value lands in user_<uid> when f or n is true; when both are false it goes down the
     * verification path instead. Example: an unknown uid written with n false gets nothing in
     * user_<uid>; if there is no rechazar file, the value is stored in verificar_<uid> only when
     * that file did not exist yet.
     */
    private void writeUserValue(Context context, String uid, String key, String value,  Boolean nuevoYSoloUno)
    {
            // "error" is the fallback every getter returns, so writes addressed to that uid (in
            // any letter case) are dropped with no log at all; a null uid throws here.
            if (!uid.equalsIgnoreCase("error"))
            {

                // Existence is checked on the backing XML file itself, since getSharedPreferences
                // returns an object whether or not the user was ever saved.
                Boolean file = new File(context.getApplicationInfo().dataDir + "/shared_prefs/", "user_" + uid + ".xml").exists();


                // When n is true, the commit below creates user_<uid>.xml if it is absent. A null
                // nuevoYSoloUno throws on unboxing here, but only when the file is missing,
                // because || short-circuits when the file exists.
                if (file || nuevoYSoloUno)                       // si existe el ARCHIVO o se pide agregarlo ... ESCRIBO ...
                {
                    SharedPreferences elUsuarioSP = context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editUser = elUsuarioSP.edit();
                    editUser.putString(key, value);
                    // commit writes synchronously, so the file is on disk before the next
                    // existence check for this uid.
                    editUser.commit();

                    Log.d("GuardarDatos", "CONSUMOFBDB escribirFUN OK!!!!!!!!! escribo->" + uid + " key:" + key + " valor:" + value + " file:" + file + " agregarNuevoUsuarioSiEsNecesario:" + nuevoYSoloUno);
                } 
                else
                {
                    Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN NO escribo->" + uid + " key:" + key + " valor:" + value + " file:" + file + " agregarNuevoUsuarioSiEsNecesario:" + nuevoYSoloUno);
                }

                // This condition is the exact negation of the one above, so this block runs only
                // when the value was not written to the user file.
                if ((!file) && (!nuevoYSoloUno)) // si todavia no existe LO VERIFICO
                {
                    // A rechazar_<uid> file blocks the whole verification path; a verificar_<uid>
                    // file decides whether the value is only reported or also stored.
                    Boolean rechazo = new File(context.getApplicationInfo().dataDir + "/shared_prefs/", "rechazar_" + uid + ".xml").exists();

                    Boolean verificacion = new File(context.getApplicationInfo().dataDir + "/shared_prefs/", "verificar_" + uid + ".xml").exists();


                    if (!rechazo)            // NO ESTA EN RECHAZO
                    {

                        Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN INICIO VERIFICACION (rechazo no existente):" + uid + " key" + key + " valor:" + value);
                        
                        if (verificacion)              // la verificacion del usuario ya EXISTE
                        {
                            Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN YA EXISTE ARCHIVO verificacion llamo a bajarGrupo :" + uid + " key" + key + " key" + key + " valor:" + value);            

                            // Both branches send the same payload: the comun group list ("error"
                            // if unset), the key, the value, the flag (always false inside this
                            // block) and the uid.
                            final JSONObject extra_params = new JSONObject();
                            try {
                                extra_params.put("listaSeparadaPorComaUsuariosGrupo",getComun(context, "listaSeparadaPorComaUsuariosGrupo") );
                                extra_params.put("key",key);
                                extra_params.put("valor",value);
                                extra_params.put("agregar",nuevoYSoloUno);
                                extra_params.put("usuarioVerificado",uid);
                            } catch (JSONException e) {

                            }

                            // The two branches log under different event names, which is the only
                            // way to tell an existing verification file from a new one in
                            // Amplitude.
                            Amplitude.getInstance().logEvent("GD_bajarGrupo_siEV",extra_params);


                        } else              // la verificacion del usuario NO EXISTE ... LA CREO
                        {
                            Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN NO EXISTE ARCHIVO verificacion LO CREO llamo a bajarGrupo :" + uid + " key" + key + " valor:" + value);            


                            final JSONObject extra_params = new JSONObject();
                            try {
                                extra_params.put("listaSeparadaPorComaUsuariosGrupo",getComun(context, "listaSeparadaPorComaUsuariosGrupo") );
                                extra_params.put("key",key);
                                extra_params.put("valor",value);
                                extra_params.put("agregar",nuevoYSoloUno);
                                extra_params.put("usuarioVerificado",uid);
                            } catch (JSONException e) {

                            }

                            Amplitude.getInstance().logEvent("GDPL_bajarGrupo_noEV",extra_params);


                            // Only the first unverified write for a uid is stored. Once
                            // verificar_<uid> exists, later writes take the branch above and are
                            // only reported.
                            writeVerificationValue(context, uid,key,value);

                            
                        } 
                    } else {                // SI DECIDIO LOCALMENTE RECHAZARLO VUELVO ...                         
                        Log.e("GuardarDatos", "escribirFUN RECHAZO INICIAR VERIFICACION (rechazo existente):" + uid + " key" + key + " valor:" + value);

                    }
                    }

            }
            }


    /**
     * Same write pattern as for the user file, but into verificar_<uid> and with no existence
     * check, so the first call creates the file.
     */
    private void writeVerificationValue(Context context, String uid, String key, String value)
    {
        SharedPreferences elUsuarioSP = context.getSharedPreferences("verificar_" + uid, Context.MODE_PRIVATE);

        SharedPreferences.Editor editUser = elUsuarioSP.edit();

        editUser.putString(key, value);
        editUser.commit();
    }
    /**
     * Shared by most getters: a missing key, or a uid whose file was never written, yields "error"
     * rather than null. Several getters below repeat this lookup inline with the same default and
     * behave identically.
     */
    private String readUserValue(Context context, String uid, String key)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString(key, "error");
    }


// user_ pref readers-----------------------------------------------------------------------------------------------------

    public String getAccuracy(Context context, String uid)
    {
        return readUserValue(context, uid, "acu");
    }
    public String getBateria( Context context, String uid)
    {
        return readUserValue(context, uid, "bateria");
    }

    /**
     * Reads key condicion. None of this class's setters write condicion, or the energia,
     * geovallaActual, geovallaActualEstado, ver or username keys read further down, so those read
     * "error" unless other code writes them.
     */
    public String getPhone( Context context, String uid)
    {
        return readUserValue(context, uid, "condicion");
    }

    public String getClasificacion( Context context, String uid)
    {
        return readUserValue(context, uid, "clasificacion");
    }

    public String getEventoFechaHora( Context context, String uid)
    {
        return readUserValue(context, uid, "evento_fecha_hora");
    }
    public String getEventoLat( Context context, String uid)
    {
        return readUserValue(context, uid, "evento_lat");
    }

    public String getEventoLon( Context context, String uid)
    {
        return readUserValue(context, uid, "evento_lon");
    }

    public String getEventoTipo( Context context, String uid)
    {
        return readUserValue(context, uid, "evento_tipo");
    }
    public String getEventoUltimaLectura( Context context, String uid)
    {
        return readUserValue(context, uid, "evento_ultima_lectura");
    }
    public String getBatteryMode( Context context, String uid)
    {
        return readUserValue(context, uid, "energia");
    }

    public String getEstado( Context context, String uid)
    {
        return readUserValue(context, uid, "estado");
    }
    public String getGeovallaActual( Context context, String uid)
    {
        return readUserValue(context, uid, "geovallaActual");
    }

    public String getGeovallaActualEstado( Context context, String uid)
    {
        return readUserValue(context, uid, "geovallaActualEstado");
    }


    // user varios
    public String getTokenFCM( Context context, String uid)
    {

        // Same lookup as readUserValue, plus logs of the uid and the stored email when the token
        // is absent; that email lookup itself returns "error" if the email is missing too.
        String result = context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("tokenFCM", "error");
        if (result.equalsIgnoreCase("error")) {

            Log.d("GuardarDatosPL", "xccx FlujoPL leerDeUsuarioTokenFCM no paso el token x que no está registrado!!!!");
            Log.d("GuardarDatosPL", "xccx FlujoPL leerDeUsuarioTokenFCM no paso uid:" + uid);
            Log.d("GuardarDatosPL", "xccx FlujoPL leerDeUsuarioTokenFCM no paso mail:" + getEmail(context, uid));
        }

        return result;
    }


    public String getDatePosition( Context context, String uid)
    {
        return readUserValue(context, uid, "datePosition");
    }


    public String getName( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("name", "error");
    }

    public String getSituationIdp( Context context, String uid)
    {
        // getSituationIdp reads idpestado, the key that setIdpestado writes.
        return readUserValue( context,  uid, "idpestado");
    }
    public String getUrlFoto( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("UrlFoto", "error");
    }

    public String getListedIdp( Context context, String uid)
    {
        // getListedIdp reads idRefresco, the key that setIdRefresco writes.
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("idRefresco", "error");
    }

    public String getMarkerIndex( Context context, String uid)
    {
        return readUserValue(context, uid, "idMarker");
    }

    public String getEmail( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("email", "error");
    }

    public String getVer( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("ver", "error");
    }

    public String getAvatar( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("avatar", "error");
    }

    public String getUsername( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("username", "error");
    }

    public String getLat( Context context, String uid)
    {
        return context.getSharedPreferences("user_" + uid, Context.MODE_PRIVATE).getString("lat", "error");
    }

    public String getLng( Context context, String uid)
    {
        return readUserValue( context,  uid, "lng");
    }
    public String getSituacion( Context context, String uid)
    {
        return readUserValue( context, uid, "situacion");

    }

    // comun ===============================================================================================================
    
    public String getGrupoActivo( Context context)
    {
        // No method in this class writes grupoActivo; salaActiva, by contrast, is written by
        // setSalaActiva below.
        return context.getSharedPreferences("comun", Context.MODE_PRIVATE).getString("grupoActivo", "error");
    }
    public String getSalaActiva( Context context)
    {
        return context.getSharedPreferences("comun", Context.MODE_PRIVATE).getString("salaActiva", "error");
    }

    public Integer getComunInt( Context context, String key)
    {
        // A missing int key reads as 0, which lets addComunInt start a counter from zero; a key
        // stored under another type makes getInt throw ClassCastException.
        Integer result = context.getSharedPreferences("comun", Context.MODE_PRIVATE).getInt(key, 0);

        return result;
    }

    public Long getComunLong( Context context, String key)
    {
        // A missing long key reads as -999 rather than 0, so an unset key differs from a stored
        // zero.
        Long result = context.getSharedPreferences("comun", Context.MODE_PRIVATE).getLong(key, -999);

        return result;
    }

    public String getComun( Context context, String key)
    {
        String result = context.getSharedPreferences("comun", Context.MODE_PRIVATE).getString(key, "error");

        return result;
    }

    /**
     * Like getComun, except the caller picks the fallback instead of "error".
     */
    public String getComunOrDefault( Context context, String key, String value)
    {
        String result = context.getSharedPreferences("comun", Context.MODE_PRIVATE).getString(key, value);

        return result;
    }


    /**
     * putComun with the key fixed to salaActiva; getSalaActiva reads it back with "error" as the
     * default.
     */
    public void setSalaActiva( Context context, String sala)
    {
        SharedPreferences.Editor elComunEditor = context.getSharedPreferences("comun", Context.MODE_PRIVATE).edit();

        elComunEditor.putString("salaActiva", sala);
        elComunEditor.commit();
    }

    public void putComun( Context context, String key, String valor)
    {
        SharedPreferences.Editor elComunEditor = context.getSharedPreferences("comun", Context.MODE_PRIVATE).edit();

        elComunEditor.putString(key, valor);
        elComunEditor.commit();
    }




    /**
     * Stores a real int, so it must be read with getComunInt; getComun on the same key would throw
     * ClassCastException.
     */
    public void putComunInt( Context context, String key, Integer valor)
    {
        SharedPreferences.Editor elComunEditor = context.getSharedPreferences("comun", Context.MODE_PRIVATE).edit();

        elComunEditor.putInt(key, valor);
        elComunEditor.commit();


    }


    /**
     * Read-modify-write in two steps. Example: stored 3 plus valor 2 commits 5, and an absent key
     * plus 2 commits 2. Sums past Integer.MAX_VALUE wrap to negative, and a null valor throws on
     * unboxing.
     */
    public void addComunInt( Context context, String key, Integer valor)
    {
        Integer actual = getComunInt( context,  key);

        actual += valor;

        SharedPreferences.Editor elComunEditor = context.getSharedPreferences("comun", Context.MODE_PRIVATE).edit();

        elComunEditor.putInt(key, actual);
        elComunEditor.commit();

    }

    public void putComunLong( Context context, String key, Long valor)
    {
        SharedPreferences.Editor elComunEditor = context.getSharedPreferences("comun", Context.MODE_PRIVATE).edit();

        elComunEditor.putLong(key, valor);
        elComunEditor.commit();
    }




    /**
     * Rebuilds the uid list from the file names in the app's shared_prefs directory, in whatever
     * order File.listFiles returns, which is unspecified. The result is "" when listFiles gives
     * null (directory missing or unreadable) or when nothing matches.
     */
    public String listUserIds( Context context)
    {
        File directory = new File(context.getApplicationInfo().dataDir + "/shared_prefs/");

        File[] files = directory.listFiles();

        String resultado = "";

        String user = "";

        Integer elemento =0;

        if (files != null && files.length > 0) {
            for (File file : files) {

                // Keeps only user_ XML files and skips verificar and rechazar ones; a backup name
                // such as user_x.xml.bak also matches, because it contains .xml.
                if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml"))

                {
                    // Also drops names containing admob_agent, request or error, and names
                    // containing the string UserPrefs returns as the user group. These are all
                    // substring tests, so a uid that merely contains one of them is skipped as
                    // well.
                    if (!file.getName().contains("admob_agent")&&
                    !file.getName().contains("request")&&
                    !file.getName().contains("request")&&
                    !file.getName().contains("error")&&
                        !file.getName().contains("rechazar")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(context)))
                    {
                        Log.d("GuardarDatosPL", " SPF  --------------------->" + file.getName());
                        // Example: user_ab.c.xml becomes ab.c after the three replaces, then abc
                        // once the dots are stripped. user_x.xml.bak gives x, just like
                        // user_x.xml, and both are appended, since nothing removes repeats.
                        user = file.getName();
                        user = user.replace("user_", "");
                        user = user.replace(".xml", "");
                        user = user.replace(".bak", "");


                        Log.d("GuardarDatosPL", " user  --------------------->" + user);

                        // Strips . # $ [ and ], the characters Firebase Realtime Database does not
                        // allow in keys.
                        user = user.replace(".", "");
                        user = user.replace("#", "");
                        user = user.replace("$", "");
                        user = user.replace("[", "");
                        user = user.replace("]", "");




                        // The first match is assigned bare and each later one gets a leading
                        // comma, giving for example a,b,c with no trailing separator.
                        if (elemento == 0) {

                            resultado = user;

                        } else
                            resultado += "," + user;

                        elemento++;
                    }
                }
            }
        }

        return resultado;
    }

}
