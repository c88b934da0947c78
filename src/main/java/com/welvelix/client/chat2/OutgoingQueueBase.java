/*
 * Gates a check for pending outgoing messages. The background flag and the uploader list share the
 * uploaders lock, which setBackground and checkOutgoingQueue both hold. When the service is not in
 * background mode, no uploader is listed, no outgoing queue is flagged and the app itself is
 * backgrounded, callbacks.setStatus(true, 60000) is called.
 */
package com.welvelix.client.chat2;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.obderia.ProfilePicUploader;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;

import java.util.Vector;

public class OutgoingQueueBase extends ModuleThreadBase {
    private Vector<ProfilePicUploader> uploaders = new Vector<>();

    private boolean outgoingQueue = false;

    protected void setBackground(boolean inBackground) {
        synchronized (uploaders) {
            background = inBackground;
        }
    }

    private boolean background = false;

    protected void checkOutgoingQueue() {
        synchronized (uploaders) {
            // All three conditions must hold before the app's own background state is checked, and
            // the lock is held throughout.
            if (!background && uploaders.isEmpty() && !outgoingQueue) {
                if (callbacks.isAppInBackground()) {
                    Logger.logError(" XMPP:: App is in background came online to check for outgoing pending messages");
                    callbacks.setStatus(true, 60000);
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    protected OutgoingQueueBase(Context context, Looper looper, XmppServiceCallback callbacks) {
        super(context, looper, callbacks);
    }
}
