package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Makes the {@link iProxyAddressFactory} that proxy settings describe.
 */
public class ProxyAddressFactoryFactory
{
	/**
	 * @return the proxies of the load tester's own network settings ({@link ProxyConfigurationManager})
	 */
	public static iProxyAddressFactory createDefault()
	{
		return create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
	}

	/**
	 * @return the proxies the settings name for each protocol ("http=host:port"), hosts they
	 * except reached directly; no proxy when the settings use none
	 */
	public static iProxyAddressFactory create(final BrowserProxySettings settings)
	{
		if (settings == null || !settings.useProxy() || settings.getProxyProtocols().isEmpty())
			return new NoProxyCalculator();
		return new iProxyAddressFactory()
		{
			@Override
			public String getProxyAddress(String host, String url)
			{
				if (settings.getProxyExceptions().contains(host))
					return null;
				String protocol = url != null && url.startsWith("https:") ? "https=" : "http=";
				for (String proxy : settings.getProxyProtocols())
				{
					if (proxy.startsWith(protocol))
						return proxy.substring(protocol.length());
					if (proxy.indexOf('=') < 0)
						return proxy;
				}
				return null;
			}
		};
	}
}
