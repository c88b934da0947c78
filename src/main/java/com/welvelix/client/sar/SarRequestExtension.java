/*
 * Models an empty req marker element in the urn:xmpp:sar namespace, whose XML is built as a plain
 * string. addRequest attaches the marker to a message and returns the message's stanza id.
 */
package com.welvelix.client.sar;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public class SarRequestExtension implements ExtensionElement
{
    @Override
    public CharSequence toXML()
    {
        return getXmlString();
    }

    public static final String NAMESPACE = "urn:xmpp:sar";
    public static final String ELEMENT_NAME = "req";

    @Override
    public String getElementName()
    {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace()
    {
        return NAMESPACE;
    }

    public String getXmlString() {
        return "<" + ELEMENT_NAME + " xmlns='" + getNamespace() + "'/>";
    }

    public static String addRequest(Message message)
    {
        // A new id is generated only when the message has none, so an id that is already set is
        // kept and the returned id is never null.
        if (message.getStanzaId() == null) message.setStanzaId(StanzaIdUtil.newStanzaId());
        message.addExtension(new SarRequestExtension());
        return message.getStanzaId();
    }
}
