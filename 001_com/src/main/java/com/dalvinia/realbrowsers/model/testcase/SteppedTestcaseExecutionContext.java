package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;

/**
 * What the steps of a browser test case play in: the browser instance, what it was started
 * for, and the virtual user's context.
 */
public class SteppedTestcaseExecutionContext
{
	public SteppedTestcaseExecutionContext(BrowserInstance browser, BrowserContext browser_context,
	                                       UserContext user_context)
	{
		_browser = browser;
		_browser_context = browser_context;
		_user_context = user_context;
	}

	public BrowserInstance getBrowserInstance()
	{
		return _browser;
	}

	public BrowserContext getBrowserContext()
	{
		return _browser_context;
	}

	public UserContext getUserContext()
	{
		return _user_context;
	}

	private final BrowserInstance _browser;
	private final BrowserContext _browser_context;
	private final UserContext _user_context;
}
