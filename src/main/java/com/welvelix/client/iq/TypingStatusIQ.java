/*
 * Carries a typing indicator as JSON with an optional status number TS and optional URL-encoded
 * text TT. One constructor parses received JSON text, as TypingStatusProvider does with the
 * element text. The other builds an outgoing result from a status and text. Both attach the
 * extension, whose toXML sends the JSON text.
 */
package com.welvelix.client.iq;

import java.net.URLDecoder;
import java.net.URLEncoder;

import com.welvelix.client.log.Logger;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class TypingStatusIQ extends IQ {

    private static final String tag = TypingStatusIQ.class.getName();
    /**
     * Set by parse or populate, and left null when either fails; the getters then fall back to
     * their defaults.
     */
    private JSONObject json = null;

    private ExtensionElement extension = new ExtensionElement() {

        @Override
        public String getNamespace() {
            return "jabber:iq:ty";
        }

        @Override
        public String getElementName() {
            return "te";
        }

        @Override
        public CharSequence toXML() {
            return json.toString();
        }
    };

    public TypingStatusIQ(String receivedStanza){
        super("te", "jabber:iq:ty");
        this.parse(receivedStanza);
        addExtension(extension);
    }

    public TypingStatusIQ(String from, String to, int status, String text) {

        super("te", "jabber:iq:ty");
        this.populate(status, text);
        this.setType(IQ.Type.result);
        this.setTo(to);
        this.setFrom(from);
        addExtension(extension);
    }

    // status 4 means "not typing" and is left out of the payload
    private void populate(int status, String text) {
        try {
            json = new JSONObject();
            if(status != 4) {
                json.put("TS", status);
            }
            if(text != null && !text.isEmpty()) {
                 json.put("TT", URLEncoder.encode(text, "UTF-8"));
            }
        } catch (Exception e) {
            Logger.logException(e);
            json = null;
        }
    }
    private void parse(String body) {
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            Logger.logException(e);
            json = null;
        }
    }

    /**
     * Defaults to 4 when TS is absent, so a status of 4 round-trips. For example, populate(4,
     * text) sends no TS and the reader gets 4 back, though an error is logged.
     */
    public int getTypingStatus() {
        int status = 4;
        try {
            status = json.getInt("TS");
        } catch (Exception e) {
            Logger.logError(tag + "Failed to parse typing status");
        }
        return status;
    }

    /**
     * Absent TT gives null, so empty text given to populate also comes back as null, not as an
     * empty string.
     */
    public String getTypingText() {
        String text = null;
        try {
            if(json.has("TT")) {
                 text = URLDecoder.decode(json.getString("TT"),"UTF-8");
            }
        } catch (Exception e) {
            Logger.logError(tag + "Failed to parse typing status");
        }
        return text;
    }

    /**
     * The child element is written empty; the JSON reaches the wire only through the extension.
     */
    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder iqChildElementXmlStringBuilder) {
        iqChildElementXmlStringBuilder.setEmptyElement();

        return iqChildElementXmlStringBuilder;
    }

}
