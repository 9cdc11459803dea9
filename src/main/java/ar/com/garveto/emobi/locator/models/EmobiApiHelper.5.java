package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import ar.com.garveto.emobi.locator.R;
import com.google.firebase.messaging.RemoteMessage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies incoming FCM group and event messages to local state and builds the sondeo requests sent
 * to the backend. The class has no fields, and every method creates its own store instances per
 * call.
 */
public class EmobiApiHelper {

    /** Send a response heartbeat to the backend (v2). */
    public void sendSondeo(Context context, String idc, String origen) {
        PreferencesStore preferencesStore = new PreferencesStore();
        // Falls back to the built-in host when no url_base has been stored.
        String basePath = preferencesStore.getComunOrDefault(context, "url_base", "https://locator-server.example");
        String url = basePath + "/api/v2/rxsondeo";

        Map<String, String> params = new HashMap<>();
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        // "error" is the shared marker for a missing value. It is sent to the server as-is, so the
        // backend sees the literal string rather than an absent field.
        params.put("situacionusuario", sharedPref.getString("SituacionUsuario", "error"));
        params.put("grupo", UserPrefs.getInstance().getUserGroup(context));
        params.put("refrescosout", String.valueOf(sharedPref.getInt("refrescosout", 0)));
        int refrescosin = sharedPref.getInt("refrescosin", 0);
        params.put("refrescosin", String.valueOf(refrescosin));

        LocatorDataStore dataStore = new LocatorDataStore();
        String ultimoUso = dataStore.readCommonWithDefault(context, "ultimoUso", "error");
        params.put("ultimouso", ultimoUso);
        // The days-since-use tag is only computed when a last-use date is stored.
        if (!ultimoUso.equalsIgnoreCase("error")) {
            Date d = new Date();
            // Parses with the default time zone and locale, so the stored day is read as local
            // midnight.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1;
            try {
                // A stored value that doesn't match yyyy-MM-dd throws ParseException. The tag is
                // then skipped, but the raw ultimouso string has already been added to params.
                date1 = formatter.parse(ultimoUso);
                // This is negative if the stored date is in the future.
                Long diasSinUso = d.getTime() - date1.getTime();

                JSONObject eventTags = new JSONObject();
                try {
                    // toDays truncates toward zero. For example, 216,000,000 ms (2.5 days) becomes
                    // 2.
                    eventTags.put("diasSinUso", TimeUnit.MILLISECONDS.toDays(diasSinUso));
                } catch (JSONException e) {
                }
                analytics.AnalyticsTracker.getInstance().sendTags(eventTags);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        params.put("nacimientofecha", dataStore.readCommonWithDefault(context, "fechaNacimiento", "error"));
        params.put("edad", dataStore.readCommonWithDefault(context, "edad", "0"));
        params.put("marca", dataStore.readCommon(context, "marca"));
        params.put("modelo", dataStore.readCommon(context, "modelo"));
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("sign_up_date", dataStore.readCommonWithDefault(context, "sign_up_date", "error"));

        // whiteListed is read again after checkWhiteListed, so whatever that call stores is the
        // value sent. Keep this order.
        if (dataStore.readCommon(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }
        params.put("whiteListed", dataStore.readCommon(context, "whiteListed"));
        params.put("codigo", sharedPref.getString("ultimoCodigo", "error"));
        params.put("codigo_in", sharedPref.getString("codigoDLguardado", "error"));
        params.put("whiteListedF", dataStore.readCommon(context, "whiteListedF"));
        params.put("enviocodigofecha", dataStore.readCommonWithDefault(context, "enviocodigofecha", "error"));
        params.put("enviocodigoapp", dataStore.readCommonWithDefault(context, "enviocodigoapp", "error"));
        params.put("idioma", Locale.getDefault().getLanguage());
        params.put("pais", getCountryCode(context));
        // The version is sent as -1 when the package lookup fails.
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

        // The last argument labels the request for sendRequest. respondSondeoPl uses a different
        // label.
        sendRequest(context, idc, url, params, "responderSondeo");
    }

    /**
     * Respond to a PL sondeo: sends usage statistics and counters to the backend (v3).
     */
    public void respondSondeoPl(Context context, String idc) {
        // Logs the start of the PL sondeo response.
        Log.d("emobi.java", "FlujoPL ProcesaRRespuestaleergruposymiembros ResponderSondeoPL INICIO");
        PreferencesStore preferencesStore = new PreferencesStore();
        String basePath = preferencesStore.getComunOrDefault(context, "url_base", "https://locator-server.example");
        String url = basePath + "/api/v3/rxsondeopl";

        Map<String, String> params = new HashMap<>();
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR", Context.MODE_PRIVATE);

        params.put("refrescosout", String.valueOf(sharedPref.getInt("refrescosout", 0)));
        params.put("refrescosin", String.valueOf(sharedPref.getInt("refrescosin", 0)));

        LocatorDataStore dataStore = new LocatorDataStore();
        // Here ultimouso is only sent raw. The days tag below is measured from
        // ultimoPedidoRefrescoRx, which is held in the variable named ultimoUso.
        params.put("ultimouso", dataStore.readCommonWithDefault(context, "ultimoUso", "error"));
        String ultimoUso = dataStore.readCommonWithDefault(context, "ultimoPedidoRefrescoRx", "error");
        params.put("ultimoPedidoRefrescoRx", ultimoUso);
        if (!ultimoUso.equalsIgnoreCase("error")) {
            Date d = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Date date1;
            try {
                date1 = formatter.parse(ultimoUso);
                Log.d("emobi.java", "diasSinUso uu:" + ultimoUso + "  " + date1.getTime());
                Long diasSinUso = d.getTime() - date1.getTime();
                // Each integer division truncates. For example, 216,000,000 ms gives 216,000 s,
                // then 3,600 min, then 60 h, then 2 days.
                Long seconds = diasSinUso / 1000;
                Long minutes = seconds / 60;
                Long hours = minutes / 60;
                Long days = hours / 24;
                // days is already whole, so Math.round only widens it and returns the same count.
                Log.d("emobi.java", "diasSinUso dif:" + diasSinUso + "  dsu:" + Math.round(days));
                JSONObject eventTags = new JSONObject();
                try {
                    eventTags.put("diasSinUso", Math.round(days));
                } catch (JSONException e) {
                }
                analytics.AnalyticsTracker.getInstance().sendTags(eventTags);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        params.put("marca", dataStore.readCommon(context, "marca"));
        params.put("modelo", dataStore.readCommon(context, "modelo"));
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        if (dataStore.readCommon(context, "whiteListed").equalsIgnoreCase("error")) {
            checkWhiteListed(context);
        }
        params.put("whiteListed", dataStore.readCommon(context, "whiteListed"));
        params.put("whiteListedF", dataStore.readCommon(context, "whiteListedF"));
        params.put("idioma", Locale.getDefault().getLanguage());
        params.put("pais", getCountryCode(context));
        params.put("idc", idc);

        // Message and usage counters
        params.put("mensajesImagenesIn", String.valueOf(preferencesStore.getComunInt(context, "mensajesImagenesIn")));
        // These counters are read from the common store and sent as decimal strings. The three
        // geovalla values come from the counters that handleRxMessage increments.
        params.put("mensajesAudioIn", String.valueOf(preferencesStore.getComunInt(context, "mensajesAudioIn")));
        params.put("mensajesTextoIn", String.valueOf(preferencesStore.getComunInt(context, "mensajesTextoIn")));
        params.put("mensajesAudioOut", String.valueOf(preferencesStore.getComunInt(context, "mensajesAudioOut")));
        params.put("mensajesImagenesOut", String.valueOf(preferencesStore.getComunInt(context, "mensajesImagenesOut")));
        params.put("mensajesTextoOut", String.valueOf(preferencesStore.getComunInt(context, "mensajesTextoOut")));
        params.put("historialOut", String.valueOf(preferencesStore.getComunInt(context, "historialOut")));
        params.put("geovalla_ingresoAIn", String.valueOf(preferencesStore.getComunInt(context, "geovalla_ingreso")));
        params.put("geovalla_estacionoAIn", String.valueOf(preferencesStore.getComunInt(context, "geovalla_estaciono")));
        params.put("geovalla_salioAIn", String.valueOf(preferencesStore.getComunInt(context, "geovalla_salio")));
        // Stays -1 when the stored value is missing or not a number. In that case "ultimo_alarm"
        // is sent as "-1" and the evento_* fields are left out.
        long ultimoAlarm = -1;
        try { ultimoAlarm = Long.parseLong(dataStore.readCommon(context, "ultimo_onalarmreceivegeneral")); } catch (NumberFormatException ignored) {}
        Long ahoraLong = new Date().getTime();
        if (ultimoAlarm == -1) {
            params.put("ultimo_alarm", "-1");
        } else {
            Long diff = ahoraLong - ultimoAlarm;
            // Whole minutes since the last alarm, truncated. For example, 150,000 ms gives 2.
            params.put("ultimo_alarm", String.valueOf(diff / 1000 / 60));
            params.put("evento_lat", preferencesStore.getComun(context, "evento_lat"));
            params.put("evento_lon", preferencesStore.getComun(context, "evento_lon"));
            params.put("evento_fecha_hora", preferencesStore.getComun(context, "evento_fecha_hora"));
            params.put("evento_tipo", preferencesStore.getComun(context, "evento_tipo"));
        }
        // The receipt time is stored before sendRequest is called, using the same instant that was
        // used for ultimo_alarm.
        preferencesStore.putComunLong(context, "ultimoSondeoRecibido", ahoraLong);
        sendRequest(context, idc, url, params, "responderSondeopl");
    }

    /** Group member deleted: update group state and show notification. */
    public void handleMemberRemoved(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt30 BAJA MIEMBRO RX:" + remoteMessage.getData().toString());
        // get(...).toString() throws NullPointerException if a key is absent, so rte, grupo,
        // miembroborrado and um must all be present in the payload.
        String rte = remoteMessage.getData().get("rte").toString();
        String grupo = remoteMessage.getData().get("grupo").toString();
        String miembroBorrado = remoteMessage.getData().get("miembroborrado").toString();
        String um = remoteMessage.getData().get("um").toString();

        GroupStore groupStore = new GroupStore();
        // The member is removed from the local group first. The notifications and the checks below
        // run against the updated membership.
        groupStore.removeMember(context, grupo, miembroBorrado, false);

        PreferencesStore preferencesStore = new PreferencesStore();
        // Stores the server's um value. The same key is written by handleMemberLeft and
        // handleAdminChanged.
        preferencesStore.putComun(context, "um", um);

        String name_member = preferencesStore.getUserName(context, miembroBorrado);
        showDefaultNotificationIfEnabled(context, name_member, context.getString(R.string.has_been_deleted_from_group));
        Long timestamp_Long = new Date().getTime();
        String timestamp = String.valueOf(timestamp_Long);
        showNewMemberNotification(context, name_member, context.getString(R.string.has_been_deleted_from_group), timestamp, grupo, miembroBorrado);

        // The group is dropped locally only when the sender is still listed in it and the removed
        // member is this user.
        if (groupStore.getMembers(context, grupo).contains(rte)) {
            if (UserPrefs.getInstance().getUserId(context).equalsIgnoreCase(miembroBorrado)) {
                groupStore.deleteGroup(context, grupo);
                String gruposString = groupStore.getGroupsString(context);
                // "error" from getGroupsString means no groups are left, so the group list and the
                // active group are cleared and listeners get an empty group id.
                if (gruposString.equalsIgnoreCase("error")) {
                    preferencesStore.putComun(context, "lg", "error");
                    preferencesStore.putComun(context, "grupoActivo", "error");
                    EventBus.getDefault().post(new StringPair("cambioGrupoActivo", ""));
                } else {
                    GroupStore groupStore2 = new GroupStore();
                    groupStore2.getGroupName(context, grupo);
                    groupStore2.deleteGroup(context, grupo);
                    String gruposRestantes = groupStore2.getGroupsString(context);
                    if (gruposRestantes.split(",").length == 0) {
                        groupStore2.setActiveGroup(context, "error");
                    } else {
                        // The first id in the comma-separated remaining list becomes active, and
                        // the whole list is stored as lg.
                        groupStore2.setActiveGroup(context, gruposRestantes.split(",")[0]);
                        preferencesStore.putComun(context, "lg", gruposRestantes);
                    }
                    EventBus.getDefault().post(new StringPair("cambioGrupoActivo", gruposString.split(",")[0]));
                    EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
                    EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", miembroBorrado));
                }
            }
        }
    }

    /** Event FCM ("300"/"310"/"110"/"120"/"130"/"210"): update event state and show notification. */
    public void handleRxMessage(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt300 LLEGA Mensaje RX:" + remoteMessage.getData().toString());
        String rte = remoteMessage.getData().get("rte").toString();
        String grupo = remoteMessage.getData().get("grupo").toString();
        // "tipo" selects the branch. Codes are compared as strings, ignoring case, and any other
        // code leaves state untouched.
        String situacion_Erronea_En_Data = remoteMessage.getData().get("tipo").toString();
        String valor1 = remoteMessage.getData().get("valor1").toString();
        String valor2 = remoteMessage.getData().get("valor2").toString();
        String valor3_Timestamp_Serv = remoteMessage.getData().get("valor3").toString();

        PreferencesStore preferencesStore = new PreferencesStore();
        Date d = new Date();
        // Local wall-clock time, used for the last-update and last-read marks. The event time
        // itself is the server's valor3.
        CharSequence s = DateFormat.format("yyyy-MM-dd HH:mm:ss", d.getTime());

        if (situacion_Erronea_En_Data.equalsIgnoreCase("300")) {
            // The event fields are stored per sender (rte) with the final flag false.
            preferencesStore.setEventoTipo(context, rte, "300", false);
            preferencesStore.setEventoFechaHora(context, rte, valor3_Timestamp_Serv, false);
            preferencesStore.setEventoLat(context, rte, valor1, false);
            preferencesStore.setEventoLon(context, rte, valor2, false);
            preferencesStore.setEventoUltimaActualizacion(context, rte, String.valueOf(s), false);
            preferencesStore.setEventoUltimaLectura(context, rte, String.valueOf(s), false);

            GroupStore groupStore = new GroupStore();
            // Only senders in the active group get a synthetic refresh built from the event.
            // handleRefreshResponse then processes it like a received refresh, with idp carrying
            // the server timestamp and lat/lon taken from valor1/valor2.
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
                aFCMsimulado.getData().put("sit", "8");
                handleRefreshResponse(context, aFCMsimulado);
            }

            if (situacion_Erronea_En_Data.equalsIgnoreCase("310")) {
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
            String nombreActivador = preferencesStore.getUserName(context, rte);
            Log.d("emobi.java", "FlujoPL xFCMplt300 alerta activada 300 Viaje completado->Estacionado " + nombreActivador);
            String subtitulo = nombreActivador + " " + context.getString(R.string.ended_a_trip);
            showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "fin_viaje");
            // Counts trip-end alerts in the common store.
            preferencesStore.addComunInt(context, "fin_viaje", 1);
            Long timestamp_Long = d.getTime();
            String timestamp = String.valueOf(timestamp_Long);
            showNewMemberNotification(context, subtitulo, "", timestamp, grupo, rte);
        }

        if (situacion_Erronea_En_Data.equalsIgnoreCase("110")) {
            GeofenceManager geofenceManager = new GeofenceManager();
            // The user is notified and the counter increased only when the fence's alert flag is
            // "si". Otherwise the event is just logged.
            String activa = geofenceManager.getAlertasHabilitadas(context, valor1);
            if (activa.equalsIgnoreCase("si")) {
                String nombreGeovalla = geofenceManager.getNombre(context, valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta valor1:" + valor1);
                Log.d("emobi.java", "FlujoPL xFCMplt300 alerta activada 110 ingreso geovalla " + nombreGeovalla);
                String nombreActivador = preferencesStore.getUserName(context, rte);
                String subtitulo = nombreActivador + " " + context.getString(R.string.entro_en) + " " + nombreGeovalla;
                showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "geovalla_ingreso");
                // respondSondeoPl reports this counter as geovalla_ingresoAIn.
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
                String nombreActivador = preferencesStore.getUserName(context, rte);
                String subtitulo = nombreActivador + " " + context.getString(R.string.se_estaciono_en) + " " + nombreGeovalla;
                showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "geovalla_estaciono");
                // respondSondeoPl reports this counter as geovalla_estacionoAIn.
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
                String nombreActivador = preferencesStore.getUserName(context, rte);
                String subtitulo = nombreActivador + " " + context.getString(R.string.salio_de) + " " + nombreGeovalla;
                showSplashNotificationIfEnabled(context, subtitulo, subtitulo, "geovalla_salio");
                // respondSondeoPl reports this counter as geovalla_salioAIn.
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
            // For code 210, valor2 carries the battery percentage shown in both notifications.
            showNewMemberNotification(context, context.getString(R.string.low_battery), valor2 + " % ", timestamp, grupo, rte);
            String nombreActivador = preferencesStore.getUserName(context, rte);
            showSplashNotificationIfEnabled(context, nombreActivador, context.getString(R.string.low_battery) + " " + valor2 + " % ", "bateria_baja");
            preferencesStore.addComunInt(context, "bateria_baja", 1);
        }
    }

    /**
     * Returns true and stamps the current time when the key was never set (-999) or when strictly
     * more than the interval has passed. A false result leaves the stamp untouched, so the
     * interval runs from the last true. The interval is compared with a millisecond difference, so
     * 60000 means one minute.
     */
    public Boolean isIntervalElapsed(Context context, String comunIntervalvar, Long Intervalinserconds) {
        PreferencesStore preferencesStore = new PreferencesStore();
        Long longintervalvar = preferencesStore.getComunLong(context, comunIntervalvar);
        Boolean Resp = false;
        Date d = new Date();
        if (longintervalvar == -999) {
            Resp = true;
            preferencesStore.putComunLong(context, comunIntervalvar, d.getTime());
        } else {
            // Elapsed must exceed the interval. Equal does not count.
            if (d.getTime() - longintervalvar > Intervalinserconds) {
                Resp = true;
                preferencesStore.putComunLong(context, comunIntervalvar, d.getTime());
            }
        }
        return Resp;
    }

    /** Member self-left the group: update group state and show notification. */
    public void handleMemberLeft(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt35 ABANDONA GRUPO RX:" + remoteMessage.getData().toString());
        String grupo = remoteMessage.getData().get("grupo").toString();
        String miembroqueabandona = remoteMessage.getData().get("miembroqueabandona").toString();
        String um = remoteMessage.getData().get("um").toString();

        GroupStore groupStore = new GroupStore();
        PreferencesStore preferencesStore = new PreferencesStore();
        // The name is looked up and the notifications are shown before the member is removed
        // locally. handleMemberRemoved does this the other way round.
        String name_member = preferencesStore.getUserName(context, miembroqueabandona);
        showDefaultNotificationIfEnabled(context, name_member, context.getString(R.string.has_been_deleted_from_group));
        Long timestamp_Long = new Date().getTime();
        String timestamp = String.valueOf(timestamp_Long);
        showNewMemberNotification(context, name_member, context.getString(R.string.has_been_deleted_from_group), timestamp, grupo, miembroqueabandona);

        groupStore.removeMember(context, grupo, miembroqueabandona, false);
        // Stores the server's um value, the same key as in the other membership handlers.
        preferencesStore.putComun(context, "um", um);
        // Tells listeners to redraw and which member changed, so screens holding that member can
        // update.
        EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
        EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", miembroqueabandona));
    }

    /** Group name changed: update local store and show notification. */
    public void handleGroupRenamed(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt40 CAMBIO NOMBRE GRUPO RX:" + remoteMessage.getData().toString());
        String grupo = remoteMessage.getData().get("grupo").toString();
        String nombre = remoteMessage.getData().get("nombre").toString();
        String ug = remoteMessage.getData().get("ug").toString();

        GroupStore groupStore = new GroupStore();
        // The old name is read before it is overwritten, so the notification can show old->new.
        String nombreviejo = groupStore.getGroupName(context, grupo);
        groupStore.setGroupName(context, grupo, nombre, false);

        PreferencesStore preferencesStore = new PreferencesStore();
        // Stores the server's ug value from the rename message.
        preferencesStore.putComun(context, "ug", ug);

        showDefaultNotificationIfEnabled(context, context.getString(R.string.Group_s_name_has_been_changed), nombreviejo + "->" + nombre);
        EventBus.getDefault().post(new StringPair("refrescarTodo", "nombreGrupo"));
        Long timestamp_Long = new Date().getTime();
        String timestamp = String.valueOf(timestamp_Long);
        showNewMemberNotification(context, context.getString(R.string.Group_s_name_has_been_changed), nombreviejo + "->" + nombre, timestamp, grupo, "");
    }

    /** Member admin status changed: update local list and show notification. */
    public void handleAdminChanged(Context context, RemoteMessage remoteMessage) {
        Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt50 CAMBIO ADMINISTRADOR RX:" + remoteMessage.getData().toString());
        PreferencesStore preferencesStore = new PreferencesStore();
        // These use get() without toString, so a missing key gives null rather than throwing here.
        // A null adminestado throws at the equalsIgnoreCase below.
        String grupo = remoteMessage.getData().get("grupo");
        String adminuid = remoteMessage.getData().get("adminuid");
        String adminestado = remoteMessage.getData().get("adminestado");
        String um = remoteMessage.getData().get("um");

        GroupStore groupStore = new GroupStore();
        // Only "0" (removed) and "1" (granted) are handled. Any other value changes nothing and
        // shows nothing.
        if (adminestado.equalsIgnoreCase("0")) {
            groupStore.removeAdmin(context, grupo, adminuid, false);
            // um is stored only when a handled state arrives.
            preferencesStore.putComun(context, "um", um);
            String name_admin = preferencesStore.getUserName(context, adminuid);
            showDefaultNotificationIfEnabled(context, name_admin, context.getString(R.string.is_not_admin));
            Long timestamp_Long = new Date().getTime();
            String timestamp = String.valueOf(timestamp_Long);
            showNewMemberNotification(context, context.getString(R.string.is_not_admin), "", timestamp, grupo, adminuid);
        }

        if (adminestado.equalsIgnoreCase("1")) {
            groupStore.addAdmin(context, grupo, adminuid, false);
            preferencesStore.putComun(context, "um", um);
            String name_admin = preferencesStore.getUserName(context, adminuid);
            showDefaultNotificationIfEnabled(context, name_admin, context.getString(R.string.Is_admin));
            Long timestamp_Long = new Date().getTime();
            String timestamp = String.valueOf(timestamp_Long);
            showNewMemberNotification(context, context.getString(R.string.Is_admin), "", timestamp, grupo, adminuid);
        }
    }

}
