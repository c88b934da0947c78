/*
 * Models an IQ in the jabber:iq:fcmutc namespace with element tokts, used in two directions. The
 * first constructor builds a get request whose tok element carries optional text and attributes
 * for an accuracy flag, app rating, comment and AI counts. Its extension is attached only when
 * there is something to send. The second constructor holds the values TokenTimestampIQProvider
 * parses from a response: a UTC time, rating time, rating, comment and AI counts. getUtcTime is
 * meant for the second form only.
 */
package com.welvelix.client.iq;

import java.net.URLEncoder;

import com.welvelix.client.log.Logger;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class TokenTimestampIQ extends IQ {

    /**
     * -1 marks that no time was received; only the second constructor sets it.
     */
    private long utcTime = -1;
    private String text = null;
    private long appRatingTime = 0;
    private float appRating = 0;
    private boolean hasAccuracy = false;
    /**
     * In outgoing requests this is the URL-encoded context; in parsed responses it is the arc
     * attribute as received.
     */
    private String appRatingComment = null;

    private boolean hasAiCounts = false;
    private int aiMaxCount = 0;
    private int aiFailCount = 0;

    private ExtensionElement tokenExtension = new ExtensionElement() {
        @Override
        public String getNamespace() {
            return "jabber:iq:fcmutc";
        }

        @Override
        public String getElementName() {
            return "tokts";
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder sb = new XmlStringBuilder();
            sb.halfOpenElement("tok");
            // Attributes nest: ar is written only when hasAccuracy is set and ar > 0, and arc only
            // under ar. For example, hasAccuracy true, appRating 0 and a comment yield only
            // arsp="true".
            if (hasAccuracy) {
                sb.attribute("arsp", String.valueOf(hasAccuracy));
                if (appRating > 0) {
                    sb.attribute("ar", String.valueOf(appRating));
                    if (appRatingComment != null) {
                        sb.attribute("arc", appRatingComment);
                    }
                }
            }

            // When hasAiCounts is set, aicsp is always written, while aimc and aifc are each
            // omitted when zero or negative.
            if (hasAiCounts) {
                sb.attribute("aicsp", String.valueOf(hasAiCounts));
                if (aiMaxCount > 0) {
                    sb.attribute("aimc", String.valueOf(aiMaxCount));
                }

                if (aiFailCount > 0) {
                    sb.attribute("aifc", String.valueOf(aiFailCount));
                }
            }

            // Closing the start tag with > gives the element an explicit end tag even when text is
            // null.
            sb.rightAngleBracket();

            if (text != null) {
                sb.append(text);
            }
            sb.closeElement("tok");
            return sb.toString();
        }
    };

    public TokenTimestampIQ(
            String from,
            String to,
            String text,
            boolean displayAccuracy,
            float ar,
            String context,
            boolean displayAiCounts,
            int aiMaxCount,
            int aiFailCount) {
        super("tokts", "jabber:iq:fcmutc");
        this.text = text;
        this.setType(Type.get);
        this.setTo(to);
        this.setFrom(from);
        this.hasAccuracy = displayAccuracy;
        this.appRating = ar;
        this.hasAiCounts = displayAiCounts;
        this.aiMaxCount = aiMaxCount;
        this.aiFailCount = aiFailCount;
        // The context is form-encoded as UTF-8. If encoding fails, appRatingComment stays null and arc is
        // left out.
        if (context != null) {
            try {
                // Form encoding turns spaces into +, so "good app" becomes good+app.
                appRatingComment = URLEncoder.encode(context, "UTF-8");
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        // With text null and both flags false, no tok element is sent at all, even if ar is
        // positive.
        if (text != null || displayAccuracy || displayAiCounts) {
            this.addExtension(tokenExtension);
        }
    }

    public TokenTimestampIQ(long utcTime,
                            long rt,
                            float ar,
                            String appRatingComment,
                            int aiMaxCount,
                            int aiFailCount) {
        // This form sets no type or addresses and attaches no extension.
        super("tokts", "jabber:iq:fcmutc");
        this.utcTime = utcTime;
        this.appRating = ar;
        this.appRatingComment = appRatingComment;
        this.appRatingTime = rt;
        this.aiMaxCount = aiMaxCount;
        this.aiFailCount = aiFailCount;
    }

    public long getUtcTime() {
        // An instance from the first constructor keeps -1 and trips this assertion.
        Logger.assertTrue(utcTime != -1, "FIXME:: Invalid state of UTC packet");
        return utcTime;
    }

    public float getAppRating() {
        return appRating;
    }

    public String getAppRatingComment() {
        return appRatingComment;
    }

    public long getAppRatingTime() {
        return appRatingTime;
    }

    public int getAiMaxCount() {
        return aiMaxCount;
    }

    public int getAiFailCount() {
        return aiFailCount;
    }

    @Override
    public IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
