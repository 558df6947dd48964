package com.aldelix.trainer.model;

import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A replay of a test case: the test case as it was played back, with the
 * errors met while playing it.
 */
public class HTTPTestCaseReplay implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param testcase the test case built while replaying
	 */
	HTTPTestCaseReplay(HTTPTestCase testcase) {
		_testcase = testcase;
	}
	
	/**
	 * @return the test case as it was replayed.
	 */
	public HTTPTestCase getTestcase() {
		return _testcase;
	}
	
	/**
	 * @return the errors of the replay, in the order they were met.
	 */
	/**
	 * @return the errors of the replay: those of its results once it has them
	 */
	public List<Error> getErrors() {
		if (_result != null) {
			return _result.getErrors();
		}
		return _errors;
	}
	
	/**
	 * @return the results the replay collected, or null if it has none
	 */
	public LoadtestResult getResult() {
		return _result;
	}
	
	public void setResult(LoadtestResult result) {
		_result = result;
	}
	
	@Override
	public String toString() {
		return _testcase.getName();
	}
	
	private final HTTPTestCase _testcase;
	private final List<Error> _errors = new ArrayList<Error>();
	private LoadtestResult _result;
}
