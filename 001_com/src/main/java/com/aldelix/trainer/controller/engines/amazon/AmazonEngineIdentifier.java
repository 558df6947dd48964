package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;

/**
 * Names a load engine launched in Amazon EC2: its instance in the account's region.
 */
public class AmazonEngineIdentifier
{
	public AmazonEngineIdentifier(Instance instance, AmazonConnection connection)
	{
		_instance_id = instance.getInstanceId();
		_region = connection.getAccount().getRegion();
	}

	public String getInstanceId()
	{
		return _instance_id;
	}

	public AmazonRegion getRegion()
	{
		return _region;
	}

	@Override
	public String toString()
	{
		return _instance_id + " (" + _region + ")";
	}

	private final String _instance_id;
	private final AmazonRegion _region;
}
