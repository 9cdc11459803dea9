/*
 * Saves and reads chat messages in SharedPreferences and derives room data from room names of the
 * form "sala__<group>__<members>", where the members part is either sorted user ids joined by "_"
 * or the word "grupo". Each room's messages live in a preferences file named after the room, one
 * entry per message, keyed by message id, with a JSON string holding id, text, tsmms, userid,
 * estado and optionally audiourl with audiotime or imageurl. The save methods build that JSON and
 * pass it to storePreference, and findMessage, readMessages and readUnreadMessagesCsv parse it
 * back into LocationReading objects or notification lines. The remaining methods split room names
 * to find room lists, member names, push tokens and per-room notification ids. The class has no
 * fields; all shared state sits in SharedPreferences, reached directly or through
 * PreferencesStore, GroupStore and UserPrefs.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ar.com.garveto.emobi.locator.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Esta clase es la responsable de guardar y leer los MENSAJES de un chat en el storage del SO
 *
 * Cada sala es un SharedPreferences; cada mensaje se guarda como JSON con su ID como clave.
 */
public class MessageStore
{

    /**
     *
     * Recibe un SharedPreferences , una clave y un texto , y guarda el texto con esa clave.
     * @param listShared shared preferences en el cual se va a guardar.
     */
    private  void storePreference(Context context,String listShared,String clave,String texto)
    {
        PreferencesStore pstore = new PreferencesStore();
        String grupoacotivo = pstore.getGrupoActivo(context);

        // Mode 0 is MODE_PRIVATE. The file is exactly listShared, so callers pass the full room
        // name such as "sala__g1__a_b", and that file is what getRoomNames later finds on disk.
        SharedPreferences sp = context.getSharedPreferences(listShared,0);

        SharedPreferences.Editor editor = sp.edit();

        // An entry already under this key is replaced, not duplicated, which is how
        // saveStateChangeMessage updates a message: it writes the same id again with the new
        // state.
        editor.putString(clave, texto);

        // commit writes synchronously before returning, so a read right after this sees the new
        // value; its boolean result is not checked.
        editor.commit();


    }




    /**
     *
     * Recibe un SharedPreferences , una clave y retorna el texto leido con esa clave, o "error" si no existe.
     *
     */
    private String readPreference(Context context,String listShared,String clave)
    {

                PreferencesStore preferences = new PreferencesStore();


                String grupoactivo = preferences.getGrupoActivo(context);



                // Reads the file named exactly listShared, the same naming storePreference uses,
                // so a room name written there is read back here unchanged.
                SharedPreferences sp = context.getSharedPreferences(listShared, 0);

                // A missing key yields "error", and a stored value that is itself "error" looks
                // the same; findMessage treats both as an absent message.
                String respuestaTvalue = sp.getString(clave, "error");


                return respuestaTvalue;


    }

    /**
     *
     * Armamos un JSON con el mensaje
     *
     */
    public String messageToJson(Context context,String sala, LocationReading mensaje)
    {

        String mid = mensaje.getId();

        String t = mensaje.getText();

        // tsmms is the creation time in epoch milliseconds written as a decimal string, e.g. a
        // Date at 1500 ms is saved as "1500"; readers turn it back with Long.parseLong and fall
        // back to the current time if that fails.
        String tsmms= String.valueOf(mensaje.getCreatedAt().getTime());

        // getCreatedAt() and getUser() are dereferenced without checks, so a message without
        // either throws NullPointerException here and nothing is saved.
        String userid=mensaje.getUser().getId();

        // estado carries the accuracy string; readers restore it with setAccuracy, default it to
        // "50" when absent, and readUnreadMessagesCsv treats "200" as read.
        String estado=mensaje.getAccuracy();


        Log.d("MessagesActivity","FlujoPL xFCMplt200 MENSAJE GUARDADO Message2Json id:"+mid);
        Log.d("MessagesActivity","FlujoPL xFCMplt200 MENSAJE GUARDADO Message2Json text:"+t);
        Log.d("MessagesActivity","FlujoPL xFCMplt200 MENSAJE GUARDADO Message2Json timestampms:"+tsmms);
        Log.d("MessagesActivity","FlujoPL xFCMplt200 MENSAJE GUARDADO Message2Json userid:"+userid);



        JSONObject data = new JSONObject();


        try
        {
            // JSONObject.put with a null value drops the key. A message whose text is null is
            // saved with no "text" field; readMessages and readUnreadMessagesCsv then read the
            // text as "", while findMessage reads it as "error".
            data.put("id",mid);
            data.put("text", t);
            data.put("tsmms", tsmms);
            data.put("userid", userid);
            data.put("estado", estado);
        }
        catch (JSONException e)
        {
            // If a put fails, the keys added before it stay in data and that partial JSON is still
            // returned and saved.
            Log.d("MessagesActivity","FlujoPL xFCMplt200 MENSAJE GUARDADO Message2Json JSONException e:"+e.getMessage());
            e.printStackTrace();
        }

        Log.d("MessagesActivity","FlujoPL xFCMplt200 MENSAJE GUARDADO  data.toString():"+data.toString());

        // Readers look every field up by name, so the key order in this string does not matter.
        return data.toString();

    }


    /**
     * Writes the same fields as messageToJson plus audiourl and audiotime; readers treat a
     * non-empty audiourl as a voice message and then also read audiotime with get, which throws
     * when it is absent.
     */
    public String audioMessageToJson(Context context,String sala, LocationReading mensaje,String audioUrl,int tiempo)
    {

        String mid = mensaje.getId();

        String t = mensaje.getText();

        String tsmms= String.valueOf(mensaje.getCreatedAt().getTime());

        String userid=mensaje.getUser().getId();

        String estado=mensaje.getAccuracy();


        JSONObject data = new JSONObject();


        try
        {
            data.put("id",mid);
            data.put("text", t);
            data.put("tsmms", tsmms);
            data.put("userid", userid);
            // A null audioUrl drops the key, so the entry later reads back as an image or text
            // message instead of audio.
            data.put("audiourl", audioUrl);
            // audiotime is stored as a JSON number; readers convert it with toString and
            // Integer.parseInt, so the int comes back unchanged.
            data.put("audiotime", tiempo);
            data.put("estado", estado);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }



        return data.toString();

    }
    /**
     * Writes the messageToJson fields plus imageurl; a null foto drops that key and the entry
     * reads back as plain text.
     */
    public String imageMessageToJson(Context context,String sala, LocationReading mensaje, String foto)
    {

        String mid = mensaje.getId();

        String t = mensaje.getText();

        String tsmms= String.valueOf(mensaje.getCreatedAt().getTime());

        String userid=mensaje.getUser().getId();

        String estado=mensaje.getAccuracy();


        JSONObject data = new JSONObject();


        try
        {
            data.put("id",mid);
            data.put("text", t);
            data.put("tsmms", tsmms);
            data.put("userid", userid);
            data.put("imageurl", foto);
            data.put("estado", estado);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }



        return data.toString();

    }



    /**
     *
     * Verifica si la sala tiene como mucho dos miembros.
     *
     * @return false si la sala (o el grupo) tiene mas de dos miembros, true en otro caso o si la sala es null
     */
    public Boolean isTwoMemberRoom(Context context,String sala)
    {

        // Starting at true makes a null sala count as a room of at most two members.
        Boolean lasalaesde2 = true;

        if (sala!=null)
        {
            Log.d("MessagesActivity","FlujoPL xFCMplt200 VerificarSiSalaEsDe2 sala:"+sala);

            // split("__") on "sala__g1__a_b" gives "sala", "g1", "a_b", so index 2 is the members
            // part and index 1 the group; a name with fewer than three parts throws
            // ArrayIndexOutOfBoundsException here.
            if(sala.split("__")[2].equalsIgnoreCase("grupo"))
            {
                GroupStore gg = new GroupStore();
                // For a group room such as "sala__g1__grupo" the size is the member count of group
                // "g1" as GroupStore reports it.
                int tamanoSala = gg.countMembers(context,sala.split("__")[1]);

                if (tamanoSala>2)
                    {
                        lasalaesde2 = false;
                        Log.d("MessagesActivity","FlujoPL xFCMplt200 VerificarSiSalaEsDe2 TODOS no envio ACK tama\u00f1o sala(todo el grupo):"+gg.countMembers(context,sala.split("__")[1])+" grupo="+sala.split("__")[1]);
                    }
                    else
                    {
                        Log.d("MessagesActivity","FlujoPL xFCMplt200 VerificarSiSalaEsDe2 TODOS SI envio ACK tama\u00f1o sala(todo el grupo):"+gg.countMembers(context,sala.split("__")[1])+" grupo="+sala.split("__")[1]);
                    }



            }
            else // ES UNA SALA PRIVADA ENTRE MIEMBROS
            {
                // A private room counts its ids by splitting on "_": "sala__g1__a_b" gives two
                // pieces and the result stays true, "sala__g1__a_b_c" gives three and the result
                // is false.
                String soloSala=sala.split("__")[2];

                int tamanoSala = soloSala.split("_").length;

                if (tamanoSala>2)
                {
                    lasalaesde2 = false;
                    Log.d("MessagesActivity","FlujoPL xFCMplt200 VerificarSiSalaEsDe2 SALA no envio ACK tama\u00f1o sala:"+tamanoSala+" grupo="+sala.split("__")[1]);
                }
                else
                {

                    Log.d("MessagesActivity","FlujoPL xFCMplt200 VerificarSiSalaEsDe2 SALA SI envio ACK tama\u00f1o sala:"+tamanoSala+" grupo="+sala.split("__")[1]);
                }
            }


        }

        return lasalaesde2;


    }

    /**
     *
     * Guarda la sala activa en PREFERENCIAS
     *
     * @param elOtro id del otro participante
     */
    public void setActiveRoom(Context context,String elOtro )
    {

        // Builds the same name as buildRoomName with the active group, then stores it; the two
        // must stay in step or the saved active room will not match any room file.
        ArrayList miembros=new ArrayList();
        String miembrosOrdenados = "";
        String id = UserPrefs.getInstance().getUserId(context);
        miembros.add(id);
        miembros.add(elOtro);




        // Sorting ignoring case lets both participants derive one name whoever starts the chat:
        // own id "zed" with other "Amy" gives "Amy_zed", and the reverse pairing gives the same.
        Collections.sort(miembros, new Comparator<String>()
        {


            public int compare(String a, String b)
            {
                return a.compareToIgnoreCase(b);
            }
        });

        // Joins the sorted ids with "_", with no separator before the first, so two ids become
        // "first_second".
        Integer i = 0;

        while (i<miembros.size())
        {
            Log.d("elegirM","ORDENADO miembros->"+i+"->"+miembros.get(i));
            if(i==0)
            {
                miembrosOrdenados =(String) miembros.get(i);
            }
            else
            {
                miembrosOrdenados = miembrosOrdenados+"_"+miembros.get(i);
            }
            i++;
        }




        PreferencesStore pstore = new PreferencesStore();
        String grupoactivo = pstore.getGrupoActivo(context);
        // With active group "g1" and ids "zed" and "Amy" this yields "sala__g1__Amy_zed".
        String salaName = "sala__"+grupoactivo+"__"+miembrosOrdenados;

        // Saved under the common key "salaActiva"; each call replaces the previous active room.
        pstore.putComun(context,"salaActiva",salaName);


    }
    /**
     *
     * Crea el nombre de una sala segun los participantes
     *
     * @param grupo grupo al que pertenece la sala
     * @param elOtro id del otro participante
     * @return el nombre de la sala
     */
    public String buildRoomName(Context context,String grupo,String elOtro )
    {

        // Same ordering and joining as setActiveRoom but with the group passed in and nothing
        // saved. If elOtro equals the own id the members part repeats it, "x_x", which
        // isTwoMemberRoom still counts as two.
        ArrayList miembros=new ArrayList();
        String miembrosOrdenados = "";
        miembros.add(UserPrefs.getInstance().getUserId(context));
        miembros.add(elOtro);




        Collections.sort(miembros, new Comparator<String>()
        {


            public int compare(String a, String b)
            {
                return a.compareToIgnoreCase(b);
            }
        });

        Integer i = 0;

        while (i<miembros.size())
        {
             Log.d("elegirM","ORDENADO miembros->"+i+"->"+miembros.get(i));
             if(i==0)
             {
                miembrosOrdenados =(String) miembros.get(i);
             }
             else
             {
                miembrosOrdenados = miembrosOrdenados+"_"+miembros.get(i);
             }
            i++;
        }



        // For grupo "g1" with ids "b" and "A" the result is "sala__g1__A_b", since "A" sorts
        // before "b" ignoring case.
        String salaName = "sala__"+grupo+"__"+miembrosOrdenados;

        return salaName;


    }

    public void removePreference(Context context,String listShared,String clave )
    {

        PreferencesStore preferences = new PreferencesStore();


        String grupoactivo = preferences.getGrupoActivo(context);



        SharedPreferences sp = context.getSharedPreferences(listShared, 0);

        SharedPreferences.Editor editor = sp.edit();

        // Removing a key that is not there leaves the file unchanged; listShared is the full room
        // name, as in storePreference.
        editor.remove(clave);

        // Synchronous write, so the removal is visible to readMessages immediately after this
        // returns.
        editor.commit();



    }

    /**
     * Unlike the save and read methods, sala here is only the members part, e.g. "a_b"; the full
     * file name is built below from the active group.
     */
    public Integer countRoomMessages(Context context,String sala )
    {

        PreferencesStore preferences = new PreferencesStore();
        ArrayList<LocationReading> mensajes = new ArrayList<LocationReading>();

        String grupoactivo = preferences.getGrupoActivo(context);

        // A room file that does not exist yet gives an empty map from getAll, so the count is 0.
        String salaName = "sala__"+grupoactivo+"__"+sala;

        Map<String, ?> todasLasPreferencias =  context.getSharedPreferences(salaName,0).getAll();
        // Copying into a TreeMap keeps the same number of entries because map keys are already
        // unique, so the result is the count of stored messages in the room.
        Map<String, Object> rewImap = new TreeMap<String, Object>(todasLasPreferencias);


        return rewImap.size();


    }



    /**
     *
     * Descubre el texto de un CODEPOINT de emoji
     *
     * por ejemplo pasa el codepoint (int) 128247 en el emoji de la camara
     *
     */
    public String codePointToString(int i)
    {
        // Character.toChars returns one char for code points up to 0xFFFF and a surrogate pair of
        // two chars above it, as for 128247; an invalid code point throws
        // IllegalArgumentException.
        char[] chars = Character.toChars(i);
        return   new String(chars);
    }

    /**
     *
     * Guarda el mensaje de texto en la sala, usando su ID como clave
     *
     */
    public void saveTextMessage(Context mContext,String sala,LocationReading mensaje)
    {

        // The message id is the key, so saving a message whose id is already stored replaces the
        // earlier entry instead of adding a second one.
        this.storePreference(mContext,sala, mensaje.getId(), messageToJson(mContext,sala, mensaje));


    }
    public void saveAudioMessage(Context mContext,String sala,LocationReading mensaje,String audioUrl,int tiempo)
    {

        // tiempo is saved as "audiotime" and audioUrl as "audiourl", the pair the readers use to
        // rebuild the message's Marker.
        this.storePreference(mContext,sala, mensaje.getId(), audioMessageToJson(mContext,sala, mensaje,audioUrl,tiempo));



    }
    public void saveStateChangeMessage(Context context,LocationReading mensaje,String sala,String estado)
    {

        Log.d("MessagesActivity","FlujoPL guardarMensajeCambioEstado INICIO");
        MessageStore mstore = new MessageStore();

        Log.d("MessagesActivity","guardarMensajeCambioEstado actualizo a estado :" + estado);

        // The state is set on the caller's own object, so the passed LocationReading is changed as
        // well as the stored entry.
        mensaje.setAccuracy(estado);

        Log.d("MessagesActivity","guardarMensajeCambioEstado text->"+mensaje.getText() );



        Boolean soyAudio = false;
        Boolean soyFoto = false;


        // The kind is chosen from the object itself: a non-null image url means image, a non-null
        // marker means audio, and neither means text.
        if (mensaje.getImageUrl()==null)
        {
            Log.d("MessagesActivity","guardarMensajeCambioEstado imageUrl->NULL" );
        }
        else
        {
            soyFoto=true;
            Log.d("MessagesActivity","guardarMensajeCambioEstado imageUrl->"+mensaje.getImageUrl() );
        }
        if (mensaje.getMarker()==null)
        {
            Log.d("MessagesActivity","guardarMensajeCambioEstado voiceUrl->NULL" );
        }
        else
        {
            soyAudio= true;
            Log.d("MessagesActivity","guardarMensajeCambioEstado voiceUrl->"+mensaje.getMarker().getLabel() );
        }

        if (soyAudio)
        {
            Log.d("MessagesActivity","guardarMensajeCambioEstado ES AUDIO" );
            // The marker's label is passed as the audio URL and its count as the duration, the
            // same mapping findMessage and readMessages use when they build the Marker.
            mstore.saveAudioMessage(context,sala,mensaje,mensaje.getMarker().getLabel(),mensaje.getMarker().getCount());

        }
        if (soyFoto)
        {

            Log.d("MessagesActivity","guardarMensajeCambioEstado ES IMAGEN" );
            // When a message has both a marker and an image url, both saves run under the same id
            // and this later one replaces the audio entry, leaving an entry without audiourl.
            mstore.saveImageMessage(context,sala,mensaje,mensaje.getImageUrl());
        }
        if(soyAudio==false&&soyFoto==false)
        {

            Log.d("MessagesActivity","guardarMensajeCambioEstado ES TEXTO" );
            mstore.saveTextMessage(context,sala,mensaje);

        }


    }

    public void saveImageMessage(Context mContext,String sala,LocationReading mensaje,String foto)
    {

        this.storePreference(mContext,sala, mensaje.getId(), imageMessageToJson(mContext,sala, mensaje,foto));


    }

    /**
     *
     * Parsea un mensaje guardado previamente en el Shared preferences y lo convierte en un objeto mensaje
     *
     * @return el mensaje, o null si no existe o no se pudo parsear
     */
    public LocationReading findMessage(Context context,String sala, String key)
    {

        // sala is the full room file name and key the message id; a missing id comes back as
        // "error", which the check below turns into a null result.
        String mensajeString = readPreference(context,sala,key);

        Log.d("MessagesActivity","FlujoPL xFCMplt200 leerMensaje mensajeString:"+mensajeString);

        // si el mensaje no es error...
        if (mensajeString.equalsIgnoreCase("error")!=true)
        {
            JSONObject reader = null;

            //intento parsear el mensaje que esta guardado
            try
            {
                reader = new JSONObject(mensajeString);
            }
            catch (JSONException e)
            {
                Log.d("MessagesActivity","FlujoPL xFCMplt200 leerMensaje JSONException!!!!!!!!!!!!!!! 1");
                e.printStackTrace();
            }

            // A stored value that is not valid JSON leaves reader null and the method returns
            // null.
            if(reader!=null)
            {
                try
                {

                    String t;
                    String tsmms;
                    String userid;
                    String imagefile;
                    String audiofile;
                    String estado="50";

                    // A missing or empty text becomes "error", while readMessages and
                    // readUnreadMessagesCsv use "" for the same case.
                    if(reader.has("text")==true&&reader.get("text")!=null&&"".equals(reader.get("text"))==false)
                    {
                        t = reader.get("text").toString();
                    }
                    else
                    {
                        t="error";
                    }
                    // get throws JSONException when tsmms or userid is missing, and the catch
                    // below then returns null for the whole message.
                    tsmms = reader.get("tsmms").toString();
                    userid = reader.get("userid").toString();
                    if(reader.has("imageurl")==true&&reader.get("imageurl")!=null&&"".equals(reader.get("imageurl"))==false)
                    {
                        imagefile = reader.get("imageurl").toString();
                    }
                    else
                    {
                        imagefile="error";

                    }
                    // estado keeps its default "50" when the key is missing or empty.
                    if(reader.has("estado")==true&&reader.get("estado")!=null&&"".equals(reader.get("estado"))==false)
                    {
                        estado = reader.get("estado").toString();

                    }


                    if(reader.has("audiourl")==true && reader.get("audiourl")!=null && "".equals(reader.get("audiourl"))==false)
                    {
                        audiofile= reader.get("audiourl").toString();
                    }
                    else
                    {
                        audiofile="error";
                    }

                    // The sender's display name comes from stored preferences for that user id,
                    // and the picture is the "AVATAR##" prefix joined to the id.
                    String username = new PreferencesStore().getName(context, userid);
                    String userpicture = "AVATAR##"+userid;

                    PlaceItem user =new PlaceItem(userid, username, userpicture,true);

                    long l;
                    try
                    {
                         // A non-numeric tsmms such as "abc" does not drop the message; it loads
                         // with the current time instead.
                         l = Long.parseLong(tsmms);
                        System.out.println("long l = " + l);
                    }
                    catch (NumberFormatException e)
                    {
                        Log.d("MessagesActivity","FlujoPL xFCMplt200 leerMensaje JSONException!!!!!!!!!!!!!!! 3");
                        l=new Date().getTime();
                        System.out.println("NumberFormatException: " + e.getMessage());
                    }




                    Date tiempo = new Date(l);






                    // The preferences key, not the stored "id" field, becomes the message id of
                    // the returned object.
                    LocationReading message = new LocationReading(key, user , t , tiempo);

                    message.setAccuracy(estado);

                    // Both the thumbnail and the marker are set when both keys hold values, unlike
                    // readMessages, which keeps only the audio.
                    if(imagefile.equalsIgnoreCase("error")!=true)
                    {
                        Log.d("MessagesActivity","FlujoPL xFCMplt200 IMAGE");
                        message.setThumbnail(new LocationReading.Thumbnail(imagefile));
                    }
                    if(audiofile.equalsIgnoreCase("error")!=true)
                    {
                         Log.d("MessagesActivity","FlujoPL xFCMplt200 AUDIO");

                        int tiemposonido = 0;
                        try
                        {
                            // A missing audiotime makes get throw JSONException, so the outer
                            // catch returns null; a value that is not an integer gives a duration
                            // of 0.
                            tiemposonido = Integer.parseInt(reader.get("audiotime").toString());
                        }
                        catch (NumberFormatException e)
                        {
                            System.out.println("xFCMplt200 Could not parse " + e);
                            tiemposonido = 0;
                        }


                        message.setMarker(new LocationReading.Marker(audiofile,tiemposonido));
                    }


                    return message;

                }
                catch (JSONException e)
                {
                    Log.d("MessagesActivity","FlujoPL xFCMplt200 leerMensaje JSONException!!!!!!!!!!!!!!! 2");
                    e.printStackTrace();
                    return null;
                }

            }
            else
            {
                return null;
            }


        }
        else
        {
            return null;
        }

    }


    public ArrayList<LocationReading> readMessages(Context context,String sala)
    {

        Log.d("MessagesActivity"," leerMensajes INICIO sala->"+sala);
        ArrayList<LocationReading> mensajes = new ArrayList<LocationReading>();
        PreferencesStore preferences = new PreferencesStore();

        //Ordeno las claves de mayor a menor cronologicamente
        String grupoactivo = preferences.getGrupoActivo(context);

        // sala is the full room file name; a room with no entries, or no file yet, gives an empty
        // list.
        Map<String, ?> todasLasPreferencias =  context.getSharedPreferences(sala,0).getAll();
        // TreeMap orders keys as Strings, char by char and case-sensitive, and descendingMap walks
        // them from highest to lowest, so keys "m1", "m2", "m10" come out as "m2", "m10", "m1".
        TreeMap<String, Object> rewImap = new TreeMap<String, Object>(todasLasPreferencias);

        Log.d("MessagesActivity"," leerMensajes INICIO allEntries size->"+todasLasPreferencias.size());
        Log.d("MessagesActivity"," leerMensajes INICIO treemap size->"+rewImap.size());

        //Itero todas las CLAVES de un grupo (cada clave es un mensaje) y creo cada mensaje.
        Iterator it = rewImap.descendingMap().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry)it.next();
            System.out.print(" leerMensajes en While ->"+pair.getKey() + ": ");
            System.out.println(pair.getValue());

            String key=pair.getKey().toString();
            // Each value is parsed from its text form; text that is not valid JSON throws
            // JSONException and that entry is skipped by the catch at the end of the loop.
            String mensaje=pair.getValue().toString();
            JSONObject reader = null;

            //intento parsear el mensaje que està guardado
            try
            {
                reader = new JSONObject(mensaje);


                String t;

                // tsmms and userid are required. An entry missing either throws and is skipped by
                // the catch below, so it never reaches the list. A missing text reads as "".
                t = reader.optString("text", "");

                Log.d("MessagesActivity"," leerMensajes ->"+key+" -->"+t );


                String tsmms;

                tsmms = reader.get("tsmms").toString();

                String userid;

                userid = reader.get("userid").toString();

                String imagefile;

                String estado="50";
                // Unlike findMessage, only the presence of each key is checked. Empty values are
                // caught by the audio and image tests below.
                if(reader.has("estado")==true)
                {
                    estado = reader.get("estado").toString();
                }

                 if(reader.has("imageurl")==true)
                {
                    imagefile = reader.get("imageurl").toString();
                }
                else
                {
                    imagefile="error";

                }
                String audiofile;
                if(reader.has("audiourl")==true)
                {
                    audiofile= reader.get("audiourl").toString();


                }
                else
                {
                    audiofile="error";
                }

                String username = preferences.getName(context, userid);
                String userpicture = "AVATAR##"+userid;

                PlaceItem user =new PlaceItem(userid, username, userpicture,true);

                Date tiempo;
                long l;
                try
                {
                    // A non-numeric tsmms falls back to the current time, so the entry is still
                    // listed.
                    l = Long.parseLong(tsmms);
                    System.out.println("long l = " + l);
                }
                catch (NumberFormatException e)
                {
                    l=new Date().getTime();
                    System.out.println("NumberFormatException: " + e.getMessage());
                }




                tiempo = new Date(l);
                 // Audio takes priority: a usable audiourl makes an audio message even when
                 // imageurl is also set, and the image is then not attached.
                 if(audiofile.equalsIgnoreCase("error")!=true && audiofile.equalsIgnoreCase("")!=true)
                {
                    Log.d("MessagesActivity"," leerMensajes Mensaje audiiourl->"+audiofile);
                    LocationReading message = new LocationReading(key, user , t , tiempo);

                    message.setAccuracy(estado);

                    int tiemposonido=888;

                    try
                    {
                        // A missing audiotime throws JSONException and skips the whole entry; a
                        // value that is not an integer gives a duration of 0.
                        tiemposonido = Integer.parseInt(reader.get("audiotime").toString());
                    }
                    catch (NumberFormatException e)
                    {
                        System.out.println("Could not parse " + e);
                        tiemposonido=0;
                    }

                    LocationReading.Marker marca = new LocationReading.Marker(audiofile,tiemposonido);

                    message.setMarker(marca);

                    mensajes.add(message);

                } else if(imagefile.equalsIgnoreCase("error")!=true && imagefile.equalsIgnoreCase("")!=true)
                {

                    // Reached only when there is no usable audiourl and imageurl is neither
                    // "error" nor empty.
                    Log.d("MessagesActivity"," leerMensajes Mensaje foto->"+imagefile);
                    LocationReading message = new LocationReading(key, user , t , tiempo);

                    message.setAccuracy(estado);

                    LocationReading.Thumbnail miniatura = new LocationReading.Thumbnail(imagefile);
                    message.setThumbnail(miniatura);

                    mensajes.add(message);

                }
                 else
                {
                    // Every other entry becomes a text message, including one whose audiourl or
                    // imageurl is stored as "".
                    Log.d("MessagesActivity"," leerMensajes Mensaje NO imageurl->"+imagefile);
                    LocationReading message = new LocationReading(key, user , t , tiempo);

                    message.setAccuracy(estado);

                    mensajes.add(message);

                }

            }
            catch (JSONException e)
            {
                // A failing entry is logged and skipped, and the loop goes on with the remaining
                // entries.
                e.printStackTrace();
            }



        }




        return mensajes;

    }

    /**
     *
     * Arma una linea de texto por cada mensaje ajeno de la sala que todavia no llego al estado 200
     *
     */
    public ArrayList<String> readUnreadMessagesCsv(Context context,String sala)
    {

        Log.d("MessagesActivity"," leerMensajesNoLeidosCSV INICIO sala->"+sala);
        ArrayList<String> mensajes = new ArrayList<String>();
        PreferencesStore preferences = new PreferencesStore();

        Map<String, ?> todasLasPreferencias =  context.getSharedPreferences(sala,0).getAll();
        TreeMap<String, Object> rewImap = new TreeMap<String, Object>(todasLasPreferencias);

        Log.d("MessagesActivity"," leerMensajesNoLeidosCSV INICIO allEntries size->"+todasLasPreferencias.size());
        Log.d("MessagesActivity"," leerMensajesNoLeidosCSV INICIO treemap size->"+rewImap.size());

        //Itero todas las CLAVES de un grupo (cada clave es un mensaje) y creo cada mensaje.
        Iterator it = rewImap.descendingMap().entrySet().iterator();

        // The own id is compared ignoring case with each sender, so the user's own messages are
        // not listed.
        String miid = UserPrefs.getInstance().getUserId(context);
        while (it.hasNext())
        {
            Map.Entry pair = (Map.Entry) it.next();
            System.out.print(" leerMensajesNoLeidosCSV en While ->" + pair.getKey() + ": ");
            System.out.println(pair.getValue());

            String key = pair.getKey().toString();

                String mensaje = pair.getValue().toString();
                JSONObject reader = null;
                String userid;
                //intento parsear el mensaje que està guardado
                try {
                    reader = new JSONObject(mensaje);


                    // userid is required; a missing one throws JSONException and the entry is
                    // skipped.
                    userid = reader.get("userid").toString();
                    // Keeping "error" when estado is missing leaves such entries out, so only
                    // entries with a stored state other than "200" count as unread.
                    String estado = "error";
                    if (reader.has("estado")) {
                        estado = reader.get("estado").toString();

                    }
                    // With own id "a", a message from "b" with estado "50" is listed; one with
                    // estado "200", or from "A", is not.
                    if ((miid.equalsIgnoreCase(userid) == false) && estado.equalsIgnoreCase("error") == false && estado.equalsIgnoreCase("200") == false) {
                        Log.d("MessagesActivity"," leerMensajesNoLeidosCSV MENSAJE A NOTIFICAR");
                        String t;

                        t = reader.optString("text", "");

                        Log.d("MessagesActivity", " leerMensajesNoLeidosCSV ->" + key + " -->" + t);

                        String tsmms;

                        // tsmms is required for listed entries; a missing one throws JSONException
                        // and the line is skipped.
                        tsmms = reader.get("tsmms").toString();

                        String imagefile;
                        if (reader.has("imageurl")) {
                            imagefile = reader.get("imageurl").toString();
                        } else {

                            imagefile = "error";


                        }
                        String audiofile;
                        if (reader.has("audiourl")) {

                            audiofile = reader.get("audiourl").toString();


                        } else {
                            audiofile = "error";

                        }
                        String username = preferences.getName(context, userid);
                        String userpicture = "AVATAR##" + userid;

                        Date tiempo;

                        long l;
                        try {
                            l = Long.parseLong(tsmms);
                            System.out.println("long l = " + l);
                        } catch (NumberFormatException e) {
                            l = new Date().getTime();
                            System.out.println("NumberFormatException: " + e.getMessage());
                        }

                        tiempo = new Date(l);
                        // Same priority as readMessages: audio first, then image, then text.
                        if (audiofile.equalsIgnoreCase("error") != true && audiofile.equalsIgnoreCase("") != true) {

                            int tiemposonido = 888;

                            Log.d("MessagesActivity", " leerMensajesNoLeidosCSV ES AUDIO Mensaje audiiourl->" + audiofile);
                            try {
                                // A missing audiotime throws JSONException, which skips this line
                                // from the result even though the text below does not include the
                                // duration.
                                tiemposonido = Integer.parseInt(reader.get("audiotime").toString());
                            } catch (NumberFormatException e) {
                                System.out.println("Could not parse " + e);
                            }


                            // Produces "<name>: <voice label> <symbol>", with the symbol built
                            // from code point 127908 by codePointToString.
                            mensajes.add(preferences.getName(context, userid) + ": " + context.getString(R.string.Voice_message) + " " + codePointToString(127908));




                        } else if (imagefile.equalsIgnoreCase("error") != true && imagefile.equalsIgnoreCase("") != true) {

                            Log.d("MessagesActivity", " leerMensajesNoLeidosCSV ES FOTO Mensaje foto->" + imagefile);

                            // Produces "<name>: <photo label> <symbol>", with the symbol built
                            // from code point 128247.
                            mensajes.add(preferences.getName(context, userid) + ": " + context.getString(R.string.Photo) + " " + codePointToString(128247));


                        } else {
                            Log.d("MessagesActivity", " leerMensajesNoLeidosCSV ES TEXTO Mensaje NO imageurl->" + imagefile);
                            // Text lines have no space after the colon and end with the creation
                            // time formatted as "yyyy-MM-dd HH:mm:ss" in the device's local time.
                            mensajes.add(preferences.getName(context, userid) + ":" + t + " " + android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", Long.parseLong(tsmms)).toString());
                            Log.d("MessagesActivity", estado+"<--estado leerMensajesNoLeidosCSVOK-> " + preferences.getName(context, userid) + ":" + t + " " + android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", Long.parseLong(tsmms)).toString());

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


        }


        return mensajes;

    }



    public String getRoomNames(Context context)
    {
        // Each SharedPreferences file is stored as <name>.xml in the app's shared_prefs folder, so
        // room files can be found by listing that folder.
        String carpeta = context.getApplicationInfo().dataDir+"/shared_prefs/";
        File carpetaFile =  new File(carpeta);
        // listFiles returns null when the folder is missing or cannot be read, and its order is
        // not specified, so neither is the order of names in the result.
        File[] todosLosArchivos =  carpetaFile.listFiles();
        String retorno="error";
        String retornonombres="";

        //contador que funciona como un booleano
        Integer contador = 0;

        if (todosLosArchivos!=null)
        {


            GroupStore g = new GroupStore();
            String gactivo = g.getActiveGroup(context);

            if (todosLosArchivos.length > 0)
            {

                for (File fil : todosLosArchivos)
                {
                    // A file qualifies only if its name contains "sala__" and ".xml", contains
                    // none of the listed words anywhere, including inside ids, and does not
                    // contain the user's own group from getUserGroup.
                    if (fil.getName().contains("sala__")
                            && fil.getName().contains("lugar_") != true
                            && fil.getName().contains("grupo_") != true
                            && fil.getName().contains("user") != true
                            && fil.getName().contains("verificar") != true
                            && fil.getName().contains("rechazar") != true
                            && fil.getName().contains(".xml")
                            && fil.getName().contains("admob_agent") != true
                            && fil.getName().contains("request") != true
                            && fil.getName().contains("request") != true
                            && fil.getName().contains("error") != true
                            && fil.getName().contains("rechazar") != true
                            && fil.getName().contains(UserPrefs.getInstance().getUserGroup(context)) != true)
                    {


                        Log.d("MessagesActivity", " SPF  --------------------->" + fil.getName());

                        // "sala__g1__a_b.xml" becomes "sala__g1__a_b", the same form
                        // storePreference receives.
                        String sala = fil.getName().replace(".xml", "");
                        Log.d("MessagesActivity", " sala  --------------------->" + sala);
                        // Keeps only private rooms of the active group, comparing the group
                        // ignoring case; group rooms ending in "__grupo" are left out.
                        if (sala.split("__")[1].equalsIgnoreCase(gactivo) && sala.split("__")[2].equalsIgnoreCase("grupo") != true) {

                            if(contador==0)
                            {
                                retornonombres=sala;
                            }
                            else
                            {
                                retornonombres=retornonombres+","+sala;
                            }
                            contador=contador+1;

                        }


                    }


                }
            }
        }
        // The result is comma-joined, e.g. "sala__g1__a_b,sala__g1__a_c", or "error" when nothing
        // matched.
        if(contador!=0)
        {
            return retornonombres;

        }
        else
        {
            return retorno;
        }

    }

    public int getNotificationId(Context context,String sala)
    {

        Log.d("MessagesActivity", " sala2idnotificaciones INICIO sala->" + sala);

        int ii = 0;
        PreferencesStore pstore = new PreferencesStore();
        // The key is "codnoti_" plus the full room name, e.g. "codnoti_sala__g1__a_b";
        // getRoomNames returns names in the same form, which lets the search below read other
        // rooms' ids.
        ii= pstore.getComunInt(context,"codnoti_"+sala);

        Log.d("MessagesActivity", " sala2idnotificaciones leo de SP idnoti->" + ii);

        if (ii==0)
        {

            // Rooms named by getRoomNames and the active group's group room are checked. Ids held
            // by rooms of other groups, or by rooms its filter excludes, are not seen as taken. If
            // it returns "error", that word is looked up as "codnoti_error".
            String salaSalas=getRoomNames(context)+",sala__"+new GroupStore().getActiveGroup(context)+"__grupo";

            ii=1;


            // Candidate ids run from 1 to 254. An id is free when no room checked above
            // has it stored under "codnoti_" plus the room name. The first free id is saved for
            // this room and returned, so later calls return the same id without searching again.
            // When all 254 are taken the method returns 0, which is the same value that marks a
            // room with no id.
            while(ii<=254)
            {
                Log.d("MessagesActivity", " sala2idnotificaciones inicio while ii->" + ii);
                Boolean esteId=true;

                // Example: if one listed room holds 1 and another holds 2, candidates 1 and 2 are
                // taken, 3 is free and is saved for sala. The room being asked about holds 0 at
                // this point, so it does not block any candidate.
                for(int i=0;i<salaSalas.split(",").length;i++)
                {
                    if(pstore.getComunInt(context,"codnoti_"+salaSalas.split(",")[i])==ii)
                    {
                        esteId=false;
                    }
                }

                if (esteId)
                {
                    Log.d("MessagesActivity", " sala2idnotificaciones esteId==true RETORNO ii->" + ii);
                    pstore.putComunInt(context,"codnoti_"+sala,ii);
                    return ii;
                }
                else
                {

                    Log.d("MessagesActivity", " sala2idnotificaciones esteId!=true ii->" + ii);
                    ii++;
                }

            }
            Log.d("MessagesActivity", " sala2idnotificaciones RETORNO 0 error");
            return 0;

        }
        else
        {
            Log.d("MessagesActivity", " sala2idnotificaciones RETORNO SP ii->" + ii);
            return  ii;
        }


    }




    public String getRoomMemberNames(Context context,String sala)
    {

        String retornonombres = "";

        String sala2=null;
        // Private rooms take their ids from the members part split on "_"; every id, including the
        // user's own, adds a name.
        if(sala.split("__")[2].equalsIgnoreCase("grupo")!=true)
        {

             sala2=sala.split("__")[2];




            PreferencesStore pstore = new PreferencesStore();
            for(int i=0;i<sala2.split("_").length; i++)
            {
                String codigoid=sala2.split("_")[i];

                if(i==0)
                {

                    // Only the first space-separated word of each stored name is kept: in
                    // "sala__g1__a_b", names "Ana Perez" and "Bo" give "Ana,Bo".
                    retornonombres= pstore.getName(context,codigoid).split(" ")[0];

                }
                else
                {


                    retornonombres=retornonombres+","+pstore.getName(context,codigoid).split(" ")[0];

                }




            }


        }
        else
        {

            GroupStore gg = new GroupStore();
            String tokensMiembrosString = "";
            // Group rooms take ids from the comma-separated member list of the group in part 1 of
            // the room name and join first names the same way.
            String codigoid=gg.getMembers(context,sala.split("__")[1]);

            PreferencesStore pstore = new PreferencesStore();
            // An empty member list still runs once, looking up id "", because "".split(",") has
            // one element.
            for(int i=0;i<codigoid.split(",").length; i++)
            {
                if(i==0)
                {


                    tokensMiembrosString= pstore.getName(context,codigoid.split(",")[i]).split(" ")[0];
                }
                else
                {


                    tokensMiembrosString=tokensMiembrosString+","+pstore.getName(context,codigoid.split(",")[i]).split(" ")[0];
                }




            }
            retornonombres = tokensMiembrosString;



        }


        return retornonombres;



    }



    public String getTokensForGroup(Context context,String Grupo)
    {

        GroupStore gg = new GroupStore();
        String retorno = "error";
        String tokensMiembrosString = "";
        // getMembers gives the group's ids separated by commas; each one's token is looked up in
        // turn.
        String codigoid=gg.getMembers(context,Grupo);

        PreferencesStore pstore = new PreferencesStore();
        // cantidad de tokens ya agregados a la lista
        int agregados = 0;
        for(Integer i=0;i<codigoid.split(",").length; i++)
        {
            String id = codigoid.split(",")[i];

            Log.d("MessagesActivity"," Genero tokenksFCMcvs i:"+i.toString()+"->"+id);


            // Tokens are read through the application context, independent of the caller's
            // context.
            String tokenz = pstore.getTokenFCM(context.getApplicationContext(), codigoid.split(",")[i]);

            // Tokens equal to "error", "invalido" or "mal", in any case, are skipped, as is the
            // user's own id; each remaining token is appended with ",".
            if (tokenz.equalsIgnoreCase("error") != true && tokenz.equalsIgnoreCase("invalido") != true && tokenz.equalsIgnoreCase("mal") != true) {

                if(id.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))!=true) {

                    if (agregados == 0) {
                        tokensMiembrosString = tokenz;


                    } else {

                        tokensMiembrosString = tokensMiembrosString + "," + tokenz;
                    }
                    agregados++;
                    // retorno changes only once a token is accepted, so it stays "error" when none
                    // qualify: members "a,b,c", own id "a" and c's token "mal" give just b's
                    // token.
                    retorno = tokensMiembrosString;

                }

            }


        }
        return retorno;



    }

    public String getTokensForAllRooms(Context context)
    {

        GroupStore gg = new GroupStore();
        String retorno = "error";
        String tokensMiembrosString = "";
        // Same steps as getTokensForGroup, applied to the group GroupStore reports as active.
        String codigoid=gg.getMembers(context,gg.getActiveGroup(context));

        PreferencesStore pstore = new PreferencesStore();
        // cantidad de tokens ya agregados a la lista
        int agregados = 0;
        for(Integer i=0;i<codigoid.split(",").length; i++)
        {
            String id = codigoid.split(",")[i];

            Log.d("MessagesActivity"," Genero tokenksFCMcvs i:"+i.toString()+"->"+id);


            String tokenz = pstore.getTokenFCM(context.getApplicationContext(), codigoid.split(",")[i]);

            if (tokenz.equalsIgnoreCase("error") != true && tokenz.equalsIgnoreCase("invalido") != true && tokenz.equalsIgnoreCase("mal") != true) {

                if(id.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))!=true) {

                    if (agregados == 0) {
                        tokensMiembrosString = tokenz;


                    } else {

                        tokensMiembrosString = tokensMiembrosString + "," + tokenz;
                    }
                    agregados++;
                    retorno = tokensMiembrosString;

                }

            }


        }
        return retorno;



    }




    public String getRoomTokens(Context context,String sala)
    {

        // Ids come from the members part of the room name split on "_", with the same skipping
        // rules: "sala__g1__a_b" with own id "a" gives b's token, or "error" if b has none.
        String sala2=sala.split("__")[2];


        String retorno = "error";
        String tokensMiembrosString = "";

        PreferencesStore pstore = new PreferencesStore();
        // cantidad de tokens ya agregados a la lista
        int agregados = 0;
        for(Integer i=0;i<sala2.split("_").length; i++)
        {
            String id = sala2.split("_")[i];

            Log.d("MessagesActivity"," Genero tokenksFCMcvs i:"+i.toString()+"->"+id);


            String tokenz = pstore.getTokenFCM(context.getApplicationContext(), sala2.split("_")[i]);

            if (tokenz.equalsIgnoreCase("error") != true && tokenz.equalsIgnoreCase("invalido") != true && tokenz.equalsIgnoreCase("mal") != true) {

                if(id.equalsIgnoreCase(UserPrefs.getInstance().getUserId(context))!=true) {

                    if (agregados == 0) {
                            tokensMiembrosString = tokenz;


                    } else {

                        tokensMiembrosString = tokensMiembrosString + "," + tokenz;
                    }
                    agregados++;
                    retorno = tokensMiembrosString;

                }

            }


        }
        return retorno;



    }


    public PlaceItem createContact(Context context,String idcontact)
    {
        PreferencesStore pstore = new PreferencesStore();

        // This uses getName and getAvatar, while the message readers use getName and an
        // "AVATAR##" value.
        String nombre= pstore.getName(context,idcontact);

        String pictureurl= pstore.getAvatar(context,idcontact);

        // Built with the same true flag the message readers pass when they create the sender's
        // PlaceItem.
        return new PlaceItem(idcontact, nombre, pictureurl ,true  );
    }





    /**
     * With no fields, instances hold no state, so a new MessageStore, as saveStateChangeMessage
     * creates, behaves exactly like any other.
     */
    public MessageStore()
    {

    }
}
