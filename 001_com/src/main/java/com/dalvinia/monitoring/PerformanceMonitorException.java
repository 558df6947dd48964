package com.dalvinia.monitoring;

/**
 * A {@link SystemPerformanceMonitor} cannot read a counter of its machine.
 */
public class PerformanceMonitorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PerformanceMonitorException(String message)
	{
		super(message);
	}
}
