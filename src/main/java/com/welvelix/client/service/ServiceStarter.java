/*
 * Starts the background service when it reports itself uninitialized, then blocks the calling
 * thread until the service answers with a local "running" broadcast. A one-off receiver is
 * registered, the start intent is sent, and the caller waits on the receiver's monitor until
 * onReceive notifies it. After that the receiver is unregistered. When the service is already
 * initialized, the method returns at once.
 */
package com.welvelix.client.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import com.welvelix.client.log.Logger;

public class ServiceStarter {

    /**
     * Start the service by sending the start service command, and
     * block until there is a response.
     */
    public static void startServiceAndAwaitReply(final Context context) {
        if(!GooglePlayServiceIntegration.isInitialized()) {
            Logger.logInfo("Entering into Service not running workflow");
            // Create a broadcast receiver, and register.
            final WakefulBroadcastReceiver receiver = new WakefulBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.logInfo("onReceive called. Remove blocking wait.");
                    Logger.assertTrue(intent.getAction().equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING),
                            "FIXME:: Incorrect filter");
                    synchronized (this) { notify();};
                }
            };

           // The caller holds the receiver's monitor while registering and starting the service,
           // so onReceive cannot enter its synchronized block and notify until wait below releases
           // that monitor.
           synchronized (receiver) {
               LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                       new IntentFilter(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING));
               final Intent intent = new Intent(context, GooglePlayServiceIntegration.class);
                intent.putExtra(ServiceActions.ACTION_TYPE, 7);
                intent.setAction(ServiceActions.ACTION_START_SERVICE);
                context.startService(intent);

               // Block until notified
               try {
                   // Any exception here, such as an interrupt, is only logged, and control falls
                   // through to unregistering as if the reply had come.
                   receiver.wait();
               } catch (Exception e) {
                   Logger.logException(e);
               }
               // Unregister
               LocalBroadcastManager.getInstance(context).
                       unregisterReceiver(receiver);
           }

            Logger.logInfo("Exiting from Service not running workflow");
        }
    }
}
