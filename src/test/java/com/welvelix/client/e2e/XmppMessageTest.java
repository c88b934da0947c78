package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvelix.client.service2.XmppServiceHandler;

import java.net.URLDecoder;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppMessageTest {
    private final XmppHarness h = new XmppHarness();
    private final String me = XmppHarness.unique("msga");
    private final String other = XmppHarness.unique("msgb");

    @After
    public void tearDown() {
        h.stop();
    }

    private static String body(JSONObject m) throws Exception {
        return URLDecoder.decode(m.getString("MB"), "UTF-8");
    }

    /** Send (as ChatFragment.sendMessage), receive, edit the sent message, delete it. */
    @Test
    public void sendReceiveEditDelete() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        XmppServiceHandler engine = h.login(me);

        engine.requestChatWithProfile(other, "hello there", null, 0, XmppHarness.profile(other, "female"), h.ui);
        h.await("peer got the message", () -> !inbox.isEmpty());
        JSONObject sent = inbox.remove(0);
        assertEquals("hello there", body(sent));
        assertTrue(h.history(engine, other).contains("hello there"));

        XmppHarness.send(peer, me, "hi back", 0, null, false);
        h.await("reply stored", () -> h.history(engine, other).contains("hi back"));

        // edit: the selected message id goes out again with the new text
        engine.requestChatMessage(other, "hello again", sent.getString("id"), h.ui);
        h.await("peer got the edit", () -> !inbox.isEmpty());
        JSONObject edit = inbox.remove(0);
        assertEquals(sent.getString("id"), edit.getString("id"));
        assertEquals("1", edit.getString("ME"));
        assertEquals("hello again", body(edit));
        List<String> afterEdit = h.history(engine, other);
        assertTrue(afterEdit.contains("hello again"));
        assertFalse(afterEdit.contains("hello there"));

        engine.requestChatDelete(other, new String[]{sent.getString("id")}, h.ui);
        h.awaitReply(401, 410);
        List<String> afterDelete = h.history(engine, other);
        assertFalse(afterDelete.contains("hello again"));
        assertTrue(afterDelete.contains("hi back"));
    }

    /** A message that arrives while the app is in the background is stored and shown on return. */
    @Test
    public void messageInBackgroundIsStoredAndShownOnReturn() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        XmppServiceHandler engine = h.login(me);
        engine.requestChatWithProfile(other, "see you", null, 0, XmppHarness.profile(other, "female"), h.ui);
        h.await("peer got the message", () -> !inbox.isEmpty());

        // the UI is hidden (onTrimMemory / screen off): the service marks the app as in the background
        h.service.get().setStatus(true, 0);
        h.await("app in background", () -> h.service.get().isConnected());
        XmppHarness.send(peer, me, "while you were away", 0, null, false);

        // back in the foreground: the service is started again with command 5, the chat is loaded
        h.service.startCommand(0, 2);
        h.await("shown on return", () -> h.history(engine, other).contains("while you were away"));
    }
}
