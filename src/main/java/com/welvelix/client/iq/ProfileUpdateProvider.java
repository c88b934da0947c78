package com.welvelix.client.iq;

import java.io.IOException;

import com.welvelix.client.log.Logger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a ProfileUpdateIQ from the element's JSON text.
 */
public class ProfileUpdateProvider extends IQProvider {

    /**
     * Parse a top-level sub-document of the XML stream into an object. By top-level we
     * mean that the XML parser will be left at
     * {@link XmlPullParser#getEventType()} == XmlPullParser.START_TAG
     * of the element that we are interested in parsing.
     * <p>
     * A provider must consume the entirety of the sub-document it is parsing. So when this
     * method exits, the parser has left {@link XmlPullParser#getEventType()} == END_TAG
     * (and not <code>getName().equals(parser.getName())</code>).
     * </p>
     *
     * @param   parser the parser to use when reading the sub-document.

     * @return the parsed object.
     */
    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseProfile(parser, initialDepth);
    }

    public ProfileUpdateIQ parseProfile(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        ProfileUpdateIQ profile;
        try {
            // Malformed JSON or a bad percent escape in any decoded field is logged, and null is
            // returned instead of failing the stream parse.
            profile = new ProfileUpdateIQ(new JSONObject(parser.nextText()));
        } catch(Exception e) {
            Logger.logException(e);
            profile = null;
        }
        return profile;
    }
}
