package com.dalvinia.realbrowsers.model.browsers;

import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Browsers prepared on other machines (WebDriver servers, one URL a line, '#' starting a
 * comment), handed out in turn to the virtual users of a load test instead of local ones.
 */
public class RemoteBrowserInstancePool
{
	/**
	 * @param lines        the URLs of the WebDriver servers
	 * @param capabilities what the browsers are asked to be
	 * @param interactive  true if the browsers may be used for interactive replays too
	 */
	public RemoteBrowserInstancePool(List<String> lines, Capabilities capabilities, boolean interactive)
			throws MalformedURLException
	{
		for (String line : lines)
		{
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				_servers.add(new URL(line));
		}
		_capabilities = capabilities;
		_interactive = interactive;
	}

	public boolean isInteractive()
	{
		return _interactive;
	}

	/**
	 * @return a browser on the next server of the pool
	 */
	public BrowserInstance createInstance()
	{
		URL server = _servers.get(Math.floorMod(_next.getAndIncrement(), _servers.size()));
		return new RemoteBrowserInstance(server, _capabilities);
	}

	static class RemoteBrowserInstance extends BrowserInstance
	{
		RemoteBrowserInstance(URL server, Capabilities capabilities)
		{
			setPath(server.toString());
			_server = server;
			_capabilities = capabilities;
		}

		@Override
		protected WebDriver createDriver()
		{
			return new RemoteWebDriver(_server, _capabilities);
		}

		@Override
		protected String getName()
		{
			return "Remote browser at " + _server;
		}

		@Override
		public synchronized BrowserInstanceCloseMonitor getCloseMonitor()
		{
			if (_monitor == null)
				_monitor = new WebdriverGetTitleMonitor(this);
			return _monitor;
		}

		private final URL _server;
		private final Capabilities _capabilities;
		private BrowserInstanceCloseMonitor _monitor;
	}

	private final List<URL> _servers = new ArrayList<URL>();
	private final Capabilities _capabilities;
	private final boolean _interactive;
	private final AtomicInteger _next = new AtomicInteger();
}
