package com.welvelix.client.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.c.n;
import android.support.v4.c.r;
import com.welvelix.client.log.Logger;

public class ServiceStarter {

    /**
     * Start the service by sending the start service command, and
     * block until there is a response.
     */
    public static void startServiceAndAwaitReply(final Context context) {
        // Does nothing if the service is already running, so the caller is not blocked.
        if(!GooglePlayServiceIntegration.isServiceRunning()) {
            Logger.logInfo("Entering into Service not running workflow");
            // Create a broadcast receiver, and register.
            final r receiver = new r() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logInfo("onReceive called. Remove blocking wait.");
                    Logger.assertTrue(intent.getAction().equals(ServiceActions.ACTION_SERVICE_STARTED),
                            "FIXME:: Incorrect filter");
                    // Runs in a block synchronized on the receiver, so it cannot notify until the
                    // waiting thread has released the monitor in wait().
                    synchronized (this) { notify();};
                }
            };

           // The receiver is registered and the service started while holding its monitor. This
           // way the reply cannot arrive and notify before wait() is reached.
           synchronized (receiver) {
               n.a(context).a(receiver,
                       new IntentFilter(ServiceActions.ACTION_SERVICE_STARTED));
               final Intent intent = new Intent(context, GooglePlayServiceIntegration.class);
                intent.putExtra(ServiceActions.EXTRA_COMMAND, 7);
                intent.setAction(ServiceActions.ACTION_START);
                context.startService(intent);

               // Block until notified
               try {
                   // wait() releases the monitor, letting onReceive enter and notify. There is no
                   // timeout, so this blocks until the broadcast arrives.
                   receiver.wait();
               } catch (Exception e) {
                   Logger.logException(e);
               }
               // Unregister
               n.a(context).
                       a(receiver);
           }

            Logger.logInfo("Exiting from Service not running workflow");
        }
    }
}
