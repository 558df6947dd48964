package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.io.Serializable;

/**
 * The thresholds a test's capacity is judged by: the page duration and the error rate that a
 * user level must stay within, and the duration metric (average, maximum) compared.
 */
public class LoadtestAnalysisSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadtestAnalysisSettings()
	{
	}

	public LoadtestAnalysisSettings(LoadtestAnalysisSettings other)
	{
		_duration_threshold = other._duration_threshold;
		_error_threshold = other._error_threshold;
		_analysis_metric = other._analysis_metric;
	}

	/**
	 * @return the longest acceptable page duration, in milliseconds
	 */
	public int getDurationThreshold()
	{
		return _duration_threshold;
	}

	public void setDurationThreshold(int ms)
	{
		_duration_threshold = ms;
	}

	/**
	 * @return the highest acceptable error rate, as a fraction (0.01 is 1%)
	 */
	public float getErrorThreshold()
	{
		return _error_threshold;
	}

	public void setErrorThreshold(float fraction)
	{
		_error_threshold = fraction;
	}

	/**
	 * @return the page duration metric compared to the threshold
	 */
	public MetricDefinition getAnalysisMetric()
	{
		return _analysis_metric;
	}

	public void setAnalysisMetric(MetricDefinition metric)
	{
		_analysis_metric = metric;
	}

	private int _duration_threshold = 3000;
	private float _error_threshold = 0.01f;
	private MetricDefinition _analysis_metric = PredefinedMetricDefinition.AVG_PAGE_DUR;
}
