/*
 * Turns an incoming uloc IQ in the jabber:iq:sd namespace into a NearbyUsersIQ, and also serves as
 * a StanzaFilter that matches stanzas carrying that extension. Parsing first reads the attributes
 * of the opening element (pi, five coordinate pairs, cmid, fojid, lc). It then walks the child
 * events, turning each loc start tag into a validated LocationsInfo stored by jid, until the end
 * tag at the initial depth. The from and to addresses given at construction are set on every IQ it
 * builds, and the from address also becomes the jid of the own location. A failing loc entry ends
 * parsing with an error IQ whose map is null.
 */
package com.welvelix.client.iq;

import java.io.IOException;
import java.util.HashMap;

import com.welvelix.client.chat2.AccountSessionBase;
import com.welvelix.client.log.Logger;
import com.welvelix.location.LocationsInfo;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NearbyUsersIQProvider extends IQProvider implements StanzaFilter {

    private AccountSessionBase locationSource = null;
    /**
     * Used both as the from address of every built IQ and as the jid passed to
     * LocationsInfo.createFromRadians.
     */
    private String fromJid = null;
    private String toJid = null;

    @Override
    public Element parse(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        return parseNearbyUsers(parser, initial);
    }

    public NearbyUsersIQProvider(String from, String to, AccountSessionBase source) {
        this.locationSource = source;
        fromJid = from;
        toJid = to;
    }

    public NearbyUsersIQ parseNearbyUsers(XmlPullParser parser, int initial) throws XmlPullParserException, IOException, SmackException {
        // Defaults used when the matching attribute is absent.
        int pageIndex = -1;
        LocationsInfo myLocation = null;
        boolean lastPage = false;
        String cmid = null;
        String fojid = null;
        HashMap<String, LocationsInfo> locations = new HashMap<String, LocationsInfo>();

        String s = parser.getAttributeValue("", "pi");
        if (s != null) {
            try {
                // A non-integer value such as pi="abc" is logged and pageIndex stays -1, so
                // isNoPageIndex returns true.
                pageIndex = Integer.parseInt(s);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // Each attribute is null when absent; they are read as strings and parsed only if some
        // pair qualifies below.
        s = parser.getAttributeValue("", "rlat");
        final String rlat = s;
        s = parser.getAttributeValue("", "rlng");
        final String rlng = s;

        s = parser.getAttributeValue("", "rmlat");
        final String rmlat = s;
        s = parser.getAttributeValue("", "rmlng");
        final String rmlng = s;

        s = parser.getAttributeValue("", "vlat");
        final String vlat = s;
        s = parser.getAttributeValue("", "vlng");
        final String vlng = s;

        s = parser.getAttributeValue("", "ovlat");
        final String ovlat = s;
        s = parser.getAttributeValue("", "ovlng");
        final String ovlng = s;

        s = parser.getAttributeValue("", "plat");
        final String plat = s;
        s = parser.getAttributeValue("", "plng");
        final String plng = s;

        // own location is built only when at least one complete coordinate pair is present
        if ((rlat != null && rlng != null) ||
            (rmlat != null && rmlng != null) ||
            (vlat != null && vlng != null) ||
            (ovlat != null && ovlng != null) ||
            (plat != null && plng != null)) {
            // Present values are parsed with Double.parseDouble and absent ones are passed as
            // null. For example, with only vlat and vlng set, the condition holds through that
            // pair and the other eight coordinate arguments are null. A lone rlat is still passed
            // along if some other pair is complete. A malformed number throws
            // NumberFormatException out of this method.
            myLocation =LocationsInfo.createFromRadians(
                    fromJid,
                    rlat != null ? Double.parseDouble(rlat) : null,
                    rlng != null ? Double.parseDouble(rlng) : null,
                    rmlat != null ? Double.parseDouble(rmlat) : null,
                    rmlng != null ? Double.parseDouble(rmlng) : null,
                    vlat != null ? Double.parseDouble(vlat) : null,
                    vlng != null ? Double.parseDouble(vlng) : null,
                    ovlat != null ? Double.parseDouble(ovlat) : null,
                    ovlng != null ? Double.parseDouble(ovlng) : null,
                    plat != null ? Double.parseDouble(plat) : null,
                    plng != null ? Double.parseDouble(plng) : null,
                    0,
                    false,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    0,
                    -1,
                    -1,
                    null,
                    null,
                    null,
                    null,
                    null,
                    -1L);
        }

        // cmid and fojid are copied as given, are null when absent, and are kept on the error
        // response as well.
        s = parser.getAttributeValue("", "cmid");
        cmid = s;

        s = parser.getAttributeValue("", "fojid");
        fojid = s;

        s = parser.getAttributeValue("", "lc");
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value
        // leaves lastPage false.
        if (s != null) {
            lastPage = Boolean.parseBoolean(s);
        }

        boolean done = false;
        // Events are consumed until an END_TAG at the initial depth, which closes the uloc
        // element; deeper end tags and start tags other than loc are passed over.
        do {
            int event = parser.next();
            switch (event) {
                case XmlPullParser.START_TAG: {
                    switch (parser.getName()) {
                        case "loc": {
                            try {
                                LocationsInfo loc = LocationsInfo.parse(parser, 0);
                                // Each entry must carry a jid and at least one location (its profile may
                                // come from the local cache later). When entries share a key, the later one is
                                // kept.
                                loc.validate(false);
                                locations.put(loc.getJid(), loc);
                            } catch (Exception e) {
                                // On the first failing entry, the entries gathered so far go to
                                // LocationsInfo.recycleAll. An error IQ is then returned with page
                                // index -1, no own location and lastPage false.
                                LocationsInfo.recycleAll(locations);
                                Logger.logException(e);
                                return new NearbyUsersIQ(null, fromJid, toJid, IQ.Type.error, -1, null, cmid, fojid, false);
                            }
                        }
                    }
                }
                break;

                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == initial) {
                        done = true;
                    }
                    break;
            }
        } while (!done);

        // With no loc children, the result carries an empty map, not null.
        return new NearbyUsersIQ(locations, fromJid, toJid, IQ.Type.result, pageIndex, myLocation, cmid, fojid, lastPage);
    }


    @Override
    public boolean accept(Stanza stanza) {
        // Matches the extension that NearbyUsersIQ attaches in its constructor.
        return stanza != null && stanza.hasExtension("uloc", "jabber:iq:sd");
    }
}
