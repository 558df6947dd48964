package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The samples an engine took at one time, one per metric set, with the errors its users
 * recorded since the samples before.
 */
public class EngineSampleList implements Serializable
{
	private static final long serialVersionUID = 1L;

	public EngineSampleList(long time)
	{
		_time = time;
	}

	/**
	 * @param period the sample period, in milliseconds, that the rates of the samples are per
	 */
	public EngineSampleList(long time, long period)
	{
		_time = time;
		_period = period;
	}

	public long getTime()
	{
		return _time;
	}

	void addSample(MetricSetDefinition set, Map<MetricDefinition, Long> values)
	{
		_samples.put(set, new Sample(set, _time, _period, values));
	}

	/**
	 * Adds each sample to the metric set of its definition, or of its definition's id (the
	 * definitions of an engine are copies of the controller's); samples of sets not in the map
	 * are dropped.
	 */
	public void addSamplesToMetricSets(MetricSetMap sets)
	{
		for (Map.Entry<MetricSetDefinition, Sample> entry : _samples.entrySet()) {
			IMetricSet set = sets.get(entry.getKey());
			if (set == null)
				set = sets.getSet(entry.getKey().getSetId());
			if (set != null)
				set.addSample(entry.getValue());
		}
	}

	/**
	 * @return the errors recorded on an engine since its samples before (a replay's go to its
	 *         results at once)
	 */
	public List<Error> getErrors()
	{
		return _errors;
	}

	void addErrors(List<Error> errors)
	{
		_errors.addAll(errors);
	}

	static class Sample extends MetricSample
	{
		private static final long serialVersionUID = 1L;

		Sample(MetricSetDefinition set, long time, long period, Map<MetricDefinition, Long> values)
		{
			super(set, time, period, values);
		}
	}

	private final long _time;
	private long _period;
	private final List<Error> _errors = new ArrayList<Error>();
	private final Map<MetricSetDefinition, Sample> _samples = new LinkedHashMap<MetricSetDefinition, Sample>();
}
