package com.aldelix.trainer.controller.engines;

import java.util.List;

/**
 * Launches a number of load engines in a cloud account
 * ({@link CloudAccountConfiguration#createCloudEngineLauncher}).
 */
public abstract class CloudEngineLauncher
{
	protected CloudEngineLauncher(int num_engines)
	{
		_cloud_engine_count = num_engines;
	}

	/**
	 * Launches the engines; they connect back to the controller once their machines have started.
	 *
	 * @param fail_fast true to fail on the first refused request, false to retry the cloud's requests for a while
	 * @return the engines launched
	 */
	public abstract List<CloudEngineConfiguration> launchEngines(boolean fail_fast) throws Exception;

	/**
	 * Checks, without launching anything (a dry run), that the account can launch the engines.
	 *
	 * @return what was validated
	 * @throws Exception the cloud's refusal
	 */
	public abstract List<String> validateCanLaunchEngines(boolean fail_fast) throws Exception;

	protected final int _cloud_engine_count;
}
