package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selralix.socialafire.R;
import com.ui.components.fragments.ChatFragment;
import com.util.AppHelper;
import com.welvelix.client.service2.XmppServiceHandler;

import java.net.URLDecoder;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

    /** In the chat screen: send (send button), the peer's reply is shown, edit and delete the sent message (action mode). */
    @Test
    public void sendReceiveEditDeleteInChatScreen() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        ChatFragment chat = h.openChat(me, other);

        XmppHarness.type(chat, "hello there");
        h.await("peer got the message", () -> !inbox.isEmpty());
        JSONObject sent = inbox.remove(0);
        assertEquals("hello there", body(sent));
        XmppHarness.send(peer, me, "hi back", 0, null, false);
        View reply = h.awaitValue("reply shown", () -> XmppHarness.row(chat, "hi back"));

        // the oldest message has its date header, the next one of that day none;
        // a selected bubble has the selection colour
        View first = XmppHarness.row(chat, "hello there");
        TextView header = (TextView) first.findViewById(com.google.android.gms.R.id.date);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertFalse(header.getText().toString().isEmpty());
        assertEquals(View.GONE, reply.findViewById(com.google.android.gms.R.id.date).getVisibility());
        first.findViewById(R.id.main_container).performLongClick();
        View bubble = h.awaitValue("selected", () -> XmppHarness.row(chat, "hello there").findViewById(R.id.selectorWrapper));
        assertTrue(bubble.isSelected());
        assertEquals(AppHelper.getInstance(h.ctx).getSelectionColor(),
                ((GradientDrawable) bubble.getBackground().getCurrent()).getColor().getDefaultColor());

        // edit: the action mode's edit item, new text, send
        XmppHarness.actionItem(chat, R.id.action_mode_edit);
        XmppHarness.type(chat, "hello again");
        h.await("peer got the edit", () -> !inbox.isEmpty());
        JSONObject edit = inbox.remove(0);
        assertEquals(sent.getString("id"), edit.getString("id"));
        assertEquals("1", edit.getString("ME"));
        assertEquals("hello again", body(edit));
        h.await("edit shown", () -> XmppHarness.row(chat, "hello again") != null
                && XmppHarness.row(chat, "hello there") == null);

        // delete: select, the action mode's delete item, confirm
        XmppHarness.row(chat, "hello again").findViewById(R.id.main_container).performLongClick();
        XmppHarness.actionItem(chat, R.id.action_mode_delete);
        XmppHarness.confirm();
        h.await("deleted", () -> XmppHarness.row(chat, "hello again") == null && XmppHarness.row(chat, "hi back") != null);
        assertEquals(java.util.Arrays.asList("hi back"), h.history(XmppServiceHandler.getInstance(), other));
    }

    /** Leaving an edit without sending empties the typing box; while editing is blocked, edit only says so and copy still works. */
    @Test
    public void abandonedAndBlockedEditInChatScreen() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        List<JSONObject> inbox = XmppHarness.inbox(peer);
        ChatFragment chat = h.openChat(me, other);
        EditText editor = (EditText) chat.getView().findViewById(R.id.msg_text_editor);
        XmppHarness.type(chat, "hello there");
        h.awaitValue("sent shown", () -> XmppHarness.row(chat, "hello there")).findViewById(R.id.main_container).performLongClick();
        XmppHarness.actionItem(chat, R.id.action_mode_edit);
        assertEquals("hello there", editor.getText().toString());
        h.screen.get().findViewById(R.id.action_mode_close_button).performClick();
        assertEquals("", editor.getText().toString());

        // three messages without a reply: the typing box waits for the peer, editing is blocked
        XmppHarness.type(chat, "two");
        XmppHarness.type(chat, "three");
        h.await("waiting for the peer", () -> inbox.size() == 3 && !editor.isEnabled());
        h.awaitValue("two shown", () -> XmppHarness.row(chat, "two")).findViewById(R.id.main_container).performLongClick();
        XmppHarness.actionItem(chat, R.id.action_mode_edit);
        assertEquals(h.ctx.getString(R.string.toast_edit_disabled), ShadowToast.getTextOfLatestToast());
        XmppHarness.actionItem(chat, R.id.action_mode_copy);
        ClipboardManager clipboard = (ClipboardManager) h.ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue("nothing copied", clipboard.hasPrimaryClip());
        assertEquals("two", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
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
        h.await("app in background", () -> h.service.get().isAppInBackground());
        XmppHarness.send(peer, me, "while you were away", 0, null, false);

        // back in the foreground: the service is started again with command 5, the chat is loaded
        h.service.startCommand(0, 2);
        h.await("shown on return", () -> h.history(engine, other).contains("while you were away"));
    }

    /** A new peer starts the chat: its first message carries its profile, which is kept; the chat list shows it. */
    @Test
    public void firstMessageFromANewPeerIsListedWithItsName() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        h.openMain(me);
        XmppHarness.send(peer, me, "hello stranger", 0, null, false);
        View row = h.awaitValue("chat listed", () -> h.listRow(1, other) != null ? h.listRow(1, other) : h.listRow(2, other));
        assertEquals("Fn" + other, ((TextView) row.findViewById(R.id.chat_user_name)).getText().toString().split(",")[0]);
    }

    /** The peer writes first into the open chat; its message is shown without a second one. */
    @Test
    public void peersFirstMessageIntoOpenChatIsShown() throws Exception {
        XMPPTCPConnection peer = h.peer(other);
        ChatFragment chat = h.openChat(me, other);
        XmppHarness.send(peer, me, "Are you at the lighthouse?", 0, null, false);
        h.awaitValue("first message shown", () -> XmppHarness.row(chat, "Are you at the lighthouse?"));
    }
}
