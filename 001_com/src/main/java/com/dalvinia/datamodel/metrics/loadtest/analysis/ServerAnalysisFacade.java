package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * The analysis of a server monitored during a test: the samples of its metrics (CPU, memory,
 * network, disk) and their peaks.
 */
public class ServerAnalysisFacade
{
	public ServerAnalysisFacade(IMetricSet set)
	{
		_set = set;
	}

	public String getName()
	{
		return _set.getDefinition().getName();
	}

	public IMetricSet getMetricSet()
	{
		return _set;
	}

	public MetricSetDefinition getSetDefinition()
	{
		return _set.getDefinition();
	}

	/**
	 * @return the largest value of the metric over the samples, or null if it has none
	 */
	public Double computeMetricMaximum(MetricDefinition metric)
	{
		Double max = null;
		for (ISample sample : _set.getSampleList()) {
			Number value = sample.getValue(metric);
			if (value != null && (max == null || value.doubleValue() > max))
				max = value.doubleValue();
		}
		return max;
	}

	public Double getPeakCPU()
	{
		return computeMetricMaximum(PredefinedMetricDefinition.CPU_PCT);
	}

	public Double getPeakMemory()
	{
		return computeMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT);
	}

	public Double getPeakNetwork()
	{
		return computeMetricMaximum(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
	}

	public Double getPeakDisk()
	{
		return computeMetricMaximum(PredefinedMetricDefinition.DISK_READS_PERSEC);
	}

	private final IMetricSet _set;
}
