/*
 * Pushes a cached contact profile to the server as a profile-update IQ and blocks until the reply
 * arrives, returning the outcome as a boolean. Creating an instance registers the provider for
 * element vce in namespace jabber:iq:vcn with ProviderManager, and unregister removes it. That
 * registration is process-wide state shared by every connection, not something owned by one
 * instance.
 */
package com.welvelix.client.sync;

import com.welvelix.client.iq.ProfileUpdateIQ;
import com.welvelix.client.iq.ProfileUpdateProvider;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.util.ProfileUtils;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class VcnClient
{
    private XMPPTCPConnection connection = null;

    private VcnClient(XMPPTCPConnection connection)
    {
        this.connection = connection;
        ProviderManager.addIQProvider("vce", "jabber:iq:vcn", new ProfileUpdateProvider());
    }

    public static VcnClient create(XMPPTCPConnection connection)
    {
        return new VcnClient(connection);
    }

    public void unregister()
    {
        ProviderManager.removeIQProvider("vce", "jabber:iq:vcn");
    }

    public boolean sendRequest(final ContactPrivacyManager.CachedProfile profile)
    {
        // With a null connection, both send methods return false without touching the profile.
        if (connection != null) {
            try {
                profile.refreshPpXml();
                ProfileUpdateIQ iq = profile.getStore();
                iq.setFrom(ProfileUtils.toJid(profile.getUserId()));
                // An error reply, a missing reply or a lost connection throws. The exception is
                // logged, and the method then returns false.
                connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
                return true;
            }
            catch (SmackException | XMPPException.XMPPErrorException e) {
                Logger.logException(e);
            }
        }
        return false;
    }

    public boolean sendRequestFrom(final String userId, final ContactPrivacyManager.CachedProfile profile)
    {
        if (connection != null) {
            try {
                profile.refreshPpXml();
                // Unlike sendRequest, this sets OUP to true before the IQ is taken from the
                // profile. The sender is the given userId rather than the profile's own user.
                profile.setValue("OUP", true);
                ProfileUpdateIQ iq = profile.getStore();
                iq.setFrom(ProfileUtils.toJid(userId));
                connection.createPacketCollectorAndSend(iq).nextResultOrThrow();
                return true;
            }
            catch (SmackException | XMPPException.XMPPErrorException e) {
                Logger.logException(e);
            }
        }
        return false;
    }
}
