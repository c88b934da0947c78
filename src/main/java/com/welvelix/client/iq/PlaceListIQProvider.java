/*
 * Builds a PlaceListIQ from the text content of the upe element, parsed as one JSON object.
 */
package com.welvelix.client.iq;

import java.io.IOException;

import com.welvelix.client.log.Logger;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlaceListIQProvider extends IQProvider {
    @Override
    public Element parse(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        return parsePlaceList(parser, initial);
    }

    public PlaceListIQ parsePlaceList(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        PlaceListIQ response = null;
        try {
            // nextText expects a text-only element; if reading fails or the text is not valid
            // JSON, the error is logged and null is returned.
            JSONObject jsonObject = new JSONObject(parser.nextText());
            response = new PlaceListIQ(jsonObject);
        } catch (Exception e) {
            Logger.logException(e);
        }
        return response;
    }
}
