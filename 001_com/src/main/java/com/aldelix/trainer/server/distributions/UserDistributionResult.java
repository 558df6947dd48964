package com.aldelix.trainer.server.distributions;

/**
 * A distributor's answer: the users to add to each engine and test case, and how many no
 * engine could take.
 */
public class UserDistributionResult
{
	public UserDistributionResult(UserDistributionMap distribution, int undistributed_users)
	{
		_distribution = distribution;
		_undistributed_users = undistributed_users;
	}

	public UserDistributionMap getDistribution()
	{
		return _distribution;
	}

	public int getUndistributedUsers()
	{
		return _undistributed_users;
	}

	private final UserDistributionMap _distribution;
	private final int _undistributed_users;
}
