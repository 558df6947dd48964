package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;

/**
 * A load engine running on an EC2 instance launched from a load engine image.
 */
public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration
{
	public AmazonCloudEngineConfiguration(AmazonEngineIdentifier identifier, Instance instance, AmazonAMICloudMachineLaunchRecipe ami)
	{
		_identifier = identifier;
		_instance = instance;
		_ami = ami;
	}

	public AmazonEngineIdentifier getIdentifier()
	{
		return _identifier;
	}

	public Instance getInstance()
	{
		return _instance;
	}

	public AmazonAMICloudMachineLaunchRecipe getLaunchRecipe()
	{
		return _ami;
	}

	@Override
	public String toString()
	{
		return _identifier.toString();
	}

	private final AmazonEngineIdentifier _identifier;
	private final Instance _instance;
	private final AmazonAMICloudMachineLaunchRecipe _ami;
}
