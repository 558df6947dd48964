package com.dalvinia.privilege;

/**
 * Tells that the license of a {@link PrivilegeSet} was disabled, why, and
 * where: the stack trace is kept until it has been logged once, then cleared.
 * Listeners synchronize on the event while they read and clear it.
 */
public class LicenseDisabledEvent
{
	/**
	 * @param privileges the privileges of the disabled license
	 * @param message why the license was disabled, or null for the standard message
	 * @param stack_trace where the license was disabled, or null
	 */
	public LicenseDisabledEvent(PrivilegeSet privileges, String message, Throwable stack_trace)
	{
		_privileges = privileges;
		_message = message;
		_stack_trace = stack_trace;
	}

	public PrivilegeSet getPrivilegeSet()
	{
		return _privileges;
	}

	/**
	 * @return why the license was disabled, or null for the standard message
	 */
	public String getMessage()
	{
		return _message;
	}

	/**
	 * @return where the license was disabled, or null once it has been logged
	 */
	public synchronized Throwable getStackTrace()
	{
		return _stack_trace;
	}

	public synchronized void setStackTrace(Throwable stack_trace)
	{
		_stack_trace = stack_trace;
	}

	private final PrivilegeSet _privileges;
	private final String _message;
	private Throwable _stack_trace;
}
