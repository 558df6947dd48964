package com.dalvinia.util.usage;

/**
 * Works out statistics from session logs, given one at a time.
 */
public interface SessionLogCalculator
{
	/**
	 * Process the usages of one session.
	 */
	void processLog(SessionLog log);
}
