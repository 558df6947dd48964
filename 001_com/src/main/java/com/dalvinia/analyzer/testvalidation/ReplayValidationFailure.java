package com.dalvinia.analyzer.testvalidation;

/**
 * A test case can not be replayed as it is configured: the checks made before a replay
 * (see {@link ReplayInvalidationListener}) found a condition that fails.
 */
public class ReplayValidationFailure extends Exception {

	/**
	 * @param message what keeps the test case from being replayed
	 */
	public ReplayValidationFailure(String message) {
		super(message);
	}

	private static final long serialVersionUID = 1L;
}
