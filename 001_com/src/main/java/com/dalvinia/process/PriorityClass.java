package com.dalvinia.process;

/**
 * The priority classes of a Windows process, lowest first.
 *
 * @see WindowsProcess#setPriorityClass(PriorityClass)
 */
public enum PriorityClass
{
	IDLE_PRIORITY_CLASS,
	BELOW_NORMAL_PRIORITY_CLASS,
	NORMAL_PRIORITY_CLASS,
	ABOVE_NORMAL_PRIORITY_CLASS,
	HIGH_PRIORITY_CLASS,
	REALTIME_PRIORITY_CLASS
}
