package com.dalvinia.trainer.playback;

import com.aldelix.util.Error;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;

/**
 * Told of what a virtual user does: its business cases (plays of the test case), loops and
 * pages, its think times, errors, and the connections and transactions it runs.
 */
public interface VUEventListener extends ConnectionListener, TransactionListener
{
	/** The user started. */
	void started();

	/** The user paused (between pages or transactions, as its play mode says). */
	void paused();

	/** The user stopped. */
	void stop();

	/** The user started or ended a think time. */
	void thinking(boolean thinking);

	/** A play of the test case (business case) started. */
	void bcStarted();

	/** A play of the test case ended; complete is false if it was cut short. */
	void bcEnded(boolean complete);

	void loopStarted();

	void loopEnded(boolean complete);

	/** The page with the id started. */
	void pageStarted(Object id);

	/** The page with the id ended; complete is false if it was cut short. */
	void pageEnded(Object id, boolean complete);

	/** The user recorded the error. */
	void errorRecorded(Error error);
}
