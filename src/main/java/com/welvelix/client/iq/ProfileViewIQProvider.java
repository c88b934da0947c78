/*
 * Builds a ProfileViewIQ from the text of the view element and doubles as a StanzaFilter for that
 * extension.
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

public class ProfileViewIQProvider extends IQProvider implements StanzaFilter {
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseProfileView(parser, initialDepth);
    }

    public ProfileViewIQ parseProfileView(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        ProfileViewIQ profile = null;
        try {
            // Only a failure in nextText yields null here. Invalid JSON is caught inside
            // ProfileViewIQ, which gives a non-null IQ whose profile is null.
            profile = new ProfileViewIQ(parser.nextText());
        } catch (Exception e) {
            Logger.logException(e);
        }
        return profile;
    }

    @Override
    public boolean accept(Stanza stanza) {
        // Matches the element and namespace that ProfileViewIQ attaches as its extension.
        return stanza != null && stanza.hasExtension(
                "view",
                "jabber:iq:pa");
    }
}
