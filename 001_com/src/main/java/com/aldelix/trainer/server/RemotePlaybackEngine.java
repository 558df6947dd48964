package com.aldelix.trainer.server;

import java.rmi.RemoteException;

/**
 * The playback engine of a load engine machine, which a controller on another machine drives
 * over RMI; on the controller's own machine the engine is a plain {@link LocalPlaybackEngine}.
 */
public class RemotePlaybackEngine extends LocalPlaybackEngine
{
	private static final long serialVersionUID = 1L;

	protected RemotePlaybackEngine(EngineClientSocketFactory ecsf) throws RemoteException
	{
		super(ecsf);
	}
}
