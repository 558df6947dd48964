package com.aldelix.trainer.model.testplan;

import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * The test plan of a load profile: what the number of users does over the test. Each test
 * creates a new live plan from it.
 */
public interface ISteppedTestPlanFactory extends Serializable, Cloneable
{
	/**
	 * @return the first step of a new live plan, for one test.
	 */
	ISteppedLiveTestPlan createTestPlan();

	/**
	 * @return the number of users the plan starts with.
	 */
	long getStartingUsersHint();

	/**
	 * @return how long the plan runs, from its start to its last step's end.
	 */
	Duration getTotalDurationHint();

	Object clone();
}
