package com.aldelix.trainer.model;

/**
 * A replay error: an extractor of a transaction did not find its value in the response.
 */
public class ExtractionError extends PlaybackError
{
	private static final long serialVersionUID = 1L;

	public ExtractionError(String description, String long_description)
	{
		super(description, long_description, false);
	}
}
