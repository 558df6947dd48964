package com.dalvinia.realbrowsers.model.browsers.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a browser instance and tells its listeners when the browser was closed (by the
 * user, or because it ended), but not when the program closes it itself.
 */
public abstract class BrowserInstanceCloseMonitor
{
	public interface Listener
	{
		/**
		 * The browser was closed.
		 */
		void browserClosed();
	}

	public void addListener(Listener listener)
	{
		_listeners.add(listener);
	}

	public void removeListener(Listener listener)
	{
		_listeners.remove(listener);
	}

	/**
	 * The program is closing the browser: its closing is not reported.
	 */
	public void closingInternally()
	{
		_closing_internally = true;
	}

	/**
	 * Stops watching.
	 */
	public abstract void cancel();

	/**
	 * @return true once the browser was found closed
	 */
	public boolean isClosed()
	{
		return _closed;
	}

	/**
	 * Reports what the monitor found.
	 *
	 * @param closed true if the browser is closed
	 */
	protected void notify(boolean closed)
	{
		if (!closed || _closed)
			return;
		_closed = true;
		if (_closing_internally)
			return;
		for (Listener listener : _listeners)
			listener.browserClosed();
	}

	private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();
	private volatile boolean _closing_internally;
	private volatile boolean _closed;
}
