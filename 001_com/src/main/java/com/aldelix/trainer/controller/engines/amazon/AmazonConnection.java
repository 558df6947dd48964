package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.aldelix.trainer.controller.engines.CloudAccountConnection;

/**
 * A connection to an Amazon account's region, through the EC2 client cached for the account
 * ({@link Ec2ClientFactory}).
 */
public class AmazonConnection implements CloudAccountConnection<AmazonCloudEngineConfiguration>
{
	public AmazonConnection(AmazonConfiguration account)
	{
		_account = account;
	}

	@Override
	public AmazonConfiguration getAccount()
	{
		return _account;
	}

	/**
	 * @param fail_fast true if failed requests fail at once, false if they are retried with a growing backoff
	 */
	public AmazonEC2 getConnection(boolean fail_fast)
	{
		return Ec2ClientFactory.getAsyncClient(_account, fail_fast);
	}

	private final AmazonConfiguration _account;
}
