/*
 * Models an IQ in the jabber:iq:upn namespace with element upe that exchanges a list of
 * PrivacyInfo places as JSON under the key pl. The no-argument constructor makes an empty get
 * request. The map constructor makes a set request whose placesExtension writes the XML-escaped
 * JSON text. The JSONObject constructor unpacks a received list into places.
 */
package com.welvelix.client.iq;

import java.util.HashMap;
import java.util.Vector;

import com.welvelix.privacy.PrivacyInfo;
import com.welvelix.client.log.Logger;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceListIQ extends IQ {
    /**
     * Filled only by the JSONObject constructor; empty for the other two.
     */
    Vector <PrivacyInfo>  places = new Vector<PrivacyInfo>();
    JSONObject placesJson = new JSONObject();

    private ExtensionElement placesExtension = new ExtensionElement() {
        @Override
        public String getNamespace() {
            return "jabber:iq:upn";
        }

        @Override
        public String getElementName() {
            return "upe";
        }

        @Override
        public CharSequence toXML() {
            // The escaped JSON text is the whole extension output, with no enclosing element
            // written here.
            return StringUtils.escapeForXML(placesJson.toString());
        }
    };

    public PlaceListIQ() {
        super("upe", "jabber:iq:upn");
        this.setType(Type.get);
    }

    public PlaceListIQ(HashMap<String, PrivacyInfo> privacyList) {
        super("upe", "jabber:iq:upn");
        this.setType(Type.set);
        JSONArray jsonArray = new JSONArray();
        // Entries follow HashMap value order, which is unspecified; the map keys are not sent.
        for (PrivacyInfo o : privacyList.values()) {
            o.appendTo(jsonArray);
        }
        try {
            placesJson.put("pl", jsonArray);
        } catch (Exception e) {
            Logger.logException(e);
        }
        this.addExtension(placesExtension);
    }

    public PlaceListIQ(JSONObject placesJson) {
        super("upe", "jabber:iq:upn");
        this.setType(Type.get);
        this.placesJson = placesJson;
        try {
            // A missing pl key or a non-object entry throws JSONException, which is logged. places
            // keeps what was added before the failure, so a failure at the third entry leaves two
            // places.
            JSONArray jsonArray = placesJson.getJSONArray("pl");
            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject object = jsonArray.getJSONObject(i);
                PrivacyInfo privacyInfo = new PrivacyInfo(object);
                places.add(privacyInfo);
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    public Vector <PrivacyInfo>  getPlaces() {
        return places;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
