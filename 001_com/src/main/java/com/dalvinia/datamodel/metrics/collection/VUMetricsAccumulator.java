package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.trainer.playback.ReplayContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Accumulates what the virtual users of a test measure until the next sample is taken: per
 * metric set (test summary, profile entry, transaction), the hits, pages, errors, durations
 * and bytes.  The errors themselves go to the test's results as they are recorded, with their
 * time made relative to the start of the test.
 */
public class VUMetricsAccumulator
{
	/**
	 * @param config the configuration of the users, with the test's results
	 * @param context the context the users share
	 * @param engine the engine the users run on; null for a replay
	 */
	public VUMetricsAccumulator(VUConfigurationData config, ReplayContext context, Object engine)
	{
		_config = config;
	}

	public void setStartTime(long time)
	{
		_start_time = time;
	}

	public long getStartTime()
	{
		return _start_time;
	}

	/**
	 * Makes the time of the error relative to the start of the test, unless it already is.
	 */
	public void makeErrorTimeRelative(Error error)
	{
		if (_start_time > 0 && error.getTime() >= _start_time)
			error.setTime(error.getTime() - _start_time);
	}

	/**
	 * Records an error in the test's results and counts it for the metric sets.
	 */
	public void recordError(Error error, MetricSetDefinition... sets)
	{
		makeErrorTimeRelative(error);
		_config.getResult().addError(error);
		add(PredefinedMetricDefinition.ERRORS, 1, sets);
	}

	/**
	 * Counts a completed transaction.
	 */
	public void recordTransaction(long bytes_received, MetricSetDefinition... sets)
	{
		add(PredefinedMetricDefinition.HITS, 1, sets);
		add(PredefinedMetricDefinition.BYTES_RECEIVED, bytes_received, sets);
	}

	/**
	 * Counts a completed transaction and its duration.
	 */
	public void recordTransaction(long bytes_received, long duration, MetricSetDefinition... sets)
	{
		recordTransaction(bytes_received, sets);
		add(PredefinedMetricDefinition.DURATION_TOTAL, duration, sets);
	}

	/**
	 * Counts a completed page and its duration.
	 */
	public synchronized void recordPage(long duration, MetricSetDefinition... sets)
	{
		add(PredefinedMetricDefinition.PAGES, 1, sets);
		add(PredefinedMetricDefinition.PAGE_DURATION_TOTAL, duration, sets);
		extreme(PredefinedMetricDefinition.MIN_PAGE_DUR, duration, false, sets);
		extreme(PredefinedMetricDefinition.MAX_PAGE_DUR, duration, true, sets);
	}

	/**
	 * Sets the number of users running, for the next sample of the test summary.
	 */
	public synchronized void setActiveUsers(long users)
	{
		_users = users;
	}

	private synchronized void extreme(MetricDefinition metric, long value, boolean max, MetricSetDefinition... sets)
	{
		MetricSetDefinition summary = _config.getResult().getDefinition().getTestSummaryDefinition();
		extremeOf(summary, metric, value, max);
		for (MetricSetDefinition set : sets) {
			if (set != null && set != summary)
				extremeOf(set, metric, value, max);
		}
	}

	private void extremeOf(MetricSetDefinition set, MetricDefinition metric, long value, boolean max)
	{
		addTo(_values, set, metric, 0);
		Map<MetricDefinition, Long> values = _values.get(set);
		long old = values.get(metric);
		boolean first = values.get(PredefinedMetricDefinition.PAGES) == 1; // the first page of the period
		values.put(metric, first ? value : max ? Math.max(old, value) : Math.min(old, value));
	}

	private synchronized void add(MetricDefinition metric, long amount, MetricSetDefinition... sets)
	{
		MetricSetDefinition summary = _config.getResult().getDefinition().getTestSummaryDefinition();
		addTo(summary, metric, amount);
		for (MetricSetDefinition set : sets) {
			if (set != null && set != summary)
				addTo(set, metric, amount);
		}
	}

	private void addTo(MetricSetDefinition set, MetricDefinition metric, long amount)
	{
		addTo(_values, set, metric, amount);
	}

	private static void addTo(Map<MetricSetDefinition, Map<MetricDefinition, Long>> sets, MetricSetDefinition set, MetricDefinition metric, long amount)
	{
		Map<MetricDefinition, Long> values = sets.get(set);
		if (values == null) {
			values = new LinkedHashMap<MetricDefinition, Long>();
			sets.put(set, values);
		}
		Long value = values.get(metric);
		values.put(metric, (value == null ? 0 : value) + amount);
	}

	/**
	 * Takes what was accumulated since the last call and starts again from nothing.
	 */
	synchronized Map<MetricSetDefinition, Map<MetricDefinition, Long>> takeValues()
	{
		Map<MetricSetDefinition, Map<MetricDefinition, Long>> values = _values;
		_values = new HashMap<MetricSetDefinition, Map<MetricDefinition, Long>>();
		if (_users >= 0)
			addTo(values, _config.getResult().getDefinition().getTestSummaryDefinition(), PredefinedMetricDefinition.TOTAL_USERS, _users);
		for (Map.Entry<MetricSetDefinition, Map<MetricDefinition, Long>> entry : values.entrySet()) {
			Long errors = entry.getValue().get(PredefinedMetricDefinition.ERRORS);
			Long total = _error_totals.get(entry.getKey());
			total = (total == null ? 0 : total) + (errors == null ? 0 : errors);
			_error_totals.put(entry.getKey(), total);
			entry.getValue().put(PredefinedMetricDefinition.TOTAL_ERRORS, total);
			entry.getValue().put(PredefinedMetricDefinition.TOTAL_PAGES_FAILED, total);
		}
		return values;
	}

	private final VUConfigurationData _config;
	private volatile long _start_time;
	private long _users = -1;
	private final Map<MetricSetDefinition, Long> _error_totals = new HashMap<MetricSetDefinition, Long>();
	private Map<MetricSetDefinition, Map<MetricDefinition, Long>> _values = new HashMap<MetricSetDefinition, Map<MetricDefinition, Long>>();
}
