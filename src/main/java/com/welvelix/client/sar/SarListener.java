/*
 * Callback pair that receives a stanza once it is sent and once it is received.
 */
package com.welvelix.client.sar;

import org.jivesoftware.smack.packet.Stanza;

public interface SarListener
{
    void onSent(Stanza sentStanza);

    void onReceived(Stanza receivedStanza);
}
