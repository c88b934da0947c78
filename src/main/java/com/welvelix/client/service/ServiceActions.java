/*
 * Holds the string keys that the client service and its callers share through Android intents:
 * action names that select what a receiver or service does, and EXTRA keys under which values
 * travel with an intent. Every value is built at class load by joining the class name with a
 * suffix, so none is a compile-time constant. They can't serve as switch case labels, and callers
 * read them from this class at run time rather than copying them in. Matching is by exact string,
 * except where a receiver chooses otherwise.
 */
package com.welvelix.client.service;

/**
 * Each value is the fully qualified class name plus a suffix, e.g. ACTION_TYPE is
 * "com.welvelix.client.service.ServiceActions.ACTION_TYPE". Moving or renaming this class changes
 * every value, so intents built with the old strings stop matching.
 */
public class ServiceActions
{
	/**
	 * Used as an extra key, not an action: SystemNotificationHandler puts the integer 8 under it
	 * when it starts GooglePlayServiceIntegration after boot or a restart.
	 */
	public static final String ACTION_TYPE = ServiceActions.class.getName() + ".ACTION_TYPE";
	/**
	 * Set as the action of the start intent that SystemNotificationHandler sends to
	 * GooglePlayServiceIntegration, alongside ACTION_TYPE.
	 */
	public static final String ACTION_START_SERVICE = ServiceActions.class.getName() + ".ACTION_START_SERVICE";
	/**
	 * Stops the service
	 */
	public static final String ACTION_STOP_SERVICE = ServiceActions.class.getName() + ".ACTION_STOP_SERVICE";
	public static final String ACTION_GET_USER_INFO = ServiceActions.class.getName() + ".ACTION_GET_USER_INFO";
	/**
	 * Like ACTION_SD_LOGOUT, ACTION_START_STOP_DND_TIMER, ACTION_SOCIAL_AFIRE_TIME and
	 * ACTION_RESET_CHAT_LIMITS, this action is handled by SystemNotificationHandler. It hands the
	 * whole intent to the matching ActionListener method, or drops it when no listener is set.
	 */
	public static final String ACTION_NEARBY_CHAT_EXPIRED = ServiceActions.class.getName() + ".ACTION_NEARBY_CHAT_EXPIRED";
	public static final String ACTION_SD_LOGOUT = ServiceActions.class.getName() + ".ACTION_SD_LOGOUT";
	/**
	 * SystemNotificationHandler treats this exactly like the boot-completed broadcast: it starts
	 * GooglePlayServiceIntegration again.
	 */
	public static final String ACTION_RESTART_AFTER_KILL = ServiceActions.class.getName() + ".ACTION_RESTART_AFTER_KILL";
	public static final String ACTION_START_STOP_DND = ServiceActions.class.getName() + ".ACTION_START_STOP_DND";
	public static final String ACTION_START_STOP_DND_TIMER = ServiceActions.class.getName() + ".ACTION_START_STOP_DND_TIMER";
	/**
	 * SystemNotificationHandler compares this one with equalsIgnoreCase, so an action differing
	 * only in letter case still reaches onSocialAfireTime, while the other actions need an exact
	 * match.
	 */
	public static final String ACTION_SOCIAL_AFIRE_TIME = ServiceActions.class.getName() + ".ACTION_SOCIAL_AFIRE_TIME";
	public static final String ACTION_RESET_CHAT_LIMITS = ServiceActions.class.getName() + ".ACTION_RESET_CHAT_LIMITS";

	public static final String NOTIFY_GOOGLE_PLAY_SERVICE_CONNECTION = ServiceActions.class.getName() + ".NOTIFY_GOOGLE_PLAY_SERVICE_CONNECTION";
	public static final String ACTION_GET_LOCATION_RESPONSE = ServiceActions.class.getName() + ".ACTION_GET_LOCATION_RESPONSE";
	public static final String ACTION_NOTIFY_LOGIN_STATUS = ServiceActions.class.getName() + ".ACTION_NOTIFY_LOGIN_STATUS";
	public static final String ACTION_NOTIFY_SERVICE_RUNNING = ServiceActions.class.getName() + ".ACTION_NOTIFY_SERVICE_RUNNING";
	public static final String ACTION_NOTIFY_DB_MODIFIED = ServiceActions.class.getName() + ".ACTION_NOTIFY_DB_MODIFIED";
	public static final String ACTION_NOTIFY_TYPING_STATUS_MODIFIED = ServiceActions.class.getName() + ".ACTION_NOTIFY_TYPING_STATUS_MODIFIED";
	public static final String NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION = ServiceActions.class.getName() + ".NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION";
	public static final String ACTION_NOTIFY_ASYNC_CHAT_TYPE = ServiceActions.class.getName() + ".ACTION_NOTIFY_ASYNC_CHAT_TYPE";
	public static final String ACTION_NOTIFY_ASYNC_SOMEONE_VIEWED_PROFILE = ServiceActions.class.getName() + ".ACTION_NOTIFY_ASYNC_SOMEONE_VIEWED_PROFILE";
	/**
	 * EXTRA keys only name entries in an intent's bundle. The sender's putExtra call fixes the
	 * type stored under each key, and a reader using a getter of another type gets the default
	 * value instead.
	 */
	public static final String EXTRA_NOTIFY_FAILED_STATUS_CODE = ServiceActions.class.getName() + ".EXTRA_NOTIFY_FAILED_STATUS_CODE";
	public static final String EXTRA_NOTIFY_FAILED_INTENT = ServiceActions.class.getName() + ".EXTRA_NOTIFY_FAILED_INTENT";
	public static final String EXTRA_NOTIFY_CHAT_MESSAGE_UUIDS = ServiceActions.class.getName() + ".EXTRA_NOTIFY_CHAT_MESSAGE_UUIDS";
	public static final String EXTRA_NOTIFY_CHAT_MESSAGE_UUID = ServiceActions.class.getName() + ".EXTRA_NOTIFY_CHAT_MESSAGE_UUID";
	public static final String EXTRA_NOTIFY_CHAT_MESSAGE_FOLLOWED_UUID = ServiceActions.class.getName() + ".EXTRA_NOTIFY_CHAT_MESSAGE_FOLLOWED_UUID";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_STATUS = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_STATUS";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_FRIEND_STATUS = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_FRIEND_STATUS";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_BLOCKED_STATUS = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_BLOCKED_STATUS";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_PROFILE_PIC_INDEX = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT_PROFILE_PIC_INDEX";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_TEXT = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_TEXT";
	public static final String EXTRA_NOTIFY_XMPP_LOGIN = ServiceActions.class.getName() + ".EXTRA_NOTIFY_XMPP_LOGIN";
	public static final String EXTRA_NOTIFY_XMPP_DELETE = ServiceActions.class.getName() + ".EXTRA_NOTIFY_XMPP_DELETE";
	public static final String EXTRA_NOTIFY_XMPP_ERROR_CODE = ServiceActions.class.getName() + ".EXTRA_NOTIFY_XMPP_ERROR_CODE";
	public static final String EXTRA_NOTIFY_XMPP_AUTHENTICATED = ServiceActions.class.getName() + ".EXTRA_NOTIFY_XMPP_AUTHENTICATED";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE";
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_FR_JUST_ENABLED = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_FR_JUST_ENABLED";
	/**
	 * Its value ends in .EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE, the same string as
	 * EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE, so both fields name one key in an intent: a value put
	 * under one is read back under the other, and changing either string splits them into separate
	 * keys.
	 */
	public static final String EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE_COPY = ServiceActions.class.getName() + ".EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE";
	/**
	 * The value's suffix is .EXTRA_EXTRA_NOTIFY_ASYNC_FRIENDS_STATUS, not the field name, so a
	 * sender or receiver that rebuilds the key from the name instead of using this field will not
	 * match.
	 */
	public static final String EXTRA_NOTIFY_ASYNC_FRIENDS_STATUS = ServiceActions.class.getName() + ".EXTRA_EXTRA_NOTIFY_ASYNC_FRIENDS_STATUS";
	public static final String EXTRA_USER_PROFILE_VIEWED_YOU = ServiceActions.class.getName() + ".EXTRA_USER_PROFILE_VIEWED_YOU";
	public static final String EXTRA_USER_PROFILE_VIEWED_TIME = ServiceActions.class.getName() + ".EXTRA_USER_PROFILE_VIEWED_TIME";
	public static final String EXTRA_FILE_TRANSFER_STATUS = ServiceActions.class.getName() + ".EXTRA_FILE_TRANSFER_STATUS";
	public static final String EXTRA_FILE_TRANSFER_MESSAGE_ID = ServiceActions.class.getName() + ".EXTRA_FILE_TRANSFER_MESSAGE_ID";
	public static final String EXTRA_FILE_TRANSFER_PROGRESS = ServiceActions.class.getName() + ".EXTRA_FILE_TRANSFER_PROGRESS";
	public static final String NOTIFY_LOCATION_LAT_LONG = ServiceActions.class.getName() + ".NOTIFY_LOCATION_LAT_LONG";
	public static final String NOTIFY_LOCATION_LAT_LONG_AVAILABLE = ServiceActions.class.getName() + ".NOTIFY_LOCATION_LAT_LONG_AVAILABLE";
	/**
	 * The suffix here is .NOTIFY+FB_ACCESS_TOKEN_EXPIRED, with a plus sign. Action matching
	 * compares whole strings, so code must use this field rather than spell the name out.
	 */
	public static final String NOTIFY_FB_ACCESS_TOKEN_EXPIRED = ServiceActions.class.getName() + ".NOTIFY+FB_ACCESS_TOKEN_EXPIRED";
	public static final String NOTIFY_LOCATION_SETTINGS_STATUS = ServiceActions.class.getName() + ".NOTIFY_LOCATION_SETTINGS_STATUS";
	/**
	 * File transfer progress of one chat message (ModuleThreadBase.broadcastLocation), with
	 * EXTRA_FILE_TRANSFER_STATUS, EXTRA_FILE_TRANSFER_MESSAGE_ID and EXTRA_FILE_TRANSFER_PROGRESS.
	 */
	public static final String ACTION_LOCATION_UPDATE = ServiceActions.class.getName() + ".ACTION_LOCATION_UPDATE";
	public static final String ACTION_PROFILE_STATE_CHANGED = ServiceActions.class.getName() + ".ACTION_PROFILE_STATE_CHANGED";
	public static final String ACTION_BROADCAST_FRIEND_LIST_SYNC = ServiceActions.class.getName() + ".ACTION_BROADCAST_FRIEND_LIST_SYNC";
	public static final String ACTION_BROADCAST_CHAT_DELETED = ServiceActions.class.getName() + ".ACTION_BROADCAST_CHAT_DELETED";
	/**
	 * These extras use short suffixes. The class-name prefix keeps them apart from same-named
	 * extras that other classes put into the same intent.
	 */
	public static final String EXTRA_USER = ServiceActions.class.getName() + ".EXTRA_USER";
	public static final String EXTRA_BLOCKING = ServiceActions.class.getName() + ".EXTRA_BLOCKING";
	public static final String EXTRA_IS_ONLINE = ServiceActions.class.getName() + ".EXTRA_IS_ONLINE";
	public static final String EXTRA_IS_WRITE_ENABLED = ServiceActions.class.getName() + ".EXTRA_IS_WRITE_ENABLED";
	public static final String EXTRA_TYPE = ServiceActions.class.getName() + ".EXTRA_TYPE";
	public static final String EXTRA_LOGIN_TYPE = ServiceActions.class.getName() + ".EXTRA_LOGIN_TYPE";
	public static final String EXTRA_MYCHAT_JID = ServiceActions.class.getName() + ".EXTRA_MYCHAT_JID";
}
