/*
 * Models an empty recv element in the urn:xmpp:sar namespace that carries an id and a boolean isn
 * flag. Both values are written as attributes, and fromMessage looks the element up on a message
 * by its element name and namespace.
 */
package com.welvelix.client.sar;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class SarRecvExtension implements ExtensionElement
{
    @Override
    public CharSequence toXML()
    {
        return buildXml();
    }

    public static final String NAMESPACE = "urn:xmpp:sar";
    public static final String ELEMENT_NAME = "recv";

    private final String id;
    private final boolean isn;

    public SarRecvExtension(String id, boolean isn)
    {
        // A null or empty id is rejected at construction, so every instance writes a non-empty id
        // attribute.
        this.id = StringUtils.requireNotNullOrEmpty(id, "id must not be null");
        this.isn = isn;
    }

    public String getId()
    {
        return id;
    }

    public boolean getIsn()
    {
        return isn;
    }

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

    public XmlStringBuilder buildXml()
    {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // The isn flag is written as the text true or false, and closeEmptyElement makes the
        // element self-closing with no children.
        xml.attribute("id", id)
                .attribute("isn", String.valueOf(isn))
                .closeEmptyElement();
        return xml;
    }

    public static SarRecvExtension fromMessage(Message message)
    {
        // This returns null when the message has no such element. The cast fails if something
        // other than this class was stored under this name and namespace.
        return (SarRecvExtension)message.getExtension(ELEMENT_NAME, NAMESPACE);
    }
}
