package com.dalvinia.net.http;

import com.dalvinia.net.NetworkSpeedSetting;

/**
 * The settings that govern how a user's connections to servers are made.
 */
public class NetworkContext {
    /**
     * Creates a context whose connections are blocking socket streams.
     */
    public NetworkContext() {
        this._use_stream = true;
    }

    /**
     * Returns whether connections are made as streams ({@link HttpClientConnection}s) by a
     * {@link HttpConnectionFactory}.
     */
    public boolean connectionsUseStream() {
        return this._use_stream;
    }

    /**
     * Returns whether SSL connections are made without the server name indication (SNI).
     */
    public boolean getDisableSNI() {
        return this._disable_sni;
    }

    public void setDisableSNI(boolean disable) {
        this._disable_sni = disable;
    }

    /**
     * Returns whether SSL connections apply the strict security checks, such as closing the
     * engine's inbound side when the peer closes the socket without an SSL close.
     */
    public boolean willUseStrictSSLSecurityChecks() {
        return this._strict_ssl_checks;
    }

    public void setUseStrictSSLSecurityChecks(boolean strict) {
        this._strict_ssl_checks = strict;
    }

    /**
     * Returns the receive buffer size of the sockets, or 0 for the system's default.
     */
    public int getSocketReceiveBufferSize() {
        return this._socket_receive_buffer_size;
    }

    public void setSocketReceiveBufferSize(int size) {
        this._socket_receive_buffer_size = size;
    }

    /**
     * Limits the speed at which the user's connections receive, as the network of the user would.
     * @param setting the speed, or null for no limit
     */
    public void setIncomingBandwidthLimit(NetworkSpeedSetting setting) {
        this._incoming_bandwidth_limit = setting;
    }

    private final boolean _use_stream;
    private NetworkSpeedSetting _incoming_bandwidth_limit;
    private boolean _disable_sni;
    private boolean _strict_ssl_checks;
    private int _socket_receive_buffer_size;
}
