package com.dalvinia.net;

import com.aldelix.util.Error;

/**
 * An error of the network below HTTP: a connection that could not be made, was refused,
 * reset or timed out, or a host name that could not be resolved.
 */
public class NetworkError extends Error
{
	private static final long serialVersionUID = 1L;

	public NetworkError(String description, String long_description)
	{
		this(description, long_description, false);
	}

	public NetworkError(String description, String long_description, boolean warning_only)
	{
		super(description, long_description, warning_only);
	}
}
