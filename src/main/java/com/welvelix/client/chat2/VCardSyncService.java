/*
 * Runs the profile, contact and account side of a chat client on a backend Looper. Public send*
 * methods wrap the caller's reply Message inside a numbered backend message, and handleMessage
 * does the work on the backend thread before sending that reply back to the caller's Handler.
 * Publishing your own profile moves through bit flags in the profile state kept in UserPrefs.
 * ProfilePicUploader callbacks re-enter as messages 507 and 514. onAuthenticated reconciles
 * locally flagged friend and block states with the server lists, and roster events are forwarded
 * as message 512 to the superclass handler.
 */
package com.welvelix.client.chat2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talmetec.Analytics;
import com.obderia.ProfilePicUploader;
import com.obderia.UploadCallback;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.database.UserDatabase.FriendCodeChange;
import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.listener.ContactPrivacyManager.SubscriptionCallback;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.privacy.PrivacyInfo;
import com.welvelix.util.ProfileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

/**
 * Define backend class for all VCard operations such as save and retrieve user's contact
 */
public abstract class VCardSyncService extends ChatEngine implements UploadCallback, SubscriptionCallback, RosterListener, RosterLoadedListener {

    /**
     * Created in the constructor with this class as owner. setConnectionState attaches it to the
     * connection when online and detaches it when offline. Block-list changes, profile pushes and
     * privacy-list syncs all go through it.
     */
    private ContactPrivacyManager privacyManager;

    /**
     * Holds at most one uploader; null means none is active. cancelUpload cancels it and clears
     * it. startProfileUpdate creates one only when this is null. trySetVCardState starts a waiting
     * uploader after a successful profile push.
     */
    private ProfilePicUploader uploadTask;

    /**
     * Time base of the offer (activity factor) schedule, subtracted from the wall clock; 0 keeps
     * the offer times in wall-clock milliseconds, so stored offers stay valid after a restart.
     */
    private long startTime = 0;

    /**
     * Immutable request carried as the reply Message's obj from sendSetBlockState to case 511. The
     * profile may be null, except on the first block of a peer with no stored profile.
     */
    private class BlockRequest {

        private String userId;

        private boolean blocked;

        private ContactPrivacyManager.CachedProfile profile;

        private int mode;

        private String reason;

        public BlockRequest(String userId, boolean blocked, int mode, String reason, ContactPrivacyManager.CachedProfile profile) {
            this.userId = userId;
            this.blocked = blocked;
            this.profile = profile;
            this.mode = mode;
            this.reason = reason;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isBlocked() {
            return blocked;
        }

        public ContactPrivacyManager.CachedProfile getProfile() {
            return profile;
        }

        public String getReason() {return reason;}

        public int getMode() {return mode;}

    }

    /**
     * The privacy manager is built here but is only connected later, in setConnectionState(true).
     */
    protected VCardSyncService(Context context, Looper backendLooper, XmppServiceCallback service) {
        super(context, backendLooper, service);

        privacyManager = new ContactPrivacyManager(this);
        uploadTask = null;
    }

    //region :: Calls from UI threads

    public void sendLogin(String username) {
        // Message 501 carries the username and reaches handleLogin with override true.
        backendHandler.sendMessage(backendHandler.obtainMessage(501, username));
    }

    public void sendLoginNoOverride() {
        // Message 502 has no username and reaches handleLogin with override false. When the status
        // is offline it therefore does nothing, so the null name is never used.
        backendHandler.sendEmptyMessage(502);
    }

    public void sendLogout() {

        backendHandler.sendEmptyMessage(503);
    }

    public void sendDeleteAccount() {

        backendHandler.sendEmptyMessage(504);
    }

    /**
     * The reply Message is built from the caller's Handler with the same what code and payload,
     * then sent as the obj of the backend message. The backend later sends it to replyHandler's
     * target, so replyHandler must not be null. The fresh-login flag is only raised here;
     * trySetVCardState clears it after a successful push.
     */
    public void sendSetVCard(CachedProfile profile, boolean newLogin, Handler replyHandler) {

        if (newLogin) {
            UserPrefs.setBooleanPreference(context, UserPrefs.USER_FRESH_LOGIN, newLogin);
        }

        Message uiMessage = replyHandler.obtainMessage(505, profile);

        backendHandler.sendMessage(backendHandler.obtainMessage(505, uiMessage));
    }

    public void sendGetMyVCard(Handler replyHandler) {


        // The reply starts with a null obj; case 506 fills it with the profile built from
        // UserPrefs.
        Message uiMessage = replyHandler.obtainMessage(506, null);

        backendHandler.sendMessage(backendHandler.obtainMessage(506, uiMessage));
    }



    public void sendGetPeerVCard(String peer, Handler replyHandler) {

        // The reply's obj holds the peer id on the way in. Case 508 replaces it with the stored
        // profile, or with null if there is none.
        Message uiMessage = replyHandler.obtainMessage(508, peer);
        backendHandler.sendMessage(backendHandler.obtainMessage(508, uiMessage));
    }

    public void sendSetBlockState(String uuid, boolean block, int mode, CachedProfile profile, String reason, Handler replyHandler) {
        BlockRequest request = new BlockRequest(uuid, block, mode, reason, profile);

        Message uiMessage = replyHandler.obtainMessage(511, request);
        backendHandler.sendMessage(backendHandler.obtainMessage(511, uiMessage));
    }

    public void sendGetBlockList(Handler replyHandler) {


        Message uiMessage = replyHandler.obtainMessage(513);
        backendHandler.sendMessage(backendHandler.obtainMessage(513, uiMessage));
    }

    /**
     * The profile is saved as dirty before the message is queued. If the push in case 515 fails,
     * the dirty flag stays set, and finishProfileUpdate retries the push when state bit 4 is
     * clear.
     */
    public void sendUpdateVCardFields(CachedProfile profile, Handler replyHandler) {

        UserPrefs.saveDirtyProfile(context, profile);

        Message uiMessage = replyHandler.obtainMessage(515, profile);
        backendHandler.sendMessage(backendHandler.obtainMessage(515, uiMessage));
    }


    /**
     * The duration is autoboxed to a Long in the reply obj, and case 516 unboxes it. A value above
     * zero enables DND; zero or less turns it off.
     */
    public void sendSetDndDuration(long durationInMillis, Handler replyHandler) {

        Message uiMessage = replyHandler.obtainMessage(516, durationInMillis);
        backendHandler.sendMessage(backendHandler.obtainMessage(516, uiMessage));
    }


    /**
     * Both the start and end times use the startTime base. Example: factor 0.5, duration 60000 and
     * clock T give aost = T and aoet = T + 60000. If either value is not positive, nothing is
     * queued and the replyHandler never receives a message.
     */
    public void sendRecordFactor(float actionFactor, long durationInMillis, Handler replyHandler) {

        if (actionFactor > 0 && durationInMillis > 0) {
            long activityOnTime = System.currentTimeMillis() - startTime;

            ContentValues factorValues = new ContentValues();

            factorValues.put("aof", actionFactor);
            factorValues.put("aost", activityOnTime);
            factorValues.put("aoet", activityOnTime + durationInMillis);

            Message uiMessage = replyHandler.obtainMessage(517, factorValues);
            backendHandler.sendMessage(backendHandler.obtainMessage(517, uiMessage));
        } else {
            Logger.logError("FIXME:: Invalid values for factor = " + actionFactor + " durationInMillis = " + durationInMillis);
        }

    }
    //endregion

    //region :: Handler calls from UI and module threads

    public void updateFactorSchedule() {

        // Adds up the factors of unexpired rows on top of a base of 1 and deletes the expired
        // rows. It sets the 518 timer for the first unexpired row in cursor order. Example: rows
        // (0.5, ends in 30 s) and (0.25, ends in 90 s) give 1.75, and a timer of 30000 ms if the
        // 0.5 row comes first. When that timer fires, the method runs again: the expired row is
        // deleted and the next one is scheduled.
        long activityTime = System.currentTimeMillis() - startTime;

        // Three callers use this method: cases 517 and 518 and onAuthenticated. Dropping any
        // pending 518 first keeps at most one expiry timer queued.
        backendHandler.removeMessages(518);

        Cursor factors = getRecentCursor();
        // With no active rows, saveSpeedSettings receives 1 and a remaining time of 0.
        float activityFactors = 1;
        boolean alreadyScheduled = false;
        long timeLeftOnScheduledFactor = 0;

        if (factors != null ) {
            factors.moveToFirst();

            for (int i = 0; i < factors.getCount(); i++) {

                long endTime = factors.getLong(factors.getColumnIndex("aoet"));
                float actionFactor = factors.getFloat(factors.getColumnIndex("aof"));

                // A row whose end time equals the current activity time counts as expired and is
                // deleted.
                if (activityTime >= endTime) {
                    //Factors has completely expired
                    deleteOffer(endTime);
                } else {

                    long millisTillExpiry = endTime - activityTime;

                    if (!alreadyScheduled) {

                        backendHandler.sendEmptyMessageDelayed(518, millisTillExpiry);

                        alreadyScheduled = true;
                        timeLeftOnScheduledFactor = millisTillExpiry;
                    }

                    activityFactors += actionFactor;
                }

                factors.moveToNext();
            }

            factors.close();
        }

        saveSpeedSettings(activityFactors, timeLeftOnScheduledFactor);
    }

    //endregion

    // Hex digest built without zero padding of single-digit bytes
    private String md5Hex(String value) {
        // value is only reassigned after the digest succeeds, so on any exception the input string
        // is returned unchanged. Example: digest bytes 0x0a, 0xff give "aff", so the result can be
        // shorter than 32 characters.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            String hex = "";
            for (int i = 0; i < digest.length; i++) {
                hex = hex + Integer.toHexString(digest[i] & 0xff);
            }
            value = hex;
        } catch (Exception e) {
            Logger.logException(e);
        }
        return value;
    }

    /**
     * When offline with override set, it stores the account with the name, its hash and state 0,
     * then connects; without override it does nothing. In any other status it ignores username,
     * stores null credentials with state 1, closes sessions (passing whether the status was
     * pending) and reconnects.
     */
    private void handleLogin(String username, boolean override) {
        if (isStatusOffline()) {
            if (override) {
                saveAccount(username, md5Hex(username), 0);
                connect();
            }
        } else {
            boolean pending = isStatusPending();
            if (pending) {
                Analytics.logLogin(context);
            }
            saveAccount(null, null, 1);
            closeSessions(pending);
            reconnect();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {


        // Runs on the backend Looper, so every case here runs on one thread, one at a time. Each
        // handled case returns true; unknown codes, including 512 and 308, go to the superclass.
        switch (msg.what) {

            // login
            case 501:
            // login without override
            case 502: {

                // Only 501 overrides; see sendLoginNoOverride for why its null name is harmless.
                boolean override = (msg.what == 501);

                handleLogin((String) msg.obj, override);
                break;
            }

            // logout
            case 503: {

                // The logout event is not logged while the status is pending.
                if (!isStatusPending()) {
                    Analytics.logLogout(context);
                }

                closeAllSessions();

                // State 2 is written only when an account status already exists. The login state
                // is cleared and the connection dropped in every case.
                if (hasAccountStatus()) {
                    saveAccount(null, null, 2);
                }

                clearLoginState();
                disconnect();
                break;
            }

            // delete account
            case 504: {

                // The analytics event is recorded before state 3 is saved. Then profiles are
                // reloaded, the account action runs, and the map logged-out flag is raised.
                Analytics.logDeleteAccount(context, UserPrefs.createProfile(getUsername(), context), false);


                saveAccount(null, null, 3);

                loadUserProfiles(false);

                performAccountAction();

                //Mark user as logged out initially.
                UserPrefs.setBooleanPreference(context, "preference_user_map_logged_out", true);
                Analytics.logMapLogin(context, false);

                break;

            }

            // set my vcard
            case 505: {
                Logger.logError("VCARD:: USER_SESSION_XMPP_SET_MY_VCARD called");
                // This is the caller's Message built in sendSetVCard; its obj is the new profile.
                Message replyTo = (Message) msg.obj;

                CachedProfile profile = (CachedProfile) replyTo.obj;

                Analytics.setUserProperties(context, profile);



                // Any running upload is dropped so that a new uploader can be created for this
                // profile.
                cancelUpload();

                // & binds before |, so bits 0x38 are cleared and bit 4 is set. Example: 0x13B &
                // ~0x38 = 0x103, then | 4 = 0x107. On a fresh login, clearing 0x100 then leaves
                // 0x007.
                int profileState = UserPrefs.getProfileState(context) & ~0x38 | 4;

                boolean newLogin = UserPrefs.getBooleanPreference(context, UserPrefs.USER_FRESH_LOGIN, true);
                if (newLogin) {
                    profileState &= ~0x100;
                }

                UserPrefs.setProfileStateAndNotify(context, profileState, null, 0, true);

                //Save this profile in shared preferences.
                UserPrefs.saveProfile(context, profile);

                // The stored state now has 0x10 and 0x20 clear, so finishProfileUpdate takes its
                // incomplete branch. Because override is true, it may start an uploader there.
                finishProfileUpdate(profile, true);

                // The reply goes back unchanged, still carrying the profile.
                replyTo.getTarget().sendMessage(replyTo);
                break;
            }

            // get my vcard
            case 506: {

                Message replyTo = (Message) msg.obj;
                // The reply's obj is replaced by a profile built from the stored preferences for
                // the current user.
                replyTo.obj = UserPrefs.createProfile(getUsername(), context);
                replyTo.getTarget().sendMessage(replyTo);

                break;
            }
            // my vcard uploaded
            case 507: {

                // Posted by the upload callbacks. arg1 is 1 when it reports the full upload and 0
                // for the first thumbnail; arg2 is 1 on failure.
                CachedProfile profile = (CachedProfile) msg.obj;

                boolean errorOccured = (msg.arg2 == 1);

                if (!errorOccured) {

                    //Get final status then.
                    if (msg.arg1 == 1) {
                        // Profile pics uploaded..My profile uploaded.. Save profileUploaded in UserPrefs
                        UserPrefs.savePhotoXml(context, profile);
                        // Full upload succeeded: the photo XML is saved, bit 0x10 is set and the
                        // uploader reference is released.
                        int profileState = 0x10 | UserPrefs.getProfileState(context);


                        UserPrefs.setProfileStateAndNotify(context, profileState, null, 505, false);

                        uploadTask = null;

                    } else {
                        // This is the first thumbnail of a fresh login. Bit 0x100 is set and an
                        // uploader is created but not started; trySetVCardState starts it after a
                        // successful push.
                        int profileState = 0x100 | UserPrefs.getProfileState(context);

                        UserPrefs.setProfileStateAndNotify(context, profileState, null, 505, false);

                        uploadTask = new ProfilePicUploader(context, true, profileState, profile, this);
                    }

                    // override is false here, so finishProfileUpdate does not start another
                    // uploader itself.
                    finishProfileUpdate(profile, false);

                } else {
                    //Recoverable error
                    cancelUpload();
                    // On failure, the upload is cancelled and a 505 notice goes out for the user's
                    // chat.
                    startChatWithOptions(profile.getUserId(), 505, false, 4, null, false, -1, false, false);
                }
                break;

            }

            // get peer vcard
            case 508: {
                //Receive this command  whenever we want to fetch peers profile

                Message replyTo = (Message) msg.obj;

                // obj is cleared before the lookup, so the reply carries null when no stored
                // profile exists.
                String peer = (String) replyTo.obj;

                replyTo.obj = null;
                if ((replyTo.obj = getPeerProfile(peer)) != null) {

                    Logger.logInfo(" XMPP:: Found Peer VCard from Database not querying Server");

                } else {

                    Logger.assertTrue(false, " XMPP:: Unable to find Peer VCard from Database Asserting this should not happen");

                }
                replyTo.getTarget().sendMessage(replyTo);
                break;
            }

            // set peer vcard
            case 509: {

                //This api is used to set vcard for peer user id
                CachedProfile profile = (CachedProfile) msg.obj;

                // The peer profile is stored, re-run through onRetry, and a 509 notice goes out
                // with msg.arg1 as the options value.
                setPeerVCard(profile, profile.getUserId(), "USER_PROFILE_", null);
                onRetry(profile);

                startChatWithOptions(profile.getUserId(), 509, false, 4, null, true, msg.arg1, false, false);

                break;
            }

            // commit vcard
            case 510: {
                CachedProfile profile = (CachedProfile) msg.obj;

                // Commits a received profile through saveContact.
                saveContact(profile);

                break;

            }

            // set block state
            case 511: {
                Message replyTo = (Message) msg.obj;
                BlockRequest blockRequest = (BlockRequest) replyTo.obj;

                CachedProfile profile = blockRequest.getProfile();



                // When a peer with no stored profile is blocked for the first time, the passed
                // profile is stored first, so a local row exists before blockUser runs.
                if (blockRequest.isBlocked() && getPeerProfile(blockRequest.getUserId()) == null) {
                    Logger.assertTrue(profile != null,  "FIXME :: Profile must be passed for very first block request");

                    onProfileReceived(profile);

                }

                // For a server upload, the change is sent as a one-entry PrivacyInfo map. A null
                // result from sendPlaceList turns the outcome into 2; otherwise the returned
                // entries are applied and the profile is reloaded.
                int serverAct = privacyManager.addToBlockList(blockRequest.getUserId(), blockRequest.isBlocked());

                // 1: no action, 0: server upload, 2: server update not possible
                if (serverAct != 1) {

                    if (serverAct == 0) {
                        HashMap<String, PrivacyInfo> privacyData = new HashMap<>();

                        privacyData.put(blockRequest.getUserId(), new PrivacyInfo(blockRequest.getUserId(), blockRequest.isBlocked()?1:0, blockRequest.getMode(), blockRequest.getReason()));


                        Vector<PrivacyInfo> infos = sendPlaceList(privacyData, false, null);

                        if (infos != null) {
                            syncFriendEntries(infos);
                            profile = getPeerProfile(blockRequest.getUserId());
                            serverAct = 0;
                        } else {
                            serverAct = 2;
                        }

                    }




                    // Falls back to the stored profile when the request had none and no server
                    // result reloaded it.
                    if (profile == null) {
                        profile = getPeerProfile(blockRequest.getUserId());
                    }

                    Analytics.logInteractionDetails(context,
                            blockRequest.isBlocked() ? "block_user" : "unblock_user",
                            UserPrefs.createProfile(getUsername(), context), profile, ProfileUtils.reportReason(blockRequest.getMode()));

                    // Bit 1 is the block state and bit 2 is set when the server could not be
                    // updated. Example: a block with serverAct 2 gives 1 | 2 = 3; an unblock with
                    // serverAct 0 gives 0.
                    blockUser(blockRequest.getUserId(),
                            (blockRequest.isBlocked() ? 1 : 0) | (serverAct == 2 ? 2 : 0),
                            blockRequest.getMode(), blockRequest.getReason() , -1, -1);

                    broadcastStatus(blockRequest.getUserId(), ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION, 511, false, 4, null, true, -1, isFriend(blockRequest.getUserId()), blockRequest.isBlocked(), false, false);


                }

                // The reply always goes back with a null obj, whatever the outcome.
                replyTo.obj = null;

                replyTo.getTarget().sendMessage(replyTo);
                break;
            }

            // get block list
            case 513: {
                Message replyTo = (Message) msg.obj;

                // The cursor is not closed here, so the reply's receiver must close it.
                replyTo.obj = getBlockedUsersCursor();

                replyTo.getTarget().sendMessage(replyTo);
                break;
            }

            // my thumbnail uploaded
            case 514: {

                // Posted by onUploadFinished for thumbnails; arg2 is 1 on failure.
                CachedProfile profile = (CachedProfile) msg.obj;

                boolean errorOccured = (msg.arg2 == 1);

                if (!errorOccured) {
                    // Thumbnails succeeded: bit 0x20 is set, and an uploader built from the stored
                    // profile starts right away.
                    int profileState = 0x20 | UserPrefs.getProfileState(context);

                    UserPrefs.setProfileStateAndNotify(context, profileState, null, 505, false);

                    uploadTask = new ProfilePicUploader(context, true, profileState, UserPrefs.createProfile(profile.getUserId(), context), this);


                    uploadTask.start();

                } else {
                    //Recoverable error
                    cancelUpload();
                    startChatWithOptions(profile.getUserId(), 505, false, 4, null, false, -1, false, false);
                }

                break;
            }

            // push stored profile to server
            case 515: {

                // The push result becomes the reply's obj as a Boolean. The dirty flag is cleared
                // only on success, and the 515 notice to friends is sent either way.
                Message replyTo = (Message) msg.obj;
                CachedProfile profile = (CachedProfile) replyTo.obj;

                Analytics.setUserProperties(context, profile);

                if (privacyManager.updateProfile(getUsername(), profile)) {
                    replyTo.obj = true;
                    UserPrefs.clearProfileDirty(context);
                } else {
                    replyTo.obj = false;
                }

                replyTo.getTarget().sendMessage(replyTo);


                //Push new vcard to all other friends
                startChatWithOptions(getUsername(), 515, false, 4, null, true, 0 , false, false);


                break;
            }

            // set dnd duration
            case 516: {

                Message replyTo = (Message) msg.obj;

                // The obj is the Long boxed by sendSetDndDuration.
                long durationInMillis = (long) replyTo.obj;

                if (durationInMillis > 0) {
                    //Enabling dnd
                    scheduleSyncAlarm(getUsername(), ServiceActions.ACTION_START_STOP_DND_TIMER, durationInMillis);

                    // The duration and start time are stored so restoreTimers can work out the
                    // remaining time after a restart.
                    UserPrefs.setBooleanPreference(context, "PREFERNECE_DND_MODE", true);
                    UserPrefs.setLongPreference(context, UserPrefs.PREF_DND_DURATION, durationInMillis);
                    UserPrefs.setLongPreference(context, UserPrefs.PREF_DND_START_TIME, System.currentTimeMillis());

                    replyTo.obj = true;

                } else {
                    //Explicitly Turning off
                    cancelSyncAlarm(getUsername(), ServiceActions.ACTION_START_STOP_DND_TIMER);
                    // Turning DND off posts 308, which the superclass handles, just as
                    // restoreTimers does when DND has expired.
                    this.backendHandler.sendMessage(backendHandler.obtainMessage(308));
                    replyTo.obj = false;
                }

                replyTo.getTarget().sendMessage(replyTo);
                break;

            }

            // record activity factor
            case 517: {

                Message replyTo = (Message) msg.obj;
                ContentValues factorValues = (ContentValues) replyTo.obj;

                // The row is inserted before the schedule is recomputed, so the new window counts
                // at once. The reply keeps its ContentValues.
                insertOffer(factorValues);
                updateFactorSchedule();

                replyTo.getTarget().sendMessage(replyTo);

                break;
            }

            // factor timer elapsed
            case 518: {
                // Recomputing deletes the expired row and sets the next timer, if any.
                updateFactorSchedule();
                break;
            }


            default: {
                return super.handleMessage(msg);
            }

        }

        return true;
    }

    /**
     * Cancels and forgets the current uploader; it does nothing when none exists.
     */
    private void cancelUpload() {
        if (uploadTask != null) {
            uploadTask.cancelAll();
            uploadTask = null;
        }
    }


    /**
     * Prunes the cache and marks the peer's VCard complete. If a stored row exists, it copies the
     * private-mode flag from the passed profile onto it and runs onRetry; otherwise nothing
     * further happens.
     */
    private void saveContact(CachedProfile profile) {

        StorageUtils.pruneCache(context, false, profile);

        markVCardComplete(profile.getUserId());
        CachedProfile fromDatabase = getPeerProfile(profile.getUserId());


        if (fromDatabase != null) {
            fromDatabase.setPrivateMode(profile.isPrivateMode());
            onRetry(fromDatabase);
        }
    }

    /**
     * Bit 4 marks an update in progress. If 0x10 and 0x20 are both set, the profile is pushed with
     * bits 0x3c cleared (0x137 becomes 0x103) and the cache is pruned whether or not the push
     * succeeds. Otherwise, on a fresh login with 0x100 set, it pushes with bit 8 added, and a
     * failed push clears override; override then decides whether startProfileUpdate runs. With bit
     * 4 clear, a dirty stored profile is sent instead.
     */
    private void finishProfileUpdate(CachedProfile profile, boolean override) {

        int profileState = UserPrefs.getProfileState(context);

        Logger.logError("VCARD:: final state profile update = " + Integer.toHexString(profileState));

        if ((profileState & 4) != 0) {

            boolean profileCompleted =  ((profileState & 0x30) == 0x30);

            if (profileCompleted) {
                Logger.logError("VCARD:: Everything is done lets finish it.");
                trySetVCardState(profile, profileState & ~0x3c, profileCompleted);

                StorageUtils.pruneCache(context, true, profile);

            } else {

                boolean newLogin = UserPrefs.getBooleanPreference(context, UserPrefs.USER_FRESH_LOGIN, true);

                if (newLogin) {

                    if ((profileState & 0x100) != 0) {
                        if (!trySetVCardState(profile, profileState | 8, profileCompleted)) {
                            override = false;
                        }
                    } else {
                        Logger.logError("VCARD:: Thmubs are not uploaded yet so no change in state");
                    }
                } else {
                    Logger.logError("VCARD:: Not a fresh login.. no change in state");
                }

                if (override) {
                    startProfileUpdate(profile);
                }
            }
        } else if (UserPrefs.isProfileDirty(context)) {
            //WE have to send profile
            Logger.logError("VCARD:: isMyVCardDirty = true");

            if (privacyManager.updateProfile(getUsername(), UserPrefs.loadStoredProfile(context))) {
                UserPrefs.clearProfileDirty(context);
            }

        } else {
            Logger.logError("VCARD:: Why are we here");
        }



    }

    /**
     * This only pushes when logged in. On success it stores newState, clears the dirty and
     * fresh-login flags, and starts any waiting uploader; on failure it cancels the upload and
     * sends a 505 notice. When not logged in but credentials exist, it calls handleLogin with the
     * profile's user id and returns false.
     */
    private boolean trySetVCardState(CachedProfile profile, int newState, boolean atomicChange) {

        boolean status = false;
        if (isLoggedIn()) {
            Logger.logError("VCARD:: newState = " + Integer.toHexString(newState));
            status = privacyManager.pushProfile(profile);

            if (status) {

                //Set this profile asynronously. to UI
                UserPrefs.setProfileStateAndNotify(context, newState, getUsername(), 505, true);

                //Clear dirtyBit
                UserPrefs.clearProfileDirty(context);

                //Reset flag for new login
                UserPrefs.setBooleanPreference(context, UserPrefs.USER_FRESH_LOGIN, false);

                if (uploadTask != null) {
                    uploadTask.start();
                }

            } else {
                Logger.logError("VCARD:: Unable to set VCard canceling current requests");
                cancelUpload();

                startChatWithOptions(profile.getUserId(), 505, false, 4, null, false, -1, false, false);

            }
        } else {

            if (hasCredentials()) {
                Logger.logError("VCARD:: unable to set vcard because not in login state");
                handleLogin(profile.getUserId(), isStatusOffline());
            } else {
                Logger.logError("VCARD:: Unable to set VCard because credential are not set");

                cancelUpload();

                startChatWithOptions(profile.getUserId(), 505, false, 4, null, false, -1, false, false);
            }
        }

        return status;
    }

    /**
     * The uploader calls this once per file. The method turns events into 507 messages: the first
     * thumbnail succeeding on a fresh login gives arg1 0, arg2 0; a thumbnail failure gives 0, 1;
     * a full-size failure gives 1, 1. A full-size success sends nothing, because completion
     * arrives through onUploadFinished. photoIndex must be a valid index into the profile's items,
     * or elementAt throws.
     */
    @Override
    public void onFileUploaded(CachedProfile me, File file, boolean uploaded, boolean thumb, int photoIndex, boolean success) {
        Logger.logError("VCARD:: upload = " + uploaded + " thumb = " + thumb + " index = " + photoIndex + " success = " + success);

        if (uploaded) {
            me.getImItems().elementAt(photoIndex).setRemoteUrl(file.getName());


            if (thumb) {

                if (success) {

                    if (photoIndex == 0 && UserPrefs.getBooleanPreference(context, UserPrefs.USER_FRESH_LOGIN, true)) {
                        Message error = backendHandler.obtainMessage(507, me);
                        error.arg1 = 0;
                        error.arg2 = 0;
                        backendHandler.sendMessage(error);
                    }

                } else {
                    Message error = backendHandler.obtainMessage(507, me);
                    error.arg1 = 0;
                    error.arg2 = 1;
                    backendHandler.sendMessage(error);

                }
            } else if (!success) {

                Message error = backendHandler.obtainMessage(507, me);
                error.arg1 = 1;
                error.arg2 = 1;
                backendHandler.sendMessage(error);

            }

        } else {
            Logger.assertTrue(false, "FIXME:: This API of AWS download is not in use");

        }
    }

    /**
     * Reports the end of a pass. A thumbnail pass becomes 514 and a full pass becomes 507 with
     * arg1 1; in both, arg2 is 1 when failed.
     */
    @Override
    public void onUploadFinished(CachedProfile me, boolean failed, boolean uploaded, boolean thumb) {

        Logger.logError("VCARD:: failed = " + failed + " upload = " + uploaded + " thumb = " + thumb);

        if (uploaded) {
            //Get final status then.
            if (thumb) {
                Message error = backendHandler.obtainMessage(514, me);
                error.arg1 = 0;
                error.arg2 = failed?1:0;

                backendHandler.sendMessage(error);
            } else {
                Message state = backendHandler.obtainMessage(507, me);

                state.arg1 = 1;
                state.arg2 = failed? 1: 0;

                backendHandler.sendMessage(state);

            }
        } else {
            Logger.assertTrue(false, "FIXME:: This API of AWS download is not in use");

        }

    }

    /**
     * Does nothing while an uploader exists, so repeated calls from finishProfileUpdate start only
     * one.
     */
    public void startProfileUpdate(CachedProfile me) {

        if (uploadTask == null) {
            Logger.logError("VCARD:: startProfileUpdate triggering download");
            int profileState = UserPrefs.getProfileState(context);
            uploadTask = new ProfilePicUploader(context, true, profileState, me, this);

            uploadTask.start();
        }
    }

    /**
     * With a username, only that user's directory is deleted. With null, every preference and both
     * profile picture directories are cleared. When filesOnly is also set, empty lists are synced
     * with the second argument false and true, the same flags onAuthenticated uses for the block
     * list and the friend list.
     */
    @Override
    public void onFriendSync(String username, boolean filesOnly) {

        if (username != null) {
            StorageUtils.deleteRecursively(context, StorageUtils.getOrCreateDirectory(context, username, true));
        } else {
            UserPrefs.clearAll(context);
            StorageUtils.deleteRecursively(context, StorageUtils.getProfilePicsDir(context, false));
            StorageUtils.deleteRecursively(context, StorageUtils.getProfilePicsDir(context, true));

            if (filesOnly) {
                privacyManager.syncPrivacyList(new Vector<PrivacyItem>(), false, true, false);
                privacyManager.syncPrivacyList(new Vector<PrivacyItem>(), true, true, false);
            }
        }
    }

    @Override
    protected void onAuthenticated() {

        setLoadingState(true);
        super.notifyOpenSessions(true);

        privacyManager.startSync(getUsername());

        int profileState = UserPrefs.getProfileState(context);

        Vector<PrivacyItem> blockList = new Vector<>();

        HashMap<String, PrivacyInfo> currentStatus = new HashMap<>();

        // Each flag is true when its bit in the profile state is clear: bit 1 for dirtyBlocked, 2
        // for firstSync, 0x40 for firstFetch and 0x80 for mustFlushStatus.
        boolean dirtyBlocked = ((profileState & 1) == 0);

        boolean firstSync = ((profileState & 2) == 0);

        boolean firstFetch = ((profileState & 0x40) == 0);

        boolean mustFlushStatus = ((profileState & 0x80) == 0);

        // Any profile update left unfinished from an earlier session is completed before friend
        // states are reconciled.
        finishProfileUpdate(UserPrefs.createProfile(getUsername(), context), true);

        Cursor chats = getFriendsCursor(false);

        boolean blockListDirty = dirtyBlocked;

        if (chats != null) {
            chats.moveToFirst();

            boolean friendsDirty = firstSync;

            for (int i = 0; i < chats.getCount(); i++) {

                String username = chats.getString(chats.getColumnIndex("X_UID"));

                long firstMessageTimeStamp = chats.getLong(chats.getColumnIndex("M_FM_TS"));

                int saxDataIn = chats.getInt(chats.getColumnIndex("SAXFRIEND"));

                // SAXFRIEND packs a dirty bit (4) and a two-bit status; for example, 6 means dirty
                // with status 2.
                boolean saxData = ((saxDataIn & 4) != 0);
                int saxValue = (saxDataIn & 3);

                friendsDirty = friendsDirty || saxData;

                // SAXBLOCK packs a dirty bit (2) and a blocked bit (1); for example, 3 means dirty
                // and blocked.
                int saxMetadata = chats.getInt(chats.getColumnIndex("SAXBLOCK"));

                boolean saxMetaDataDirty = ((saxMetadata & 2) != 0);

                boolean saxMetaDataBlock = ((saxMetadata & 1) != 0);

                blockListDirty = blockListDirty || saxMetaDataDirty;


                int msgCount = chats.getInt(chats.getColumnIndex("pct"));


                handleChatExpiry(username, saxValue, firstMessageTimeStamp);


                // During a first sync, local statuses are not pushed; the server friend list is
                // applied further down instead.
                if (!firstSync && (saxData || mustFlushStatus)) {

                    Logger.logInfo("NEWPLIST:: User friend status dirty... updating server for UUID = " + username);

                    currentStatus.put(username, new PrivacyInfo(username, true, saxValue, firstMessageTimeStamp, msgCount, null));

                    // A status chat message is sent only for peers with no chat data yet.
                    if (!hasChatData(username)) {
                        //sending chat status.
                        ChatMessage chatMsg = ChatMessage.obtain().initOutgoingMessage(username, null,String.valueOf(saxValue), null ,
                                1, System.currentTimeMillis() - getServerTimeOffset(), 0, 0, null, false, null, null, 0, null, null, null);

                        sendMessage(chatMsg, false);
                        chatMsg.recycle();
                    }
                }

                // While dirtyBlocked is set, local block flags are ignored and the server's block
                // list is taken instead.
                if (!dirtyBlocked) {
                    if (saxMetaDataBlock) {
                        // The order is the current list size, so items are numbered 0, 1, 2 in
                        // cursor order. All four filters are off.
                        PrivacyItem blockEntity = new PrivacyItem(PrivacyItem.Type.jid, ProfileUtils.toJid(username), false, blockList.size());
                        blockEntity.setFilterIQ(false);
                        blockEntity.setFilterMessage(false);
                        blockEntity.setFilterPresenceIn(false);
                        blockEntity.setFilterPresenceOut(false);

                        blockList.add(blockEntity);
                    }

                    if (saxMetaDataDirty || mustFlushStatus) {
                        Logger.logInfo("NEWPLIST:: User block status dirty... updating server for UUID = " + username);

                        PrivacyInfo info = currentStatus.get(username);

                        // Merges into the entry already created for a dirty friend status when
                        // there is one, so one PrivacyInfo per user reaches sendPlaceList.
                        if (info == null) {
                            currentStatus.put(username, new PrivacyInfo(username, saxMetaDataBlock?1:0, 0,  null));
                        } else {
                            info.setBlockState(saxMetaDataBlock?1:0, info.getBlockReason(), info.getBlockDetails());
                        }
                    }
                }

                chats.moveToNext();
            }

            chats.close();
        }



        if (firstSync) {

            Vector<PrivacyItem> friendList = new Vector<>();

            // A true result counts as failure here. On success, each server friend gets status 3
            // locally and in currentStatus.
            boolean syncFailed = privacyManager.syncPrivacyList(friendList, true, true, true);


            if (!syncFailed) {
                Logger.logInfo(" XMPP:: Friends list after launch.. Count = " + (friendList != null ? friendList.size() : 0));

                if (friendList != null) {
                    for (int i = 0; i < friendList.size(); i++) {

                        String jid = ProfileUtils.stripDomain(friendList.elementAt(i).getValue());

                        setFriendStatus(jid, true, 3, false, 0);

                        PrivacyInfo info = currentStatus.get(jid);
                        if (info == null) {
                            currentStatus.put(jid, new PrivacyInfo(jid, true, 3, 0, 0, null));
                        } else {
                            info.setUserStatusFlag(3, true);
                        }

                    }
                }
            } else {
                Logger.logError("NEWPLIST:: Friend list download from server failed");
            }
        }

        // The result is named asyncDownload. When the list was dirty and the result is false, the
        // block list counts as settled: a downloaded list is applied if dirtyBlocked was set, and
        // bit 1 is stored.
        boolean asyncDownload = privacyManager.syncPrivacyList(blockList, false, blockListDirty, dirtyBlocked);
        Logger.logInfo("BLOCKED LIST:: Prev Dirty = " + blockListDirty + " New Dirty = " + asyncDownload);
        if (blockListDirty && !asyncDownload) {

            if (dirtyBlocked) {

                Logger.logInfo(" XMPP:: Blocked state soon after launch.. Count = " + (blockList != null ? blockList.size() : 0));


                for (int i = 0; i < blockList.size(); i++) {

                    String jid = ProfileUtils.stripDomain(blockList.elementAt(i).getValue());
                    PrivacyInfo info = currentStatus.get(jid);
                    if (info != null) {
                        // Flag 3 uses the same bit layout as case 511: blocked, plus bit 2.
                        blockUser(jid, 3, info.getBlockReason(), info.getBlockDetails(), -1, -1);
                        info.setBlockState(1, info.getBlockReason(), info.getBlockDetails());
                    } else {
                        blockUser(jid, 3,0, null,  -1, -1);
                        currentStatus.put(jid, new PrivacyInfo(jid, 1, 0, null));
                    }


                }
            }

            // With bit 1 set, dirtyBlocked is false on the next authentication, so local block
            // flags are used from then on.
            profileState |= 1;
            UserPrefs.setProfileStateAndNotify(context, profileState, null, 0, true);
        }


        if (firstFetch) {

            Vector<PrivacyInfo> infos = new Vector<>();

            try {
                infos = fetchUserList();
                // Bit 0x40 is set only when the fetch succeeds. On failure the empty vector syncs
                // nothing, and the fetch is tried again on the next authentication.
                profileState |= 0x40;
            } catch (SmackException | XMPPException.XMPPErrorException e) {
                Logger.logException(e);
            }

            syncFriendEntries(infos);
            UserPrefs.setProfileStateAndNotify(context, profileState, null, 0, true);
        }

        // Sends the collected statuses, forcing a full flush when mustFlushStatus is set. A null
        // result skips the local sync and the rating cleanup.
        Vector<PrivacyInfo> infos = sendPlaceList(currentStatus, mustFlushStatus, null);

        if (infos != null) {

            syncFriendEntries(infos);
            getRatingsCursor();

            dropRatings();

            if (mustFlushStatus && !privacyManager.syncPrivacyList(new Vector<PrivacyItem>(), true, true, false)) {
                // Setting 0x80 and 2 together stops both the full flush and the first friend sync
                // from repeating.
                UserPrefs.setProfileStateAndNotify(context, profileState | 0x82, null, 0, true);
            }
        }

        setLoadingState(false);
        refreshSessionIfLoggedIn();
        purgeProfileViews();

        // Reschedules the factor expiry timer once the sync work is done.
        updateFactorSchedule();
    }

    /**
     * For each entry, it stores the profile (a parse failure is logged and the loop goes on), then
     * updates the friend status. If the status changed, it re-sends a status chat message and
     * opens the chat by its URL-encoded stanza id. It then applies expiry, block state with
     * message counts, and the spam mark, and sends a 511 notice.
     */
    private void syncFriendEntries(Vector<PrivacyInfo> infos) {
        // One array, reused for each markSpam call.
        String[] users = new String[1];

        for (PrivacyInfo info : infos) {
            try {

                CachedProfile profile = new CachedProfile(info.getPeerJid(), new ProfileUpdateIQ(info.getJson()));

                onProfileReceived(profile);
            } catch (Exception e) {
                Logger.logException(e);
            }

            FriendCodeChange statusSignal = setFriendStatus(info.getPeerJid(), info.hasMessages(), info.getUserStatus(), true, info.getChatStartTime());

            // Only the low two status bits are kept, matching the SAXFRIEND status value.
            statusSignal.newCode &= 3;

            if (statusSignal.isChanged()) {
                //sending chat status.
                //We need to resend chat status to update our friend of the created chat message
                ChatMessage chatMsg = ChatMessage.obtain().initOutgoingMessage(info.getPeerJid(), null,
                        String.valueOf(statusSignal.newCode), null,
                        1, info.getFirstSentChatTime(), 0, 0, null, false, null, null, 0, null, null, null);


                chatMsg.setDownload(info.hasMessages());
                onUploadFinished(chatMsg, true, false, true);

                try {
                    // UTF-8 is a required charset, so the catch only logs.
                    String[] stanzaIds = {URLEncoder.encode(chatMsg.getStanzaId(), "UTF-8")};
                    openChatWithAttributes(info.getPeerJid(), stanzaIds, 2, true, false);
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }

                chatMsg.recycle();
            }

            handleChatExpiry(info.getPeerJid(), statusSignal.newCode, info.getChatStartTime());
            blockUser(info.getPeerJid(), info.getBlockStatus() , info.getBlockReason(), info.getBlockDetails(), info.getSentMessageCount(), info.getReceivedMessageCount());
            int chatType = info.getCategoryValue();


            Logger.assertTrue(chatType != -1,  "FIXME:: Chat type cannot be invalid here");


            users[0] = info.getPeerJid();
            // Any chat type other than 0 marks the peer as spam.
            markSpam(users, chatType != 0);
            //From startup update user with all his missed status changes
            startChatWithOptions(info.getPeerJid(), 511,  false, 4, null, true, -1, false, false);
        }
    }

    @Override
    protected void onDisconnected() {
        super.notifyOpenSessions(false);
        privacyManager.stopSync();
    }

    /**
     * Online, it clears the profile tables and requests the server host, then attaches the privacy
     * manager to the connection. Offline, it calls loginOrRegister, then detaches the manager.
     */
    @Override
    public void setConnectionState(boolean online) {
        if (online) {

            clearProfileTable();
            clearProfileViewTable();

            super.getServerHost();
        } else {
            super.loginOrRegister();
        }
        if (online) {
            privacyManager.init(connection, this, this);
        }  else {
            privacyManager.detach(this, this);
        }
    }

    /**
     * Stores the profile, commits it through saveContact, then sends a 509 notice with options
     * value 0.
     */
    @Override
    public void onProfileReceived(CachedProfile contactPrivacy) {
        setPeerVCard(contactPrivacy, contactPrivacy.getUserId(), "USER_PROFILE_", null);
        saveContact(contactPrivacy);

        startChatWithOptions(contactPrivacy.getUserId(), 509, false, 4, null, true, 0, false, false);

    }

    /**
     * Roster events become message 512: arg1 is 0 for added, 1 for updated, 2 for deleted, and 3
     * for a loaded roster.
     */
    @Override
    public void entriesAdded(Collection<String> users) {
        Message msg = backendHandler.obtainMessage(512, users);
        msg.arg1 = 0;
        backendHandler.sendMessage(msg);
    }

    @Override
    public void entriesUpdated(Collection<String> users) {
        Message msg = backendHandler.obtainMessage(512, users);
        msg.arg1 = 1;
        backendHandler.sendMessage(msg);

    }

    @Override
    public void entriesDeleted(Collection<String> users) {
        Message msg = backendHandler.obtainMessage(512, users);
        msg.arg1 = 2;
        backendHandler.sendMessage(msg);

    }

    /**
     * Only logs. Presences carrying the vcard-temp:x:update extension get an extra log line.
     */
    @Override
    public void presenceChanged(Presence presence) {


        Logger.logError(" XMPP:: CHECKRoster::" + presence.toString());



        if (presence.getExtension("x", "vcard-temp:x:update") != null) {

            Logger.logError(" XMPP:: CHECKRoster:: This presence contains vcard from " + presence.getFrom() + " TO = " + presence.getTo());
        }

    }

    @Override
    public void onSubscribeRequest(RosterEntry entity, String message) {

    }

    @Override
    public void onUnsubscribeRequest(RosterEntry entity, String message) {

    }

    @Override
    public void onRosterLoaded(Roster roster) {
        Logger.logError(" XMPP:: SPECIAL CHECK:: Roster loaded");
        // A null roster is ignored and nothing is posted.
        if (roster != null) {
            Message msg = backendHandler.obtainMessage(512, roster);
            msg.arg1 = 3;

            backendHandler.sendMessage(msg);
        }
    }

    /**
     * Remaining DND time is duration + start - now. Example: 3600000 + 1000000 - 2800000 = 1800000
     * ms, which is rescheduled. A value of zero or less posts 308 and cancels the alarm.
     */
    public void restoreTimers() {
        if (UserPrefs.getBooleanPreference(context, "PREFERNECE_DND_MODE", false)) {
            long dnd = UserPrefs.getLongPreference(context, UserPrefs.PREF_DND_DURATION) + UserPrefs.getLongPreference(context, UserPrefs.PREF_DND_START_TIME) - System.currentTimeMillis();
            if ( dnd > 0) {
                Logger.logInfo(" XMPP::  Restarting DND Timer for duration : " + dnd);
                //Timer has yet to expire.
                scheduleSyncAlarm(getUsername(), ServiceActions.ACTION_START_STOP_DND_TIMER, dnd);
            } else {
                Logger.logInfo(" XMPP::  DND Has expired. Notify UI for DND Expiry");
                backendHandler.sendMessage(backendHandler.obtainMessage(308));

                cancelSyncAlarm(getUsername(), ServiceActions.ACTION_START_STOP_DND_TIMER);
            }
        }

        if (UserPrefs.getBooleanPreference(context, UserPrefs.KEY_ALARM_SET, false)) {
            int alarmState = UserPrefs.getIntPreference(context, UserPrefs.SOCIAL_AFIRE_TIME, 0);

            if (alarmState > 0) {
                // State 1 schedules hour 20; any other positive state schedules hour 22. Both use
                // minute 0 and a repeat value of 24*60 = 1440.
                scheduleDailyAlarm((alarmState == 1) ? 20 : 22, 0, 24*60);
            }
        }

        // The daily reset is scheduled only when a username is stored.
        if (getUsername() != null) {
            scheduleDailyReset();
        }
    }

}
