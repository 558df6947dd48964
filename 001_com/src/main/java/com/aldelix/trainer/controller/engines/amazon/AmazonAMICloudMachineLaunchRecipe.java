package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * A load engine's Amazon machine image (AMI) and how to launch it: the instance type and,
 * if the image asks for one, the security group of its instances (else the load engines'
 * own group, {@value AmazonConfiguration#WP_SECURITY_GROUP_NAME}).
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe
{
	public AmazonAMICloudMachineLaunchRecipe(String account_id)
	{
		super(account_id);
	}

	public String getInstanceType()
	{
		return getString("instance_type");
	}

	public void setInstanceType(String type)
	{
		setString("instance_type", type);
	}

	/**
	 * @return the security group the instances are launched in, or null for the load engines' group
	 */
	public String getSecurityGroupId()
	{
		return getString("security_group");
	}
}
