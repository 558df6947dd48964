package com.dalvinia.realbrowsers.model.browsers;

import java.io.Serializable;

/**
 * Which browser a virtual user plays as.
 *
 * Only its type for now: the browsers found on the machine and their settings come with
 * the real-browser support.
 */
public class BrowserSpecification implements Serializable
{
	private static final long serialVersionUID = 1L;

	public BrowserSpecification(BrowserType type)
	{
		_type = type;
	}

	public BrowserType getType()
	{
		return _type;
	}

	@Override
	public String toString()
	{
		return String.valueOf(_type);
	}

	private final BrowserType _type;
}
