package com.dalvinia.net;

/**
 * The client (the browser, or a virtual user) gave up the connection before the server's
 * response was complete.
 */
public class ClientConnectionAbandonedError extends NetworkError
{
	private static final long serialVersionUID = 1L;

	public ClientConnectionAbandonedError(String description, String long_description)
	{
		super(description, long_description);
	}
}
