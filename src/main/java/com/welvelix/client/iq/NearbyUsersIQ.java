/*
 * Models an IQ in the jabber:iq:sd namespace with element uloc that carries one page of users'
 * locations keyed by jid, plus the receiver's own location, cmid, fojid, a page index and a
 * last-page flag. NearbyUsersIQProvider builds instances from incoming XML. The constructor
 * attaches usersExtension, whose toXML writes every map entry through LocationsInfo.writeXml. The
 * IQ child element itself is emitted empty, with at most a fojid attribute. Callers read the
 * parsed values through the getters.
 */
package com.welvelix.client.iq;

import java.util.HashMap;
import java.util.Map;

import com.welvelix.client.log.Logger;
import com.welvelix.location.LocationsInfo;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * IMPORTANT: Code changes in this class should be reflected in the same on {@link NearbyUsersIQProvider}
 */
public class NearbyUsersIQ extends IQ {
    /**
     * A negative value means no page index was given; the provider passes -1 when pi is missing or
     * not an integer, and on error responses.
     */
    private int pageIndex = -1;
    private boolean lastPage = false;
    private LocationsInfo location = null;
    private String cmid = null;
    private String fojid = null;
    /**
     * Keyed by each entry's jid, as the provider fills it.
     */
    private HashMap<String, LocationsInfo> nearbyUsers = null;

    private ExtensionElement usersExtension = new ExtensionElement() {
        @Override
        public String getNamespace() {
            return "jabber:iq:sd";
        }

        @Override
        public String getElementName() {
            return "uloc";
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            // Serialization leaves the content untouched, so this may run more than once per
            // instance. A null map (error responses) yields no entries.
            if (nearbyUsers != null) {
                // HashMap iteration order is unspecified, so entries may be written in a different
                // order than they were received.
                for (Map.Entry<String, LocationsInfo> entry: nearbyUsers.entrySet()) {
                    LocationsInfo li = entry.getValue();
                    li.writeXml(xml);
                }
            }

            return xml.toString();
        }
    };

    private ExtensionElement logoutExtension = new ExtensionElement() {
        @Override
        public String getNamespace() {
            return "jabber:iq:sd";
        }

        @Override
        public String getElementName() {
            return "uloc";
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder();
            xml.halfOpenElement("logout");
            xml.closeEmptyElement();
            return xml.toString();
        }
    };

    public NearbyUsersIQ(
            HashMap<String, LocationsInfo> nearbyUsers,
            String from,
            String to,
            Type type,
            int pageIndex,
            LocationsInfo myLocation,
            String cmid,
            String fojid,
            boolean isLastPage
    ) {
        // This element name and namespace are the same pair used by usersExtension and by the
        // provider's accept filter.
        super("uloc", "jabber:iq:sd");
        this.nearbyUsers = nearbyUsers;
        this.pageIndex = pageIndex;
        this.location = myLocation;
        this.cmid = cmid;
        this.fojid = fojid;
        this.lastPage = isLastPage;
        this.setType(type);
        this.setTo(to);
        this.setFrom(from);
        // The extension is attached for every instance, including error responses whose map is
        // null.
        this.addExtension(usersExtension);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Only fojid reaches the child element; page index, cmid, own location and the last-page
        // flag are not serialized by this class.
        if (fojid != null) {
            xml.attribute("fojid", fojid);
        }
        xml.setEmptyElement();
        return xml;
    }

    public HashMap<String, LocationsInfo> getNearbyUsers() {
        // The map is null for the error responses the provider builds.
        Logger.assertTrue(nearbyUsers != null, "FIXME:: getNearbyUsers() called and object is NULL");
        return nearbyUsers;
    }

    public LocationsInfo getLocation() {
        return location;
    }

    public String getCmid() {
        return cmid;
    }

    /**
     * True for the -1 default and for any other negative value.
     */
    public boolean isNoPageIndex() {
        return pageIndex < 0;
    }

    public String getFojid() {
        return fojid;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isLastPage() {
        return lastPage;
    }
}
