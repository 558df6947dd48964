package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;

/**
 * Makes the proxy calculators of network contexts from proxy settings.
 */
public class ProxyAddressFactoryFactory
{
	private ProxyAddressFactoryFactory()
	{
	}

	/**
	 * @param settings proxy settings, or null for none
	 * @return a calculator that sends requests to the proxy the settings name for their protocol,
	 *         except for the hosts they reach directly; one that reaches every host directly when the
	 *         settings use no proxy
	 */
	public static iProxyAddressFactory create(BrowserProxySettings settings)
	{
		if (settings == null || !settings.useProxy())
			return new NoProxyCalculator();
		if (settings.useAutoProxy())
		{
			Debug.log.out("ProxyAddressFactoryFactory.create() - automatic proxy configuration (" + settings.getAutoProxy()
			              + ") is not evaluated: connecting directly");
			return new NoProxyCalculator();
		}
		return new SettingsProxyCalculator(settings);
	}

	/**
	 * @return the calculator of the network's proxy settings ({@link ProxyConfigurationManager})
	 */
	public static iProxyAddressFactory createDefault()
	{
		return create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
	}

	private static class SettingsProxyCalculator implements iProxyAddressFactory
	{
		SettingsProxyCalculator(BrowserProxySettings settings)
		{
			_settings = settings;
		}

		@Override
		public String getProxyAddress(String host, String url)
		{
			iProxyIgnoreCalculator ignore = _settings.getProxyIgnoreCalculator();
			if (ignore == null && !_settings.getProxyExceptions().isEmpty())
				ignore = new MozillaIgnoreListProxyCalculator(_settings.getProxyExceptions());
			if (ignore != null && ignore.ignore(host))
				return null;
			boolean secure = url != null && url.regionMatches(true, 0, "https:", 0, 6);
			String proxy_host = secure ? _settings.getHttpsProxyHost() : _settings.getHttpProxyHost();
			int proxy_port = secure ? _settings.getHttpsProxyPort() : _settings.getHttpProxyPort();
			if (proxy_host == null)
				return null;
			return proxy_port > 0 ? proxy_host + ":" + proxy_port : proxy_host;
		}

		private final BrowserProxySettings _settings;
	}
}
