package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Told when the proxy settings the load tester reaches the network through change.
 */
public interface ProxyConfigurationChangeListener
{
	void proxyConfigurationChanged(BrowserProxySettings newSettings) throws InvalidProxyConfigurationException;
}
