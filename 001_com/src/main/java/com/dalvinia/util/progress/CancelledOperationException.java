package com.dalvinia.util.progress;

/**
 * Thrown when a long operation stops because it was cancelled, e.g. by the
 * user or by an interruption of its thread.
 */
public class CancelledOperationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public CancelledOperationException()
	{
		super("The operation was cancelled");
	}

	public CancelledOperationException(Throwable cause)
	{
		super("The operation was cancelled", cause);
	}
}
