package com.welvelix.client.tls;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS context for the XMPP connection (direct TLS, AbstractXmppConnection.connect).
 * <p>
 * With the system property "xmpp.truststore" set to a PEM file (one or more certificates) or a
 * JKS/PKCS12 key store ("xmpp.truststore.password", "xmpp.truststore.type"), only the certificates
 * in that file are trusted, e.g. the local XMPP stand-in's certificate. Without it the platform's
 * default trust store is used.
 */
public class TlsContextProvider {
    public static final String TRUSTSTORE_PROPERTY = "xmpp.truststore";
    public static final String TRUSTSTORE_PASSWORD_PROPERTY = "xmpp.truststore.password";
    public static final String TRUSTSTORE_TYPE_PROPERTY = "xmpp.truststore.type";

    private static SSLContext context = null;

    /**
     * Returns the shared context, building it on first use; reload = true builds it again (for
     * example after the trust store setting changed).
     */
    public static synchronized SSLContext getContext(boolean reload) {
        if (context == null || reload) {
            try {
                context = createContext(System.getProperty(TRUSTSTORE_PROPERTY));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to create the TLS context", e);
            }
        }
        return context;
    }

    private static SSLContext createContext(String trustStorePath) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        if (trustStorePath == null || trustStorePath.isEmpty()) {
            sslContext.init(null, null, null);
            return sslContext;
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadTrustStore(trustStorePath));
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    private static KeyStore loadTrustStore(String path) throws Exception {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            in.mark(64);
            byte[] head = new byte[10];
            int read = in.read(head);
            in.reset();
            if (read > 0 && new String(head, 0, read, "US-ASCII").startsWith("-----")) {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                int index = 0;
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    keyStore.setCertificateEntry("xmpp-" + index++, cert);
                }
                return keyStore;
            }
            String password = System.getProperty(TRUSTSTORE_PASSWORD_PROPERTY);
            KeyStore keyStore = KeyStore.getInstance(System.getProperty(TRUSTSTORE_TYPE_PROPERTY, KeyStore.getDefaultType()));
            keyStore.load(in, password != null ? password.toCharArray() : null);
            return keyStore;
        }
    }
}
