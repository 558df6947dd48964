package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Map;

/**
 * Takes samples of what a {@link VUMetricsAccumulator} accumulated, once per sample period.
 */
public class VUSampler
{
	/**
	 * @param period the sample period, in milliseconds
	 * @param accumulator what the users measure into
	 */
	public VUSampler(long period, VUMetricsAccumulator accumulator)
	{
		_period = period;
		_accumulator = accumulator;
	}

	/**
	 * Takes a sample now: what was accumulated since the last one.
	 * @param time the time of the sample, in milliseconds from the start of the test
	 * @return the samples, one per metric set that measured something
	 */
	public EngineSampleList sampleNow(long time)
	{
		EngineSampleList samples = new EngineSampleList(time, _period);
		for (Map.Entry<MetricSetDefinition, Map<MetricDefinition, Long>> entry : _accumulator.takeValues().entrySet())
			samples.addSample(entry.getKey(), entry.getValue());
		return samples;
	}

	private final long _period;
	private final VUMetricsAccumulator _accumulator;
}
