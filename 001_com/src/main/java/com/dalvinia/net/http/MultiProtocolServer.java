package com.dalvinia.net.http;

/**
 * A server listening for HTTP and HTTPS on a port each.
 */
public interface MultiProtocolServer
{
	/**
	 * @return the port of the HTTP server, -1 if there is none
	 */
	int getHttpPort();

	/**
	 * @return the port of the HTTPS server, -1 if there is none
	 */
	int getHttpsPort();
}
