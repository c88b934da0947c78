/*
 * Keeps one account's session state, most of it in UserPrefs and the rest in a UserDatabase whose
 * calls are all scoped to the stored username. Account status is an int from 0 to 3 under a single
 * key, and the status checks below each compare it to one value. Open chats are cached as unread
 * cursors in the sessions map. Every path that changes that map does so under its lock and then
 * reports a SessionSnapshot through sendAndWait. Alarms for chat expiry, the afire time and the
 * daily limit reset are built as broadcasts to SystemNotificationHandler, which calls back into
 * the listener methods here. activeChatId is only written on the backend handler's thread.
 */
package com.welvelix.client.chat2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obderia.queue.TransferCallback;
import com.obderia.queue.TransferQueue;
import com.ui.MessageLimiter;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.SystemNotificationHandler;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.privacy.PrivacyInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

abstract public class AccountSessionBase extends OutgoingQueueBase implements DatabaseErrorHandler, TransferCallback, SystemNotificationHandler.ActionListener {
    public static boolean isAccountActive(Context context) {
        // Only status 1 counts as active. An unset preference reads as 0, so a fresh install is
        // not active.
        return 1 == UserPrefs.getIntPreference(context, UserPrefs.XMPP_USER_ACCOUNT_STATUS, 0);
    }

    public static void setFcmTokenSyncPending(Context context, boolean s) {
        UserPrefs.setBooleanPreference(context, UserPrefs.XMPP_FCM_TOKEN_SYNC_PENDING, s);
    }

    protected static void setRatingSyncPending(Context context, boolean s) {
        UserPrefs.setBooleanPreference(context, UserPrefs.XMPP_RATING_SYNC_PENDING, s);
    }

    public static int getPendingSyncFlags(Context context) {
        // Returns the int stored by saveSyncFlags for its first argument, or 0 when unset.
        return UserPrefs.getIntPreference(context, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE_COUNT, 0);
    }

    public static int getPendingUpdateFlags(Context context) {
        // Returns the int stored by saveSyncFlags for its second argument, or 0 when unset.
        return UserPrefs.getIntPreference(context, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE_COUNT, 0);
    }

    protected void saveAccount(String userId, String password, int status) {
        // Status must be 0 to 3. Only status 0 writes the user id and password and retags the
        // logger. Any other status expects both arguments to be null and keeps the stored
        // credentials.
        Logger.requireTrue(status >= 0 && status <= 3, " XMPP:: FIXME:: Incorrect account status requested = " + status);
        if (status == 0) {
            UserPrefs.setStringPreference(context, UserPrefs.XMPP_USER_ID, userId);
            UserPrefs.setStringPreference(context, UserPrefs.XMPP_USER_PASSWORD, password);
            Logger.setTag(userId);
        } else {
            Logger.assertTrue(userId == null && password == null, " XMPP:: FIXME:: Only create account can change Username and password");
        }
        UserPrefs.setIntPreference(context, UserPrefs.XMPP_USER_ACCOUNT_STATUS, status);

    }

    protected boolean hasAccountStatus() {
        return isAccountActive(context);
    }

    public boolean hasCredentials() {
        // Both stored credentials must be present and the status must not be 2. Status 0, 1 and 3
        // all pass when credentials exist.
        return getUsername() != null && getPassword() != null && !isStatusPending();
    }

    protected boolean isStatusPending() {
        return 2 == UserPrefs.getIntPreference(context, UserPrefs.XMPP_USER_ACCOUNT_STATUS, 0);
    }

    protected boolean isDndMode() {
        // The key is a literal rather than a UserPrefs constant, so code that writes this flag
        // must use the same spelling.
        return UserPrefs.getBooleanPreference(context, "PREFERNECE_DND_MODE", false);
    }

    protected boolean isStatusOffline() {
        return UserPrefs.getIntPreference(context, UserPrefs.XMPP_USER_ACCOUNT_STATUS, 0) == 0;
    }

    protected boolean isStatusSuspended() {
        return 3 == UserPrefs.getIntPreference(context, UserPrefs.XMPP_USER_ACCOUNT_STATUS, 0);
    }

    /**
     * Carries what notifyOpenSessions and onRetry hand to sendAndWait. The sessions field holds
     * the same map object that the session keeps, not a copy, so readers see later changes to it.
     */
    public static class SessionSnapshot {
        private HashMap<String, UserDatabase.ChatCursor> sessions = null;
        private ContactPrivacyManager.CachedProfile profile = null;

        /**
         * Comes from the destroyed argument of notifyOpenSessions, or from the new-chat test in
         * onRetry.
         */
        private boolean forced;

        protected SessionSnapshot(HashMap<String, UserDatabase.ChatCursor> result, ContactPrivacyManager.CachedProfile cached, boolean force) {
            sessions = result;
            profile = cached;
            forced = force;
        }

        public HashMap<String, UserDatabase.ChatCursor> getSessions() {
            return sessions;
        }

        public ContactPrivacyManager.CachedProfile getProfile() {
            return profile;
        }

        public boolean isForced() {
            return forced;
        }
    }

    public String getUsername() {
        return UserPrefs.getStringPreference(context, UserPrefs.XMPP_USER_ID, null);
    }

    protected String getPassword() {
        return UserPrefs.getStringPreference(context, UserPrefs.XMPP_USER_PASSWORD, null);
    }

    /**
     * Created in the constructor, so it is still null while the superclass constructors run.
     */
    private UserDatabase database = null;
    /**
     * Maps a remote id to its cached unread cursor. Only cursors with at least one row are kept,
     * and each cursor removed from the map is closed. Every access below holds this map's lock.
     */
    private HashMap<String, UserDatabase.ChatCursor> sessions = new HashMap<>();

    public void saveUserRating(String jid, long timeStamp, int rating) {
        database.saveRating(getUsername(), jid, timeStamp, rating);
    }

    public Cursor getRatingsCursor() {
        return database.queryRatings(getUsername());
    }

    public void dropRatings() {
        database.dropRatingTable(getUsername());
    }

    protected String getRefreshedToken() {
        // An unset flag reads as pending, so a token is fetched until
        // setFcmTokenSyncPending(false) is called. The call may still return null if Firebase has
        // no token yet.
        if (UserPrefs.getBooleanPreference(context, UserPrefs.XMPP_FCM_TOKEN_SYNC_PENDING, true)) {
            return FirebaseInstanceId.getInstance().getToken();
        } else {
            return null;
        }
    }

    protected void saveSpeedSettings(float speed, long profileExpiry) {
        // Speed must be positive. getSpeed falls back to 1.0 when nothing has been saved.
        Logger.assertTrue(speed > 0, "FIXME:: Invalid speed is requested to set");
        UserPrefs.setFloatPreference(context, UserPrefs.XMPP_CURRENT_SPEED, speed);
        UserPrefs.setLongPreference(context, UserPrefs.PREF_XMPP_OFFER_EXPIRY, profileExpiry);
    }

    public static float getSpeed(Context context) {
        return UserPrefs.getFloatPreference(context, UserPrefs.XMPP_CURRENT_SPEED, 1.0f);
    }

    public long getLastSyncTime() {
        // Reads the value that saveSpeedSettings stored as profileExpiry.
        return UserPrefs.getLongPreference(context, UserPrefs.PREF_XMPP_OFFER_EXPIRY);
    }

    protected boolean isRatingSyncPending() {
        // Shares its key with setRatingSyncPending. An unset value reads as true.
        return UserPrefs.getBooleanPreference(context, UserPrefs.XMPP_RATING_SYNC_PENDING, true);
    }

    public float getAppRating() {
        return UserPrefs.getFloatPreference(context, UserPrefs.XMPP_CURRENT_RATING, 0.0f);
    }

    protected float getAppRatingIf(boolean enabled) {
        // With enabled false this returns 0.0 and the stored rating is not read.
        return enabled ? getAppRating() : 0.0f;
    }

    public String getAppRatingComment() {
        return UserPrefs.getStringPreference(context, UserPrefs.XMPP_CURRENT_RATING_COMMENT, null);
    }

    protected String getAppRatingCommentIf(boolean enabled) {
        // With enabled false this returns null and the stored comment is not read.
        return enabled ? getAppRatingComment() : null;
    }

    public long getAppRatingTime() {
        return UserPrefs.getLongPreference(context, UserPrefs.XMPP_CURRENT_RATING_TIME);
    }

    protected boolean limitEnabled = false;
    protected long lastResetTime = 0;

    /**
     * Marks the post-login sync: while it runs, chat expiry (getRemainingChatTime) is counted
     * from each chat's start time.
     */
    protected void setLoadingState(boolean loading) {
        limitEnabled = loading;
    }

    protected UserDatabase.FriendCodeChange setFriendStatus(String remoteId, boolean incoming, int friendCode, boolean createVcard, long chatStartTime) {
        return database.setFriendStatus(getUsername(), remoteId, incoming, friendCode, createVcard, chatStartTime);
    }

    public void saveAppRating(float rating, String comment, long timestamp, boolean syncPending) {
        // The pending flag is written before the values, so a reader that sees the new flag then
        // reads the rating stored in the steps just after.
        setRatingSyncPending(context, syncPending);
        UserPrefs.setFloatPreference(context, UserPrefs.XMPP_CURRENT_RATING, rating);
        UserPrefs.setLongPreference(context, UserPrefs.XMPP_CURRENT_RATING_TIME, timestamp);
        // A null comment keeps the previously stored comment rather than clearing it.
        if (null != comment) {
            UserPrefs.setStringPreference(context, UserPrefs.XMPP_CURRENT_RATING_COMMENT, comment);
        }
        // Listeners are told about the change only when syncPending is set. The values are stored either
        // way.
        if (syncPending) {
            requestPing();
        }
    }


    public void saveSyncFlags(int male, int female) {
        // Both counts are stored with their dirty flag set to true, so isSyncPending becomes true
        // and getFlagOrZero returns them until clearFlag resets each flag.
        saveFlagPair(UserPrefs.XMPP_APP_INVITE_DIRTY_MALE, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE_COUNT, male, true);
        saveFlagPair(UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE_COUNT, female, true);

        requestPing();
    }

    public abstract void requestPing();

    protected boolean isSyncPending() {
        // Either dirty flag is enough. Because unset flags read as true, this reports pending
        // before saveSyncFlags has ever run.
        return UserPrefs.getBooleanPreference(context, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE, true) || UserPrefs.getBooleanPreference(context, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE, true);
    }

    protected void saveFlagPair(String key, String key2, int value, boolean value2) {
        // Writes the int to key2 and the boolean to key. The argument order is the reverse of the
        // order of writes.
        UserPrefs.setIntPreference(context, key2, value);
        UserPrefs.setBooleanPreference(context, key, value2);
    }

    protected int getFlagOrZero(String key, String key2) {
        // Returns the int under key2 only while the boolean under key is true or unset. After
        // clearFlag(key) it returns 0 even though the count is still stored.
        return UserPrefs.getBooleanPreference(context, key, true) ? UserPrefs.getIntPreference(context, key2, 0) : 0;
    }

    protected void clearFlag(String key) {
        UserPrefs.setBooleanPreference(context, key, false);
    }

    protected String activeChatId = null;

    public void refreshSessionIfLoggedIn() {
        if (hasAccountStatus()) {
            // Only status 1 reloads. The false argument means the reload sends no snapshot.
            closeSessions(false);
        }
    }

    protected void closeSessions(boolean promoted) {
        String username = getUsername();
        if (username != null) {
            synchronized (sessions) {
                // The database fills the shared map in place. This runs under the lock, so no
                // other session update can interleave with it.
                database.loadUnreadCursors(username, sessions);
                if (promoted) {
                    // promoted is passed on as false, so the snapshot is never marked destroyed
                    // here.
                    notifyOpenSessions(false);
                }
            }
        }
    }

    /**
     * Callers hold the sessions lock. With exactly one open chat, its cursor is tagged with the
     * peer's profile unless a profile tag is already there. With two or more chats no tags are
     * set.
     */
    private void notifyOpenSessions(boolean destroyed) {
        if (sessions.size() == 1) {
            for (Map.Entry<String, UserDatabase.ChatCursor> result: sessions.entrySet()) {
                if (result.getValue().getTag() == null || !(result.getValue().getTag() instanceof ContactPrivacyManager.CachedProfile)) {
                    result.getValue().setTag(getPeerProfile(result.getKey()));
                }
            }
        }

        // With status 2 or DND on, the map is still updated but no snapshot is sent.
        if (!isStatusPending() && !isDndMode()) {
            sendAndWait(1, new SessionSnapshot(sessions, null, destroyed));
        }
    }

    protected void onRetry(ContactPrivacyManager.CachedProfile message) {
        synchronized (sessions) {
            // Only a chat that is already cached gets the profile as its tag. A profile for an
            // uncached user is still reported below.
            UserDatabase.ChatCursor result = sessions.get(message.getUserId());
            if (result != null) {
                result.setTag(message);
            }
            if (!isStatusPending() && !isDndMode()) {
                if (message.isPrivateMode() && message.isFullyEnabled()) {
                    // Message 2 is sent only for a profile with both private mode and full
                    // enabling. Its forced flag is true when the status is not 2 and the profile's
                    // user is not the active chat. Message 1 follows in every case.
                    sendAndWait(2, new SessionSnapshot(sessions, message, !isStatusPending() && isNewChat(message.getUserId())));
                }
                sendAndWait(1, new SessionSnapshot(sessions, null, false));
            }
        }
    }

    // Replaces the cached cursor of a chat; cursors without rows are closed instead of kept
    private void updateSession(UserDatabase.ChatCursor cursor, String remoteId, boolean notify, boolean promoted) {
        synchronized (sessions) {
            // Removing first ensures the old cursor is closed even when the new one replaces it or
            // is dropped.
            UserDatabase.ChatCursor previous = sessions.remove(remoteId);
            if (previous != null) {
                previous.getCursor().close();
            }
            if (cursor != null) {
                // A cursor whose chat has no rows is closed and the chat leaves the map, so an
                // emptied chat stops being reported.
                if (cursor.getCursor().getCount() > 0) {
                    sessions.put(remoteId, cursor);
                } else {
                    cursor.getCursor().close();
                }
            }
            if (notify) {
                // The snapshot is marked destroyed only when the caller says promoted and the chat
                // is not the active one.
                notifyOpenSessions(promoted && isNewChat(remoteId));
            }
        }
    }

    protected void closeAllSessions() {
        synchronized (sessions) {
            for (String uuid : sessions.keySet()) {
                // Closes each cursor before the map is cleared. The snapshot that follows is
                // marked destroyed and carries an empty map.
                sessions.get(uuid).getCursor().close();
            }
            sessions.clear();
            notifyOpenSessions(true);
        }
    }


    protected boolean isNewChat(String remoteId) {
        // True when no chat is active. Otherwise remoteId must be non-null, because it is compared
        // with equals.
        return activeChatId == null || !remoteId.equals(activeChatId);
    }

    protected boolean hasChatData(String remoteId) {
        return database.hasChatHistory(getUsername(), remoteId);
    }

    protected void updateTransferInfo(ChatMessage message) {
        database.updateTransferInfo(getUsername(), message);
    }

    public ChatMessage getChatMessage(String peerId, String messageId) {
        return database.getChatMessage(getUsername(), peerId, messageId);
    }

    // Stores the message and, unless suppressed, refreshes the session it belongs to
    protected UserDatabase.ChatChangeSet onUploadFinished(ChatMessage message, boolean newChat, boolean notify, boolean limitSize) {
        UserDatabase.ChatChangeSet changes = database.saveChatMessage(getUsername(), message, newChat, notify);
        if (message.isVideoCall()) {
            // For a video call, the boolean preference keyed by the transfer's user id is set to
            // false.
            clearFlag(message.getTransferInfo().getUserId());
        }
        UserDatabase.ChatCursor result = changes.getChatCursor();
        // The session is refreshed only for a download that added a message that is not noise, and
        // only when limitSize is false. Uploads and noise are stored without touching the map.
        if (message.isDownload() && changes.hasNewMessage() && !changes.isNoise() && !limitSize) {
            updateSession(result, message.getUuid(), true, message.isUnclassified());
        }
        return changes;
    }

    public boolean deleteChatsWithNotify(String[] remoteIds, boolean selected) {
        for (int i = 0; i < remoteIds.length; i++) {
            // Pending transfers of each chat are handed back to the TransferQueue before its
            // session entry is dropped.
            TransferQueue.getInstance(context).restorePending(getUsername(), remoteIds[i], getPendingTransfers(remoteIds[i], null), this);
            // Only the last id triggers a snapshot, so deleting three chats notifies once. An
            // empty array sends no snapshot but still reaches the database call.
            updateSession(null, remoteIds[i], i == remoteIds.length - 1, false);
        }
        return database.deleteChatHistories(getUsername(), remoteIds, selected);
    }

    protected boolean deleteChats(String[] remoteIds) {
        boolean deleted = false;
        for (int i = 0; i < remoteIds.length; i++) {
            // Each chat's session is updated silently. A single snapshot is sent after the loop
            // only if at least one chat changed.
            UserDatabase.ChatChangeSet chatChangeSet = database.clearChatHistory(getUsername(), remoteIds[i]);
            if (chatChangeSet.hasNewMessage()) {
                updateSession(chatChangeSet.getChatCursor(), remoteIds[i], false, false);
                deleted = true;
            }
        }
        if (deleted) {
            synchronized (sessions) {
                notifyOpenSessions(false);
            }
        }
        return deleted;
    }

    protected boolean deleteChat(String remoteId) {
        UserDatabase.ChatChangeSet modifiedHistory = database.clearChatHistory(getUsername(), remoteId);
        // The result of clearChatHistory decides both the session refresh and the return value. A
        // chat with nothing to clear leaves the map untouched and returns false.
        if (modifiedHistory.hasNewMessage()) {
            updateSession(modifiedHistory.getChatCursor(), remoteId, true, false);
        }
        return modifiedHistory.hasNewMessage();
    }

    protected boolean deleteContactChat(ChatMessage message) {
        UserDatabase.ChatChangeSet chatChangeSet = database.deleteMessages(getUsername(), message);
        // The session is keyed by the message's uuid, the same key onUploadFinished uses.
        if (chatChangeSet.hasNewMessage()) {
            updateSession(chatChangeSet.getChatCursor(), message.getUuid(), true, false);
        }
        return chatChangeSet.hasNewMessage();
    }

    protected UserDatabase.ChatHistoryResult openSessionFor(String remoteId, boolean canCommit) {
        // canCommit is passed through to queryChatHistory. getSessionByName is the same query with
        // it fixed to false.
        return database.queryChatHistory(getUsername(), remoteId, canCommit);
    }

    protected UserDatabase.ChatHistoryResult getSessionByName(String name) {
        return database.queryChatHistory(getUsername(), name, false);
    }

    protected boolean markSpam(String[] remoteIds, boolean spam) {
        return database.markSpam(getUsername(), remoteIds, spam);
    }

    protected Cursor queryUnreadChats(Message message) {
        return database.queryUnreadChats(getUsername(), message);
    }

    public boolean isChatNoise(String name) {
        return database.isChatNoise(getUsername(), name);
    }

    protected ArrayList<String> loadUserProfiles(boolean sentNotification) {
        // The offer table and both profile tables are removed before every cached session is
        // closed, and the snapshot of the empty map is marked destroyed. The returned list comes
        // from removing the USER_PROFILE_ table.
        database.dropOfferTable(getUsername());
        database.removeUserTable("USER_PROFILE_VIEW_TABLE_", getUsername(), sentNotification);
        ArrayList<String> activeAvatars = database.removeUserTable("USER_PROFILE_", getUsername(), sentNotification);
        closeAllSessions();
        return activeAvatars;
    }

    public boolean openChatWithAttributes(String remoteId, String[] ids, int statusType, boolean hasNotification, boolean canCommit) {
        UserDatabase.ChatChangeSet modifiedConversation = database.updateMessageStatus(getUsername(), remoteId, ids, statusType, hasNotification);
        UserDatabase.ChatCursor result = modifiedConversation.getChatCursor();
        // The session is refreshed only for status type 6 without a notification, and canCommit
        // then decides whether a snapshot is sent. The database is updated for every status type.
        if (!hasNotification && statusType == 6) {
            updateSession(result, remoteId, canCommit, false);
        }
        return modifiedConversation.hasNewMessage();
    }

    public boolean setChatExpiry(long resendTimeStamp, boolean locked) {
        return database.processOfflineMessages(getUsername(), resendTimeStamp, locked);
    }

    public boolean setProfileFlag(boolean isDndActive) {
        return database.resendPendingMessages(getUsername(), isDndActive);
    }

    protected void clearProfileTable() {
        database.createProfileTable(getUsername(), "USER_PROFILE_");
    }

    protected void clearProfileViewTable() {
        database.createProfileTable(getUsername(), "USER_PROFILE_VIEW_TABLE_");
    }

    public abstract void onProfileReceived(ContactPrivacyManager.CachedProfile message);

    protected ContactPrivacyManager.CachedProfile getPeerProfile(String remoteId) {
        return database.getPeerProfile(getUsername(), remoteId);
    }

    protected void setPeerVCard(ContactPrivacyManager.CachedProfile existingCachedProfile, String name, String number, ChatMessage id) {
        database.setPeerVCard(getUsername(), name, existingCachedProfile, number, id);
    }

    protected void markVCardComplete(String id) {
        database.markVCardComplete(getUsername(), id);
    }

    protected void blockUser(String userId, int aborted, int customProfile, String instanceId, int isBlocked, int deviceName) {
        database.blockUser(getUsername(), userId, aborted, customProfile, instanceId, isBlocked, deviceName);
    }

    protected void resetBlockDirty(String chatId) {
        database.resetBlockDirty(getUsername(), chatId);
    }

    protected Cursor getBlockedUsersCursor() {
        return database.queryBlockedUsers(getUsername());
    }

    protected void resetFriendDirty(String from) {
        database.resetFriendDirty(getUsername(), from);
    }

    protected Cursor getFriendsCursor(boolean canReport) {
        return database.queryFriends(getUsername(), canReport);
    }

    public void resetFriendState(String userId) {
        database.resetFriendState(getUsername(), userId, true);
    }

    public abstract boolean sendMessage(ChatMessage chatMessage, boolean receiptRequested);

    public Cursor getUserProfilesCursor() {
        return database.queryUserProfiles(getUsername());
    }

    public void purgeProfileViews() {
        database.purgeProfileViews(getUsername());
    }

    public void queryProfileViews(Message msg, long since) {
        database.queryProfileViews(getUsername(), since, msg);
    }

    public void deleteProfileView(Message msg, long since, String to, long timestamp) {
        database.deleteProfileView(getUsername(), msg, since, to, timestamp);
    }

    public void insertOffer(ContentValues offer) {
        database.insertOffer(getUsername(), offer);
    }

    public void deleteOffer(long ringtoneTime) {
        database.deleteOffer(getUsername(), ringtoneTime);
    }

    public Cursor getRecentCursor() {
        return database.queryOffers(getUsername());
    }

    public Cursor getPendingTransfers(String remoteId, String[] ids) {
        return database.queryPendingTransfers(getUsername(), remoteId, ids);
    }

    public boolean hasPendingSync() {
        // Logs each pending condition and then combines them. Bits 1, 2, 0x40 and 0x80 mean
        // pending while clear, and bit 4 means pending while set. For example, flags 0xC3 with a
        // clean profile, no token and no database work give false, while 0xC7 gives true.
        int flags = UserPrefs.getProfileState(context);
        Logger.logInfo("PreferenceIntegration.isMyVCardDirty(context) = " + UserPrefs.isProfileDirty(context));
        // Only whether a token exists is logged, never its value.
        Logger.logInfo("getRefreshedToken() = " + (getRefreshedToken() != null ? "<present>" : null));
        Logger.logInfo("Pending Block sync ? " + ((flags & 1) == 0));
        Logger.logInfo("Pending Friend sync ? " + ((flags & 2) == 0));
        Logger.logInfo("Pending Profile update ? " + ((flags & 4) != 0));
        Logger.logInfo("First login = " + UserPrefs.getBooleanPreference(context, UserPrefs.USER_FRESH_LOGIN, true));
        Logger.logInfo("Pending New list sync ? " + ((flags & 0x40) == 0));
        Logger.logInfo("Pending New list update on server ? " + ((flags & 0x80) == 0));
        // getRefreshedToken runs again here, so a pending token flag means Firebase is asked a
        // second time. The database check runs last and only when every earlier condition is
        // false.
        return UserPrefs.isProfileDirty(context) || getRefreshedToken() != null || (flags & 1) == 0 || (flags & 2) == 0 || (flags & 4) != 0
                || (flags & 0x40) == 0 || (flags & 0x80) == 0 || database.hasPendingSync(getUsername());
    }

    protected String[] getMessageIds(String remoteId) {
        return database.getUuids(getUsername(), remoteId);
    }

    protected boolean isFriend(String remoteId) {
        return database.isFriend(getUsername(), remoteId);
    }

    protected UserDatabase.ChatLoadResult loadChat(String remoteId, boolean newest, int count, boolean notify, long timestamp) {
        return database.loadChat(getUsername(), remoteId, newest, count, notify, timestamp);
    }

    private PendingIntent buildSyncIntent(String instanceId, String action) {
        // Using the instance id as the data Uri gives each chat its own PendingIntent. Android
        // compares action and data when matching intents, so a request code shared by every chat
        // does not merge them.
        Uri patchUri = Uri.parse(instanceId);
        Intent patch = new Intent(action, patchUri, context, SystemNotificationHandler.class);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent. cancelSyncAlarm can cancel it
        // because it rebuilds an equal intent.
        return PendingIntent.getBroadcast(context, 1, patch, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancelSyncAlarm(String instanceId, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildSyncIntent(instanceId, action));
    }

    public void scheduleSyncAlarm(String instanceId, String action, long delayMillis) {
        PendingIntent patch = buildSyncIntent(instanceId, action);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 19 plain set may be batched and delivered late, so setExact is used there.
        // ELAPSED_REALTIME does not wake the device, so the broadcast can wait until the device is
        // awake.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis, patch);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayMillis, patch);
        }
    }

    private PendingIntent buildRepeatingIntent(String instanceId, String action, int requestCode) {
        Uri patchUri = Uri.parse(instanceId);
        Intent patch = new Intent(action, patchUri, context, SystemNotificationHandler.class);
        // The request code is the caller's: 2 for the afire alarm and 3 for the daily reset. The
        // same username Uri and code must be used to cancel a given alarm.
        return PendingIntent.getBroadcast(context, requestCode, patch, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void scheduleDailyAlarm(int hour, int minute, int afireSlot) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // Milliseconds keep their current value, and a time equal to now also moves to tomorrow.
        // For example, 09:00 requested at 10:15 first fires at 09:00 the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The first trigger is the next hour:minute, today or, if that time has passed, tomorrow.
        // The interval is afireSlot minutes, for example 30 gives 1,800,000 ms. The int
        // product stays in range only up to 35,791 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), afireSlot * 60 * 1000, buildRepeatingIntent(getUsername(), ServiceActions.ACTION_SOCIAL_AFIRE_TIME, 2));
    }

    @Override
    public void onSocialAfireTime(Intent intent) {
        Logger.logError("Social afire timer expired. show notification");
        callbacks.showTimeNotification(context);
    }

    public void scheduleDailyReset() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Request code 3 keeps this alarm apart from the afire alarm, which uses code 2. The first
        // reset is the coming midnight.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, buildRepeatingIntent(getUsername(), ServiceActions.ACTION_RESET_CHAT_LIMITS, 3));
    }

    @Override
    public void onResetChatLimits(Intent intent) {
        Logger.logError("Chat limit reset counter hit. Reset chat limits");

        ContactPrivacyManager.CachedProfile profile = UserPrefs.createProfile(getUsername(), context);
        // A gender of "male" in any case selects the male remote-config key, and every other value
        // selects the female key. The long value is cast to int before the limits are reset.
        int limit = (int) com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getLong(profile.getGender().equalsIgnoreCase("male") ? "sa_ChatMessageLimit" : "sa_ChatMessageLimit_F");
        MessageLimiter.resetLimits(context, limit);
    }

    public void cancelDailyReset() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(buildRepeatingIntent(getUsername(), ServiceActions.ACTION_SOCIAL_AFIRE_TIME, 2));
    }

    protected long getRemainingChatTime(long actualCreateTime, boolean isNewChat) {
        long alarmDuration = AlarmManager.INTERVAL_DAY;

        if (limitEnabled || isNewChat) {
            // Subtracts the elapsed time, less the reset time and the create time, from one day.
            // For example, if now minus lastResetTime minus actualCreateTime is 3,600,000 ms, the
            // result is 86,400,000 - 3,600,000 = 82,800,000. A negative result is clamped to 0.
            // Without limitEnabled or isNewChat the full day is returned.
            alarmDuration = (AlarmManager.INTERVAL_DAY - (System.currentTimeMillis() - lastResetTime - actualCreateTime));
            if (alarmDuration <= 0) {
                alarmDuration = 0;
            }
        }
        return alarmDuration;
    }

    public void startChatWithOptions(String from, int status, boolean resumable, int memberCount, String aggPayload, boolean isIncoming, int unreadCount, boolean closeable, boolean isBack) {
        // The friend state is looked up from the database for every broadcast. The other arguments
        // pass through to broadcastStatus.
        broadcastStatus(from, ServiceActions.ACTION_NOTIFY_DB_MODIFIED, status, resumable, memberCount, aggPayload, isIncoming, unreadCount, isFriend(from), false, closeable, isBack);
    }

    public boolean handleChatExpiry(String instanceId, int status, long actualCreateTime) {
        boolean isLoggedIn = false;
        // Status 3 only cancels the chat's alarm. For any other status the remaining time is
        // computed with isNewChat false, so outside the loading state the full day is returned and
        // the alarm is simply scheduled.
        if (status != 3) {
            long remainingTime = getRemainingChatTime(actualCreateTime, false);
            if (remainingTime > 0) {
                Logger.logInfo(" XMPP:: Chat not expired yet. remaining duration = " + remainingTime + " UUID = " + instanceId);
                // Re-arms the expiry broadcast for this chat after the remaining time. Its data
                // Uri is the chat's id, so this replaces any earlier alarm for the same chat.
                scheduleSyncAlarm(instanceId, ServiceActions.ACTION_NEARBY_CHAT_EXPIRED, remainingTime);
            } else {
                cancelSyncAlarm(instanceId, ServiceActions.ACTION_NEARBY_CHAT_EXPIRED);
                Logger.logInfo(" XMPP:: Chat expired lets delete it UUID = " + instanceId);
                // The method returns the result of this deletion, and false on every other path.
                isLoggedIn = deleteChatsWithNotify(new String[]{instanceId}, false);
                startChatWithOptions(instanceId, 423, false, 4, null, true, -1, false, false);
            }
        } else {
            cancelSyncAlarm(instanceId, ServiceActions.ACTION_NEARBY_CHAT_EXPIRED);
        }
        return isLoggedIn;
    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {
        Logger.logError(" XMPP:: FIXME:: Database corrupted info = " + dbObj.toString());
    }

    public abstract Vector<PrivacyInfo> sendPlaceList(HashMap<String, PrivacyInfo> updated, boolean birthdayDisplayed, String lastName);

    public abstract void onFriendSync(String buttonText, boolean hidden);

    public void setActiveChat(String peerId) {
        // Posting the id to the backend handler makes handleMessage write activeChatId on that
        // looper's thread rather than the caller's.
        backendHandler.sendMessage(backendHandler.obtainMessage(101, peerId));
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;

        switch (msg.what) {
            case 101:
                // Message 101 is handled here. Every other code goes to the superclass, and its
                // result is returned.
                activeChatId = (String) msg.obj;
                break;

            default:
                handled = super.handleMessage(msg);
        }
        return handled;
    }

    public abstract long getServerTimeOffset();

    public abstract boolean handleFriendRequest(String instanceId, int status, boolean throttled);

    public abstract boolean cancelMessageTransfer(ChatMessage message, boolean removeIt);

    public abstract boolean startTransfer(ChatMessage message);

    @Override
    public void deleteRemote(String messageId) {
        // Only queues the message's remote deletion in the database. clearPendingState later runs
        // that queue for the same user.
        database.queueRemoteUrlDeletion(getUsername(), messageId);
    }

    protected void clearPendingState() {
        database.processRemoteUrlQueue(getUsername());
    }

    public void resetDndFlags() {
        database.resetDndFlags(getUsername());
    }

    protected AccountSessionBase(Context context, Looper looper, XmppServiceCallback callbackInterface) {
        // The superclass is built first. Only after it returns is the database created with this
        // object as both the corruption handler and the second callback, and then opened.
        super(context, looper, callbackInterface);
        if (database == null) {
            database = new UserDatabase(context, this, this);
            database.openDatabases();
        }
    }
}
