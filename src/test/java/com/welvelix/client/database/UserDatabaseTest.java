package com.welvelix.client.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;

import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String self = "me" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    private final String peer = "peer1";
    private UserDatabase db;

    @Before
    public void openAsTheEngineDoes() {
        UserPrefs.setStringPreference(context, UserPrefs.XMPP_USER_ID, self);
        UserPrefs.setIntPreference(context, "GENDER_PREF", 0x20); // interested in women
        XmppServiceHandler engine = new XmppServiceHandler(context, Looper.getMainLooper(), null);
        db = new UserDatabase(context, engine, engine);
        db.openDatabases();
    }

    static String birthdayYearsAgo(int years) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -years);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(cal.getTime());
    }

    /** A chat message as it arrives from the peer (Smack message body = the app's JSON). */
    static ChatMessage incoming(String self, String peer, String id, String body) throws Exception {
        JSONObject data = new JSONObject().put("MB", body).put("mid", id).put("cfr", peer)
                .put("MTS", String.valueOf(System.currentTimeMillis())).put("PV", 1)
                .put("SAXFN", "Ann").put("SAXLN", "Lee").put("SAXGE", "female").put("SAXBD", birthdayYearsAgo(30));
        return ChatMessage.obtain().initFromMessage(
                new org.jivesoftware.smack.packet.Message(ProfileUtils.toJid(self), data.toString()));
    }

    private Cursor chatList(Message list) {
        list.arg1 = 0; // the nearby (non-noise) chat list
        return db.queryUnreadChats(self, list);
    }

    @Test
    public void storesMessageAndKeepsChatListAndUnreadCount() throws Exception {
        // a first profile write on a new account creates the profile table
        ContactPrivacyManager.CachedProfile ann = new ContactPrivacyManager.CachedProfile().populate(peer, "Ann", "Lee",
                null, null, null, null, "female", birthdayYearsAgo(30), null, null, null, false, false, false, false,
                18, 40, 0L, new Vector<>());
        db.setPeerVCard(self, peer, ann, "USER_PROFILE_", null);
        assertEquals("Ann", db.getPeerProfile(self, peer).getFirstName());

        UserDatabase.ChatChangeSet change = db.saveChatMessage(self, incoming(self, peer, "m1", "hello"), false, false);
        assertTrue(change.hasNewMessage());
        assertEquals(1, change.getChatCursor().getCursor().getCount());
        ChatMessage back = db.getChatMessage(self, peer, "m1");
        assertEquals("hello", back.getBody());
        assertTrue(back.isDownload());

        Message list = Message.obtain();
        Cursor chats = chatList(list);
        assertEquals(1, chats.getCount());
        chats.moveToFirst();
        assertEquals(peer, chats.getString(chats.getColumnIndex("X_UID")));
        assertEquals("hello", chats.getString(chats.getColumnIndex("M_BODY")));
        assertEquals(1, list.arg1); // unread messages over the list

        assertTrue(db.updateMessageStatus(self, peer, new String[]{"m1"}, 6, false).hasNewMessage());
        assertEquals(1, chatList(list).getCount());
        assertEquals(0, list.arg1);
    }

    @Test
    public void blockStateAndFriendStateShowInTheQueries() throws Exception {
        db.createProfileTable(self, "USER_PROFILE_");
        db.saveChatMessage(self, incoming(self, peer, "m1", "hi"), false, false);
        Message list = Message.obtain();

        db.blockUser(self, peer, 1, 2, "spam", -1, -1);
        assertEquals(1, db.queryBlockedUsers(self).getCount());
        assertTrue(db.getPeerProfile(self, peer).isCached()); // the blocked flag of the profile
        assertEquals(0, chatList(list).getCount());

        db.blockUser(self, peer, 0, 0, null, -1, -1);
        assertEquals(0, db.queryBlockedUsers(self).getCount());
        assertEquals(1, chatList(list).getCount());

        // a changed friend code is marked for sync (bit 4); a repeat keeps that pending bit
        // until the sync resets it
        assertEquals(1 | 4, db.setFriendStatus(self, peer, false, 1, false, 0).newCode);
        assertEquals(1 | 4, db.setFriendStatus(self, peer, false, 1, false, 0).newCode);
        db.resetFriendDirty(self, peer);
        assertEquals(1, db.setFriendStatus(self, peer, false, 1, false, 0).newCode);
        assertEquals(3 | 4, db.setFriendStatus(self, peer, true, 2, false, 0).newCode); // peer accepts
        assertTrue(db.isFriend(self, peer));
        assertEquals(1, db.queryFriends(self, true).getCount());
    }

    @Test
    public void tablesThatAreNotThereAreSkipped() throws Exception {
        // a new account has no profile table yet, so nothing is pending
        assertFalse(db.hasPendingSync(self));

        // a picture's download still reports progress after its chat was deleted
        db.createProfileTable(self, "USER_PROFILE_");
        JSONObject data = incoming(self, peer, "p1", "look").getPacketData().put("MT", "9").put("BU", "pic.png");
        ChatMessage picture = ChatMessage.obtain().initFromMessage(
                new org.jivesoftware.smack.packet.Message(ProfileUtils.toJid(self), data.toString()));
        assertTrue(db.saveChatMessage(self, picture, false, false).hasNewMessage());
        db.deleteChatHistories(self, new String[]{peer}, true);
        picture.setProgress(50);
        db.updateTransferInfo(self, picture);
        assertFalse(db.hasChatHistory(self, peer));
    }
}
