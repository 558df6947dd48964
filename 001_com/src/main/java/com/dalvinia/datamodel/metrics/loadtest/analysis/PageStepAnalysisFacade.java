package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * A step of a test case's analysis: one page that its users played, with its totals.
 */
public class PageStepAnalysisFacade extends MetricSetAnalysisFacade
{
	PageStepAnalysisFacade(LoadtestAnalysisFacade analysis, MetricSetDefinition definition)
	{
		super(analysis, definition);
	}
}
