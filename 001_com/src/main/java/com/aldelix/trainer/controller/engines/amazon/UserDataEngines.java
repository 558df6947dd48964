package com.aldelix.trainer.controller.engines.amazon;

import java.nio.charset.StandardCharsets;

/**
 * The user data the load engine instances are launched with: what their image's recipe gives them.
 */
class UserDataEngines
{
	static byte[] getUserDataFor(AmazonAMICloudMachineLaunchRecipe ami, AmazonConnection connection)
	{
		return ami.getUserData().getBytes(StandardCharsets.UTF_8);
	}
}
