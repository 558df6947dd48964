package com.dalvinia.net.http.proxy;

/**
 * Thrown by a {@link ProxyConfigurationChangeListener} that can not use the new proxy settings.
 */
public class InvalidProxyConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;
}
