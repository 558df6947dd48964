package com.dalvinia.realbrowsers.model.testcase;

/**
 * A test case that can be replayed and load tested: one recorded at the HTTP level or one
 * of steps in a real browser.
 */
public interface ITestcase
{
	String getName();

	/**
	 * @return true if data sources of the given author (e.g. {@code HumanDataSourceAuthor.class})
	 *         are used by the test case
	 */
	boolean hasDataSourceAuthor(Object author);
}
