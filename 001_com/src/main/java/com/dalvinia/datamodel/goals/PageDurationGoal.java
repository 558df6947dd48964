package com.dalvinia.datamodel.goals;

/**
 * The longest a web page may take to load, from its first request to the end of its last response.
 */
public class PageDurationGoal extends DurationGoal {

	private static final long serialVersionUID = 1L;

	/**
	 * @param max_duration the longest allowed page duration, in milliseconds
	 */
	public PageDurationGoal(int max_duration) {
		super(max_duration);
	}
}
