package com.dalvinia.datamodel.metrics;

import java.util.LinkedHashMap;

/**
 * The metric sets of a test's results by their definitions, in the order of the definitions.
 */
public class MetricSetMap extends LinkedHashMap<MetricSetDefinition, IMetricSet>
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return the metric set whose definition has the id, or null
	 */
	public IMetricSet getSet(int set_id)
	{
		for (IMetricSet set : values()) {
			if (set.getDefinition().getSetId() == set_id)
				return set;
		}
		return null;
	}
}
