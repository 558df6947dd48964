package com.dalvinia.trainer.model.testarchive;

/**
 * The session log of one test.
 */
public interface ArchivedTest
{
	/**
	 * @return the log of a new business case (the users of one profile entry)
	 */
	ArchivedBC createBC();
}
