/*
 * Carries a profile as a JSON object inside a custom IQ. Known text fields are URL-encoded when
 * the IQ is sent and URL-decoded when a received payload is wrapped. The no-argument constructor
 * builds an outgoing set request that callers fill through put. The extension's toXML then
 * serializes an encoded copy, so the stored values stay unencoded. The JSONObject constructor,
 * used by ProfileUpdateProvider with the element text, decodes the same fields in place, so get
 * and getString return plain text.
 */
package com.welvelix.client.iq;

import java.net.URLDecoder;
import java.net.URLEncoder;

import com.welvelix.client.log.Logger;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class ProfileUpdateIQ extends IQ {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ProfileUpdateIQ.class);

    /**
     * Shared by the accessors and the extension, so whatever put stores is what toXML later sends.
     */
    private JSONObject json = null;

    /**
     * Supplies the outgoing payload. Only the no-argument constructor attaches it, and its toXML
     * returns JSON text rather than nested XML elements.
     */
    private ExtensionElement extension = new ExtensionElement() {

        @Override
        public String getNamespace() {
            return "jabber:iq:vcn";
        }

        @Override
        public String getElementName() {
            return "vce";
        }

        @Override
        public CharSequence toXML() {
            JSONObject json;
            try {
                // The copy is made by reparsing the string form, so the encoding below never
                // touches the stored object. If that copy fails, the unencoded JSON is sent as is.
                json = new JSONObject(ProfileUpdateIQ.this.json.toString());
            } catch (Exception e) {
                Logger.logException(e);
                return ProfileUpdateIQ.this.json.toString();
            }


            // With OUP present, first name, last name, gender and birthday may be missing. Without
            // it, each missing one triggers an assertion.
            boolean hasOup = json.has("OUP");

            if(json.has("SAXFN")){
                try {
                    // Values are encoded in a copy of json, so getString and getJson keep the
                    // unencoded form. For example, "Ann Lee" is sent as "Ann+Lee".
                    json.put("SAXFN", URLEncoder.encode(getString("SAXFN"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }else if(!hasOup){
                // assertTrue logs at ASSERT level, and writeLog throws a RuntimeException when
                // ASSERT is at or above the log level. That exception is outside any try here, so
                // it leaves toXML and no payload is produced.
                Logger.assertTrue(false, "FIXME:: Invalid parameter PROFILE_KEY_FIRST_NAME");
            }
            if(json.has("SAXLN")){
                try {
                    json.put("SAXLN", URLEncoder.encode(getString("SAXLN"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }else if(!hasOup){
                Logger.assertTrue(false, "FIXME:: Invalid parameter PROFILE_KEY_LAST_NAME");
            }
            // Optional fields like this one are encoded when present and skipped when absent,
            // whatever OUP says.
            if(json.has("SAXEID")){
                try {
                    json.put("SAXEID", URLEncoder.encode(getString("SAXEID"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            if(json.has("SAXORG")){
                try {
                    json.put("SAXORG", URLEncoder.encode(getString("SAXORG"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            if(json.has("SAXWEX")){
                try {
                    json.put("SAXWEX",URLEncoder.encode( getString("SAXWEX"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            if(json.has("SAXED")) {
                try {
                    json.put("SAXED", URLEncoder.encode(getString("SAXED"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            if(json.has("SAXGE"))
            {
                try {
                    json.put("SAXGE",URLEncoder.encode(getString("SAXGE"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            else if(!hasOup){
                Logger.assertTrue(false, "FIXME:: Invalid parameter PROFILE_KEY_GENDER");
            }
            if(json.has("SAXBD"))
            {
                try {
                    json.put("SAXBD",URLEncoder.encode(getString("SAXBD"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            else if(!hasOup){
                Logger.assertTrue(false, "FIXME:: Invalid parameter PROFILE_KEY_BIRTHDAY");
            }
            if(json.has("SAXREL"))
            {
                try {
                    json.put("SAXREL",URLEncoder.encode(getString("SAXREL"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            if(json.has("SAXAME"))
            {
                try {
                    json.put("SAXAME",URLEncoder.encode(getString("SAXAME"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }
            if(json.has("SAXUL"))
            {
                try {
                    json.put("SAXUL",URLEncoder.encode(getString("SAXUL"),"UTF-8"));
                } catch(Exception e) {
                    Logger.logException(e);
                }
            }

            return json.toString();

        }
    };

    /**
     * Builds an outgoing request of type set with an empty JSON object, addressed to a fixed
     * server, and attaches the extension so the JSON gets serialized.
     */
    public ProfileUpdateIQ(){
        super("vce", "jabber:iq:vcn");
        json = new JSONObject();
        this.setType(IQ.Type.set);
        this.setTo("my.domain.com");
        addExtension(extension);

    }

    /**
     * Marks the IQ as a result and decodes each known field in place, so the caller's JSONObject
     * itself changes; for example "Ann+Lee" becomes "Ann Lee". A non-string value is stored back
     * as a string, so 1990 becomes "1990". A malformed escape such as a lone "%" makes URLDecoder
     * throw, which ProfileUpdateProvider turns into a null result. No extension is added here.
     */
    public ProfileUpdateIQ(JSONObject json) throws Exception {

        super("vce", "jabber:iq:vcn");
        this.setType(IQ.Type.result);
        this.json = json;

        if(this.json.has("SAXFN")){
            this.json.put("SAXFN", URLDecoder.decode(getString("SAXFN"),"UTF-8"));
        }
        if(this.json.has("SAXLN")){
            this.json.put("SAXLN", URLDecoder.decode(getString("SAXLN"),"UTF-8"));
        }
        if(this.json.has("SAXEID")){
            this.json.put("SAXEID", URLDecoder.decode(getString("SAXEID"),"UTF-8"));
        }
        if(this.json.has("SAXORG")){
            this.json.put("SAXORG", URLDecoder.decode(getString("SAXORG"),"UTF-8"));
        }
        if(this.json.has("SAXWEX")){
            this.json.put("SAXWEX",URLDecoder.decode( getString("SAXWEX"),"UTF-8"));
        }
        if(this.json.has("SAXED")) {
            this.json.put("SAXED", URLDecoder.decode(getString("SAXED"),"UTF-8"));
        }
        if(this.json.has("SAXGE"))
        {
            this.json.put("SAXGE",URLDecoder.decode(getString("SAXGE"),"UTF-8"));
        }
        if(this.json.has("SAXBD"))
        {
            this.json.put("SAXBD",URLDecoder.decode(getString("SAXBD"),"UTF-8"));
        }
        if(this.json.has("SAXREL"))
        {
            this.json.put("SAXREL",URLDecoder.decode(getString("SAXREL"),"UTF-8"));
        }
        if(this.json.has("SAXAME"))
        {
            this.json.put("SAXAME",URLDecoder.decode(getString("SAXAME"),"UTF-8"));
        }
        if(this.json.has("SAXUL"))
        {
            this.json.put("SAXUL",URLDecoder.decode(getString("SAXUL"),"UTF-8"));
        }

    }

    /**
     * Stores the value unencoded; toXML encodes known keys later. A JSONException, for instance
     * from a null key or a non-finite number, is swallowed, so nothing is stored.
     */
    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception f) {
        }
    }

    /**
     * JSONObject.get throws for a missing key, and that exception is swallowed, so a missing key
     * yields null.
     */
    public Object get(String key) {
        Object value = null;
        try {
            value = json.get(key);
        } catch (Exception f) {
        }
        return value;
    }

    /**
     * Converts any stored value with toString, so 42 comes back as "42". Null means the key is
     * missing.
     */
    public String getString(String key) {

        Object value = get(key);
        if(value != null) {
            return value.toString();
        }
        return null;
    }

    /**
     * Returns the live object, so changes made through it are exactly what toXML sends.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * The IQ child element is written empty; profile content reaches the wire only through the
     * extension.
     */
    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        iqChildElementXmlStringBuilder.setEmptyElement();

        return iqChildElementXmlStringBuilder;
    }
}
