package com.dalvinia.windows.ras;

/**
 * The name of a dial-up (RAS) phone-book entry.
 */
public class RasEntryName
{
	public RasEntryName(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	private final String _name;
}
