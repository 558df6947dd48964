package com.aldelix.trainer.server.distributions;

/**
 * Decides which engines and test cases the users added to a test go to.
 */
public interface IUserDistributor
{
	/**
	 * @param params the users already running and how many to add
	 * @return the users to add to each engine and test case, and those no engine could take
	 */
	UserDistributionResult distributeUsers(UserDistributionParameters params);
}
