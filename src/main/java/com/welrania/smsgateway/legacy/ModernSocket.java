/*
 * Wraps an existing SSLSocket so that only TLSv1.2 or TLSv1.3 can be enabled or used, and
 * otherwise forwards every socket call unchanged. The protocol rule is enforced at three points:
 * when protocols are set, right after an explicit handshake, and before either stream is handed
 * out. Any session that ends up on another protocol makes those calls throw SSLHandshakeException,
 * so no application bytes are read or written over it. All connection state lives in the wrapped
 * socket, so configuration, connect, close and status queries all act on it.
 */
package com.welrania.smsgateway.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final class ModernSocket extends SSLSocket {
    /**
     * The delegate that owns the real connection; the constructor stores it without checks, so a
     * null here only fails on the first forwarded call.
     */
    private final SSLSocket socket;

    ModernSocket(SSLSocket socket) {
        this.socket = socket;
    }

    /**
     * Throws unless the array is non-empty and every entry is exactly "TLSv1.2" or "TLSv1.3". A
     * single other entry, or a null entry, rejects the whole array, so {"TLSv1.3", "TLSv1"} fails
     * with tls_downgrade_rejected.
     */
    static void requireModern(String[] protocols) {
        if (protocols == null || protocols.length == 0) throw new IllegalArgumentException("modern_tls_required");
        for (String protocol : protocols) {
            if (!"TLSv1.2".equals(protocol) && !"TLSv1.3".equals(protocol)) throw new IllegalArgumentException("tls_downgrade_rejected");
        }
    }

    /**
     * Filters the requested list down to the two modern protocol names, keeping their order and
     * duplicates. The maximum list must pass requireModern first, and an empty or null request is
     * rejected outright.
     */
    static String[] retainedProtocols(String[] requested, String[] maximum) {
        requireModern(maximum);
        if (requested == null || requested.length == 0) throw new IllegalArgumentException("modern_tls_required");
        ArrayList<String> retained = new ArrayList<>();
        for (String protocol : requested) {
            if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) retained.add(protocol);
        }
        // When nothing in the request survives the filter, the current maximum is returned as a
        // copy. For example, requested {"TLSv1", "TLSv1.2"} yields {"TLSv1.2"}, and requested
        // {"TLSv1.1"} with maximum {"TLSv1.2", "TLSv1.3"} yields {"TLSv1.2", "TLSv1.3"}.
        return retained.isEmpty() ? maximum.clone() : retained.toArray(new String[0]);
    }

    /**
     * Reads the negotiated protocol from the wrapped socket's session. Under the SSLSocket
     * contract, getSession starts the handshake if it has not yet run, and a failed handshake
     * gives a session whose protocol is not one of the two accepted names. Either way this throws.
     */
    private void verifiedProtocol() throws SSLException {
        String protocol = socket.getSession().getProtocol();
        if (!"TLSv1.2".equals(protocol) && !"TLSv1.3".equals(protocol)) {
            throw new SSLHandshakeException("modern_tls_required");
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return socket.getSupportedCipherSuites();
    }

    @Override
    public String[] getEnabledCipherSuites() {
        return socket.getEnabledCipherSuites();
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        socket.setEnabledCipherSuites(suites);
    }

    @Override
    public String[] getSupportedProtocols() {
        return socket.getSupportedProtocols();
    }

    @Override
    public String[] getEnabledProtocols() {
        return socket.getEnabledProtocols();
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        // Uses the modern subset of the protocols currently enabled on the delegate as the ceiling,
        // so older defaults such as TLSv1 never block the change. If none of them is modern,
        // requireModern throws here and nothing is changed; otherwise only the modern subset of
        // the request, or the whole ceiling, is applied.
        ArrayList<String> ceiling = new ArrayList<>();
        for (String protocol : socket.getEnabledProtocols()) {
            if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) ceiling.add(protocol);
        }
        socket.setEnabledProtocols(retainedProtocols(protocols, ceiling.toArray(new String[0])));
    }

    @Override
    public SSLSession getSession() {
        return socket.getSession();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.addHandshakeCompletedListener(listener);
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        socket.removeHandshakeCompletedListener(listener);
    }

    @Override
    public void startHandshake() throws IOException {
        socket.startHandshake();
        // The check runs after the handshake completes, so a peer that negotiated an older
        // protocol still gets an exception from startHandshake even though the delegate's
        // handshake succeeded.
        verifiedProtocol();
    }

    @Override
    public void setUseClientMode(boolean value) {
        socket.setUseClientMode(value);
    }

    @Override
    public boolean getUseClientMode() {
        return socket.getUseClientMode();
    }

    @Override
    public void setNeedClientAuth(boolean value) {
        socket.setNeedClientAuth(value);
    }

    @Override
    public boolean getNeedClientAuth() {
        return socket.getNeedClientAuth();
    }

    @Override
    public void setWantClientAuth(boolean value) {
        socket.setWantClientAuth(value);
    }

    @Override
    public boolean getWantClientAuth() {
        return socket.getWantClientAuth();
    }

    @Override
    public void setEnableSessionCreation(boolean value) {
        socket.setEnableSessionCreation(value);
    }

    @Override
    public boolean getEnableSessionCreation() {
        return socket.getEnableSessionCreation();
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        socket.connect(endpoint);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        socket.connect(endpoint, timeout);
    }

    @Override
    public void bind(SocketAddress endpoint) throws IOException {
        socket.bind(endpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    @Override
    public SocketChannel getChannel() {
        return socket.getChannel();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Checking before returning the stream means a caller that skipped startHandshake still
        // triggers the handshake and the protocol check here.
        verifiedProtocol();
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        verifiedProtocol();
        // Same gate as the input side, so writes cannot begin on a session negotiated below
        // TLSv1.2.
        return socket.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean value) throws SocketException {
        socket.setTcpNoDelay(value);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean value, int linger) throws SocketException {
        socket.setSoLinger(value, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        socket.sendUrgentData(value);
    }

    @Override
    public void setOOBInline(boolean value) throws SocketException {
        socket.setOOBInline(value);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return socket.getOOBInline();
    }

    @Override
    public void setSoTimeout(int value) throws SocketException {
        socket.setSoTimeout(value);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int value) throws SocketException {
        socket.setSendBufferSize(value);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int value) throws SocketException {
        socket.setReceiveBufferSize(value);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean value) throws SocketException {
        socket.setKeepAlive(value);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int value) throws SocketException {
        socket.setTrafficClass(value);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean value) throws SocketException {
        socket.setReuseAddress(value);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    @Override
    public void shutdownInput() throws IOException {
        socket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        socket.shutdownOutput();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public boolean isBound() {
        return socket.isBound();
    }

    @Override
    public boolean isClosed() {
        return socket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        socket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

}
