package com.welvelix.client.iq;

import java.io.IOException;

import com.welvelix.client.log.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Doubles as a filter that matches any stanza carrying the "te" / "jabber:iq:ty" extension.
 */
public class TypingStatusProvider extends IQProvider implements StanzaFilter {

    public TypingStatusProvider(){

    }

    /**
     * Parse a top-level sub-document of the XML stream into an object. By top-level we
     * mean that the XML parser will be left at
     * {@link org.xmlpull.v1.XmlPullParser#getEventType()} == XmlPullParser.START_TAG
     * of the element that we are interested in parsing.
     * <p>
     * A provider must consume the entirety of the sub-document it is parsing. So when this
     * method exits, the parser has left {@link org.xmlpull.v1.XmlPullParser#getEventType()} == END_TAG
     * (and not <code>getName().equals(parser.getName())</code>).
     * </p>
     *
     * @param   parser the parser to use when reading the sub-document.
     * @return the parsed object.
     */
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseStatus(parser, initialDepth);
    }

    public TypingStatusIQ parseStatus(XmlPullParser parser, int initialDepth)  throws XmlPullParserException, IOException, SmackException {
        TypingStatusIQ status;
        try {
            // nextText reads the element's text, which is expected to be JSON. A parser failure is
            // logged and returns null instead of propagating, so callers must handle a null
            // result.
            status = new TypingStatusIQ(parser.nextText());
        } catch (Exception e) {
            Logger.logException(e);
            status = null;
        }
        return status;
    }

    @Override
    public boolean accept(Stanza stanza) {
        // A null stanza is rejected.
        if(stanza != null  && stanza.hasExtension("te", "jabber:iq:ty") ){
            return true;
        }
        return false;
    }
}
