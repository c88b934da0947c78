package com.welvelix.client.sar;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Delivery receipts in urn:xmpp:sar, one manager per connection. An incoming message that carries
 * a "recv" receipt is handed to SarListener.onSent; an incoming message that carries a "req"
 * request is answered with a receipt (SarMode.always) and handed to SarListener.onReceived.
 */
public final class SarManager {

    public enum SarMode {
        always,
        disabled
    }

    private static final StanzaFilter RECV_FILTER = new AndFilter(StanzaTypeFilter.MESSAGE,
            new StanzaExtensionFilter(SarRecvExtension.ELEMENT_NAME, SarRecvExtension.NAMESPACE));
    private static final StanzaFilter REQ_FILTER = new AndFilter(StanzaTypeFilter.MESSAGE,
            new StanzaExtensionFilter(SarRequestExtension.ELEMENT_NAME, SarRequestExtension.NAMESPACE));

    private static final Map<XMPPConnection, SarManager> instances = new WeakHashMap<>();

    static {
        ProviderManager.addExtensionProvider(SarRecvExtension.ELEMENT_NAME, SarRecvExtension.NAMESPACE, new RecvProvider());
        ProviderManager.addExtensionProvider(SarRequestExtension.ELEMENT_NAME, SarRequestExtension.NAMESPACE, new RequestProvider());
    }

    public static synchronized SarManager getInstance(XMPPConnection connection) {
        SarManager manager = instances.get(connection);
        if (manager == null) {
            manager = new SarManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    /**
     * Builds the receipt for a message that asked for one: addressed back to its sender, with the
     * id of the acknowledged message and whether it was seen.
     */
    public static Message buildReceipt(Message message, boolean isn) {
        Message receipt = new Message(message.getFrom(), message.getType());
        receipt.addExtension(new SarRecvExtension(message.getStanzaId(), isn));
        return receipt;
    }

    private final WeakReference<XMPPConnection> connection;
    private final Set<SarListener> listeners = new CopyOnWriteArraySet<>();
    private volatile SarMode mode = SarMode.always;
    private boolean initialized = false;

    private final StanzaListener recvListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            for (SarListener listener : listeners) {
                listener.onSent(packet);
            }
        }
    };

    private final StanzaListener requestListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            XMPPConnection connection = SarManager.this.connection.get();
            if (mode == SarMode.always && connection != null) {
                connection.sendStanza(buildReceipt((Message) packet, false));
            }
            for (SarListener listener : listeners) {
                listener.onReceived(packet);
            }
        }
    };

    private SarManager(XMPPConnection connection) {
        this.connection = new WeakReference<>(connection);
    }

    /**
     * Registers the receipt and request listeners on the connection (once).
     */
    public synchronized void init() {
        XMPPConnection connection = this.connection.get();
        if (!initialized && connection != null) {
            connection.addAsyncStanzaListener(recvListener, RECV_FILTER);
            connection.addAsyncStanzaListener(requestListener, REQ_FILTER);
            initialized = true;
        }
    }

    public void setMode(SarMode mode) {
        this.mode = mode;
    }

    public void addListener(SarListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SarListener listener) {
        listeners.remove(listener);
    }

    /** Parses &lt;recv xmlns="urn:xmpp:sar" id=".." isn=".."/&gt;. */
    public static class RecvProvider extends ExtensionElementProvider<SarRecvExtension> {
        @Override
        public SarRecvExtension parse(XmlPullParser parser, int initialDepth) {
            return new SarRecvExtension(parser.getAttributeValue("", "id"),
                    Boolean.parseBoolean(parser.getAttributeValue("", "isn")));
        }
    }

    /** Parses &lt;req xmlns="urn:xmpp:sar"/&gt;. */
    public static class RequestProvider extends ExtensionElementProvider<SarRequestExtension> {
        @Override
        public SarRequestExtension parse(XmlPullParser parser, int initialDepth) {
            return new SarRequestExtension();
        }
    }
}
