package com.selralix.socialafire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Test set-up: https URLConnections behave as on Android. The JDK's HttpURLConnection turns a GET in chunked
 * streaming mode into a request body write ("cannot write to a URLConnection if doOutput=false"); Android's does
 * not, and the Facebook SDK sets chunked mode on every connection. Here the mode applies only once a body is written.
 */
final class AndroidHttps {
    private static final String INSTALLED = "socialafire.test.androidHttps";

    private AndroidHttps() {
    }

    static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        final URL jdkHttps;
        try {
            jdkHttps = new URL("https://127.0.0.1/"); // keeps the JDK's https handler for new URLs made from it
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new Conn(u, (HttpsURLConnection) new URL(jdkHttps, u.toString()).openConnection());
            }
        });
        System.setProperty(INSTALLED, "true");
    }

    private static final class Conn extends HttpsURLConnection {
        private final HttpsURLConnection real;
        private int chunk = -1;

        Conn(URL url, HttpsURLConnection real) {
            super(url);
            this.real = real;
        }

        @Override public void setChunkedStreamingMode(int len) { chunk = len; }
        @Override public OutputStream getOutputStream() throws IOException {
            if (chunk != -1) {
                real.setChunkedStreamingMode(chunk);
            }
            return real.getOutputStream();
        }
        @Override public void connect() throws IOException { real.connect(); }
        @Override public void disconnect() { real.disconnect(); }
        @Override public boolean usingProxy() { return real.usingProxy(); }
        @Override public String getCipherSuite() { return real.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return real.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return real.getServerCertificates(); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { real.setRequestMethod(method); }
        @Override public String getRequestMethod() { return real.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { real.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { real.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return real.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return real.getRequestProperties(); }
        @Override public void setConnectTimeout(int timeout) { real.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { real.setReadTimeout(timeout); }
        @Override public void setDoOutput(boolean doOutput) { real.setDoOutput(doOutput); }
        @Override public void setDoInput(boolean doInput) { real.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { real.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { real.setInstanceFollowRedirects(follow); }
        @Override public void setFixedLengthStreamingMode(int len) { real.setFixedLengthStreamingMode(len); }
        @Override public void setFixedLengthStreamingMode(long len) { real.setFixedLengthStreamingMode(len); }
        @Override public InputStream getInputStream() throws IOException { return real.getInputStream(); }
        @Override public InputStream getErrorStream() { return real.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return real.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return real.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return real.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return real.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return real.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return real.getHeaderFields(); }
        @Override public String getContentType() { return real.getContentType(); }
        @Override public int getContentLength() { return real.getContentLength(); }
        @Override public String getContentEncoding() { return real.getContentEncoding(); }
        @Override public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory f) { real.setSSLSocketFactory(f); }
        @Override public void setHostnameVerifier(javax.net.ssl.HostnameVerifier v) { real.setHostnameVerifier(v); }
    }
}
