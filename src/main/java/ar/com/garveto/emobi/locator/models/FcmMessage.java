package ar.com.garveto.emobi.locator.models;

import com.google.firebase.messaging.RemoteMessage;

/**
 * EventBus event that hands a received FCM message to the screens: type is the message's plt code
 * ("70" refresh ack, "80" refresh response), value a short payload, and token the RemoteMessage
 * itself, whose getData() the subscriber reads.
 */
public class FcmMessage {

    public final String type;
    public final String value;
    public final RemoteMessage token;

    public FcmMessage(String type, String value, RemoteMessage token) {
        this.type = type;
        this.value = value;
        this.token = token;
    }
}
