/*
 * Stores each group's values as strings in its own private SharedPreferences file named
 * grupo_<id>, including comma-separated member and admin lists, and keeps the active group id in
 * the separate comun file. Per-group reads go through readValue, which returns "error" for a
 * missing key. Per-group values are written through writeValue, which commits synchronously and
 * skips the group id "error" in any letter case. listGroups finds groups by scanning the app's
 * shared_prefs directory for file names, so a group appears there once a value has been committed
 * for it. addToGroupList and removeFromGroupList edit the member and admin lists as plain strings.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class GroupStore {

    private String readGroupKey(Context context, String grupo, String llave) {
        return readValue(context, grupo, llave);
    }

    public String getGroupName(Context context, String grupo) {
        return readValue(context, grupo, "nombre");
    }

    /**
     * Builds a comma-separated list of group ids from file names in listFiles order, which is
     * unsorted: grupo_a.xml and grupo_b.xml give "a,b". Names containing user, verificar,
     * rechazar, admob_agent, request or error are skipped, as are names containing the current
     * user's group id. Returns "error" when nothing matches or the directory cannot be listed.
     */
    public String listGroups(Context context) {
        //Listo los archivos grupo_... que tenga en almacenamiento interno
        File[] archivosEnDirectorio = new File(context.getApplicationInfo().dataDir+"/shared_prefs/").listFiles();
        Integer cuantos = 0;
        String ret = "";
        if (archivosEnDirectorio != null && archivosEnDirectorio.length > 0) {
            for (File f : archivosEnDirectorio) {
                if (f.getName().contains("grupo_") && !f.getName().contains("user") && !f.getName().contains("verificar") && !f.getName().contains("rechazar") && f.getName().contains(".xml") && !f.getName().contains("admob_agent") && !f.getName().contains("request") && !f.getName().contains("request") && !f.getName().contains("error") && !f.getName().contains("rechazar") && !f.getName().contains(UserPrefs.getInstance().getUserGroup(context))) {
                    Log.d("BaseDeGruposPL", " SPF  --------------------->" + f.getName());
                    String gr = f.getName().replace("grupo_", "").replace(".xml", "");
                    Log.d("BaseDeGruposPL", " grupo  --------------------->" + gr);
                    if (cuantos == 0)
                        ret = gr;
                    else
                        ret = ret + "," + gr;
                    cuantos++;
                }
            }
        }
        if (cuantos != 0)
            return ret;

        return "error";
    }

    /**
     * Returns "si" when any listed group has more than one member, else "no". countMembers never
     * returns less than 1, so a group needs at least two listed members to count.
     */
    public String getGroupsOk(Context context) {
        String res = "no";
        String grupos = listGroups(context);
        for (int i = 0; i < grupos.split(",").length; i++) {
            if(countMembers(context,grupos.split(",")[i])>1){
                 res ="si";

            }
        }
        return res;
    }

    /**
     * commit() writes to disk before returning, so a later listGroups scan already sees a new
     * group's file.
     */
    private void writeValue(Context context, String grupo, String llave, String valor, Boolean agregarNuevoSiEsNecesario) {
        if (!grupo.equalsIgnoreCase("error")) {
            SharedPreferences archivo = context.getSharedPreferences("grupo_" + grupo, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = archivo.edit();
            editor.putString(llave, valor);
            editor.commit();

            Log.d("BaseDeGruposPL", "  escribo->" + grupo + " key:" + llave + " valor:" + valor + " agregarNuevoSiEsNecesario:" + agregarNuevoSiEsNecesario);

        }
    }

    /**
     * Opening a file only to read it does not create it on disk, so lookups on unknown groups do
     * not add entries to listGroups.
     */
    private String readValue(Context context, String grupo, String llave) {
        SharedPreferences archivo = context.getSharedPreferences("grupo_" + grupo, Context.MODE_PRIVATE);
        return archivo.getString(llave, "error");
    }

    public void setCode(Context context, String grupo, String valor, Boolean agregarNuevoSiEsNecesario) {
        writeValue(context, grupo, "codigo", valor, agregarNuevoSiEsNecesario);
    }

    public void setCodeTimestamp(Context context, String grupo, String valor, Boolean agregarNuevoSiEsNecesario) {
        writeValue(context, grupo, "codigoMarcaTiempoEmision", valor, agregarNuevoSiEsNecesario);
    }

    public void setSharesLocation(Context context, String grupo, String valor, Boolean agregarNuevoSiEsNecesario) {
        writeValue(context, grupo, "comparteUbicacion", valor, agregarNuevoSiEsNecesario);
    }

    public void setDl(Context context, String grupo, String valor, Boolean agregarNuevoSiEsNecesario) {
        writeValue(context, grupo, "dl", valor, agregarNuevoSiEsNecesario);
    }

    public String getCode(Context context, String grupo) {
        return readValue(context, grupo, "codigo");
    }

    public String getCodeTimestamp(Context context, String grupo) {
        return readValue(context, grupo, "codigoMarcaTiempoEmision");
    }

    public String getSharesLocation(Context context, String grupo) {
        return readValue(context, grupo, "comparteUbicacion");
    }

    public String getDl(Context context, String grupo) {
        return readValue(context, grupo, "dl");
    }

    /**
     * Kept in the comun file, apart from the per-group files, so listGroups never lists it and
     * deleteGroup leaves it set.
     */
    public void setActiveGroup(Context context, String grupo) {
        SharedPreferences archivo = context.getSharedPreferences("comun", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = archivo.edit();
        editor.putString("grupoActivo", grupo);
        editor.commit();
    }

    public String getActiveGroup(Context context) {
        SharedPreferences archivo = context.getSharedPreferences("comun", Context.MODE_PRIVATE);
        return archivo.getString("grupoActivo", "error");
    }

    public void setName(Context context, String grupo, String valor, Boolean agregarNuevoSiEsNecesario) {
        writeValue(context, grupo, "nombre", valor, agregarNuevoSiEsNecesario);
    }

    public void addMember(Context context, String grupo, String nodoAgregar, Boolean agregarNuevoSiEsNecesario) {
        addToGroupList(context, grupo, nodoAgregar, agregarNuevoSiEsNecesario, "miembros");
    }

    public void addAdmin(Context context, String grupo, String nodoAgregar, Boolean agregarNuevoSiEsNecesario) {
        addToGroupList(context, grupo, nodoAgregar, agregarNuevoSiEsNecesario, "administradores");
    }

    /**
     * Appends nodoAgregar unless it is already an exact entry. The list and the candidate are both
     * wrapped in commas, so "b" matches in "a,b" but not in "ab". Example: "a,b" plus "c" becomes
     * "a,b,c", while "a,b" plus "b" writes nothing. An empty or missing list is replaced by the
     * node alone.
     */
    private void addToGroupList(Context context, String grupo, String nodoAgregar, Boolean agregarNuevoSiEsNecesario, String lista) {
        String respondioGameTokensArray = readValue(context, grupo, lista);
        if (respondioGameTokensArray.equalsIgnoreCase("") || respondioGameTokensArray.equalsIgnoreCase("error")) {
            writeValue(context, grupo, lista, nodoAgregar, agregarNuevoSiEsNecesario);
        } else {
            if (!("," + respondioGameTokensArray + ",").contains("," + nodoAgregar + ",")) {
                respondioGameTokensArray = respondioGameTokensArray + "," + nodoAgregar;
                writeValue(context, grupo, lista, respondioGameTokensArray, agregarNuevoSiEsNecesario);
            }
        }
    }

    public void removeAdmin(Context context, String grupo, String nodoBorrar, Boolean agregarNuevoSiEsNecesario) {
        removeFromGroupList(context, grupo, nodoBorrar, agregarNuevoSiEsNecesario, "administradores");
    }

    public void removeMember(Context context, String grupo, String nodoBorrar, Boolean agregarNuevoSiEsNecesario) {
        removeFromGroupList(context, grupo, nodoBorrar, agregarNuevoSiEsNecesario, "miembros");
    }

    /**
     * Removes every entry equal to nodoBorrar, ignoring case, and rewrites the remaining entries
     * in order: "a,b,c" minus "b" gives "a,c", and "b" minus "b" gives "". The first check is a
     * plain substring test, so "ab,c" minus "a" passes it, matches no entry and is written back
     * unchanged.
     */
    private void removeFromGroupList(Context context, String grupo, String nodoBorrar, Boolean agregarNuevoSiEsNecesario, String lista) {
        String otroresp = readValue(context, grupo, lista);
        if (otroresp.contains(nodoBorrar)) {
            //borro el nodo
            if (otroresp.equalsIgnoreCase(nodoBorrar)) {
                otroresp = "";
                writeValue(context, grupo, lista, otroresp, agregarNuevoSiEsNecesario);
            } else {
                Integer cuenta = 0;
                String resultado = "";
                for (Integer i = 0; i < otroresp.split(",").length; i++) {
                    String token = otroresp.split(",")[i];
                    if (!token.equalsIgnoreCase(nodoBorrar)) {
                        if (cuenta == 0) {
                            resultado = otroresp.split(",")[i];
                        } else {
                            resultado = resultado + "," + otroresp.split(",")[i];
                        }
                        cuenta++;
                    }
                }
                otroresp = resultado;
                writeValue(context, grupo, lista, otroresp, agregarNuevoSiEsNecesario);
            }
        }
    }

    public String getMembers(Context context, String grupo) {
        return readGroupKey(context, grupo, "miembros");
    }

    public String getAdmins(Context context, String grupo) {
        return readGroupKey(context, grupo, "administradores");
    }

    /**
     * Clearing and committing first empties the SharedPreferences instance the framework keeps in
     * memory for this name. Deleting the files alone would leave those cached values readable in
     * this process.
     */
    public void deleteGroup(Context context, String grupo) {
            SharedPreferences archivo = context.getSharedPreferences("grupo_" + grupo, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = archivo.edit();
            editor.clear();
            editor.commit();
            new File(context.getApplicationInfo().dataDir+"/shared_prefs/", "grupo_" + grupo + ".xml").delete();
            new File(context.getApplicationInfo().dataDir+"/shared_prefs/", "grupo_" + grupo + ".bak").delete();
    }

    /**
     * Never returns less than 1, because a missing list reads as "error" and an emptied one as "",
     * and each splits into one element. "a,b" counts 2.
     */
    public int countMembers(Context context, String grupo) {
        String miembros = readGroupKey(context, grupo, "miembros");
        return miembros.split(",").length;
    }

    /**
     * Follows the same counting rule as countMembers, so an empty or missing admin list also
     * counts as 1.
     */
    public int countAdmins(Context context, String grupo) {
            String admines = readGroupKey(context, grupo, "administradores");
            return admines.split(",").length;
    }

    // Builds the comma separated FCM tokens of the group's members, leaving out the current user
    public String generateTokens(Context context, String grupo) {
        final String miembros = new GroupStore().getMembers(context, grupo);
        final PreferencesStore preferencias = new PreferencesStore();

        // Stays empty when no member qualifies, so callers get "" rather than "error".
        String gameTokensArray = "";
        String miembrosInvalidos = "";
        int i = 0;
        int j = 0;
        for (Integer i2 = 0; i2 < miembros.split(",").length; i2++) {
            String miembro = miembros.split(",")[i2];

            Log.d("BaseDeGruposPL", " Genero tokenksFCMcvs i:" + i2.toString() + "->" + miembro);
            String token = preferencias.getTokenFCM(context, miembro);

            // A token of "error", "invalido" or "mal" sets that member's state to "300" and leaves
            // the member out. Other tokens are added unless the member is the current user.
            // Example: with members "u1,u2,u3", u1 as the current user and u2's token "mal", only
            // u3's token is returned.
            if (token.equalsIgnoreCase("error") || token.equalsIgnoreCase("invalido") || token.equalsIgnoreCase("mal")) {
                preferencias.setEstado(context, miembro, "300", false);
                if (i != 0) {
                    miembrosInvalidos = miembrosInvalidos + "," + miembro;
                } else {
                    miembrosInvalidos = miembro;
                }
                i++;
            } else {

                if (!miembro.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))) {
                    if (j != 0)
                        gameTokensArray = gameTokensArray + "," + token;
                    else
                        gameTokensArray = token;
                    j++;
                }
            }
        }
        return gameTokensArray;
    }


}
