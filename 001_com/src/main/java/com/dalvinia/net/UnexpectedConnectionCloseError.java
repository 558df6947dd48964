package com.dalvinia.net;

/**
 * The server closed the connection while a response was expected or in progress.
 */
public class UnexpectedConnectionCloseError extends NetworkError
{
	private static final long serialVersionUID = 1L;

	public UnexpectedConnectionCloseError(String description, String long_description)
	{
		super(description, long_description);
	}
}
