package ar.com.garveto.emobi.locator.models;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import androidx.core.app.NotificationCompat;
import app.analytics.core.AnalyticsTracker;
import app.ui.popup.AlertPopup;
import ar.com.garveto.emobi.locator.OnAlarmReceiveGeneral;
import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.activities.MessagesActivity;
import ar.com.garveto.emobi.locator.activities.SplashActivity;
import com.safedk.android.utils.Logger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the API requests for groups, places, history and acknowledgements, and posts local
 * notifications and alarms. The base URL comes from the "url_base" preference and falls back to
 * the default host when that preference is not set.
 */
public class EmobiApiHelper
{

	/**
	 * Shows a notification for an incoming chat message. Unless the popup setting is "no", it also
	 * opens the messages screen first.
	 */
	public void notifyChatMessage( final Context context, final String idusr, final  String remitentecomun, final String tipomensaje, final String origen, final String message, final int size ) {

		PreferencesStore prefs = new PreferencesStore();

		// Any value other than "no", compared without case, opens the screen.
		if( !prefs.getComun(context, "configChatEmergente").equalsIgnoreCase("no")) {

					openMessagesActivity(context, idusr, remitentecomun);

		}

		if ( tipomensaje.equalsIgnoreCase("texto") ) {
			showChatNotificationIfEnabled(context, prefs.getContactName(context,origen),message,remitentecomun,origen);
		}
		else if ( tipomensaje.equalsIgnoreCase(context.getString(R.string.Photo)) ) {
			showChatNotificationIfEnabled(context, prefs.getContactName(context,origen), tipomensaje + " " +codePointToString(128247),remitentecomun,origen);
		}
		else if ( tipomensaje.equalsIgnoreCase(context.getString(R.string.Voice_message)) ) {
			// The type label is followed by a code point and the duration, taken from size, in
			// parentheses. The message body itself is not shown.
			showChatNotificationIfEnabled(context, prefs.getContactName(context,origen), tipomensaje + " " +codePointToString(127908) + " " + "(" + formatSeconds(size) + ")" ,remitentecomun,origen);
		}
		else {
			showChatNotificationIfEnabled(context, prefs.getContactName(context,origen),message,remitentecomun,origen);
		}

		Log.d("emobi.java", "FlujoPL xFCMplt200 DISPARO NOTIFICACION MessagesActivityActiva@SP:" +prefs.getComun(context, "MessagesActivityActiva") );


	}

	public void postPositionHistory( final Context context, final  String posiciones ) {

		Log.d("emobi.java", "FlujoPL PosThistorialposiciones");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/posthistorialposiciones";


		Map<String, String> params = new HashMap<String, String>();
		params.put("posiciones", posiciones);


		// The request tag and the tag given to the listener differ. Both strings are passed
		// through as they are.
		SendRequestwithListener(context, "0", urlpostgrupo, params , "PosThistorialposiciones",
				createLocationHistoryListener(context, "0", urlpostgrupo, params , "historialposiciones"));




	}


	public void fetchGroupsAndMembers( final Context context, final  String idsolicitante ) {

		Log.d("emobi.java", "FlujoPL leergruposymiembros()");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/leergruposymiembros";


		Map<String, String> params = new HashMap<String, String>();
		params.put("solicitante", idsolicitante);


		SendRequest(context, "0", urlpostgrupo, params , "leergruposymiembros");


	}



	/**
	 * Same endpoint and parameters as fetchGroupsAndMembers. This one attaches a listener that
	 * handles the response.
	 */
	public void fetchGroupsAndMembersWithResponse( final Context context, final  String idsolicitante ) {

		Log.d("emobi.java", "FlujoPL leergruposymiembrosRL ProcesaRRespuestaleergruposymiembros INICIO" );

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/leergruposymiembros";


		Map<String, String> params = new HashMap<String, String>();
		params.put("solicitante", idsolicitante);


		SendRequestwithListener(context, "0", urlpostgrupo, params, "leergruposymiembros", createGroupMembersListener(context, "0", urlpostgrupo, params , "leergruposymiembros"));


	}


	public void leaveGroup( final Context context, final  String idgrupo , final String idmb ) {

		Log.d("emobi.java", "FlujoPL abandonargrupo()");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/borrarmiembro";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idgrupo", idgrupo);
		params.put("miembroaborrar", idmb);


		SendRequest(context, "0", urlpostgrupo, params , "borrarmiembro");


	}

	public void showAlertPopup( final Context context, final Activity activity, final String message, final View.OnClickListener listener ) {

		AlertPopup.Builder builder = AlertPopup.builder();
		builder.setBackgroundColor(Color.parseColor("#ffffff"));
		builder.setMessageTextSize(11.0F);
		builder.setMessageTextColor(Color.parseColor("#000000"));
		builder.setMessageTextStyle(1);
		builder.setMessage(message);
		// Longer messages are cut to five lines.
		builder.setMessageMaxLines(5);
		builder.enableButton();
		builder.setButtonText(context.getString(R.string.ok));
		builder.setButtonTextColor(Color.parseColor("#ed0909"));
		builder.setButtonTextSize(11.0F);
		builder.setButtonTextStyle(1);
		builder.setButtonClickListener(listener);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setActivity(activity);
		builder.setAnimationType(0);
		builder.build().show();

	}

	public void postPlaceCreate( final Context context, final  String idlugar, final  String nombre, final  String idgrupo, final String latitud, final String longitud, final String radio, final String alertas ) {

		Log.d("emobi.java", "FlujoPL PosTlugarcreate() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/postlugarcreate";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idlugar", idlugar);
		params.put("nombre", nombre);
		params.put("grupo", idgrupo);
		params.put("lat", latitud);
		params.put("lng", longitud);
		params.put("radio", radio);
		params.put("alertas", alertas);


		SendRequest(context, "0", urlpostgrupo, params , "PosTlugarcreate");


	}

	public void postPlaceUpdate( final Context context, final  String idlugar, final  String nombre, final  String idgrupo, final String latitud, final String longitud, final String radio, final String alertas ) {

		Log.d("emobi.java", "FlujoPL PosTlugarupdate() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/postlugarupdate";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idlugar", idlugar);
		params.put("nombre", nombre);
		params.put("grupo", idgrupo);
		params.put("lat", latitud);
		params.put("lng", longitud);
		params.put("radio", radio);
		params.put("alertas", alertas);


		SendRequest(context, "0", urlpostgrupo, params , "PosTlugarupdate");


	}

	public void postPlaceDelete( final Context context, final  String idlugar ) {

		Log.d("emobi.java", "FlujoPL PosTlugardelete() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/postlugardelete";


		Map<String, String> params = new HashMap<String, String>();
		params.put("idlugar", idlugar);


		SendRequest(context, "0", urlpostgrupo, params , "PosTlugardelete");


	}

	public void postHistoryDownload( final Context context, final  String idusr , final String idhist , final String idgrupo ) {

		Log.d("emobi.java", "FlujoPL PosThitorialBajar() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/posthistorialbajar";


		String iddia=idhist;

		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		// idhist is sent under the key "iddia".
		params.put("useridh", idusr);
		params.put("iddia", iddia);


		SendRequest(context, "0", urlpostgrupo, params , "PosThitorialBajar");


	}


	public void postMessageAck( final Context context, final  String hashsala, final  String idhs , final  String t ) {

		Log.d("emobi.java", "FlujoPL PosT ack mensaje() <-");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/ackmensaje";


		Map<String, String> params = new HashMap<String, String>();
		params.put("sala", hashsala);
		params.put("t", t);
		params.put("idmensaje", idhs);


		SendRequest(context, "0" , urlpostgrupo, params , "ackmensaje");


	}

	public void postGroupRefreshAck( final Context context, final  String idgrupo, final  String idrefresco , final String csvfaltantes ) {

		Log.d("emobi.java", "FlujoPL PosT ack refrescoGrupo() <-");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/ackrefrescogrupo";


		// The missing-ids CSV goes under "t" and the refresh id under "idp".
		// postGroupRefreshFinished sends the same CSV under "csvfaltantes".
		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("t", csvfaltantes);
		params.put("idp", idrefresco);


		SendRequest(context, "0" , urlpostgrupo, params , "ackrefrescogrupo");


	}

	public void postGroupRefreshFinished( final Context context, final  String idgrupo, final  String idproceso , final String csvfaltantes ) {

		Log.d("emobi.java", "FlujoPL PosTfinRefrescoGrupo() -> idGrupo:" + idgrupo + " idProceso:" + idproceso  + " csvfaltantes:" + csvfaltantes );

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlposfin = urlbase + "/api/v3/postfinrefresco";


		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("csvfaltantes", csvfaltantes);
		params.put("idp", idproceso);


		SendRequest(context, "0" , urlposfin, params , "finrefrescogrupo");


	}

	public void postGroupEvent( final Context context, final String idgrupo, final String t, final String descripcion, final String idusr, final String latlng, final String valor3 ) {

		Log.d("emobi.java", "FlujoPL posteventogrupo() ->");

		PreferencesStore prefs = new PreferencesStore();

		String urlbase = prefs.getComunOrDefault(context, "url_base", "https://locator-api.example");
		String urlpostgrupo = urlbase + "/api/v3/posteventogrupo";


		// Positional mapping: t is sent as "tcsv", descripcion as "tipo", idusr as "valor1",
		// latlng as "valor2".
		Map<String, String> params = new HashMap<String, String>();
		params.put("grupo", idgrupo);
		params.put("tcsv", t);
		params.put("tipo", descripcion);
		params.put("valor1", idusr);
		params.put("valor2", latlng);
		params.put("valor3", valor3);


		SendRequest(context, "0", urlpostgrupo, params , "posteventogrupo");


	}



	public void scheduleGeneralAlarm( final Context context ) {

		PreferencesStore prefs = new PreferencesStore();

		// the stored timestamp is only validated, its value is not used
		String seg = prefs.getComun( context ,"ultimo_onalarmreceivegeneral" );
		try {
			long segatras = Long.parseLong(seg);
		}
		catch( NumberFormatException nfe ) {}

		Date dateahora = new Date();
		long longahora = dateahora.getTime();

		// The current time is stored before the alarm is scheduled, so the key always holds the
		// time of the latest call.
		prefs.putComun( context, "ultimo_onalarmreceivegeneral", String.valueOf(longahora) );


		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, OnAlarmReceiveGeneral.class);
		// Request code 0 with no flags gives the same PendingIntent on every call, so AlarmManager
		// replaces any alarm still pending instead of adding a second one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);


		Log.d("emobi.java", "FlujoPL LocatorPL->emobi MonitoreoLoc AlarmManager OnAlarmReceiveGeneral disparo");



		Long tminutos=1L;


		Log.d("emobi.java", "FlujoPL LocatorPL->emobi [ PosOK T ]--------> lanzarAlarmGeneral( Próx OnAlarmReceive en " + tminutos + " minutos" );


		// 1 minute * 60 * 1000 = 60000 ms after the current time. This is a one-shot alarm, not a
		// repeating one.
		Long trepeticionmili = tminutos * 60 * 1000;

		// From API 19, set() may be batched and delayed by the system, so setExact is used there
		// to keep the one-minute spacing.
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + trepeticionmili,
					alarmIntent);
		} else
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + trepeticionmili,
					alarmIntent);
		}

	}


	public void showSplashNotification( final Context context, final String titulo , final String descripcion , final String tipopl) {

		Intent intent;

		intent = new Intent(context, SplashActivity.class);

		intent.putExtra("tipopl", tipopl);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// FLAG_ONE_SHOT: this intent can be sent only once.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

		// artificial backstack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        PendingIntent nPendingIntent =  stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			Log.d("emobi.java", "noti8 Es A8 " );

			String NOTIFICATION_CHANNEL_ID = "eMobi";

            // If the "eMobi" channel already exists, this call only updates its name. Importance,
            // lights and vibration keep the values from when the channel was first created, so
            // changing them here has no effect on existing installs.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "eMobi", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNotificationManager.createNotificationChannel(notificationChannel);

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // setLights applies only before Android O. From O on, the channel's light and sound
            // settings are used.
            NotificationCompat.Builder	mBuilder =
                    new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(titulo)
                            .setContentText(descripcion)
                            .setAutoCancel(false)
                            .setLights(0xFFFF00FF, 500, 500) // 500 es ms
                            .setSound(soundUri)
                            .setContentIntent(pIntent)
                    ;

                Date d = new Date();
                // The cast keeps only the low 32 bits of the millisecond time, so the id can be
                // negative. Each call gets a different id, so splash notifications stack instead
                // of replacing each other.
                int diijki = (int) d.getTime();

                // This overrides the one-shot pIntent set on the builder above, so on Android O
                // and later a tap opens SplashActivity through the task stack intent.
                mBuilder.setContentIntent(nPendingIntent);
                mNotificationManager.notify( diijki, mBuilder.build() );

				Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );


		}
		else{

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(context).
							setSmallIcon(R.mipmap.ic_launcher).
							setContentTitle(titulo).
							setContentText(descripcion).
							setAutoCancel(false).
							setLights(0xFFFF00FF, 500, 500).setSound(soundUri)
							.setContentIntent(pIntent)
					;

			int n = (int) new Date().getTime();
			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


			notificationManager.notify(n, notificationBuilder.build());

			Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );

		}

	}

	public void showSplashNotificationIfEnabled( final Context context, final  String titulo , final  String descripcion , final String tipopl) {

		PreferencesStore prefs = new PreferencesStore();

		// Notifications are shown for any setting value except "no", compared without case.
		if(!prefs.getComun( context, "configNotificacionesHabilitadasGeneral").equalsIgnoreCase("no")) {

			showSplashNotification(context, titulo, descripcion , tipopl);

		}

	}

	public void showDefaultNotificationIfEnabled( final Context context, final  String titulo , final  String descripcion ) {

		PreferencesStore prefs = new PreferencesStore();

		// Same gate as showSplashNotificationIfEnabled. The "na" type is passed on to
		// SplashActivity as the "tipopl" extra.
		if(!prefs.getComun( context, "configNotificacionesHabilitadasGeneral").equalsIgnoreCase("no")) {

			showSplashNotification(context, titulo, descripcion , "na");

		}

	}


	public void showChatNotification( final Context context, final String titulo, final String text, final String hashsala, final String idusrrem ) {


		AnalyticsTracker.getInstance().logEvent("Tap_notificacion_chat");


		Intent intent2;

		intent2 = new Intent( context, MessagesActivity.class);

		intent2.putExtra("sala", hashsala);
		intent2.putExtra("rte", idusrrem);

		intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_ONE_SHOT);

		// artificial backstack
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(intent2);

		// Request code 0 and the same target activity make this PendingIntent shared across calls.
		// FLAG_UPDATE_CURRENT replaces its "sala" and "rte" extras with the values from this call.
		PendingIntent nPendingIntent = stackBuilder.getPendingIntent(
				0, PendingIntent.FLAG_UPDATE_CURRENT);


		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			Log.d("emobi.java", "noti8 Es A8 " );

			String NOTIFICATION_CHANNEL_ID = "eMobi";

			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "eMobi", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mNotificationManager.createNotificationChannel(notificationChannel);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			MessageStore messageStore  = new MessageStore();

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			// The id comes from the room, so a new message in the same room replaces that room's
			// notification instead of adding another.
			int notificationId =messageStore.getNotificationId(context, hashsala);

			String nombre = messageStore.getRoomMemberNames(context, hashsala);

			inboxStyle.setBigContentTitle(nombre);

			ArrayList<String> array = new ArrayList<String>();

			// Every unread message of the room becomes one line of the expanded inbox view.
			array =messageStore.readUnreadMessagesCsv(context, hashsala);

			for (int i = 0; i < array.size(); i++) {

				inboxStyle.addLine(array.get(i));

			}

			NotificationCompat.Builder	mBuilder =
					new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(titulo)
							.setContentText(text)
							.setAutoCancel(false)
							.setLights(0xFFFF00FF, 500, 500) // 500 es ms
							.setSound(soundUri)
							.setStyle(inboxStyle)

							.setContentIntent(pIntent)
					;



			// As in showSplashNotification, the task stack intent replaces the one-shot pIntent on
			// Android O and later. Before O, pIntent stays the content intent.
			mBuilder.setContentIntent(nPendingIntent);
			mNotificationManager.notify( notificationId, mBuilder.build() );




			Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );

		}
		else{

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			MessageStore messageStore = new MessageStore();

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			int notificationId =messageStore.getNotificationId(context, hashsala );

			String nombre = messageStore.getRoomMemberNames(context, hashsala);

			inboxStyle.setBigContentTitle(nombre);

			ArrayList<String> array = new ArrayList<String>();

			array =messageStore.readUnreadMessagesCsv(context, hashsala);

			for (int i = 0; i < array.size(); i++) {

				inboxStyle.addLine(array.get(i));

			}




			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(context)
							.setSmallIcon( R.mipmap.ic_launcher )
							.setContentTitle( titulo )
							.setContentText( text )
							.setAutoCancel( false )
							.setLights(0xFFFF00FF, 500, 500)
							.setSound(soundUri)
							.setStyle(inboxStyle)
					;

			notificationBuilder
					.setContentIntent(pIntent);

			Date mdate = new Date ();

			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager.notify(notificationId, notificationBuilder.build());



			Log.d("emobi.java", "noti8 sendNotification( NOTIFICO!!!" );

		}

	}

	public void showChatNotificationIfEnabled( final Context context, final String titulo, final String text, final String hashsala, final String idusrrem ) {

		PreferencesStore prefs = new PreferencesStore();

		// Same global notification switch as the splash variants.
		if(!prefs.getComun( context, "configNotificacionesHabilitadasGeneral").equalsIgnoreCase("no")) {

			showChatNotification(context , titulo, text, hashsala, idusrrem);

		}

	}

	public static void startActivitySafely(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored instead of being passed to startActivity.
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
