package com.aldelix.trainer.recorder;

/**
 * How well the recording under way goes; a recorder starts a new one with each recording
 * ({@link iRecorder#getRecordingHealthInfo()}).
 */
public class RecordingHealth
{
}
