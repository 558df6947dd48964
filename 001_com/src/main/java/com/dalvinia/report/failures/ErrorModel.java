package com.dalvinia.report.failures;

import com.aldelix.util.Error;

/**
 * The errors of a test that share a description (and transaction), as the errors view of the
 * result shows them: the first one, and how many there were.
 */
public class ErrorModel
{
	public ErrorModel(Error error)
	{
		_error = error;
	}

	public void addOccurrence(Error error)
	{
		_count++;
	}

	/**
	 * @return the first error
	 */
	public Error getError()
	{
		return _error;
	}

	public String getDescription()
	{
		return _error.getDescription();
	}

	public int getCount()
	{
		return _count;
	}

	private final Error _error;
	private int _count = 1;
}
