package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.os.SystemClock;
import android.security.KeyChainException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

final class LegacyHttp {
    private final Context context;
    private final LegacyConfig config;
    private SSLContext tls;
    private SSLSocketFactory sockets;
    private long serverAt;
    private long elapsedAt;
    private long clockVersion;

    LegacyHttp(Context context, LegacyConfig config) {
        this.context = context;
        this.config = config;
    }

    synchronized long now() {
        return serverAt > 0 ? serverAt + SystemClock.elapsedRealtime() - elapsedAt : System.currentTimeMillis();
    }

    synchronized long clockVersion() {
        return clockVersion;
    }

    private synchronized void serverDate(long value) {
        if (value > 0) {
            serverAt = value;
            elapsedAt = SystemClock.elapsedRealtime();
            clockVersion++;
        }
    }

    private static X509TrustManager manager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager candidate : factory.getTrustManagers()) if (candidate instanceof X509TrustManager) return (X509TrustManager) candidate;
        throw new SecurityException("trust_manager_missing");
    }

    private synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        final X509TrustManager system = manager(null);
        KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
        pinned.load(null);
        InputStream source = context.getResources().openRawResource(R.raw.isrg_roots);
        try {
            Iterator<? extends Certificate> roots = CertificateFactory.getInstance("").generateCertificates(source).iterator();
            int index = 0;
            while (roots.hasNext()) pinned.setCertificateEntry("isrg-" + index++, roots.next());
        } finally {
            source.close();
        }
        final X509TrustManager bundled = manager(pinned);
        X509TrustManager combined = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                system.checkClientTrusted(chain, type);
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                try {
                    system.checkServerTrusted(chain, type);
                } catch (CertificateException ignored) {
                    bundled.checkServerTrusted(chain, type);
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return bundled.getAcceptedIssuers();
            }
        };
        tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{combined}, new Entropy());
        return tls;
    }

    private synchronized SSLSocketFactory sockets() throws Exception {
        if (sockets != null) return sockets;
        sockets = tls().getSocketFactory();
        return sockets;
    }

    JSONObject request(String origin, String path, String method, JSONObject body, String credential, String token) throws Exception {
        Protocol.requireEndpoint(origin, config.debug, config.testHttp);
        URL target = new URL(origin.replaceAll("/+$", "") + path);
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        if (connection instanceof HttpsURLConnection) ((HttpsURLConnection) connection).setSSLSocketFactory(new StrictSockets(sockets(), target.getHost(), false));
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (credential != null) connection.setRequestProperty("x-device-credential", credential);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(Protocol.UTF8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try { out.write(bytes); } finally { out.close(); }
            }
            int status = connection.getResponseCode();
            serverDate(connection.getHeaderFieldDate("Date", 0));
            if (status < 200 || status > 299) throw new Failure(status, status == 401 || status == 403 ? "authentication_rejected" : status == 429 ? "rate_limited" : "server_rejected");
            InputStream raw = connection.getInputStream();
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = raw.read(buffer)) != -1) {
                    if (collected.size() + read > (1 << 20)) throw new IOException("response_limit");
                    collected.write(buffer, 0, read);
                }
            } finally {
                raw.close();
            }
            String text = new String(collected.toByteArray(), Protocol.UTF8).trim();
            return text.length() == 0 || "null".equals(text) ? null : new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    static String reason(Exception error) {
        if (error instanceof Failure) return ((Failure) error).reason;
        if (error instanceof SSLException || error instanceof CertificateException || ((error instanceof IllegalArgumentException || error instanceof SecurityException) && ("tls_downgrade_rejected".equals(error.getMessage()) || "modern_tls_required".equals(error.getMessage()) || "modern_tls_unavailable".equals(error.getMessage())))) return "tls_failed";
        if (error instanceof UnknownHostException) return "dns_failed";
        if (error instanceof SocketTimeoutException) return "timeout";
        if (error instanceof ConnectException) return "connection_refused";
        if (error instanceof SecurityException || error instanceof GeneralSecurityException || error instanceof KeyChainException) return "secure_state_unavailable";
        return "connection_failed";
    }

    static String fault(Exception error) {
        String message = "reason=" + reason(error) + " type=" + error.getClass().getSimpleName();
        for (StackTraceElement element : error.getStackTrace()) {
            String name = element.getClassName();
            if (name.startsWith("com.welrania.smsgateway.legacy.")) return message + "" + name.substring(name.lastIndexOf('.') + 1).replace('$', '_') + "." + element.getMethodName().replaceAll("", "_") + ":" + element.getLineNumber();
        }
        return message;
    }

    static final class Failure extends IOException {
        final int status;
        final String reason;
        Failure(int status, String reason) { super(reason); this.status = status; this.reason = reason; }
    }

    private static final class StrictSockets extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        private final String host;
        private final boolean bundled;
        StrictSockets(SSLSocketFactory delegate, String host, boolean bundled) { this.delegate = delegate; this.host = host; this.bundled = bundled; }

        private Socket configure(Socket value) {
            SSLSocket socket = (SSLSocket) value;
            List<String> allowed = new ArrayList<>();
            for (String protocol : socket.getSupportedProtocols()) if (protocol.equals("") || protocol.equals("")) allowed.add(protocol);
            if (allowed.isEmpty()) throw new SecurityException("modern_tls_unavailable");
            socket.setEnabledProtocols(allowed.toArray(new String[0]));
            if (bundled) Conscrypt.setHostname(socket, host);
            return new ModernSocket(socket);
        }

        @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
        @Override public Socket createSocket() throws IOException { return configure(delegate.createSocket()); }
        @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException { return configure(delegate.createSocket(socket, host, port, autoClose)); }
        @Override public Socket createSocket(String host, int port) throws IOException { return configure(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(String host, int port, InetAddress address, int localPort) throws IOException { return configure(delegate.createSocket(host, port, address, localPort)); }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException { return configure(delegate.createSocket(host, port)); }
        @Override public Socket createSocket(InetAddress host, int port, InetAddress address, int localPort) throws IOException { return configure(delegate.createSocket(host, port, address, localPort)); }
    }
}
