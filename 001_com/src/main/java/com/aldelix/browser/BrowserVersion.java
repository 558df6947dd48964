package com.aldelix.browser;

import java.io.Serializable;

/**
 * A browser version of dotted numbers ("156.0.8078.129"), as Chrome names the folder of
 * each version it installs beside its executable.
 */
public class BrowserVersion implements Serializable
{
	private static final long serialVersionUID = 1L;

	private BrowserVersion(long[] parts)
	{
		_parts = parts;
	}

	/**
	 * @return the version the text is made of (numbers separated by dots, at least two), or
	 *         null if it is not a version
	 */
	public static BrowserVersion parse(String text)
	{
		if (text == null || !text.matches("\\d+(\\.\\d+)+"))
			return null;
		String[] numbers = text.split("\\.");
		long[] parts = new long[numbers.length];
		try
		{
			for (int i = 0; i < numbers.length; i++)
				parts[i] = Long.parseLong(numbers[i]);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new BrowserVersion(parts);
	}

	/**
	 * @return true if this version is the same as the other or newer; missing parts count as 0
	 */
	public boolean atLeast(BrowserVersion other)
	{
		for (int i = 0; i < Math.max(_parts.length, other._parts.length); i++)
		{
			long mine = i < _parts.length ? _parts[i] : 0;
			long theirs = i < other._parts.length ? other._parts[i] : 0;
			if (mine != theirs)
				return mine > theirs;
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder();
		for (long part : _parts)
		{
			if (text.length() > 0)
				text.append('.');
			text.append(part);
		}
		return text.toString();
	}

	private final long[] _parts;
}
