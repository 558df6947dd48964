package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the cloud engines launched until they connect to the controller: a launcher registers
 * each engine it launched as a pending connection.
 */
public class CloudEngineConnectionMonitor
{
	public synchronized void registerPendingCloudEngineConnection(CloudEngineConfiguration engine)
	{
		Debug.log.out("CloudEngineConnectionMonitor: waiting for the engine " + engine + " to connect");
		_pending.add(engine);
	}

	/**
	 * @return the engines launched that have not connected yet
	 */
	public synchronized List<CloudEngineConfiguration> getPendingCloudEngineConnections()
	{
		return new ArrayList<CloudEngineConfiguration>(_pending);
	}

	private final List<CloudEngineConfiguration> _pending = new ArrayList<CloudEngineConfiguration>();
}
