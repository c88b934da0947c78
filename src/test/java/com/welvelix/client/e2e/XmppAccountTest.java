package com.welvelix.client.e2e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import static org.junit.Assert.fail;

import com.welvelix.client.service.ServiceActions;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmppAccountTest {
    private final XmppHarness h = new XmppHarness();

    @After
    public void tearDown() {
        h.stop();
    }

    /** Sign-up (XEP-0077) and login with the md5 password that VCardSyncService derives. */
    @Test
    public void signUpAndLogin() throws Exception {
        String user = XmppHarness.unique("acc");
        XmppServiceHandler engine = h.login(user);
        h.await("logged in", engine::isLoggedIn);
        String password = UserPrefs.getStringPreference(h.ctx, UserPrefs.XMPP_USER_PASSWORD, null);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(user.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(Integer.toHexString(b & 0xff));
        }
        assertEquals(hex.toString(), password);
        assertTrue(engine.hasCredentials());
        // the server now knows the account under that password
        XMPPTCPConnection other = h.peerConnection();
        other.login(user, password);
        assertTrue(other.isAuthenticated());
    }

    /** Time and token sync (jabber:iq:fcmutc): the rating and token go up, the stored rating comes back. */
    @Test
    public void timeAndTokenSync() throws Exception {
        XmppServiceHandler engine = h.login(XmppHarness.unique("syn"));
        assertTrue(UserPrefs.getBooleanPreference(h.ctx, UserPrefs.XMPP_FCM_TOKEN_SYNC_PENDING, true));
        engine.saveAppRating(4.5f, "great", System.currentTimeMillis(), true);
        h.await("token and rating synced", () ->
                !UserPrefs.getBooleanPreference(h.ctx, UserPrefs.XMPP_FCM_TOKEN_SYNC_PENDING, true)
                && !UserPrefs.getBooleanPreference(h.ctx, UserPrefs.XMPP_RATING_SYNC_PENDING, true));
        assertTrue(Math.abs(engine.getServerTimeOffset()) < 5000);
        // a cleared local rating is taken back from the server's answer
        engine.saveAppRating(0f, null, 0L, true);
        h.await("rating restored", () -> engine.getAppRating() == 4.5f);
        assertEquals("great", engine.getAppRatingComment());
    }

    /** Log out (the server session ends), log in again, then delete the account on the server. */
    @Test
    public void logoutLoginAndDelete() throws Exception {
        String user = XmppHarness.unique("del");
        XmppServiceHandler engine = h.login(user);
        String password = UserPrefs.getStringPreference(h.ctx, UserPrefs.XMPP_USER_PASSWORD, null);
        engine.sendLogout();
        h.awaitBroadcast(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS,
                i -> !i.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, true));
        h.await("logged out", () -> !engine.isLoggedIn() && !engine.hasCredentials());

        engine.sendLoginNoOverride();
        h.awaitBroadcast(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS,
                i -> i.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_LOGIN, false));
        h.await("logged in again", engine::isLoggedIn);

        engine.sendDeleteAccount();
        h.awaitBroadcast(ServiceActions.ACTION_NOTIFY_LOGIN_STATUS,
                i -> i.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_XMPP_DELETE, false));
        h.await("logged out after delete", () -> !engine.isLoggedIn());
        try {
            XMPPTCPConnection c = h.peerConnection();
            c.login(user, password);
            fail("the account still exists");
        } catch (SASLErrorException expected) {
            // not-authorized: the server no longer knows the account
        }
    }
}
