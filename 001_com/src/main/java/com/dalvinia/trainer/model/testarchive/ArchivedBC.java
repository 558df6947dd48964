package com.dalvinia.trainer.model.testarchive;

/**
 * The session log of one business case of a test.
 */
public interface ArchivedBC
{
	/**
	 * @return the log of a new user
	 */
	ArchivedVU createVU();
}
