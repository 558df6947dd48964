package com.dalvinia.realbrowsers.model.verifiers;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

/**
 * Checks the browser after a step was played.
 */
public interface Verifier extends Serializable
{
	/**
	 * @return true if the browser shows what it should
	 */
	boolean verify(SteppedTestcaseExecutionContext context) throws TestcaseFailure;

	/**
	 * @return the error reported when the verification fails
	 */
	String getFailureDescription();
}
