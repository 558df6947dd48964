package com.dalvinia.net.http;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.http.proxy.ProxyAuthenticationStateFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.trainer.playback.SslConnectionPreferences;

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

    /**
     * @return what tells the upstream proxy of each connection; never null
     */
    public iProxyAddressFactory getProxyCalculator() {
        return this._proxy_calculator;
    }

    /**
     * Sets the upstream proxies, keeping the proxy authentication.
     * @param calculator the proxies, or null to connect to every host directly
     */
    public void setProxyCalculator(iProxyAddressFactory calculator) {
        this._proxy_calculator = calculator == null ? new NoProxyCalculator() : calculator;
    }

    /**
     * @param calculator the proxies, or null to connect to every host directly
     * @param authentication the authentication to the proxies, or null for none
     */
    public void setProxyCalculator(iProxyAddressFactory calculator, ProxyAuthenticationStateFactory authentication) {
        this.setProxyCalculator(calculator);
        this._proxy_authentication = authentication;
    }

    public ProxyAuthenticationStateFactory getProxyAuthenticationStateFactory() {
        return this._proxy_authentication;
    }

    /**
     * @return the SSL protocol preferences of the connections to servers
     */
    public SslConnectionPreferences getSslConnectionPreferences() {
        return this._ssl_preferences;
    }

    public void setSslConnectionPreferences(SslConnectionPreferences preferences) {
        this._ssl_preferences = preferences;
    }

    /**
     * @return the number of connections to one host a user keeps open at most
     */
    public int getMaxConnectionsPerHost() {
        return this._max_connections_per_host;
    }

    public void setMaxConnectionsPerHost(int max) {
        this._max_connections_per_host = max;
    }

    /**
     * @return the resolver of the host names of the connections, or null for the system's
     */
    public HostnameResolver getHostnameResolver() {
        return this._hostname_resolver;
    }

    public void setHostnameResolver(HostnameResolver resolver) {
        this._hostname_resolver = resolver;
    }

    /**
     * @return what decides which response contents the user saves, or null to save none
     */
    public OptimizedSaveDelegate getContentSaveDelegate() {
        return this._content_save_delegate;
    }

    public void setContentSaveDelegate(OptimizedSaveDelegate delegate) {
        this._content_save_delegate = delegate;
    }

    private OptimizedSaveDelegate _content_save_delegate;
    private iProxyAddressFactory _proxy_calculator = new NoProxyCalculator();
    private ProxyAuthenticationStateFactory _proxy_authentication;
    private SslConnectionPreferences _ssl_preferences = SslConnectionPreferences.DEFAULT_CONNECTION_PREFERENCES;
    private int _max_connections_per_host = 2;
    private HostnameResolver _hostname_resolver;
    private final boolean _use_stream;
    private NetworkSpeedSetting _incoming_bandwidth_limit;
    private boolean _disable_sni;
    private boolean _strict_ssl_checks;
    private int _socket_receive_buffer_size;
}
