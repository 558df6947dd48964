package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * The counters every {@link SystemPerformanceMonitor} knows.
 */
public class PredefinedCounterDescriptor implements CounterDescriptor
{
	/** the time the counters were read (ms since 1970) */
	public static final PredefinedCounterDescriptor CURRENT_TIME = new PredefinedCounterDescriptor("Current time", null);
	/** the share of CPU time spent busy since the last reading (%) */
	public static final PredefinedCounterDescriptor CPU_PERCENT = new PredefinedCounterDescriptor("CPU %", PredefinedMetricDefinition.CPU_PCT);
	/** the share of the physical memory in use (%) */
	public static final PredefinedCounterDescriptor MEMORY_PERCENT = new PredefinedCounterDescriptor("Memory %", PredefinedMetricDefinition.MEMORY_PCT);
	/** the bytes the network interfaces received per second since the last reading */
	public static final PredefinedCounterDescriptor NET_BYTES_RX_PERSEC = new PredefinedCounterDescriptor("Network bytes received/sec", PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
	/** the bytes the network interfaces sent per second since the last reading */
	public static final PredefinedCounterDescriptor NET_BYTES_TX_PERSEC = new PredefinedCounterDescriptor("Network bytes sent/sec", PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);

	private PredefinedCounterDescriptor(String name, MetricDefinition metric)
	{
		_name = name;
		_metric = metric;
	}

	public String getName()
	{
		return _name;
	}

	public MetricDefinition getMetric()
	{
		return _metric;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private final MetricDefinition _metric;
}
