package com.aldelix.trainer.controller.engines;

/**
 * A load engine the controller knows: the local engine or a remote one, e.g. launched in the cloud.
 * Only enabled engines take part in a test.
 */
public abstract class EngineConfiguration
{
	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	private volatile boolean _enabled = true;
}
