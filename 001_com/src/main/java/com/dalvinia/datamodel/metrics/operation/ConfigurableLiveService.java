package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * The live metrics of a load engine between tests: an empty test (of a profile without entries)
 * whose results the engine adds its own metric set to.
 */
public class ConfigurableLiveService
{
	private ConfigurableLiveService(LoadtestResult test)
	{
		_test = test;
	}

	public static ConfigurableLiveService createConfigurableService()
	{
		return new ConfigurableLiveService(new LoadtestResult(new LoadProfile(LIVE_TEST_NAME)));
	}

	/**
	 * @return the live test
	 */
	public LoadtestResult getTest()
	{
		return _test;
	}

	private final LoadtestResult _test;

	private static final String LIVE_TEST_NAME = "Live";
}
