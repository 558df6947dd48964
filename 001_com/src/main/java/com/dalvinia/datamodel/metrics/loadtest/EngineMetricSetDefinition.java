package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * The metric set of a load engine of a test: what the engine measures of itself while its
 * users run (its users, its network and memory use).
 */
public class EngineMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param id an id unused in the test's results ({@link LoadtestResultDefinition#getNextSetID()})
	 * @param name the name of the engine
	 */
	public EngineMetricSetDefinition(int id, String name)
	{
		super(id, name);
	}
}
