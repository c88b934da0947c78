/*
 * Turns Firebase Cloud Messaging callbacks into string maps for
 * XmppServiceHandler.handleGcmMessage, starting the background service through ServiceStarter
 * before each forward. A received message passes its data payload on, and when it has a
 * notification the body and sender metadata are added under short keys. A send confirmation
 * becomes a small receipt map. Deleted messages and send errors are only logged.
 */
package com.welvelix.client.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingServiceIntegration extends FirebaseMessagingService {
    private static final String TAG = FirebaseMessagingServiceIntegration.class.getName ();

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData ();
        RemoteMessage.Notification notification = remoteMessage.getNotification ();
        boolean wrongMessage = false;
        // Only a message with neither a notification nor a data map is treated as invalid: its
        // contents are logged and nothing is forwarded.
        if (notification == null && data == null) {
            logMessage (remoteMessage);
            Logger.assertTrue (false, "FIXME:: Invalid cloud message received");
            wrongMessage = true;
        }
        if (!wrongMessage) {
            ServiceStarter.startServiceAndAwaitReply (getApplicationContext ());
            String message;
            // A notification-only message gets an empty map so that the keys below can still be
            // added.
            if (data == null) {
                data = new HashMap<> ();
            }
            if (notification != null) {
                // The body starts as the notification body and is replaced only if a SUN_0 field
                // exists. For example SUN_0 = "ab", SUN_1 = "cd" and no SUN_2 give "abcd", while a
                // missing SUN_1 stops the join after SUN_0.
                message = notification.getBody ();
                // The body may be split over the numbered "SUN_" data fields
                for (int i = 0; data.containsKey ("SUN_" + i); i++) {
                    if (i == 0) {
                        message = "";
                    }
                    message += data.get ("SUN_" + i);
                }
                Logger.assertTrue (message != null, "FIXME:: Notification body NULL very unlikely");
                // These puts overwrite any data fields with the same keys; MTS holds the send time
                // in milliseconds as a decimal string.
                data.put ("MB", message);
                data.put ("cfr", remoteMessage.getFrom ());
                data.put ("MTS", String.valueOf (remoteMessage.getSentTime ()));
                data.put ("mid", remoteMessage.getMessageId ());
            }
            XmppServiceHandler.getInstance ().handleGcmMessage (data);
        }
    }

    @Override
    public void onDeletedMessages () {
        Logger.logWarning (TAG + "Some of messages are deleted by FCM due to this device being offline for long time");
    }

    @Override
    public void onMessageSent (String msgId) {
        ServiceStarter.startServiceAndAwaitReply (getApplicationContext ());
        Map<String, String> data = new HashMap<> ();
        // A receipt map carries only two keys: the marker under "sdr" and the sent message's id
        // under "mid".
        data.put ("sdr", "FCM_FIELD_CUSTOM_SERVER_RECEIPT");
        data.put ("mid", msgId);
        XmppServiceHandler.getInstance ().handleGcmMessage (data);
    }

    @Override
    public void onSendError (String msgId, Exception exception) {
        Logger.logWarning (TAG + "Message failed to deliver via FCM ID = " + msgId);
        Logger.logException (exception);
    }

    public void logMessage (RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification ();
        Map<String, String> data = remoteMessage.getData ();
        if (notification != null) {
            Logger.logWarning (TAG + "Tag = " + notification.getTag () + " Title = " + notification.getTitle () + " Body = " + notification.getBody ());
        }
        if (data != null) {
            for (Map.Entry<String, String> entry : data.entrySet ()) {
                Logger.logWarning ("Data Entry Key = " + entry.getKey () + " Value = " + entry.getValue ());
            }
        }
    }
}
