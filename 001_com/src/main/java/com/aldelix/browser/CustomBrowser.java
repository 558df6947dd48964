package com.aldelix.browser;

/**
 * A browser the load tester knows only by its executable: it is launched with the URL and
 * uses the system-wide proxy settings.
 */
public class CustomBrowser extends Browser
{
	private static final long serialVersionUID = 1L;

	public CustomBrowser(String name, String version, String path)
	{
		super(name, version, path);
		setUseSystemSettings(true);
		setAutoDiscovered(false);
	}

	/**
	 * @return a custom browser found on the system (rather than added by the user)
	 */
	public static CustomBrowser newAutodiscoveredBrowser(String name, String path)
	{
		CustomBrowser browser = new CustomBrowser(name, "", path);
		browser.setAutoDiscovered(true);
		return browser;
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
