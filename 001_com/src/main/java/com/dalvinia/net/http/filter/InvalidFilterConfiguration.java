package com.dalvinia.net.http.filter;

/**
 * Thrown when the filters of a transaction cannot be applied to its request:
 * a filter's target is missing or two filters change overlapping bytes.
 */
public class InvalidFilterConfiguration extends Exception
{
	public InvalidFilterConfiguration(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
