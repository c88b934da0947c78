/*
 * Declares the hooks the XMPP service layer uses to reach the app: user notifications, connection
 * status, uncaught-error reporting and a background check; XmppServiceHandler calls
 * setStatus(false, 0) on shutdown and forwards isAppInBackground.
 */
package com.welvelix.client.listener;

import android.content.Context;

import com.welvelix.client.chat2.AccountSessionBase;

public interface XmppServiceCallback {
	void showInactivityNotification(Context context);

	void showUserJoinedNotification(Context context, Object userToken, boolean desynced);

	void setStatus(boolean connected, int reconnectTime);

	void showProfilePictureNotification(Context context, AccountSessionBase.SessionSnapshot listener);

	void showMessageNotification(Context context, AccountSessionBase.SessionSnapshot listener);

	void showTimeNotification(Context context);

	void onUncaughtError(Thread thread, Throwable ex);

	boolean isAppInBackground();
}
