package com.dalvinia.util;

import java.io.Serializable;

/**
 * A software version such as "3.6.4": parts separated by dots.
 */
public class Version implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Version(String version)
	{
		_version = version;
	}

	/**
	 * @return true if every part of the version is a number, e.g. "1.2.3" but
	 * not "1.2.beta" or "1..2".
	 */
	public boolean isAllNumeric()
	{
		return _version.matches("\\d+(\\.\\d+)*");
	}

	@Override
	public String toString()
	{
		return _version;
	}

	private final String _version;
}
