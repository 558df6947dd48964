package com.dalvinia.datamodel.metrics;

/**
 * The values of the metrics of a metric set over one sample period.
 */
public interface ISample
{
	/**
	 * @return the end of the sample period, in milliseconds from the start of the test
	 */
	long getTime();

	/**
	 * @return the value of the metric in the period, or null if the sample has none
	 */
	Number getValue(MetricDefinition metric);

	/**
	 * @param index the column of the metric in the definition of the sample's metric set
	 * @return the value, or null if the sample has none
	 */
	Object getMetric(int index);
}
