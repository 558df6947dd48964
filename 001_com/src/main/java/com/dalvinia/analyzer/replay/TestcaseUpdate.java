package com.dalvinia.analyzer.replay;

import com.aldelix.trainer.model.HTTPTestCase;

/**
 * A change to the test case a replay builds, scheduled on its {@link TestcaseUpdater} so
 * that the changes are made one at a time, in order, off the network thread.
 */
public abstract class TestcaseUpdate
{
	/**
	 * @param subject what the update changes (a page), or null
	 */
	public TestcaseUpdate(Object subject)
	{
		_subject = subject;
	}

	/**
	 * Make the change.
	 *
	 * @param testcase the test case being built
	 */
	public abstract void update(HTTPTestCase testcase);

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + _subject + "]";
	}

	private final Object _subject;
}
