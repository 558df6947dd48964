package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;

import java.io.File;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.GeckoDriverService;

/**
 * An instance of Firefox, driven through geckodriver.
 */
public class FirefoxBrowserInstance extends BrowserInstance
{
	public FirefoxBrowserInstance(String path, BrowserContext context)
	{
		setPath(path);
		_context = context;
	}

	@Override
	protected WebDriver createDriver()
	{
		FirefoxOptions options = new FirefoxOptions();
		if (getPath() != null)
			options.setBinary(getPath());
		options.addArguments("-private");
		if (_context != null && _context.getUserProfileLocation() != null)
			options.addArguments("-profile", _context.getUserProfileLocation().getAbsolutePath());
		GeckoDriverService.Builder builder = new GeckoDriverService.Builder().usingAnyFreePort();
		String driver = SystemProperties.getInstance().getGeckoDriverLocation();
		if (driver != null)
			builder.usingDriverExecutable(new File(driver));
		long started = FirefoxLaunchTracker.getInstance().launchStarted();
		try
		{
			return new FirefoxDriver(builder.build(), options);
		}
		finally
		{
			FirefoxLaunchTracker.getInstance().launchEnded(started);
		}
	}

	@Override
	protected String getName()
	{
		return "Firefox";
	}

	@Override
	public synchronized BrowserInstanceCloseMonitor getCloseMonitor()
	{
		if (_monitor == null)
			_monitor = new WebdriverGetTitleMonitor(this);
		return _monitor;
	}

	private final BrowserContext _context;
	private BrowserInstanceCloseMonitor _monitor;
}
