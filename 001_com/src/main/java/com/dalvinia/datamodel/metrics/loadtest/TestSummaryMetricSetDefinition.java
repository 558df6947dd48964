package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The metric set of a whole test; it holds the metric sets of the test's profile entries.
 */
public class TestSummaryMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public TestSummaryMetricSetDefinition(int id, String name)
	{
		super(id, name);
	}

	/**
	 * @return the metric sets of the profile entries, in the order of the profile
	 */
	public List<ProfileEntryMetricSetDefinition> getProfileEntryDefinitions()
	{
		return _entries;
	}

	private final List<ProfileEntryMetricSetDefinition> _entries = new ArrayList<ProfileEntryMetricSetDefinition>();
}
