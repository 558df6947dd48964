package com.aldelix.trainer.model;

/**
 * A replay error: a validator of a transaction (or the check of its status code) found the
 * response wrong.
 */
public class ValidationError extends PlaybackError
{
	private static final long serialVersionUID = 1L;

	public ValidationError(String description, String long_description)
	{
		super(description, long_description, false);
	}
}
