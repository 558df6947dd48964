package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * A performance goal: the longest a page or transaction may take.
 */
public abstract class DurationGoal implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param max_duration the longest allowed duration, in milliseconds
	 */
	protected DurationGoal(int max_duration) {
		_max_duration = max_duration;
	}
	
	/**
	 * @return the longest allowed duration, in milliseconds.
	 */
	public int getMaxDuration() {
		return _max_duration;
	}
	
	private final int _max_duration;
}
