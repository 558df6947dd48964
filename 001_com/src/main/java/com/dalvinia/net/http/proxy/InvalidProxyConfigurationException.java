package com.dalvinia.net.http.proxy;

/**
 * Thrown when proxy settings can not be used, e.g. when they would send the recorder's own
 * connections back to the recorder.
 */
public class InvalidProxyConfigurationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidProxyConfigurationException()
	{
		super("The proxy settings can not be used");
	}
}
