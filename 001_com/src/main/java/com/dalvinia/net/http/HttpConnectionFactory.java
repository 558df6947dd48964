package com.dalvinia.net.http;

/**
 * Creates the connections over which requests are sent to servers.
 */
public interface HttpConnectionFactory {
    /**
     * Creates a connection to a server over SSL/TLS.
     *
     * @param hostname the server's host name
     * @param port the server's port
     * @param context the settings of the network connections
     * @return the connection, not yet connected; null if the context does not connect this way
     */
    HttpClientConnection createSslConnection(String hostname, int port, NetworkContext context);

    /**
     * Creates a plain connection to a server.
     *
     * @param hostname the server's host name
     * @param port the server's port
     * @param context the settings of the network connections
     * @return the connection, not yet connected; null if the context does not connect this way
     */
    HttpClientConnection createConnection(String hostname, int port, NetworkContext context);
}
