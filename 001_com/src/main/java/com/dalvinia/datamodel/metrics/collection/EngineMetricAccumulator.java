package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a load engine measures of a test as a whole: the users it runs, how many of the errors
 * they record it keeps (its error limiter: at most so many per metric set and in all, so that
 * a failing test does not fill the memory with errors), and, in the engine's own metric set,
 * its users and the figures its performance monitor reads of the machine (CPU, memory, network).
 */
public class EngineMetricAccumulator
{
	/**
	 * @param users the accumulator of the users
	 * @param set the engine's metric set; null to sample no engine figures
	 */
	EngineMetricAccumulator(VUMetricsAccumulator users, EngineMetricSetDefinition set)
	{
		_users = users;
		_set = set;
	}

	/**
	 * Gives the engine's metric set the metrics an engine samples of itself.
	 */
	public static void initializePreferredDefinitions(EngineMetricSetDefinition set)
	{
		set.addDefinition(PredefinedMetricDefinition.CPU_PCT);
		set.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
		set.addDefinition(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
		set.addDefinition(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
	}

	/**
	 * @param monitor the monitor whose counters are sampled in the engine's set; null for none
	 */
	public void setPerformanceMonitor(SystemPerformanceMonitor monitor)
	{
		_monitor = monitor;
	}

	/**
	 * @return the users playing on the engine now
	 */
	public int getUsers()
	{
		return (int) _users.getRunningUsers();
	}

	/**
	 * Starts counting the errors kept again, with new limits.
	 *
	 * @param page_errors the most errors kept of one metric set (a page or transaction)
	 * @param total_errors the most errors kept in all
	 */
	public synchronized void resetErrorLimiter(int page_errors, int total_errors)
	{
		_page_errors = page_errors;
		_total_errors = total_errors;
		_kept.clear();
		_kept_total = 0;
	}

	/**
	 * Counts an error of the sets (the narrowest last) if the limits allow.
	 *
	 * @return true if the error is kept
	 */
	synchronized boolean keepError(MetricSetDefinition... sets)
	{
		MetricSetDefinition narrowest = null;
		for (MetricSetDefinition set : sets)
		{
			if (set != null)
				narrowest = set;
		}
		Integer kept = _kept.get(narrowest);
		if (_kept_total >= _total_errors || (kept != null && kept >= _page_errors))
			return false;
		_kept.put(narrowest, kept == null ? 1 : kept + 1);
		_kept_total++;
		return true;
	}

	/**
	 * Adds the engine's users and the monitor's figures to the values of a sample, as those of
	 * the engine's set.
	 */
	void addEngineValues(Map<MetricSetDefinition, Map<MetricDefinition, Long>> values)
	{
		if (_set == null)
			return;
		Map<MetricDefinition, Long> engine = new LinkedHashMap<MetricDefinition, Long>();
		engine.put(PredefinedMetricDefinition.TOTAL_USERS, _users.getRunningUsers());
		SystemPerformanceMonitor monitor = _monitor;
		if (monitor != null)
		{
			for (Map.Entry<CounterDescriptor, Number> counter : monitor.readCounters().entrySet())
			{
				if (counter.getKey().getMetric() != null)
					engine.put(counter.getKey().getMetric(), counter.getValue().longValue());
			}
		}
		values.put(_set, engine);
	}

	EngineMetricSetDefinition getSet()
	{
		return _set;
	}

	private final VUMetricsAccumulator _users;
	private final EngineMetricSetDefinition _set;
	private volatile SystemPerformanceMonitor _monitor;
	private int _page_errors = DEFAULT_PAGE_ERRORS;
	private int _total_errors = DEFAULT_TOTAL_ERRORS;
	private final Map<MetricSetDefinition, Integer> _kept = new HashMap<MetricSetDefinition, Integer>();
	private int _kept_total;

	private static final int DEFAULT_PAGE_ERRORS = 500;
	private static final int DEFAULT_TOTAL_ERRORS = 10000;
}
