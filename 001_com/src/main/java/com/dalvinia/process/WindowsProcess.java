package com.dalvinia.process;

import java.io.IOException;

/**
 * A process started, or looked up, through the native Windows process API,
 * which also tells its process id and lets its priority class be changed.
 */
public abstract class WindowsProcess extends Process
{
	public abstract long getProcessId();

	public abstract PriorityClass getPriorityClass() throws IOException;

	public abstract void setPriorityClass(PriorityClass priority) throws IOException;
}
