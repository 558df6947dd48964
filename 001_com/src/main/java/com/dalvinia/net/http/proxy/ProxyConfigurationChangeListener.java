package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Told when the proxy settings of the network change.
 */
public interface ProxyConfigurationChangeListener
{
	/**
	 * @param settings the new settings
	 * @throws InvalidProxyConfigurationException if the listener can not use them
	 */
	void proxyConfigurationChanged(BrowserProxySettings settings) throws InvalidProxyConfigurationException;
}
