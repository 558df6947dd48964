package com.aldelix.trainer.controller.engines;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * What the virtual users of a test are configured with: the results of the test they play
 * in, with its definition of the metric sets.
 */
public class VUConfigurationData
{
	public VUConfigurationData(LoadtestResult result)
	{
		_result = result;
	}

	public LoadtestResult getResult()
	{
		return _result;
	}

	private final LoadtestResult _result;
}
