package com.aldelix.trainer.model.testplan;

/**
 * What a test plan step may do to the running test.
 */
public interface ISteppedTestPlanBridge
{
	/**
	 * @return ms since the test started.
	 */
	long getTimeIntoTest();

	/**
	 * Moves the number of users to the given level, evenly over the given time.
	 * 
	 * @param users the number of users to reach
	 * @param ramp_ms over how many ms
	 */
	void adjustUsers(long users, long ramp_ms);

	/**
	 * Ends the test: the users finish their test cases and stop.
	 */
	void stopTest();
}
