package com.welvelix.client.listener;

import android.content.Context;

import com.welvelix.client.chat2.AccountSessionBase;

/**
 * Callbacks the service handler invokes; a shutdown request reaches them as setStatus(false, 0).
 */
public interface XmppServiceCallback {
	void start(Context context);

	void submit(Context context, Object userToken, boolean desynced);

	void setStatus(boolean connected, int reconnectTime);

	void stopWithListener(Context context, AccountSessionBase.SessionSnapshot listener);

	void startWithListener(Context context, AccountSessionBase.SessionSnapshot listener);

	void stop(Context context);

	void onUncaughtError(Thread thread, Throwable ex);

	boolean isAppInBackground();
}
