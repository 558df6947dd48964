package com.dalvinia.trainer.model.testarchive;

/**
 * Where the sessions of virtual users are logged (session logging): a log per test, in it one
 * per business case (profile entry), in that one per user.
 */
public interface TestArchive
{
	/**
	 * @return the log of a new test
	 */
	ArchivedTest createTest();
}
