package com.aldelix.trainer.recorder;

/**
 * Watches the connections a recording makes; a recorder gives its monitor through
 * {@link iRecorder#getMonitor()}, a new one for each recording.
 */
public interface iConnectionMonitor
{
}
