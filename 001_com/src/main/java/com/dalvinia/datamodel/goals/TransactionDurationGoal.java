package com.dalvinia.datamodel.goals;

/**
 * The longest a transaction may take, from sending its request to the end of its response.
 */
public class TransactionDurationGoal extends DurationGoal {

	private static final long serialVersionUID = 1L;

	/**
	 * @param max_duration the longest allowed transaction duration, in milliseconds
	 */
	public TransactionDurationGoal(int max_duration) {
		super(max_duration);
	}
}
