package com.dalvinia.analyzer.replay;

/**
 * Told of the progress of the {@link Replayer}.
 */
public interface ReplayerListener
{
	/** The replay is prepared and its virtual user is about to start. */
	void aboutToStartReplay();

	void replayStarted();

	void replayPaused();

	/** The replay ended (completed, failed or stopped); its results are complete. */
	void replayStopped();

	/** The virtual user started or ended a think time. */
	void isThinking(boolean thinking);

	/** The page (of the original test case) with the id was replayed. */
	void pageCompleted(Object pageID);
}
