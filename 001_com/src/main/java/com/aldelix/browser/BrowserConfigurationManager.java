package com.aldelix.browser;

import com.dalvinia.realbrowsers.model.browsers.BrowserType;

/**
 * Knows the browsers users can play as.
 *
 * Only the default browser's type for now: the browsers detected on the machine come with
 * the real-browser support.
 */
public class BrowserConfigurationManager
{
	private BrowserConfigurationManager()
	{
	}

	public static synchronized BrowserConfigurationManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new BrowserConfigurationManager();
		return INSTANCE;
	}

	/**
	 * @return the browser users play as unless told otherwise
	 */
	public BrowserType getDefaultBrowser()
	{
		return BrowserType.Chrome;
	}

	private static BrowserConfigurationManager INSTANCE;
}
