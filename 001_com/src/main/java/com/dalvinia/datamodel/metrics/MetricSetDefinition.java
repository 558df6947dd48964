package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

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
		_metrics.addAll(PredefinedMetricDefinition.getLoadtestMetrics());
	}

	/**
	 * A set with the name and the metrics of another set (such as one merging its samples).
	 */
	public MetricSetDefinition(int id, MetricSetDefinition other)
	{
		_id = id;
		_name = other.getName();
		_metrics.addAll(other._metrics);
	}

	/**
	 * @return the number of metrics (columns) of the set's samples
	 */
	public int getNumberDefinitions()
	{
		return _metrics.size();
	}

	/**
	 * @return the metric of the column
	 */
	public MetricDefinition getDefinition(int index)
	{
		return _metrics.get(index);
	}

	/**
	 * @return the column of the metric, or -1 if the set has no such metric
	 */
	public int findDefinitionIndex(MetricDefinition metric)
	{
		for (int i = 0; i < _metrics.size(); i++) {
			if (_metrics.get(i).getName().equals(metric.getName()))
				return i;
		}
		return -1;
	}

	/**
	 * Adds a metric as the last column, unless the set has it.
	 */
	public void addDefinition(MetricDefinition metric)
	{
		if (findDefinitionIndex(metric) < 0)
			_metrics.add(metric);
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
	private final List<MetricDefinition> _metrics = new ArrayList<MetricDefinition>();
}
