package com.dalvinia.datamodel.metrics;

/**
 * The metrics every test measures.
 */
public class PredefinedMetricDefinition extends MetricDefinition
{
	private static final long serialVersionUID = 1L;

	private PredefinedMetricDefinition(String name)
	{
		super(name);
	}

	/** Transactions (hits) completed. */
	public static final PredefinedMetricDefinition HITS = new PredefinedMetricDefinition("Hits");
	/** Pages completed. */
	public static final PredefinedMetricDefinition PAGES = new PredefinedMetricDefinition("Pages");
	/** Errors recorded. */
	public static final PredefinedMetricDefinition ERRORS = new PredefinedMetricDefinition("Errors");
	/** Total duration of the pages completed, in milliseconds. */
	public static final PredefinedMetricDefinition PAGE_DURATION_TOTAL = new PredefinedMetricDefinition("Total page duration");
	/** Bytes received. */
	public static final PredefinedMetricDefinition BYTES_RECEIVED = new PredefinedMetricDefinition("Bytes received");
}
