package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * A metric measured in a test, such as the number of pages completed or their duration.
 */
public class MetricDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public MetricDefinition(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
}
