package com.aldelix.util;

/**
 * Switches for extra diagnostic output, each named by a key such as
 * {@code "Recorder.actions"}. A switch is on when the system property
 * {@code debug.<key>} is {@code true}.
 */
public class DebugProperties
{
	public static boolean getDebugState(String key)
	{
		return Boolean.getBoolean("debug." + key);
	}
}
