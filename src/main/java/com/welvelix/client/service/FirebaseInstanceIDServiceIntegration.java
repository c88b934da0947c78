/*
 * When Firebase issues a new instance ID token, this marks the token as still needing sync. It
 * then makes sure the background service is running and asks the XMPP handler to ping. The token
 * itself is never logged, only whether it is null.
 */
package com.welvelix.client.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service2.XmppServiceHandler;

public class FirebaseInstanceIDServiceIntegration extends FirebaseInstanceIdService {
    private static final String TAG = FirebaseInstanceIDServiceIntegration.class.getName ();

    @Override
    public void onTokenRefresh () {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance ().getToken ();
        Logger.logWarning ("refreshedToken = " + (refreshedToken != null ? "[redacted]" : "null"));
        XmppServiceHandler.setFcmTokenSyncPending (getApplicationContext (), true);
        ServiceStarter.startServiceAndAwaitReply (getApplicationContext ());
        XmppServiceHandler.getInstance ().requestPing ();
    }
}
