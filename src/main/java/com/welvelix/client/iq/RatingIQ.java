/*
 * Models an IQ in the jabber:iq:urn namespace with element ure that exchanges ratings as JSON. The
 * one-argument constructor unpacks received JSON text into an average (rata), a total (rattu) and
 * a ratl array. The two-argument constructor builds a request whose extension writes requestJson.
 * addRating appends {jid, rat} objects to the same ratings array.
 */
package com.welvelix.client.iq;

import com.welvelix.client.log.Logger;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

public class RatingIQ extends IQ {
    private JSONObject requestJson = new JSONObject();
    private JSONArray ratings = new JSONArray();
    /**
     * These defaults are kept when the received JSON lacks rata or rattu; for example, JSON
     * without rattu makes getRatingTotal return -1000.
     */
    private double averageRating = 4.0;
    private int ratingTotal = -1000;

    private ExtensionElement ratingExtension = new ExtensionElement() {
        @Override
        public String getNamespace() {
            return "jabber:iq:urn";
        }

        @Override
        public String getElementName() {
            return "ure";
        }

        @Override
        public CharSequence toXML() {
            return requestJson.toString();
        }
    };

    public RatingIQ(String userJid) {
        super("ure", "jabber:iq:urn");
        try {
            // The parameter holds JSON text, not a bare jid. This constructor sets no type and
            // attaches no extension.
            JSONObject jsonObject = new JSONObject(userJid);
            if (jsonObject.has("rata")) {
                this.averageRating = jsonObject.getDouble("rata");
            }
            if (jsonObject.has("rattu")) {
                this.ratingTotal = jsonObject.getInt("rattu");
            }

            // A missing ratl key, or a value that is not an array, throws and is logged; the
            // values read above are kept and ratings stays the empty array.
            this.ratings = (JSONArray) jsonObject.get("ratl");
        }catch (Exception e) {
            Logger.logException(e);
        }
    }

    public RatingIQ(Type type, String destination) {
        super("ure", "jabber:iq:urn");
        this.setType(type);
        try {
            if (destination != null) {
                requestJson.put("jid", destination);
            }

            if (type == Type.set) {
                // JSONObject.put stores the array object itself, so ratings added later through
                // addRating still appear when the extension is serialized.
                requestJson.put("ratl", ratings);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        this.addExtension(ratingExtension);
    }

    public void addRating(String jid, int rating) {
        try {
            JSONObject ratingObj = new JSONObject();
            ratingObj.put("jid", jid);
            ratingObj.put("rat", rating);
            ratings.put(ratingObj);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }


    public double getRating(int index) {
        double rating = 0.0;
        try {
            JSONObject ratingObj = (JSONObject) ratings.get(index);
            // Values added by addRating are ints and are read back as doubles. An index out of
            // range or a missing rat returns 0.0 after logging.
            rating = ratingObj.getDouble("rat");
        } catch (Exception e) {
            Logger.logException(e);
        }
        return rating;
    }

    public int getRatingCount() {
        return ratings.length();
    }

    public double getAverageRating() {
        return averageRating;
    }

    public int getRatingTotal() {
        return ratingTotal;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
