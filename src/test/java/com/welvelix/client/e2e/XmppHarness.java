package com.welvelix.client.e2e;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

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

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.welvelix.client.sync.VcnClient;
import com.welvelix.client.tls.TlsContextProvider;

/** Starts the app's engine the way the service does and drives it against the XMPP stand-in. */
final class XmppHarness {
    static final String DOMAIN = "my.domain.com";
    final Context ctx = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    final List<XMPPTCPConnection> peers = new ArrayList<>();
    ServiceController<GooglePlayServiceIntegration> service;

    /** Stops the service as Android would (message 1 disconnects and releases the engine). */
    void stop() {
        XmppServiceHandler engine = XmppServiceHandler.cancelUpload();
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

    static String unique(String prefix) {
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
        await("engine created", () -> XmppServiceHandler.cancelUpload() != null);
        return XmppServiceHandler.cancelUpload();
    }

    /** Signs up and logs in through the engine (sendLogin, as MainActivity does). */
    XmppServiceHandler login(String user) {
        XmppServiceHandler engine = service != null ? XmppServiceHandler.cancelUpload() : startService();
        // the profile that the Facebook sync stores before MainActivity calls sendLogin
        UserPrefs.setStringPreference(ctx, UserPrefs.USER_UUID, user);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("SAXFN", "Fn" + user)
                .putString("SAXLN", "Ln").putString("SAXGE", "male").putString("SAXBD", "01/02/1990").commit();
        engine.sendLogin(user);
        awaitBroadcast(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS,
                i -> i.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false));
        return engine;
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
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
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
    XMPPTCPConnection peer(String user) throws Exception {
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
