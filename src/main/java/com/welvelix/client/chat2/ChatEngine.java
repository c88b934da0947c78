package com.welvelix.client.chat2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.talmetec.Analytics;
import com.device.DeviceInfo;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obderia.queue.ImageTransfer;
import com.obderia.queue.TransferQueue;
import com.selralix.socialafire.R;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.iq.PlaceListIQ;
import com.welvelix.client.iq.PlaceListIQProvider;
import com.welvelix.client.iq.ProfileViewIQ;
import com.welvelix.client.iq.ProfileViewIQProvider;
import com.welvelix.client.iq.RatingIQ;
import com.welvelix.client.iq.RatingIQProvider;
import com.welvelix.client.iq.TokenTimestampIQ;
import com.welvelix.client.iq.TokenTimestampIQProvider;
import com.welvelix.client.iq.TypingStatusIQ;
import com.welvelix.client.iq.TypingStatusProvider;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.listener.XmppServiceCallback;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.FileSendRequest;
import com.welvelix.client.sar.SarListener;
import com.welvelix.client.sar.SarManager;
import com.welvelix.client.sar.SarRecvExtension;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.SystemNotificationHandler;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.util.ProfileUtils;
import com.welvelix.privacy.PrivacyInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChatEngine extends NearbyMapHandler implements SarListener, ExceptionCallback, StanzaListener,
        ChatManagerListener, ChatStateListener, FileTransferListener {

    private final int bufferSize = 4096;

    // Local clock minus server clock, measured by syncWithServer; valid once timeSynced is true
    protected long timeOffset = 0L;
    protected boolean timeSynced = false;

    private ChatManager chatManager = null;
    private FileTransferManager fileTransferManager = null;
    private SarManager presenceManager = null;

    // When set, failed sends fall back to a GCM message instead of scheduling a reconnect
    private boolean retryOnFailure = false;

    private SystemNotificationHandler notificationHandler = new SystemNotificationHandler(this);

    private TypingStatusProvider ratingProvider = new TypingStatusProvider();
    private ProfileViewIQProvider viewProvider = new ProfileViewIQProvider();
    private StanzaListener ratingResultListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            TypingStatusIQ iq = (TypingStatusIQ)packet;
            if(iq.getType() == IQ.Type.result) {
                backendHandler.sendMessage(backendHandler.obtainMessage(407, iq));
            }
        }
    };

    private StanzaListener resultListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            ProfileViewIQ iq = (ProfileViewIQ)packet;
            if(iq.getType() == IQ.Type.result) {
                backendHandler.sendMessage(backendHandler.obtainMessage(432, iq));
            }
        }
    };

    private PlaceListIQProvider upProvider = new PlaceListIQProvider();
    private RatingIQProvider urnProvider = new RatingIQProvider();

    protected ChatEngine(Context context, Looper looper, XmppServiceCallback serviceCallback) {
        super(context, looper, serviceCallback);
    }

    @Override
    protected void getServerHost() {
        super.getServerHost();
        setTokenProviderEnabled(true);
        if(connection != null) {
            Logger.logInfo(" XMPP:: Engine is initialized lets add listeners with chat manager");
            chatManager = ChatManager.getInstanceFor(connection);
            chatManager.addChatListener(this);
            chatManager.setMatchMode(ChatManager.MatchMode.BARE_JID);
            chatManager.setNormalIncluded(true);
            presenceManager = SarManager.getInstance(connection);
            presenceManager.init();
            presenceManager.setMode(SarManager.SarMode.disabled);
            presenceManager.addListener(this);
            fileTransferManager = FileTransferManager.getInstanceFor(connection);
            fileTransferManager.addFileTransferListener(this);
            //Add a listener for specific type of IQ
            ProviderManager.addIQProvider("te", "jabber:iq:ty", ratingProvider);
            ProviderManager.addIQProvider("ure", "jabber:iq:urn", urnProvider);
            ProviderManager.addIQProvider("view", "jabber:iq:pa", viewProvider);
            ProviderManager.addIQProvider("upe", "jabber:iq:upn", upProvider);
            connection.addAsyncStanzaListener(ratingResultListener, ratingProvider);
            connection.addAsyncStanzaListener(resultListener, viewProvider);
        }
    }

    @Override
    protected void loginOrRegister() {
        super.loginOrRegister();
        setTokenProviderEnabled(false);
        Logger.logInfo(" XMPP:: Engine is uninitialized lets remove listeners with chat manager");
        if(presenceManager != null) {
            presenceManager.removeListener(this);
            presenceManager = null;
        }
        if(chatManager != null) {
            chatManager.removeChatListener(this);
            chatManager = null;
        }
        connection.removeAsyncStanzaListener(ratingResultListener);
        ProviderManager.removeIQProvider("te", "jabber:iq:ty");
        ProviderManager.removeIQProvider("ure", "jabber:iq:urn");
        ProviderManager.removeIQProvider("view", "jabber:iq:pa");
        ProviderManager.removeIQProvider("upe", "jabber:iq:upn");
    }

    protected void setTokenProviderEnabled(boolean tokensEnabled) {
        if(tokensEnabled) {
            ProviderManager.addIQProvider("tokts", "jabber:iq:fcmutc", new TokenTimestampIQProvider());
            syncWithServer();
        } else {
            ProviderManager.removeIQProvider("tokts", "jabber:iq:fcmutc");
        }
    }

    protected void syncWithServer() {
        if(isLoggedIn()) {
            timeSynced = false;
            timeOffset = 0L;
            try {
                String fcmToken = getRefreshedToken();
                boolean ratingSyncPending = isRatingSyncPending();
                float appRating = getAppRatingIf(ratingSyncPending);
                String ratingComment = getAppRatingCommentIf(ratingSyncPending);
                boolean flagReset = isSyncPending();
                int maleFlag = getFlagOrZero(UserPrefs.XMPP_APP_INVITE_DIRTY_MALE, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE_COUNT);
                int femaleFlag = getFlagOrZero(UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE_COUNT);
                long startTime = System.currentTimeMillis();
                TokenTimestampIQ response = connection.createPacketCollectorAndSend(new TokenTimestampIQ(ProfileUtils.toJid(getUsername()), "my.domain.com",
                        fcmToken, ratingSyncPending, appRating, ratingComment, flagReset, maleFlag, femaleFlag)).nextResultOrThrow();
                long endTime = System.currentTimeMillis();
                // Half of the round trip approximates the one-way lag to the server
                long medianLag = (endTime - startTime) / 2L;
                timeOffset = endTime - (response.getUtcTime() + medianLag);
                timeSynced = true;

                if(fcmToken != null) {
                    setFcmTokenSyncPending(context, false);
                }
                if(ratingSyncPending) {
                    if(appRating > 0.0F) {
                        setRatingSyncPending(context, false);
                    } else {
                        saveAppRating(response.getAppRating(), response.getAppRatingComment(), response.getAppRatingTime(), false);
                    }
                }
                if(flagReset) {
                    if(maleFlag > 0) {
                        clearFlag(UserPrefs.XMPP_APP_INVITE_DIRTY_MALE);
                    } else {
                        saveFlagPair(UserPrefs.XMPP_APP_INVITE_DIRTY_MALE, UserPrefs.XMPP_APP_INVITE_DIRTY_MALE_COUNT, response.getAiMaxCount(), false);
                    }
                    if(femaleFlag > 0) {
                        clearFlag(UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE);
                    } else {
                        saveFlagPair(UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE, UserPrefs.XMPP_APP_INVITE_DIRTY_FEMALE_COUNT, response.getAiFailCount(), false);
                    }
                }
                sendPendingRatings();
                clearPendingState();
                setChatExpiry(timeOffset, false);
                setProfileFlag(false);
            } catch (SmackException | XMPPException.XMPPErrorException e) {
                Logger.logException(e);
            }
        } else if(getUsername() != null) {
            scheduleSyncAlarm(getUsername(), "android.net.conn.CONNECTIVITY_CHANGE", 20000L);
        }
    }

    private void sendPendingRatings() {
        RatingIQ outgoing = new RatingIQ(IQ.Type.set, null);
        Cursor c = getRatingsCursor();

        if(c != null) {
            c.moveToFirst();
            for(int i = 0; i < c.getCount(); i++) {
                outgoing.addRating(c.getString(c.getColumnIndex("jid")), c.getInt(c.getColumnIndex("rat")));
                c.moveToNext();
            }
            c.close();
        }

        if(outgoing.getRatingCount() > 0) {
            try {
                Logger.logError("Trying to send rating of peer which was in DB and dirty");
                connection.createPacketCollectorAndSend(outgoing).nextResultOrThrow();
                dropRatings();
            } catch(Exception e) {
                Logger.logError("FIXME:: Failed to send rating of peer which was in DB and dirty");
                Logger.logException(e);
            }
        }
    }

    public boolean sendGcmFallback(ChatMessage chatMessage) {
        HashMap<String, String> pktData;
        try {
            pktData = chatMessage.toMap();
            pktData.put("cto", chatMessage.getUuid());
            pktData.put("cfr", getUsername());
            pktData.put("xmt", Message.Type.chat.toString());

            if (!chatMessage.isUnclassified()) {
                pktData.put("cdrr", Boolean.TRUE.toString());
            }

            RemoteMessage msg = new RemoteMessage.Builder(context.getString(R.string.gcm_defaultSenderId) + "@gcm.googleapis.com")
                    .setMessageId(chatMessage.getStanzaId())
                    .setData(pktData)
                    .setTtl(24 * 60 * 60).build();
            FirebaseMessaging.getInstance().send(msg);
            return true;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    @Override
    public boolean sendMessage(ChatMessage message, boolean receiptRequested) {
        if(chatManager != null) {
            Chat mChat = chatManager.createChat(message.getRemoteJid(), this);
            try {
                message.checkValid();

                if (receiptRequested) {
                    if (connection.isSmEnabled()) {
                        connection.addStanzaIdAcknowledgedListener(message.getStanzaId(), this);
                    } else {
                        Logger.logError(" XMPP:: FIXME:: Server acks are unsupported");
                    }
                }

                mChat.sendMessage(message.getSmackMessage());
                return true;
            } catch(SmackException e) {
                Logger.logException(e);
                if (retryOnFailure) {
                    return sendGcmFallback(message);
                } else {
                    scheduleSyncAlarm(getUsername(), "android.net.conn.CONNECTIVITY_CHANGE", 20000L);
                }
            }
        } else if(getUsername() != null) {
            if (retryOnFailure) {
                return sendGcmFallback(message);
            } else {
                scheduleSyncAlarm(getUsername(), "android.net.conn.CONNECTIVITY_CHANGE", 20000L);
            }
        }

        return false;
    }

    @Override
    public void onNearbyChatExpired(Intent intent) {
        backendHandler.sendMessage(backendHandler.obtainMessage(423, intent));
    }

    @Override
    public boolean handleFriendRequest(String remoteJid, int eventValue, boolean isFriend) {
        switch(eventValue) {
            case 420:
                return Analytics.logInteractionDetails(context, isFriend ? "friend_req" : "unfriend",
                        UserPrefs.createProfile(getUsername(), context), getPeerProfile(remoteJid), null); // track analytics
            case 421:
                return Analytics.logInteractionDetails(context, isFriend ? "friend_req_acc" : "friend_req_rej",
                        getPeerProfile(remoteJid), UserPrefs.createProfile(getUsername(), context), null); // track analytics
        }
        return false;
    }

    @Override
    public Vector<PrivacyInfo> sendPlaceList(HashMap<String, PrivacyInfo> plist,
                                             boolean queryOnly, String stanzaId) {

        Vector<PrivacyInfo> syncedList = null;
        if(plist == null || plist.isEmpty()) {
            syncedList = new Vector<>();
        }

        Logger.logInfo("NEWPLIST:: SET:: Total users count = " + plist.size());
        if(!plist.isEmpty() && isLoggedIn()) {
            try {
                IQ request = new PlaceListIQ(plist);

                if (stanzaId != null) {
                    request.setStanzaId(stanzaId);
                }

                PlaceListIQ response = connection.createPacketCollectorAndSend(request).nextResultOrThrow();
                syncedList = response.getPlaces();
                syncedList = (syncedList != null) ? syncedList : new Vector<PrivacyInfo>();
            } catch (SmackException | XMPPException.XMPPErrorException e) {
                Logger.logException(e);
            }
        }

        return syncedList;
    }

    protected Vector<PrivacyInfo> fetchUserList() throws SmackException, XMPPException.XMPPErrorException {
        PlaceListIQ response = connection.createPacketCollectorAndSend(new PlaceListIQ()).nextResultOrThrow();
        Logger.logInfo("NEWPLIST:: GET:: Total users count = " + response.getPlaces().size());
        return response.getPlaces();
    }

    private void resendFriendRequest(ChatMessage mMessage) {
        ChatMessage nMsg = ChatMessage.obtain().initOutgoingMessage(mMessage.getUuid(), null, String.valueOf(32), null, 1,
                System.currentTimeMillis() - timeOffset, 0, 0, null, false, null, null, 0, null, null, null);
        onUploadFinished(nMsg, timeSynced, isDndMode(), false);
        String messageIds[] = {nMsg.getStanzaId()};
        openChatWithAttributes(nMsg.getUuid(), messageIds, 2, true, false);
        nMsg.recycle();
    }

    private void replyWithFailure(android.os.Message request) {
        request.obj = false;
        request.getTarget().sendMessage(request);
    }

    private void handleProfileView(ContactPrivacyManager.CachedProfile mProfile, ChatMessage message) {
        setPeerVCard(mProfile, mProfile.getUserId(), "USER_PROFILE_VIEW_TABLE_", message);

        if (message.isDownload()) {
            Intent i = new Intent(ServiceActions.ACTION_NOTIFY_ASYNC_SOMEONE_VIEWED_PROFILE);
            i.putExtra(ServiceActions.EXTRA_USER_PROFILE_VIEWED_TIME, message.getTimestamp());
            i.putExtra("PV", message.getProtocolVersion());
            if(message.getVideoInfo() != null) {
                i.putExtra("vi", message.getVideoInfo().toString());
            }
            i.putExtra(ServiceActions.EXTRA_USER_PROFILE_VIEWED_YOU, mProfile);

            Double pvLat = message.getLatitude();
            if(pvLat != null) {
                i.putExtra("vlat", pvLat);
            }

            Double pvLon = message.getLongitude();
            if(pvLon != null) {
                i.putExtra("vlng", pvLon);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    public void handleTransferStatus(ChatMessage mMessage) {
        mMessage.logState("Transfer Status::");
        TransferState state = mMessage.getTransferState();
        boolean deleteMedia = (state == TransferState.COMPLETED);

        if (mMessage.isDownload() && deleteMedia) {
            String filename = "image_uploads" + File.separator + getUsername() + File.separator + mMessage.getRemoteUrl();
            deleteRemote(filename + "_thumb");
            deleteRemote(filename);
        }

        updateTransferInfo(mMessage);

        if (!mMessage.isDownload() && deleteMedia) {
            sendMessage(mMessage, true);
        }

        broadcastLocation(434, mMessage, mMessage.getProgress());

        if(state != TransferState.IN_PROGRESS) {
            TransferQueue.getInstance(context).cancelTransfer(mMessage, false);
        }
    }

    @Override
    public void onRetry(ImageTransfer transfer) {
        backendHandler.sendMessage(backendHandler.obtainMessage(438, transfer));
    }

    @Override
    public void onProgress(ImageTransfer transfer, TransferState state, double progress) {
        backendHandler.sendMessage(backendHandler.obtainMessage(435,
                new TransferProgress(transfer, state, progress)));
    }

    @Override
    public boolean startTransfer(ChatMessage mMessage) {
        boolean active = false;
        if (mMessage != null) {
            mMessage.setProgress(0.0);
            mMessage.setTransferState(TransferState.IN_PROGRESS);
            active = TransferQueue.getInstance(context).enqueue(getUsername(), mMessage, this);
            if (!active) {
                updateTransferInfo(mMessage);
                broadcastLocation(434, mMessage, mMessage.getProgress());
            }
        }

        return active;
    }

    @Override
    public boolean handleMessage(final android.os.Message msg) {
        switch(msg.what) {
            case 403: {
                final ChatMessage message = (ChatMessage)msg.obj;

                if(getUsername() != null) {
                    int responseCode = 403;
                    boolean openChat = false;
                    boolean chatClosed = false;
                    boolean firstMessageRequest = false;

                    if(message.isTypeThree()) {
                        Logger.logError("Entering into get device info workflow");
                        DisplayMetrics display = context.getResources().getDisplayMetrics();

                        int userAgeMin = UserPrefs.getIntPreference(context, "MIN_AGE", 18);
                        int userAgeMax = userAgeMin + UserPrefs.getIntPreference(context, "MAX_AGE", 81);
                        String genderRestraint = getGenderPrefText();

                        int totalMaleFriends = 0;
                        int totalFemaleFriends = 0;
                        int totalMaleNearby = 0;
                        int totalFemaleNearby = 0;
                        int totalMaleNoise = 0;
                        int totalFemaleNoise = 0;
                        int totalMaleBlocked = 0;
                        int totalFemaleBlocked = 0;

                        Cursor c = getFriendsCursor(false);
                        if(c != null) {
                            boolean male;
                            int mFlags;
                            int bFlags;
                            int pct;
                            c.moveToFirst();
                            for(int i = 0; i < c.getCount(); i++) {
                                male = c.getString(c.getColumnIndex("SAXGE")).equalsIgnoreCase("male");
                                mFlags = c.getInt(c.getColumnIndex("SAXFRIEND"));
                                bFlags = c.getInt(c.getColumnIndex("SAXBLOCK"));
                                pct = c.getInt(c.getColumnIndex("pct"));

                                if((bFlags & 1) != 0) {
                                    if(male) {
                                        totalMaleBlocked += 1;
                                    } else {
                                        totalFemaleBlocked += 1;
                                    }
                                } else if((mFlags & 3) == 3) {
                                    if(male) {
                                        totalMaleFriends += 1;
                                    } else {
                                        totalFemaleFriends += 1;
                                    }
                                } else if(pct == 0) {
                                    if(male) {
                                        totalMaleNearby += 1;
                                    } else {
                                        totalFemaleNearby += 1;
                                    }
                                } else {
                                    if(male) {
                                        totalMaleNoise += 1;
                                    } else {
                                        totalFemaleNoise += 1;
                                    }
                                }

                                c.moveToNext();
                            }

                            c.close();
                        }

                        ContactPrivacyManager.CachedProfile cachedProfile = UserPrefs.createProfile(getUsername(), context);

                        String profileText = "**** App Info ****\r\n";
                        profileText = profileText + "Application version: 0.9.0.38 (Beta)\r\n";
                        profileText = profileText + "App Rating = " + getAppRating() + "\r\n";
                        profileText = profileText + "App Rating Comment = " + getAppRatingComment() + "\r\n";
                        profileText = profileText + "Male Invites = " + getPendingSyncFlags(context) + "\r\n";
                        profileText = profileText + "Female Invites = " + getPendingUpdateFlags(context) + "\r\n";
                        profileText = profileText + "\r\n";

                        profileText = profileText + "**** Device Info ****\r\n";
                        profileText = profileText + "OS Version: " + Build.VERSION.RELEASE + "\r\n";
                        profileText = profileText + "Manufacturer: " + Build.MANUFACTURER + "\r\n";
                        profileText = profileText + "Model: " + Build.MODEL + "\r\n";
                        profileText = profileText + "Brand: " + Build.BRAND + "\r\n";
                        profileText = profileText + "DEVICE: " + Build.DEVICE + "\r\n";
                        profileText = profileText + "User ID: " + getUsername() + "\r\n";
                        profileText = profileText + "Screen Resolution: " + display.widthPixels + "x" + display.heightPixels + "\r\n";
                        profileText = profileText + "Screen Density: " + display.densityDpi + "dpi " + "\r\n";
                        profileText = profileText + DeviceInfo.getDescription(context) + "\r\n";
                        profileText = profileText + "\r\n";

                        profileText = profileText + "**** User Info ****\r\n";
                        profileText = profileText + "First Name: " + cachedProfile.getFirstName() + "\r\n";
                        profileText = profileText + "Last Name: " + cachedProfile.getLastName() + "\r\n";
                        profileText = profileText + "Relationship Status: " + cachedProfile.getRelationship() + "\r\n";
                        profileText = profileText + "Birthday: " + cachedProfile.getBirthday() +
                                ", Age::" + ProfileUtils.ageFromBirthDate(cachedProfile.getBirthday()) + "\r\n";
                        profileText = profileText + "Email ID: " + cachedProfile.getEducation() + "\r\n";
                        profileText = profileText + "Age pref: " + userAgeMin + "-" + userAgeMax + "\r\n";
                        profileText = profileText + "Gender pref: " + genderRestraint + "\r\n";
                        profileText = profileText + "Friends: M(" + totalMaleFriends + "), F(" + totalFemaleFriends + ")" + "\r\n";
                        profileText = profileText + "Nearby: M(" + totalMaleNearby + "), F(" + totalFemaleNearby + ")" + "\r\n";
                        profileText = profileText + "Noise: M(" + totalMaleNoise + "), F(" + totalFemaleNoise + ")" + "\r\n";
                        profileText = profileText + "Blocked: M(" + totalMaleBlocked + "), F(" + totalFemaleBlocked + ")" + "\r\n";
                        profileText = profileText + "\r\n";

                        profileText = profileText + "\r\n";

                        try {
                            profileText = profileText + "Education: " + URLDecoder.decode(cachedProfile.getEducation(), "UTF-8") + "\r\n";
                        } catch (Exception e) {
                            profileText = profileText + "Education: " + null + "\r\n";
                        }

                        profileText = profileText + "\r\n";

                        profileText = profileText + "\r\n";

                        profileText = profileText + "Profession: " + cachedProfile.getOrganization() + "\r\n";

                        ChatMessage nMessage = ChatMessage.obtain().initOutgoingMessage(message.getUuid(), null, profileText, null,
                                0, System.currentTimeMillis() - timeOffset, 0, 0, null, false, null, null,
                                0, null, null, null);
                        if(!sendMessage(nMessage, false)) {
                            sendGcmFallback(nMessage);
                        }
                        nMessage.recycle();
                    } else if(message.hasFriendRequest() && message.getTransferInfo() != null) {
                        Logger.logError("Fresh registration message received check with filter");
                        ContactPrivacyManager.CachedProfile nearbyUser = message.getTransferInfo();
                        int minAge = UserPrefs.getIntPreference(context, "MIN_AGE", 18);
                        int maxAge = UserPrefs.getIntPreference(context, "MAX_AGE", 81) + minAge;
                        int gMatch = getGenderPrefFlags() & 0xf0;

                        if(ProfileUtils.isInRangeWithFlag(nearbyUser.getAge(), minAge, maxAge,
                                ProfileUtils.genderFlags(nearbyUser.getGender()), gMatch)) {
                            Logger.logError("User fulfills criteria need to show some notification");
                            sendToUi(6, nearbyUser);
                        } else {
                            Logger.logError("User does not fulfill filter criteria so not showing any UI popup");
                        }
                    } else if(message.isTypeTwo()) {
                        ContactPrivacyManager.CachedProfile profileView = message.getTransferInfo();
                        if(profileView != null) {
                            message.setDownload(true);
                            handleProfileView(profileView, message);
                        }
                    } else if(message.hasMessageIds()) {
                        openChat = openChatWithAttributes(message.getUuid(), message.getMessageIds(),
                                6, true, false);
                        responseCode = 406;
                    } else if(message.isDeleteUpdate()) {
                        Logger.logInfo("User Deleted from server database we have to close chat here too UUID = "
                                + message.getUuid());
                        openChat = true;
                        resetFriendState(message.getUuid());
                        responseCode = 425;
                    } else if(message.isFollowUpdate()) {
                        Logger.logInfo("Somebody followed me UUID = " + message.getUuid());
                        sendToUi(5, getPeerProfile(message.getUuid()));
                    } else if(message.isDownload()) {
                        UserDatabase.ChatChangeSet changeSet = onUploadFinished(message, true, isDndMode(), msg.arg1 == 1);

                        if(message.isEdited()) {
                            responseCode = 409;
                        } else if(message.hasShortBody()) {
                            responseCode = 422;
                        } else if(changeSet.isPendingNotify()) {
                            responseCode = 426;
                            chatClosed = changeSet.isNoise();
                        }

                        openChat = changeSet.hasNewMessage();
                        if(openChat && !changeSet.isChatStarted() && message.getTransferInfo() != null) {
                            onProfileReceived(message.getTransferInfo());
                        }
                        if(openChat && changeSet.hasReachedLimit()) {
                            resendFriendRequest(message);
                            firstMessageRequest = true;
                        }
                    } else if(message.isVideoCall()) {
                        onProfileReceived(message.getTransferInfo());
                    }

                    if(openChat) {
                        startChatWithOptions(message.getUuid(), responseCode, false,
                                4, null, true, -1, chatClosed, firstMessageRequest);
                    }
                }
                synchronized (message.getSmackMessage()) {
                    message.getSmackMessage().notify();
                }
                message.recycle();
                break;
            }
            case 404: {
                Stanza ack = (Stanza)msg.obj;

                if(ack != null) {
                    if(isLoggedIn()) {
                        connection.removeStanzaIdAcknowledgedListener(ack.getStanzaId());
                    }

                    try {
                        String messageIds[] = {URLEncoder.encode(ack.getStanzaId(), "UTF-8")};

                        for (String mJid : getMessageIds(ack.getTo() != null ? ProfileUtils.stripDomain(ack.getTo()) : null)) {
                            if (openChatWithAttributes(mJid, messageIds, 2, true, false)) {
                                // Notify UI about this delivered status
                                startChatWithOptions(mJid, 404, false,
                                        4, null, true, -1, false, false);
                                break;
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.logException(e);
                    }

                    synchronized (ack) {
                        ack.notify();
                    }
                }
                break;
            }
            case 405: {
                Stanza rr = (Stanza)msg.obj;
                SarRecvExtension recvExt = (SarRecvExtension)rr.getExtension(SarRecvExtension.ELEMENT_NAME, SarRecvExtension.NAMESPACE);

                try {
                    String messageIds[] = {URLEncoder.encode(recvExt.getId(), "UTF-8")};

                    if (rr.getFrom() != null) {
                        String jid = ProfileUtils.stripDomain(rr.getFrom());
                        if (openChatWithAttributes(jid, messageIds, recvExt.getIsn() ? 20 : 4, true, false)) {
                            // Notify UI about this delivered status
                            startChatWithOptions(jid, 405, false,
                                    4, null, true, -1, false, false);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }

                synchronized (rr) {
                    rr.notify();
                }
                break;
            }
            case 407: {
                TypingStatusIQ iq = (TypingStatusIQ)msg.obj;
                String fromUser = ProfileUtils.stripDomain(iq.getFrom());
                broadcastStatus(fromUser, ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED, 407, true,
                        iq.getTypingStatus(), iq.getTypingText(), true, -1, isFriend(fromUser), false, false, false);
                break;
            }
            case 408: {
                boolean compress = false;
                android.os.Message wrapper = (android.os.Message) msg.obj;
                int responseType = wrapper.what;
                final ChatMessage messageToSend = (ChatMessage) wrapper.obj;
                boolean transfers = false;
                boolean streamly = wrapper.arg1 == 1;

                if(messageToSend.isTypeThree()) {
                    wrapper.obj = sendMessage(messageToSend, false);
                    wrapper.getTarget().sendMessage(wrapper);
                } else if(messageToSend.isTypeTwo()) {
                    wrapper.obj = sendMessage(messageToSend, false);
                    wrapper.getTarget().sendMessage(wrapper);
                } else {
                    if (messageToSend.isMediaType() && !messageToSend.isEdited()) {
                        transfers = !TransferQueue.getInstance(context).enqueue(getUsername(), messageToSend, this);
                    }

                    UserDatabase.ChatChangeSet changeSet = onUploadFinished(messageToSend, timeSynced, false, false);

                    if (changeSet.hasNewMessage()) {
                        ContactPrivacyManager.CachedProfile cProfile = null;
                        if (!changeSet.isChatStarted()) {
                            cProfile = messageToSend.getTransferInfo();
                            Analytics.logInteractionDetails(context, "start_conversation", UserPrefs.createProfile(getUsername(),
                                    context), cProfile, null);
                        }

                        if ((!changeSet.hasNewMessage() || transfers || sendMessage(messageToSend, true))
                                && messageToSend.hasShortBody()) {
                            handleFriendRequest(messageToSend.getUuid(), wrapper.what, wrapper.arg2 == 1);
                        }
                        if(streamly) {
                            wrapper.obj = null;
                            replyWithPeer(wrapper);
                        } else {
                            prepareReply(wrapper, messageToSend.getUuid(), messageToSend.hasShortBody(), false);
                        }

                        if (cProfile != null) {
                            onProfileReceived(cProfile);
                        }

                        if (changeSet.hasReachedLimit()) {
                            resendFriendRequest(messageToSend);
                            compress = true;
                        }
                        startChatWithOptions(messageToSend.getUuid(), responseType, false,
                                4, null, true, -1, false, compress);
                    } else {
                        replyWithFailure(wrapper);
                    }
                }

                // A media message whose upload could not be queued is kept alive
                if (!transfers) {
                    messageToSend.recycle();
                }
                break;
            }
            case 410: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                ChatMessage mMessage = (ChatMessage) wrapper.obj;

                TransferQueue.getInstance(context).restorePending(getUsername(), mMessage.getUuid(),
                        getPendingTransfers(mMessage.getUuid(), mMessage.getMessageIds()), this);

                if(deleteContactChat(mMessage)) {
                    prepareReply(wrapper, mMessage.getUuid(), false, false);
                    startChatWithOptions(mMessage.getUuid(), 410, false,
                            4, null, true, -1, false, false);
                } else {
                    replyWithFailure(wrapper);
                }
                mMessage.recycle();
                break;
            }
            case 411: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                String jId = (String) wrapper.obj;

                TransferQueue.getInstance(context).restorePending(getUsername(), jId, getPendingTransfers(jId, null), this);

                if(deleteChat(jId)) {
                    prepareReply(wrapper, jId, false, false);
                    startChatWithOptions(jId, 411, false,
                            4, null, true, -1, false, false);
                } else {
                    replyWithFailure(wrapper);
                }
                break;
            }
            case 412: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                String jIds[] = (String[]) wrapper.obj;

                for (String jId : jIds) {
                    TransferQueue.getInstance(context).restorePending(getUsername(), jId, getPendingTransfers(jId, null), this);
                }

                boolean statuses = deleteChats(jIds);
                if (!statuses || wrapper.arg2 != 1) {
                    replyWithFailure(wrapper);
                } else {
                    replyWithSuccess(wrapper);
                }
                break;
            }
            case 413: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                String users[] = (String[]) wrapper.obj;

                boolean status = deleteChatsWithNotify(users, true);
                if (!status || wrapper.arg2 != 1) {
                    replyWithFailure(wrapper);
                } else {
                    replyWithSuccess(wrapper);
                }
                break;
            }
            case 414: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                prepareReply(wrapper, (String) wrapper.obj, wrapper.arg1 == 1, wrapper.arg2 == 1);
                break;
            }
            case 415:
                replyWithSuccess((android.os.Message) msg.obj);
                break;
            case 416: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                ChatMessage mMessage = (ChatMessage) wrapper.obj;

                if (openChatWithAttributes(mMessage.getUuid(), mMessage.getMessageIds(), 6, false, true)) {
                    sendMessage(mMessage, false);
                    prepareReply(wrapper, mMessage.getUuid(), false, false);
                    startChatWithOptions(mMessage.getUuid(), 416, false,
                            4, null, true, -1, false, false);
                } else {
                    replyWithFailure(wrapper);
                }
                mMessage.recycle();
                break;
            }
            case 417: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                setProfileFlag(true);
                wrapper.what = 402;
                wrapper.getTarget().sendMessage(wrapper);
                break;
            }
            case 418:
                if(isLoggedIn()) {
                    try {
                        connection.sendStanza((TypingStatusIQ)msg.obj);
                    } catch (SmackException e) {
                        Logger.logException(e);
                    }
                }
                break;
            case 419:
                sendFile((FileSendRequest) msg.obj);
                break;
            case 423: {
                String mJid = ((Intent) msg.obj).getData().toString();
                deleteChatsWithNotify(new String[]{mJid}, false);
                startChatWithOptions(mJid, 423, false,
                        4, null, true, -1, false, false);
                break;
            }
            case 424:
                syncWithServer();
                break;
            case 427:
                replyWithPeer((android.os.Message) msg.obj);
                break;
            case 428: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                String users[] = (String[]) wrapper.obj;
                HashMap<String, PrivacyInfo> placeList = new HashMap<>();
                for (String user : users) {
                    placeList.put(user, new PrivacyInfo(user, false, 0, 0L, wrapper.arg1, null));
                }
                wrapper.obj = false;
                if (sendPlaceList(placeList, false, null) != null) {
                    wrapper.obj = markSpam(users, wrapper.arg1 == 1);
                }
                wrapper.getTarget().sendMessage(wrapper);
                broadcastArrayResult(users, ServiceActions.ACTION_NOTIFY_ASYNC_CHAT_TYPE, 428, wrapper.arg1, false);
                break;
            }
            case 429: {
                Stanza received = (Stanza) msg.obj;
                if (isLoggedIn()) {
                    try {
                        Message receipt = SarManager.buildReceipt((Message) received,
                                !isNewChat(ProfileUtils.stripDomain(received.getFrom())));
                        connection.sendStanza(receipt);
                    } catch (SmackException.NotConnectedException e) {
                        Logger.logException(e);
                    }
                }
                synchronized (received) {
                    received.notify();
                }
                break;
            }
            case 430: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                queryProfileViews(wrapper, timeOffset);
                wrapper.getTarget().sendMessage(wrapper);
                break;
            }
            case 431:
                if(isLoggedIn()) {
                    try {
                        connection.sendStanza((ProfileViewIQ) msg.obj);
                    } catch (SmackException e) {
                        Logger.logException(e);
                    }
                }
                break;
            case 432: {
                ProfileViewIQ profileViewResult = (ProfileViewIQ)msg.obj;
                ContactPrivacyManager.CachedProfile nearbyUser = profileViewResult.getProfileView();
                if (nearbyUser == null) break;
                ChatMessage chatMessage = ChatMessage.obtain().initOutgoingMessage(nearbyUser.getUserId(), null, null, null,
                        2, profileViewResult.getTimestamp(), 0, 0, null, false, nearbyUser, null, 1,
                        null, null, null);
                chatMessage.setDownload(true);
                handleProfileView(nearbyUser, chatMessage);
                chatMessage.recycle();
                break;
            }
            case 433: {
                android.os.Message wrapper = (android.os.Message) msg.obj;
                Bundle bundle = wrapper.getData();
                String jidName = bundle.getString("BUNDLE_PARAMETER_NAME_UUID");
                long psTime = bundle.getLong("BUNDLE_PARAMETER_NAME_TIMESTAMP");
                deleteProfileView(wrapper, timeOffset, jidName, psTime);
                wrapper.getTarget().sendMessage(wrapper);
                break;
            }
            case 435: {
                TransferProgress progress = (TransferProgress) msg.obj;
                ChatMessage mMessage = progress.transfer.getItem();
                if (mMessage != null) {
                    if (progress.transfer.isThumbUsed() && progress.state == TransferState.COMPLETED) {
                        Logger.assertTrue(!mMessage.isDownload(), "FIXME:: Download path should not hit this code");
                        progress.transfer.resetAndStart();
                    } else {
                        progress.applyProgress();
                        handleTransferStatus(mMessage);
                    }
                }
                break;
            }
            case 436: {
                Bundle bundle = (Bundle) msg.obj;
                String messageId = bundle.getString("M_ID");
                ChatMessage mMessage = getChatMessage(bundle.getString("X_UID"), messageId);
                if (mMessage != null) {
                    if (TransferQueue.getInstance(context).cancelTransfer(mMessage, !mMessage.isDownload())) {
                        mMessage.setTransferState(TransferState.PAUSED);
                        updateTransferInfo(mMessage);
                    }
                    mMessage.recycle();
                }
                break;
            }
            case 437: {
                Bundle bundle = (Bundle) msg.obj;
                String messageId = bundle.getString("M_ID");
                ChatMessage mMessage = getChatMessage(bundle.getString("X_UID"), messageId);
                if (startTransfer(mMessage)) {
                    mMessage.recycle();
                }
                break;
            }
            case 438:
                ((ImageTransfer) msg.obj).start();
                break;
            case 439: {
                android.os.Message rWrapper = (android.os.Message) msg.obj;
                int rating = rWrapper.arg1;
                String peer = (String) rWrapper.obj;
                rWrapper.obj = false;

                if(connection != null && connection.isAuthenticated()) {
                    RatingIQ ratingQuery = new RatingIQ(IQ.Type.set, null);
                    ratingQuery.addRating(peer, rating);
                    try {
                        Logger.logError("Trying to send peer rating to server");
                        connection.createPacketCollectorAndSend(ratingQuery).nextResultOrThrow();
                        rWrapper.obj = true;
                    } catch(Exception e) {
                        Logger.logError("FIXME:: Failed to send rating of peer requested from UI. Adding to DB for retry");
                        Logger.logException(e);
                        saveUserRating(peer, System.currentTimeMillis() - timeOffset, rating);
                    }
                } else {
                    saveUserRating(peer, System.currentTimeMillis() - timeOffset, rating);
                }

                Logger.logError("CHAT_MESSAGE_SET_USER_RATING finished");
                rWrapper.getTarget().sendMessage(rWrapper);
                break;
            }
            case 440: {
                android.os.Message rWrapper = (android.os.Message) msg.obj;
                String peer = (String) rWrapper.obj;
                rWrapper.obj = null;

                if(connection != null && connection.isAuthenticated()) {
                    RatingIQ ratingQuery = new RatingIQ(IQ.Type.get, peer);
                    try {
                        Logger.logError("Trying to get popularity graph for UUID = " + peer);
                        Stanza stanza = connection.createPacketCollectorAndSend(ratingQuery).nextResultOrThrow();
                        rWrapper.obj = stanza;
                    } catch(Exception e) {
                        Logger.logError("FIXME:: Unable to get popularity graph for UUID = " + peer);
                        Logger.logException(e);
                    }
                }
                rWrapper.getTarget().sendMessage(rWrapper);
                break;
            }
            default:
                return super.handleMessage(msg);
        }

        return true;
    }

    private void prepareReply(android.os.Message wrapper, String jid, boolean refresh, boolean blocking) {
        wrapper.arg1 = wrapper.what;
        wrapper.what = 401;
        wrapper.obj = openSessionFor(jid, blocking);
        if (refresh) {
            ((UserDatabase.ChatHistoryResult)wrapper.obj).setPeer(getPeerProfile(jid));
        }
        wrapper.getTarget().sendMessage(wrapper);
    }

    private void replyWithPeer(android.os.Message requester) {
        String peer = (String)requester.obj;
        requester.arg1 = requester.what;
        requester.what = 401;
        requester.obj = getSessionByName(peer);
        requester.getTarget().sendMessage(requester);
    }

    private void replyWithSuccess(android.os.Message status) {
        status.what = 402;
        queryUnreadChats(status);
        status.getTarget().sendMessage(status);
    }

    public void sendFile(FileSendRequest nextRequest) {
        OutgoingFileTransfer transfer = fileTransferManager.createOutgoingFileTransfer(ProfileUtils.toJid(nextRequest.getRecipient()));
        try {
            Logger.logInfo(" XMPP::  :: Trying to send file name = " + nextRequest.getFilePath());
            transfer.sendFile(new File(nextRequest.getFilePath()), nextRequest.getDescription());
            Logger.logInfo(" XMPP::  :: Sending file completed = " + nextRequest.getFilePath());
        } catch (SmackException e) {
            Logger.logException(e);
        }

    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        Logger.logVerbose(" XMPP:: Chat created with = " + chat.getParticipant() + " createdLocally = " + createdLocally);
        chat.addMessageListener(this);
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        if(message.getBody() != null) {
            ChatMessage chatMessage = ChatMessage.obtain().initFromMessage(message);
            if(chatMessage != null) {
                backendHandler.sendMessage(backendHandler.obtainMessage(403, chatMessage));
            }
        }
    }

    // Coming from GCM in form of hash map
    public void handleGcmMessage(final Map<String, String> message) {
        Message mMessage = new Message(ProfileUtils.toJid(getUsername()));

        JSONObject json = new JSONObject(message);
        mMessage.setBody(json.toString());
        ChatMessage chatMessage = ChatMessage.obtain().initFromMessage(mMessage);

        Logger.logInfo("GCM Message received = " + mMessage.toXML());

        synchronized (mMessage) {
            if (message.containsKey("sdr")) {
                // An FCM send receipt names no chat: without a "to", 404 looks the id up in every chat
                mMessage.setTo(null);
                backendHandler.sendMessage(backendHandler.obtainMessage(404, chatMessage.getSmackMessage()));
                chatMessage.recycle();
            } else if (message.containsKey("cdr")) {
                backendHandler.sendMessage(backendHandler.obtainMessage(405, chatMessage.getSmackMessage()));
                chatMessage.recycle();
            } else {
                android.os.Message wrapper = backendHandler.obtainMessage(403, chatMessage);
                wrapper.arg1 = Boolean.valueOf(message.get("fcmbg")) ? 1 : 0;
                backendHandler.sendMessage(wrapper);
            }

            if (callbacks.isAppInBackground()) {
                try {
                    mMessage.wait();
                } catch (InterruptedException e) {
                    Logger.logException(e);
                }
            } else {
                Logger.logInfo(" XMPP:: Since we are in foreground... don't put a wait");
            }
        }
    }

    @Override
    public void stateChanged(Chat chat, ChatState state) {
    }

    @Override
    public void onSent(Stanza mStanza) {
        if(mStanza.getFrom() != null) {
            backendHandler.sendMessage(backendHandler.obtainMessage(405, mStanza));
        }
    }

    @Override
    public void onReceived(Stanza mStanza) {
        if(mStanza.getFrom() != null) {
            backendHandler.sendMessage(backendHandler.obtainMessage(429, mStanza));
        }
    }

    @Override
    public void processPacket(Stanza packet) {
        backendHandler.sendMessage(backendHandler.obtainMessage(404, packet));
    }

    @Override
    public void processException(Exception exception) {
        Logger.logException(exception);
        backendHandler.sendMessage(backendHandler.obtainMessage(404, null));
    }

    @Override
    public void fileTransferRequest(FileTransferRequest request) {
        Logger.logVerbose(" XMPP::  :: Incoming file transfer request started. Currently only accept");

        IncomingFileTransfer transfer = request.accept();

        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        int totalWritten = 0;

        try {
            byte buffer[] = new byte[bufferSize];
            in = new BufferedInputStream(transfer.recieveFile());
            out = new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory()
                    + File.separator + "test.jpg"));
            int readData;

            Logger.logVerbose(" XMPP::  Total size Vailable = " + in.available());

            while (in.available() > 0) {
                readData = in.read(buffer, 0, bufferSize);
                Logger.logVerbose(" XMPP::  :: Chunk size copied = " + readData);
                out.write(buffer, 0, readData);
                totalWritten += readData;
            }

            Logger.logVerbose(" XMPP::  :: Amount copied = " + totalWritten);
        } catch(SmackException | XMPPException.XMPPErrorException | IOException e) {
            Logger.logException(e);
        } finally {
            Logger.logVerbose(" XMPP:: Finally closing all streams");
            if(in != null) {
                try {
                    in.close();
                    Logger.logVerbose(" XMPP:: Input stream closed");
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
            if(out != null) {
                try {
                    out.close();
                    Logger.logVerbose(" XMPP:: Output stream closed");
                } catch (IOException e) {
                    Logger.logException(e);
                }
            }
        }
        Logger.logVerbose(" XMPP::  :: Incoming file transfer completed");
    }

    public void sendUpdateRequest(boolean profileFlag, int responseCode, final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(430);
        wrapper.arg1 = profileFlag ? 1 : 0;
        wrapper.arg2 = responseCode;
        android.os.Message listMessage = backendHandler.obtainMessage(430, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestChatSession(String jid, final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(jid, null, null, null,
                3, System.currentTimeMillis() - timeOffset, 0, 0, null, false, null, null, 0,
                null, null, null);
        android.os.Message wrapper = sender.obtainMessage(408, message);
        android.os.Message listMessage = backendHandler.obtainMessage(408, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestLocationUpdate(ContactPrivacyManager.CachedProfile cProfile, int blocked, JSONArray mediaList, final Handler sender) {
        ContactPrivacyManager.CachedProfile sProfile = UserPrefs.createProfile(getUsername(), context);
        sProfile.encodeFields();
        Double pvLon, pvLat;
        try {
            pvLat = Double.parseDouble(UserPrefs.getStringPreference(context, "preference_last_set_virtual_location_lat", null));
            pvLon = Double.parseDouble(UserPrefs.getStringPreference(context, "preference_last_set_virtual_location_lng", null));
        } catch (Exception e) {
            pvLon = pvLat = null;
        }
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(cProfile.getUserId(), null, null, null,
                2, System.currentTimeMillis() - timeOffset, 0, 0, null, false, cProfile, sProfile, blocked,
                mediaList, pvLat, pvLon);
        android.os.Message wrapper = sender.obtainMessage(408, message);
        android.os.Message listMessage = backendHandler.obtainMessage(408, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestFriendship(String jid, boolean enable, final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(jid,
                null, String.valueOf(enable ? 1 : 0), null, 1,
                System.currentTimeMillis() - timeOffset, 0, 0, null, false, null,
                null, 0, null, null, null);
        android.os.Message wrapper = sender.obtainMessage(420, message);
        wrapper.arg2 = enable ? 1 : 0;
        android.os.Message listMessage = backendHandler.obtainMessage(408, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestFriendResponse(String jid, boolean yesNo, final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(jid,
                null, String.valueOf(yesNo ? 3 : 0), null, 1,
                System.currentTimeMillis() - timeOffset, 0, 0, null, false, null,
                null, 0, null, null, null);
        android.os.Message wrapper = sender.obtainMessage(421, message);
        wrapper.arg2 = yesNo ? 1 : 0;
        android.os.Message listMessage = backendHandler.obtainMessage(408, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestChatWithProfile(String user, String profile,
                                       String mediaId, int messageType, ContactPrivacyManager.CachedProfile nearbyUser, final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(user, null, profile, null,
                messageType, System.currentTimeMillis() - timeOffset, 0, 0, mediaId, false, nearbyUser, null, 0,
                null, null, null);
        android.os.Message wrapper = sender.obtainMessage(408, message);
        android.os.Message listMessage = backendHandler.obtainMessage(408, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestChatMessage(String user, String body, String idString,
                                   final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(user, idString, body, null,
                0, System.currentTimeMillis() - timeOffset, 0, 0, null, true, null, null, 0,
                null, null, null);
        android.os.Message wrapper = sender.obtainMessage(408, message);
        android.os.Message listMessage = backendHandler.obtainMessage(408, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestChatDelete(String user, String messages[], final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(user, null, null, messages,
                0, System.currentTimeMillis() - timeOffset, 0, 0, null, false, null, null, 0,
                null, null, null);
        android.os.Message wrapper = sender.obtainMessage(410, message);
        android.os.Message listMessage = backendHandler.obtainMessage(410, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestDeleteMessage(String user, final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(411, user);
        android.os.Message listMessage = backendHandler.obtainMessage(411, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestBatchDelete(String users[], int operations, boolean flush,
                                   final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(412, users);
        wrapper.arg1 = operations;
        wrapper.arg2 = flush ? 1 : 0;
        android.os.Message listMessage = backendHandler.obtainMessage(412, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestBatchUpdate(String users[], int mode, boolean flush,
                                   final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(413, users);
        wrapper.arg1 = mode;
        wrapper.arg2 = flush ? 1 : 0;
        android.os.Message listMessage = backendHandler.obtainMessage(413, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestMessageAction(final String user,
                                     final Handler sender,
                                     int operation,
                                     boolean refresh,
                                     boolean blocking) {
        android.os.Message wrapper = sender.obtainMessage(operation, user);
        wrapper.arg1 = refresh ? 1 : 0;
        wrapper.arg2 = blocking ? 1 : 0;

        android.os.Message listMessage = backendHandler.obtainMessage(414, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestStatus(int operation, final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(415);
        wrapper.arg1 = operation;
        android.os.Message listMessage = backendHandler.obtainMessage(415, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestMessagePatch(String jId, String messageIds[], final Handler sender) {
        ChatMessage message = ChatMessage.obtain().initReadReceipt(jId, messageIds);
        android.os.Message wrapper = sender.obtainMessage(416, message);
        android.os.Message listMessage = backendHandler.obtainMessage(416, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestBlockedUsers(String users[], int batchSize, final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(428, users);
        wrapper.arg1 = batchSize;
        android.os.Message listMessage = backendHandler.obtainMessage(428, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void sendTypingStatus(String to, boolean isTyping, String type) {
        android.os.Message message = backendHandler.obtainMessage(418, new TypingStatusIQ(ProfileUtils.toJid(getUsername()),
                ProfileUtils.toJid(to), isTyping ? 1 : 4, type));
        backendHandler.sendMessage(message);
    }

    @Override
    public long getServerTimeOffset() {
        return timeOffset;
    }

    @Override
    public void requestPing() {
        backendHandler.sendEmptyMessage(424);
    }

    public void requestSetUserRating(String uuid, int rating, final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(439, rating, 0, uuid);
        android.os.Message listMessage = backendHandler.obtainMessage(439, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    public void requestPopularityGraph(String uuid, final Handler sender) {
        android.os.Message wrapper = sender.obtainMessage(440, uuid);
        android.os.Message listMessage = backendHandler.obtainMessage(440, wrapper);
        backendHandler.sendMessage(listMessage);
    }

    private int getGenderPrefFlags() {
        return UserPrefs.getBooleanPreference(context, UserPrefs.PREFERENCE_GENDER_MIGRATION, true) ?
                UserPrefs.getIntPreference(context, "GENDER_PREF", 3) :
                UserPrefs.getIntPreference(context, "GENDER_PREF", 48);
    }

    private String getGenderPrefText() {
        String genderSettings = "";

        if(UserPrefs.getBooleanPreference(context, UserPrefs.PREFERENCE_GENDER_MIGRATION, true)) {
            int genderPref = UserPrefs.getIntPreference(context, "GENDER_PREF", 3);

            if((genderPref & 2) != 0) {
                genderSettings = "female";
            }
            if((genderPref & 1) != 0) {
                if(!genderSettings.isEmpty()) {
                    genderSettings += " | ";
                }
                genderSettings += "male";
            }
        } else {
            int genderPref = UserPrefs.getIntPreference(context, "GENDER_PREF", 48);

            if((genderPref & 0x20) != 0) {
                genderSettings = "female";
            }
            if((genderPref & 0x10) != 0) {
                if(!genderSettings.isEmpty()) {
                    genderSettings += " | ";
                }
                genderSettings += "male";
            }
        }

        return genderSettings;
    }

    private class TransferProgress {
        public ImageTransfer transfer;
        public TransferState state;
        public double progress;

        TransferProgress(ImageTransfer transfer, TransferState state, double progress) {
            this.transfer = transfer;
            this.state = state;
            this.progress = progress;
        }

        public void applyProgress() {
            ChatMessage message = transfer.getItem();
            message.setProgress(progress);
            message.setTransferState(state);
        }
    }
}
