package com.aldelix.trainer.controller.engines;

/**
 * A connection to a cloud account, through which its engines, of type T, are launched and found.
 */
public interface CloudAccountConnection<T extends CloudEngineConfiguration>
{
	CloudAccountConfiguration getAccount();
}
