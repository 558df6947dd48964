package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the proxy settings the load tester itself reaches the network through (the recorder's
 * connections to servers, the cloud accounts' clients) and tells its listeners when they change.
 * Until they are set the network is reached directly.
 */
public class ProxyConfigurationManager
{
	public static synchronized ProxyConfigurationManager getInstance()
	{
		if (_instance == null)
			_instance = new ProxyConfigurationManager();
		return _instance;
	}

	public synchronized BrowserProxySettings getNetworkProxySettings()
	{
		return _settings;
	}

	public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
	{
		_listeners.add(listener);
	}

	private static ProxyConfigurationManager _instance;

	private BrowserProxySettings _settings = new BrowserProxySettings(false, null, null, true, true, "Network");
	private final List<ProxyConfigurationChangeListener> _listeners = new CopyOnWriteArrayList<ProxyConfigurationChangeListener>();
}
