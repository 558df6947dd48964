package com.dalvinia.analyzer.testvalidation;

/**
 * Told of the conditions that keep a test case from being replayed as it is
 * configured (e.g. a dataset it uses is missing).
 */
public interface ReplayInvalidationListener {

	/**
	 * @param message what keeps the test case from being replayed
	 */
	void replayConditionFailed(String message);
}
