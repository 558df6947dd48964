package com.dalvinia.net.http.proxy;

/**
 * Tells which upstream proxy, if any, the connections to a host go through.
 */
public interface iProxyAddressFactory
{
	/**
	 * @param host the host the request is for
	 * @param url the full URL of the request
	 * @return the proxy to use, as "host[:port]", or null to connect to the host directly
	 * @throws Exception if the proxy can not be determined (e.g. an automatic configuration script fails)
	 */
	String getProxyAddress(String host, String url) throws Exception;
}
