// Stand-in for FCM's FirebaseMessagingService: a Service that turns the FCM intents it is started with into the callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    /**
     * The extra "message_type" picks the callback: absent or "gcm" a received message (the extras
     * are the message), "deleted_messages", "send_event" and "send_error" (with "google.message_id"
     * and "error").
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String type = extras.getString("message_type");
        String msgId = extras.getString("google.message_id");
        if (type == null || "gcm".equals(type)) {
            onMessageReceived(new RemoteMessage(extras));
        } else if ("deleted_messages".equals(type)) {
            onDeletedMessages();
        } else if ("send_event".equals(type)) {
            onMessageSent(msgId);
        } else if ("send_error".equals(type)) {
            onSendError(msgId, new Exception(extras.getString("error")));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
