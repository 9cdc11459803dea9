// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging): one push. getData()
// returns the single mutable map the message keeps. Besides the Builder (upstream messages), the FCM
// host side makes a received data message with new RemoteMessage(map): a "from" entry names the sender,
// "google.message_id" the id, all other entries are the data.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final String from;
    private final String to;
    private final String messageId;

    /** A received data message (data-only pushes carry no notification part). */
    public RemoteMessage(Map<String, String> received) {
        this.data = new HashMap<>(received);
        this.from = data.remove("from");
        this.messageId = data.remove("google.message_id");
        this.to = null;
    }

    private RemoteMessage(String to, String messageId, Map<String, String> data) {
        this.to = to;
        this.messageId = messageId;
        this.data = data;
        this.from = null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    /** Only special pushes (deleted_messages, send_event, send_error) have a type; data messages have none. */
    public String getMessageType() {
        return null;
    }

    /** Collapsible pushes are not sent by this app's server. */
    public String getCollapseKey() {
        return null;
    }

    /** Data-only pushes carry no notification part. */
    public Notification getNotification() {
        return null;
    }

    /** The notification part of a push (title and body shown by the system tray). */
    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    /** Builds an upstream message to the given address. */
    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();
        private String messageId;

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, messageId, new HashMap<>(data));
        }
    }
}
