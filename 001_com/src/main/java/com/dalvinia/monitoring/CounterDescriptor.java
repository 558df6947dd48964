package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;

/**
 * A counter a {@link SystemPerformanceMonitor} reads of its machine.
 */
public interface CounterDescriptor
{
	String getName();

	/**
	 * @return the metric the counter's values are sampled as, or null if it is not sampled
	 */
	MetricDefinition getMetric();
}
