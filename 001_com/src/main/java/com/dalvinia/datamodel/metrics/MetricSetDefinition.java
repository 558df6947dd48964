package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * Defines a set of metrics collected in a test: for the whole test, one of its profile
 * entries, a page or a transaction.  Each has an id unique in its test's results.
 */
public class MetricSetDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public MetricSetDefinition(int id, String name)
	{
		_id = id;
		_name = name;
	}

	public int getSetId()
	{
		return _id;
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

	private final int _id;
	private final String _name;
}
