package ar.com.garveto.emobi.locator.models;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import ar.com.garveto.emobi.locator.LocationUpdatesService3PL;
import ar.com.garveto.emobi.locator.OnAlarmReceive24;
import ar.com.garveto.emobi.locator.R;
import com.android.volley.Response;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import org.greenrobot.eventbus.EventBus;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EmobiApiHelper {

	// ========================================================================
	// FCM Message Handler: xFCMplt555 — Sondeo
	// ========================================================================
	public void handleSondeo(Context baseContext, RemoteMessage baseRemoteMessage) {
		Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt555 LLEGA SONDEO->" + baseRemoteMessage.getData().toString());

		if (baseRemoteMessage.getData().get("msgt") != null) {
			showSplashNotification(baseContext, baseRemoteMessage.getData().get("msgt"), baseRemoteMessage.getData().get("msgb"), "sondeo");
		}
		postSondeoResponse(baseContext, baseRemoteMessage.getData().get("idc").toString());
	}


	// ========================================================================
	// FCM Message Handler: xFCMplt60 — Refresh Request
	// ========================================================================
	public void handleRefreshRequest(Context baseContext, RemoteMessage baseRemoteMessage) {
		Intent serviceIntent;
		int versionSDK;
		Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt60 LLEGA PEDIDO REFRESCO RX:" + baseRemoteMessage.getData().toString());
		PreferencesStore preferencesStore = new PreferencesStore();
		Date currentDate = new Date();
		preferencesStore.putComun(baseContext, "ultimoPedidoRefrescoRx", new SimpleDateFormat("yyyy-MM-dd").format(currentDate));
		String msgGruId = baseRemoteMessage.getData().get("grupo").toString();
		String msgRteId = baseRemoteMessage.getData().get("idp").toString();
		String msgPrimAdmId = baseRemoteMessage.getData().get("rte").toString();
		Log.d("emobi.java", "FlujoPL xFCMplt60 Ingreso de pedido refresco grupo rte:" + msgPrimAdmId);
		GroupStore groupStore = new GroupStore();
		String listGruIds = groupStore.listGroups(baseContext);
		String gruIds = baseRemoteMessage.getData().get("grupo").toString();
		if (listGruIds.contains(gruIds)) {
			Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt60 CodigoPersonal GRUPO EXISTE");
		} else if (preferencesStore.getComun(baseContext, "Bloqueo_grupo_" + gruIds).equalsIgnoreCase("error")) {
			Log.d("emobi.java", "FlujoPL xFCMplt xFCMplt60 CodigoPersonal GRUPO NO EXISTE BAJO TODO DESDE BD");
			preferencesStore.putComun(baseContext, "Bloqueo_grupo_" + gruIds, "si");
			fetchGroupsAndMembers(baseContext, "pedidorefrescoGrupoDesconocido");
		}
		String listCiticos = groupStore.getMembers(baseContext, msgGruId);
		if (listCiticos.contains(msgPrimAdmId)) {
			Log.d("emobi.java", "FlujoPL xFCMplt60 token rte:" + preferencesStore.getTokenFCM(baseContext, msgPrimAdmId));
			sendRefreshResponse(baseContext, msgGruId, msgRteId, preferencesStore.getTokenFCM(baseContext, msgPrimAdmId));
			SharedPreferences counterPreferences = baseContext.getSharedPreferences("LOCATOR", 0);
			int refrescosIn = counterPreferences.getInt("refrescosin", 0);
			refrescosIn++;
			SharedPreferences.Editor prefEditor = counterPreferences.edit();
			prefEditor.putInt("refrescosin", refrescosIn);
			prefEditor.commit();
			Boolean api23yIdle = false;
			int sdk = Build.VERSION.SDK_INT;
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
				long wakeUpTime = (System.currentTimeMillis() + 1000);

				//Determino cuál es el método adecuado según la versión de SO
				if (versionSDK >= Build.VERSION_CODES.LOLLIPOP) {       //saco alarma de alarmclock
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
			if (groupStore.getSharesLocation(baseContext, msgGruId).equalsIgnoreCase("no") || preferencesStore.getComun(baseContext, "configCompartirUbicacionGeneral").equalsIgnoreCase("no")) {
				//no comparte
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx NO COMPARTE UBICACION");
				sendRefreshResponse(baseContext, msgPrimAdmId, msgGruId, msgRteId, preferencesStore.getTokenFCM(baseContext, msgPrimAdmId), null, "999", "1");
			} else {  //compartir ubicacion es SI
				Log.d("emobi.java", "FlujoPL xFCMplt60 xccx COMPARTE UBICACION GENERAL Y GRUPO");
				if (!checkLocationPermission(baseContext)) {
					sendRefreshResponse(baseContext, msgPrimAdmId, msgGruId, msgRteId, preferencesStore.getTokenFCM(baseContext, msgPrimAdmId), null, "999", "2");

				} else { //si hay permiso
					serviceIntent = new Intent(baseContext, LocationUpdatesService3PL.class);
					serviceIntent.putExtra("rte", msgPrimAdmId);
					serviceIntent.putExtra("idp", msgRteId);
					serviceIntent.putExtra("grupo", msgGruId);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						baseContext.startForegroundService(serviceIntent);
					} else {
						baseContext.startService(serviceIntent);
					}
				} // endif tiene permisos
			}
		} else {
			Log.d("emobi.java", "FlujoPL xFCMplt60 Ingreso de pedido refresco grupo rte DESCONOCIDO:" + msgPrimAdmId);
			if (preferencesStore.getComun(baseContext, "desconocido_" + msgPrimAdmId).equalsIgnoreCase("error")) {
				fetchGroupsAndMembers(baseContext, "xFCMplt60");
				preferencesStore.putComun(baseContext, "desconocido_" + msgPrimAdmId, "positivo");
			}
		} // endif lista grupo
	}

	// Marca como desinstalada la app de los miembros cuyo token figura en la lista recibida
	public void handleAppUninstalled(Context baseContext, String listApps) {
		int cnt;
		String line;
		if (!listApps.equalsIgnoreCase("")) {
			PreferencesStore preferencesStore = new PreferencesStore();
			line = preferencesStore.listUserIds(baseContext);
			for (cnt = 0; cnt < line.split(",").length; cnt++) {     //recorro cada miembro de la lista de usuarios
				if (listApps.contains(preferencesStore.getTokenFCM(baseContext, line.split(",")[cnt]))) {
					if (!preferencesStore.getTokenFCM(baseContext, line.split(",")[cnt]).equalsIgnoreCase("mal") && !preferencesStore.getTokenFCM(baseContext, line.split(",")[cnt]).equalsIgnoreCase("error")) {
						Log.d("emobi.java", "FlujoPL xFCMplt20 tokens MAL escribo token=mal en uid:" + line.split(",")[cnt]);
						EventBus.getDefault().post(new StringPair("accionTokensMal_usuario_en_300", line.split(",")[cnt]));
						preferencesStore.setEstadoToken(baseContext, line.split(",")[cnt], "mal", false);
						preferencesStore.setTokenFCM(baseContext, line.split(",")[cnt], "mal", false);
						showSplashNotificationIfEnabled(baseContext, preferencesStore.getUserName(baseContext, line.split(",")[cnt]), baseContext.getString(R.string.app_uninstalled), "app_desinstalada");
						GroupStore groupStore = new GroupStore();
						String grupos = groupStore.listGroups(baseContext);
						String op = String.valueOf(new Date().getTime());
						for (int idg = 0; idg < grupos.split(",").length; idg++) {
							String grupoActual = grupos.split(",")[idg];
							if (groupStore.getMembers(baseContext, grupoActual).contains(line.split(",")[cnt])) {
								showNewMemberNotification(baseContext, preferencesStore.getUserName(baseContext, line.split(",")[cnt]), baseContext.getString(R.string.app_uninstalled), op, grupoActual, line.split(",")[cnt]);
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
		String msgRteId = baseRemoteMessage.getData().get("idp").toString();
		String msgRteId1 = baseRemoteMessage.getData().get("rte").toString();
		// bat, lat, lon y acu deben venir en el mensaje
		baseRemoteMessage.getData().get("bat").toString();
		baseRemoteMessage.getData().get("lat").toString();
		baseRemoteMessage.getData().get("lon").toString();
		baseRemoteMessage.getData().get("acu").toString();
		String msgRteId4 = baseRemoteMessage.getData().get("sit").toString();
		PreferencesStore preferencesStore = new PreferencesStore();
		String preferenceRteName = preferencesStore.getUserName(baseContext, msgRteId1);
		Log.d("emobi.java", " DebugRefresco FlujoPL porfi xFCMplt xFCMplt80 LLEGA RESPUESTA REFRESCO nombre:" + preferenceRteName + " idp:" + msgRteId + " RX:" + baseRemoteMessage.getData().toString());
		GroupStore groupStore = new GroupStore();
		String rteIds = groupStore.getMembers(baseContext, msgGruId);
		if (rteIds.contains(msgRteId1)) { //el remitente pertenece al grupo
			Log.d("emobi.java", "DebugRefresco FlujoPL xFCMplt80 respuesta de refresco envío eventbus 80 idp:" + msgRteId);
			String assetCompuesto = baseRemoteMessage.getData().get("rte");
			String assetMiembro = baseRemoteMessage.getData().get("idp");
			preferencesStore.setIdRefresco(baseContext, assetCompuesto, assetMiembro, false);
			preferencesStore.setIdpestado(baseContext, msgRteId1, msgRteId, false);
			if (msgRteId4.equalsIgnoreCase("0")) {		//sin situación anómala
				preferencesStore.setLng(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("lon")), false);
				preferencesStore.setLat(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("lat")), false);
				preferencesStore.setAcu(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("acu")), false);
				preferencesStore.setBateria(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("bat")), false);
				preferencesStore.setDatePosition(baseContext, String.valueOf(baseRemoteMessage.getData().get("rte")), String.valueOf(baseRemoteMessage.getData().get("idp")), false);
				preferencesStore.setEstado(baseContext, msgRteId1, "200", false);
				preferencesStore.setSituacion(baseContext, msgRteId1, "0", false);
				PositionTracker positionHelper = new PositionTracker();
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

			EventBus.getDefault().post(new FcmMessage("80", "", baseRemoteMessage));
			SharedPreferences preferences = baseContext.getSharedPreferences("LOCATOR", 0);
			Boolean fondo = preferences.getBoolean("background", false);
			if (fondo) {
				String AutorizoReward = preferencesStore.getComun(baseContext, "AutorizoRewardRewarded");
				String AutorizoInterstitial = preferencesStore.getComun(baseContext, "AutorizoRewardInterstitial");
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

		PreferencesStore preferencesStore = new PreferencesStore();

		String stringUid = baseRemoteMessage.getData().get("uid").toString();
		Log.d("emobi.java", "FlujoPL xFCMplt90 nuevo tokenFCM uid->" + stringUid);

		preferencesStore.setTokenFCM(baseContext, stringUid, baseRemoteMessage.getData().get("tn").toString(), false);
		preferencesStore.putComun(baseContext, "utfcm", baseRemoteMessage.getData().get("utfcm").toString());
		EventBus.getDefault().post(new StringPair("operacionConMiembroRealizadaLocalmente", stringUid));
	}
}
