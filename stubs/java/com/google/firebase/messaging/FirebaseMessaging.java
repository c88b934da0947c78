// Stand-in for FCM's FirebaseMessaging: upstream messages are kept in order (nothing is sent), read back with getSentMessages().
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final List<RemoteMessage> sent = new ArrayList<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void send(RemoteMessage message) {
        if (message.getTo() == null || message.getTo().isEmpty()) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        sent.add(message);
    }

    /** Stand-in only: the messages handed to send(), oldest first. */
    public synchronized List<RemoteMessage> getSentMessages() {
        return new ArrayList<>(sent);
    }
}
