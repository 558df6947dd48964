package com.aldelix.browser;

import java.util.Collections;
import java.util.Set;

/**
 * The choice to record without launching a browser: the proxy settings are changed (the
 * system-wide ones, or none), and the user starts whatever program makes the requests.
 */
public class NoBrowser extends Browser
{
	private static final long serialVersionUID = 1L;

	public NoBrowser(String name)
	{
		super(name, "", (String)null);
		setAutoDiscovered(true);
	}

	@Override
	public String getDescription()
	{
		return getName();
	}

	@Override
	public Set<String> getProcessNames()
	{
		return Collections.emptySet();
	}

	@Override
	public void clearCache()
	{
	}

	@Override
	public void clearCookies()
	{
	}
}
