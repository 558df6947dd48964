/*
 * Supplies stream-based HTTP connections, plain or SSL, from a shared singleton instance. When the
 * network context does not use streams, both methods return null, so callers must check the
 * result.
 */
package com.dalvinia.net.http;

public class DefaultConnectionFactory implements HttpConnectionFactory {
	public static HttpConnectionFactory getDefaultFactory() {
		return FACTORY;
	}

	public HttpClientConnection createSslConnection(String hostname, int port, NetworkContext context) {
		if (context.connectionsUseStream()) {
			return new SslStreamConnection(hostname, port);
		} else {
			return null;
		}
	}
	
	public HttpClientConnection createConnection(String hostname, int port, NetworkContext context) {
		if (context.connectionsUseStream()) {
			return new StreamConnection(hostname, port);
		} else {
			return null;
		}
	}
	
	private static final HttpConnectionFactory FACTORY = new DefaultConnectionFactory();
}
