package com.dalvinia.process;

import java.io.IOException;
import java.util.Optional;

/**
 * Ends processes by their id. Unless the target is to be ended forcibly, the
 * process is asked to close (on Unix systems it receives SIGTERM), so that it
 * can save its state first.
 */
public class ProcessKiller
{
	/**
	 * Ends the target's process. Does not wait for it to exit.
	 *
	 * @throws IOException if there is no such process or it cannot be ended.
	 */
	public void kill(ProcessKillerTarget target) throws IOException
	{
		Optional<ProcessHandle> process = ProcessHandle.of(target.getProcessId());
		if (!process.isPresent())
			throw new IOException("ProcessKiller.kill() - no process " + target.getProcessId());
		boolean requested = target.isForcibly() ? process.get().destroyForcibly() : process.get().destroy();
		if (!requested && process.get().isAlive())
			throw new IOException("ProcessKiller.kill() - unable to end process " + target.getProcessId());
	}
}
