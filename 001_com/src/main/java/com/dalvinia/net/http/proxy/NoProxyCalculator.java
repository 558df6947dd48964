package com.dalvinia.net.http.proxy;

/**
 * Connects to every host directly: no upstream proxy.
 */
public class NoProxyCalculator implements iProxyAddressFactory
{
	@Override
	public String getProxyAddress(String host, String url)
	{
		return null;
	}
}
