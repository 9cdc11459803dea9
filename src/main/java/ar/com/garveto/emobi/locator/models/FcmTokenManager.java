package ar.com.garveto.emobi.locator.models;

import android.content.Context;

/**
 * The FCM sends under the names LocationUpdatesService3, RequestDetailActivity and
 * FcmTokenManager2 call: to the whole group through FcmGroupSender, to one device token through
 * FcmSender. Token bookkeeping itself is FcmTokenManager2.
 */
public class FcmTokenManager {

    public void sendToGroup(Context context, String data) {
        new FcmGroupSender().sendToGroup(context, data);
    }

    public void sendToUser(Context context, String tokenFCM, String data) {
        new FcmSender().send(context, tokenFCM, data);
    }

    public void send(Context context, String tokenFCM, String data) {
        new FcmSender().send(context, tokenFCM, data);
    }
}
