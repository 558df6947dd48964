package com.dalvinia.net.http.proxy;

/**
 * Tells which hosts are reached directly rather than through the proxy.
 */
public interface iProxyIgnoreCalculator
{
	/**
	 * @return true if requests to the host bypass the proxy
	 */
	boolean ignore(String host);
}
