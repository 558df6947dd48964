package com.aldelix.browser;

import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the browsers of the machine (detected, or added by the user) and the browser users
 * play as unless told otherwise.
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

	/**
	 * @return the browsers known, detected or added
	 */
	public synchronized List<Browser> getBrowsers()
	{
		return new ArrayList<Browser>(_browsers);
	}

	/**
	 * Looks for the browsers installed and adds them to (or refreshes them in) the browsers known.
	 */
	public synchronized void autoDetect()
	{
		Browser.mergeBrowsers(_browsers, Browser.findInstalledBrowsers(), true);
	}

	/**
	 * @return the browser known (detecting them first if none is) that plays test cases as the
	 *         specification says, or null if there is none
	 */
	public synchronized Browser getBrowser(BrowserSpecification spec)
	{
		if (_browsers.isEmpty())
			autoDetect();
		for (Browser browser : _browsers)
		{
			if (browser.isRealBrowsersSupported() && browser.getType() == spec.getType()
			    && (spec.getName() == null || spec.getName().equals(browser.getName())))
				return browser;
		}
		return null;
	}

	private final List<Browser> _browsers = new ArrayList<Browser>();
	private static BrowserConfigurationManager INSTANCE;
}
