package com.aldelix.trainer.controller.engines;

/**
 * What a load engine is doing. The ordinal is the status the engine tells its
 * {@link com.aldelix.trainer.server.PlaybackEngineStatusListener}s, and is the same number as
 * the controller's status (0 idle, 1 running, 2 initializing, 3 stopping).
 */
public enum EngineStatus
{
	/** no test: the engine samples only its own metrics */
	IDLE,
	/** its users play a test */
	RUNNING,
	/** a test is being configured */
	INITIALIZING,
	/** the test is stopping: its users end */
	STOPPING
}
