package com.dalvinia.process;

/**
 * A process that a {@link ProcessKiller} is to end: its id, and whether it is
 * to be ended at once rather than asked to close.
 */
public class ProcessKillerTarget
{
	public ProcessKillerTarget(long process_id, boolean forcibly)
	{
		_process_id = process_id;
		_forcibly = forcibly;
	}

	public long getProcessId()
	{
		return _process_id;
	}

	public boolean isForcibly()
	{
		return _forcibly;
	}

	private final long _process_id;
	private final boolean _forcibly;
}
