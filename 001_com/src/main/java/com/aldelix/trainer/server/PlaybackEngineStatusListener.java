package com.aldelix.trainer.server;

/**
 * Told when the status of a playback engine changes.
 *
 * @see LocalPlaybackEngine#addPlaybackEngineStatusListener(PlaybackEngineStatusListener)
 */
public interface PlaybackEngineStatusListener
{
	/**
	 * @param status the ordinal of the engine's new {@link com.aldelix.trainer.controller.engines.EngineStatus}
	 */
	void statusChanged(int status);
}
