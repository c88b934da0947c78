package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welvelix.client.iq.TokenTimestampIQ;
import com.welvelix.client.iq.TokenTimestampIQProvider;
import com.welvelix.client.service.FirebaseInstanceIDServiceIntegration;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    /** Network lag each way, put on the engine's token IQ and on its answer. */
    private static final long LAG = 300;
    private final XmppHarness h = new XmppHarness();

    @After
    public void tearDown() {
        h.stop();
    }

    /** A refreshed FCM token reaches the server (tokts); the clock offset kept allows for the lag. */
    @Test
    public void refreshedTokenReachesTheServerAndOffsetAllowsForLag() throws Exception {
        XmppServiceHandler engine = h.login(XmppHarness.unique("tok"));
        XMPPTCPConnection connection = ReflectionHelpers.getField(engine, "connection");
        String first = FirebaseInstanceId.getInstance().getToken();

        // The same lag both ways: the server stamps its time halfway through the round trip.
        connection.addPacketInterceptor(iq -> pause(), new StanzaTypeFilter(TokenTimestampIQ.class));
        TokenTimestampIQProvider answers = new TokenTimestampIQProvider();
        ProviderManager.addIQProvider("tokts", "jabber:iq:fcmutc", new IQProvider<IQ>() {
            @Override
            public IQ parse(XmlPullParser parser, int depth) throws org.xmlpull.v1.XmlPullParserException,
                    java.io.IOException, org.jivesoftware.smack.SmackException {
                pause();
                return answers.parseTokenTimestamp(parser, depth);
            }
        });

        // FCM renews the token and calls the app's instance-id service.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(FirebaseInstanceIDServiceIntegration.class).create().get().onTokenRefresh();
        assertTrue(UserPrefs.getBooleanPreference(h.ctx, UserPrefs.XMPP_FCM_TOKEN_SYNC_PENDING, false));
        h.await("token synced", () -> !UserPrefs.getBooleanPreference(h.ctx, UserPrefs.XMPP_FCM_TOKEN_SYNC_PENDING, true));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(first, token);
        assertEquals(token, storedToken(connection));

        // Device and server share this machine's clock, so device time minus server time is 0
        // whatever the lag (the offset was off by the whole round trip before).
        long offset = engine.getServerTimeOffset();
        assertTrue("offset " + offset, Math.abs(offset) < LAG / 2);
    }

    /** The token the server stores for this account (the stand-in's read path). */
    private static String storedToken(XMPPTCPConnection connection) throws Exception {
        IQ ask = new IQ("tok", "jabber:iq:fcmutc") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.setEmptyElement();
                return xml;
            }
        };
        ask.setType(IQ.Type.get);
        UnparsedIQ answer = connection.createPacketCollectorAndSend(ask).nextResultOrThrow();
        return answer.getContent().toString().replaceAll("<[^>]*>", "");
    }

    private static void pause() {
        try {
            Thread.sleep(LAG);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
