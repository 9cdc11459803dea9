package ar.com.garveto.emobi.locator.models;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import ar.com.garveto.emobi.locator.R;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns server replies and incoming FCM messages into local store updates, unread counters, acks,
 * notifications and EventBus events.
 */
public class EmobiApiHelper {

    /**
     * Returns "na" when serviceName is not "borrarmiembro", or when error is "0" but an id reads
     * "error". Returns "ok" after a local removal, "error1" or "error2" for those codes, and
     * "error9" when data is not valid JSON. Any other code also leaves "na".
     */
    public String removeMember(Context context, String data, String serviceName) {

        String resultadoServicio = "na";

        if (serviceName.equalsIgnoreCase("borrarmiembro")) {

            try {

                JSONObject response = new JSONObject(data.toString());

                String error = extractJsonValue(response, "error");

                //CASO OK
                if (error.equalsIgnoreCase("0")) {

                    String grupoIdieliminado = extractJsonValue(response, "grupo");
                    String miembroIdieliminado = extractJsonValue(response, "miembroborrado");
                    String um = extractJsonValue(response, "um");

                    // Both ids must differ from "error", otherwise nothing is removed locally and
                    // no event is posted.
                    if (
                            (!grupoIdieliminado.equalsIgnoreCase("error")) &&
                                    (!miembroIdieliminado.equalsIgnoreCase("error"))) {

                        GroupStore groupStore = new GroupStore();

                        //Borramos el miembro localmente
                        groupStore.removeMember(context, grupoIdieliminado, miembroIdieliminado, false);

                        // The result is set before "um" is stored and the events are posted, and
                        // only a JSONException is caught. So an exception from the store or the
                        // bus escapes this method.
                        resultadoServicio = "ok";

                        //Guardo al UM
                        PreferencesStore preferencesStore = new PreferencesStore();
                        preferencesStore.putComun(context, "um", um);

                        //Notificamos por el event bus
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", miembroIdieliminado));
                        org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("refrescarTodo", "borrarmiembro"));

                    }

                }

                // The codes are checked separately, so only "1" and "2" map to their own results.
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
     * Needs "rte", "data", "sala" and "idmensaje" in the FCM data. If one is missing, get returns
     * null and toString throws NullPointerException before anything is stored.
     */
    public void handleNewMessage(Context contexto, com.google.firebase.messaging.RemoteMessage msgRX) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt200 LLEGA Mensaje RX:" + msgRX.getData().toString());
        PreferencesStore preferencesStore = new PreferencesStore();

        String aliasRemitente = ((String) msgRX.getData().get("rte")).toString(); //lo uso para ponerle un avatar
        String dataMsg = ((String) msgRX.getData().get("data")).toString();
        String nroSala = ((String) msgRX.getData().get("sala")).toString();

        String unNroConMayorFrac = ((String) msgRX.getData().get("idmensaje")).toString();
        String strSingleMessageId = unNroConMayorFrac;

        Log.d("emobi.java", "FlujoPL xFCMplt200 id:" + strSingleMessageId);

        //datos de texto
        String strSingleMessage = "error";
        // "error" marks a field that was never read. The checks further down compare against this
        // exact string.
        String singleMessageDispatchedTimestampMms = "error";

        //datos de imagen
        Integer audioTimeInt = -1;
        String strImageUrl = "error";
        String strVoiceUrl = "error";

        // Label shown in the notification. Voice is checked after image, so a message with both is
        // labelled as a voice message.
        String extra = "texto";

        try {

            // If "text" cannot be read, strSingleMessage stays "error" and the whole message is
            // dropped: no save, no ack, no notification. If "text" is read but "tsmms" is missing,
            // the message is still kept and its timestamp falls back to 0 below.
            JSONObject jsonObject = new JSONObject(dataMsg);

            strSingleMessage = jsonObject.get("text").toString();

            Log.d("emobi.java", "FlujoPL xFCMplt200 text:" + strSingleMessage);

            singleMessageDispatchedTimestampMms = jsonObject.get("tsmms").toString();

            Log.d("emobi.java", "FlujoPL xFCMplt200 tsmms:" + singleMessageDispatchedTimestampMms);

            // An empty imageurl counts as no image, so the counter and label stay unchanged.
            if (jsonObject.has("imageurl") && (!jsonObject.get("imageurl").toString().equalsIgnoreCase(""))) {

                // The counter goes up while parsing, so it is counted even if a later field of the
                // same payload fails.
                preferencesStore.addComunInt(contexto, "mensajesImagenesIn", 1);

                strImageUrl = jsonObject.get("imageurl").toString();

                Log.d("emobi.java", "FlujoPL xFCMplt200 imageurl:" + strImageUrl);

                extra = contexto.getString(R.string.Photo);

            }

            if (jsonObject.has("audiourl") && (!jsonObject.get("audiourl").toString().equalsIgnoreCase(""))) {

                preferencesStore.addComunInt(contexto, "mensajesAudioIn", 1);

                strVoiceUrl = jsonObject.get("audiourl").toString();
                Log.d("emobi.java", "FlujoPL xFCMplt200 audiourl:" + strVoiceUrl);

                // "audiotime" must be a JSON integer that fits in an int, because the cast is
                // outside the JSONException handling. If the key is missing, get throws
                // JSONException. The voice url is already kept in that case, audioTimeInt stays -1
                // and the label stays as it was.
                audioTimeInt = (Integer) jsonObject.get("audiotime");
                Log.d("emobi.java", "FlujoPL xFCMplt200 audiotime:" + audioTimeInt);

                extra = contexto.getString(R.string.Voice_message);

            }

        } catch (JSONException e) {
            Log.d("emobi.java", "FlujoPL xFCMplt200 JSONException!!!!!!!!!!!!!!!!->" + e.getMessage());
            e.printStackTrace();
        }

        //Recibi notificacion!
        if (!strSingleMessage.equalsIgnoreCase("error")) {

            Log.d("emobi.java", "FlujoPL xFCMplt200 " + contexto.getString(R.string.mensaje_de) + ":" + preferencesStore.getNombre(contexto, aliasRemitente));

            Boolean estoyEnLaActivity = false;

            String salaActiva = preferencesStore.getSalaActiva(contexto);

            //Si estoy en messages disparo como si tuviera el visto
            if (salaActiva.equalsIgnoreCase(nroSala)) {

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
            // Acks go only to rooms of two members, addressed to the sender's FCM token, and carry
            // idmensaje.
            if (messageStore.isTwoMemberRoom(contexto, nroSala)) {
                Log.d("emobi.java", "FlujoPL xFCMplt200 SI envio ACK SALA o GRUPO de 2 miembros");

                String tokenDestinatario = preferencesStore.getTokenFCM(contexto, aliasRemitente);
                //enviar el ack!
                postMessageAck(contexto, nroSala, strSingleMessageId, tokenDestinatario);
            } else {
                Log.d("emobi.java", "FlujoPL xFCMplt200 NO envio ACK SALA o GRUPO de MAS DE 2 miembros");
            }

            String nombreRemitente = preferencesStore.getNombre(contexto, aliasRemitente);
            String avatarRemitente = preferencesStore.getAvatar(contexto, aliasRemitente);
            PlaceItem remitente = new PlaceItem(aliasRemitente, nombreRemitente, avatarRemitente, true);

            long stmsLong;
            try {
                // A non-numeric tsmms such as "error" gives 0, so the message date becomes the
                // epoch.
                stmsLong = Long.parseLong(singleMessageDispatchedTimestampMms);
                Log.d("emobi.java", "FlujoPL xFCMplt200 tsmms OK->" + stmsLong);
            } catch (NumberFormatException e) {
                stmsLong = 0;
                System.out.println("FlujoPL xFCMplt200 tsmms NumberFormatException: " + e.getMessage());
            }

            Date fecha200tsMMS = new Date(stmsLong);
            // The stored message id is the tsmms string, not idmensaje. The "nuevoMensaje" event
            // below uses the same value.
            LocationReading MsgIn = new LocationReading(singleMessageDispatchedTimestampMms, remitente, strSingleMessage, fecha200tsMMS);
            Boolean esSoloTexto = true;

            // Image and voice are saved independently, so a message can be saved twice. The plain
            // text save happens only when neither is present.
            if (!strImageUrl.equalsIgnoreCase("error")) {
                Log.d("emobi.java", "FlujoPL xFCMplt200 imageurl:" + strImageUrl);
                MsgIn.setThumbnail(new LocationReading.Thumbnail(strImageUrl));
                messageStore.saveImageMessage(contexto, nroSala, MsgIn, strImageUrl);
                esSoloTexto = false;
            }

            if (!strVoiceUrl.equalsIgnoreCase("error")) {
                Log.d("emobi.java", "FlujoPL xFCMplt200 audiourl:" + strVoiceUrl);
                MsgIn.setMarker((new LocationReading.Marker(strVoiceUrl, audioTimeInt)));
                messageStore.saveVoiceMessage(contexto, nroSala, MsgIn, strVoiceUrl, audioTimeInt);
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
                notifyChatMessage(contexto, strSingleMessageId, nroSala, extra, aliasRemitente, strSingleMessage, audioTimeInt);
            } else {
                Log.d("emobi.java", "FlujoPL xFCMplt200 NO DISPARO NOTIFICACION MessagesActivityActiva@SP:" + preferencesStore.getComun(contexto, "MessagesActivityActiva"));
            }

            // Payload is "<tsmms>#<sala>", for example "1234#7".
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("nuevoMensaje", singleMessageDispatchedTimestampMms + "#" + nroSala));

        }

    }

    /**
     * Returns "error" when serviceName is not "leergruposymiembros". Error "1" gives "mal", "13"
     * shows the no_group message and gives "ok", and any other non-zero code gives "error". On "0"
     * it returns the result of processGroupsAndMembers, or "mal" if "grupos" reads "error" or is
     * not valid JSON.
     */
    public String parseGroupsAndMembers(Context context, String data, String serviceName){

        Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal LocatorPL respuesta leergruposymiembros message->" + data);
        Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal LocatorPL respuesta leergruposymiembros origen->" + serviceName);

        String resultadoServicio = "error";
        String resultadoGrupos = "mal";

        if (serviceName.equalsIgnoreCase("leergruposymiembros")) {

            try {
                JSONObject jsonObject = new JSONObject(data);
                String errorPLvuelveGruposdeLecturaOk = extractJsonValue(jsonObject, "error");

                Log.d("emobi.java", "RecibiRleergruposymiembros  CodigoPersonal  LocatorPL leergruposymiembros error:" + errorPLvuelveGruposdeLecturaOk);

                //Si no es OK salgo!
                if (!errorPLvuelveGruposdeLecturaOk.equalsIgnoreCase("0")) {

                    Log.d("emobi.java", "FlujoPL respuesta leergruposymiembros error->" + errorPLvuelveGruposdeLecturaOk);

                    if (errorPLvuelveGruposdeLecturaOk.equalsIgnoreCase("1")) {
                        resultadoServicio = "mal";
                    }

                    //CASO: GRUPOS NO TIENE
                    if (errorPLvuelveGruposdeLecturaOk.equalsIgnoreCase("13")) {

                        d.a.a.d_2.d(
                                context,
                                context.getString(R.string.no_group),
                                1,
                                true
                        ).show();
                        resultadoServicio = "ok";

                    }

                    // This early return skips the assignment after the try, so the non-zero codes
                    // keep the values set here.
                    return resultadoServicio;

                }

                //Parseo cada uno de los nodos:
                String grupos = extractJsonValue(jsonObject, "grupos");

                Log.d("emobi.java", "RecibiRleergruposymiembros CodigoPersonal LocatorPL leergruposymiembros grupos:" + grupos);

                if (!grupos.equalsIgnoreCase("error")) {

                    try {

                        JSONObject jsonObjectGroups = new JSONObject(grupos);

                        resultadoGrupos = processGroupsAndMembers(context , jsonObjectGroups);

                    } catch (JSONException e) {
                        Log.d("emobi.java", "LocatorPL leergruposymiembros e: " + e.toString());
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e) {

                // Invalid outer JSON falls through to the assignment below, so the method returns
                // "mal".
                Log.d("emobi.java", "LocatorPL CodigoPersonal leergruposymiembros e: " + e.toString());
                e.printStackTrace();

            }

            resultadoServicio = resultadoGrupos;

        }

        return resultadoServicio;

    }

    /**
     * Only a stored message in state "50" or "100" moves to "150" and is saved again. An unknown
     * id, or any other state, returns without posting an event.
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

        String estado = leom.getAccuracy();
        if (estado.equalsIgnoreCase("50") || estado.equalsIgnoreCase("100")) {

            Log.d("emobi.java", "xFCMplt215 postmensajegrupo actualizo a estado 150:");
            leom.setAccuracy("150");

            String txtMessage = leom.getText();
            Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom text->" + txtMessage);

            String imageUrl = leom.getImageUrl();
            Log.d("emobi.java", "xFCMplt215 postmensajegrupo leom imageUrl->" + imageUrl);

            Boolean esImagen = false;
            // Only null counts as no image, so an empty url is still saved as an image.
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
                // The marker label holds the voice url and its count holds the duration, matching
                // how handleNewMessage builds the marker.
                messageStore.saveVoiceMessage(contexto, nroSala, leom, leom.getMarker().getLabel(), leom.getMarker().getCount());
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
     * Returns "na" unless serviceName is "refrescogrupo" and "miembros" is present. "error9" means
     * data or miembros is not valid JSON.
     */
    public String refreshGroup(Context context, String data, String serviceName){

        String resultadoServicio = "na";

        if (serviceName.equalsIgnoreCase("refrescogrupo")) {

            try {

                JSONObject refrescoResponse = new JSONObject(data.toString());
                Log.d("emobi.java", "refrescogrupo DebugRefresco Rta al POST json.toString(): " + refrescoResponse.toString());

                //Parseo cada uno de los nodos:
                String miembrox = extractJsonValue(refrescoResponse, "miembros");
                Log.d("emobi.java", "refrescogrupo miembrox : " + miembrox);

                // Returns before the error code is looked at, so a reply without members is always
                // "na".
                if (miembrox.equalsIgnoreCase("error")) {
                    return resultadoServicio;
                }

                //PROCESO CADA MIEMBRO DEL GRUPO
                JSONArray jsonArrayMiembroGrupo = new JSONArray(miembrox);

                for (Integer j = 0; j < jsonArrayMiembroGrupo.length(); j++) {

                    Log.d("emobi.java", "miembrox ->(" + j + ")" + jsonArrayMiembroGrupo.get(j));

                    // A member missing any field throws here. The fields already stored for that
                    // member stay, and the loop goes on with the next member.
                    try {

                        PreferencesStore preferencesStore = new PreferencesStore();

                        JSONObject jsonObjectMiembroGrupo = new JSONObject(jsonArrayMiembroGrupo.get(j).toString());
                        String idx = jsonObjectMiembroGrupo.get("userid").toString();

                        GroupStore groupStore = new GroupStore();

                        String clasificacion = jsonObjectMiembroGrupo.get("clasificacion").toString();
                        // Always false for members stored from this reply.
                        Boolean miembroPantallaRecursos = false;

                        //Guardo clasificacion
                        preferencesStore.putClasificacion(context, idx, clasificacion, miembroPantallaRecursos);

                        //Guardo tipo de evento
                        String evento_tipo = jsonObjectMiembroGrupo.get("evento_tipo").toString();
                        preferencesStore.putEventoTipo(context, idx, evento_tipo, miembroPantallaRecursos);

                        //Guardo evento_fecha_hora
                        String evento_fecha_hora = jsonObjectMiembroGrupo.get("evento_fecha_hora").toString();
                        preferencesStore.putEventoFechaHora(context, idx, evento_fecha_hora, miembroPantallaRecursos);

                        //Guardo Latitud
                        String evento_lat = jsonObjectMiembroGrupo.get("evento_lat").toString();
                        preferencesStore.putEventoLat(context, idx, evento_lat, miembroPantallaRecursos);

                        //Guardo Longitud
                        String evento_lon = jsonObjectMiembroGrupo.get("evento_lon").toString();
                        preferencesStore.putEventoLon(context, idx, evento_lon, miembroPantallaRecursos);

                        //Guardo evento_ultima_actualizacion
                        String evento_ultima_actualizacion = jsonObjectMiembroGrupo.get("evento_ultima_actualizacion").toString();
                        preferencesStore.putEventoUltimaActualizacion(context, idx, evento_ultima_actualizacion, miembroPantallaRecursos);

                        //Guardo ultimoAcceso de APP
                        Date currentTime = new Date();

                        // This is the device's own clock at refresh time, not a value from the
                        // server.
                        String ultimoAcceso = String.valueOf(
                                DateFormat.format("yyyy-MM-dd HH:mm:ss", currentTime.getTime())
                        );

                        preferencesStore.putUltimoAcceso(context, idx, ultimoAcceso, miembroPantallaRecursos);

                        //Armo un mensaje de ubicacion con los datos del miembro
                        String msgID = Integer.toString(123);
                        String msgLabel = "Hello World";
                        String msgAction = "SAY_HELLO";
                        String msgTo = "popo@gcm.googleapis.com";

                        com.google.firebase.messaging.RemoteMessage.Builder msgGenerado = new com.google.firebase.messaging.RemoteMessage.Builder(msgTo);
                        msgGenerado.setMessageId(msgID);
                        msgGenerado.addData("my_message", msgLabel);
                        msgGenerado.addData("my_action", msgAction);

                        // A location message is built locally for each member from the event
                        // fields, with fixed "bat" and "sit" values and an empty "acu".
                        com.google.firebase.messaging.RemoteMessage msgRespuestaLocator = msgGenerado.build();
                        msgRespuestaLocator.getData().put("grupo", groupStore.getGrupo(context));
                        msgRespuestaLocator.getData().put("idp", jsonObjectMiembroGrupo.get("evento_fecha_hora").toString());
                        msgRespuestaLocator.getData().put("rte", idx);
                        msgRespuestaLocator.getData().put("bat", "999");
                        msgRespuestaLocator.getData().put("lat", jsonObjectMiembroGrupo.get("evento_lat").toString());
                        msgRespuestaLocator.getData().put("lon", jsonObjectMiembroGrupo.get("evento_lon").toString());
                        msgRespuestaLocator.getData().put("acu", "");
                        msgRespuestaLocator.getData().put("sit", "8");

                        // Only members whose evento_tipo is "300" are passed on. The rest only get
                        // their preferences updated.
                        if (jsonObjectMiembroGrupo.get("evento_tipo").toString().equalsIgnoreCase("300")) {
                            handleRefreshResponse(context , msgRespuestaLocator);
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                    }

                }

                // Checked only after every member has been processed, so member data is stored
                // even when the reply carries a non-zero code.
                String error = extractJsonValue(refrescoResponse, "error");
                if (error.equalsIgnoreCase("0")) {

                    String miembroTokenIdUninstalled = extractJsonValue(refrescoResponse, "tokenfcmmal");

                    //SE LO BORRO
                    if (!miembroTokenIdUninstalled.equalsIgnoreCase("")) {
                        handleAppUninstalled(context , miembroTokenIdUninstalled);
                    }

                    resultadoServicio = "ok";

                } else {
                    resultadoServicio = "na";
                }

                // These checks override the "na" set above. Codes "1", "2", "3" and "error" get
                // their own results, and any other code stays "na".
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
     * Marks every listed id that exists in the room as "200", whatever its current state, unlike
     * the ack which only upgrades "50" or "100".
     */
    public void handleMessagesSeen(Context contexto, com.google.firebase.messaging.RemoteMessage msgRX) {

        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt215 LLEGA Mensaje RX:" + msgRX.getData().toString());

        String aliasRemitente = ((String) msgRX.getData().get("rte")).toString();
        String strIds = ((String) msgRX.getData().get("csvidmensajes")).toString();
        String nroSala = ((String) msgRX.getData().get("sala")).toString();

        Log.d("emobi.java", "FlujoPL rxFCMplt230 VISTO MENSAJE csvidmensajes:" + strIds);
        Log.d("emobi.java", "FlujoPL rxFCMplt230 VISTO MENSAJE sala:" + nroSala);

        // Counts the ids that were found. The event is posted only when at least one was found.
        int j = 0;
        MessageStore messageStore = new MessageStore();

        for (int i = 0; i < strIds.split(",").length; i++) {

            String idMensajeATratar = strIds.split(",")[i];

            Log.d("emobi.java", "FlujoPL rxFCMplt230 VISTO MENSAJE csvidmensajes: ii=" + i + "-->" + idMensajeATratar);

            //ACA se hace todo el laburo de actualizarlo!
            LocationReading leom = messageStore.findMessage(contexto, nroSala, idMensajeATratar);

            if (leom != null) {

                String estado = leom.getAccuracy();

                Log.d("emobi.java", "rxFCMplt230 postmensajegrupo actualizo a estado 150:");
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
                    messageStore.saveVoiceMessage(contexto, nroSala, leom, leom.getMarker().getLabel(), leom.getMarker().getCount());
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

                j++;

            }

        }

        //si los msg recibidos (j valida) son mayor a cero
        if (j > 0) {
            //se actualizaron los mensajes a VISTO y se avisa por el event bus
            org.greenrobot.eventbus.EventBus.getDefault().post(new StringPair("rx230vistoMensajes", strIds + "#" + nroSala));
        }

    }

}
