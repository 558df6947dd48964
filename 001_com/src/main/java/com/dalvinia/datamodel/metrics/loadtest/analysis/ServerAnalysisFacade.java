package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

/**
 * The analysis of a server monitored during a test: the samples of its metrics (CPU, memory,
 * network, disk) and their peaks.
 */
public class ServerAnalysisFacade
{
	public ServerAnalysisFacade(LoadtestAnalysisFacade analysis, IMetricSet set)
	{
		_analysis = analysis;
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

	/**
	 * @return the peak CPU use, such as "85.20%", or "n/a"
	 */
	public String getPeakCPU()
	{
		return format(computeMetricMaximum(PredefinedMetricDefinition.CPU_PCT), "%.2f%%");
	}

	/**
	 * @return the peak memory use, such as "61.00%", or "n/a"
	 */
	public String getPeakMemory()
	{
		return format(computeMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT), "%.2f%%");
	}

	/**
	 * @return the peak of the bytes received per second, or "n/a"
	 */
	public String getPeakNetwork()
	{
		return format(computeMetricMaximum(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC), "%.0f");
	}

	/**
	 * @return the peak of the disk reads per second, or "n/a"
	 */
	public String getPeakDisk()
	{
		return format(computeMetricMaximum(PredefinedMetricDefinition.DISK_READS_PERSEC), "%.2f");
	}

	private static String format(Double value, String format)
	{
		return value == null ? "n/a" : String.format(format, value);
	}

	/**
	 * @return the definition of {@link #getUserlevelMetricSet()}
	 */
	public MetricSetDefinition getUserlevelSetDefinition()
	{
		if (_user_level_def == null)
			getUserlevelMetricSet();
		return _user_level_def;
	}

	/**
	 * @return the server's samples merged per user level of the test
	 */
	public IMetricSet getUserlevelMetricSet()
	{
		if (_user_level_set == null) {
			_user_level_def = new MetricSetDefinition(_set.getDefinition().getSetId(), _set.getDefinition());
			_user_level_set = new UserLevelMergedMetricSetFactory(_analysis.getAnalysisUserLevels()).createMergedMetricSet(_user_level_def, _set, _analysis.getResult());
		}
		return _user_level_set;
	}

	private final LoadtestAnalysisFacade _analysis;
	private final IMetricSet _set;
	private MetricSetDefinition _user_level_def;
	private IMetricSet _user_level_set;
}
