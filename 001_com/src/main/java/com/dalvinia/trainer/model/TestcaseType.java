package com.dalvinia.trainer.model;

/**
 * The kinds of test case a load engine plays: each needs an engine that can play it.
 */
public enum TestcaseType
{
	/** test cases recorded and played as HTTP transactions */
	HTTP,
	/** test cases played in real browsers */
	REAL_BROWSER;

	/**
	 * @return the kinds an engine is looked for by when no test names any: every kind
	 */
	public static TestcaseType[] getDefaultTypes()
	{
		return values();
	}
}
