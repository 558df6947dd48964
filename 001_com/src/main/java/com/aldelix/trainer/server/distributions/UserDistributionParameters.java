package com.aldelix.trainer.server.distributions;

/**
 * What a distributor is asked: how many users to add to the users already running.
 */
public class UserDistributionParameters
{
	public UserDistributionParameters(UserDistributionMap existing_distribution, int users_to_add)
	{
		_existing_distribution = existing_distribution;
		_users_to_add = users_to_add;
	}

	/** the users running on each engine and test case */
	public final UserDistributionMap _existing_distribution;
	/** how many users to add */
	public final int _users_to_add;
}
