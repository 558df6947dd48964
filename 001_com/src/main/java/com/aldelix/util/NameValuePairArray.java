package com.aldelix.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Name/value pairs that keep the order in which they were added, e.g. the
 * lines of a browser preferences file that is read, changed and written back.
 */
public class NameValuePairArray implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final ArrayList<Object> _names = new ArrayList<Object>();
	private final ArrayList<Object> _values = new ArrayList<Object>();

	/**
	 * Sets the value of a name: replaces the value of an equal name already
	 * present, or adds the pair at the end.
	 */
	public void put(Object name, Object value)
	{
		int index = _names.indexOf(name);
		if (index >= 0)
		{
			_values.set(index, value);
		}
		else
		{
			_names.add(name);
			_values.add(value);
		}
	}

	/**
	 * @return the value of the name, or null if the name is not present.
	 */
	public Object getValue(Object name)
	{
		int index = _names.indexOf(name);
		return index >= 0 ? _values.get(index) : null;
	}

	/**
	 * @return the names, in the order they were added.
	 */
	public Enumeration<Object> keys()
	{
		return Collections.enumeration(new ArrayList<Object>(_names));
	}
}
