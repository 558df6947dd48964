package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The samples an engine took at one time, one per metric set.
 */
public class EngineSampleList implements Serializable
{
	private static final long serialVersionUID = 1L;

	public EngineSampleList(long time)
	{
		_time = time;
	}

	public long getTime()
	{
		return _time;
	}

	void addSample(MetricSetDefinition set, Map<MetricDefinition, Long> values)
	{
		_samples.put(set, new Sample(_time, values));
	}

	/**
	 * Adds each sample to the metric set of its definition; samples of sets not in the map are
	 * dropped.
	 */
	public void addSamplesToMetricSets(Map<MetricSetDefinition, IMetricSet> sets)
	{
		for (Map.Entry<MetricSetDefinition, Sample> entry : _samples.entrySet()) {
			IMetricSet set = sets.get(entry.getKey());
			if (set != null)
				set.addSample(entry.getValue());
		}
	}

	static class Sample implements ISample, Serializable
	{
		private static final long serialVersionUID = 1L;

		Sample(long time, Map<MetricDefinition, Long> values)
		{
			_time = time;
			_values = new LinkedHashMap<MetricDefinition, Long>(values);
		}

		public long getTime()
		{
			return _time;
		}

		public Number getValue(MetricDefinition metric)
		{
			return _values.get(metric);
		}

		private final long _time;
		private final Map<MetricDefinition, Long> _values;
	}

	private final long _time;
	private final Map<MetricSetDefinition, Sample> _samples = new LinkedHashMap<MetricSetDefinition, Sample>();
}
