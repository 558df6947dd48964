package com.dalvinia.trainer.model.testarchive;

/**
 * The session log of one virtual user: what it sent and received, and its errors.
 */
public interface ArchivedVU
{
	/**
	 * Adds an entry to the log.
	 */
	void write(String entry);
}
