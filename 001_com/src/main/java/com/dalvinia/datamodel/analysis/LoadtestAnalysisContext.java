package com.dalvinia.datamodel.analysis;

/**
 * What a load test's samples are analysed for; an {@link LoadtestAnalysisFilter} may accept a
 * sample for one and not another.
 */
public enum LoadtestAnalysisContext
{
	/** The whole test, over time. */
	TEST,
	/** The metrics of the test per user level. */
	USER_LEVEL
}
