package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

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

	/**
	 * The proxy of a request for clients that take its host and port apart (e.g. the AWS clients).
	 *
	 * @return the proxy to use, as "host[:port]", or null to connect to the host directly
	 */
	default String getProxyAddressAndPort(String host, String url) throws Exception
	{
		return getProxyAddress(host, url);
	}

	/**
	 * @return the identity the proxy asks for, or null if it asks for none
	 */
	default FixedIdentity getProxyCredentials()
	{
		return null;
	}
}
