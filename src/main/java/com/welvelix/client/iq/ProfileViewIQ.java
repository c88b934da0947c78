/*
 * Models an IQ in the jabber:iq:pa namespace with element view that wraps a profile as a JSON
 * object parsed from text. getProfileView turns a profile holding a PV key into a
 * ContactPrivacyManager.CachedProfile through ProfileUpdateIQ, keyed by the sender address after
 * ProfileUtils.stripDomain. getTimestamp reads the MTS value.
 */
package com.welvelix.client.iq;

import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.util.ProfileUtils;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class ProfileViewIQ extends IQ {

    private static final String TAG = ProfileViewIQ.class.getName();
    private JSONObject profile = null;
    private ExtensionElement profileExtension = new ExtensionElement() {
        @Override
        public String getNamespace() {
            return "jabber:iq:pa";
        }

        @Override
        public String getElementName() {
            return "view";
        }

        @Override
        public CharSequence toXML() {
            return profile.toString();
        }
    };

    public ProfileViewIQ(String profileJson) {
        super("view", "jabber:iq:pa");
        try {
            // Text that is not valid JSON is logged and profile stays null; the extension is still
            // attached.
            profile = new JSONObject(profileJson);
        }catch(Exception e){
            Logger.logException(e);
        }
        this.addExtension(profileExtension);
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }

    public ContactPrivacyManager.CachedProfile getProfileView() {
        ContactPrivacyManager.CachedProfile profile = null;
        // Returns null when no profile was parsed, when PV is absent, or when the conversion
        // throws.
        if (this.profile != null && this.profile.has("PV")) {
            try {
                ProfileUpdateIQ iq = new ProfileUpdateIQ(this.profile);
                profile = new ContactPrivacyManager.CachedProfile(ProfileUtils.stripDomain(getFrom()), iq);
            } catch(Exception e) {
                Logger.logError("FIXME:: Failed to filter out VCard form received profile view");
                Logger.logException(e);
            }
        }
        return profile;
    }

    public long getTimestamp() {
        long ts = 0;
        try{
            // Returns 0 when profile is null or when MTS is missing or not a number, since both
            // cases throw into the catch.
            ts = this.profile.getLong("MTS");
        }catch (Exception e) {
            Logger.logError(TAG + "Failed to parse profile view timestamp");
        }
        return ts;
    }
}
