package com.aldelix.trainer.model;

import com.dalvinia.util.DetailedError;

/**
 * Makes the detailed messages the controller tells the user about its cloud engines.
 */
public class DetailedErrorFactory
{
	/**
	 * @param error the cloud's answer to the failed request
	 * @param request the name of the request retried
	 * @param delay_ms how long until it is sent again
	 */
	public static DetailedError createCloudRetryMessage(String error, String request, long delay_ms)
	{
		return new DetailedError("Cloud request retried", request + " failed and is sent again in " + (delay_ms / 1000.0) + " s.", error,
			"The cloud provider refused or did not answer the request; it is retried for a while before the launch fails.",
			new String[] { "Wait for the retries", "Check the account's limits and the network connection" });
	}

	public static DetailedError createCloudLaunchingMessage(int engines, String region)
	{
		return new DetailedError("Launching cloud engines", "Launching up to " + engines + " load engines in " + region + ".", null, null, new String[] {});
	}

	public static DetailedError createCloudLaunchedMessage(int engines, String region)
	{
		return new DetailedError("Cloud engines launched", engines + " load engines launched in " + region + "; they connect when they have started.", null, null, new String[] {});
	}

	public static DetailedError createDoneLaunchingMessage(int engines, String region)
	{
		return new DetailedError("Done launching cloud engines", "Done launching " + engines + " load engines in " + region + ".", null, null, new String[] {});
	}
}
