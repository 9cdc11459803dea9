/*
 * Keeps the data of a group's members in Android SharedPreferences files, one "user_<id>" file per
 * member, and keeps that set in step with a group node in the Firebase Realtime Database. Writes
 * go through escribeEnUsuario, which creates the file for an unknown id only when the caller
 * allows it; otherwise it leaves a "verificar_<id>" marker and calls bajarGrupo. bajarGrupo runs
 * one download at a time, guarded by a flag in the shared "comun" file. It rewrites every member's
 * fields with creation allowed and fetches missing avatars with Picasso. It then deletes user
 * files for ids outside the group and resolves each pending marker, either clearing it or turning
 * it into a "rechazar_<id>" marker. Readers and listing methods scan the shared_prefs directory by
 * file name and use the string "error" as their not-found value, except leerComunConDefecto and
 * listUserIds.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ImageView;

import com.amplitude.api.Amplitude;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides dbRef and photoTargets, instances hold no data. Everything is read from and written to
 * files, so the several fresh instances created with new inside bajarGrupo see the same values as
 * this one.
 */
public class LocatorDataStore {
    /**
     * Points at the root of the Firebase database. It is assigned only inside bajarGrupo, just
     * before the group node is read, and is not used anywhere else.
     */
    private DatabaseReference dbRef;

    // aca se guardan los photoLoaders
    Target[] photoTargets = new Target[50];

    /**
     * Writes into "rechazar_<id>". In this class only the file's existence is ever tested
     * (escribeEnUsuario) or the file deleted (verificarUsuarios, limpiarUsuariosGuardadosNoGrupo);
     * the stored pair is never read back.
     */
    private void escribirEnPrefRECHAZO(Context c, String filename, String key, String value) {
        filename = "rechazar_" + filename;
        // Mode 0 is Context.MODE_PRIVATE. commit writes synchronously, so the .xml file is on disk
        // when this returns, which the File.exists checks elsewhere rely on.
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Creates the "verificar_<id>" marker holding the pending key and value. verificarUsuarios
     * later decides about the id from the file name alone and does not read these values.
     */
    private void escribirEnPrefVERIFICACION(Context c, String filename, String key, String value) {
        filename = "verificar_" + filename;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Shared reader for the "user_<id>" files. A missing file or key both give "error". Reading
     * commits nothing, so it does not create the file that escribeEnUsuario's existence check
     * looks at.
     */
    private String leerDeUsuario(Context c, String usuario, String key) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString(key, "error");
        return valordevuelto;
    }



    // esta funcion escribe en el archivo de preferencias del usuario
    private void escribeEnUsuario(Context c, String usuario, String key, String value, Boolean agregarNuevoUsuarioSiEsNecesario) {
        // "error" is the not-found value returned by the readers in this class. A write for that
        // id (compared ignoring case) is dropped entirely: nothing is stored and no verification
        // starts.
        if (!usuario.equalsIgnoreCase("error")) {
            String filename = "user_" + usuario;
            //chequear si el archivo existe
            File f = new File(c.getApplicationInfo().dataDir + "/shared_prefs/", filename + ".xml");
            // SharedPreferences offers no way to ask whether a file exists, so the .xml path is
            // checked directly. The result is taken before any write, and the verification block
            // below uses this earlier value.
            Boolean filenameExiste = f.exists();
            //chequear file agregarNuevoUsuarioSiEsNecesario
            if (!filenameExiste && !agregarNuevoUsuarioSiEsNecesario) {
                //no escribo en un usr inexistente
                Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN NO escribo->" + usuario + " key:" + key + " valor:" + value + " file:" + filenameExiste+" agregarNuevoUsuarioSiEsNecesario:"+agregarNuevoUsuarioSiEsNecesario);
            } else {
                // Reached when the user file already exists or creation is allowed. Example: for
                // unknown id "u9", a call with false skips this write and goes to verification,
                // while a call with true creates "user_u9" here.
                SharedPreferences preferences = c.getSharedPreferences(filename, 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, value);
                editor.commit();
                Log.d("GuardarDatos", "CONSUMOFBDB escribirFUN OK!!!!!!!!! escribo->" + usuario + " key:" + key + " valor:" + value + " file:" + filenameExiste+" agregarNuevoUsuarioSiEsNecesario:"+agregarNuevoUsuarioSiEsNecesario);

            }

            //si el usuario no existe y no se agrega, se verifica contra el grupo
            if (!filenameExiste && !agregarNuevoUsuarioSiEsNecesario) {
                //1- checkear que no exista el rechazo
                File rechazo = new File(c.getApplicationInfo().dataDir + "/shared_prefs/", "rechazar_" + usuario + ".xml");
                // A rejection marker means a previous download found this id outside the group.
                // Such writes are then ignored without starting another download, for as long as
                // the marker file exists.
                Boolean rechazoarchivoExiste = rechazo.exists();

                // Entered only when the write above was skipped, because the same condition guards
                // both blocks. A write that did happen therefore never triggers verification.
                if (!rechazoarchivoExiste) {
                    //si no está rechazado arrancado el procedo de verificado de usuarios.
                    Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN INICIO VERIFICACION (rechazo no existente):" + usuario + " key" + key + " valor:" + value);
                    //si no existe el rechazo me fijo si existe el archivo de verificacion

                    File verf = new File(c.getApplicationInfo().dataDir + "/shared_prefs/", "verificar_" + usuario + ".xml");
                    Boolean verfArchivoExiste = verf.exists();
                    // An existing marker means a download was already requested for this id. A new
                    // download is started, but the marker's stored pair stays the first one
                    // written.
                    if (verfArchivoExiste) {//si existe el archivo para verificarlo
                        Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN YA EXISTE ARCHIVO verificacion llamo a bajarGrupo :" + usuario + " key" + key + " key" + key + " valor:" + value);
                        // Analytics payload. A JSONException is swallowed, so the event is still
                        // sent, possibly with fewer fields.
                        JSONObject data = new JSONObject();
                        try {
                            data.put("listaSeparadaPorComaUsuariosGrupo", leerComun(c, "listaSeparadaPorComaUsuariosGrupo"));
                            data.put("key", key);
                            data.put("valor", value);
                            data.put("agregar", agregarNuevoUsuarioSiEsNecesario);
                            data.put("usuarioVerificado", usuario);
                        } catch (JSONException e) {
                        }
                        // Event name for the branch where the marker already existed; the other
                        // branch sends "GD_bajarGrupo_noEV".
                        Amplitude.getInstance().logEvent("GD_bajarGrupo_siEV",data);
                        // bajarGrupo returns immediately if the "db" setting is not "FB" or a
                        // download is already running. The marker still stays for a later download
                        // to resolve.
                        bajarGrupo(c);
                    } else {//si no existe el archivo de verificacion lo creo
                        Log.e("GuardarDatos", "CONSUMOFBDB escribirFUN NO EXISTE ARCHIVO verificacion LO CREO llamo a bajarGrupo :" + usuario + " key" + key + " valor:" + value);
                        JSONObject data = new JSONObject();
                        try {
                            data.put("listaSeparadaPorComaUsuariosGrupo", leerComun(c, "listaSeparadaPorComaUsuariosGrupo"));
                            data.put("key", key);
                            data.put("valor", value);
                            data.put("agregar", agregarNuevoUsuarioSiEsNecesario);
                            data.put("usuarioVerificado", usuario);
                        } catch (JSONException e) {
                        }
                        Amplitude.getInstance().logEvent("GD_bajarGrupo_noEV",data);
                        // The marker must be committed before the download starts, so that
                        // verificarUsuarios, which runs at the end of that download, finds it.
                        escribirEnPrefVERIFICACION(c, usuario, key, value);
                        bajarGrupo(c);
                    }

                } else {
                    //si existe el archivo de rechazado no hago nada
                    Log.e("GuardarDatos", "escribirFUN RECHAZO INICIAR VERIFICACION (rechazo existente):" + usuario + " key" + key + " valor:" + value);
                }

            }

            // fin de verificacion
        }
    }

    public void setMemberBrand(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "marca";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Resolves every pending "verificar_<id>" marker against the group list. Each id is either
     * cleared as a member or given a rejection marker; the marker's stored values are not applied
     * to the user file.
     */
    public void verificarUsuarios(Context c, String listaSeparadaPorComasDeIdsDeGrupo) {
        if (c != null) {
            // listFiles returns null when the directory is missing or unreadable, which the check
            // below covers, as it does an empty directory.
            File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
            File[] listOfFiles = folder.listFiles();
            Log.d("GuardarDatosFB", "escribirFUN verificarUsuarios listaSeparadaPorComasDeIdsDeGrupo-->" + listaSeparadaPorComasDeIdsDeGrupo);
            if (listOfFiles != null && listOfFiles.length > 0) {
                for (File file : listOfFiles) {
                    // Selects verification markers only: names containing "verificar" and ".xml",
                    // skipping any that also contain "user_" or "rechazar".
                    if (!file.getName().contains("user_")&&file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml"))
                    {
                        Log.d("GuardarDatosFB", " verificarUsuarios SPF  --------------------->" + file.getName());
                        // replace removes every occurrence of each text, not just the prefix and
                        // suffix. Example: "verificar_u7.xml" gives "u7".
                        String userId = file.getName().replace("verificar_", "").replace(".xml", ""); //le saco los caracteres que no necesito
                        //leo id del usuario
                        if (("," + listaSeparadaPorComasDeIdsDeGrupo + ",").contains("," + userId + ",")) {
                            Log.d("GuardarDatosFB", "escribirFUN verificarUsuarios usuario OK está en el grupo, BOrro verificar y rechazar si existe-->" + userId + ":-) está en->" + listaSeparadaPorComasDeIdsDeGrupo);
                            // Inside bajarGrupo this runs after the member's user_ file has been
                            // written with creation allowed, so later writes for the id go through
                            // normally.
                            file.delete();
                            //Borro su rechazo
                            File rechazo = new File(c.getApplicationInfo().dataDir + "/shared_prefs/", "rechazar_" + userId + ".xml");
                            // Deleting a file that does not exist just returns false, so no check
                            // is needed first.
                            rechazo.delete();
                        } else {
                            //el usr no está en el grupo borro el verificar y escribo en rechazar
                            file.delete();
                            Log.d("GuardarDatosFB", "escribirFUN verificarUsuarios usuario NO OK-->BORRO VERIFICAR y ESCRIBO RECHAZADO->" + userId + " no está en->" + listaSeparadaPorComasDeIdsDeGrupo);
                            // From now on, writes for this id with creation disabled are dropped
                            // without a download (see escribeEnUsuario). The "dummy" pair is there
                            // only so commit creates the file.
                            escribirEnPrefRECHAZO(c, userId, "dummy", "dummy");
                        }

                    }
                }
            }
        }
    }
    /**
     * Stores "modelo", which readModel reads.
     */
    public void setMemberModel(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "modelo";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Stores "pasoToken", which readTokenStep reads.
     */
    public void escribirPasoToken(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "pasoToken";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Stores "refrescar", which readRefresh reads.
     */
    public void saveRefresh(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "refrescar";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Unlike the member writes, this goes straight to its own file, with no existence check and no
     * verification. The four keys match readRequestName, readRequestPicture, readRequestEmail and
     * readRequestTokenFcm.
     */
    public void savePendingRequest(Context c, String usuario, String nombre, String foto, String email, String token) {
        // Requests are keyed by the current user id first and the other user second, for example
        // "u1_request_u2". listRequestUserIds relies on this order.
        String filename = UserPrefs.getInstance().getUserId(c) + "_request_" + usuario;
        // The same file name reaches a different file if UserPrefs returns a different current
        // user id, so requests saved under one user are invisible to the readers under another.
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);

        // Each commit writes the whole file synchronously. The editor keeps its earlier puts, so
        // after the last commit the file holds all four keys.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("name", nombre);
        editor.commit();
        editor.putString("picture", foto);
        editor.commit();
        editor.putString("email", email);
        editor.commit();
        editor.putString("tokenFCM", token);
        editor.commit();

    }

    /**
     * Stores the per-user "ultimoUso" string that readLastUse reads.
     */
    public void setMemberLastUse(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "ultimoUso";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Stores "whiteListed", which readWhiteListed reads.
     */
    public void setMemberWhiteListed(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "whiteListed";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Stores "edad". No reader for this key appears in this class.
     */
    public void saveUserAge(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "edad";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Reads "acu", written by escribirAcu; gives "error" when it is absent.
     */
    public String readAcu(Context c, String usuario) {
        String key = "acu";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * The "comun" file holds settings shared by the whole app. The keys used here are "db",
     * "bajarGrupoEnProceso", "listaSeparadaPorComaUsuariosGrupo", "cantidadUsuariosGrupo",
     * "ownerDelGrupo" and "bajoGrupoAlMenos1Vez".
     */
    public String leerComun(Context c, String key) {
        SharedPreferences preferencias = c.getSharedPreferences("comun", 0);
        String valorDevuelto = preferencias.getString(key, "error");
        return valorDevuelto;
    }
    /**
     * Same as leerComun, except the caller's default replaces "error" when the key is absent.
     */
    public String leerComunConDefecto(Context c, String key,String defecto) {
        SharedPreferences preferencias = c.getSharedPreferences("comun", 0);
        String valorDevuelto = preferencias.getString(key, defecto);
        return valorDevuelto;
    }


    /**
     * Reads "condicion", written by escribirCondicion.
     */
    public String leerCondicion(Context c, String usuario) {
        String key = "condicion";
        return (leerDeUsuario(c, usuario, key));
    }


    /**
     * Reads "datePosition", written by escribirdatePosition.
     */
    public String leerdatePosition(Context c, String usuario) {
        String key = "datePosition";
        return (leerDeUsuario(c, usuario, key));
    }


    /**
     * Same lookup as leerDeUsuario, written out inline, for the key saveAvatar stores. The readers
     * that follow use the same pattern.
     */
    public String readAvatar(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("avatar", "error");
        return valordevuelto;
    }


    public String leerEmail(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("email", "error");
        return valordevuelto;
    }


    /**
     * Key "EstadoFoto" is case-sensitive and matches escribirEstadoFoto.
     */
    public String readDownloadState(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("EstadoFoto", "error");
        return valordevuelto;
    }


    /**
     * Reads "idCirculo", written by escribirIdCirculo.
     */
    public String readCircleId(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("idCirculo", "error");
        return valordevuelto;
    }


    /**
     * Reads "idMarker", written by saveMarkerId.
     */
    public String readMarkerId(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("idMarker", "error");
        return valordevuelto;
    }


    /**
     * Reads "idRefresco", written by setMemberRefreshId.
     */
    public String readRefreshId(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("idRefresco", "error");
        return valordevuelto;
    }


    /**
     * Reads "name", written by escribirNombre. Pending requests keep their own "name" in the
     * request files instead.
     */
    public String readName(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("name", "error");
        return valordevuelto;
    }


    /**
     * Reads "pasoCodigo", written by escribirPasoCodigo.
     */
    public String leerPasoCodigo(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("pasoCodigo", "error");
        return valordevuelto;
    }


    public String leerPicture(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("picture", "error");
        return valordevuelto;
    }


    /**
     * The stored key is "subType", while bajarGrupo reads "subtype" from the database and saves it
     * here through escribirSubType.
     */
    public String getSubtype(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("subType", "error");
        return valordevuelto;
    }


    /**
     * Besides "error" for a missing token, the listing methods also treat the stored value
     * "invalido" as unusable.
     */
    public String leerTokenFCM(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("tokenFCM", "error");
        if (valordevuelto.equalsIgnoreCase("error")) {
            Log.d("GuardarDatosFB", "xccx leerDeUsuarioTokenFCM no paso el token x que no está registrado!!!!");
        }
        return valordevuelto;
    }


    /**
     * Downloads the group node once and rebuilds local member data from it. The result arrives
     * later in a callback, so the method returns before any of that work has run.
     */
    public void bajarGrupo(final Context c) {
        // A separate instance reading the same "comun" file, so this gives the same value as
        // calling leerComun directly.
        LocatorDataStore datos = new LocatorDataStore();
        String db = datos.leerComun(c, "db");
        // Only "FB", compared ignoring case, does anything. For any other value, including "error"
        // when unset, nothing runs and the in-progress flag is left untouched.
        if (db.equalsIgnoreCase("FB")) {

            dbRef = FirebaseDatabase.getInstance().getReference();

            // Reentry guard: the flag is set to "SI" before the listener is attached and reset to
            // "NO" in both callbacks, so a second call in between does nothing.
            if (!leerComun(c, "bajarGrupoEnProceso").equalsIgnoreCase("SI"))
            {
                Log.d("GuardarDatosFB", "CONSUMOFBDB escribirFUN bajarGrupo!!!!!!!!!!!!!!!!! :(");
                escribirComun(c, "bajarGrupoEnProceso", "SI");

                // The group id comes from UserPrefs. Each child of groups/<id> is treated as one
                // member, keyed by member id.
                String ownerId = UserPrefs.getInstance().getUserGroup(c);
                DatabaseReference ownerReference = dbRef.child("groups").child(ownerId);
                // A single-value listener fires once with the whole node and is then removed, so
                // each call reads the group exactly once.
                ownerReference.addListenerForSingleValueEvent(
                        new ValueEventListener() {

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The raw child count is stored as a long in the "LOCATOR" file.
                                // It includes children that fail the map cast, unlike the
                                // "cantidadUsuariosGrupo" string written after the loop.
                                SharedPreferences preferencias = c.getSharedPreferences("LOCATOR", 0);
                                SharedPreferences.Editor editor = preferencias.edit();
                                editor.putLong("cantidadUsuariosGrupo", dataSnapshot.getChildrenCount());
                                editor.commit();

                                final ImageView imageView = new ImageView(c);

                                // Counts children that passed the map cast, and is also the slot
                                // index into photoTargets for this child.
                                int usrCount = 0;
                                for (DataSnapshot child : dataSnapshot.getChildren()) {
                                    LocatorDataStore datos = new LocatorDataStore();
                                    // The list starts over whenever usrCount is 0. Since usrCount
                                    // grows only for children that pass the cast, the list
                                    // restarts at every child until one child has passed it.
                                    if (usrCount == 0) {
                                        datos.escribirComun(c, "listaSeparadaPorComaUsuariosGrupo", child.getKey());
                                    } else {
                                        // Built by reading back the stored value and appending to
                                        // it, each step committed. Example: children a, b, c give
                                        // "a", then "a,b", then "a,b,c".
                                        String aux = datos.leerComun(c, "listaSeparadaPorComaUsuariosGrupo");
                                        datos.escribirComun(c, "listaSeparadaPorComaUsuariosGrupo", aux + "," + child.getKey());
                                    }
                                    Boolean okCast=true;
                                    try {
                                        // For object nodes Firebase's getValue returns a Map; for
                                        // a leaf such as a plain string it returns that value, and
                                        // the cast then throws ClassCastException.
                                        Map<String, Object> mapCastTest = (Map<String, Object>) child.getValue();

                                    } catch (ClassCastException e) {
                                        // A child that is not a map is reported to analytics with
                                        // its string form, and its fields, image and count are
                                        // skipped.
                                        okCast=false;
                                        JSONObject data = new JSONObject();
                                        try {
                                            data.put("messageSnapshot",child.getValue().toString());
                                        } catch (JSONException ex) {
                                        }
                                        Amplitude.getInstance().logEvent("GD_Parche_1",data);
                                     }
                                    if(okCast){
                                        Map<String, Object> map = (Map<String, Object>) child.getValue();
                                        //esto está previsto que si no existe el campo no de error!!!
                                        if (map.get("email") != null) {
                                        // Every member write here passes true, so member files are
                                        // created as needed, and these writes never start
                                        // verification or call bajarGrupo again.
                                        datos.escribirEmail(c, child.getKey(), map.get("email").toString(), true);
                                        }

                                        if (map.get("picture") != null) {
                                        // Missing fields are skipped without clearing old local
                                        // values, and the ones tracked here each send their own
                                        // analytics event.
                                        datos.escribirPicture(c, child.getKey(), map.get("picture").toString(), true);
                                        }

                                        else
                                        {
                                            Amplitude.getInstance().logEvent("GD_Parche_2");

                                        }

                                        if (map.get("type") != null) {
                                            // A child whose type is "owner", ignoring case, is
                                            // recorded as the group owner in "comun". If several
                                            // children are owners, the last one processed wins.
                                            if (map.get("type").toString().equalsIgnoreCase("owner")) {
                                                datos.escribirComun(c, "ownerDelGrupo", child.getKey());
                                            }
                                            datos.escribirType(c, child.getKey(), map.get("type").toString(), true);
                                        }
                                        else{
                                            Amplitude.getInstance().logEvent("GD_Parche_3");
                                        }
                                        if (map.get("subtype") != null) {
                                        // The database field "subtype" is stored under the local
                                        // key "subType" (see getSubtype).
                                        datos.escribirSubType(c, child.getKey(), map.get("subtype").toString(), true);
                                        }
                                        else{
                                            Amplitude.getInstance().logEvent("GD_Parche_4");
                                        }
                                        if (map.get("username") != null) {
                                        // The stored "username" is what findUserIdByToken returns
                                        // for a matching token.
                                        datos.escribirUsername(c, child.getKey(), map.get("username").toString(), true);
                                        }
                                        else{
                                            Amplitude.getInstance().logEvent("GD_Parche_5");
                                        }


                                        Log.d("GuardarDatosFB", "wwss ::::::::>>>" + map.toString());

                                        // The raw picture value is read again here as the download
                                        // URL, separately from the copy stored in the user file
                                        // above.
                                        String auxUrl = (String) map.get("picture");
                                        String auxChild = child.getKey();
                                        Log.d("GuardarDatosFB", "a-->" + auxUrl);
                                        Log.d("GuardarDatosFB", "bb-->" + auxChild);

                                        String imageName = auxChild + ".jpg";
                                        ContextWrapper cw = new ContextWrapper(c);
                                        // getDir creates the directory if needed, and Android
                                        // prefixes its name with "app_". Each member's avatar goes
                                        // to <id>.jpg there.
                                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                                        String dirFile = "/" + imageName;
                                        File file = new File(directory + dirFile);
                                        // Read from the "LOCATOR" file, which also holds
                                        // "cantidadUsuariosGrupo" as a long.
                                        SharedPreferences locatorPrefs = c.getSharedPreferences("LOCATOR", 0);
                                        // This long lives in the LOCATOR file and is -1 when
                                        // absent. It is not the per-user "ultimoUso" string
                                        // written by setMemberLastUse.
                                        Long ultimoUso = locatorPrefs.getLong("ultimoUso", -1);


                                        // si la imagen ya existe no se descarga, si no se baja de la web
                                        if (file.exists() && ultimoUso != -1) {

                                            // The download is skipped only when the image file
                                            // exists and the LOCATOR "ultimoUso" is set. If that
                                            // long is missing, every member's image is fetched
                                            // again on each call.
                                            Log.w("GuardarDatosFB", "PhotoLoader Picasso SERVICIO imagen existe:" + directory + dirFile);
                                        } else {
                                            Log.w("GuardarDatosFB", "PhotoLoader Picasso SERVICIO imagen NO existe:" + directory + dirFile);

                                            // The array doubles when the index reaches its length.
                                            // Example: at usrCount 50 a 50-slot array grows to
                                            // 100. Slots of members whose image was skipped stay
                                            // null.
                                            if (usrCount >= photoTargets.length) {
                                                photoTargets = Arrays.copyOf(photoTargets, photoTargets.length * 2);
                                            }
                                            // Picasso keeps only a weak reference to a Target, so
                                            // storing the loader in this field keeps it reachable
                                            // while the request is in flight.
                                            photoTargets[usrCount] = new PhotoLoader(imageName, null, c);
                                            RequestCreator request = Picasso.get().load(auxUrl);
                                            // The image is scaled to 50 by 50 pixels before it
                                            // reaches the target.
                                            request.resize(50, 50);
                                            request.into(photoTargets[usrCount]);
                                        }

                                        // Increments only for children that passed the cast, so
                                        // cast failures neither use a photo slot nor count as
                                        // members.
                                        usrCount++;
                                    }
                                }
                                LocatorDataStore datos1 = new LocatorDataStore();
                                // Example: 5 children, one of them not a map, store 5 as the
                                // LOCATOR long and "4" here.
                                datos1.escribirComun(c, "cantidadUsuariosGrupo", Integer.toString(usrCount));
                                // Pruning runs before verification, and both use the list just
                                // built. With no children at all the list is not rewritten in this
                                // call, so both passes use the value stored by an earlier
                                // download.
                                datos1.limpiarUsuariosGuardadosNoGrupo(c, datos1.leerComun(c, "listaSeparadaPorComaUsuariosGrupo"));
                                // Runs after the member files are written, so ids confirmed here
                                // already have user files and their later writes are applied.
                                datos1.verificarUsuarios(c, datos1.leerComun(c, "listaSeparadaPorComaUsuariosGrupo"));
                                // The end of the success callback clears the flag, and so does the
                                // error callback below.
                                escribirComun(c, "bajarGrupoEnProceso", "NO");
                                // Set only on success; onCancelled never writes it.
                                escribirComun(c, "bajoGrupoAlMenos1Vez", "si");


                                // Reports the final list and count, read back from "comun" after
                                // the loop.
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("listaSeparadaPorComaUsuariosGrupo", datos1.leerComun(c, "listaSeparadaPorComaUsuariosGrupo"));
                                    data.put("cantidadUsuariosGrupo", datos1.leerComun(c, "cantidadUsuariosGrupo"));
                                } catch (JSONException e) {
                                }
                                Amplitude.getInstance().logEvent("GD_FBDB_4",data);
                                Log.d("GuardarDatosFB", "CONSUMOFBDB  FBDBTR GD_FBDB_4");


                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                // The in-progress flag is cleared here too, so later calls can
                                // download again.
                                escribirComun(c, "bajarGrupoEnProceso", "NO");
                                // Besides the reset above, the failure is only logged; no member
                                // data is changed.
                                Log.d("GuardarDatosFB", "writeNewUser 2");

                                Log.w("GuardarDatosFB", "getUser:onCancelled", databaseError.toException());
                            }
                        });
            }else{
                // A call made during a running download is dropped, not queued. A verificar marker
                // it committed is still resolved if the running download reaches verificarUsuarios
                // after that commit.
                Log.d("GuardarDatosFB", "CONSUMOFBDB escribirFUN bajarGrupo LLAMADO CUANDO OTRO ESTABA EN CURSO!!!");
            }
        }

    }


    /**
     * Reads "type"; a value of "owner" also sets "ownerDelGrupo" during bajarGrupo.
     */
    public String leerType(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("type", "error");
        return valordevuelto;
    }


    /**
     * This is the value findUserIdByToken returns.
     */
    public String leerUsername(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("username", "error");
        return valordevuelto;
    }

    /**
     * Stores "acu", read back by readAcu.
     */
    public void escribirAcu(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "acu";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * listGroupTokens reads this key: "error" (absent) means the user's token may be included,
     * while any stored value excludes it.
     */
    public String leerver(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("ver", "error");
        return valordevuelto;
    }


    /**
     * commit is synchronous, so bajarGrupo can read the list straight back while it appends member
     * ids.
     */
    public void escribirComun(Context c, String key, String value) {
        SharedPreferences preferences = c.getSharedPreferences("comun", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    /**
     * Reads "energia", written by escribirEnergia.
     */
    public String readEnergy(Context c, String usuario) {
        String key = "energia";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "condicion", read by leerCondicion.
     */
    public void escribirCondicion(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "condicion";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "estadoToken", written by escribirEstadoToken.
     */
    public String readTokenState(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("estadoToken", "error");
        return valordevuelto;
    }


    /**
     * Stores "datePosition", read by leerdatePosition.
     */
    public void escribirdatePosition(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "datePosition";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "geovallaActual", written by escribirGeovallaActual.
     */
    public String leerGeovallaActual(Context c, String usuario) {
        String key = "geovallaActual";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "avatar", read by readAvatar.
     */
    public void saveAvatar(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "avatar";

        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "geovallaActualEstado", written by escribirGeovallaActualEstado.
     */
    public String leerGeovallaActualEstado(Context c, String usuario) {
        String key = "geovallaActualEstado";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Also called by bajarGrupo with true, which creates the file for a group member.
     */
    public void escribirEmail(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "email";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "lat" inline; the result is the same as calling leerDeUsuario with that key.
     */
    public String leerLat(Context c, String usuario) {
        String filename = "user_" + usuario;
        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("lat", "error");
        return valordevuelto;
    }

    /**
     * Stores "EstadoFoto", read by readDownloadState.
     */
    public void escribirEstadoFoto(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "EstadoFoto";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "lng", written by escribirLng.
     */
    public String leerLng(Context c, String usuario) {
        String key = "lng";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "idCirculo", read by readCircleId.
     */
    public void escribirIdCirculo(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "idCirculo";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "marca", written by setMemberBrand.
     */
    public String readBrand(Context c, String usuario) {
        String key = "marca";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "idMarker", read by readMarkerId.
     */
    public void saveMarkerId(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "idMarker";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "modelo", written by setMemberModel.
     */
    public String readModel(Context c, String usuario) {
        String key = "modelo";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "idRefresco", read by readRefreshId.
     */
    public void setMemberRefreshId(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "idRefresco";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Reads "pasoToken", written by escribirPasoToken.
     */
    public String readTokenStep(Context c, String usuario) {
        String key = "pasoToken";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "name" in the member file, read by readName.
     */
    public void escribirNombre(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "name";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "refrescar", written by saveRefresh.
     */
    public String readRefresh(Context c, String usuario) {
        String key = "refrescar";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "pasoCodigo", read by leerPasoCodigo.
     */
    public void escribirPasoCodigo(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "pasoCodigo";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Uses the same "<currentUser>_request_<other>" file name as savePendingRequest, so it finds
     * only requests saved under the current user id.
     */
    public String readRequestEmail(Context c, String usuario) {
        String filename = UserPrefs.getInstance().getUserId(c) + "_request_" + usuario;

        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("email", "error");
        return valordevuelto;
    }

    /**
     * bajarGrupo calls this with true for each member whose database entry has a picture.
     */
    public void escribirPicture(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "picture";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "name" from the request file, not from the member's user file.
     */
    public String readRequestName(Context c, String usuario) {
        String filename = UserPrefs.getInstance().getUserId(c) + "_request_" + usuario;

        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("name", "error");
        return valordevuelto;
    }

    /**
     * Stores under "subType", the key getSubtype reads.
     */
    public void escribirSubType(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "subType";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "picture" from the request file.
     */
    public String readRequestPicture(Context c, String usuario) {
        String filename = UserPrefs.getInstance().getUserId(c) + "_request_" + usuario;

        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("picture", "error");
        return valordevuelto;
    }

    /**
     * Stores "tokenFCM", which the token listing methods and findUserIdByToken read through
     * leerTokenFCM.
     */
    public void escribirTokenFCM(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "tokenFCM";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "tokenFCM" from the request file.
     */
    public String readRequestTokenFcm(Context c, String usuario) {
        String filename = UserPrefs.getInstance().getUserId(c) + "_request_" + usuario;

        SharedPreferences preferences = c.getSharedPreferences(filename, 0);
        String valordevuelto = preferences.getString("tokenFCM", "error");
        return valordevuelto;
    }

    /**
     * bajarGrupo writes the database "type" through here, after noting an owner.
     */
    public void escribirType(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "type";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads the per-user "ultimoUso" string, not the LOCATOR long.
     */
    public String readLastUse(Context c, String usuario) {
        String key = "ultimoUso";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "username", the value findUserIdByToken returns.
     */
    public void escribirUsername(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "username";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Reads "whiteListed", written by setMemberWhiteListed.
     */
    public String readWhiteListed(Context c, String usuario) {
        String key = "whiteListed";
        return (leerDeUsuario(c, usuario, key));
    }

    /**
     * Stores "ver". Any stored value keeps the user's token out of listGroupTokens.
     */
    public void saveVer(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "ver";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Deletes local member files whose id is missing from the comma-separated group list, together
     * with that id's rejection and verification markers.
     */
    public void limpiarUsuariosGuardadosNoGrupo(Context c, String listaSeparadaPorComasDeIdsDeGrupo) {

        if (c != null) {
            File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
            File[] listOfFiles = folder.listFiles();

            if (listOfFiles != null && listOfFiles.length > 0) {
                for (File file : listOfFiles) {

                    // Keeps "user_*.xml" names and skips any containing "verificar", "rechazar",
                    // "admob_agent", "request", "error" or the UserPrefs group id. These are
                    // substring tests, so an id containing any of them is skipped too.
                    if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml")&&!file.getName().contains("admob_agent")&&!file.getName().contains("request")&&!file.getName().contains("error")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c)))
                    {
                        Log.d("GuardarDatosFB", " limpiarUsuariosGuardadosNoGrupo SPF  --------------------->" + file.getName());
                        String aux = file.getName();
                        aux = aux.replace("user_", "");
                        aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                        String userId = aux;
                        //leo id del usuario
                        if (("," + listaSeparadaPorComasDeIdsDeGrupo + ",").contains("," + userId + ",")) {
                            Log.d("GuardarDatosFB", "escribirFUN limpiarUsuariosGuardadosNoGrupo usuario OK-->" + userId + ":-) está en->" + listaSeparadaPorComasDeIdsDeGrupo);
                        } else {
                            // The file is removed directly on disk rather than through the
                            // SharedPreferences editor.
                            file.delete();
                            //Borro su rechazo
                            File rechazo = new File(c.getApplicationInfo().dataDir + "/shared_prefs/", "rechazar_" + userId + ".xml");
                            // Removing both markers resets the id: a later write with creation
                            // disabled finds no user file and no rejection, so it starts a fresh
                            // verification.
                            rechazo.delete();
                            //borro verificar
                            File verificar = new File(c.getApplicationInfo().dataDir + "/shared_prefs/", "verificar_" + userId + ".xml");
                            verificar.delete();

                            Log.d("GuardarDatosFB", "escribirFUN limpiarUsuariosGuardadosNoGrupo usuario NO OK BORRO user,verificar y rechazar->" + userId + " no está en->" + listaSeparadaPorComasDeIdsDeGrupo);
                        }

                    }
                }
            }
        }
    }


    /**
     * Stores "energia", read by readEnergy.
     */
    public void escribirEnergia(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "energia";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Lists ids of other members who have a usable token, joined by commas, in File.listFiles
     * order, which Java does not guarantee.
     */
    public String listOtherUserIds(Context c) {

        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listOfFiles = folder.listFiles();
        String returnString = "error";
        String aux = "";
        Integer contador = 0;

        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                // Same name filter as limpiarUsuariosGuardadosNoGrupo, so group-named files and
                // request or marker files are left out.
                if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml")&&!file.getName().contains("admob_agent")&&!file.getName().contains("request")&&!file.getName().contains("error")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c))) {
                    Log.d("GuardarDatosFB", " SPF  --------------------->" + file.getName());
                    aux = file.getName();
                    aux = aux.replace("user_", "");
                    aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                    String userId = aux;
                    //leo id del usuario
                    Log.d("GuardarDatosFB", " user  --------------------->" + userId);
                    // The current user, compared ignoring case with the id from UserPrefs, is left
                    // out.
                    if (!UserPrefs.getInstance().getUserId(c).equalsIgnoreCase(userId)) {//si no es el usuario actual en memoria
                        // A token counts only if it is present and not "invalido". Example: user_a
                        // with token t1, user_b without a token and user_me give "a".
                        if (!leerTokenFCM(c, userId).equalsIgnoreCase("error")) { //si ya tiene token guardado
                            if (!leerTokenFCM(c, userId).equalsIgnoreCase("invalido")) { //si el token no está marcado como invalido
                                if (contador == 0) {
                                    returnString = userId;
                                } else {
                                    returnString = returnString + "," + userId;
                                }
                                contador++;
                            }
                        }

                    }
                }

            }
        }
        // With no qualifying user this gives "error" (already the starting value), never an empty
        // string.
        if (contador == 0) {
            returnString = "error";
        }
        return returnString;
    }


    /**
     * Ids containing "bak" are only logged; the value is still written through escribeEnUsuario
     * under the usual rules.
     */
    public void escribirEstadoToken(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "estadoToken";
        if (usuario.contains("bak")) {
            Log.d("GuardarDatosFB", " ALARMA bak ->" + usuario + " escribirEstadoToken estado token" + valor);
        }
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Same selection as listOtherUserIds, but it returns the tokens instead of the ids. Returns
     * "error" when none qualify.
     */
    public String readGroupTokens(Context c) {

        // Each token is read several times through leerTokenFCM while building and logging; the
        // result lists tokens in listFiles order.
        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listOfFiles = folder.listFiles();
        String returnString = "";
        String aux = "";
        Integer contador = 0;

        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                // Same filter as listOtherUserIds, minus its duplicated "rechazar" test, which
                // does not change the result.
                if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml")&&!file.getName().contains("admob_agent")&&!file.getName().contains("request")&&!file.getName().contains("error")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c))) {
                    Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM SPF  --------------------->" + file.getName());
                    aux = file.getName();
                    aux = aux.replace("user_", "");
                    aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                    String userId = aux;
                    //leo id del usuario
                    Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM user  --------------------->" + userId);
                    if (!UserPrefs.getInstance().getUserId(c).equalsIgnoreCase(userId)) {//si no es el usuario actual en memoria
                        //si tiene token guardado y no está marcado como invalido
                        if (!leerTokenFCM(c, userId).equalsIgnoreCase("error") && !leerTokenFCM(c, userId).equalsIgnoreCase("invalido")) {
                            if (contador == 0) {
                                returnString = leerTokenFCM(c, userId);
                            } else {
                                returnString = returnString + "," + leerTokenFCM(c, userId);
                            }
                            Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM ARCHIVO ok uauRIO:" + userId + " ->" + leerTokenFCM(c, userId));
                            contador++;
                        } else {
                            Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM ARCHIVO INAVALIDO uauRIO:" + userId + " ->" + leerTokenFCM(c, userId));
                        }

                    }
                }

            }
        }
        Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM contador->" + contador + " listaDeTokens->" + returnString);
        // The string starts empty and stays empty with no match; this turns that case into
        // "error".
        if (contador == 0) {
            returnString = "error";
        }

        Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM contador->" + contador + " listaDeTokens->" + returnString);
        return returnString;
    }

    /**
     * Stores "geovallaActual", read by leerGeovallaActual.
     */
    public void escribirGeovallaActual(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "geovallaActual";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Returns the stored "username", not the id, of a user whose token matches ignoring case. The
     * loop does not stop at a match, so with several matches the last file listed wins.
     */
    public String findUserIdByToken(Context c, String token) {
        //devuelve nombre de usuario asociado al token
        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listOfFiles = folder.listFiles();
        String returnString = "error";
        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                // Unlike the token lists, the current user is not excluded here, so the user's own
                // token can match.
                if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&!file.getName().contains("rechazar") && file.getName().contains(".xml") && !file.getName().contains("admob_agent") && !file.getName().contains("request") && !file.getName().contains("error")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c))) {
                    Log.d("GuardarDatosFB", " SPF  --------------------->" + file.getName());
                    String aux = file.getName();
                    aux = aux.replace("user_", "");
                    aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                    String userId = aux;
                    //leo id del usuario
                    Log.d("GuardarDatosFB", " user  --------------------->" + userId);
                    Log.d("GuardarDatosFB", " GestionTokenFCM  " + "comparo: " + token + " con " + leerTokenFCM(c, userId));
                    if (token.equalsIgnoreCase(leerTokenFCM(c, userId))) {

                        // If the matching user has no "username", this also yields "error", the
                        // same as finding no match.
                        returnString = leerUsername(c, userId);
                    }

                }

            }
        }
        return returnString;
    }


    /**
     * Stores "geovallaActualEstado", read by leerGeovallaActualEstado.
     */
    public void escribirGeovallaActualEstado(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "geovallaActualEstado";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Like readGroupTokens, but also leaves out users with a "ver" value. It returns "nover" when
     * every listed user has one.
     */
    public String listGroupTokens(Context c) {

        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listOfFiles = folder.listFiles();
        String returnString = "";
        String aux = "";
        Integer contador = 0;
        Integer nover = 0;
        Integer cantidadUsuarios = 0;

        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml")&&!file.getName().contains("admob_agent")&&!file.getName().contains("request")&&!file.getName().contains("error")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c))) {
                    Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM SPF  --------------------->" + file.getName());
                    aux = file.getName();
                    aux = aux.replace("user_", "");
                    aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                    String userId = aux;
                    //leo id del usuario
                    Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM user  --------------------->" + userId);
                    // leerver gives "error" when the key is absent; nover counts users that do
                    // have a stored value.
                    if (leerver(c,userId).equalsIgnoreCase("error")){
                        Log.d("GuardarDatosFB", "listarTokensGrupo ver->" + userId);
                    }else{
                        Log.d("GuardarDatosFB", "listarTokensGrupo NOver->" + userId);
                        nover++;
                    }
                    // Counts every file that passes the name filter, the current user included, so
                    // the "nover" test below covers the same set.
                    cantidadUsuarios++;
                    // Both rules must hold: not the current user, and no "ver" value.
                    if (!UserPrefs.getInstance().getUserId(c).equalsIgnoreCase(userId)&&leerver(c,userId).equalsIgnoreCase("error")) {//si no es el usuario actual en memoria y el usuario no tiene ver
                        //si tiene token guardado y no está marcado como invalido
                        if (!leerTokenFCM(c, userId).equalsIgnoreCase("error") && !leerTokenFCM(c, userId).equalsIgnoreCase("invalido")) {
                            Log.d("GuardarDatosFB", "listarTokensGrupo ver->AGREGO->" + userId);
                            if (contador == 0) {
                                returnString = leerTokenFCM(c, userId);
                            } else {
                                returnString = returnString + "," + leerTokenFCM(c, userId);
                            }
                            Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM ARCHIVO ok uauRIO:" + userId + " ->" + leerTokenFCM(c, userId));
                            contador++;
                        } else {
                            Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM ARCHIVO INAVALIDO uauRIO:" + userId + " ->" + leerTokenFCM(c, userId));
                        }

                    }
                }

            }
        }
        Log.d("GuardarDatosFB", " listarArchivosDeUsuariosTokenFCM contador->" + contador + " listaDeTokens->" + returnString);
        // Example: two files, both with "ver", give 2 and 2, so "nover". With no files at all both
        // counts are 0, which also gives "nover" rather than "error".
        if(nover==cantidadUsuarios){
            Log.d("GuardarDatosFB","cdwer GD->LADUTFCM->nover==cantidadUsuarios Devuelvo NO VER  nover:"+nover+" cantidadUsuarios:"+cantidadUsuarios);
            returnString="nover";
        }else {
            // Reached when at least one user lacks "ver" but none of them has a usable token.
            if (contador == 0) {
                returnString = "error";
            }
        }
        Log.d("GuardarDatosFB", "listarTokensGrupo listarArchivosDeUsuariosTokenFCM contador->" + contador + " listaDeTokens->" + returnString);
        return returnString;
    }


    /**
     * Stores "lat", read by leerLat.
     */
    public void escribirLat(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "lat";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }


    /**
     * Returns the other users' ids from request files owned by the current user, joined by commas,
     * or "error" when there are none.
     */
    public String listRequestUserIds(Context c) {

        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listOfFiles = folder.listFiles();
        String returnString = "error";
        String aux = "";
        Integer contador = 0;

        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                // Names containing "user" are excluded, so only the request files written by
                // savePendingRequest pass this filter.
                if (file.getName().contains("_request_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml")&&!file.getName().contains("admob_agent")&&!file.getName().contains("user")&&!file.getName().contains("error")&&!file.getName().contains("rechazar")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c))) {
                    Log.d("GuardarDatosFB", " request SPF  --------------------->" + file.getName());
                    aux = file.getName();
                    // The part before the first "_" is the owner. Example: "u1_request_u2.xml"
                    // gives "u1", so only requests saved under the current user's id are used.
                    String[] strArr = aux.split("_");
                    String usrAux = strArr[0];
                    if (usrAux.equalsIgnoreCase(UserPrefs.getInstance().getUserId(c))) {
                        // Cutting off the owner prefix and ".xml" leaves the other user's id, "u2"
                        // in the example above.
                        aux = aux.replace(UserPrefs.getInstance().getUserId(c) + "_request_", "");
                        aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                        String userId = aux;
                        //leo id del usuario
                        Log.d("GuardarDatosFB", " user  request--------------------->" + userId);

                        //sacarle los caracteres no permitidos
                        userId = userId.replace(".bak", "").replace(".", "");
                        // Together with the dot removal above, this strips ".", "#", "$", "[" and
                        // "]", which Firebase Realtime Database does not allow in keys. Example:
                        // "a.b" becomes "ab".
                        userId = userId.replace("#", "");
                        userId = userId.replace("$", "");
                        userId = userId.replace("[", "");
                        userId = userId.replace("]", "");
                        userId = userId.replace(".bak", "");

                        // The comma-joined order is the order in which listFiles returns the
                        // request files.
                        if (contador == 0) {
                            returnString = userId;
                        } else {
                            returnString = returnString + "," + userId;
                        }
                        contador++;

                    }
                }

            }
        }
        return returnString;
    }


    /**
     * Stores "lng", read by leerLng.
     */
    public void escribirLng(Context c, String usuario, String valor, Boolean agregarNuevoUsuarioSiEsNecesario) {
        String key = "lng";
        escribeEnUsuario(c, usuario, key, valor, agregarNuevoUsuarioSiEsNecesario);
    }

    /**
     * Lists every stored member id, the current user included, with the same character stripping
     * as listRequestUserIds. With no match it returns an empty string, not "error".
     */
    public String listUserIds(Context c) {

        File folder = new File(c.getApplicationInfo().dataDir + "/shared_prefs/");
        File[] listOfFiles = folder.listFiles();
        String returnString = "";
        String aux = "";
        Integer contador = 0;

        if (listOfFiles != null && listOfFiles.length > 0) {
            for (File file : listOfFiles) {
                // Same filter as readGroupTokens; the repeated "request" and "rechazar" tests do
                // not change the result.
                if (file.getName().contains("user_")&&!file.getName().contains("verificar")&&!file.getName().contains("rechazar")&&file.getName().contains(".xml")&&!file.getName().contains("admob_agent")&&!file.getName().contains("request")&&!file.getName().contains("request")&&!file.getName().contains("error")&&!file.getName().contains("rechazar")&&!file.getName().contains(UserPrefs.getInstance().getUserGroup(c))) {
                    Log.d("GuardarDatosFB", " SPF  --------------------->" + file.getName());
                    aux = file.getName();
                    aux = aux.replace("user_", "");
                    aux = aux.replace(".xml", ""); //le saco los caracteres que no necesito
                    String userId = aux;
                    //leo id del usuario
                    Log.d("GuardarDatosFB", " user  --------------------->" + userId);
                    //ojo el usuario puede tener el caracter "." entonces lo saco
                    userId = userId.replace(".bak", "").replace(".", "");
                    // Stripping happens after the name filter, so a stripped id can differ from
                    // the one in its file name.
                    userId = userId.replace("#", "");
                    userId = userId.replace("$", "");
                    userId = userId.replace("[", "");
                    userId = userId.replace("]", "");
                    userId = userId.replace(".bak", "");


                    // The first id starts the string and each later one is added after a comma,
                    // giving for example "a,b,c".
                    if (contador == 0) {
                        returnString = userId;
                    } else {
                        returnString = returnString + "," + userId;
                    }
                    contador++;
                }


            }
        }

        return returnString;
    }


}
