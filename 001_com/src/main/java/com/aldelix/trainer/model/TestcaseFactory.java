package com.aldelix.trainer.model;

/**
 * Something that makes test cases: the recorder, or the replayer (whose replays are test cases too).
 */
public interface TestcaseFactory
{
	void addFactoryListener(TestcaseFactoryListener listener);

	void removeFactoryListener(TestcaseFactoryListener listener);
}
