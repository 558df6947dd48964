package com.aldelix.trainer.model;

/**
 * Told when a {@link TestcaseFactory} starts and completes a test case.
 */
public interface TestcaseFactoryListener
{
	void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase);

	void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase);
}
