package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;

import com.selralix.socialafire.R;
import com.ui.components.fragments.ChatFragment;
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
import org.robolectric.util.ReflectionHelpers;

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

    /** In the chat list (ChatListFragment's action mode): move a chat between nearby and noise, then delete it. */
    @Test
    public void moveBetweenNearbyAndNoiseThenDeleteInChatList() throws Exception {
        peer = h.peer(other);
        inbox = XmppHarness.inbox(peer);
        h.openMain(me);
        // a chat the app started (ChatFragment's first message)
        XmppServiceHandler.getInstance().requestChatWithProfile(other, "hi", null, 0, XmppHarness.profile(other, "female"), h.ui);
        h.await("peer got the first message", () -> !inbox.isEmpty());
        int from = h.awaitValue("chat listed", () -> h.listRow(1, other) != null ? Integer.valueOf(1)
                : h.listRow(2, other) != null ? Integer.valueOf(2) : null);
        int to = 3 - from;
        moveChat(from);
        h.await("moved", () -> h.listRow(to, other) != null && h.listRow(from, other) == null);
        moveChat(to);
        h.awaitValue("moved back", () -> h.listRow(from, other));

        h.listRow(from, other).performLongClick();
        XmppHarness.actionItem(h.chatList(from), R.id.action_mode_delete);
        XmppHarness.confirm();
        h.await("deleted", () -> h.listRow(from, other) == null);
        assertEquals(null, h.chat(XmppServiceHandler.getInstance(), other).getCursor());
    }

    /** Long press on the chat's row, the action mode's move item, OK. */
    private void moveChat(int tab) {
        h.listRow(tab, other).performLongClick();
        XmppHarness.actionItem(h.chatList(tab), R.id.action_move_to_noise);
        XmppHarness.confirm();
    }

    /** Friend request in the chat screen: after ten messages each way the app asks (menu, OK), the peer accepts,
     *  both are friends; then the app ends it (menu Unfriend, confirm). */
    @Test
    public void friendRequestSendAcceptEndInChatScreen() throws Exception {
        peer = h.peer(other);
        inbox = XmppHarness.inbox(peer);
        ChatFragment chat = h.openChat(me, other);
        for (int i = 0; i < 10; i++) {
            String mine = "m" + i, theirs = "r" + i;
            XmppHarness.type(chat, mine);
            h.await("sent " + mine, () -> inbox.stream().anyMatch(m -> mine.equals(m.optString("MB"))));
            XmppHarness.send(peer, me, theirs, 0, null, false);
            h.await("got " + theirs, () -> h.history(XmppServiceHandler.getInstance(), other).contains(theirs));
        }
        h.await("request possible", () -> ReflectionHelpers.<Boolean>getField(chat, "friendRequestPossible"));
        shadowOf(h.screen.get()).clickMenuItem(R.id.chat_menu_add_friend);
        XmppHarness.confirm();
        h.await("peer got the request", () -> inbox.stream().anyMatch(m -> "1".equals(m.optString("MT")) && "1".equals(m.optString("MB"))));

        XmppHarness.send(peer, me, "3", 1, null, false);
        h.await("friends", () -> h.chat(XmppServiceHandler.getInstance(), other).isFriendConfirmed());

        shadowOf(h.screen.get()).clickMenuItem(R.id.chat_menu_unfriend);
        XmppHarness.confirm();
        h.await("peer told of the end", () -> inbox.stream().anyMatch(m -> "1".equals(m.optString("MT")) && "0".equals(m.optString("MB"))));
        h.await("no longer friends", () -> (h.chat(XmppServiceHandler.getInstance(), other).getRequestStatus() & 3) == 0);
    }

    /** The peer asks; the app accepts with the request's accept button (ChatFragment.onItemClick): both are friends. */
    @Test
    public void friendRequestAcceptedInChatScreen() throws Exception {
        peer = h.peer(other);
        inbox = XmppHarness.inbox(peer);
        ChatFragment chat = h.openChat(me, other);
        XmppHarness.type(chat, "hi");
        h.await("peer got the first message", () -> !inbox.isEmpty());
        XmppHarness.send(peer, me, "1", 1, null, false);
        h.awaitValue("request shown", () -> XmppHarness.shown(chat, R.id.request_accept)).performClick();
        h.await("peer got the answer", () -> inbox.stream().anyMatch(m -> "1".equals(m.optString("MT")) && "3".equals(m.optString("MB"))));
        h.await("friends", () -> h.chat(XmppServiceHandler.getInstance(), other).isFriendConfirmed());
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
