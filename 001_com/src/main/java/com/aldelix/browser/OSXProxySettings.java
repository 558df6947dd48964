package com.aldelix.browser;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * OSX's system-wide proxy settings: read with scutil, written with networksetup for each
 * network service.
 */
public final class OSXProxySettings
{
	private OSXProxySettings()
	{
	}

	/**
	 * @return the system's proxy settings (scutil --proxy)
	 */
	public static BrowserProxySettings getOSXSystemProxySettings() throws IOException
	{
		Map<String, String> values = new HashMap<String, String>();
		ArrayList<String> exceptions = new ArrayList<String>();
		for (String line : SystemFactory.getInstance().getSystem().executeAndRead("scutil --proxy").split("\n"))
		{
			String[] pair = line.trim().split("\\s*:\\s*", 2);
			if (line.trim().matches("\\d+ : .*"))
				exceptions.add(line.trim().replaceFirst("\\d+ : ", ""));
			else if (pair.length == 2)
				values.put(pair[0], pair[1].trim());
		}
		ArrayList<String> proxies = new ArrayList<String>();
		if ("1".equals(values.get("HTTPEnable")))
			proxies.add("http=" + values.get("HTTPProxy") + ":" + values.get("HTTPPort"));
		if ("1".equals(values.get("HTTPSEnable")))
			proxies.add("https=" + values.get("HTTPSProxy") + ":" + values.get("HTTPSPort"));
		BrowserProxySettings settings = new BrowserProxySettings(!proxies.isEmpty(), proxies, exceptions, true, true, "OSX");
		if ("1".equals(values.get("ProxyAutoConfigEnable")))
		{
			settings.setAutoProxy(values.get("ProxyAutoConfigURLString"));
			settings.setUseAutoProxy(true);
		}
		return settings;
	}

	/**
	 * Sets the HTTP and HTTPS proxies of every network service to the given settings' (or turns
	 * them off).
	 */
	public static void setOSXSystemHTTPProxy(BrowserProxySettings settings) throws IOException
	{
		iSystem system = SystemFactory.getInstance().getSystem();
		for (String service : system.executeAndRead("networksetup -listallnetworkservices").split("\n"))
		{
			if (service.trim().isEmpty() || service.startsWith("An asterisk") || service.startsWith("*"))
				continue;
			setProxy(system, "web", service, settings, "http=");
			setProxy(system, "secureweb", service, settings, "https=");
		}
	}

	private static void setProxy(iSystem system, String kind, String service, BrowserProxySettings settings, String prefix)
			throws IOException
	{
		String address = null;
		if (settings != null && settings.useProxy())
		{
			for (String proxy : settings.getProxyProtocols())
			{
				if (proxy.startsWith(prefix))
					address = proxy.substring(prefix.length());
			}
		}
		String quoted = service.replace(" ", "\\ ");
		if (address == null)
			system.executeAndRead("networksetup -set" + kind + "proxystate " + quoted + " off");
		else
		{
			int colon = address.lastIndexOf(':');
			system.executeAndRead("networksetup -set" + kind + "proxy " + quoted + " " + address.substring(0, colon) + " "
			                      + address.substring(colon + 1));
		}
		Debug.log.out("OSXProxySettings - " + kind + " proxy of " + service + ": " + address);
	}
}
