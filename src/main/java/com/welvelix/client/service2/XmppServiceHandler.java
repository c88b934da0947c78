/*
 * Extends VCardSyncService into a process-wide handler kept in one static field: createInstance
 * builds it, getInstance hands it out, and releaseInstance clears it, so getInstance yields null
 * before creation or after release. Shutdown is asynchronous: requestShutdown posts code 601 to
 * the inherited backendHandler, and handleMessage later turns 601 into a disconnected status on
 * the callbacks. Every other code passes through to the superclass. getMessageName turns numeric
 * codes into readable names for logs, and cancelMessageTransfer hands media cancellation to the
 * shared TransferQueue.
 */
package com.welvelix.client.service2;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.obderia.queue.TransferQueue;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.chat2.VCardSyncService;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;

public class XmppServiceHandler extends VCardSyncService {
	/**
	 * Stays null until createInstance runs and becomes null again after releaseInstance, so
	 * callers of getInstance must handle null.
	 */
	private static XmppServiceHandler instance = null;

	public XmppServiceHandler(Context context, Looper looper, XmppServiceCallback callbacks) {
		super(context, looper, callbacks);
		// Runs after super(...) has returned, so the log tag is taken from the inherited username
		// once the superclass has been built.
		Logger.setTag(getUsername());
	}

	public static XmppServiceHandler getInstance() {
		return instance;
	}

	public static void releaseInstance() {
		// Only drops the static reference; nothing here tells the handler itself to stop.
		instance = null;
	}

	public static void createInstance(Context context, Looper looper, XmppServiceCallback callbacks) {
		// Each call replaces any earlier instance; the previous one is simply no longer reachable
		// through getInstance.
		instance = new XmppServiceHandler(context, looper, callbacks);
	}

	// Maps a message code to a readable name for logging.
	public static final String getMessageName(int msgType) {
		String str;
		// Codes are grouped by hundreds: 3 and 101 stand alone, 2xx are connection events, 3xx
		// social discovery, 4xx chat messages and 5xx user session. For example, 405 gives
		// "CHAT_MESSAGE_PEER_ACK_RECEIVED".
		switch (msgType) {
		case 3:
			str = "EXIT_APPLICATION_WITH_CRASH_LOGS";
			break;
		case 101:
			str = "DB_SESSION_DISABLE_NOTIFICATION";
			break;
		case 201:
			str = "XMPP_CONNECTION_CONNECTED";
			break;
		case 202:
			str = "XMPP_CONNECTION_AUTHENTICATED";
			break;
		case 203:
			str = "XMPP_CONNECTION_CLOSED";
			break;
		case 204:
			str = "XMPP_CONNECTION_CLOSED_ADRUPTLY";
			break;
		case 205:
			str = "XMPP_CONNECTION_RECONNECTION_SUCCESS";
			break;
		case 206:
			str = "XMPP_CONNECTION_NEXT_RECONNECT_INTERVAL";
			break;
		case 207:
			str = "XMPP_CONNECTION_RECONNECT_FAILED";
			break;
		case 208:
			str = "XMPP_CONNECTION_TRY_RECONNECT";
			break;
		case 301:
			str = "SOCIAL_DISCOVERY_SESSION_SET_LOGIN_LOCATION";
			break;
		case 302:
			str = "SOCIAL_DISCOVERY_SESSION_SET_VIRTUAL_LOCATION";
			break;
		case 303:
			str = "SOCIAL_DISCOVERY_SESSION_SET_PANNED_LOCATION";
			break;
		case 304:
			str = "SOCIAL_DISCOVERY_SESSION_NEARBY_USERS_RESULT";
			break;
		case 305:
			str = "SOCIAL_DISCOVERY_SESSION_NEARBY_USERS_ASYNC_UPDATE";
			break;
		case 306:
			str = "SOCIAL_DISCOVERY_SESSION_GET_NEARBY_USERS_LIST";
			break;
		case 307:
			str = "SOCIAL_DISCOVERY_SESSION_HANDLE_LOGOUT";
			break;
		case 308:
			str = "SOCIAL_DISCOVERY_SESSION_HANDLE_DND_TIMEOUT";
			break;
		case 401:
			str = "CHAT_MESSAGE_DB_MODIFIED";
			break;
		case 402:
			str = "CHAT_MESSAGE_CHAT_LIST_DB_MODIFIED";
			break;
		case 403:
			str = "CHAT_MESSAGE_RECEIVED";
			break;
		case 404:
			str = "CHAT_MESSAGE_SERVER_ACK_RECEIVED";
			break;
		case 405:
			str = "CHAT_MESSAGE_PEER_ACK_RECEIVED";
			break;
		case 406:
			str = "CHAT_MESSAGE_READ_ACK_RECEIVED";
			break;
		case 407:
			str = "CHAT_MESSAGE_TYPING_ACK_RECEIVED";
			break;
		case 408:
			str = "CHAT_MESSAGE_SEND";
			break;
		case 409:
			str = "CHAT_MESSAGE_EDITED";
			break;
		case 410:
			str = "CHAT_MESSAGE_DELETE";
			break;
		case 411:
			str = "CHAT_MESSAGE_CLEAR_CHAT_HISTORY";
			break;
		case 412:
			str = "CHAT_MESSAGE_CLEAR_MULTIPLE_CHAT_HISTORY";
			break;
		case 413:
			str = "CHAT_MESSAGE_DELETE_CHAT";
			break;
		case 414:
			str = "CHAT_MESSAGE_GET_CHAT_HISTORY";
			break;
		case 415:
			str = "CHAT_MESSAGE_GET_CHAT_LIST";
			break;
		case 416:
			str = "CHAT_MESSAGE_UPDATE_READ_STATUS";
			break;
		case 417:
			str = "CHAT_MESSAGE_CHAT_DELETE_ALL";
			break;
		case 418:
			str = "CHAT_MESSAGE_SET_CHAT_STATE";
			break;
		case 419:
			str = "CHAT_MESSAGE_START_FILE_TRANSFER";
			break;
		case 420:
			str = "CHAT_MESSAGE_SENT_RECV_FRIEND_REQUEST";
			break;
		case 421:
			str = "CHAT_MESSAGE_ACCEPT_REJECT_FRIEND_REQUEST";
			break;
		case 422:
			str = "CHAT_MESSAGE_FRIENDS_STATUS_CHANGED";
			break;
		case 423:
			str = "CHAT_MESSAGE_CHAT_EXPIRY_EVENT";
			break;
		case 424:
			str = "CHAT_MESSAGE_FCM_SYNC_TOKEN";
			break;
		case 425:
			str = "CHAT_MESSAGE_USER_DELETED";
			break;
		case 426:
			str = "CHAT_MESSAGE_RECEIVED_IN_DND";
			break;
		case 427:
			str = "CHAT_MESSAGE_GET_NOISE_CHAT_HISTORY";
			break;
		case 428:
			str = "CHAT_MESSAGE_MARK_SPAM";
			break;
		case 429:
			str = "CHAT_MESSAGE_PEER_ACK_REQUEST_RECEIVED";
			break;
		case 430:
			str = "CHAT_MESSAGE_GET_PROFILE_VIEW_HISTORY";
			break;
		case 431:
			str = "CHAT_MESSAGE_PROFILE_VIEW_SEND";
			break;
		case 432:
			str = "CHAT_MESSAGE_PROFILE_VIEW_RECEIVED";
			break;
		case 433:
			str = "CHAT_MESSAGE_DELETE_PROFILE_VIEW_ENTRY";
			break;
		case 434:
			str = "CHAT_MESSAGE_FILE_TRANSFER_STATUS";
			break;
		case 501:
			str = "USER_SESSION_XMPP_SIGNUP";
			break;
		case 502:
			str = "USER_SESSION_XMPP_LOGIN";
			break;
		case 503:
			str = "USER_SESSION_XMPP_LOGOUT";
			break;
		case 504:
			str = "USER_SESSION_XMPP_DELETE_ACCOUNT";
			break;
		case 505:
			str = "USER_SESSION_XMPP_SET_MY_VCARD";
			break;
		case 506:
			str = "USER_SESSION_XMPP_GET_MY_VCARD";
			break;
		case 507:
			str = "USER_SESSION_XMPP_UPDATE_MY_VCARD_COMPLETE";
			break;
		case 508:
			str = "USER_SESSION_XMPP_GET_PEER_VCARD";
			break;
		case 509:
			str = "USER_SESSION_XMPP_UPDATE_PEER_VCARD";
			break;
		case 510:
			str = "USER_SESSION_XMPP_UPDATE_PEER_VCARD_COMPLETE";
			break;
		case 511:
			str = "USER_SESSION_XMPP_BLOCK_UNBLOCK_USER";
			break;
		case 512:
			str = "USER_SESSION_ROSTER_UPDATED";
			break;
		case 513:
			str = "USER_SESSION_GET_BLOCK_USER_LIST";
			break;
		case 514:
			str = "USER_SESSION_MY_VCARD_THUMB_UPDATED";
			break;
		case 515:
			str = "USER_SESSION_UPDATE_SPECIFIC_PARAM_IN_VCARD";
			break;
		case 516:
			str = "USER_SESSION_START_STOP_DND";
			break;
		case 517:
			str = "USER_SESSION_AVAIL_OFFER";
			break;
		case 518:
			str = "USER_SESSION_OFFER_EXPIRED";
			break;
		// Any code not listed maps here; 601, the shutdown code handled below, is not in the
		// table, so getMessageName(601) returns "INVALID".
		default:
			str = "INVALID";
			break;
		}
		return str;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Done before the switch, so every code, including 601, passes through the inherited
		// owner-thread check.
		assertOwnerThread();
		boolean retVal = false;

		switch (msg.what) {

		// 601 is the code posted by requestShutdown; it reports "not connected" with a reconnect
		// time of 0 and returns true, so the superclass never sees it.
		case 601:
			callbacks.setStatus(false, 0);
			retVal = true;
			break;

		default:
			// All other codes go to VCardSyncService.handleMessage, and its result is returned
			// unchanged.
			retVal = super.handleMessage(msg);
			break;
		}
		return retVal;
	}

	public void requestShutdown() {
		// Enqueues 601 on the inherited backendHandler instead of calling setStatus directly, so
		// the status change happens only when that message is later handled, not within this call.
		backendHandler.sendEmptyMessage(601);
	}

	/**
	 * Reports the callback's in-background flag, which is not tracked in this class.
	 */
	public boolean isAppInBackground() {
		return callbacks.isAppInBackground();
	}

	/**
	 * Stops the queued or running transfer of the message's media; removeIt also deletes its
	 * remote copy (TransferQueue.cancelTransfer).
	 */
	@Override
	public boolean cancelMessageTransfer(ChatMessage message, boolean removeIt) {
		// A TransferQueue is looked up from the inherited context on each call, and its boolean
		// result is returned as is.
		return TransferQueue.getInstance(context).cancelTransfer(message, removeIt);
	}

}
