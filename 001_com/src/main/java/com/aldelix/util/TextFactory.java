package com.aldelix.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Supplies the text shown to the user for a key such as
 * {@code "NoBrowser.no_proxy"}. The text of a key comes from the resource
 * bundle {@code com/aldelix/util/text.properties} when it is there, with
 * {@code {0}}, {@code {1}}... standing for the arguments. A key without a
 * translation is turned into readable text: its last part, words split at
 * underscores and capitals ({@code "no_proxy"} gives "No proxy",
 * {@code "ConstantDataSource"} gives "Constant Data Source"), followed by the
 * arguments, if any.
 */
public class TextFactory
{
	private static final String BUNDLE_NAME = "com.aldelix.util.text";
	private static ResourceBundle _bundle;
	private static boolean _bundle_loaded = false;

	public static String getText(String key)
	{
		return getText(key, null);
	}

	public static String getText(String key, Object[] args)
	{
		String pattern = lookup(key);
		if (pattern == null)
			return readableText(key, args);
		if (args == null || args.length == 0)
			return pattern;
		return MessageFormat.format(pattern, args);
	}

	private static synchronized String lookup(String key)
	{
		if (!_bundle_loaded)
		{
			_bundle_loaded = true;
			try
			{
				_bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			}
			catch (MissingResourceException e)
			{
				_bundle = null;
			}
		}
		if (_bundle == null || !_bundle.containsKey(key))
			return null;
		return _bundle.getString(key);
	}

	private static String readableText(String key, Object[] args)
	{
		String name = key.substring(key.lastIndexOf('.') + 1);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			if (c == '_')
			{
				text.append(' ');
				continue;
			}
			// a capital starts a word unless it follows another capital (e.g. "URI")
			if (i > 0 && Character.isUpperCase(c) && Character.isLowerCase(name.charAt(i - 1)))
				text.append(' ');
			text.append(c);
		}
		if (text.length() > 0)
			text.setCharAt(0, Character.toUpperCase(text.charAt(0)));
		if (args != null && args.length > 0)
		{
			text.append(": ");
			for (int i = 0; i < args.length; i++)
			{
				if (i > 0)
					text.append(", ");
				text.append(args[i]);
			}
		}
		return text.toString();
	}
}
