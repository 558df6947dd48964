package com.dalvinia.net.http.proxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Firefox's "No proxy for" list: each entry is a host name ("localhost"), a domain suffix
 * (".example.com" or "example.com", matching its sub domains too) or an address with a
 * CIDR mask ("192.168.1.0/24", matched as text on the masked prefix of whole octets).
 */
public class MozillaIgnoreListProxyCalculator implements iProxyIgnoreCalculator, Serializable
{
	private static final long serialVersionUID = 1L;

	public MozillaIgnoreListProxyCalculator(List<String> exceptions)
	{
		_exceptions = new ArrayList<String>(exceptions);
	}

	public boolean ignore(String host)
	{
		if (host == null)
			return false;
		host = host.toLowerCase();
		for (String exception : _exceptions)
		{
			String entry = exception.trim().toLowerCase();
			if (entry.isEmpty())
				continue;
			int slash = entry.indexOf('/');
			if (slash > 0)
			{
				String[] octets = entry.substring(0, slash).split("\\.");
				int whole = Math.min(octets.length, Integer.parseInt(entry.substring(slash + 1)) / 8);
				StringBuilder prefix = new StringBuilder();
				for (int i = 0; i < whole; i++)
					prefix.append(octets[i]).append('.');
				if (host.startsWith(prefix.toString()))
					return true;
			}
			else if (entry.startsWith("."))
			{
				if (host.endsWith(entry) || host.equals(entry.substring(1)))
					return true;
			}
			else if (host.equals(entry) || host.endsWith("." + entry))
				return true;
		}
		return false;
	}

	private final List<String> _exceptions;
}
