package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;

import java.io.Serializable;

/**
 * Which browser a virtual user plays as: a type of browser, or one of the browsers found on
 * the machine (by its name).
 */
public class BrowserSpecification implements Serializable
{
	private static final long serialVersionUID = 1L;

	public BrowserSpecification(BrowserType type)
	{
		_type = type;
	}

	public BrowserSpecification(Browser browser)
	{
		_type = browser.getType();
		_name = browser.getName();
	}

	/**
	 * @return the name of the browser found on the machine, or null for any of its type
	 */
	public String getName()
	{
		return _name;
	}

	public BrowserType getType()
	{
		return _type;
	}

	@Override
	public String toString()
	{
		return _name != null ? _name : String.valueOf(_type);
	}

	private final BrowserType _type;
	private String _name;
}
