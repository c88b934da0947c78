/*
 * Builds a RatingIQ from the text of the ure element and doubles as a StanzaFilter for that
 * extension; both paths log each call.
 */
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

public class RatingIQProvider extends IQProvider implements StanzaFilter {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseRating(parser, initialDepth);
    }

    public RatingIQ parseRating(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        Logger.logError("RatingIQParser called");
        RatingIQ response = null;
        try {
            // JSON errors are handled inside RatingIQ, so malformed text gives an IQ with the
            // defaults (average 4.0, total -1000, no ratings). Only a failing nextText returns
            // null.
            response = new RatingIQ(parser.nextText());
        } catch (Exception e) {
            Logger.logException(e);
        }
        return response;
    }

    @Override
    public boolean accept(Stanza stanza) {
        Logger.logError("RatingIQParser accept is triggered");
        // True only for a non-null stanza carrying the ure extension in jabber:iq:urn.
        return stanza != null &&
               stanza.hasExtension(
                       "ure",
                       "jabber:iq:urn");
    }
}
