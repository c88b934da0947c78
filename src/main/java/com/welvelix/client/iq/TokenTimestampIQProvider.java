/*
 * Builds a TokenTimestampIQ from a tokts response. Its attributes supply the rating, rating time,
 * comment and AI counts, and its text content supplies the UTC time. Unknown attributes are
 * ignored, and missing ones keep 0 or null. Any parsing error is logged and rethrown, so no
 * partial IQ is returned.
 */
package com.welvelix.client.iq;

import java.io.IOException;

import com.welvelix.client.log.Logger;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TokenTimestampIQProvider extends IQProvider {

    @Override
    public Element parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        return parseTokenTimestamp(parser, initialDepth);
    }

    public TokenTimestampIQ parseTokenTimestamp(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        float appRating = 0;
        String appRatingComment = null;
        long appRatingTime = 0;
        int aiMaxCount = 0;
        int aiFailCount = 0;
        // No default is needed: the catch block rethrows, so this is assigned whenever the return
        // is reached.
        long utcTime;

        try {
            // A repeated attribute name overwrites the earlier value.
            for (int i = 0; i < parser.getAttributeCount(); ++i){
                String attrName = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                switch(attrName) {
                    case "ar":
                        appRating = Float.parseFloat(attrValue);
                        break;

                    case "rt":
                        appRatingTime = Long.parseLong(attrValue);
                        break;

                    case "arc":
                        // arc is kept as received, not URL-decoded.
                        appRatingComment = attrValue;
                        break;

                    case "aimc":
                        aiMaxCount = Integer.parseInt(attrValue);
                        break;

                    case "aifc":
                        aiFailCount = Integer.parseInt(attrValue);
                        break;
                }
            }

            // Non-numeric or empty text throws NumberFormatException; for example, text 12345
            // gives utcTime 12345.
            utcTime = Long.parseLong(parser.nextText());
        } catch (Exception e) {
            Logger.logException(e);
            // The exception propagates to the caller of parse instead of yielding a default time.
            throw e;
        }

        return new TokenTimestampIQ(
                utcTime,
                appRatingTime,
                appRating,
                appRatingComment,
                aiMaxCount,
                aiFailCount);
    }
}
