package com.dalvinia.trainer.playback;

import java.io.Serializable;

/**
 * The SSL protocol preferences of the connections to servers: which protocol their SSL
 * contexts are made for.
 */
public class SslConnectionPreferences implements Serializable
{
	private static final long serialVersionUID = 1L;

	public SslConnectionPreferences(String protocol)
	{
		_protocol = protocol;
	}

	/**
	 * @return the SSL protocol, e.g. "TLS" or "TLSv1.2"
	 */
	public String getProtocol()
	{
		return _protocol;
	}

	private final String _protocol;

	/** The preferences of the connections of a replay: any TLS version the server and the JRE agree on. */
	public static final SslConnectionPreferences DEFAULT_CONNECTION_PREFERENCES = new SslConnectionPreferences("TLS");
	/** The preferences of the recorder's connections to the servers. */
	public static final SslConnectionPreferences RECORDING_CONNECTION_PREFERENCES = new SslConnectionPreferences("TLS");
}
