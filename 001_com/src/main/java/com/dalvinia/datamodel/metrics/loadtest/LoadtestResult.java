package com.dalvinia.datamodel.metrics.loadtest;

import java.io.Serializable;

/**
 * The result of a load test: what was played, when, and the metrics sampled while it ran.
 * A repository keeps its load test results beside its test cases.
 */
public class LoadtestResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return _name;
	}
	
	/**
	 * @return when the test started (ms since the epoch).
	 */
	public long getStartTime() {
		return _start_time;
	}
	
	/**
	 * @return when the test stopped (ms since the epoch), or 0 while it runs.
	 */
	public long getStopTime() {
		return _stop_time;
	}
	
	/**
	 * @return how long the test ran (ms).
	 */
	public long getDuration() {
		return _duration;
	}
	
	/**
	 * @return true once the test has ended and all its samples are in.
	 */
	public boolean isComplete() {
		return _complete;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	
	private String _name;
	private long _start_time;
	private long _stop_time;
	private long _duration;
	private boolean _complete;
}
