package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * The highest share of failures allowed for a page or transaction.
 */
public class FailureRateGoal implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @param max_rate the highest allowed failure rate, as a fraction (0.05 for 5%)
	 */
	public FailureRateGoal(double max_rate) {
		_max_rate = max_rate;
	}
	
	/**
	 * @return the highest allowed failure rate, as a fraction.
	 */
	public double getMaxRate() {
		return _max_rate;
	}
	
	private final double _max_rate;
}
