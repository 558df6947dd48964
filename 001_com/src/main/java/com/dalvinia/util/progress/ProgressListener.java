package com.dalvinia.util.progress;

/**
 * Follows a long operation made of steps, and may cancel it.
 */
public interface ProgressListener
{
	/**
	 * One more step of the operation is done. May be called from several
	 * threads at once.
	 */
	void stepCompleted();

	/**
	 * Called by the operation now and then: stops it, by throwing, if it is to
	 * be cancelled.
	 */
	void checkForCancellation() throws CancelledOperationException;
}
