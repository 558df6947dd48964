package com.dalvinia.datamodel.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.io.Serializable;

/**
 * Leaves samples of a test out of its analysis: those before or after a time window (such as
 * the ramp-up at the start or the ramp-down at the end).  An empty filter accepts every sample.
 */
public class LoadtestAnalysisFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadtestAnalysisFilter()
	{
	}

	/**
	 * @param start the first time analysed, in milliseconds from the start of the test
	 * @param end the last time analysed, or a negative number for the end of the test
	 */
	public LoadtestAnalysisFilter(long start, long end)
	{
		_start = start;
		_end = end;
	}

	public boolean isEmpty()
	{
		return _start <= 0 && _end < 0;
	}

	/**
	 * @return whether the sample is analysed in the context
	 */
	public boolean acceptSample(MetricSetDefinition definition, IMetricSet set, ISample sample, LoadtestAnalysisContext context)
	{
		if (isEmpty())
			return true;
		return sample.getTime() >= _start && (_end < 0 || sample.getTime() <= _end);
	}

	private long _start = 0;
	private long _end = -1;
}
