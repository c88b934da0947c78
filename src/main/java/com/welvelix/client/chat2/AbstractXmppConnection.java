/*
 * Manages one XMPP account session over a Smack TCP connection. connect() builds the connection on
 * the owner thread and hands the blocking connect to a background worker, whose results come back
 * through Smack listener callbacks. Those callbacks only post numbered messages to backendHandler,
 * so handleMessage reacts to connect, authentication, close, error and ping failure on the
 * handler's thread. There it logs in or registers, deletes the account, or tears down and retries.
 * Outcomes go out as local broadcasts carrying a success flag and an integer error code, and
 * subclasses supply the state, authenticated and disconnected hooks.
 */
package com.welvelix.client.chat2;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.talmetec.Analytics;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.tls.TlsContextProvider;

import java.io.IOException;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLError;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

abstract public class AbstractXmppConnection extends AccountSessionBase implements ConnectionListener, PingFailedListener{
	/**
	 * Null until connect() runs on a live network; disconnect() sets it back to null, and handler
	 * events from any other connection instance are dropped as spurious.
	 */
	protected XMPPTCPConnection connection = null;
	/**
	 * The worker starts in its own constructor, so it lives as long as this object and idles until
	 * wakeUp().
	 */
	private ConnectThread connectThread = new ConnectThread();
	private PingManager pingManager = null;
	private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AbstractXmppConnection.class);
	/**
	 * Set only by handler message 202 and cleared on close, close-on-error or disconnect;
	 * isLoggedIn also requires a non-null connection.
	 */
	private boolean authenticated = false;
	private static final String MY_XMPP_DOMAIN = "my.domain.com";

	/**
	 * Long-lived worker that runs the blocking connect() off the owner thread; waitTime and target
	 * are guarded by the thread's own monitor, which wakeUp() also uses to notify.
	 */
	private class ConnectThread extends Thread
	{
		/**
		 * Negative means a wakeUp is pending; otherwise it is the wait chosen for the current loop
		 * pass.
		 */
		private long waitTime = 0;
		private XMPPTCPConnection target = null;
		protected ConnectThread()
		{
			start();
		}

		@Override
		public void run()
		{
			// Becomes true after a failed connect, so the next pass sleeps 10000 ms and then
			// retries the same target.
			boolean wait = false;
			while(true) {
				XMPPTCPConnection conn;
				synchronized (this) {
					// A pending wakeUp (waitTime -1) skips waiting, so a request that arrived
					// while a connect was running is not lost; a notify during a timed wait also
					// ends it early.
					if (waitTime >= 0) {
						if (wait) {
							waitTime = 10000L;
						} else {
							waitTime = 0L;
						}

						try {
							if (waitTime == 0) {
								// After a success or a null target the worker waits with no
								// timeout until the next wakeUp.
								this.wait();
							} else {
								this.wait(waitTime);
							}
						} catch (InterruptedException e) {
							logger.error("Thread is interrupted", e);
						}
					}
					// Resetting to 0 means a later wakeUp is needed to skip a wait; the target is
					// copied under the lock so the connect uses one stable reference.
					waitTime = 0;
					conn = target;
				}
				// disconnect() clears target, so the loop returns to an untimed wait.
				if (conn == null) {
					wait = false;
					continue;
				}

				try {
					wait = false;
					logger.info(" XMPP:: Connecting to server");
					notifyOpenSessions(true);
					conn.connect();
					boolean stale;
					// disconnect() or a new wakeUp can replace target while connect() blocks; the
					// stale connection has its listener removed before disconnecting so its close
					// event never reaches the handler.
					synchronized (this) {
						stale = conn != target;
					}
					if (stale) {
						conn.removeConnectionListener(AbstractXmppConnection.this);
						conn.disconnect();
						continue;
					}
					logger.info(" XMPP:: Connected to server in background thread");
				} catch(SmackException | IOException | XMPPException ex) {
					// AlreadyConnectedException counts as success, with no retry and no broadcast;
					// any other failure schedules the 10-second retry and broadcasts a login
					// failure, code 2 for a ConnectionException.
					if (!(ex instanceof SmackException.AlreadyConnectedException)) {
						wait = true;
						logger.error(" XMPP:: :: Unable to connect to XMPP server");
						logger.error("Connect failed", ex);
						broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, getErrorCode(ex), false);
					} else {
						logger.info(" XMPP:: Already connected exception");
					}
				} catch (Exception e) {
					logger.error("Connect Exception", e);
				}
			}
		}

		/**
		 * Called from connect(); it reads the outer connection field at call time.
		 */
		public void wakeUp() {
			synchronized (this) {
				waitTime = -1L;
				target = connection;
				this.notify();
			}
		}
	}

	/**
	 * Empty hook, called with true before each background connect attempt and with false from
	 * disconnect().
	 */
	protected void notifyOpenSessions(boolean start) {
	}

	/**
	 * Turns Smack's automatic reconnection of this account's connection on or off; it is turned
	 * off when the server rejects the stored credentials.
	 */
	private void setAccountEnabled(boolean enabled) {
		if (connection != null) {
			ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
			if (enabled) {
				reconnectionManager.enableAutomaticReconnection();
			} else {
				reconnectionManager.disableAutomaticReconnection();
			}
		}
	}

	/**
	 * The action string is the key of the success extra, so receivers tell login results from
	 * delete results by which extra is present; showToast is true only for the handler's
	 * authenticated event.
	 */
	private void broadcastStatus(final String action, boolean success, int errorCode, boolean showToast) {
		logger.info(" XMPP:: ::Broadcast -> statusType = " + action + " Success = " + success + " errorCode = " + errorCode);
		Intent intent = new Intent(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS);
		intent.putExtra(action, success);
		intent.putExtra(ServiceActions.EXTRA_NOTIFY_XMPP_ERROR_CODE, errorCode);
		intent.putExtra(ServiceActions.EXTRA_NOTIFY_XMPP_AUTHENTICATED, showToast);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	static {
		// Runs once at class load and sets stream management and resumption as defaults for every
		// XMPPTCPConnection created afterwards, including the one built in connect().
		XMPPTCPConnection.setUseStreamManagementDefault(true);
		XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
	}

	private String getServerHost() {
		// The host comes from the xmpp.host system property when set, and the port in connect()
		// from xmpp.port.
		return System.getProperty("xmpp.host", "xmpp.chatserver.example");
	}

	protected AbstractXmppConnection(Context context, Looper looper, XmppServiceCallback callback)
	{
		super(context, looper, callback);
	}

	/**
	 * Runs on the handler thread once connected. In offline status it first tries in-band
	 * registration, where a conflict error meaning the account already exists counts as success.
	 * It then logs in with the stored credentials, and in suspended status deletes the account
	 * afterwards.
	 */
	private void loginOrRegister() {
		String username = getUsername();
		String password = getPassword();
		boolean success = true;

		// In any other status success stays true and the code goes straight to login.
		if(isStatusOffline()) {
			Exception error = null;
			boolean completed = false;
			try {
				AccountManager am = AccountManager.getInstance(connection);
				if (am.supportsAccountCreation()) {
					// Smack refuses account operations on an unencrypted stream unless this flag
					// is set.
					am.sensitiveOperationOverInsecureConnection(true);
					am.createAccount(username, password, new HashMap<String, String>());
					success = true;
				} else {
					success = false;
					logger.error(" XMPP:: FIXME:: Account creation unsupported on server");
				}
				// completed is set on both the normal and the caught path, so the finally block
				// broadcasts only when an unchecked exception escapes, with error still null and
				// so code 0.
				completed = true;
			} catch (SmackException | XMPPException ex) {
				logger.error("Account Creation Failed", ex);
				error = ex;
				// an account that already exists counts as created
				success = ex instanceof XMPPException.XMPPErrorException && ((XMPPException.XMPPErrorException) ex).getXMPPError().getCondition() == XMPPError.Condition.conflict;
				completed = true;
			} finally {
				// report the failure when an unexpected error escapes
				if (!completed) {
					broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, getErrorCode(error), false);
				}
			}

			if (success) {
				logger.info(" XMPP:: Account created success");
				saveAccount(null, null, 1);
				Analytics.logSignUp(context, UserPrefs.createProfile(getUsername(), context), "xmpp_success");
			} else {
				// Login is skipped because success is false; error is null when the server cannot
				// create accounts, giving code 0.
				broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, getErrorCode(error), false);
			}
		}

		// loggedIn is what deleteAccount receives when the status is suspended.
		boolean loggedIn = success;
		if (success) {
			if (username == null || password == null) {
				throw new RuntimeException("Invalid Credential");
			}
			try {
				connection.login(username, password);
			} catch(SmackException | IOException | XMPPException ex) {
				loggedIn = false;
				// AlreadyLoggedInException is treated as logged in and broadcasts success
				// directly; other errors go to handleConnectionError, which may purge stored
				// credentials.
				if (!(ex instanceof SmackException.AlreadyLoggedInException)) {
					logger.error("Login Failed", ex);
					logger.info(" XMPP:: FIXME:: Exception occurred while login into XMPP server");
					handleConnectionError(ex);
				} else {
					loggedIn = true;
					broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, true, getErrorCode(null), false);
				}
			}
		}

		// This runs even after a failed login, in which case deleteAccount(false) only broadcasts
		// a delete failure.
		if (isStatusSuspended()) {
			deleteAccount(loggedIn);
		}
	}

	/**
	 * With status true it stops friend sync and deletes the account on the server; on success it
	 * clears the stored account, disconnects and broadcasts success. A server error broadcasts a
	 * delete failure and returns, and handled keeps the finally block from also clearing data.
	 * With status false it only broadcasts a delete failure with code 0.
	 */
	private void deleteAccount(boolean status) {
		// This local shadows the field of the same name; the field is not changed here.
		boolean authenticated = status;
		boolean handled = false;
		try {
			if(status) {
				try {
					onFriendSync(null, true);
					AccountManager am = AccountManager.getInstance(connection);
					am.sensitiveOperationOverInsecureConnection(true);
					am.deleteAccount();
				} catch (SmackException | XMPPException ex) {
					logger.error("Account Deletion Failed", ex);
					handled = true;
					broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, false, getErrorCode(ex), false);
					return; // return must not clear account entry in db
				}
			}
		} finally {
			if (!handled) {
				if(authenticated) {
					saveAccount(null, null, 0);
					disconnect();
				}
				broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, authenticated, getErrorCode(null), false);
			}
		}
	}

	/**
	 * Authenticated leads to delete; connected but unauthenticated goes through loginOrRegister;
	 * disconnected calls connect(), which reaches loginOrRegister through handler message 201.
	 * Without a connection it reports a delete failure.
	 */
	protected void performAccountAction() {
		if (connection != null) {
			if (connection.isAuthenticated()) {
				deleteAccount(true);
			} else if (connection.isConnected()) {
				loginOrRegister();
			} else {
				connect();
			}
		} else {
			broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, false, getErrorCode(null), false);
		}
	}

	/**
	 * Only ConnectionException maps to 2, while null and every other exception give 0; callers
	 * pass codes 1, 4 and 5 literally.
	 */
	private int getErrorCode(Exception ex) {
		int code  = 0;
		if (ex != null) {
			logger.error("Logging Error Exception", ex);
			if (ex instanceof SmackException.ConnectionException) {
				code = 2;
			}
		}
		return code;
	}

	/**
	 * Must run on the owner thread. The connection is built once per connect/disconnect cycle; if
	 * it is already connected, the worker is skipped and the code logs in or reports success
	 * directly.
	 */
	public void connect() {
		assertOwnerThread();

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		// Without an active network it broadcasts a login failure with code 1 and creates no
		// connection.
		if (activeNetInfo != null && activeNetInfo.isConnected()) {
			if (connection == null) {
				SSLContext sc = TlsContextProvider.getContext(false);

				XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
				builder.setConnectTimeout(30000);
				builder.setSendPresence(true);
				builder.setCustomSSLContext(sc);
				builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
				builder.setServiceName(MY_XMPP_DOMAIN);
				builder.setHost(getServerHost());
				builder.setPort(Integer.getInteger("xmpp.port", 5223));
				builder.setDebuggerEnabled(false);
				builder.setCompressionEnabled(true);
				// The socket comes from the same SSL context's factory, so TLS starts on the raw
				// socket rather than being negotiated inside the stream.
				builder.setSocketFactory(sc.getSocketFactory());
				
				connection = new XMPPTCPConnection(builder.build());
				connection.addConnectionListener(this);
				// Replies time out after 10000 ms and the server is pinged every 30 seconds; a
				// failed ping posts message 208, which reconnects.
				connection.setPacketReplyTimeout(10000L);
				pingManager = PingManager.getInstanceFor(connection);
				pingManager.setPingInterval(30);
				pingManager.registerPingFailedListener(this);
			}
			
			if (!connection.isConnected()) {
				connectThread.wakeUp();
			} else {
				logger.error(" XMPP:: FIXME:: connect() called in XMPP state = " + connection.isConnected());
				if (connection.isAuthenticated()) {
					broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, true, getErrorCode(null), false);
				} else {
					loginOrRegister();
				}
			}
		} else {
			logger.error(" XMPP:: ALl network interfaces are down. ignoring connection request");
			broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, 1, false);
		}
	}

	/**
	 * onDisconnected and the state hook fire only if the socket is open. The ping listener is then
	 * detached, the worker's target cleared so any connect still running is discarded as stale,
	 * and the connection dropped. A login-false broadcast with code 0 goes out even when there was
	 * no connection.
	 */
	public void disconnect() {
		assertOwnerThread();

		if (connection != null) {
			notifyOpenSessions(false);
			if (connection.isConnected()) {
				onDisconnected();
				setConnectionState(false);
				connection.disconnect();
			} else {
				logger.error(" XMPP:: FIXME:: disconnect() called in XMPP state = Disconnected");
			}
			pingManager.unregisterPingFailedListener(this) ;
			// The worker reads target under this same monitor.
			synchronized (connectThread) {
				connectThread.target = null;
			}
			connection = null;
			authenticated = false;
		} else {
			logger.error(" XMPP:: FIXME:: disconnect() called in XMPP state = Disconnected");
		}
		broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, 0, false);
	}

	/**
	 * Because disconnect() nulls the field, connect() builds a fresh connection instead of reusing
	 * the old one.
	 */
	public void reconnect() {
		assertOwnerThread();
		disconnect();
		connect();
	}

	public boolean isLoggedIn() {
		return connection != null && authenticated;
	}

	/**
	 * Returns true when account data were cleared. SASL not_authorized, account_disabled and
	 * credentials_expired, or a stream not_authorized error, purge credentials and disconnect. A
	 * stream conflict clears the account and closes sessions, then broadcasts a login failure with
	 * code 4. Any other error broadcasts a login failure with code 0.
	 */
	private boolean handleConnectionError(Exception ex) {
		boolean accountPurged = false;
		int connectionError = 0;
		boolean clearData = false;

		if (ex instanceof SASLErrorException) {
			SASLError saslErr = ((SASLErrorException) ex).getSASLFailure().getSASLError();
			if (saslErr == SASLError.not_authorized || saslErr == SASLError.account_disabled || saslErr == SASLError.credentials_expired) {
				clearData = true;
			}
		} else if (ex instanceof XMPPException.StreamErrorException) {
			StreamError.Condition condition = ((XMPPException.StreamErrorException) ex).getStreamError().getCondition();
			if (StreamError.Condition.conflict == condition) {
				saveAccount(null, null, 0);
				connectionError = 4;
				closeAllSessions();
				accountPurged = true;
			} else if (condition == StreamError.Condition.not_authorized) {
				clearData = true;
			}
		}

		if (clearData) {
			// In offline status the purge happens quietly, with no analytics event and no delete
			// broadcast.
			boolean hasDeletedAccount = isStatusOffline();
			if(!hasDeletedAccount) {
				Analytics.logDeleteAccount(context, UserPrefs.createProfile(getUsername(), context), true);
			}

			// Automatic reconnection is turned off before disconnecting so Smack does not retry
			// with rejected credentials.
			setAccountEnabled(false);
			onFriendSync(null, false);
			saveAccount(null, null, 0);
			disconnect();
			closeAllSessions();

			if(!hasDeletedAccount) {
				broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, true, 5, false);
			}
			accountPurged = true;
		} else {
			broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, connectionError, false);
		}
		return accountPurged;
	}

	/**
	 * Runs on backendHandler's thread, serialising listener events with owner-thread work. The
	 * listener methods below post 201 to 204 and 208, and log reconnection events directly instead
	 * of posting them. Unknown codes fall through to the superclass.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case 201:
			logger.info(" XMPP:: Connected to server");
			XMPPTCPConnection source = (XMPPTCPConnection) msg.obj;
			// The identity check ignores events from a connection already replaced by disconnect
			// or reconnect.
			if (this.connection == null || this.connection != source) {
				logger.error("Spurious server connected event ignore!!!");
				break;
			}
			setConnectionState(true);
			loginOrRegister();
			break;
		case 202:
			source = (XMPPTCPConnection) msg.obj;
			if (this.connection == null || this.connection != source) {
				logger.error("Spurious server authenticated event ignore!!!");
				break;
			}

			authenticated =  true;
			logger.info(" XMPP:: Authenticated by server... mConnection = " + this.connection);
			broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, true, getErrorCode(null), true);
			onAuthenticated();
			break;
		case 203:
			logger.error(" XMPP:: connectionClosed with server mConnection = " + connection);
			// This message carries no source connection, so a null field, meaning disconnect()
			// already ran, is the only filter.
			if (connection == null) {
				break;
			}

			authenticated = false;
			onDisconnected();
			setConnectionState(false);
			broadcastStatus(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false, getErrorCode(null), false);
			break;
		case 204:
			logger.info(" XMPP:: connectionClosedOnError with server mConnection = " + connection);
			if (connection == null) {
				break;
			}

			authenticated = false;
			Exception e = (Exception) msg.obj;
			logger.error(" XMPP:: connectionClosedOnError with server error reported = " + e.getMessage());
			for (StackTraceElement el : e.getStackTrace()) {
				logger.error(el.toString());
			}
			onDisconnected();
			setConnectionState(false);
			// After the error is handled and the connection torn down, a fresh connection is
			// started unless the account was purged.
			boolean accountPurge = handleConnectionError(e);
			disconnect();
			if (!accountPurge) {
				connect();
			}
			break;
		case 206:
			logger.debug(" XMPP:: reconnectingIn server within = " + ((Integer) msg.obj).intValue() + " sec mConnection = " + connection);
			break;
		case 205:
			logger.info(" XMPP:: reconnectionSuccessful to server mConnection = " + connection);
			break;
		case 207:
			logger.info(" XMPP:: reconnectionFailed failed with server mConnection = " + connection);
			break;
		case 208:
			logger.error(" XMPP:: Ping failed trying to reconnect");
			reconnect();
			break;
		default:
			return super.handleMessage(msg);
		}

		return true;
	}

	@Override
	public void connected(XMPPConnection connection) {
		// Smack calls these listeners on its own threads; each one only posts a message so the
		// state changes happen on the handler's thread.
		backendHandler.sendMessage(backendHandler.obtainMessage(201, connection));
	}

	@Override
	public void authenticated(XMPPConnection connection, boolean arg1) {
		backendHandler.sendMessage(backendHandler.obtainMessage(202, connection));
	}

	@Override
	public void connectionClosed() {
		backendHandler.sendEmptyMessage(203);
	}

	@Override
	public void connectionClosedOnError(Exception arg0) {
		backendHandler.sendMessage(backendHandler.obtainMessage(204, arg0));
	}

	@Override
	public void reconnectingIn(int arg0) {
		logger.debug(" XMPP:: reconnectingIn server within = " + arg0 + " sec mConnection = " + connection);
	}

	@Override
	public void reconnectionFailed(Exception arg0) {
		logger.info(" XMPP:: reconnectionFailed failed with server mConnection = " + connection);
	}

	@Override
	public void reconnectionSuccessful() {
		logger.info(" XMPP:: reconnectionSuccessful to server mConnection = " + connection);
	}

	@Override
	public void pingFailed() {
		logger.error(" XMPP:: PING with server failed");
		backendHandler.sendEmptyMessage(208);
	}

	/**
	 * Called with true once the server connects, and with false on close, close-on-error or
	 * disconnect.
	 */
	protected abstract void setConnectionState(boolean state);
	protected abstract void onAuthenticated();
	protected abstract void onDisconnected();
}
