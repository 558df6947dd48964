package com.dalvinia.realbrowsers.model.exceptions;

/**
 * A step of a browser test case could not be played: the browser could not be started or
 * reached, an element was not found, a verifier failed.
 */
public class TestcaseFailure extends Exception
{
	private static final long serialVersionUID = 1L;

	public TestcaseFailure(String message)
	{
		super(message);
	}

	public TestcaseFailure(String message, Throwable cause)
	{
		super(message, cause);
	}
}
