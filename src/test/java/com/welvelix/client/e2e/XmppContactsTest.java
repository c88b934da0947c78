package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.welvelix.client.iq.RatingIQ;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppContactsTest {
    private final XmppHarness h = new XmppHarness();
    private final String me = XmppHarness.unique("cta");
    private final String other = XmppHarness.unique("ctb");
    private XMPPTCPConnection peer;
    private List<JSONObject> inbox;
    private XmppServiceHandler engine;

    @After
    public void tearDown() {
        h.stop();
    }

    private void startChat() throws Exception {
        peer = h.peer(other);
        inbox = XmppHarness.inbox(peer);
        engine = h.login(me);
        engine.requestChatWithProfile(other, "hi", null, 0, XmppHarness.profile(other, "female"), h.ui);
        h.await("peer got the first message", () -> inbox.size() == 1);
        inbox.clear();
    }

    /** Move a chat to noise and back (ChatFragment's requestBlockedUsers, 428), then delete chats. */
    @Test
    public void moveBetweenNearbyAndNoiseThenDelete() throws Exception {
        startChat();
        engine.requestBlockedUsers(new String[]{other}, 0, h.ui);
        assertEquals(Boolean.TRUE, h.awaitReply(428, -1).obj);
        assertFalse(engine.isChatStored(other));
        engine.requestBlockedUsers(new String[]{other}, 1, h.ui);
        assertEquals(Boolean.TRUE, h.awaitReply(428, -1).obj);
        assertTrue(engine.isChatStored(other));

        // clear the history (411), then delete the chat itself (413)
        XmppHarness.send(peer, me, "still here", 0, null, false);
        h.await("reply stored", () -> h.history(engine, other).contains("still here"));
        engine.requestDeleteMessage(other, h.ui);
        h.awaitReply(401, 411);
        assertTrue(h.history(engine, other).isEmpty());
        engine.requestBatchUpdate(new String[]{other}, 0, true, h.ui);
        h.awaitReply(402, -1);
        assertEquals(null, h.chat(engine, other).getCursor());
    }

    /** Rate another user (jabber:iq:urn) and read the rating back as the profile view shows it. */
    @Test
    public void rateAnotherProfile() throws Exception {
        peer = h.peer(other);
        engine = h.login(me);
        engine.requestSetUserRating(other, 4, h.ui);
        assertEquals(Boolean.TRUE, h.awaitReply(439, -1).obj);
        engine.requestPopularityGraph(other, h.ui);
        RatingIQ graph = (RatingIQ) h.awaitReply(440, -1).obj;
        assertEquals(4, graph.getRatingTotal()); // the caller's own rating of that user
        assertEquals(4.0, graph.getAverageRating(), 0.01);
    }

    /** Block (privacy list BlockedList): the peer's messages bounce; unblock lets them through. */
    @Test
    public void blockAndUnblock() throws Exception {
        startChat();
        List<Stanza> bounced = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(bounced::add, st -> st.getError() != null);

        engine.sendSetBlockState(other, true, 0, XmppHarness.profile(other, "female"), null, h.ui);
        h.awaitReply(511, -1);
        assertTrue(blockList().contains(other));
        Message m = XmppHarness.send(peer, me, "let me in", 0, null, false);
        h.await("bounced", () -> bounced.stream().anyMatch(s -> m.getStanzaId().equals(s.getStanzaId())
                && s.getError().getCondition() == XMPPError.Condition.service_unavailable));
        assertFalse(h.history(engine, other).contains("let me in"));

        engine.sendSetBlockState(other, false, 0, null, null, h.ui);
        h.awaitReply(511, -1);
        assertFalse(blockList().contains(other));
        XmppHarness.send(peer, me, "thanks", 0, null, false);
        h.await("delivered after unblock", () -> h.history(engine, other).contains("thanks"));
    }

    /** The blocked users as BlockedUsersFragment gets them (sendGetBlockList -> 513). */
    private List<String> blockList() {
        engine.sendGetBlockList(h.ui);
        Cursor c = (Cursor) h.awaitReply(513, -1).obj;
        List<String> ids = new java.util.ArrayList<>();
        for (boolean ok = c != null && c.moveToFirst(); ok; ok = c.moveToNext()) {
            ids.add(c.getString(c.getColumnIndex("X_UID")));
        }
        return ids;
    }
}
