/*
 * Receives system and app broadcasts and routes each by its action: boot completion and
 * ACTION_RESTART_AFTER_KILL start GooglePlayServiceIntegration, and shutdown stops it. The app's
 * timer and expiry actions go to an ActionListener, while connectivity changes and any other
 * intent holding a location result go to a LocationListener2. Both listeners live in static fields
 * that the one-argument constructors fill, so every later instance calls the listener registered
 * through an earlier one, including an instance built with the no-argument constructor. Until such
 * a constructor has run in the process, the listener-bound actions are dropped.
 */
package com.welvelix.client.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.LocationResult;
import com.welvelix.client.log.Logger;

public class SystemNotificationHandler extends WakefulBroadcastReceiver {
    private static final String TAG = SystemNotificationHandler.class.getName();
    /**
     * Static, so instances created with the no-argument constructor still reach listeners set
     * earlier; each one-argument constructor replaces the previous value for all instances.
     */
    private static LocationListener2 locationListener = null;
    private static ActionListener actionListener = null;

    public interface LocationListener2 {
        void onConnectivityChanged();

        void onLocationResult2(final Intent intent);
    }

    public SystemNotificationHandler() {
    }


    public SystemNotificationHandler(LocationListener2 locationListener2) {
        locationListener = locationListener2;
    }

    public interface ActionListener {
        void onDndTimer(final Intent intent);
        void onSdLogout(final Intent intent);
        void onNearbyChatExpired(final Intent intent);
        void onSocialAfireTime(final Intent intent);
        void onResetChatLimits(final Intent intent);
    }

    public SystemNotificationHandler(ActionListener actionListener2) {
        actionListener = actionListener2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logWarning(TAG +":: " + "System intent received:: " + intent.toString() + " Action = " + intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                ServiceActions.ACTION_RESTART_AFTER_KILL.equals(intent.getAction())) {
            Intent startServiceIntent = new Intent(context, GooglePlayServiceIntegration.class);
            startServiceIntent.setAction(ServiceActions.ACTION_START_SERVICE);
            startServiceIntent.putExtra(ServiceActions.ACTION_TYPE, 8);
            context.startService(startServiceIntent);
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Intent startServiceIntent = new Intent(context, GooglePlayServiceIntegration.class);
            // stopService picks the service by the component in the intent; the action is set but
            // plays no part in selecting it.
            startServiceIntent.setAction(ServiceActions.ACTION_STOP_SERVICE);
            context.stopService(startServiceIntent);
        } else if (ServiceActions.ACTION_NEARBY_CHAT_EXPIRED.equals(intent.getAction())) {
            if (actionListener != null) {
                actionListener.onNearbyChatExpired(intent);
            }
        } else if (ServiceActions.ACTION_SOCIAL_AFIRE_TIME.equalsIgnoreCase(intent.getAction())) {
            if (actionListener != null) {
                actionListener.onSocialAfireTime(intent);
            }
        } else if (ServiceActions.ACTION_SD_LOGOUT.equals(intent.getAction())) {
            if (actionListener != null) {
                actionListener.onSdLogout(intent);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (null != locationListener) {
                locationListener.onConnectivityChanged();
            }
        } else if (ServiceActions.ACTION_START_STOP_DND_TIMER.equals(intent.getAction())) {
            if (actionListener != null) {
                actionListener.onDndTimer(intent);
            }
        } else if (ServiceActions.ACTION_RESET_CHAT_LIMITS.equals(intent.getAction())) {
            if (actionListener != null) {
                actionListener.onResetChatLimits(intent);
            }
        } else {
            // Any other intent may carry a location update
            try {
                // LocationResult.hasResult checks the intent for location-result extras. The catch
                // turns any exception from that check or from the listener into the same log line,
                // so nothing escapes onReceive.
                if (LocationResult.hasResult(intent) && locationListener != null) {
                    locationListener.onLocationResult2(intent);
                } else {
                    Logger.logError("Spurious action received ignore it");
                }
            } catch (Exception ex) {
                Logger.logError("Spurious action received ignore it");
            }
        }
    }
}
