package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The tags of the load engine instances, so that they can be told apart from the account's other
 * instances in the EC2 console: their name and the load engine image they run.
 */
public class AmazonCloudEngineTags
{
	public static final String NAME_TAG = "Name";
	public static final String LOAD_ENGINE_TAG = "LoadEngine";
	public static final String NAME = "Load Engine";

	public static void setTags(AmazonEC2 client, Collection<String> instance_ids, AmazonAMICloudMachineLaunchRecipe ami)
	{
		if (instance_ids.isEmpty())
			return;
		client.createTags(new CreateTagsRequest(new ArrayList<String>(instance_ids), Arrays.asList(
			new Tag(NAME_TAG, NAME),
			new Tag(LOAD_ENGINE_TAG, ami.getName()))));
	}
}
