package com.welvelix.client.e2e;

import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.iq.TypingStatusIQ;
import com.welvelix.client.sar.SarRecvExtension;
import com.welvelix.client.sar.SarRequestExtension;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppReceiptsTest {
    private final XmppHarness h = new XmppHarness();
    private final String me = XmppHarness.unique("rca");
    private final String other = XmppHarness.unique("rcb");

    @After
    public void tearDown() {
        h.stop();
    }

    /** Typing status both ways (jabber:iq:ty), delivery and read receipts both ways (urn:xmpp:sar). */
    @Test
    public void typingAndReceipts() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        List<Stanza> got = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(got::add, st -> true);
        XmppServiceHandler engine = h.login(me);
        String meJid = me + "@" + XmppHarness.DOMAIN;

        engine.requestChatWithProfile(other, "ping", null, 0, XmppHarness.profile(other, "female"), h.ui);
        h.await("peer got the message", () -> !inbox.isEmpty());
        String id = inbox.get(0).getString("id");

        // typing, app -> peer (ChatFragment's text watcher) and peer -> app
        engine.sendTypingStatus(other, true, "pi");
        h.await("peer sees typing", () -> got.stream().anyMatch(s -> s instanceof IQ
                && "jabber:iq:ty".equals(((IQ) s).getChildElementNamespace())));
        peer.sendStanza(new TypingStatusIQ(peer.getUser(), meJid, 1, "po"));
        h.awaitBroadcast(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED,
                i -> other.equals(i.getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID))
                        && i.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED, 0) == 1);

        // receipts, peer -> app: delivered (urn:xmpp:sar), then read (a read receipt message, RMS)
        Message delivered = new Message(meJid, Message.Type.chat);
        delivered.addExtension(new SarRecvExtension(id, false));
        peer.sendStanza(delivered);
        h.await("delivered", () -> (h.status(engine, other, id) & 6) == 4);
        Message read = ChatMessage.obtain().initReadReceipt(me, new String[]{id}).getSmackMessage();
        read.setType(Message.Type.chat);
        peer.sendStanza(read);
        h.await("read", () -> (h.status(engine, other, id) & 6) == 6);

        // receipts, app -> peer: delivered at once, read when ChatFragment shows the message
        String theirs = receiptFor(peer, got, meJid, "one");
        engine.requestMessagePatch(other, new String[]{theirs}, h.ui);
        h.await("peer got the read receipt", () -> inbox.stream().anyMatch(
                m -> m.optJSONArray("RMS") != null && theirs.equals(m.optJSONArray("RMS").optString(0))));
    }

    /** Sends a message asking for a delivery receipt, waits for it; returns the message id. */
    private String receiptFor(XMPPTCPConnection peer, List<Stanza> got, String to, String text) throws Exception {
        Message m = new Message(to, "{\"MTS\":\"" + System.currentTimeMillis() + "\",\"MB\":\"" + text + "\"}");
        m.setType(Message.Type.chat);
        m.addExtension(new SarRequestExtension());
        peer.sendStanza(m);
        h.await("receipt for " + text, () -> got.stream().anyMatch(s -> {
            SarRecvExtension recv = s instanceof Message ? SarRecvExtension.fromMessage((Message) s) : null;
            return recv != null && m.getStanzaId().equals(recv.getId());
        }));
        return m.getStanzaId();
    }
}
