package com.dalvinia.datamodel.metrics;

import java.util.List;

/**
 * The samples collected for one metric set of a test (the test summary, a profile entry, ...).
 */
public interface IMetricSet
{
	MetricSetDefinition getDefinition();

	/**
	 * @return the samples, oldest first
	 */
	List<ISample> getSamples();

	void addSample(ISample sample);

	default int getNumberSamples()
	{
		return getSamples().size();
	}

	/**
	 * @throws IndexOutOfBoundsException if the set has no such sample
	 */
	default ISample getSample(int index)
	{
		return getSamples().get(index);
	}

	/**
	 * @return the samples, oldest first
	 */
	default List<ISample> getSampleList()
	{
		return getSamples();
	}
}
