package com.selralix.socialafire;

import static org.junit.Assert.fail;

import android.content.DialogInterface;

import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.client.tls.TlsContextProvider;

import javax.net.ssl.SSLContext;

import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountTest extends SignedInRun {

    /** Delete account (confirmed) on the account screen: the XMPP account is gone from the stand-in. */
    @Test
    public void deleteAccountRemovesXmppAccount() throws Exception {
        String uuid = signedInOnAccountScreen();
        String password = UserPrefs.getStringPreference(main, UserPrefs.XMPP_USER_PASSWORD, null);
        main.findViewById(R.id.delete_account).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("logged out", () -> !XmppServiceHandler.getInstance().isLoggedIn());
        SSLContext sc = TlsContextProvider.getContext(false);
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("my.domain.com")
                .setHost(System.getProperty("xmpp.host", "127.0.0.1")).setPort(Integer.getInteger("xmpp.port", 5223))
                .setCustomSSLContext(sc).setSocketFactory(sc.getSocketFactory()).build());
        try {
            c.connect();
            c.login(uuid, password);
            fail("the account still exists");
        } catch (SASLErrorException expected) {
            // not-authorized: the server no longer knows the account
        } finally {
            c.disconnect();
        }
    }
}
