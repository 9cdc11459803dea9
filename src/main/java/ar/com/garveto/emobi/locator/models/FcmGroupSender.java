/*
 * Sends a chat payload to the group's FCM tokens through the server. It lists the group tokens,
 * reads idproceso from the JSON payload for progress reports, and then requests a fresh Firebase
 * id token. TokenCompleteListener receives that token and queues the POST, whose reply
 * SendResponseListener or SendErrorListener handles.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;

/**
 * Envía notificaciones FCM con datos del chat a todos los dispositivos del grupo.
 */
public class FcmGroupSender {

    public void sendToGroup(Context context, String data) {
        FcmTokenManager2 tokenManager = new FcmTokenManager2();

        Log.d("FCMchat", " GestionTokenFCM LLAMO desde FCMchat->EnviarFCMs a listarTokensGrupo");
        String tokens = tokenManager.listGroupTokens(context, Boolean.FALSE);

        // A token list equal to "error" in any case ends the send with no event or log. So does a
        // missing signed-in user, below.
        if (!tokens.equalsIgnoreCase("error")) {
            Log.d("MILOG", "midata->" + data);
            String idProceso = "";
            // idProceso stays empty when data is not JSON or lacks idproceso, because every
            // Throwable is swallowed.
            try {
                JSONObject jsonObj = new JSONObject(data);
                idProceso = jsonObj.getString("idproceso");
                Log.d("FCMchat", jsonObj.toString());
            } catch (Throwable t) {
            }

            Log.d("MILOG", "idProceso->" + idProceso);
            RequestQueue requestQueue = FcmSender.getRequestQueue(context);
            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
            com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                user.getIdToken(true)
                        .addOnCompleteListener(new TokenCompleteListener(this, idProceso, context, tokens, data, requestQueue));
            }
        }
    }

}
