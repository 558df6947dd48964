package com.dalvinia.net.http.proxy;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Ignores the hosts matching a pattern in which '*' stands for any text (as in the
 * exceptions of Windows' proxy settings: "*.example.com", "192.168.*").
 */
public class WildcardHostIgnoreFilter implements iProxyIgnoreCalculator, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param ignore what a matching host gets: TRUE to be ignored (reached directly)
	 */
	public WildcardHostIgnoreFilter(String pattern, Boolean ignore)
	{
		StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("\\*", -1))
		{
			if (regex.length() > 0)
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		_pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		_ignore = ignore;
	}

	public boolean ignore(String host)
	{
		return host != null && _pattern.matcher(host).matches() && _ignore.booleanValue();
	}

	private final Pattern _pattern;
	private final Boolean _ignore;
}
