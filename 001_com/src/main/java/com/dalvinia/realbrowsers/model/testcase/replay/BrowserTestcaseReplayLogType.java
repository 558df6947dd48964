package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * Where a log kept with a browser replay comes from.
 */
public enum BrowserTestcaseReplayLogType
{
	/** the WebDriver of the browser (chromedriver.log) */
	WebDriver,
	/** the browser itself (chrome_debug.log) */
	Browser
}
