package com.dalvinia.util;

import java.util.Collection;

/**
 * Static conveniences for strings.
 */
public class StringUtils
{
	/**
	 * @return the items, each as its string, with the separator between them;
	 * e.g. "http;https" for the items "http" and "https" and the separator ";".
	 */
	public static String writeWithSeparator(Collection<?> items, String separator)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (Object item : items)
		{
			if (!first)
				builder.append(separator);
			builder.append(item);
			first = false;
		}
		return builder.toString();
	}
}
