package com.dalvinia.net.http.proxy;

import com.aldelix.util.Error;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connections of proxies: tells its listeners when the activity starts (a connection
 * opens while none is open) and when it stops (the last open connection closes).
 */
public class ProxyActivityMonitor implements ConnectionListener
{
	public void addProxyActivityListener(ProxyActivityListener listener)
	{
		_listeners.add(listener);
	}

	@Override
	public void connectionInitiated(ChannelConnectionHandler handler)
	{
		boolean started;
		synchronized (this)
		{
			started = _open++ == 0;
		}
		if (started)
			for (ProxyActivityListener listener : _listeners)
				listener.activityStarted();
	}

	@Override
	public void connectionOpened(ChannelConnectionHandler handler)
	{
	}

	@Override
	public void connectionClosed(ChannelConnectionHandler handler, Error error)
	{
		boolean stopped;
		synchronized (this)
		{
			if (_open == 0)
				return;
			stopped = --_open == 0;
		}
		if (stopped)
			for (ProxyActivityListener listener : _listeners)
				listener.activityStopped();
	}

	private int _open;
	private final List<ProxyActivityListener> _listeners = new CopyOnWriteArrayList<ProxyActivityListener>();
}
