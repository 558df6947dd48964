package com.aldelix.util;

import java.io.Serializable;

/**
 * A name or label that is either literal text or a {@link TextFactory} key,
 * the key being looked up each time the text is shown. In configuration,
 * a key is written with a leading {@code %} as in Eclipse plug-in files
 * ({@code "%Detector.oauth_token"}); {@code "%%"} stands for a literal
 * leading percent sign.
 */
public class TranslatableText implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String _text;
	private final boolean _is_key;

	/**
	 * Creates literal text, shown as given.
	 */
	public TranslatableText(String text)
	{
		this(text, false);
	}

	private TranslatableText(String text, boolean is_key)
	{
		if (text == null)
			throw new NullPointerException("text");
		_text = text;
		_is_key = is_key;
	}

	/**
	 * Reads the configured form of a text: {@code "%key"} for a translated
	 * text, anything else as literal text.
	 */
	public static TranslatableText parse(String spec)
	{
		if (spec.startsWith("%%"))
			return new TranslatableText(spec.substring(1), false);
		if (spec.startsWith("%") && spec.length() > 1)
			return new TranslatableText(spec.substring(1), true);
		return new TranslatableText(spec, false);
	}

	/**
	 * @return the text to show the user.
	 */
	@Override
	public String toString()
	{
		return _is_key ? TextFactory.getText(_text) : _text;
	}
}
