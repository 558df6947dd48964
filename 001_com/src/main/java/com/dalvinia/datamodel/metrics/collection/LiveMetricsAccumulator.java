package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Accumulates, for the live view of an engine, what the users of its test measure (told by the
 * test's accumulator) and the engine's own figures, but only of the metric sets the view asks
 * for ({@link #setMetricIDs(Collection)}). Its samples are taken apart from the test's, over a
 * shorter period, and also between tests.
 */
public class LiveMetricsAccumulator extends VUMetricsAccumulator
{
	/**
	 * @param test the accumulator of the test's users
	 * @param description the test
	 * @param monitor the monitor of the engine's figures; null for none
	 */
	public LiveMetricsAccumulator(VUMetricsAccumulator test, TestConfigurationDescription description, SystemPerformanceMonitor monitor)
	{
		super(test.getConfig(), null, null);
		_engine = new EngineMetricAccumulator(this, description.getEngineDefinitions());
		_engine.setPerformanceMonitor(monitor);
		test.setLiveAccumulator(this);
	}

	/**
	 * @param set_ids the metric sets sampled from now on
	 * @return how many of them the engine has (the test's and its own)
	 */
	public synchronized int setMetricIDs(Collection<Integer> set_ids)
	{
		_set_ids = new HashSet<Integer>(set_ids);
		int known = 0;
		for (MetricSetDefinition set : getConfig().getResult().getDefinition().getMetricSetDefinitions())
		{
			if (_set_ids.contains(set.getSetId()))
				known++;
		}
		if (_engine.getSet() != null && _set_ids.contains(_engine.getSet().getSetId()))
			known++;
		return known;
	}

	@Override
	synchronized Map<MetricSetDefinition, Map<MetricDefinition, Long>> takeValues()
	{
		Map<MetricSetDefinition, Map<MetricDefinition, Long>> values = super.takeValues();
		_engine.addEngineValues(values);
		for (Iterator<MetricSetDefinition> sets = values.keySet().iterator(); sets.hasNext();)
		{
			if (!_set_ids.contains(sets.next().getSetId()))
				sets.remove();
		}
		return values;
	}

	private final EngineMetricAccumulator _engine;
	private Set<Integer> _set_ids = new HashSet<Integer>();
}
