package com.aldelix.trainer.model;

import java.io.Serializable;

/**
 * A value a virtual user put into a request in place of the recorded one: a field of the
 * request, its recorded value and the value sent.
 */
public class ParameterSubstitution implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ParameterSubstitution(String name, String recorded_value, String substituted_value)
	{
		_name = name;
		_recorded_value = recorded_value;
		_substituted_value = substituted_value;
	}

	/**
	 * @return the name of the field
	 */
	public String getName()
	{
		return _name;
	}

	public String getRecordedValue()
	{
		return _recorded_value;
	}

	public String getSubstitutedValue()
	{
		return _substituted_value;
	}

	private final String _name;
	private final String _recorded_value;
	private final String _substituted_value;
}
