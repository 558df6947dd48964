package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;

import java.util.Collections;
import java.util.List;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

/**
 * A running browser, driven through WebDriver. The browser starts with its driver, on first
 * use.
 */
public abstract class BrowserInstance
{
	public String getPath()
	{
		return _path;
	}

	public void setPath(String path)
	{
		_path = path;
	}

	/**
	 * @return the driver of the browser, starting it if it is not running yet
	 * @throws TestcaseFailure if the browser cannot be started
	 */
	public synchronized WebDriver getDriver() throws TestcaseFailure
	{
		if (_closed)
			throw new TestcaseFailure(getName() + " was closed");
		if (_driver == null)
		{
			try
			{
				_driver = createDriver();
			}
			catch (RuntimeException e)
			{
				Debug.log.out("BrowserInstance.getDriver() - unable to start " + getName(), e);
				throw new TestcaseFailure("Unable to start " + getName() + ": " + e.getMessage(), e);
			}
		}
		return _driver;
	}

	/**
	 * Starts the browser and its driver.
	 */
	protected abstract WebDriver createDriver();

	protected abstract String getName();

	/**
	 * @return the monitor that notices when the browser is closed (other than by {@link #close()})
	 */
	public abstract BrowserInstanceCloseMonitor getCloseMonitor();

	/**
	 * @return the logs of the browser and its driver to keep with a replay
	 */
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context)
	{
		return Collections.emptyList();
	}

	/**
	 * @return a PNG image of the page shown, or null if the browser cannot take one
	 */
	public byte[] takeScreenshot()
	{
		try
		{
			if (_driver instanceof TakesScreenshot)
				return ((TakesScreenshot)_driver).getScreenshotAs(OutputType.BYTES);
		}
		catch (RuntimeException e)
		{
			Debug.log.out("BrowserInstance.takeScreenshot()", e);
		}
		return null;
	}

	/**
	 * @return the HTML of the page shown, or null if the browser cannot tell
	 */
	public String getPageSource()
	{
		try
		{
			if (_driver != null)
				return _driver.getPageSource();
		}
		catch (RuntimeException e)
		{
			Debug.log.out("BrowserInstance.getPageSource()", e);
		}
		return null;
	}

	/**
	 * Closes the browser and its driver.
	 */
	public synchronized void close()
	{
		_closed = true;
		if (_driver != null)
		{
			getCloseMonitor().closingInternally();
			try
			{
				_driver.quit();
			}
			catch (RuntimeException e)
			{
				Debug.log.out("BrowserInstance.close()", e);
			}
			_driver = null;
		}
	}

	private String _path;
	private WebDriver _driver;
	private boolean _closed;
}
