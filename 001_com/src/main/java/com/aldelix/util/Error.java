package com.aldelix.util;

import java.io.Serializable;

/**
 * An error (or warning) met while playing or recording a test case: a short
 * description, an optional longer one, and when it happened.
 */
public class Error implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String _description;
	private final String _long_description;
	private final boolean _warning_only;
	private long _time;

	public Error(String description, String long_description, boolean warning_only)
	{
		_description = description;
		_long_description = long_description;
		_warning_only = warning_only;
		_time = System.currentTimeMillis();
	}

	public String getDescription()
	{
		return _description;
	}

	/**
	 * Replaces the short description, e.g. with one that says what the error means where it is shown.
	 */
	public void setDescription(String description)
	{
		_description = description;
	}

	public String getLongDescription()
	{
		return _long_description;
	}

	public boolean isWarningOnly()
	{
		return _warning_only;
	}

	/**
	 * @return when the error happened, in milliseconds since the epoch (or since the start
	 * of the test, once a test made it relative).
	 */
	public long getTime()
	{
		return _time;
	}

	/**
	 * Changes when the error happened, e.g. to a time relative to the start of a test.
	 */
	public void setTime(long time)
	{
		_time = time;
	}

	@Override
	public String toString()
	{
		return _long_description != null ? _description + ": " + _long_description : _description;
	}
}
