package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.trainer.playback.ReplayContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accumulates what the virtual users of a test measure until the next sample is taken: per
 * metric set (test summary, profile entry, transaction), the hits, pages, errors, durations
 * and bytes.  The errors themselves, with their time made relative to the start of the test,
 * go to the results of a replay as they are recorded; on a load engine they go with the next
 * sample, as many as the engine's error limiter keeps, with the time they happened (as the
 * tools that read a load test's errors compare it with the clock).  The {@link LiveMetricsAccumulator} of
 * an engine is told the same figures.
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
		if (engine != null)
			_summary = new EngineMetricAccumulator(this, config.getTestDescription() == null ? null : config.getTestDescription().getEngineDefinitions());
		else
			_summary = null;
	}

	/**
	 * @return what an engine measures of the test as a whole (its users, the errors it keeps, its
	 *         own figures); null for a replay
	 */
	public EngineMetricAccumulator getTestSummaryAccumulator()
	{
		return _summary;
	}

	VUConfigurationData getConfig()
	{
		return _config;
	}

	/**
	 * From now on the live accumulator is told what this one is.
	 */
	void setLiveAccumulator(VUMetricsAccumulator live)
	{
		_live = live;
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
	 * Records an error in the test's results (on an engine: with the next sample, unless the
	 * error limiter drops it, keeping the time it happened) and counts it for the metric sets.
	 */
	public void recordError(Error error, MetricSetDefinition... sets)
	{
		if (_summary == null) {
			makeErrorTimeRelative(error);
			_config.getResult().addError(error);
		}
		else if (_summary.keepError(sets))
		{
			synchronized (this)
			{
				_errors.add(error);
			}
		}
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
	 * Counts no page yet for a page that starts, so that the sample it starts in counts its
	 * sets' pages rather than their hits and errors.
	 */
	public void recordPageStarted(MetricSetDefinition... sets)
	{
		add(PredefinedMetricDefinition.PAGES, 0, sets);
	}

	/**
	 * Counts a page that failed, once however many errors it had: no page completed, although its
	 * transactions count their hits.
	 */
	public void recordFailedPage(MetricSetDefinition... sets)
	{
		add(PredefinedMetricDefinition.PAGES, 0, sets);
		add(PredefinedMetricDefinition.PAGES_FAILED, 1, sets);
	}

	/**
	 * Sets the number of users running, for the next sample of the test summary (instead of
	 * the most users that played at once since the last sample).
	 */
	public synchronized void setActiveUsers(long users)
	{
		_users = users;
	}

	/**
	 * Counts a user that starts playing its test case.
	 */
	public synchronized void userStarted()
	{
		_running++;
		_peak_running = Math.max(_peak_running, _running);
		_counted = true;
		if (_live != null)
			_live.userStarted();
	}

	/**
	 * Counts a user that stopped playing its test case.
	 */
	public synchronized void userEnded()
	{
		_running--;
		if (_live != null)
			_live.userEnded();
	}

	/**
	 * @return the users playing now
	 */
	synchronized long getRunningUsers()
	{
		return _running;
	}

	private synchronized void extreme(MetricDefinition metric, long value, boolean max, MetricSetDefinition... sets)
	{
		MetricSetDefinition summary = _config.getResult().getDefinition().getTestSummaryDefinition();
		extremeOf(summary, metric, value, max);
		for (MetricSetDefinition set : sets) {
			if (set != null && set != summary)
				extremeOf(set, metric, value, max);
		}
		if (_live != null)
			_live.extreme(metric, value, max, sets);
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
		if (_live != null)
			_live.add(metric, amount, sets);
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
		if (_users >= 0 || _counted)
			addTo(values, _config.getResult().getDefinition().getTestSummaryDefinition(), PredefinedMetricDefinition.TOTAL_USERS, _users >= 0 ? _users : _peak_running);
		_peak_running = _running;
		for (Map.Entry<MetricSetDefinition, Map<MetricDefinition, Long>> entry : values.entrySet()) {
			Map<MetricDefinition, Long> set = entry.getValue();
			total(entry.getKey(), set, PredefinedMetricDefinition.TOTAL_ERRORS, set.get(PredefinedMetricDefinition.ERRORS));
			total(entry.getKey(), set, PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
			      set.get(set.containsKey(PredefinedMetricDefinition.PAGES) ? PredefinedMetricDefinition.PAGES_FAILED : PredefinedMetricDefinition.ERRORS));
		}
		if (_summary != null)
			_summary.addEngineValues(values);
		return values;
	}

	/**
	 * Adds the amount of the sample to the set's total since the start of the test, and gives the
	 * sample that total.
	 */
	private void total(MetricSetDefinition set, Map<MetricDefinition, Long> values, MetricDefinition total, Long amount)
	{
		addTo(_totals, set, total, amount == null ? 0 : amount);
		values.put(total, _totals.get(set).get(total));
	}

	/**
	 * Takes the errors kept since the last call.
	 */
	synchronized List<Error> takeErrors()
	{
		List<Error> errors = _errors;
		_errors = new ArrayList<Error>();
		return errors;
	}

	private final VUConfigurationData _config;
	private final EngineMetricAccumulator _summary;
	private volatile VUMetricsAccumulator _live;
	private List<Error> _errors = new ArrayList<Error>();
	private volatile long _start_time;
	private long _users = -1;
	private long _running;
	private long _peak_running;
	private boolean _counted;
	private final Map<MetricSetDefinition, Map<MetricDefinition, Long>> _totals = new HashMap<MetricSetDefinition, Map<MetricDefinition, Long>>();
	private Map<MetricSetDefinition, Map<MetricDefinition, Long>> _values = new HashMap<MetricSetDefinition, Map<MetricDefinition, Long>>();
}
