package com.dalvinia.net.http.extractor;

/**
 * Thrown by an extractor when the response does not hold what it looks for:
 * the pattern does not match, a boundary is missing, the JSON path is absent.
 */
public class ExtractorSourceNotFoundException extends Exception
{
	public ExtractorSourceNotFoundException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
