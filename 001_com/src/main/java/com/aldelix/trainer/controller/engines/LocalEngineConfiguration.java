package com.aldelix.trainer.controller.engines;

/**
 * The load engine inside the controller, playing virtual users on this machine. There is one;
 * it takes part in a test while it is enabled.
 */
public class LocalEngineConfiguration extends EngineConfiguration
{
	public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();

	private LocalEngineConfiguration()
	{
	}

	@Override
	public String toString()
	{
		return "Local engine";
	}
}
