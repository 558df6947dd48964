package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the proxy settings of the network the load tester connects to servers through (the
 * upstream proxy of the recorder and of the cloud connections), and tells its listeners when they
 * change.
 * <p>
 * Unless configured, they are Java's standard proxy settings: the system properties
 * {@code http.proxyHost}, {@code http.proxyPort}, {@code https.proxyHost}, {@code https.proxyPort}
 * and {@code http.nonProxyHosts}; no proxy when these are unset.
 */
public class ProxyConfigurationManager
{
	private ProxyConfigurationManager()
	{
	}

	public static synchronized ProxyConfigurationManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new ProxyConfigurationManager();
		return INSTANCE;
	}

	/**
	 * @return the proxy settings of the network
	 */
	public synchronized BrowserProxySettings getNetworkProxySettings()
	{
		if (_settings == null)
			_settings = readSystemSettings();
		return _settings;
	}

	public void addProxyConfigurationChangeListener(ProxyConfigurationChangeListener listener)
	{
		_listeners.add(listener);
	}

	private static BrowserProxySettings readSystemSettings()
	{
		ArrayList<String> proxies = new ArrayList<String>();
		addProxy(proxies, "http");
		addProxy(proxies, "https");
		ArrayList<String> exceptions = new ArrayList<String>();
		String non_proxy = System.getProperty("http.nonProxyHosts");
		if (non_proxy != null)
			for (String host : Arrays.asList(non_proxy.split("\\|")))
				exceptions.add(host.startsWith("*") ? host.substring(1) : host);
		return new BrowserProxySettings(!proxies.isEmpty(), proxies, exceptions, true, true, "Network");
	}

	private static void addProxy(List<String> proxies, String protocol)
	{
		String host = System.getProperty(protocol + ".proxyHost");
		if (host == null || host.isEmpty())
			return;
		String port = System.getProperty(protocol + ".proxyPort", "80");
		proxies.add(protocol + "=" + host + ":" + port);
	}

	private BrowserProxySettings _settings;
	private final List<ProxyConfigurationChangeListener> _listeners = new CopyOnWriteArrayList<ProxyConfigurationChangeListener>();
	private static ProxyConfigurationManager INSTANCE;
}
