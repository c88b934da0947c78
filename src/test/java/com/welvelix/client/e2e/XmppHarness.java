package com.welvelix.client.e2e;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.ui.ServiceEngine;
import com.ui.components.fragments.ChatFragment;
import com.ui.components.fragments.ChatListFragment;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.ArrayList;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.welvelix.client.sync.VcnClient;
import com.welvelix.client.tls.TlsContextProvider;

/** Starts the app's engine the way the service does and drives it against the XMPP stand-in. */
public final class XmppHarness {
    static final String DOMAIN = "my.domain.com";
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    final List<XMPPTCPConnection> peers = new ArrayList<>();
    ServiceController<GooglePlayServiceIntegration> service;
    ActivityController<MainActivity> screen;

    /** Stops the service as Android would (message 1 disconnects and releases the engine). */
    public void stop() {
        if (screen != null) {
            // the chat screen goes before the engine it reads from
            screen.pause().stop().destroy();
        }
        XmppServiceHandler engine = XmppServiceHandler.getInstance();
        if (engine != null) {
            // log out first: the service's onDestroy joins its thread, which must not then wait
            // for the main thread (notifyOpenSessions) while a connection is still open
            broadcasts.clear();
            engine.sendLogout();
            try {
                awaitBroadcast(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS,
                        i -> !i.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, true));
            } catch (AssertionError stuck) {
                // the engine's thread died in the test: nothing left to stop there
                XmppServiceHandler.releaseInstance();
                service = null;
            }
        }
        if (service != null) {
            service.destroy();
        }
        for (XMPPTCPConnection p : peers) {
            p.disconnect();
        }
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Creates the service and sends it command 5 (app in foreground), as ServiceStarter does. */
    XmppServiceHandler startService(String... actions) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        List<String> all = new ArrayList<>(java.util.Arrays.asList(actions));
        all.add(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS);
        all.add(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED);
        for (String action : all) {
            lbm.registerReceiver(recorder, new IntentFilter(action));
        }
        service = Robolectric.buildService(GooglePlayServiceIntegration.class,
                new Intent().putExtra(ServiceActions.ACTION_TYPE, 5)).create().startCommand(0, 1);
        await("engine created", () -> XmppServiceHandler.getInstance() != null);
        return XmppServiceHandler.getInstance();
    }

    /** Signs up and logs in through the engine (sendLogin, as MainActivity does). */
    XmppServiceHandler login(String user) {
        XmppServiceHandler engine = service != null ? XmppServiceHandler.getInstance() : startService();
        // the profile that the Facebook sync stores before MainActivity calls sendLogin
        UserPrefs.setStringPreference(ctx, UserPrefs.USER_UUID, user);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SAXFN", "Fn" + user)
                .putString("SAXLN", "Ln").putString("SAXGE", "male").putString("SAXBD", "01/02/1990").commit();
        engine.sendLogin(user);
        awaitBroadcast(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS,
                i -> i.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false));
        return engine;
    }

    /** Signed in (as sign-in leaves it) and logged in, on MainActivity (the chat tabs). */
    MainActivity openMain(String user) {
        ServiceEngine.signIn(ctx, user);
        login(user);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        return screen.get();
    }

    /** MainActivity open on a chat with the peer, opened as the map's info window does. */
    ChatFragment openChat(String user, String peer) {
        Bundle args = new Bundle();
        args.putParcelable("intent_data_user_profile_bundle", new ContactPrivacyManager.CachedProfile().populate(peer,
                "Fn" + peer, "Ln", null, null, null, null, "female", "03/04/1992", null, null, null, false, false, false,
                false, 18, 60, 0L, new java.util.Vector<com.welvelix.client.model.TransferItem>()));
        args.putInt("INTENT_DATA_CHAT_LAUNCH_FROM", 0);
        args.putInt("INTENT_DATA_CHAT_START_VIEW", 0);
        openMain(user).onFragmentResult(3, 7, args);
        return awaitValue("chat screen", () -> fragments(ChatFragment.class).stream().findFirst().orElse(null));
    }

    /** The fragments of that class shown in MainActivity (at any depth). */
    <T> List<T> fragments(Class<T> type) {
        List<T> found = new ArrayList<>();
        List<FragmentManager> managers = new ArrayList<>();
        managers.add(screen.get().getSupportFragmentManager());
        for (int i = 0; i < managers.size(); i++) {
            for (Fragment f : managers.get(i).getFragments()) {
                if (type.isInstance(f)) {
                    found.add(type.cast(f));
                }
                if (f != null && f.isAdded()) {
                    managers.add(f.getChildFragmentManager());
                }
            }
        }
        return found;
    }

    /** The chat list of a tab (0 friends, 1 nearby, 2 noise). */
    ChatListFragment chatList(int tab) {
        return fragments(ChatListFragment.class).stream()
                .filter(f -> f.getArguments().getInt("VIEW_TYPE_PARAM") == tab).findFirst().orElse(null);
    }

    /** The row of that peer in the chat list of a tab, or null. */
    View listRow(int tab, String peer) {
        ChatListFragment list = chatList(tab);
        RecyclerView rows = list == null || list.getView() == null ? null
                : (RecyclerView) list.getView().findViewById(R.id.chat_list_recycler_view);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            Object holder = rows.getChildViewHolder(rows.getChildAt(i));
            // a row still animating out has no adapter position
            if (rows.getChildAdapterPosition(rows.getChildAt(i)) != RecyclerView.NO_POSITION
                    && holder.getClass().getSimpleName().equals("ChatViewHolder")
                    && peer.equals(ReflectionHelpers.getField(holder, "currentPeerId"))) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps an item of the action mode that a fragment opened (its actionMode field). */
    static void actionItem(Fragment owner, int itemId) {
        ((ActionMode) ReflectionHelpers.getField(owner, "actionMode")).getMenu().performIdentifierAction(itemId, 0);
    }

    /** Taps the positive button of the dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message row of the chat screen that shows that text, or null. */
    static View row(ChatFragment chat, String text) {
        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = (TextView) list.getChildAt(i).findViewById(R.id.message_text);
            if (body != null && text.equals(body.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A view with that id shown in one of the chat screen's rows, or null. */
    static View shown(ChatFragment chat, int id) {
        RecyclerView list = (RecyclerView) chat.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** Types the text into the chat's typing box and taps send. */
    static void type(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.msg_text_editor)).setText(text);
        chat.getView().findViewById(R.id.send_message).performClick();
    }

    /** Replies that the engine sends to a UI handler (as ChatFragment's uiHandler receives them). */
    final List<Message> replies = new CopyOnWriteArrayList<>();
    final Handler ui = new Handler(Looper.getMainLooper(), msg -> {
        replies.add(Message.obtain(msg));
        return true;
    });

    Message awaitReply(int what, int arg1) {
        Message[] found = new Message[1];
        await("reply " + what + "/" + arg1, () -> {
            for (Message m : replies) {
                if (m.what == what && (arg1 < 0 || m.arg1 == arg1)) {
                    found[0] = m;
                    replies.remove(m);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The chat history as ChatFragment loads it (requestMessageAction 414 -> 401). */
    UserDatabase.ChatHistoryResult chat(XmppServiceHandler engine, String peer) {
        engine.requestMessageAction(peer, ui, 414, false, false);
        return (UserDatabase.ChatHistoryResult) awaitReply(401, 414).obj;
    }

    /** M_STATUS of one message of the chat, -1 when it is not there. */
    int status(XmppServiceHandler engine, String peer, String id) {
        Cursor c = chat(engine, peer).getCursor();
        for (boolean ok = c != null && c.moveToFirst(); ok; ok = c.moveToNext()) {
            if (id.equals(c.getString(c.getColumnIndex("M_ID")))) {
                return c.getInt(c.getColumnIndex("M_STATUS"));
            }
        }
        return -1;
    }

    List<String> history(XmppServiceHandler engine, String peer) {
        List<String> bodies = new ArrayList<>();
        Cursor c = chat(engine, peer).getCursor();
        for (boolean ok = c != null && c.moveToFirst(); ok; ok = c.moveToNext()) {
            try {
                bodies.add(URLDecoder.decode(c.getString(c.getColumnIndex("M_BODY")), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
        }
        return bodies;
    }

    /** A peer's profile as the nearby list hands it to ChatFragment. */
    static ContactPrivacyManager.CachedProfile profile(String user, String gender) {
        return new ContactPrivacyManager.CachedProfile().populate(user, "Fn" + user, "Ln", null, null, null, null,
                gender, "03/04/1992", null, null, null, false, false, false, false, 18, 60, 0L, null);
    }

    /** A chat message from the peer in the app's own format (ChatMessage), with the peer's profile. */
    static org.jivesoftware.smack.packet.Message send(XMPPTCPConnection peer, String to, String body, int type,
            String id, boolean edited) throws Exception {
        String me = peer.getUser().split("@")[0];
        org.jivesoftware.smack.packet.Message m = ChatMessage.obtain().initOutgoingMessage(to, id, body, null, type,
                System.currentTimeMillis(), 0, 0, null, edited, null, profile(me, "female"), 0, null, null, null)
                .getSmackMessage();
        m.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        peer.sendStanza(m);
        return m;
    }

    /** Collects the app's chat messages that reach the peer (body = the app's JSON). */
    static List<JSONObject> inbox(XMPPTCPConnection peer) {
        List<JSONObject> inbox = new CopyOnWriteArrayList<>();
        peer.addAsyncStanzaListener(st -> {
            try {
                inbox.add(new JSONObject(((org.jivesoftware.smack.packet.Message) st).getBody()).put("id", st.getStanzaId()));
            } catch (Exception e) {
                // not a chat body
            }
        }, new StanzaTypeFilter(org.jivesoftware.smack.packet.Message.class));
        return inbox;
    }

    void await(String what, BooleanSupplier condition) {
        awaitValue(what, () -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    /** Runs the main looper until the supplier gives a value (at most 20 s), and returns it. */
    <T> T awaitValue(String what, Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    Intent awaitBroadcast(String action, Predicate<Intent> match) {
        Intent[] found = new Intent[1];
        await(action, () -> {
            for (Intent i : broadcasts) {
                if (action.equals(i.getAction()) && match.test(i)) {
                    found[0] = i;
                    broadcasts.remove(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The peer: a plain Smack client with an account of its own. */
    public XMPPTCPConnection peer(String user) throws Exception {
        XMPPTCPConnection c = peerConnection();
        AccountManager am = AccountManager.getInstance(c);
        am.sensitiveOperationOverInsecureConnection(true);
        am.createAccount(user, "pw-" + user, new HashMap<String, String>());
        c.login(user, "pw-" + user);
        // the peer's app pushes its profile (jabber:iq:vcn) after login
        assertTrue(VcnClient.create(c).sendRequest(profile(user, "female")));
        return c;
    }

    /** A connected, not yet logged-in client connection (closed by stop()). */
    XMPPTCPConnection peerConnection() throws Exception {
        SSLContext sc = TlsContextProvider.getContext(false);
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName(DOMAIN).setHost(System.getProperty("xmpp.host", "127.0.0.1"))
                .setPort(Integer.getInteger("xmpp.port", 5223)).setCustomSSLContext(sc)
                .setSocketFactory(sc.getSocketFactory()).build());
        c.connect();
        peers.add(c);
        return c;
    }
}
